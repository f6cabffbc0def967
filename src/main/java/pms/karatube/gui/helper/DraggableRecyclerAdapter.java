/*
 * RecyclerView adapter base that takes moves and dismissals, plus edit-mode, refresh and clear
 * hooks.
 */
package pms.karatube.gui.helper;

import android.support.v7.widget.RecyclerView;

public abstract class DraggableRecyclerAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

  public abstract void setEditMode(boolean editMode);

  public abstract void refreshItems();

  public abstract void clearItems();

}
