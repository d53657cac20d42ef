package biz.lanverel.openimagegallery.ui.subscaleview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The photo page's zoom view: the library view plus a "zoom mode". A double tap toggles the mode
 * (on: zoomed to the maximum scale, off: back to the minimum) and reports it to the
 * OnDoubleTapHandler; the library's own double-tap zoom is not used. Pinch and pan stay as in the
 * library.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    /**
     * Told the new zoom mode after a double tap.
     */
    public interface OnDoubleTapHandler {
        void onZoomModeChanged(boolean zoomEnabled);
    }

    private OnDoubleTapHandler doubleTapHandler;
    private boolean zoomMode;
    private boolean applyOnReady;
    private boolean inDoubleTap;
    private final GestureDetector doubleTapDetector;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean enable = !isZoomMode();
                setZoomMode(enable, true, new PointF(e.getX(), e.getY()));
                if (doubleTapHandler != null) {
                    doubleTapHandler.onZoomModeChanged(enable);
                }
                return true;
            }
        });
    }

    public void setOnDoubleTapHandler(OnDoubleTapHandler handler) {
        this.doubleTapHandler = handler;
    }

    /**
     * True while the view is in zoom mode or zoomed in above its minimum scale.
     */
    public boolean isZoomMode() {
        return zoomMode || (isReady() && getScale() - getMinScale() > getMinScale() / 1000);
    }

    /**
     * Puts the view into (maximum scale) or out of (minimum scale) zoom mode without telling the
     * handler. Before the image is ready the scale is applied once it is.
     */
    public void setZoomMode(boolean zoomed, boolean animate) {
        setZoomMode(zoomed, animate, null);
    }

    private void setZoomMode(boolean zoomed, boolean animate, PointF viewFocus) {
        zoomMode = zoomed;
        if (!isReady()) {
            applyOnReady = true;
            return;
        }
        applyOnReady = false;
        float scale = zoomed ? getMaxScale() : getMinScale();
        PointF center = viewFocus != null && zoomed ? viewToSourceCoord(viewFocus) : getCenter();
        if (animate && center != null && Math.abs(getScale() - scale) > scale / 1000) {
            animateScaleAndCenter(scale, center).start();
        } else {
            setScaleAndCenter(scale, center);
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
        if (applyOnReady) {
            setZoomMode(zoomMode, false, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (doubleTapDetector.onTouchEvent(event) || inDoubleTap) {
            // The second tap's events stay here so the library does not zoom on its own.
            inDoubleTap = event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
            return true;
        }
        return super.onTouchEvent(event);
    }
}
