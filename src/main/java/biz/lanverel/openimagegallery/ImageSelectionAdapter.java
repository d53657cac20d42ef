/*
 * Drives a gallery grid over a list of ItemObject that the host fragment passes in, and also
 * serves as the ActionMode callback for multi-selection. The list is held by reference, so
 * deleting rows here also changes the caller's list. A long press calls startSelection, which
 * opens the action mode. Menu clicks then delete, export, share, select all or clear the
 * selection. Destroying the mode deselects everything. The adapter keeps a weak reference to its
 * RecyclerView so that selection changes can rebind visible rows directly and mark the others
 * changed.
 */
package biz.lanverel.openimagegallery;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import biz.lanverel.openimagegallery.ui.SelectableAdapter;
import biz.lanverel.openimagegallery.ui.SelectionTracker;

public class ImageSelectionAdapter extends SelectableAdapter<RecyclerView.ViewHolder> implements ActionMode.Callback {
    private GalleryFragment host;
    private List<ItemObject> items;
    /**
     * Non-null only while a selection action mode is running; setSelected, isActionModeActive and
     * the subtitle updates depend on it.
     */
    private ActionMode actionMode = null;
    /**
     * Weak so the adapter does not keep the RecyclerView alive; it is assigned on attach and
     * cleared on detach.
     */
    private WeakReference<RecyclerView> recyclerViewRef;

    public ImageSelectionAdapter(SelectionTracker selectionTracker, GalleryFragment host_, List<ItemObject> results) {
        super(selectionTracker);
        items = results;
        host = host_;
    }

