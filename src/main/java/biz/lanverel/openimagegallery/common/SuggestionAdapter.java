/*
 * Supplies the rows of a search box's autocomplete dropdown. Each query builds a WordCursor on the
 * background filter thread. An empty query lists the saved search history when saving is enabled,
 * and any other query lists the dictionary words that start with it when suggestions are enabled.
 * The view type comes from the query of the shown cursor: history rows get a layout with a delete
 * button, and result rows get the plain layout that SimpleCursorAdapter fills from the "result"
 * column. Deleting a history word removes it from the preferences, rebuilds the cursor from
 * currentQuery and sets the fragment's threshold back afterwards.
 */
package biz.lanverel.openimagegallery.common;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import biz.lanverel.openimagegallery.GalleryFragment;
import biz.lanverel.openimagegallery.PrefsHelper;
import biz.lanverel.openimagegallery.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * For AutocompleteViews, suggest a list of english words obtained from a data file.
 */
public class SuggestionAdapter extends SimpleCursorAdapter {

    static final String TAG = "a";
    // Columns of the suggestion cursor
    private static final String[] COLUMNS = {
            "_id",
            "result",
    };
    private static final String[] resultColumns = {
            "result",
    };
    private static final int[] textIds = {android.R.id.text1};
    CharSequence currentQuery = "";
    WeakReference<GalleryFragment> fragmentRef;
    WordDictionary dictionary;
    LayoutInflater inflater;

