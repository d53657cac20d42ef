/*
 * Tracks selected positions in a sparse array that holds only selected keys, so its size is the
 * selection count and a missing key reads as unselected.
 */
package biz.lanverel.openimagegallery.ui;

import android.util.SparseBooleanArray;

public class DefaultSelection implements SelectionTracker {

    private ParcelableSparseBooleanArray selectedKeys = new ParcelableSparseBooleanArray();

    @Override
    public int getSelectedCount() {
        return selectedKeys.size();
    }

    @Override
    public void setSelected(int pos, boolean isSelected) {
        if (isSelected) {
            selectedKeys.put(pos, isSelected);
        } else {
            // Deleting instead of storing false keeps getSelectedCount equal to the number of
            // selected positions.
            selectedKeys.delete(pos);
        }
    }

    @Override
    public void forEachSelected(SelectionVisitor visitor) {
        // Iterates over a copy, so a visitor may call setSelected or clear without shifting the
        // indices this loop walks. Keys come in ascending order.
        SparseBooleanArray sparseBooleanArray = selectedKeys.clone();

        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            visitor.visit(sparseBooleanArray.keyAt(i));
        }
    }

    @Override
    public boolean isSelected(int position) {
        return selectedKeys.get(position, false);
    }

    @Override
    public void clear() {
        selectedKeys.clear();
    }
}
