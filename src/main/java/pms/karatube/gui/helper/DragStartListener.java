/*
 * Callback asking that a drag begin on the given RecyclerView row.
 */
package pms.karatube.gui.helper;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {

  void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
