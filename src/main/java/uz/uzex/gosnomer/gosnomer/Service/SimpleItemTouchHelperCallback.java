/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchListener. Items are dragged up or down
 * after a long press or swiped toward either side. Moves and swipes are reported to the listener
 * as adapter positions, and the ItemTouchViewHolder hooks run when an item is picked up and when
 * it is released. Every view holder in the attached list must implement ItemTouchViewHolder, or
 * the casts throw ClassCastException.
 */
package uz.uzex.gosnomer.gosnomer.Service;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;

    public SimpleItemTouchHelperCallback(ItemTouchListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        // START and END follow the layout direction, so swiping works the same way in
        // left-to-right and right-to-left layouts.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void clearView(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder) {
        // The base implementation resets the item view's drag and swipe state first, and then the
        // holder clears its own highlight.
        super.clearView(recyclerView, viewHolder);
        ((ItemTouchViewHolder) viewHolder).onItemClear();
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                  int actionState) {
        // ItemTouchHelper passes a null view holder when the state returns to idle, so the hook is
        // called only for drag or swipe.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Notify the listener that the items moved.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        // Returning true tells the helper the move is done, so the listener must update the
        // adapter's data and notify it of the move.
        return true;
    }

    /**
     * Only the position is reported; the swipe direction is not passed on, so both directions
     * dismiss the same way.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder source,
                         int direction) {
        // Notify the listener that the item was swiped away.
        listener.onItemDismiss(source.getAdapterPosition());
    }

}
