/*
 * A bare RecyclerView holder that wraps a row view and keeps the adapter and a weak reference to
 * the gallery fragment, with no binding or input handling.
 */
package biz.lanverel.openimagegallery;

import android.view.View;

import biz.lanverel.openimagegallery.ui.SelectableAdapter;

import java.lang.ref.WeakReference;

public class RowHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {

    private static final String TAG = "s";
    private WeakReference<GalleryFragment> ownerRef;
    private SelectableAdapter listener;

    public RowHolder(SelectableAdapter listener, View itemView, GalleryFragment owner) {
        super(itemView);
        this.ownerRef = new WeakReference<>(owner);
        this.listener = listener;
    }
}
