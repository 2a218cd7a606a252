package com.garrotor.droid.sideline.v2.wdt;

import android.support.v7.widget.RecyclerView;

/**
 * Listener to trigger the start of a drag.
 *
 * @see android.support.v7.widget.helper.ItemTouchHelper
 */
public interface OnStartDragListener {

	/**
	 * Called when a view is requesting a start of a drag.
	 *
	 * @param viewHolder The holder of the view to drag.
	 */
	void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
