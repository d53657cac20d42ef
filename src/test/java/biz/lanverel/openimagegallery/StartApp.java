/*
 * Runs the app once for a person to inspect rather than assert anything. MainActivity is built
 * with setup(), and follow() builds each next screen from the Intent the previous one started,
 * clicking past InfoActivity when it comes up. The main looper is then idled until the
 * GalleryFragment holds items and no search task runs. Finally it prints up to eight results and
 * draws the decor view into a bitmap saved as PNG.
 */
package biz.lanverel.openimagegallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import biz.lanverel.freepics2.InfoActivity;
import biz.lanverel.freepics2.MainActivity;
import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (not part of the test run): starts the replacement server, points the app at
 * it, launches MainActivity as the launcher does, follows it into the screens it opens, and prints
 * what the gallery shows once the first search has drawn; saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // The server must be running, and the app pointed at it, before MainActivity is built, so
        // the first search goes to this server.
        server.pointAppAtThis();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = follow(main);
        describe(screen);
        if (screen instanceof InfoActivity) {
            screen.findViewById(R.id.info_continue).performClick();
            screen = follow(screen);
        }
        GalleryFragment fragment = ((GalleryActivity) screen).galleryFragment;
        // Unlike TestHosts.waitFor, this loop ends after 30 s without failing, so a run that shows
        // nothing still reaches the printout and the snapshot.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (fragment.getState().items.isEmpty() || fragment.searchTask != null)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        describe(screen);
        System.out.println("items: " + fragment.getState().items.size());
        int shown = 0;
        for (ItemObject item : fragment.getState().items) {
            // shown is compared before it is incremented, so items 0 to 7 print and the ninth item
            // stops the loop.
            if (shown++ == 8) break;
            System.out.println("  " + item.getApiType().getApiName() + ": " + item.getName());
        }
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The next screen may have been started from the application context rather than the
        // activity, so that record is checked second.
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void describe(Activity screen) {
        System.out.println("activity: " + screen.getClass().getName() + ", title: " + screen.getTitle());
    }
}
