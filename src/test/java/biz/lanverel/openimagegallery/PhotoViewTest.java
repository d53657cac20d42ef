/*
 * Robolectric tests for the photo viewer, opened by a tap on a grid cell in GalleryActivity, with
 * images and API answers coming from the test server in TestHosts. setUp resets process state, and
 * each test then calls openGallery, which waits until a search has more than three items and cell
 * 2 is laid out. tapCell then sets the viewer field once the tapped page's image is shown.
 * imageView, tapAt and menu all read viewer, so they only work after tapCell, or after viewer is
 * set directly as the standalone activity test does. The later tests change settings, swap an
 * item's image link and route Retrofit callbacks to the main looper to reach the viewer's fallback
 * paths.
 */
package biz.lanverel.openimagegallery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import biz.lanverel.openimagegallery.Pixabay.PBWebServiceClient;
import biz.lanverel.openimagegallery.Pixabay.PixabayItemObject;
import biz.lanverel.openimagegallery.Pixabay.PixabayService;
import biz.lanverel.openimagegallery.Pixabay.api.Hit;
import biz.lanverel.openimagegallery.ui.subscaleview.SubsamplingScaleImageView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static biz.lanverel.openimagegallery.TestHosts.*;

/**
 * The photo viewer's jobs, opened as a tap on a grid cell opens it in the running GalleryActivity,
 * with images from the in-process replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    Context ctx = context();
    GalleryActivity activity;
    GalleryFragment gallery;
    /**
     * Set by tapCell, or directly by the standalone activity test; the helpers below read it.
     */
    PhotoViewFragment viewer;

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    void openGallery() {
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        gallery = activity.galleryFragment;
        // Besides items, the wait needs no search in flight and cell 2 bound, so that tapCell
        // works for positions 0 to 2.
        waitFor(() -> gallery.getState().items != null && gallery.getState().items.size() > 3
                && gallery.searchTask == null && grid().findViewHolderForAdapterPosition(2) != null);
    }

    /** Taps grid cell pos and waits until the viewer shows that page's image. */
    void tapCell(int pos) {
        grid().findViewHolderForAdapterPosition(pos).itemView.performClick();
        // The assignment inside the lambda keeps the latest viewer found, and the wait also needs
        // the page at pos built with its image decoded.
        waitFor(() -> (viewer = findViewer()) != null && imageView(pos) != null && imageView(pos).hasImage());
    }

    RecyclerView grid() {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    PhotoViewFragment findViewer() {
        return (PhotoViewFragment) activity.getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
    }

    SubsamplingScaleImageView imageView(int pos) {
        // Gives null for a page not created yet or a page without a view, so waits can poll this
        // safely.
        PhotoPageFragment page = (PhotoPageFragment) viewer.getAdapter().getFragmentAt(pos);
        return page == null || page.getView() == null ? null : (SubsamplingScaleImageView) page.getView().findViewById(R.id.imageView);
    }

    ItemObject item(int pos) {
        return gallery.getState().items.get(pos);
    }

    /** A quick tap at x on the shown page's image. */
    void tapAt(float x) {
        // The touch goes to the shown page's image view at height 200; in these tests x=5 turns
        // back and x=310 turns forward.
        View v = imageView(viewer.getCurrentPosition());
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 30 ms apart form a quick tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 200, 0));
    }

    void menu(int id) {
        // Runs the popup menu item by id without showing the popup.
        viewer.popupMenu.getMenu().performIdentifierAction(id, 0);
    }

    int served(String part) {
        // Counts the requests made in this test whose text contains part, query strings included.
        int n = 0;
        for (String r : requestsThisTest()) if (r.contains(part)) n++;
        return n;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void gridTapOpensPagerAtItemAndEdgeTapsTurnPages() {
        openGallery();
        tapCell(1);

        // The pager opens at the tapped index, and the image was fetched with that item's id in
        // the request.
        assertEquals(1, viewer.getCurrentPosition());
        assertEquals(item(1).getName(), viewer.imageNameView.getText().toString());
        assertTrue(served("image_id=" + item(1).getId()) > 0);

        // A tap near the right edge turns to the next page and one near the left edge turns back.
        tapAt(310);
        waitFor(() -> imageView(2) != null && imageView(2).hasImage());
        assertEquals(2, viewer.getCurrentPosition());
        assertEquals(item(2).getName(), viewer.imageNameView.getText().toString());
        tapAt(5);
        waitFor(() -> viewer.getCurrentPosition() == 1);
        assertEquals(item(1).getName(), viewer.imageNameView.getText().toString());
    }

    @Test
    public void viewerOpenedAgainDrawsTheNextPageWithPicassoStillWorking() {
        // a phone's memory class: Picasso's memory cache keeps the pages of the first opening
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        openGallery();
        tapCell(1);
        // Back closes the viewer, and the second opening of the same item draws from what Picasso
        // kept in memory.
        activity.onBackPressed();
        waitFor(() -> findViewer() == null);
        tapCell(1);
        tapAt(310);
        waitFor(() -> imageView(2) != null && imageView(2).hasImage());
        // The overridden drawBitmap fails the test as soon as the view draws a recycled bitmap.
        imageView(2).draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                assertFalse("trying to use a recycled bitmap", bitmap.isRecycled());
                super.drawBitmap(bitmap, matrix, paint);
            }
        });
        // Picasso must still deliver the neighbouring page 3 after this.
        waitFor(() -> imageView(3) != null && imageView(3).hasImage());
    }

    @Test
    public void swipeRightAfterAPageTurnGoesForward() {
        openGallery();
        tapCell(1);
        // page 1 has been on the screen, so turning back to it finds it drawn
        imageView(1).draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        tapAt(310);
        waitFor(() -> imageView(2) != null && imageView(2).hasImage());
        tapAt(5);
        waitFor(() -> viewer.getCurrentPosition() == 1);
        long t = SystemClock.uptimeMillis();
        // Eleven events move from x=200 to x=50 in 15 px steps over 200 ms, a leftward drag that
        // must turn the pager from page 1 to page 2.
        for (int i = 0; i <= 10; i++)
            viewer.getPager().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i,
                    i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 200 - 15 * i, 200, 0));
        // Checked at once, without a wait.
        assertEquals(2, viewer.getCurrentPosition());
    }

    @Test
    public void pageShowsNameAuthorLinkTagsAndSourceLogo() {
        openGallery();
        tapCell(1);
        ItemObject item = item(1);

        // The author text is a Spanned whose first URLSpan holds the profile link; every tag of
        // the item must appear in the tags text, and the logo must come from the Pixabay resource.
        assertEquals(item.getName(), viewer.imageNameView.getText().toString());
        Spanned author = (Spanned) viewer.imageAuthorView.getText();
        assertEquals(item.getUser(), author.toString());
        assertEquals(item.getUserProfileLink(), author.getSpans(0, author.length(), URLSpan.class)[0].getURL());
        for (String tag : item.getTags()) assertTrue(tag, viewer.tagsView.getText().toString().contains(tag));
        assertEquals(R.drawable.pixabay_logo1, shadowOf(viewer.logoView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tagTapClosesViewerAndGallerySearchesTag() {
        openGallery();
        tapCell(1);
        // The listener is called directly; the viewer closes, and the gallery searches the tag,
        // after which the first result carries it.
        viewer.tagsListener.onTagClick("tulip");
        waitFor(() -> findViewer() == null && gallery.searchTask == null);

        assertEquals("tulip", gallery.getState().query);
        assertTrue(item(0).getTags().contains("tulip"));
    }

    @Test
    public void moreFromUserMakesGallerySearchTheUser() {
        openGallery();
        tapCell(1);
        String user = item(1).getUser();
        // The menu title includes the author's name.
        assertEquals("More from " + user, viewer.popupMenu.getMenu().findItem(R.id.more_from_this_user).getTitle().toString());

        menu(R.id.more_from_this_user);
        waitFor(() -> findViewer() == null && gallery.searchTask == null);
        // The query is the user: prefix followed by the name.
        assertEquals("user:" + user, gallery.getState().query);
    }

    @Test
    public void favoriteStarAddsThenRemovesInFavoritesListAndCloses() {
        openGallery();
        tapCell(1);
        String id = item(1).getId();

        // While the add runs, a progress view replaces the star; once it hides, the star is
        // checked and the store holds the id.
        viewer.favoriteCheckBox.performClick();
        assertEquals(View.VISIBLE, viewer.progressView.getVisibility());
        assertEquals(View.GONE, viewer.favoriteCheckBox.getVisibility());
        waitFor(() -> viewer.progressView.getVisibility() == View.GONE);
        assertTrue(viewer.favoriteCheckBox.isChecked());
        assertTrue(gallery.favoritesStore.isFavorite(id));

        activity.onBackPressed();
        // This call with an empty query shows the favourites, as the wait on showingFavorites
        // confirms.
        gallery.searchFromState("", false, true, true);
        waitFor(() -> gallery.getState().showingFavorites && gallery.searchTask == null
                && grid().findViewHolderForAdapterPosition(0) != null);
        tapCell(0);
        // In the favourites list, unstarring asks for confirmation first, and confirming removes
        // the item and closes the viewer.
        viewer.favoriteCheckBox.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> findViewer() == null);
        assertFalse(gallery.favoritesStore.isFavorite(id));
    }

    @Test
    public void doubleTapTogglesZoomModeFullscreenAndHeader() {
        openGallery();
        tapCell(1);
        SubsamplingScaleImageView image = imageView(1);
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        // Two DOWN/UP pairs 100 ms apart at x=160, y=200 form a double tap.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Three rounds toggle zoom mode on, off and on again, so round 1 is the only one out of
        // zoom.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 4; i++)
                image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], 160, 200, 0));
            // Each round starts a second later, so its taps are not joined to the previous round.
            t += 1000;
            // Idling 200 ms of main-looper time lets the double-tap handling run before the
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean zoom = round != 1;
            assertEquals(zoom, PhotoPageFragment.isZoomMode(ctx));
            // In zoom mode the header is gone and the window has the fullscreen flag; out of it,
            // both are back.
            assertEquals(zoom ? View.GONE : View.VISIBLE, viewer.header.getVisibility());
            assertEquals(zoom, (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
            // The target is the maximum scale when zoomed and the minimum scale otherwise.
            float scale = zoom ? image.getMaxScale() : image.getMinScale();
            // frames are drawn until the zoom animation has ended
            waitFor(() -> {
                image.draw(screen);
                return Math.abs(image.getScale() - scale) < 1e-6;
            });
        }
    }

    @Test
    public void profileAndWebLinkMenuItemsOpenViewIntents() {
        openGallery();
        tapCell(1);
        // Each menu item starts an ACTION_VIEW activity, and the started intents are read back in
        // order from the shadow's queue.
        menu(R.id.user_profile);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        menu(R.id.web_link);
        Intent web = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals(item(1).getUserProfileLink(), profile.getDataString());
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(item(1).getWebUrl(), web.getDataString());
    }

    @Test
    public void setAsWallpaperCropsACopyServedByTheAppProvider() throws Exception {
        Resources sys = Resources.getSystem();
        // The system's wallpaper cropper package is looked up and registered with a filter for the
        // crop action on content URIs, so the viewer finds an activity to start.
        String cropper = sys.getString(sys.getIdentifier("config_wallpaperCropperPackage", "string", "android"));
        ComponentName crop = new ComponentName(cropper, cropper + ".Crop");
        IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER);
        filter.addDataScheme("content");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(crop, filter);
        openGallery();
        tapCell(1);

        menu(R.id.set_as_walpaper);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The started intent points at a file named wallpaper_ followed by digits and .jpg; the
        // regex strips that name before the path is compared.
        Uri uri = started[0].getData();
        assertEquals("content://biz.lanverel.freepics2.files/cache/", uri.toString().replaceAll("wallpaper_\\d+\\.jpg$", ""));
        // Querying the URI through the app's provider must give a row whose size is above zero, so
        // a non-empty copy was written.
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void detailsDialogListsNameDimensionsSizeLikesDownloads() {
        openGallery();
        tapCell(1);
        ItemObject item = item(1);
        menu(R.id.view_details);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No-break spaces are turned into plain spaces so that the contains checks match.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().replace('\u00a0', ' ');

        assertTrue(text, text.contains("Name: " + item.getName()));
        assertTrue(text, text.contains("Dimensions: " + item.getImageUrlWidth() + "\u2715" + item.getImageUrlHeight()));
        // Size must start with a non-zero digit and end in a unit ending in B, with or without a
        // space before it, for example 1.2 MB.
        assertTrue(text, text.matches("(?s).*Size: [1-9][\\d.,]* ?\\S*B.*"));
        assertTrue(text, text.contains("Likes: " + item.getTotalFavorites()));
        assertTrue(text, text.contains("Downloads: " + item.getTotalDownloads()));
    }

    @Test
    public void shareAndExportQueueTheShownItemWithTheGallery() {
        openGallery();
        tapCell(1);
        menu(R.id.share);
        // Each menu action records its export type as the gallery's last action, and the export
        // also queues the item, listed here as id/type.
        assertEquals(MediaExportItem.ExportType.Copy, gallery.getState().lastAction);
        menu(R.id.export);
        assertEquals(MediaExportItem.ExportType.ToFolder, gallery.getState().lastAction);
        List<String> ids = new ArrayList<>();
        for (MediaExportItem e : gallery.getState().queue.getItems()) ids.add(e.getImageName() + "/" + e.getExportType());
        assertTrue(ids.toString(), ids.contains(item(1).getId() + "/ToFolder"));
    }

    @Test
    public void backReturnsLastViewedPositionToGallery() {
        // A screen height of 200dp keeps few cells visible, so returning at item 7 requires the
        // grid to scroll.
        RuntimeEnvironment.setQualifiers("+h200dp");
        openGallery();
        tapCell(1);
        // Jumps to page 7 without animation.
        viewer.setPage(7, false);
        activity.onBackPressed();
        waitFor(() -> findViewer() == null);
        // the gallery scrolled its grid to the item viewed last
        StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) grid().getLayoutManager();
        assertTrue(grid.findFirstVisibleItemPositions(null)[0] > 0);
        // The last visible positions of all columns are joined, and 7 must be among them.
        assertTrue(Arrays.toString(grid.findLastVisibleItemPositions(null)).contains("7"));
    }

    @Test
    public void photoViewActivityShowsPassedListAndReturnsLastPosition() {
        openGallery();
        ArrayList<ItemObject> list = new ArrayList<>(gallery.getState().items.subList(0, 3));
        // The standalone activity gets the list and the start index as extras, under the keys
        // PhotoViewFragment defines.
        Intent intent = new Intent(ctx, PhotoViewActivity.class)
                .putParcelableArrayListExtra(PhotoViewFragment.imageObjsKey, list)
                .putExtra(PhotoViewFragment.imageItemKey, 1);
        ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
        Activity standalone = c.get();
        // viewer is set here directly, since tapCell is not used, so that imageView and tapAt work
        // on this activity.
        viewer = (PhotoViewFragment) c.get().getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
        waitFor(() -> imageView(1) != null && imageView(1).hasImage());
        assertEquals(list.get(1).getName(), viewer.imageNameView.getText().toString());

        tapAt(310);
        waitFor(() -> viewer.getCurrentPosition() == 2);
        standalone.onBackPressed();
        // Back finishes the activity with RESULT_OK and the last viewed index, 2, in the result.
        assertTrue(standalone.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(standalone).getResultCode());
        assertEquals(2, shadowOf(standalone).getResultIntent().getIntExtra(PhotoViewFragment.lastViewedItemKey, -1));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void edgeTapsStopAtFirstAndLastImageWithToast() {
        openGallery();
        tapCell(0);
        // At the first page, a left-edge tap only shows a toast.
        tapAt(5);
        assertEquals("This is the first image", ShadowToast.getTextOfLatestToast());
        int last = viewer.getAdapter().getCount() - 1;
        // Jumps straight to the last page, where a right-edge tap shows the other toast and the
        // position stays the same.
        viewer.getPager().setCurrentItem(last, false);
        waitFor(() -> imageView(last) != null);
        tapAt(310);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("No more images available", ShadowToast.getTextOfLatestToast());
        assertEquals(last, viewer.getCurrentPosition());
    }

    @Test
    public void pageRecreatedWithoutItemOpensWithoutLoading() {
        openGallery();
        tapCell(1);
        // as the fragment manager brings back a page whose state was saved while its view was gone
        PhotoPageFragment page = new PhotoPageFragment();
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        assertTrue(page.getView() != null);
        assertEquals(item(1).getName(), viewer.imageNameView.getText().toString());
    }

    /** Replaces grid item pos by the same Pixabay image whose regular link is the given URL. */
    void replaceImageUrl(int pos, String url) throws Exception {
        // Fetches the item's hit again by id through the API client, synchronously with execute(),
        // and swaps in the given regular link.
        Hit hit = PBWebServiceClient.getInstance().getService().queryImageById("probe", item(pos).getId()).execute().body().getHits().get(0);
        hit.setWebformatURL(url);
        // The replacement goes into the live list, so the next tap on that cell opens it.
        gallery.getState().items.set(pos, new PixabayItemObject(hit, 0));
    }

    /** Retrofit on Android calls back on the main thread; on the JVM host it needs telling. */
    static void mainThreadCallbacks() throws Exception {
        // The client singleton's private service field is replaced by reflection with a service
        // built on AppConfig.pixabayApiUrl and lower-case-underscore field naming, whose
        // callbackExecutor posts to the main looper.
        Field service = PBWebServiceClient.class.getDeclaredField("service");
        service.setAccessible(true);
        Handler main = new Handler(Looper.getMainLooper());
        service.set(PBWebServiceClient.getInstance(), new Retrofit.Builder().baseUrl(AppConfig.pixabayApiUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                .callbackExecutor(main::post).build().create(PixabayService.class));
    }

    void useCustomKey() {
        // commit() writes synchronously, so the gallery sees the key when it opens.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.preference_use_custom_pixabay_api_key), true)
                .putString(ctx.getString(R.string.preference_pixabay_custom_api_key), "mykey").commit();
    }

    @Test
    public void failedLargestImageIsRetriedOnceThenReported() throws Exception {
        useCustomKey();
        // Largest-image mode makes the viewer request missing_960.png for the 640 link set below.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.preference_use_largest_in_image_view), true).commit();
        openGallery();
        replaceImageUrl(1, server().baseUrl() + "img/pixabay/missing_640.png");
        grid().findViewHolderForAdapterPosition(1).itemView.performClick();

        // The missing 960 file is requested exactly twice before the final toast; two toasts are
        // shown in all, one of them about trying a smaller image.
        waitFor(() -> served("missing_960.png") == 2 && "Could not load the image".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Could not load the large image, trying a smaller one"));
    }

    @Test
    public void expiredPixabayLinkIsQueriedAgainByIdAndReloaded() throws Exception {
        useCustomKey();
        openGallery();
        // Called after openGallery, so the first search has already run through the original
        // service.
        mainThreadCallbacks();
        String id = item(1).getId();
        // the image host answers HTTP 400 for this link, as for an expired one
        replaceImageUrl(1, server().baseUrl() + "image_cache/cache_v1.php?action=get_image&image_url=expired_640.png");
        grid().findViewHolderForAdapterPosition(1).itemView.performClick();

        waitFor(() -> (viewer = findViewer()) != null && imageView(1) != null && imageView(1).hasImage());
        // The viewer queried the API once by id with the custom key, and the item now holds a
        // different link.
        assertEquals(1, served("key=mykey&id=" + id));
        assertFalse(item(1).getImageUrl().contains("expired"));
    }
}
