package com.lormevio.accounting.adapter;

import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Tile of a {@link DraggableAdapter}; told when a drag picks it up and lets it go.
 */
public abstract class DraggableViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    private final DraggableAdapter adapter;

    public DraggableViewHolder(DraggableAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
    }

    @Override
    public void onItemSelected() {
    }

    /** Rebinds the tile where it was dropped. */
    @Override
    public void onItemClear() {
        int position = getAdapterPosition();
        // The tile may have been removed during the drag; then nothing is rebound.
        if (position != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(position);
        }
    }
}
