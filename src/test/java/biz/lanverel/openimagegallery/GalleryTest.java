/*
 * Exercises the gallery screen end to end under Robolectric against the in-process server. Each
 * test resets process state in setUp, opens the screen through the intent OpenImageGallery.start()
 * sends, then drives search, paging, history, favorites, source toggles, export, share,
 * preferences and recreation, asserting on GalleryFragment's state and on views. settle() and
 * awaitQueue() alternate main-looper idling with short real sleeps under a 20 s bound, because
 * searches and downloads run on other threads and post back to the main looper. Helpers use
 * controller and f, so open() must run before any of them.
 */
package biz.lanverel.openimagegallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.lanverel.openimagegallery.GalleryState.ListType;
import biz.lanverel.openimagegallery.MediaExportItem.ExportType;
import biz.lanverel.openimagegallery.Pixabay.api.ApiQueryResponse;
import biz.lanverel.openimagegallery.Pixabay.api.Hit;
import biz.lanverel.openimagegallery.download.DownloadManager;
import biz.lanverel.openimagegallery.ui.TagsTextView;
import biz.lanverel.openimagegallery.util.InstanceHolder;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static biz.lanverel.openimagegallery.TestHosts.*;

/**
 * The gallery screen's jobs, with GalleryActivity started as OpenImageGallery.start() starts it,
 * against the in-process replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    Context ctx = context();
    ActivityController<GalleryActivity> controller;
    GalleryFragment f;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @After
    public void tearDown() {
        // Receivers and handlers live on in process-wide singletons: close the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the screen the way OpenImageGallery.start() does and waits for the first search. */
    void open() {
        // The intent start() sends is taken from the application shadow and used to build the
        // activity, so the screen gets the same extras it would get from a real start.
        OpenImageGallery.with(ctx).start();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(GalleryActivity.class, started).setup();
        f = controller.get().galleryFragment;
        settle();
    }

    /** Runs the main looper until no search is running or queued, queued ones wait 350 ms (bounded). */
    void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Needs six quiet 100 ms rounds in a row, about 600 ms of looper time, which covers a
        // queued search's 350 ms wait; any busy round resets the count, and the loop gives up
        // after 20 s.
        while (quiet < 6 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = f.getState().searching || f.searchTask != null || !f.getState().pendingSearches.isEmpty();
            quiet = busy ? 0 : quiet + 1;
            // The real sleep lets background search threads make progress while the looper is
            // idle.
            if (busy) sleep(20);
        }
    }

    void submit(String text) {
        f.searchView.setQuery(text, true);
        settle();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        // An item with thumbnail width 0 is the load-more row and is reported as "<more>".
        for (ItemObject item : f.getState().items) names.add(item.getThumbImageWidth() == 0 ? "<more>" : item.getName());
        return names;
    }

    RecyclerView grid() {
        return (RecyclerView) view(R.id.recycler_view);
    }

    View view(int id) {
        return controller.get().findViewById(id);
    }

    ImageSelectionAdapter adapter() {
        return (ImageSelectionAdapter) grid().getAdapter();
    }

    /** Long-presses the row at each position (the selection mode) and picks an action-mode item. */
    void selectAndRun(int action, int... positions) {
        for (int p : positions) grid().findViewHolderForAdapterPosition(p).itemView.performLongClick();
        // The action is delivered straight to the adapter's action-mode callback with a null
        // ActionMode.
        adapter().onActionItemClicked(null, new RoboMenuItem(action));
        settle();
    }

    /** Adds the first n shown items to the favorites as the heart does, and waits for their files. */
    void addFavorites(int n) {
        // The first n items are copied into a new list before the loop, so the loop does not
        // iterate a live sublist view of the state's items.
        for (ItemObject item : new ArrayList<>(f.getState().items.subList(0, n))) f.addToFavorites(item);
        awaitQueue();
    }

    PhotoViewFragment viewer() {
        return (PhotoViewFragment) controller.get().getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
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
        // 200 ms steps tick the 1 s auto refresh every five rounds until the export queue is empty
        // or 20 s have passed.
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
        assertTrue(f.getState().editorChoice);
        assertEquals("", f.getState().query);
        // The first three discover results come from the in-process server's fixture, in this
        // order.
        assertEquals(Arrays.asList("Mountain lake sunrise", "Tulip flower field", "Abstract watercolor background"), names().subList(0, 3));
        assertEquals(f.getState().items.size(), grid().getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.informationText).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnLoginToLike).getVisibility());
        assertEquals(View.GONE, view(R.id.likeView).getVisibility());
    }

    @Test
    public void submittedQueryIsCleanedToTwoWordsAndGoesOnTheHistory() {
        open();
        // "Red apple, fruit!" loses its punctuation and is cut to its first two words, "Red
        // apple".
        submit("Red apple, fruit!");
        assertEquals("Red apple", f.getState().query);
        assertEquals(Arrays.asList("Red apple fruit"), names());
        // The history holds "" for the discover search made on opening, then the submitted query.
        assertEquals(Arrays.asList("", "Red apple"), f.getState().getUidsForType(ListType.General));
        assertTrue(PrefsHelper.getSearchHistory(ctx).toString().toLowerCase().contains("red apple"));
    }

    @Test
    public void scrollingDownLoadsTheNextPage() {
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        // 39 entries: 38 results and the load-more row at index 38.
        assertEquals(39, f.getState().items.size());
        assertEquals("<more>", names().get(38));
        // the count the grid was told through the adapter's notifications
        final int[] told = {grid().getAdapter().getItemCount()};
        // Tracks the count the grid was told: onChanged resets to the adapter's count, inserts add
        // and removals subtract, so told[0] only equals the item count if the notifications
        // matched the data change.
        grid().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = grid().getAdapter().getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });
        // Scrolling far past the end brings the load-more row into view, which loads page 2.
        grid().scrollBy(0, 100000);
        settle();
        assertEquals(42, f.getState().items.size());
        assertFalse(names().contains("<more>"));
        assertEquals(42, told[0]);
        assertEquals(2, f.getState().pageCount);
    }

    @Test
    public void pullToRefreshRunsPageOneAgain() throws Exception {
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        grid().scrollBy(0, 100000);
        settle();
        grid().scrollToPosition(0);
        settle();
        // SwipeRefreshLayout keeps its refresh listener in a private field, so it is read by
        // reflection and called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swipeRefreshLayout))).onRefresh();
        settle();
        // Refresh returns to page 1 with the same query and the 39 first-page entries again.
        assertEquals(1, f.getState().pageCount);
        assertEquals(39, f.getState().items.size());
        assertEquals("nature", f.getState().query);
    }

    @Test
    public void aSearchWhileOneRunsOnlyRunsTheLast() {
        open();
        // Three queries are submitted without settling, so the first ones are still pending when
        // the next arrives; only "apple" must run and "dog" must not reach the history.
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
        // Going back restores "cat" both in the state and in the search view, and enables forward.
        menu(R.id.gallery_activity_go_back);
        assertEquals("cat", f.getState().query);
        assertEquals("cat", f.searchView.getQuery().toString());
        assertTrue(f.forwardMenuItem.isEnabled());
        menu(R.id.gallery_activity_go_forward);
        assertEquals("dog", f.getState().query);
        // At the newest history entry forward is disabled again while back stays enabled.
        assertFalse(f.forwardMenuItem.isEnabled());
        assertTrue(f.backMenuItem.isEnabled());
    }

    @Test
    public void drawerFavoritesShowsTheStoreFilteredByTypingAndDiscoverLeavesIt() {
        open();
        addFavorites(2);
        click(R.id.btn_favorites);
        assertTrue(f.getState().showingFavorites);
        assertEquals(2, f.getState().items.size());
        // Setting the query without submitting filters the favorites list locally to the matching
        // item.
        f.searchView.setQuery("lake", false);
        settle();
        assertEquals(Arrays.asList("Mountain lake sunrise"), names());
        click(R.id.btn_discover);
        assertFalse(f.getState().showingFavorites);
        assertTrue(f.getState().editorChoice);
        // Discover leaves the favorites view and shows the 8 editor-choice items again.
        assertEquals(8, f.getState().items.size());
    }

    @Test
    public void sourceTogglesRerunTheSearchAndOneStaysOn() {
        open();
        submit("cat");
        // Turning on the clipart source reruns the search and adds its results.
        click(R.id.drawer_openclipart_layout);
        assertTrue(PrefsHelper.isOpenClipartEnabled(ctx));
        assertTrue(names().contains("cartoon cat"));
        click(R.id.drawer_pixabay_layout);
        assertFalse(PrefsHelper.isPixabayEnabled(ctx));
        // With the Pixabay source already off, turning off the last source is refused: the
        // preference stays on and a toast explains why.
        click(R.id.drawer_openclipart_layout);
        assertTrue(PrefsHelper.isOpenClipartEnabled(ctx));
        assertEquals(ctx.getString(R.string.one_api_must_be_checked), toast());
    }

    @Test
    public void discoverTagsShowAndATapSearchesTheTag() {
        open();
        ((DrawerLayout) view(R.id.drawer_layout)).closeDrawer(view(R.id.drawer_list), false);
        assertEquals(View.VISIBLE, view(R.id.discoverItemsContainer).getVisibility());
        ImageEntry top = f.getState().topTags.first();
        TagsTextView tags = (TagsTextView) view(R.id.discoverItems);
        // One character into the tag's name keeps the touch inside its span rather than on its
        // edge.
        int at = tags.getText().toString().indexOf(top.getName()) + 1;
        // The touch point is the layout's horizontal offset for that character plus padding, 2 px
        // below the top padding on the first line.
        float x = tags.getTotalPaddingLeft() + tags.getLayout().getPrimaryHorizontal(at);
        float y = tags.getTotalPaddingTop() + 2;
        long now = SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        sleep(60);
        tags.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        assertEquals(top.getName(), f.getState().query);
    }

    @Test
    public void openingAPhotoAndComingBackScrollsToTheLastViewedItem() {
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        grid().findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertTrue(f.isDetailShown());
        // The viewer jumps to page 30 without animation; after going back, position 30 must be
        // laid out in the grid.
        viewer().setPage(30, false);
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
        // The tag listener is called directly, as a tap on a tag in the viewer would call it.
        viewer().tagsListener.onTagClick("cat");
        settle();
        assertFalse(f.isDetailShown());
        assertEquals("cat", f.getState().query);
    }

    @Test
    public void aFavoriteRemovedInTheViewerRunsTheFavoritesSearchAgain() {
        open();
        addFavorites(2);
        click(R.id.btn_favorites);
        assertEquals(2, f.getState().items.size());
        grid().findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        viewer().getView().findViewById(R.id.favoriteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.get().onBackPressed();
        settle();
        assertEquals(1, f.getState().items.size());
    }

    @Test
    public void addingAndRemovingAFavoriteStoresAndDeletesItsFiles() {
        open();
        ItemObject item = f.getState().items.get(0);
        // Action id 0 is passed only to long-press position 0 and settle, so the row's favorite
        // checkbox can be clicked.
        selectAndRun(0, 0);
        ((CheckBox) grid().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.favorite)).performClick();
        awaitQueue();
        File dir = new File(ctx.getFilesDir(), "favorites");
        assertTrue(f.favoritesStore.isFavorite(item.getId()));
        assertTrue(new File(dir, item.getImageUrlLocal(true)).exists());
        f.removeFromFavorites(item);
        assertFalse(f.favoritesStore.isFavorite(item.getId()));
        assertFalse(new File(dir, item.getImageUrlLocal(true)).exists());
    }

    @Test
    public void exportingSelectedItemsWritesThemToTheChosenFolder() throws Exception {
        // Storage permissions are granted first; without them Export asks for permission instead
        // of opening the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        selectAndRun(R.id.export, 0, 1);
        ShadowActivity activity = shadowOf(controller.get());
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        File dir = new File(ctx.getFilesDir(), "chosen");
        dir.mkdirs();
        activity.receiveResult(chooser, 1, new Intent().putExtra("selected_dir", dir.getPath()));
        // The start toast appears as soon as the chooser result arrives, the finish toast once the
        // queue is empty.
        assertEquals(ctx.getString(R.string.download_started), toast());
        awaitQueue();
        assertTrue(f.getState().queue.getItems().isEmpty());
        assertEquals(ctx.getString(R.string.download_finished), toast());
        assertEquals(2, dir.list().length);
        assertEquals(dir.getPath(), PreferenceManager.getDefaultSharedPreferences(ctx).getString("downloadFolder", ""));
    }

    @Test
    public void sharingSelectedItemsCopiesThemAndStartsTheCopyService() {
        open();
        selectAndRun(R.id.share, 0);
        long end = System.currentTimeMillis() + 20000;
        Intent service = null;
        // Polls in 200 ms steps for up to 20 s, because the service is started only after the
        // selected item has been copied.
        while (service == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            sleep(20);
        }
        assertEquals(ClipboardCopyService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getParcelableExtra(ClipboardCopyService.COPY_DATA) instanceof MediaExportItemList);
        // img_cache holds exactly one file, named with the shared item's local name.
        assertEquals(Arrays.asList(f.getState().items.get(0).getImageUrlLocal(true)), Arrays.asList(new File(ctx.getCacheDir(), "img_cache").list()));
    }

    @Test
    public void deletingSelectedFavoritesRemovesThemAfterConfirmation() {
        open();
        addFavorites(2);
        click(R.id.btn_favorites);
        ItemObject second = f.getState().items.get(1);
        // Deleting from favorites asks for confirmation; after it the screen stays on the
        // favorites with one item left.
        selectAndRun(R.id.delete, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, f.getState().items.size());
        assertFalse(f.favoritesStore.isFavorite(second.getId()));
        assertTrue(f.getState().showingFavorites);
    }

    /** Queues a download of item from a server that never answers and starts the export into the files folder. */
    MediaExportItem exportToFolder(ServerSocket silent, ItemObject item) {
        // The server socket is bound but never accepts, so the connection is queued in its backlog
        // and the request waits for a response that never comes.
        MediaExportItem hanging = new MediaExportItem("http://127.0.0.1:" + silent.getLocalPort() + "/x.png", "hanging", item.getId(), item, ExportType.ToFolder);
        f.getState().queue.getItems().add(hanging);
        // lastAction is set before startExport, then the chooser result points the export at
        // filesDir.
        f.getState().lastAction = ExportType.ToFolder;
        f.startExport(ExportType.ToFolder);
        ShadowActivity activity = shadowOf(controller.get());
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, 1, new Intent().putExtra("selected_dir", ctx.getFilesDir().getPath()));
        return hanging;
    }

    @Test
    public void aDownloadNotUpdatedForTwoMinutesIsMarkedFailed() throws Exception {
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            open();
            ItemObject item = f.getState().items.get(0);
            MediaExportItem hanging = exportToFolder(silent, item);
            // 1100 ms covers one 1 s auto refresh; the entry must still be in the queue because it
            // is not yet stale.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(1, f.getState().queue.getItems().size());
            // only a running download (not a pending one) times out
            waitFor(() -> InstanceHolder.getInstance().getStatus(hanging.getEnqueue()).status == DownloadManager.STATUS_RUNNING);
            // Moving the last update three minutes back puts the running download past the
            // two-minute limit.
            hanging.setLastUpdated(System.currentTimeMillis() - 3 * 60 * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(f.getState().queue.getItems().isEmpty());
            // The timed-out entry ends with status 32 and progress 100001.
            assertEquals(32, hanging.getDownloadStatus());
            assertEquals(100001, hanging.getProgress());
        } finally {
            silent.close();
        }
    }

    @Test
    public void aDownloadFailingAfterANewSearchClearedItsItemLeavesTheQueue() throws Exception {
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            open();
            ItemObject item = f.getState().items.get(0);
            MediaExportItem hanging = exportToFolder(silent, item);
            waitFor(() -> InstanceHolder.getInstance().getStatus(hanging.getEnqueue()).status == DownloadManager.STATUS_RUNNING);
            // A new search drops the item from the shown list; the failing entry must still leave
            // the queue.
            submit("dog");
            assertFalse(f.getState().items.contains(item));
            hanging.setLastUpdated(System.currentTimeMillis() - 3 * 60 * 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(f.getState().queue.getItems().isEmpty());
        } finally {
            silent.close();
        }
    }

    @Test
    public void columnCountAndHighQualityThumbsFollowThePreferences() {
        open();
        boolean hq = f.useHighQualityThumbs;
        setPref(R.string.preference_number_of_columns, 5);
        setPref(R.string.preference_use_high_quality_thumbs, !hq);
        // Pause and resume make the fragment read the changed preferences again.
        controller.pause().resume();
        assertEquals(5, f.getSpanCount());
        assertEquals(!hq, f.useHighQualityThumbs);
        setPref(R.string.preference_number_of_columns, 0);
        controller.pause().resume();
        // A column count of 0 falls back to the computed count, but never fewer than 3 columns.
        assertEquals(Math.max(3, GalleryFragment.computeColumnCount(ctx)), f.getSpanCount());
    }

    @Test
    public void settingsResultClearsHistoryKeepsAnExportOptionAndShowsUnsplash() {
        open();
        submit("cat");
        assertEquals(View.GONE, view(R.id.drawer_unsplash_layout).getVisibility());
        click(R.id.btn_settings);
        ShadowActivity activity = shadowOf(controller.get());
        Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent reports existing history because "cat" was searched.
        assertTrue(settings.getBooleanExtra("historyEntriesExists", false));
        // The include-image option is turned off before the result; the test expects it back on
        // afterwards.
        setPref(R.string.preference_export_include_image, false);
        setPref(R.string.preference_enable_beta_unsplash, true);
        activity.receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("resultClearHistory", true));
        settle();
        // The clear-history result empties the general history list.
        assertTrue(f.getState().getUidsForType(ListType.General).isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(R.string.preference_export_include_image), false));
        assertEquals(View.VISIBLE, view(R.id.drawer_unsplash_layout).getVisibility());
    }

    @Test
    public void recreatingTheScreenKeepsQueryItemsAndHistory() {
        open();
        submit("cat");
        List<String> before = names();
        // Recreation builds a new fragment, so f is fetched again and the names are awaited for up
        // to 10 s.
        controller.recreate();
        f = controller.get().galleryFragment;
        long end = System.currentTimeMillis() + 10000;
        while (!names().equals(before) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
        assertEquals(before, names());
        assertEquals("cat", f.getState().query);
        assertEquals(Arrays.asList("", "cat"), f.getState().getUidsForType(ListType.General));
    }

    @Test
    public void persistingTheResultsLeavesNoFileOpen() throws Exception {
        open();
        f.persistItems(f.getState().items);
        int open = 0;
        // Counts descriptors under /proc/self/fd whose link target contains "statePersistent";
        // this check depends on Linux's /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().contains("statePersistent")) open++;
            } catch (IOException closed) {
            }
        }
        assertEquals(0, open);
    }

    @Test
    public void backLeavesFavoritesThenAsksAgainThenClosesAndClearsTheCache() throws Exception {
        setPref(R.string.preference_clear_cache_on_app_exit, true);
        open();
        click(R.id.btn_favorites);
        // The empty favorites view shows the no-favorites text.
        assertEquals(ctx.getString(R.string.information_text_no_favorites), ((TextView) view(R.id.informationText)).getText().toString());
        controller.get().onBackPressed();
        settle();
        assertFalse(f.getState().showingFavorites);
        // The second back only shows a toast and does not finish the activity.
        controller.get().onBackPressed();
        assertEquals(ctx.getString(R.string.press_again_to_close), toast());
        assertFalse(controller.get().isFinishing());
        File copy = new File(ctx.getCacheDir(), "img_cache/x.png");
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        // The third back finishes, and with clear-cache-on-exit on, the img_cache file is deleted
        // within 5 s (100 polls of 50 ms).
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        for (int i = 0; i < 100 && copy.exists(); i++) sleep(50);
        assertFalse(copy.exists());
    }

    @Test
    public void noResultsAndNoNetworkAreReported() {
        open();
        submit("qqqzzz");
        assertEquals(ctx.getString(R.string.query_no_results), toast());
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next search report no connection instead of searching.
        shadowOf(cm).setActiveNetworkInfo(null);
        submit("dog");
        assertEquals(ctx.getString(R.string.no_network_connection), toast());
    }

    @Test
    public void theDebugPanelShowsCacheEntriesAndSizes() {
        open();
        ((CheckBox) view(R.id.auto_update)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        String text = ((TextView) view(R.id.debug_text)).getText().toString();
        assertTrue(text.contains("#1: pixabay"));
        assertTrue(text.contains("Cache dir:"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void userQueriesAreKeptAsTypedOtherQueriesLoseSymbols() {
        open();
        // A query starting with "user:" is kept exactly as typed and returns the user's 5 items.
        submit("user:anna_k");
        assertEquals("user:anna_k", f.getState().query);
        assertEquals(5, f.getState().items.size());
        // Here the hyphen and colon stay, the underscore splits "waves_rocks", and only the first
        // two words are kept.
        submit("sea-side: waves_rocks x");
        assertEquals("sea-side: waves", f.getState().query);
    }

    @Test
    public void aRefusedPermissionOrACancelledChooserDropsTheQueuedExport() {
        open();
        selectAndRun(R.id.export, 0);
        // Without granted permissions Export requests them, and the queued export waits for the
        // answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(f.getState().queue.getItems().isEmpty());
        int denied = PackageManager.PERMISSION_DENIED;
        // Denying both permissions empties the export queue.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});
        assertTrue(f.getState().queue.getItems().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectAndRun(R.id.export, 0);
        ShadowActivity activity = shadowOf(controller.get());
        // A cancelled chooser result with no data also empties the queue.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(f.getState().queue.getItems().isEmpty());
    }

    @Test
    public void unsplashExportsTakeTheExtensionFromTheFormatParameter() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setPref(R.string.preference_enable_beta_unsplash, true);
        open();
        submit("nature");
        // With the Unsplash source on, the item at position 1 of "nature" comes from Unsplash.
        ItemObject item = f.getState().items.get(1);
        assertEquals(AppConfig.ApiType.Unsplash, item.getApiType());
        selectAndRun(R.id.export, 1);
        ShadowActivity activity = shadowOf(controller.get());
        File dir = new File(ctx.getFilesDir(), "chosen");
        dir.mkdirs();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, 1, new Intent().putExtra("selected_dir", dir.getPath()));
        awaitQueue();
        // The exported file is named with the item's local image name, whose extension is .png.
        assertEquals(Arrays.asList(item.getImageUrlLocal(true)), Arrays.asList(dir.list()));
        assertTrue(dir.list()[0].endsWith(".png"));
    }

    @Test
    public void anUpdatedPixabayHitIsWrittenIntoTheCachedAnswerKeepingItsAge() throws Exception {
        open();
        // The first Pixabay id is the key of the cached search answer, read with the API key as
        // the cache stores it.
        String id = f.getState().idsByApi.get(AppConfig.ApiType.Pixabay).get(0);
        String key = AppConfig.ApiSettings.getPixabayApiKey(ctx);
        RequestCache cache = new RequestCache(ctx, AppConfig.ApiType.Pixabay.getApiName());
        RequestCache.CachedResult before = cache.loadCachedResults(ctx, id, key, true);
        // The cached answer uses lower-case underscore field names, so Gson is set to the same
        // naming policy.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        ApiQueryResponse answer = gson.fromJson(new InputStreamReader(before.stream), ApiQueryResponse.class);
        Hit hit = answer.getHits().get(2);
        // likes has no setter, so it is set by reflection on the third hit to make the update
        // visible.
        Field likes = hit.getClass().getDeclaredField("likes");
        likes.setAccessible(true);
        likes.set(hit, 4242);

        f.updateItem(hit, 0);

        // A new RequestCache reads the entry back from storage rather than from the first
        // instance.
        RequestCache.CachedResult after = new RequestCache(ctx, AppConfig.ApiType.Pixabay.getApiName()).loadCachedResults(ctx, id, key, true);
        // The rewritten entry keeps its creation time and max age, so it is still fresh and now
        // contains the new likes count.
        assertEquals(before.entry.getCreatedAt(), after.entry.getCreatedAt());
        assertEquals(before.entry.getMaxAge(), after.entry.getMaxAge());
        assertTrue(after.entry.isFresh(System.currentTimeMillis() / 1000));
        String json = new Scanner(after.stream, "UTF-8").useDelimiter("\\A").next();
        assertTrue(json.contains("\"likes\":4242"));
    }
}
