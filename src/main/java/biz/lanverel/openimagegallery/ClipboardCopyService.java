/*
 * Background worker that waits for the export queue to be pruned and then shares the copied images
 * through the system share sheet. doWork runs on the service's worker thread and blocks in
 * pruneUntilDone. onStartCommand runs on the main thread and can set the shared cancelled flag,
 * which both the poll loop and the check after it read. Items whose export type is Copy become
 * content URIs plus a name-and-link text line, and one share intent is then started for all of
 * them.
 */
package biz.lanverel.openimagegallery;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import biz.lanverel.openimagegallery.common.WakefulIntentService;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClipboardCopyService extends WakefulIntentService {

    public static final String COPY_DATA = ClipboardCopyService.class.getSimpleName() + ".copy_data";

    /**
     * Shared between onStartCommand and the worker thread. Once set, it stays set for the life of
     * this service instance.
     */
    AtomicBoolean cancelled = new AtomicBoolean(false);

    public ClipboardCopyService() {
        super("ClipboardCopyService");
    }

    static final String TAG = "ClipboardCopyService";

    /**
     * Polls once a second until QueueUtils reports that the prune is done or a cancel arrives; there
     * is no timeout, so the worker stays blocked until then.
     */
    private void pruneUntilDone(final MediaExportItemList exportItemList)
    {
        while(!cancelled.get())
        {
            SystemClock.sleep(1000);
            boolean done = QueueUtils.pruneStaleTasks(this,
                    null, // all
                    exportItemList,
                    MediaExportItem.ExportType.Unk,
                    null
            );
            if (done)
                break;
        }
    }

    @Override
    // Called in background
    protected void doWork(final Intent intent) {
        if (intent.hasExtra(COPY_DATA))
        {
            final MediaExportItemList exportItemList = intent.getParcelableExtra(COPY_DATA);

            // Wait until it's done.
            pruneUntilDone(exportItemList);
            // A cancel that arrives during polling ends the loop, and returning here keeps the
            // cancelled request from sharing anything.
            if (cancelled.get())
                return;

            ArrayList<Uri> uris = new ArrayList<>();
            StringBuilder sb = new StringBuilder();

            for(int n=0;n<exportItemList.getItems().size();n++)
            {
                MediaExportItem item = exportItemList.getItems().get(n);
                if (item.getExportType() == MediaExportItem.ExportType.Copy)
                {
                    uris.add(Uri.parse("content://" + getPackageName() + ".files/cache" + "/" + new File(item.getTargetPath()).getName()));
                    sb.append(item.getItemObject().getName() + ": " + item.getItemObject().getWebUrl() + "\n");
                }
            }
            // If no item has the Copy export type, there is nothing to share and no intent is
            // sent.
            if (uris.size() == 0)
                return;

            Intent shareIntent = new Intent();
            // Example: two Copy items give ACTION_SEND_MULTIPLE with a URI list and two text
            // lines, while one item gives ACTION_SEND with a single stream URI.
            shareIntent.setAction(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

            if (uris.size() == 1) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            // Needed because the activity is started from a service context, which has no task of
            // its own.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "FreePics images.");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            shareIntent.setType("image/jpeg");

            // A missing share target or any other launch failure is logged and swallowed, so the
            // service finishes normally.
            try {
                getApplication().startActivity(shareIntent);
            } catch (Exception any)
            {
                Crashlytics.logException(any);
                any.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests arrive as start commands with action=cancel and still go to the
        // superclass. If one reaches doWork, it does nothing there because it has no COPY_DATA
        // extra.
        if (intent.hasExtra("action")) {
            if (intent.getStringExtra("action").equals("cancel")) {
                cancelled.set(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
