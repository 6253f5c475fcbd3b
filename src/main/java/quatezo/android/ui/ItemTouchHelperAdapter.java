package quatezo.android.ui;

/**
 * Implemented by list adapters whose rows can be moved by drag and removed by swipe. The touch
 * callback of RecyclerViewFragment forwards the gestures to these methods.
 */
public interface ItemTouchHelperAdapter {

    /**
     * A dragged row passed over another one.
     * @return true if the adapter moved the row, so the drag goes on from the new position
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * A row was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * A drag ended: the row that started at fromPosition now rests at toPosition.
     */
    void onItemDropped(int fromPosition, int toPosition);
}
