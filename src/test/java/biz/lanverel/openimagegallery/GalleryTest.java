package biz.lanverel.openimagegallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.lanverel.openimagegallery.GalleryState.ListType;
import biz.lanverel.openimagegallery.Pixabay.PBWebServiceClient;
import biz.lanverel.openimagegallery.openclipart.OCWebServiceClient;
import biz.lanverel.openimagegallery.unsplash.UnsplashApiClient;
import biz.lanverel.openimagegallery.util.NetworkUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery screen's jobs, with GalleryActivity started as OpenImageGallery.start() starts it,
 * against the in-process replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static ReplacementServer server;
    Context ctx;
    ActivityController<GalleryActivity> controller;
    GalleryFragment f;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server.pointAppAtThis();
        for (Class<?> c : new Class<?>[]{PBWebServiceClient.class, OCWebServiceClient.class, UnsplashApiClient.class, ImageLoader.class})
            setStatic(c, "instance", null);
        setStatic(NetworkUtils.class, "connectivityManager", null);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the screen the way OpenImageGallery.start() does and waits for the first search. */
    GalleryActivity open() {
        OpenImageGallery.with(ctx).start();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(GalleryActivity.class, started).setup();
        f = controller.get().galleryFragment;
        settle();
        return controller.get();
    }

    /** Runs the main looper until no search is running or queued, queued ones wait 350 ms (bounded). */
    void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = f.getState().sortDescending || f.searchTask != null || !f.getState().filters.isEmpty();
            quiet = busy ? 0 : quiet + 1;
            if (busy) sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void submit(String text) {
        f.searchView.setQuery(text, true);
        settle();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (ItemObject item : f.getState().items) names.add(item.getThumbImageWidth() == 0 ? "<more>" : item.getName());
        return names;
    }

    void setPref(int key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        if (value instanceof Boolean) e.putBoolean(ctx.getString(key), (Boolean) value);
        else e.putInt(ctx.getString(key), (Integer) value);
        e.commit();
    }

    RecyclerView grid() {
        return (RecyclerView) view(R.id.recycler_view);
    }

    View view(int id) {
        return controller.get().findViewById(id);
    }

    GalleryFragment fragment() {
        return f;
    }

    void click(int id) {
        view(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        settle();
    }

    /** Waits (bounded) until the export queue is empty, ticking the 1 s auto refresh. */
    void awaitQueue() {
        long end = System.currentTimeMillis() + 20000;
        while (!f.getState().queue.getItems().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            sleep(20);
        }
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void openingRunsTheDiscoverSearch() {
        open();
        assertTrue(f.getState().loading);
        assertEquals("", f.getState().query);
        assertEquals(Arrays.asList("Mountain lake sunrise", "Tulip flower field", "Abstract watercolor background"), names().subList(0, 3));
        assertEquals(f.getState().items.size(), grid().getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.informationText).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnLoginToLike).getVisibility());
        assertEquals(View.GONE, view(R.id.likeView).getVisibility());
    }

    @Test
    public void submittedQueryIsCleanedToTwoWordsAndGoesOnTheHistory() {
        open();
        submit("Red apple, fruit!");
        assertEquals("Red apple", f.getState().query);
        assertEquals(Arrays.asList("Red apple fruit"), names());
        assertEquals(Arrays.asList("", "Red apple"), f.getState().getUidsForType(ListType.General));
        assertTrue(PrefsHelper.getSearchHistory(ctx).toString().toLowerCase().contains("red apple"));
    }

    @Test
    public void scrollingDownLoadsTheNextPage() {
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        assertEquals(39, f.getState().items.size());
        assertEquals("<more>", names().get(38));
        grid().scrollBy(0, 100000);
        settle();
        assertEquals(42, f.getState().items.size());
        assertFalse(names().contains("<more>"));
        assertEquals(42, grid().getAdapter().getItemCount());
        assertEquals(2, f.getState().pageCount);
    }

    @Test
    public void pullToRefreshRunsPageOneAgain() throws Exception {
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        grid().scrollBy(0, 100000);
        settle();
        Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipeRefreshLayout))).onRefresh();
        settle();
        assertEquals(1, f.getState().pageCount);
        assertEquals(39, f.getState().items.size());
        assertEquals("nature", f.getState().query);
    }

    @Test
    public void aSearchWhileOneRunsOnlyRunsTheLast() {
        open();
        f.searchView.setQuery("cat", true);
        f.searchView.setQuery("dog", true);
        f.searchView.setQuery("apple", true);
        settle();
        assertEquals("apple", f.getState().query);
        assertEquals(Arrays.asList("Red apple fruit", "Green apple on table"), names());
        assertFalse(f.getState().getUidsForType(ListType.General).contains("dog"));
    }

    @Test
    public void backAndForwardWalkTheSearchHistory() {
        open();
        submit("cat");
        submit("dog");
        menu(R.id.gallery_activity_go_back);
        assertEquals("cat", f.getState().query);
        assertEquals("cat", f.searchView.getQuery().toString());
        assertTrue(f.forwardMenuItem.isEnabled());
        menu(R.id.gallery_activity_go_forward);
        assertEquals("dog", f.getState().query);
        assertFalse(f.forwardMenuItem.isEnabled());
        assertTrue(f.backMenuItem.isEnabled());
    }

    @Test
    public void drawerFavoritesShowsTheStoreFilteredByTypingAndDiscoverLeavesIt() {
        open();
        for (ItemObject item : new ArrayList<>(f.getState().items)) f.favoritesStore.addFavorite(ctx, item);
        click(R.id.btn_favorites);
        assertTrue(f.getState().showingFavorites);
        assertEquals(8, f.getState().items.size());
        f.searchView.setQuery("red", false);
        settle();
        assertEquals(Arrays.asList("Red apple fruit", "Vintage red car"), new java.util.TreeSet<>(names()).stream().collect(java.util.stream.Collectors.toList()));
        click(R.id.btn_discover);
        assertFalse(f.getState().showingFavorites);
        assertTrue(f.getState().loading);
    }

    @Test
    public void sourceTogglesRerunTheSearchAndOneStaysOn() {
        open();
        submit("cat");
        click(R.id.drawer_openclipart_layout);
        assertTrue(PrefsHelper.isLegacyEnabled(ctx));
        System.out.println("TOGGLE1 " + names());
        assertTrue(names().contains("cartoon cat"));
        click(R.id.drawer_pixabay_layout);
        assertFalse(PrefsHelper.isPixabayEnabled(ctx));
        click(R.id.drawer_openclipart_layout);
        assertTrue(PrefsHelper.isLegacyEnabled(ctx));
        assertEquals(ctx.getString(R.string.one_api_must_be_checked), toast());
        System.out.println("TOGGLE " + names());
    }

    @Test
    public void discoverTagsShowAndATapSearchesTheTag() {
        open();
        assertEquals(View.VISIBLE, view(R.id.discoverItemsContainer).getVisibility());
        ImageEntry top = f.getState().sortedImages.first();
        biz.lanverel.openimagegallery.ui.TagsTextView tags = (biz.lanverel.openimagegallery.ui.TagsTextView) view(R.id.discoverItems);
        int at = tags.getText().toString().indexOf(top.getName()) + 1;
        float x = tags.getTotalPaddingLeft() + tags.getLayout().getPrimaryHorizontal(at);
        float y = tags.getTotalPaddingTop() + 2;
        long now = android.os.SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        sleep(60);
        tags.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
        assertEquals(top.getName(), f.getState().query);
        System.out.println("TAG " + top.getName() + " " + names());
    }

    @Test
    public void openingAPhotoAndComingBackScrollsToTheLastViewedItem() {
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(1);
        holder.itemView.performClick();
        settle();
        assertTrue(f.isDetailShown());
        PhotoViewFragment viewer = (PhotoViewFragment) controller.get().getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
        viewer.setPage(30, false);
        controller.get().onBackPressed();
        settle();
        assertFalse(f.isDetailShown());
        assertTrue(grid().findViewHolderForAdapterPosition(30) != null);
    }

    @Test
    public void aTagChosenInTheViewerIsSearched() {
        open();
        grid().findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        PhotoViewFragment viewer = (PhotoViewFragment) controller.get().getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
        viewer.tagsListener.onTagClick("cat");
        settle();
        assertFalse(f.isDetailShown());
        assertEquals("cat", f.getState().query);
    }
}
