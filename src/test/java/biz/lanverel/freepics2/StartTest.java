/*
 * Tests the app start under Robolectric. launch builds MainActivity, checks that it finished and
 * returns the intent it started. info checks that this intent targets InfoActivity and builds that
 * activity from it. The tests cover three things: Continue with and without the check box, the
 * terms button opening its page in TextWebViewActivity, and App's uncaught-exception handler
 * passing crashes on to the handler installed before it.
 */
package biz.lanverel.freepics2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import biz.lanverel.openimagegallery.GalleryActivity;
import biz.lanverel.openimagegallery.TextWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's start: MainActivity, the first-start info screen, and App's crash handler. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The test application's context, whose default preferences the info screen also writes.
     */
    Context ctx = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as the launcher does and returns the activity it opened. */
    Intent launch() {
        // setup() runs the activity through create, start and resume, which is when MainActivity
        // decides where to go.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // getNextStartedActivity takes the intent off the shadow's list, so each launch returns
        // the intent from its own start.
        return shadowOf(main).getNextStartedActivity();
    }

    InfoActivity info(Intent intent) {
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        // Each call builds a new InfoActivity from the launch intent.
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    @Test
    public void firstStartShowsInfoAndContinueOpensTheGallery() {
        InfoActivity info = info(launch());
        info.findViewById(R.id.info_continue).performClick();

        Intent gallery = shadowOf(info).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(info.isFinishing());
        // The box was left unchecked, so false was stored and the next launch must show the info
        // screen again.
        info(launch());
    }

    @Test
    public void dontShowAgainSendsTheNextStartStraightToTheGallery() {
        InfoActivity info = info(launch());
        ((CheckBox) info.findViewById(R.id.info_dont_show_again)).setChecked(true);
        info.findViewById(R.id.info_continue).performClick();

        // The literal must equal InfoActivity.DONT_SHOW_AGAIN_KEY; renaming that class would break
        // this check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("biz.lanverel.freepics2.InfoActivity.dont_show_again_info", false));
        // With the flag stored as true, MainActivity starts the gallery directly.
        assertEquals(GalleryActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void infoScreenOpensTheLicencePages() {
        InfoActivity info = info(launch());
        info.findViewById(R.id.info_eula).performClick();
        Intent page = shadowOf(info).getNextStartedActivity();
        // Building the viewer from the started intent makes it load the page for that Uri, which
        // sets the title checked below.
        TextWebViewActivity web = Robolectric.buildActivity(TextWebViewActivity.class, page).setup().get();
        assertEquals("Terms of use", web.getTitle().toString());
    }

    @Test
    public void appForwardsUncaughtExceptionsToTheHandlerBeforeIt() {
        // The global default handler is saved and restored in finally, so later tests see the
        // handler they had before.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> seen = new ArrayList<>();
        // Stands in for the handler that was in place before App started, and records what it
        // receives.
        Thread.UncaughtExceptionHandler earlier = (t, e) -> seen.add(e);
        try {
            Thread.setDefaultUncaughtExceptionHandler(earlier);
            App app = new App();
            // The context is attached by hand because App is built directly and not by the
            // framework.
            app.attachBaseContext(ctx);
            app.onCreate();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertNotSame(earlier, installed);

            RuntimeException crash = new RuntimeException("crash");
            // Calls the installed handler directly instead of crashing a thread; exactly one
            // forwarded throwable, the same object, is expected.
            installed.uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, seen.size());
            assertSame(crash, seen.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
