/*
 * Staggered grid layout manager with only the four-argument constructor that RecyclerView uses
 * when a layout manager is named in XML. It keeps the context in a field.
 */
package biz.lanverel.openimagegallery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class GridLayoutManagerEx extends StaggeredGridLayoutManager {

    public interface GridSpanCallbacks {
    }

    private Context context;

    public GridLayoutManagerEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }
}
