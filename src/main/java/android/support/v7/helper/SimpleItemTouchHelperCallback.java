/*
 * Connects ItemTouchHelper's gestures to an ItemTouchHelperAdapter. A long press starts a drag,
 * and each step of it becomes onItemMove with the two rows' adapter positions; a finished swipe
 * becomes onItemDismiss. Holders that implement ItemTouchHelperViewHolder hear onItemSelected when
 * a drag or swipe begins and onItemClear once ItemTouchHelper has reset the view. The swipe switch
 * is one field, read both by isItemViewSwipeEnabled and by getMovementFlags.
 */
package android.support.v7.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drag (long press) to reorder and, when enabled, swipe sideways to dismiss, passed on to an
 * {@link ItemTouchHelperAdapter}. Rows whose holder is an {@link ItemTouchHelperViewHolder} are
 * told when they are picked up and let go. Swiping is on until turned off.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;
    /**
     * Read on every gesture, so a change through setSwipeEnable applies from the next touch on.
     */
    private boolean swipeEnable = true;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnable;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        // In a grid the neighbour row can sit beside as well as above or below, so dragging may go
        // in all four directions; other layouts only move up and down.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        // START and END follow the layout direction, so swiping mirrors in a right-to-left layout;
        // zero turns swiping off for every row.
        int swipeFlags = swipeEnable ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // ItemTouchHelper treats the swap as made only when this returns true.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe counts here; the end of a gesture arrives as
        // ACTION_STATE_IDLE and is answered through clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base call restores the row's translation and elevation first, so onItemClear sees
        // the view back at rest.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
