/*
 * RecyclerView adapter base that forwards every selection call to a SelectionTracker given at
 * construction, so selection state lives outside the adapter and subclasses reach it through the
 * protected helpers. None of these methods calls a notify method, so bound views are not rebound
 * by them.
 */
package biz.lanverel.openimagegallery.ui;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private final SelectionTracker tracker;

    public SelectableAdapter(SelectionTracker tracker) {
        this.tracker = tracker;
    }

    public void setSelected(int pos, boolean isSelected) {
        tracker.setSelected(pos, isSelected);
    }

    protected void forEachSelected(SelectionTracker.SelectionVisitor visitor) {
        tracker.forEachSelected(visitor);
    }

    protected int getSelectedCount() {
        return tracker.getSelectedCount();
    }

    public boolean isSelected(int pos) {
        return tracker.isSelected(pos);
    }

    protected void clearSelection() {
        tracker.clear();
    }
}
