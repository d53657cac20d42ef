package biz.lanverel.openimagegallery;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server.pointAppAtThis();
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity a = c.get();
        GalleryFragment g = (GalleryFragment) a.getSupportFragmentManager().findFragmentByTag(GalleryFragment.getTagName());
        for (int i = 0; i < 100 && (g.getState().items == null || g.getState().items.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("ITEMS " + g.getState().items.size() + " " + server.requests());
        RecyclerView rv = findRecycler(a.getWindow().getDecorView());
        System.out.println("RV " + rv + " children " + (rv == null ? -1 : rv.getChildCount()));
        View cell = rv.findViewHolderForAdapterPosition(1).itemView;
        System.out.println("CELL " + cell + " click " + cell.hasOnClickListeners());
        int before = server.requests().size();
        cell.performClick();
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        PhotoViewFragment pv = (PhotoViewFragment) a.getSupportFragmentManager().findFragmentByTag(PhotoViewFragment.getFragmentName());
        System.out.println("PV " + pv + " pos " + pv.getCurrentPosition() + " name " + pv.imageNameView.getText() + " author " + pv.imageAuthorView.getText() + " tags " + pv.tagsView.getText() + " req " + server.requests().subList(before, server.requests().size()));
        PhotoPageFragment page = (PhotoPageFragment) pv.getAdapter().getFragmentAt(1);
        System.out.println("PAGE " + page + " view " + page.getView());
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        java.lang.reflect.Field fr = PhotoPageFragment.class.getDeclaredField("imageRequest"); fr.setAccessible(true);
        ImageLoader.ImageRequest r = (ImageLoader.ImageRequest) fr.get(page);
        System.out.println("IREQ " + (r == null ? null : r.uri));
        System.out.println("REQ2 " + server.requests().subList(before, server.requests().size()));
        System.out.println("toasts " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                RecyclerView r = findRecycler(vg.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
