package uz.uzex.gosnomer.gosnomer.Service;

/**
 * Positions are adapter positions as reported by the view holders at the moment of the gesture.
 */
public interface ItemTouchListener {
    /**
     * Called when an item has been dragged far enough to trigger a move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by a swipe.
     *
     * @param position The position of the item dismissed.
     */
    void onItemDismiss(int position);
}
