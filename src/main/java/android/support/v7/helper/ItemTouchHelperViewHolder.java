package android.support.v7.helper;

/**
 * A row holder told when it is picked up for a drag or swipe, and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when a drag or swipe picks this row up.
     */
    void onItemSelected();

    /**
     * Called after the drag or swipe ends and the view's offsets are reset.
     */
    void onItemClear();
}
