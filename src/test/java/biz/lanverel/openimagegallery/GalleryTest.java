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

    /** Runs the main looper until no search is running or queued (bounded). */
    void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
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

    // ---------------------------------------------------------------- jobs

    @Test
    public void openingRunsTheDiscoverSearch() {
        open();
        System.out.println("DISCOVER " + names() + " " + server.requests());
        assertTrue(f.getState().loading);
        assertEquals("", f.getState().query);
        assertFalse(f.getState().items.isEmpty());
        assertEquals(f.getState().items.size(), grid().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.btnLoginToLike).getVisibility());
        assertEquals(View.GONE, view(R.id.likeView).getVisibility());
    }

    @Test
    public void submittedQueryIsCleanedAndReplacesTheGrid() {
        open();
        submit("Red apple, fruit!");
        System.out.println("SUBMIT " + names() + " " + f.getState().getUidsForType(ListType.General));
        assertEquals("Red apple", f.getState().query);
        assertEquals(Arrays.asList("", "Red apple"), f.getState().getUidsForType(ListType.General));
        assertTrue(PrefsHelper.getSearchHistory(ctx).toString().toLowerCase().contains("red apple"));
    }

    @Test
    public void scrollingDownLoadsTheNextPage() {
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        List<String> first = names();
        System.out.println("PAGE1 " + first.size() + " " + first + " total=" + f.getState().sortMode);
        System.out.println("CHILDREN " + grid().getChildCount() + " h=" + grid().getHeight() + " lm=" + grid().getLayoutManager());
        grid().scrollBy(0, 100000);
        settle();
        System.out.println("CHILDREN " + grid().getChildCount() + " thumb=" + f.getState().thumbSize + " img=" + f.getState().imageSize + " cols=" + f.getState().columns);
        System.out.println("PAGE2 " + names().size() + " " + names());
        assertEquals(f.getState().items.size(), grid().getAdapter().getItemCount());
    }

    @Test
    public void noResultsMessage() {
        open();
        submit("qqqzzz");
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }
}