    private void updateSubtitle(ActionMode actionMode) {
        // The subtitle shows the selected count in brackets, e.g. three selected rows give "(3)".
        int count = getSelectedCount();
        actionMode.setSubtitle("(" + count + ")");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // The last item without a thumbnail is shown as the loading indicator
    @Override
    public int getItemViewType(int position) {
        // Example: with 10 items whose last has thumbnail width 0, position 9 gets type 1 and
        // positions 0 to 8 get type 0.
        if ((position == items.size() - 1) && items.get(items.size() - 1).getThumbImageWidth() == 0)
            return 1;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_list, null);
            holder = new RowController(this, itemLayoutView, host);
        } else if (viewType == 1){
            View itemLayoutView1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_list_progress, null);
            holder = new RowHolder(this, itemLayoutView1, host) ;
        } else if (true){
            View itemLayoutView = null;
            holder = new RowController(this, itemLayoutView, host);
        }
        return holder;
    }

    @Override
    public void setSelected(int position, boolean selected) {
        // After the base class records the change, invalidate makes the framework call
        // onPrepareActionMode again, so the menu's enabled state follows the new count.
        super.setSelected(position, selected);
        if (actionMode != null){
            updateSubtitle(actionMode);
        }
        if (actionMode != null) {
            actionMode.invalidate();

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Nothing is bound while host.getActivity() returns null.
        if (host.getActivity() == null) return;

        if (holder.getItemViewType() == 0) {
            RowController rowController = (RowController) holder;
            rowController.bind(items.get(pos), pos, rowController.getItemViewType(), host.getActivity());
        }
        if (holder.getItemViewType() == 1){
            // Full-span params stretch the loading row across every column of the staggered grid
            // instead of one cell.
            StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        recyclerViewRef = null;
    }

    public boolean isActionModeActive(){
        return actionMode != null;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void refreshSettings() {
        refreshSelectionState();
    }

    public ItemObject getItem(int p) {
        return items.get(p);
    }

    public List<ItemObject> getItems() {
        return items;
    }

    public void refreshSelectionState() {
        // Selection visuals only need refreshing while an action mode is open.
        if (!isActionModeActive()) return;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null){
            ArrayList<Integer> processed = new ArrayList<>();
            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++){
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (holder == null) continue;
                if (!(holder instanceof RowController)) continue;
                RowController rowController = (RowController) holder;
                if (rowController.isBound()) {
                    int p = rowController.getBoundPosition();
                    // Visible rows are rebound in place and their positions recorded; every other
                    // position is then marked changed so it rebinds when it scrolls into view.
                    rowController.bindFavorite(p, getItem(p));
                    processed.add(p);
                }
            }
            for (int k = 0; k < getItemCount(); k++){
                if (processed.contains(k)) continue;
                notifyItemChanged(k);
            }

        }
    }

    public boolean startSelection(int index) {
        if (actionMode == null) {
            // The framework calls onCreateActionMode before startActionMode returns, and that
            // method stores the mode in the field itself.
            actionMode = host.getActivity().startActionMode(this);
        }
        setSelected(index, true);
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId == R.id.delete) {
            final ArrayList<Integer> selectedItems = new ArrayList<>();
            forEachSelected(new SelectionTracker.SelectionVisitor() {
                @Override
                public void visit(int pos) {
                    selectedItems.add(pos);
                }
            });
            // With nothing selected the click is not handled and no confirmation dialog appears.
            if (selectedItems.isEmpty()) return false;
            Collections.sort(selectedItems, Collections.reverseOrder());
            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(host.getContext()).setTitle(R.string.question).setMessage(R.string.remove_confirm_favorites).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positions are sorted descending so removals don't shift the remaining ones
                    for (Integer position : selectedItems) {
                        // Example: with positions 7, 5 and 2 selected, removing 7 first leaves
                        // positions 5 and 2 still pointing at their original items.
                        ItemObject item = items.get(position.intValue());
                        // The host drops the item from its favourites before it leaves the local
                        // list.
                        host.removeFromFavorites(item);
                        items.remove((int)position);
                        notifyItemRemoved(position.intValue());
                    }
                    notifyDataSetChanged();
                    clearSelection();
                    // finish() leads to onDestroyActionMode, which nulls the actionMode field.
                    actionMode.finish();
                    // Reloads results from the host's saved state; the editor-choice flag is
                    // forced to false while favourites are shown.
                    host.searchFromState(host.getState().query, host.getState().showingFavorites ? false : host.getState().editorChoice, host.getState().showingFavorites, host.getState().tagSearch);
                }
            });
            b.create().show();

        } else if (itemId == R.id.export || itemId == R.id.share) {
        final ArrayList<Integer> selectedItems = new ArrayList<>();
        forEachSelected(new SelectionTracker.SelectionVisitor() {
            @Override
            public void visit(int pos) {
                selectedItems.add(pos);
            }
        });
        // Positions are copied before clearSelection empties the tracker, then handed to the host
        // in descending order.
        Collections.sort(selectedItems, Collections.reverseOrder());

        clearSelection();
        actionMode.finish();
        // Unk is only the starting value; this branch runs only for export or share, so one of the
        // next two lines always replaces it.
        MediaExportItem.ExportType exportType = MediaExportItem.ExportType.Unk;
            if (itemId == R.id.export) exportType = MediaExportItem.ExportType.ToFolder;
            else if (itemId == R.id.share) exportType = MediaExportItem.ExportType.Copy;
        host.addExportItems(selectedItems, exportType, null);
    } else if (itemId == R.id.selectall) {
        for (int i = 0; i < getItemCount(); i++) {
            // Each call also refreshes the subtitle and invalidates the menu, because it goes
            // through the overridden setSelected.
            setSelected(i, true);
        }
        notifyDataSetChanged();
    } else if (itemId == R.id.clearall) {
        clearSelection();
        notifyDataSetChanged();
    } else
            return false;

        // After export or share the mode has already finished and the field is null, so this is
        // skipped.
        if (actionMode != null) updateSubtitle(actionMode);
        return true;
}

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        host.getActivity().getMenuInflater().inflate(R.menu.context, menu);
        MenuItem delete = menu.findItem(R.id.delete);
        // Delete, select-all and clear-all stay visible only while the host is showing favourites.
        if (delete != null && !host.getState().showingFavorites) delete.setVisible(false);
        MenuItem selectall = menu.findItem(R.id.selectall);
        if (selectall != null && !host.getState().showingFavorites) selectall.setVisible(false);
        MenuItem clearall = menu.findItem(R.id.clearall);
        if (clearall != null && !host.getState().showingFavorites) clearall.setVisible(false);
        actionMode.setTitle(R.string.context_title);
        if(this.actionMode != actionMode) this.actionMode = actionMode;
        updateSubtitle(this.actionMode);

        // Posted to the main looper 1 ms later, so visible rows are rebound and the rest marked
        // changed after the mode has started.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                RecyclerView recyclerView = recyclerViewRef.get();
                if (recyclerView != null) {


                    ArrayList<Integer> processed = new ArrayList<>();
                    int childCount = recyclerView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                        if (holder == null) continue;
                        if (!(holder instanceof RowController)) continue;
                        int p = ((RowController) holder).getBoundPosition();
                        ((RowController) holder).bindFavorite(p, getItem(p));
                        processed.add(p);
                    }
                    for (int j = 0; j < getItemCount(); j++) {
                        if (processed.contains(j)) continue;
                        notifyItemChanged(j);
                    }
                }
            }
        }, 1);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The field is nulled before deselecting, so the setSelected calls below skip the subtitle
        // and invalidate on the mode being destroyed.
        if (this.actionMode != null) {
            this.actionMode = null;
            forEachSelected(new SelectionTracker.SelectionVisitor() {
                @Override
                public void visit(int pos) {
                    setSelected(pos, false);
                }
            });
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        MenuItem delete = menu.findItem(R.id.delete);
        MenuItem share = menu.findItem(R.id.share);
        MenuItem export = menu.findItem(R.id.export);
        final ArrayList<Integer> selectedItems = new ArrayList<>();
        forEachSelected(new SelectionTracker.SelectionVisitor() {
            @Override
            public void visit(int pos) {
                selectedItems.add(pos);
            }
        });
        // Delete, share and export are enabled only when at least one position is selected;
        // returning false reports that nothing else on the menu changed.
        if (selectedItems.isEmpty()) {
            delete.setEnabled(false);
            share.setEnabled(false);
            export.setEnabled(false);
        } else {
            delete.setEnabled(true);
            share.setEnabled(true);
            export.setEnabled(true);
        }
        return false;
    }
}