    public SuggestionAdapter(Context context, GalleryFragment fragment) {
        // Starts with no cursor; resultColumns and textIds bind the "result" column into text1 of
        // the plain layout, and flag 0 sets no automatic requery.
        super(context, R.layout.searchview_query_suggestion, /*cursor*/null, resultColumns, textIds, 0);
        // Held weakly, so every use below checks for null.
        this.fragmentRef = new WeakReference<GalleryFragment>(fragment);
        // Shared singleton that may not be loaded yet; the first WordCursor loads it.
        this.dictionary = WordDictionary.getInstance(context);
        inflater = LayoutInflater.from(context);
        // With no converter, convertToString falls back to the string conversion column, so
        // choosing a row puts its column 1 word into the box.
        setCursorToStringConverter(null);
        setStringConversionColumn(1);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // The last query asked for; a delete in the history rebuilds the cursor with it. It is
        // written whenever a cursor is built, including on the filter thread. The view type of a
        // row follows the query of the cursor it belongs to.
        currentQuery = constraint;
        // Building the cursor can copy the dictionary and read files, which is why it belongs on
        // the filter thread; the delete handler also calls it directly.
        return new WordCursor(mContext, dictionary, constraint);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater;
        int layout;
        // Type 0 (history) inflates the layout that holds the delete button imageView2, and type 1
        // inflates the plain suggestion layout.
        if (getItemViewType(cursor.getPosition()) == 0) {
            inflater = this.inflater;
            layout = R.layout.searchview_query_suggestion_with_checkbox;
        } else {
            if (getItemViewType(cursor.getPosition()) != 1)
                return super.newView(context, cursor, parent);
            inflater = this.inflater;
            layout = R.layout.searchview_query_suggestion;
        }
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (getItemViewType(cursor.getPosition()) == 0) {
            final View imageBtn = view.findViewById(R.id.imageView2);
            final TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
            // History rows take their text from a fresh read of the preferences rather than from
            // the cursor, with the cursor position used as the index.
            ArrayList<String> searchHistory = PrefsHelper.getSearchHistory(context);
            // The list may have shrunk since the cursor was built; past its end the recycled row
            // keeps the text and tag it already had.
            if (cursor.getPosition() < searchHistory.size()) {
                final String word = searchHistory.get(cursor.getPosition());
                // The tag carries the word to the click handler, which does nothing when the tag
                // is null.
                imageBtn.setTag(word);
                textView1.setText(word);
            }
            // Set again on every bind because rows are recycled for other words.
            imageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag != null) {
                        String word = (String) tag;
                        PrefsHelper.removeSearchHistory(context, word);
                        GalleryFragment fragment = fragmentRef.get();
                        // The threshold is saved and then set to 0 while the cursor is swapped,
                        // and a post to the main looper restores it after the work queued by the
                        // change.
                        int thres = 0;
                        if (fragment != null) {
                            thres = fragment.searchAutoComplete.getThreshold();
                            fragment.searchAutoComplete.setThreshold(0);
                        }
                        SuggestionAdapter.this.notifyDataSetChanged();
                        // Rebuilds the cursor synchronously with the last query, so the deleted
                        // word drops out; changeCursor closes the old cursor.
                        SuggestionAdapter.this.changeCursor(SuggestionAdapter.this.runQueryOnBackgroundThread(currentQuery));
                        if (fragment != null) {
                            // A final copy is needed because thres is reassigned and the inner
                            // class cannot capture it.
                            final int savedThres = thres;
                            Handler uiHandler = new Handler(Looper.getMainLooper());
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.searchAutoComplete.setThreshold(savedThres);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Result rows use the default binding, which calls getString(1) for the "result"
            // column.
            super.bindView(view, context, cursor);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Null or empty query of the shown cursor means history. Position is ignored, so all rows
        // in one cursor share a single type.
        Cursor cursor = getCursor();
        // For example, a WordCursor with prefix "ca" gives type 1, and one with prefix "" or null
        // gives 0; before any WordCursor exists, currentQuery decides.
        if (TextUtils.isEmpty(cursor instanceof WordCursor ? ((WordCursor) cursor).prefix : currentQuery)) {
            return 0; //history
        }
        return 1; //typical results
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: history and results
        return 2;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * Holds a fixed list built once in the constructor, and each row is read at the position mPos.
     */
    public static class WordCursor extends AbstractCursor {
        private ArrayList<String> words = new ArrayList<String>();
        final CharSequence prefix;

        public WordCursor(Context context, WordDictionary wordDictionary, CharSequence prefix) {
            super();
            this.prefix = prefix;
            // With no dictionary the cursor is empty but still keeps its prefix, so its view type
            // stays correct.
            if (wordDictionary == null) return;
            try {
                // load is locked and returns early once loaded, so concurrent cursors copy the
                // files only once.
                if (!wordDictionary.isLoaded()) {
                    wordDictionary.load("words_list_big_en.txt");
                }
                if (prefix == null || prefix.length() == 0) {
                    if (PrefsHelper.isSaveSearchHistory(context)) {
                        words = PrefsHelper.getSearchHistory(context);
                    } else {
                        words = new ArrayList<String>();
                    }
                } else {
                    // Turning suggestions off yields an empty cursor instead of a lookup.
                    if (PrefsHelper.isShowSuggestions(context))
                        words = wordDictionary.findWordsWithPrefix(prefix.toString());
                    else words = new ArrayList<String>();
                }
            } catch (IOException e) {
                // On a read failure the list stays as it was before the failed call, which leaves
                // the cursor empty.
                e.printStackTrace();
            }
        }

        @Override
        public String[] getColumnNames() {
            return COLUMNS;
        }

        @Override
        public int getCount() {
            return (words == null) ? 0 : words.size();
        }

        @Override
        public double getDouble(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public float getFloat(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public int getInt(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public long getLong(int column) {
            if (column == 0) {
                // The _id column is the row position, so ids run from 0 to count-1.
                return mPos;
            }
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public short getShort(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public String getString(int column) {
            if (words == null) return "";
            switch (column) {
                case 1:
                    // Column 1 returns the word at the current position.
                    return words.get(mPos);
                default:
                    throw new UnsupportedOperationException("unimplemented");
            }
        }

        @Override
        public boolean isNull(int column) {
            //only interested in column 1 which contains the suggestion
            return column != 1;
        }
    }
}
