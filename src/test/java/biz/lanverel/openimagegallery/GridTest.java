/*
 * Robolectric tests that start the real GalleryActivity with native graphics, then inspect and
 * drive its image grid: thumbnail loading and borders, the full-width loading row, long-press
 * multi-select with its action mode, tag chips, search suggestions and the empty view. Most tests
 * call open() first, which fills the controller, activity, gallery, grid and adapter fields that
 * the assertions and the cell() and shows() helpers read. Three tests skip it: the dictionary
 * test, the image loader test and the last tags test. Waiting goes through waitFor and the server
 * log through requestsThisTest, both from TestHosts, and find() walks the view tree to locate
 * views by type, text or id.
 */
package biz.lanverel.openimagegallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import biz.lanverel.openimagegallery.common.SuggestionAdapter;
import biz.lanverel.openimagegallery.common.WordDictionary;
import biz.lanverel.openimagegallery.ui.EmptyRecyclerView;
import biz.lanverel.openimagegallery.ui.RoundedBackgroundSpan;
import biz.lanverel.openimagegallery.ui.TagsTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static biz.lanverel.openimagegallery.TestHosts.*;

/** Grid cells, the loading row, multi-select, tags, suggestions and the empty view, in the running gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridTest {
    /**
     * Set by open() and stays null in tests that never open the gallery, which is why pause()
     * checks it before pausing.
     */
    ActivityController<GalleryActivity> controller;
    /**
     * These four are looked up from the running activity by open() and are only valid after it
     * returns.
     */
    GalleryActivity activity;
    GalleryFragment gallery;
    EmptyRecyclerView grid;
    ImageSelectionAdapter adapter;

    /** Pausing unregisters the gallery's download receiver from the process-wide broadcast manager. */
    @After
    public void pause() {
        if (controller != null) controller.pause();
    }

    /** Opens the gallery the way the app does and waits for the first search to fill the grid. */
    void open() throws Exception {
        freshProcess();
        // setup() drives the activity through create, start and resume, so the fragment and its
        // views exist when the lookups below run.
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
        // The fragment is found by the tag GalleryFragment reports for itself, not by a view id.
        gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(GalleryFragment.getTagName());
        // The first EmptyRecyclerView in the window, in depth-first order, is taken as the grid.
        grid = find(activity.getWindow().getDecorView(), EmptyRecyclerView.class);
        adapter = (ImageSelectionAdapter) grid.getAdapter();
        // The first search runs asynchronously, so this polls until the grid has laid out at least
        // one child.
        waitFor(() -> grid.getChildCount() > 0);
    }

    /**
     * Returns null when the position has no bound holder, such as a cell scrolled off screen;
     * scrolledCellsShowTheSelectionOfTheirOwnItems relies on that for position 0.
     */
    RowController cell(int position) {
        return (RowController) grid.findViewHolderForAdapterPosition(position);
    }

    /**
     * True when any TextView in the window has exactly this text; the selection tests use it for
     * the action mode subtitle, such as (1).
     */
    boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text) != null;
    }

    /**
     * The position must be laid out, or cell(position).itemView throws; the image is returned only
     * once Picasso's result is set, so callers can read its bitmap.
     */
    ImageView loadedImage(int position) throws Exception {
        final ImageView image = cell(position).itemView.findViewById(R.id.imageview);
        // the placeholder icon is a bitmap too; Picasso shows what it loaded in a drawable of its own
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        return image;
    }

    @Test
    public void cellLoadsThumbnailFromServerAtItemAspectWithApiBorder() throws Exception {
        // The border preference is set before open() so the cells are created with it.
        setPref(R.string.preference_show_distinct_color_image_borders, true);
        open();
        ItemObject item = gallery.getState().items.get(0);
        ImageView image = loadedImage(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();

        // The thumbnail must have been requested from the test server under the item's id with the
        // _150 size suffix.
        assertTrue(requestsThisTest().contains("/img/pixabay/" + item.getId() + "_150.png"));
        // Worked example: a 150x100 thumbnail gives an aspect of 1.5, so a cell 300 px wide must
        // be 200 px tall, give or take one pixel.
        float aspect = (float) item.getThumbImageWidth() / item.getThumbImageHeight();
        assertEquals(image.getWidth() / aspect, image.getHeight(), 1f);
        // The loaded bitmap is as tall as the view, so it was produced at cell size rather than at
        // the thumbnail's own size.
        assertEquals(image.getHeight(), bitmap.getHeight());
        int brand = context().getResources().getColor(R.color.brand_pixabay);
        // The left edge at mid height carries the Pixabay brand colour as the border, while the
        // centre shows image content of another colour.
        assertEquals(brand, bitmap.getPixel(0, bitmap.getHeight() / 2));
        assertNotEquals(brand, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    @Test
    public void loadingMoreRowSpansTheWholeGrid() throws Exception {
        open();
        // The list size before the insert is the adapter position the new item takes.
        int last = gallery.getState().items.size();
        // what GalleryFragment.appendResults appends while more results remain
        gallery.getState().items.add(ItemObject.create(AppConfig.ApiType.Pixabay, 0, 0, 0, 0));
        // The notify call must follow the list change so the adapter binds a holder for the new
        // last position.
        adapter.notifyItemInserted(last);
        // Scrolling there makes the layout manager create that holder, which the wait then finds.
        grid.scrollToPosition(last);
        waitFor(() -> grid.findViewHolderForAdapterPosition(last) != null);

        RecyclerView.ViewHolder row = grid.findViewHolderForAdapterPosition(last);
        // That item gets a RowHolder rather than a RowController cell, and its full-span layout
        // params make it as wide as the grid across all columns.
        assertTrue(row instanceof RowHolder);
        assertTrue(((StaggeredGridLayoutManager.LayoutParams) row.itemView.getLayoutParams()).isFullSpan());
        assertEquals(grid.getWidth(), row.itemView.getWidth());
    }

    @Test
    public void longPressStartsSelectionAndTheSubtitleCountsCheckedCells() throws Exception {
        open();
        // A long press on the first cell starts the action mode with that cell already checked,
        // hence the subtitle (1).
        cell(0).itemView.performLongClick();
        // The wait uses the second cell's check box, because every cell shows its box once
        // selection mode is on.
        waitFor(() -> cell(1).itemView.findViewById(R.id.cb).getVisibility() == View.VISIBLE);
        assertTrue(adapter.isActionModeActive());
        assertTrue(shows("(1)"));

        CheckBox second = cell(1).itemView.findViewById(R.id.cb);
        // Each click toggles the box, so the count goes 1, 2 and back to 1.
        second.performClick();
        assertTrue(shows("(2)"));
        second.performClick();
        assertTrue(shows("(1)"));
        // Share stays enabled while at least one cell is checked and is disabled at zero, while
        // the action mode itself stays open showing (0).
        assertTrue(find(activity.getWindow().getDecorView(), TextView.class, "Share").isEnabled());
        ((CheckBox) cell(0).itemView.findViewById(R.id.cb)).performClick();
        assertTrue(shows("(0)"));
        assertFalse(find(activity.getWindow().getDecorView(), TextView.class, "Share").isEnabled());

        // Closing through the action bar's close button, then idling the main looper so the close
        // callback runs, must clear the selection and hide the check boxes.
        find(activity.getWindow().getDecorView(), View.class, androidx.appcompat.R.id.action_mode_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isActionModeActive());
        assertFalse(adapter.isSelected(0));
        assertEquals(View.GONE, cell(0).itemView.findViewById(R.id.cb).getVisibility());
    }

    @Test
    public void selectAllAndClearAllInFavorites() throws Exception {
        open();
        // The first three search results are stored as favourites so that the Favorites view holds
        // exactly three items.
        for (ItemObject item : new ArrayList<>(gallery.getState().items.subList(0, 3))) {
            gallery.favoritesStore.addFavorite(context(), item);
        }
        // Clicking the view whose text is Favorites switches the gallery to the stored favourites;
        // the wait checks the flag, the item count and a bound first cell.
        find(activity.getWindow().getDecorView(), TextView.class, "Favorites").performClick();
        waitFor(() -> gallery.getState().showingFavorites && gallery.getState().items.size() == 3 && cell(0) != null);
        cell(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The adapter's action callback is called directly, with a fake menu item that holds only
        // the id and with null for the mode.
        adapter.onActionItemClicked(null, new RoboMenuItem(R.id.selectall));
        assertTrue(adapter.isSelected(0) && adapter.isSelected(1) && adapter.isSelected(2));
        assertTrue(shows("(3)"));
        adapter.onActionItemClicked(null, new RoboMenuItem(R.id.clearall));
        assertFalse(adapter.isSelected(0) || adapter.isSelected(1) || adapter.isSelected(2));
        // Clear all leaves the action mode open with the subtitle (0).
        assertTrue(shows("(0)"));
    }

    @Test
    public void tagsShowAsChipsAndATapSearchesTheTag() throws Exception {
        open();
        TagsTextView tags = find(activity.getWindow().getDecorView(), TagsTextView.class);
        // The four-word tag does not appear in the expected text below, so only two chips and two
        // spans are built from these three entries.
        TreeSet<ImageEntry> given = new TreeSet<>(Arrays.asList(new ImageEntry("kitten", 9),
                new ImageEntry("an extraordinarily long tag", 8), new ImageEntry("red apple", 7)));
        tags.setTags(given);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected text, spaces and line breaks included, is what setTags builds for the two
        // kept tags, each with one RoundedBackgroundSpan.
        assertEquals("  kitten\n red apple\n", tags.getText().toString());
        assertEquals(2, ((Spanned) tags.getText()).getSpans(0, tags.length(), RoundedBackgroundSpan.class).length);

        // The tap point comes from the laid-out text: x is the left padding plus the horizontal
        // offset of "apple", and y is the top padding plus the middle of its line, so the touch
        // lands inside the red apple chip.
        int offset = tags.getText().toString().indexOf("apple");
        Layout layout = tags.getLayout();
        float x = tags.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        int line = layout.getLineForOffset(offset);
        float y = tags.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        // The drawer is closed at once, without animation, before the touch events are sent.
        find(activity.getWindow().getDecorView(), androidx.drawerlayout.widget.DrawerLayout.class).closeDrawer(androidx.core.view.GravityCompat.START, false);
        // A DOWN and an UP 50 ms apart at the same point form a tap, and the tapped tag must
        // become the gallery's query.
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> "red apple".equals(gallery.getState().query));
    }

    @Test
    public void suggestionsOfferDictionaryWordsAndEditableHistory() throws Exception {
        // Two history words exist before the gallery opens, so an empty query later yields exactly
        // these two rows.
        PrefsHelper.addSearchHistory(context(), "sunset", 1);
        PrefsHelper.addSearchHistory(context(), "kitten", 2);
        open();
        SuggestionAdapter suggestions = gallery.suggestionsAdapter;
        // Typing into the search box makes the adapter filter in the background, so the wait polls
        // until rows arrive.
        gallery.searchAutoComplete.setText("ca");
        waitFor(() -> suggestions.getCount() > 0);
        ArrayList<String> offered = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            // Column 1 of the word cursor holds the word.
            offered.add(((SuggestionAdapter.WordCursor) suggestions.getItem(i)).getString(1));
        }
        // For "ca" only dictionary words come back, in alphabetical order; the history words
        // kitten and sunset do not match.
        assertEquals(Arrays.asList("cake", "camera", "can", "car", "card", "castle", "cat", "cathedral"), offered);

        // Running the empty-text query on the test thread and swapping in its cursor shows the
        // history list.
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread(""));
        assertEquals(2, suggestions.getCount());
        View row = suggestions.getView(0, null, new android.widget.FrameLayout(activity));
        String word = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
        // The row's delete icon removes that word from stored history and from the shown list,
        // which leaves one row.
        row.findViewById(R.id.imageView2).performClick();
        assertFalse(PrefsHelper.getSearchHistory(context()).contains(word));
        assertEquals(1, suggestions.getCount());

        // the text is cleared: the history cursor is built while the word cursor is still shown
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread("ca"));
        // This result is not passed to changeCursor, so getView must still take its layout from
        // the word cursor in use: row 0 reads cake and has no delete icon.
        suggestions.runQueryOnBackgroundThread("");
        row = suggestions.getView(0, null, new android.widget.FrameLayout(activity));
        assertEquals("cake", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(row.findViewById(R.id.imageView2) == null);
    }

    @Test
    public void emptyViewShowsForNoResultsAndHidesWhenItemsArrive() throws Exception {
        open();
        // The information text is the grid's empty view and is hidden while the first search has
        // results.
        View information = activity.findViewById(R.id.informationText);
        assertEquals(View.GONE, information.getVisibility());

        // A query with no matches empties the list, which must make the empty view visible.
        gallery.searchFromState("qqxyzzy", false, false, true);
        waitFor(() -> gallery.getState().items.isEmpty() && information.getVisibility() == View.VISIBLE);
        // A query with results hides the empty view again, and the progress bar is gone once the
        // search has finished.
        gallery.searchFromState("cat", false, false, true);
        waitFor(() -> !gallery.getState().items.isEmpty());
        assertEquals(View.GONE, information.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void withBordersOffTheImageHasNoFrame() throws Exception {
        // With borders off, the left edge at mid height has the same colour as the centre, so no
        // frame was drawn.
        setPref(R.string.preference_show_distinct_color_image_borders, false);
        open();
        Bitmap bitmap = ((BitmapDrawable) loadedImage(0).getDrawable()).getBitmap();
        assertEquals(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), bitmap.getPixel(0, bitmap.getHeight() / 2));
    }

    @Test
    public void largePixabayImagesWithoutKeyComeThroughTheImageServer() throws Exception {
        // High quality thumbnails in a single column, with no custom key set, must make the cell
        // load go through the image server's cache endpoint for this item's id.
        setPref(R.string.preference_use_high_quality_thumbs, true);
        setPref(R.string.preference_number_of_columns, 1);
        open();
        ItemObject item = gallery.getState().items.get(0);
        loadedImage(0);
        boolean viaImageServer = false;
        for (String r : requestsThisTest()) {
            // One request matching both the endpoint and the image id is enough, and |= keeps a
            // match once it is found.
            viaImageServer |= r.startsWith("/image_cache/cache_v1.php?action=get_image") && r.contains("image_id=" + item.getId());
        }
        assertTrue(viaImageServer);
    }

    @Test
    public void scrolledCellsShowTheSelectionOfTheirOwnItems() throws Exception {
        // One column makes the list long enough that scrolling to the last item takes position 0
        // out of the layout, as the assertion below checks.
        setPref(R.string.preference_number_of_columns, 1);
        open();
        int last = gallery.getState().items.size() - 1;
        // Idling first lets the pending layout finish before the scroll.
        shadowOf(Looper.getMainLooper()).idle();
        grid.scrollToPosition(last);
        waitFor(() -> cell(last) != null);
        assertTrue(cell(0) == null);
        // A long press on a reused holder must select its own item, so its box shows checked.
        cell(last).itemView.performLongClick();
        waitFor(() -> cell(last).itemView.findViewById(R.id.cb).getVisibility() == View.VISIBLE);
        assertTrue(((CheckBox) cell(last).itemView.findViewById(R.id.cb)).isChecked());
    }

    @Test
    public void dictionaryMatchesLowerCasedPrefixesOfAnyLength() throws Exception {
        // load reads the named word list; the expectations show that prefixes are lower-cased and
        // a trailing space is ignored, as with "Z" and "sun ".
        WordDictionary dictionary = new WordDictionary(context());
        dictionary.load("words_list_big_en.txt");
        assertEquals(Arrays.asList("zebra"), dictionary.findWordsWithPrefix("Z"));
        assertEquals(Arrays.asList("sun", "sunrise", "sunset"), dictionary.findWordsWithPrefix("sun "));
        // A longer prefix narrows the result, and a prefix that matches no word gives an empty
        // list.
        assertEquals(Arrays.asList("sunset"), dictionary.findWordsWithPrefix("sunse"));
        assertTrue(dictionary.findWordsWithPrefix("xq").isEmpty());
        assertTrue(dictionary.containsWord("tree"));
        // containsWord needs a whole word, so a prefix alone is not found.
        assertFalse(dictionary.containsWord("tre"));
        assertTrue(dictionary.isStopWord("the"));

        // every lookup gives its file back
        int open = new java.io.File("/proc/self/fd").list().length;
        // The open file descriptors of the process are counted from /proc/self/fd before and after
        // 60 lookups, with a margin of 30; lookups alternate between a prefix with matches and one
        // without, so both paths are counted, and a host without /proc fails at the count.
        for (int i = 0; i < 60; i++) dictionary.findWordsWithPrefix(i % 2 == 0 ? "sun" : "xq");
        assertTrue(new java.io.File("/proc/self/fd").list().length < open + 30);
    }

    @Test
    public void imageLoaderAskedByTwoThreadsAtFirstUseIsReadyForBoth() throws Exception {
        // The test depends on ImageLoader having no instance yet when the first thread calls it.
        freshProcess();
        // firstAsking opens once the first thread is inside the loader's setup, and secondDone
        // holds that thread there until the second thread has finished or two seconds have passed.
        CountDownLatch firstAsking = new CountDownLatch(1), secondDone = new CountDownLatch(1);
        // the first caller is still setting the loader up when the second one asks
        android.content.Context slow = new android.content.ContextWrapper(context()) {
            @Override
            public android.content.Context getApplicationContext() {
                // This runs inside getInstance on the first thread, and the latch lets the main
                // thread start the second caller at exactly this point.
                firstAsking.countDown();
                try {
                    secondDone.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return super.getApplicationContext();
            }
        };
        Thread first = new Thread(() -> ImageLoader.getInstance(slow));
        first.start();
        firstAsking.await();
        // A one-element array lets the lambda hand back either the creator or the exception it
        // hit.
        Object[] built = new Object[1];
        Thread second = new Thread(() -> {
            try {
                // The second caller builds a request straight away, which succeeds only if
                // getInstance gave it a loader ready for use.
                built[0] = ImageLoader.getInstance(context()).buildRegularRequest("http://host/a.png").creator;
            } catch (RuntimeException e) {
                built[0] = e;
            }
            secondDone.countDown();
        });
        second.start();
        // The second thread is joined first, since the first is only released by secondDone or by
        // the two-second timeout.
        second.join();
        first.join();
        // The stored value is the failure message, so a failing run shows the exception.
        assertTrue(String.valueOf(built[0]), built[0] instanceof com.squareup.picasso.RequestCreator);
    }

    @Test
    public void tagsDropPhrasesAndStopAfterTheLimitAndHideWhenNoneRemain() {
        // An array so that the listener can record the latest visibility it was told.
        final boolean[] visible = {true};
        TagsTextView tags = new TagsTextView(context());
        tags.setLink(new TagsTextView.TagListener() {
            public void onTagClick(String tag) { }
            public void onTagsVisibilityChanged(boolean v) { visible[0] = v; }
            public boolean isTagClickable() { return true; }
        });
        TreeSet<ImageEntry> many = new TreeSet<>();
        // Thirty tags with falling counts go in, yet setTags must stop at the limit, producing
        // AppConfig.tagLimit + 1 spans rather than 30.
        for (int i = 0; i < 30; i++) many.add(new ImageEntry("tag" + i, 100 - i));
        tags.setTags(many);
        assertEquals(AppConfig.tagLimit + 1, ((Spanned) tags.getText()).getSpans(0, tags.length(), RoundedBackgroundSpan.class).length);
        assertTrue(visible[0]);

        // A set holding only a three-word tag leaves nothing, so the text is empty and the
        // listener is told the tags are hidden.
        tags.setTags(new TreeSet<>(Arrays.asList(new ImageEntry("three word tag", 1))));
        assertEquals("", tags.getText().toString());
        assertFalse(visible[0]);
    }

    /**
     * Searches without a key and returns the first view of the type.
     */
    static <T> T find(View v, Class<T> type) {
        return find(v, type, null);
    }

    /** First view of the type; key is its text (String) or id (Integer) when given. */
    static <T> T find(View v, Class<T> type, Object key) {
        // An Integer key is compared with the view id and a String key with a TextView's whole
        // text; a key of any other type never matches.
        boolean match = type.isInstance(v) && (key == null
                || (key instanceof Integer && v.getId() == (Integer) key)
                || (v instanceof TextView && key.equals(((TextView) v).getText().toString())));
        if (match) return type.cast(v);
        // The search is depth first in child order, and the first match in a subtree is returned.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T r = find(((ViewGroup) v).getChildAt(i), type, key);
                if (r != null) return r;
            }
        }
        // Null when no view in the tree matches.
        return null;
    }
}
