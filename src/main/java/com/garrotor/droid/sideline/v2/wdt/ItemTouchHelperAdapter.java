package com.garrotor.droid.sideline.v2.wdt;

import com.garrotor.droid.sideline.v2.wdt.fragments.WDTLocationManagerFragment;

/**
 * Interface to notify an adapter of relevant callbacks from {@link android.support.v7.widget.helper.ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and <strong>not</strong> at the end of a "drop" event.<br/>
     * <br/>
     * Implementations should call {@link RecyclerView.Adapter#notifyItemMoved(int, int)} after
     * adjusting the underlying data to reflect this move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   Then resolved position of the moved item.
     * @see RecyclerView.ViewHolder#getAdapterPosition()
     * @see RecyclerView.Adapter#notifyItemMoved(int, int)
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called when a dragged item has been dropped.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   Then resolved position of the moved item.
     */
    void onItemDrop(int fromPosition, int toPosition);


    /**
     * Called when an item has been dismissed by a swipe.<br/>
     * <br/>
     * Implementations should call {@link RecyclerView.Adapter#notifyItemRemoved(int)} after
     * adjusting the underlying data to reflect this removal.
     *
     * @param viewHolder The {@link WDTLocationManagerFragment.WdtLocationsAdapter.LocationItemViewHolder} which has been dismissed.
     * @see RecyclerView.Adapter#notifyItemRemoved(int)
     */
    void onItemDismiss(WDTLocationManagerFragment.WdtLocationsAdapter.LocationItemViewHolder viewHolder);
}
