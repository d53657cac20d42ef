/*
 * Fluent launcher for the gallery. with() wraps a context, withDebugConfig stores a flag and
 * returns the same object, and start() opens GalleryActivity.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.content.Intent;

public class OpenImageGallery {
    Context context;
    boolean debugConfig = false;
    public OpenImageGallery(Context context)
    {
        this.context = context;
    }

    public static OpenImageGallery with(Context context)
    {
        return new OpenImageGallery(context);
    }

    public void start()
    {
        Intent intent = new Intent(context, GalleryActivity.class);
        // NEW_TASK lets start() work from a non-activity context such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public OpenImageGallery withDebugConfig(boolean debugConfig)
    {
        this.debugConfig = debugConfig;
        return this;
    }
}
