package pms.karatube.gui.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Touch callback forwarding drag moves and swipes to the adapter.
 */
public class ItemTouchCallback extends android.support.v7.widget.a.a_2.a_3 {
    private final DraggableRecyclerAdapter adapter;
    private final boolean longPressDragEnabled;
    private final boolean swipeEnabled;

    public ItemTouchCallback(DraggableRecyclerAdapter adapter, boolean longPressDragEnabled, boolean swipeEnabled) {
        this.adapter = adapter;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean a() {
        // Returns false unconditionally regardless of longPressDragEnabled; dragging has to be
        // started elsewhere.
        return false;
    }

    @Override
    public boolean b() {
        return swipeEnabled;
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move was applied; the adapter must actually move the
        // item.
        adapter.onItemMove(source.e(), target.e());
        return true;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlag = 0;
        if (longPressDragEnabled) {
            // up | down
            dragFlag = 3;
        }

        int swipeFlags = 0;
        if (swipeEnabled) {
            // left | right
            swipeFlags = 0xc;
        }

        // Flags go into the first argument of b with 0 second; the meaning of those positions is
        // fixed by the parent.
        return b(dragFlag | swipeFlags, 0);
    }

    @Override
    public void b(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 is the idle state
        if (actionState != 0) {
            // Holders not implementing ItemTouchViewHolder get no highlight but still behave
            // normally.
            if (viewHolder instanceof ItemTouchViewHolder) {
                ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.b(viewHolder, actionState);
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipe direction is ignored; any swipe removes the item.
        adapter.onItemDismiss(viewHolder.e());
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Parent cleanup runs before the holder resets its look.
        super.d(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
