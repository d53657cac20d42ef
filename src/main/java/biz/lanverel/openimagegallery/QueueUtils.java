/*
 * Checks and tidies the export-queue entries tied to an image before a new action runs.
 * pruneStaleTasks walks the queue, drops failed, timed-out or untracked downloads and reports
 * whether anything still blocks. cancelTasksFor sorts one image's entries into finished, failed
 * and other groups. It then either records a favorite, clears the finished and failed entries, or
 * leaves everything as it is. Both methods change the MediaExportItemList they are given in place.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;

import biz.lanverel.openimagegallery.download.DownloadManager;
import biz.lanverel.openimagegallery.util.InstanceHolder;

import java.util.ArrayList;

class QueueUtils
{
    /**
     * Returns true only when no inspected entry still blocks. An entry does not block when it is
     * locally found with a finished download and export type Copy, when its enqueued download
     * succeeded, or when it failed or timed out and was removed. A null check inspects every
     * entry.
     */
    public static boolean pruneStaleTasks(Context context, FavoritesStore favorites,
                                          MediaExportItemList queue,
                                          MediaExportItem.ExportType expectedOperation,
                                          MediaExportItem check)
    {
        InstanceHolder.getInstance();

        boolean canProceed = true;
        // The size is read again on each pass and i steps back after each removal, so the entry
        // that shifts into slot i is not skipped.
        for(int i = 0; i < queue.getItems().size(); i++)
        {
            MediaExportItem mm = queue.getItems().get(i);

            // Only look at the checked item, if one was given
            if(check != null && !mm.getItemObject().equals(check.getItemObject()))
                continue;

            if(mm.isLocallyFound())
            {
                // A locally found entry that is not a finished Copy falls through to the block at
                // the end of the loop.
                if((mm.getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL ||
                        mm.getDownloadStatus() == DownloadManager.STATUS_FAILED) &&
                        mm.getExportType() == MediaExportItem.ExportType.Copy)
                    continue;
            }
            else if(mm.isEnqueued() && mm.getDownloadStatus() != DownloadManager.STATUS_NOT_FOUND)
            {
                if(mm.getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL)
                {
                    continue;
                }
                else if(mm.getDownloadStatus() == DownloadManager.STATUS_FAILED)
                {
                    queue.getItems().remove(i);
                    i--;
                    continue;
                }
                else
                {
                    // The limit is more than 25000 ms since the last update for a running download
                    // and more than 10000 ms for any other pending state. For example, a running
                    // entry updated 30000 ms ago is marked failed and removed, while one updated
                    // 20000 ms ago still blocks.
                    long now = System.currentTimeMillis();
                    boolean longWait = false;
                    if(mm.getDownloadStatus() == DownloadManager.STATUS_RUNNING)
                    {
                        if (now - mm.getLastUpdated() > 25000)
                            longWait = true;
                    }
                    else
                    {
                        if (now - mm.getLastUpdated() > 10000)
                            longWait = true;
                    }

                    if(longWait)
                    {
                        //fail
                        mm.setDownloadStatus(DownloadManager.STATUS_FAILED);
                        queue.getItems().remove(i);
                        i--;
                        continue;
                    }
                }
            }
            else
            {
                // Entries that are neither locally found nor enqueued, or are enqueued with
                // STATUS_NOT_FOUND, are removed. This path still reaches canProceed = false, so
                // the current call reports a block.
                queue.getItems().remove(mm);
                i--;
            }

            canProceed = false;
        }

        return canProceed;
    }

    /**
     * check must be non-null. If every matching entry is successful and exported, the item is
     * added to favorites and those entries are marked removable but kept, and the method returns
     * true. If no entry falls outside the finished and failed groups, those are removed and it
     * returns true; this also covers no matches, which changes nothing. Otherwise it returns false
     * and leaves the queue as it is.
     */
    public static boolean cancelTasksFor(Context context, FavoritesStore favorites,
                                         MediaExportItemList items, MediaExportItem check)
    {
        ArrayList<MediaExportItem> waitedSet = new ArrayList<>();
        ArrayList<MediaExportItem> errorSet = new ArrayList<>();
        ArrayList<MediaExportItem> ignoredSet = new ArrayList<>();

        for (MediaExportItem mm : items.getItems())
        {
            if (!mm.getItemObject().equals(check.getItemObject()))
                continue;

            if(mm.getDownloadStatus() == DownloadManager.STATUS_SUCCESSFUL &&
                    mm.isExported())
                waitedSet.add(mm);
            else if(mm.getDownloadStatus() == DownloadManager.STATUS_FAILED)
                errorSet.add(mm);
            else
                ignoredSet.add(mm);
        }

        if(waitedSet.size() != 0 && errorSet.size() == 0 && ignoredSet.size() == 0)
        {
            favorites.addFavorite(context, check.getItemObject());

            for (MediaExportItem mm : waitedSet)
                mm.setCanBeRemoved(true);

            return true;
        }

        if(ignoredSet.size() == 0)
        {
            items.getItems().removeAll(waitedSet);
            items.getItems().removeAll(errorSet);

            return true;
        }

        return false;
    }

    static final String TAG = "d";
}
