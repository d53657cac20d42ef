/*
 * RecyclerView that shows or hides an external empty view according to the adapter's item count.
 * setAdapter moves one observer from the old adapter to the new one, and that observer recomputes
 * visibility on onChanged. setEmptyView also recomputes it at once.
 */
package biz.lanverel.openimagegallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A custom RecyclerView that displays an empty view when the adapter has no items
 */
public class EmptyRecyclerView extends RecyclerView {

    View emptyView;

    /**
     * Only onChanged is overridden, so visibility is recomputed after notifyDataSetChanged but not
     * after item-range notifications such as notifyItemInserted.
     */
    final RecyclerView.AdapterDataObserver adapterObserver =
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateEmptyView();
                }
            };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // The observer is detached from the previous adapter before the swap, so a replaced
        // adapter no longer drives this view's empty state.
        final RecyclerView.Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
    }


    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }


    /**
     * Calls getAdapter() without a null check, so an adapter must already be set whenever an empty
     * view is present. A count of 0 shows the empty view and any positive count hides it.
     */
    void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(getAdapter().getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }


}
