/*
 * Keeps a disk cache of downloaded responses in app-private storage. An index of CacheEntry
 * records is serialized as one list to the file named fileName, and each entry's bytes live in a
 * separate file whose name cacheFileName builds from fileName, the creation second, the url hash
 * and the variant. Lookups, inserts and removals match entries by url and variant, and treat null
 * and empty variants as equal. Public methods are synchronized on the instance, and index changes
 * reach disk only through save. cleanUp drops stale entries, then trims the least-hit ones to
 * bring the total near 10 MiB.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RequestCache {
	static final String TAG = "q";

	@SuppressWarnings("unused")
	static class CachedResult {
		CacheEntry entry;
		InputStream stream;
	}
	
	String fileName;
	/**
	 * Index of all cached items in insertion order; the constructor replaces it with the
	 * deserialized list, and it is changed only under the instance lock.
	 */
	List<CacheEntry> entries;

    /**
     * One index record, Java-serialized with the list; changing serialVersionUID makes existing
     * index files unreadable, which the constructor logs and replaces with an empty list.
     */
    public static class CacheEntry implements Serializable {
        private static final long serialVersionUID = 3L;

    	private String url;
    	private String variant;
    	/**
    	 * Seconds since the epoch, like every time this class compares against, since callers
    	 * divide currentTimeMillis by 1000.
    	 */
    	private long createdAt;
    	private long maxAge;
    	/**
    	 * A hit counter rather than a time: it starts at 1, grows by one in touch, and carries
    	 * over plus one when addCachedUrlAt replaces an entry.
    	 */
    	private long lastAccess;
    	/**
    	 * Byte count written to the data file, which cleanUp sums to enforce the size cap.
    	 */
    	private long size;
    	private int kind;
    	
    	public CacheEntry(long createdAt, String url, String variant, int apiKeyId, long maxAge, long lastAccess) {
    		this.url = url;
    		this.variant = variant;
    		this.createdAt = createdAt;
    		this.maxAge = maxAge;
    		this.lastAccess = lastAccess;
    		size = 0;
    		this.kind = apiKeyId;
    	}
    	
    	/**
    	 * The url's hash keeps entries of one second apart. Null and empty variants add no suffix.
    	 * Other variants are stripped to ASCII letters and digits and lowercased, so "Thumb-2x" at
    	 * createdAt 1700 under "cache" gives "cache_1700_<hash>_thumb2x". Variants that differ only
    	 * in punctuation or case share a file.
    	 */
    	public static String cacheFileName(String parentFileName, long createdAt, String url, String variant) {
			if (TextUtils.isEmpty(variant)) variant = "";
    		variant = variant.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
    		return parentFileName+"_"+createdAt+"_"+Integer.toHexString(String.valueOf(url).hashCode())+(TextUtils.isEmpty(variant) ? variant : "_"+variant);
    	}
    	
    	public String getVariant() {
    		return variant;
    	}
    	
    	/**
    	 * Fresh while fewer than maxAge seconds have passed: with createdAt 1000 and maxAge 600,
    	 * now 1599 is fresh and now 1600 is stale.
    	 */
    	public boolean isFresh(long now) {
    		return ((now - createdAt) < maxAge);
    	}
    	
    	public long getCreatedAt() {
    		return createdAt;
    	}
    	
    	public long getMaxAge() {
    		return maxAge;
    	}

        public long getLastAccess() {
            return lastAccess;
        }

        /**
         * Both parts go to DimenUtil.formatDuration in seconds: the time elapsed since createdAt,
         * then the max age.
         */
        public String getAgeDescription() {
            long now = System.currentTimeMillis() / 1000L;
            long dt = now - createdAt;
            String description = DimenUtil.formatDuration(dt);
            description += ", max age: " + DimenUtil.formatDuration(maxAge);
            return description;
        }

        /**
         * The new count persists only once the index is saved.
         */
        public void touch() {
            lastAccess++;
        }

        public int getApiKeyId() {
            return kind;
        }
    }
    
    /**
     * Loads the index written by save; a missing file is the first-run case, and any read or class
     * error is reported and leaves an empty cache instead of failing construction.
     */
    public RequestCache(Context context, String fileName) {
    	this.fileName = fileName;
            try (FileInputStream ist = context.openFileInput(fileName)) {
                    ObjectInputStream ois = new ObjectInputStream(ist);
                    entries = (ArrayList<CacheEntry>)ois.readObject();
                    ois.close();
            }
            catch (FileNotFoundException e) {} // ok, file not found, this is normal state
            catch (IOException|ClassNotFoundException e) {
                // unlikely and serious error, let log
                Crashlytics.logException(e);
            }
            // Covers both the missing file and a failed read, so entries is never null after
            // construction.
            if (entries == null) entries = new ArrayList<>();
    }
    
    /**
     * Returns the first entry whose url and variant match, skipping stale ones unless acceptStale
     * is set. A hit bumps the count and rewrites the whole index before the data file is opened,
     * so a failed open still saves the touch while ret.entry stays null.
     */
    public synchronized CachedResult getCachedResults(Context context, String url, String variant, boolean acceptStale, boolean loadStream) {
        CachedResult ret = new CachedResult();
        long now = System.currentTimeMillis() / 1000L;

        if (variant == null) variant = "";

        for (CacheEntry entry : entries) {
            String entryVariant = entry.variant;
            if (TextUtils.isEmpty(entryVariant)) entryVariant = "";

            // Entries with an empty url never match here, and cleanUp deletes them.
            if (!TextUtils.isEmpty(entry.url) && entry.url.equals(url) && entryVariant.equals(variant)) {
                // A stale match is skipped instead of ending the search, so a later fresh entry
                // with the same key can still be returned.
                if (!acceptStale && !entry.isFresh(now)) continue;

                try {
                    entry.touch();
                    save(context);
                    if (loadStream) {
                        // The data file name is rebuilt from the entry's own fields and must agree
                        // with the name addCachedUrlAt wrote.
                        ret.stream = context.openFileInput(CacheEntry.cacheFileName(fileName, entry.getCreatedAt(), entry.url, entry.getVariant()));
                    }
                    ret.entry = entry;
                    return ret;
                } catch (FileNotFoundException e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "getCachedResults load failed : " + e.getMessage());
                    return ret;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "getCachedResults load failed : " + e.getMessage());
                    e.printStackTrace();
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * Always opens the stream; returns null on a miss or a failed open.
     */
    public synchronized InputStream getCachedStream(Context context, String url, String variant, boolean acceptStale) {
        CachedResult res = loadCachedResults(context, url, variant, acceptStale);
        return res.stream;
    }

    /**
     * Overwrites the index file with the whole current list; errors are only logged, and the
     * in-memory list stays as it was.
     */
    public synchronized void save(Context context) {
        try (FileOutputStream ost = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                ObjectOutputStream oos = new ObjectOutputStream(ost);
                oos.writeObject(entries);
                oos.close();
        }
        catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            Log.d(TAG, "RequestCache save failed : " + e.getMessage());
        } catch (IOException e) {
            Crashlytics.logException(e);
            Log.d(TAG, "RequestCache save failed : " + e.getMessage());
        }
        Log.d(TAG, "save ok");
    }

    /**
     * Removes every matching entry, deleting each data file first; the list change reaches disk
     * only on the next save.
     */
    public synchronized void clearCachedResult(Context context, String url, String variant) {
        if (variant == null) variant = "";

        for (int i = 0; i < entries.size(); i++) {
            CacheEntry oldEntry = entries.get(i);
            String entryVariant = oldEntry.variant;
            if (TextUtils.isEmpty(entryVariant)) entryVariant = "";

            if (oldEntry.url.equals(url) && entryVariant.equals(variant)) {
                try {
                    context.deleteFile(CacheEntry.cacheFileName(fileName, oldEntry.getCreatedAt(), oldEntry.url, oldEntry.getVariant()));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "clearCachedResult load failed : " + e.getMessage());
                    e.printStackTrace();
                }
                entries.remove(i);
                // Steps back so the entry that shifted into slot i is checked too.
                i--;
            }
        }
    }

    /**
     * Stores the stream's bytes as a new entry, replacing the first entry with the same url and
     * variant. The old data file is deleted and its hit count carried forward plus one, so
     * repeated downloads keep their rank in cleanUp. The new entry joins the list only after the
     * whole stream is copied; the input stream is read to its end and left open for the caller.
     */
    public synchronized void addCachedUrlAt(Context context, String url, String variant, int apiKeyId, long maxAge, long createdAt, InputStream ist, boolean saveNow) {
        CacheEntry oldEntry = null;

        if (variant == null) variant = "";
        for (CacheEntry entry : entries) {
            String entryVariant = entry.variant;
            if (TextUtils.isEmpty(entryVariant)) entryVariant = "";

            if (!TextUtils.isEmpty(entry.url) && entry.url.equals(url) && entryVariant.equals(variant)) {
                try {
                    oldEntry = entry;
                    context.deleteFile(CacheEntry.cacheFileName(fileName, entry.getCreatedAt(), entry.url, entry.getVariant()));
                    break;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "addCachedUrl delete old entry failed : " + e.getMessage());
                }
            }
        }
        // Removed after the loop, since removing inside the for-each would break its iteration.
        if (oldEntry != null) entries.remove(oldEntry);
        CacheEntry entry = new CacheEntry(createdAt, url, variant, apiKeyId, maxAge, (oldEntry == null ? 1L : oldEntry.getLastAccess() + 1L));
        try {
            String newFileId = CacheEntry.cacheFileName(fileName, entry.getCreatedAt(), entry.url, entry.getVariant());
            // Clears a file already holding this name, such as one from an entry created in the
            // same second with the same url and variant.
            context.deleteFile(newFileId);
            FileOutputStream ost = context.openFileOutput(newFileId, Context.MODE_PRIVATE);
            entry.size = 0;
            // Copies in 10 KiB chunks, adding each read to size: a 25,000-byte stream is written
            // as 10240, 10240 and 4520 bytes.
            byte[] buffer = new byte[10240];
            for (;;) {
                int read = ist.read(buffer);
                if (read == -1) break;
                ost.write(buffer, 0, read);
                entry.size += read;
            }
            ost.close();
            entries.add(entry);
        }
        catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            Log.d(TAG, "addCachedUrl write new failed : " + e.getMessage());
        } catch (IOException e) {
            Crashlytics.logException(e);
            Log.d(TAG, "addCachedUrl write new failed : " + e.getMessage());
        }
        if (saveNow) save(context);

        Log.d(TAG, "addCachedUrl ok");
    }
    
    /**
     * Stamps the entry with the current second and defers the index write to a later save.
     */
    public synchronized void addCachedUrl(Context context, String url, String variant, int apiKeyId, long maxAge, InputStream ist) {
        addCachedUrlAt(context, url, variant, apiKeyId, maxAge, System.currentTimeMillis() / 1000L, ist, false);
    }

    public synchronized CachedResult loadCachedResults(Context context, String url, String variant, boolean acceptStale) {
        return getCachedResults(context, url, variant, acceptStale, true);
    }
    
    /**
     * Works in two passes: it first drops stale entries and those with an empty url, then, if the
     * remaining sizes exceed 10 MiB, deletes the least-hit entries until the total fits. The list
     * is not saved here.
     */
    public synchronized void cleanUp(Context context) {
        long now = System.currentTimeMillis() / 1000L;

        int i = 0;
        // i advances only when an entry is kept, because remove shifts later entries down.
        while (i < entries.size()) {
            CacheEntry entry = entries.get(i);
            if (!entry.isFresh(now) || TextUtils.isEmpty(entry.url)) {
                try {
                    context.deleteFile(CacheEntry.cacheFileName(fileName, entry.getCreatedAt(), entry.url, entry.getVariant()));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "cleanUp load failed : " + e.getMessage());
                    e.printStackTrace();
                }
                entries.remove(i);
            } else i++;
        }

        long totalSize = 0;
        for (CacheEntry entry : entries) { totalSize += entry.size; }

        if (totalSize > 10L * 1024L * 1024L) {
            List<CacheEntry> secondList = new ArrayList<CacheEntry>(entries);
            // Sorted descending by hit count, so the least-used entries are trimmed from the end.
            // Ties are ordered newest first.
            Collections.sort(secondList, new Comparator<CacheEntry>() {
                // Hit counts 5 and 3 give 3 - 5 = -2, so the entry with 5 hits sorts first.
                public int compareEntries(CacheEntry entry1, CacheEntry entry2) {
                    long l1 = (entry1.getLastAccess() == entry2.getLastAccess() ? entry1.getCreatedAt() : entry1.getLastAccess());
                    long l2 = (entry1.getLastAccess() == entry2.getLastAccess() ? entry2.getCreatedAt() : entry2.getLastAccess());
                    return (int)(l2 - l1);
                }

                @Override
                public int compare(CacheEntry entry1, CacheEntry entry2) {
                    return compareEntries(entry1, entry2);
                }
            });

            int removalIter = 0;
            long removedSize = 0;
            // Walks from the least-used end, adding sizes until the rest fits: with sorted sizes
            // 5, 4 and 3 MiB (12 total), j=2 adds 3, then at j=1 the remaining 9 fits, so
            // removalIter is 2 and only the last entry goes. If the loop never breaks, removalIter
            // stays 0 and all are removed.
            for (int j = secondList.size() - 1; j >= 0; j--) {
                if ((totalSize - removedSize) <= 10L * 1024L * 1024L) {
                    removalIter = j+1;
                    break;
                }
                removedSize += secondList.get(j).size;
            }

            for (int j = removalIter; j < secondList.size(); j++) {
                CacheEntry entry = secondList.get(j);
                try {
                    context.deleteFile(CacheEntry.cacheFileName(fileName, entry.getCreatedAt(), entry.url, entry.getVariant()));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "cleanUp delete failed : " + e.getMessage());
                    e.printStackTrace();
                }
                // Removes the same object from the main list, since secondList is only a sorted
                // copy.
                entries.remove(entry);
            }
        }
    }
}
