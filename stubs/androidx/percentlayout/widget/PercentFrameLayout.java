// Stand-in for androidx.percentlayout:percentlayout (PercentFrameLayout), which the registry does not
// serve. Only the aspect-ratio part the app uses: a child whose LayoutParams carry an aspectRatio
// takes the available width and a height of width / aspectRatio.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean adjusted = false;
        int count = getChildCount();
        int[] saved = new int[count * 2];
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (!(lp instanceof LayoutParams)) {
                continue;
            }
            float aspectRatio = ((LayoutParams) lp).getPercentLayoutInfo().aspectRatio;
            if (aspectRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                saved[i * 2] = lp.width;
                saved[i * 2 + 1] = lp.height;
                // Unlike the library, which works the ratio only into a dimension the child leaves
                // unset, this stub overrides both, giving the full padded width: 1080 wide with
                // ratio 1.5 gives 1080 x 720.
                lp.width = available;
                lp.height = Math.round(available / aspectRatio);
                adjusted = true;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (adjusted) {
            // The sizes were only for this pass; the caller's params are kept as they were.
            for (int i = 0; i < count; i++) {
                ViewGroup.LayoutParams lp = getChildAt(i).getLayoutParams();
                if (lp instanceof LayoutParams && ((LayoutParams) lp).getPercentLayoutInfo().aspectRatio > 0) {
                    lp.width = saved[i * 2];
                    lp.height = saved[i * 2 + 1];
                }
            }
        }
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        private final PercentLayoutInfo percentLayoutInfo = new PercentLayoutInfo();

        public LayoutParams(Context c, AttributeSet attrs) {
            // Unlike the library, whose constructor reads the percent and aspect-ratio layout
            // attributes, this stub reads none, so aspectRatio stays -1 unless set in code.
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }
    }

    /** Width / height of the child; negative means not set. */
    public static class PercentLayoutInfo {
        public float aspectRatio = -1f;
    }
}
