package android.support.v7.helper;

/**
 * An adapter whose rows can be dragged to a new place or swiped away.
 */
public interface ItemTouchHelperAdapter {

    /** Moves the row at fromPosition to toPosition; returns whether it moved. */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called once the row at this adapter position has been swiped off the list.
     */
    void onItemDismiss(int position);
}
