/*
 * Drives the gallery's export paths under Robolectric. UI tests call open(), select two grid cells
 * and tap Export or Share, then feed the directory chooser a result or run the copy service by
 * hand, and check the written files, toasts, the remembered folder and the provider URIs. The
 * other tests call the download manager singleton directly with a Recorder listener, and exercise
 * QueueUtils pruning, typed-array parceling of MediaExportItem and the provider's refusal of
 * escaping paths. The class-level shadow sends each service intent started in these tests through
 * a Parcel before it reaches the service.
 */
package biz.lanverel.openimagegallery;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import biz.lanverel.openimagegallery.download.DownloadManager;
import biz.lanverel.openimagegallery.download.DownloadRequest;
import biz.lanverel.openimagegallery.ui.EmptyRecyclerView;
import biz.lanverel.openimagegallery.util.InstanceHolder;
import biz.lanverel.openimagegallery.util.download.DownloadListener;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static biz.lanverel.openimagegallery.TestHosts.*;

/** Export to a folder, failing downloads, sharing, favorites and the export queue, driven as the gallery drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.ParcelingStartService.class)
public class ExportTest {
    /** On a device the Intent is parceled on its way to the service, so the service gets a snapshot of its extras. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ParcelingStartService extends ShadowContextImpl {
        /**
         * Writes the intent into a Parcel, rewinds to position 0 so the read starts at the data
         * rather than at its end, rebuilds a copy, recycles the parcel, and only then sets the
         * class loader so MediaExportItemList extras can be unparceled when the service reads
         * them.
         */
        @Implementation
        protected ComponentName startService(Intent service) {
            Parcel parcel = Parcel.obtain();
            service.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            copy.setExtrasClassLoader(MediaExportItemList.class.getClassLoader());
            return super.startService(copy);
        }
    }

    /**
     * Set by open(); they stay null in tests that only call the download manager or QueueUtils
     * directly.
     */
    ActivityController<GalleryActivity> controller;
    GalleryActivity activity;
    GalleryFragment gallery;
    EmptyRecyclerView grid;

    /** Pausing unregisters the gallery's download receiver from the process-wide broadcast manager. */
    @After
    public void pause() {
        // Null when the test never opened the screen, so there is nothing to pause.
        if (controller != null) controller.pause();
    }

    /**
     * Resets process-wide state first, grants both storage permissions so Export goes straight to
     * the chooser instead of asking, builds and resumes the activity, then looks up the fragment
     * by its tag and the grid by type.
     */
    void open() throws Exception {
        freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
        gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(GalleryFragment.getTagName());
        grid = GridTest.find(activity.getWindow().getDecorView(), EmptyRecyclerView.class);
        // Waits until the grid shows at least two children, because selectTwoAnd() uses adapter
        // positions 0 and 1.
        waitFor(() -> grid.getChildCount() > 1);
    }

    View cell(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only cells already on screen can be asked for.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the first cell, checks the second and taps the action (Export / Share). */
    Intent selectTwoAnd(String action) {
        cell(0).performLongClick();
        // A 10 ms idle lets the long-press switch the grid into selection mode before the second
        // cell's checkbox is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        cell(1).findViewById(R.id.cb).performClick();
        // The action button is found by its visible text, so the argument must match the label
        // exactly.
        GridTest.find(activity.getWindow().getDecorView(), TextView.class, action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued on the shadow; for Export this is the directory chooser
        // intent the result is later delivered to.
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void exportWritesBothImagesToTheChosenFolder() throws Exception {
        open();
        Intent chooser = selectTwoAnd("Export");
        final File folder = new File(context().getExternalFilesDir(null), "chosen");
        folder.mkdirs();
        // Simulates the chooser returning the folder path, as the gallery's result handler expects
        // from DirectoryChooserActivity.
        shadowOf(activity).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, folder.getPath()));

        // Both conditions must hold together: two files in the folder and the finish toast shown.
        waitFor(() -> folder.list().length == 2 && ShadowToast.showedToast("Download finished"));
        for (int i = 0; i < 2; i++) {
            // Each expected name is the item's local image name with ".png" appended, for the
            // first two items in the gallery state.
            File file = new File(folder, gallery.getState().items.get(i).getImageUrlLocal(false) + ".png");
            assertTrue(file + " missing", file.length() > 0);
        }
        // The chosen folder is also remembered in default preferences under "downloadFolder".
        assertEquals(folder.getPath(), PreferenceManager.getDefaultSharedPreferences(context()).getString("downloadFolder", ""));
    }

    @Test
    public void directoryChooserCreatesTheNewFolderAndReturnsIt() throws Exception {
        open();
        Intent intent = selectTwoAnd("Export");
        assertEquals(DirectoryChooserActivity.class.getName(), intent.getComponent().getClassName());
        // Built with the intent the gallery sent, so the chooser's starting folder comes from that
        // intent's extras.
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, intent).setup().get();
        String start = ((TextView) chooser.findViewById(android.R.id.text1)).getText().toString();

        // The test expects button2 to create a folder named MyPics under the start path and
        // button1 to confirm it, returning its path.
        chooser.findViewById(android.R.id.button2).performClick();
        chooser.findViewById(android.R.id.button1).performClick();
        assertEquals(DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED, shadowOf(chooser).getResultCode());
        String chosen = shadowOf(chooser).getResultIntent().getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
        assertEquals(new File(start, "MyPics").getPath(), chosen);
        assertTrue(new File(chosen).isDirectory());
    }

    /** Records what a listener hears, reading the status inside the callback as GalleryFragment does. */
    static class Recorder implements DownloadListener {
        final List<String> heard = new ArrayList<>();
        /**
         * Fetched when the Recorder is built, so it reads the same singleton the test enqueues on.
         */
        DownloadManager manager = InstanceHolder.getInstance();

        public void onProgress(DownloadRequest request, long total, long downloaded, int progress) { }

        public void onSuccess(DownloadRequest request) {
            // The status is read inside the callback, so the string records what the manager
            // reported at that moment rather than later.
            heard.add("ok " + manager.getStatus(request.getId()).status);
        }

        public void onFailure(DownloadRequest request, int code, String message) {
            DownloadManager.DownloadStatus status = manager.getStatus(request.getId());
            // Recorded as "failed <code> <status> <progress>" so one string assertion covers all
            // three values.
            heard.add("failed " + code + " " + status.status + " " + status.progress);
        }
    }

    @Test
    public void unknownImageFailsWithItsErrorCode() throws Exception {
        Recorder recorder = new Recorder();
        File target = new File(context().getCacheDir(), "missing.png");
        // The server has no image with this number, so the request must fail; IMMEDIATE priority
        // and the listener are set before enqueue, which returns the request id used below.
        int id = InstanceHolder.getInstance().enqueue(new DownloadRequest(Uri.parse(server().baseUrl() + "img/pixabay/999999_640.png"))
                .setDestination(Uri.fromFile(target)).setPriority(DownloadRequest.Priority.IMMEDIATE).setListener(recorder));
        waitFor(() -> !recorder.heard.isEmpty());

        // Inside the callback the status field reads 32 and the progress field carries the same
        // number as the error code, 1002.
        assertEquals("failed 1002 32 1002", recorder.heard.get(0));
        // Once the callback has run, the status read for the same id is 64, different from the 32
        // the listener saw.
        assertEquals(64, InstanceHolder.getInstance().getStatus(id).status);
        // A failed download leaves no file at the destination.
        assertFalse(target.exists());
    }

    @Test
    public void shareSendsProviderUrisThatOpenTheCopiedFiles() throws Exception {
        open();
        selectTwoAnd("Share");
        // Share starts the copy service after background work, so the test waits until a started
        // service intent is queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is created by Robolectric and doWork is called directly on the parceled
        // intent rather than through onStartCommand.
        ClipboardCopyService service = Robolectric.buildService(ClipboardCopyService.class, work).create().get();
        service.doWork(work);

        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        ContentResolver resolver = context().getContentResolver();
        for (Uri uri : uris) {
            // Each URI is built from the provider authority, the "cache" path and the copied
            // file's name as its last segment.
            assertEquals("content://biz.lanverel.freepics2.files/cache/" + uri.getLastPathSegment(), uri.toString());
            // The file behind each URI lives in cacheDir/img_cache under the same name.
            File copy = new File(new File(context().getCacheDir(), "img_cache"), uri.getLastPathSegment());
            Cursor cursor = resolver.query(uri, null, null, null, null);
            assertTrue(cursor.moveToFirst());
            // The provider's row reports _id 0, the file name as display name and the file length
            // as size.
            assertEquals(0, cursor.getLong(cursor.getColumnIndex("_id")));
            assertEquals(copy.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(copy.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/png", resolver.getType(uri));
            InputStream in = resolver.openInputStream(uri);
            assertEquals(0x89, in.read()); // PNG signature; not closed: closing needs java.io opened to Robolectric on JDK 17
        }
    }

    @Test
    public void favoriteDownloadStoresFilesAndAddsTheItemWhenAllPartsAreDone() throws Exception {
        open();
        final ItemObject item = gallery.getState().items.get(0);
        cell(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Tapping the heart in selection mode starts the favorite downloads for this item.
        cell(0).findViewById(R.id.favorite).performClick();

        // The item is marked favorite only after its parts have been stored.
        waitFor(() -> gallery.favoritesStore.isFavorite(item.getId()));
        File favorites = new File(context().getFilesDir(), "favorites");
        // Both the thumbnail and the full image are stored under filesDir/favorites, using the
        // local names from the true variant of each getter.
        assertTrue(new File(favorites, item.getThumbImageUrlLocal(true)).length() > 0);
        assertTrue(new File(favorites, item.getImageUrlLocal(true)).length() > 0);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void downloadsRefuseNonHttpAndReportUnreachableHostsAndCancelSilently() throws Exception {
        DownloadManager manager = InstanceHolder.getInstance();
        try {
            // A file: URI is refused at enqueue time with IllegalArgumentException, before any
            // listener could be called.
            manager.enqueue(new DownloadRequest(Uri.parse("file:///etc/hosts")));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Recorder unreachable = new Recorder();
        // Port 1 on loopback is expected to refuse the connection, which the listener hears as
        // code 1004 with status 32.
        manager.enqueue(new DownloadRequest(Uri.parse("http://127.0.0.1:1/x.png"))
                .setDestination(Uri.fromFile(new File(context().getCacheDir(), "x.png"))).setListener(unreachable));
        waitFor(() -> !unreachable.heard.isEmpty());
        assertTrue(unreachable.heard.get(0).startsWith("failed 1004 32"));

        Recorder cancelled = new Recorder();
        int id = manager.enqueue(new DownloadRequest(Uri.parse(server().baseUrl() + "img/pixabay/1000101_1280.png"))
                .setDestination(Uri.fromFile(new File(context().getCacheDir(), "c.png"))).setListener(cancelled));
        // remove returns how many requests it removed: 1 for the queued request, 0 when the same
        // id is removed again.
        assertEquals(1, manager.remove(id));
        assertEquals(0, manager.remove(id));
        assertEquals(64, manager.getStatus(id).status);
        // Twenty rounds of a 100 ms looper idle plus a 20 ms real sleep give a late callback about
        // two seconds of looper time to show up.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(cancelled.heard.isEmpty());
    }

    /**
     * Builds a queue entry with enqueue id 1, the given status, and a last-updated time that is
     * age milliseconds before now.
     */
    static MediaExportItem entry(ItemObject item, int status, long age, MediaExportItem.ExportType type) {
        MediaExportItem e = new MediaExportItem("http://127.0.0.1/a.png", "a", item.getId(), item, type);
        e.setEnqueue(1);
        e.setDownloadStatus(status);
        e.setLastUpdated(System.currentTimeMillis() - age);
        return e;
    }

    @Test
    public void queueDropsFailedAndStaleEntriesAndAddsFavoritesOnlyWhenEveryPartIsDone() {
        ItemObject item = ItemObject.create(AppConfig.ApiType.Pixabay, 150, 100, 640, 427);
        MediaExportItemList queue = new MediaExportItemList();
        MediaExportItem stale = entry(item, 4, 11000, MediaExportItem.ExportType.Copy);
        // Four entries with ages 0, 11000, 12000 and 60000 ms and statuses 32, 4, 8 and 16.
        queue.getItems().add(entry(item, 32, 0, MediaExportItem.ExportType.Copy));
        queue.getItems().add(stale);
        queue.getItems().add(entry(item, 8, 12000, MediaExportItem.ExportType.Copy));
        queue.getItems().add(entry(item, 16, 60000, MediaExportItem.ExportType.Copy));

        // The first prune returns false, leaves two of the four entries and rewrites the 11 s old
        // entry with status 4 to status 32.
        assertFalse(QueueUtils.pruneStaleTasks(context(), null, queue, MediaExportItem.ExportType.Unk, null));
        assertEquals(2, queue.getItems().size());
        assertEquals(32, stale.getDownloadStatus());
        queue.getItems().get(0).setDownloadStatus(16);
        // After the first remaining entry is set to 16, the prune returns true.
        assertTrue(QueueUtils.pruneStaleTasks(context(), null, queue, MediaExportItem.ExportType.Unk, null));

        FavoritesStore store = new FavoritesStore();
        MediaExportItemList parts = new MediaExportItemList();
        MediaExportItem image = entry(item, 16, 0, MediaExportItem.ExportType.ToFavorites);
        MediaExportItem thumb = entry(item, 8, 0, MediaExportItem.ExportType.ToFavorites);
        image.setExported(true);
        parts.getItems().add(image);
        parts.getItems().add(thumb);
        // While the thumbnail part is still at 8 the call returns false; once it reaches 32 it
        // returns true, the item is not added to the favorites and both parts leave the list.
        assertFalse(QueueUtils.cancelTasksFor(context(), store, parts, image));
        thumb.setDownloadStatus(32);
        assertTrue(QueueUtils.cancelTasksFor(context(), store, parts, image));
        assertFalse(store.isFavorite(item.getId()));
        assertTrue(parts.getItems().isEmpty());
    }

    @Test
    public void exportItemsComeBackFromATypedArray() {
        ItemObject item = ItemObject.create(AppConfig.ApiType.Pixabay, 150, 100, 640, 427);
        Parcel parcel = Parcel.obtain();
        // Writes two entries as a typed array and reads them back with CREATOR; the second entry's
        // export type and status must survive the round trip.
        parcel.writeTypedArray(new MediaExportItem[]{entry(item, 16, 0, MediaExportItem.ExportType.Copy),
                entry(item, 8, 0, MediaExportItem.ExportType.ToFolder)}, 0);
        parcel.setDataPosition(0);
        MediaExportItem[] back = parcel.createTypedArray(MediaExportItem.CREATOR);
        assertEquals(2, back.length);
        assertEquals(MediaExportItem.ExportType.ToFolder, back[1].getExportType());
        assertEquals(8, back[1].getDownloadStatus());
    }

    @Test
    public void providerRefusesPathsOutsideItsFolder() throws Exception {
        new File(context().getFilesDir(), "secret.txt").createNewFile();
        ContentResolver resolver = context().getContentResolver();
        // The encoded "../" segments try to reach filesDir/secret.txt from the provider's cache
        // path.
        Uri escape = Uri.parse("content://biz.lanverel.freepics2.files/cache/..%2F..%2Ffiles%2Fsecret.txt");
        Cursor cursor = resolver.query(escape, null, null, null, null);
        // The escaping URI gives an empty cursor, a null MIME type and a FileNotFoundException on
        // open.
        assertEquals(0, cursor.getCount());
        assertNull(resolver.getType(escape));
        try {
            resolver.openInputStream(escape);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
