/*
 * Connects ItemTouchHelper gestures to a DraggableRecyclerAdapter and to rows that implement
 * ItemTouchViewHolder. A move is reported to the adapter as onItemMove with both adapter
 * positions, and a swipe as onItemDismiss. A row gets onItemSelected when a drag or swipe picks it
 * up, and onItemClear when ItemTouchHelper releases it. The constructor flags decide which
 * directions getMovementFlags allows.
 */
package pms.karatube.gui.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final DraggableRecyclerAdapter adapter;
    /**
     * Read only by getMovementFlags; it does not turn on long-press drags.
     */
    private final boolean longPressDragEnabled;
    private final boolean swipeEnabled;

    public ItemTouchCallback(DraggableRecyclerAdapter adapter, boolean longPressDragEnabled, boolean swipeEnabled) {
        this.adapter = adapter;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Always false, whatever the constructor flag holds, so ItemTouchHelper never starts a
        // drag on long press; a drag begins only through an explicit startDrag call.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was accepted, so the drag continues from
        // the target's position.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlag = 0;
        if (longPressDragEnabled) {
            dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }

        int swipeFlags = 0;
        if (swipeEnabled) {
            swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }

        // Flags go into the first argument of makeMovementFlags with 0 second; the meaning of those positions is
        // fixed by the parent.
        return makeMovementFlags(dragFlag | swipeFlags, 0);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the drag or swipe states select the row; the idle callback at release is handled in
        // clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored; a swipe to either side dismisses the row at its current
        // adapter position.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The base clearView runs first, and then the row is told it was released.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
