package uz.uzex.gosnomer.gosnomer.Service;

/**
 * Lets a view holder show and then drop its active look. onItemSelected is called when a drag or
 * swipe starts, and onItemClear when it ends.
 */
public interface ItemTouchViewHolder {
    /**
     * Called when an item is first registered as being moved or swiped.
     */
    void onItemSelected();


    /**
     * Called when the move or swipe has completed and the active item
     * state should be cleared.
     */
    void onItemClear();
}
