/*
 * Contract for storing selected item positions, with a visitor that receives each selected
 * position in turn.
 */
package biz.lanverel.openimagegallery.ui;

public interface SelectionTracker {

    interface SelectionVisitor {
        void visit(int pos);
    }

    void setSelected(int pos, boolean isSelected);

    void forEachSelected(SelectionVisitor visitor);

    boolean isSelected(int pos);

    void clear();
    int getSelectedCount();
}
