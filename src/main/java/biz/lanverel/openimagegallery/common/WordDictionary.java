/*
 * Answers prefix lookups over a word list kept as an asset, with a binary index asset beside it
 * whose name adds ".index". load reads the index header (wordLength, wordCount) and then a run of
 * entries, each holding a key, byte offsets and a line count. It also copies the word list into
 * the cache directory so the list can be opened as a file and skipped into. findWordsWithPrefix
 * picks the longest usable key that prefixes the query and scans that entry's lines. load must run
 * before any lookup, since it sets dictName and entries.
 */
package biz.lanverel.openimagegallery.common;

import android.content.Context;

import biz.lanverel.openimagegallery.util.StreamUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps a list of english words. Used for suggesting to the user in the search autocomplete box.
 */
public class WordDictionary {
    private static WordDictionary instance;
    private boolean loaded;
    private Context context;
    private String dictName;
    private List<IndexEntry> entries;
    private int wordLength;
    private int wordCount;

    private String[] stopWords = {
            "the", "and", "have", "that", "for", "you", "with", "say", "this", "they", "but", "from"
            , "that", "not", "she", "what", "their", "can", "who", "get", "would", "her", "all", "make"
            , "about", "know", "will", "one", "there", "just", "see", "him", "our"};

    public WordDictionary(Context context) {
        super();
        // isStopWord relies on binary search, so the array must be sorted; the duplicate "that"
        // does not affect the search.
        Arrays.sort(stopWords);
        // Stores the application context so the shared instance does not hold on to a caller's
        // shorter-lived context.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null until getInstance has been called.
     */
    public static synchronized WordDictionary peekInstance() {
        return instance;
    }

    /**
     * The context is used only by the first call; later calls ignore it.
     */
    public static synchronized WordDictionary getInstance(Context context) {
        if (instance == null) {
            WordDictionary.instance = new WordDictionary(context);
        }
        return instance;
    }

    private String getDictName() {
        return dictName;
    }

    private String getIndexName() {
        return dictName + ".index";
    }

    public boolean isStopWord(String word) {
        return Arrays.binarySearch(stopWords, word) >= 0;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Compares the lowercased and trimmed input with each prefix match, so "Cat " matches the line
     * "cat".
     */
    public boolean containsWord(String s) throws IOException {
        ArrayList<String> res = findWordsWithPrefix(s);
        for (int i = 0; i < res.size(); i++) {
            if (res.get(i).equals(s.toLowerCase().trim())) return true;
        }
        return false;
    }

    public void load(String dictName) throws IOException {
        // Locks on the class rather than the instance, and the loaded check inside the lock makes
        // a second caller return at once.
        synchronized (WordDictionary.class) {
            if (isLoaded()) return;
            this.dictName = dictName;
            InputStream index = context.getApplicationContext().getAssets().open(getIndexName());
            DataInputStream indexReader = new DataInputStream(index);
            entries = new ArrayList<>();
            long dictLength;
            {
                // Any cached copy is deleted first, so each load copies the asset afresh.
                File destFile = new File(context.getCacheDir(), getDictName());
                if (destFile.exists())
                    destFile.delete();
                if (!destFile.exists()) {
                    InputStream dict = null;
                    FileOutputStream out = null;
                    try {
                        dict = context.getApplicationContext().getAssets().open(getDictName());
                        out = new FileOutputStream(destFile);
                        StreamUtils.copy(dict, out);
                    } finally {
                        if (dict != null) dict.close();
                        if (out != null) out.close();
                    }
                }
                // The copied length bounds every offset read from the index below.
                dictLength = destFile.length();
            }
            try {
                wordLength = indexReader.readInt();
                wordCount = indexReader.readInt();
                // Reads entries until available() reports 0, and an IOException such as end of
                // file keeps the entries read so far.
                do {
                    try {
                        IndexEntry entry = new IndexEntry();
                        entry.word = indexReader.readUTF();
                        entry.startOffset = indexReader.readInt();
                        entry.endOffset = indexReader.readInt();
                        entry.lineCount = indexReader.readInt();
                        entries.add(entry);
                        // For example, with dictLength 1000 the range (1000, 1200) throws a
                        // runtime exception that escapes load, so loaded stays false and the next
                        // load starts a fresh list.
                        if (entry.startOffset >= dictLength || entry.endOffset > dictLength) {
                            throw new InvalidParameterException("WordsDics (" + getDictName() + ") index (" + getIndexName()
                                    + ") range exceeds file len: index name:" + entry.word
                                    + " range:(" + entry.startOffset + "," + entry.endOffset + ")"
                                    + " dictlen:" + dictLength);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                } while (indexReader.available() > 0);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                indexReader.close();
            }
            // Set even when reading the index stopped early.
            loaded = true;
        }
    }

    public ArrayList<String> findWordsWithPrefix(String word) throws IOException {
        IndexEntry entry = null;
        File destFile = new File(context.getCacheDir(), getDictName());
        InputStream dict = new FileInputStream(destFile);
        word = word.toLowerCase().trim();
        for (IndexEntry tmpEntry : entries) {
            int len = tmpEntry.word.length();
            // A key shorter than the query is examined only if its length equals wordLength, and
            // 885 then accepts only keys that prefix the query. For example, with wordLength 2 and
            // query "cat", "ca" and "cat" qualify, while "c" and "cats" do not.
            if (len < word.length() && wordLength != len) continue;
            int i = 0;
            for (; i < tmpEntry.word.length() && i < word.length(); ++i) {
                if (tmpEntry.word.charAt(i) != word.charAt(i)) {
                    break;
                }
            }
            if (i == tmpEntry.word.length()) {
                if (entry == null) {
                    entry = tmpEntry;
                } else if (tmpEntry.word.length() > entry.word.length()) {
                    entry = tmpEntry;
                }
            }
        }
        ArrayList<String> result = new ArrayList<>();
        if (entry == null) {
            // No key fits, so the result is empty.
            dict.close();
            return result;
        }
        // Moves to the entry's first byte and then reads lineCount lines, skipping null lines at
        // end of file.
        dict.skip(entry.startOffset);
        BufferedReader reader = new BufferedReader(new InputStreamReader(dict));
        for (int k = 0; k < entry.lineCount; ++k) {
            String line = reader.readLine();
            if (line != null) {
                // For example, the query "cat" over the lines "cab", "cat" and "catch" keeps "cat"
                // and "catch".
                if (line.indexOf(word) == 0) {
                    result.add(line);
                }
            }
        }
        reader.close();
        return result;
    }

    private class IndexEntry {
        public String word;
        public int startOffset;
        /**
         * Apart from the bounds check in load, endOffset is not used; lookups rely on lineCount.
         */
        public int endOffset;
        public int lineCount;
    }
}
