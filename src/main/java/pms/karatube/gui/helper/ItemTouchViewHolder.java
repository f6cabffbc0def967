/*
 * Row hooks ItemTouchCallback calls when a gesture picks up and releases it.
 */
package pms.karatube.gui.helper;

public interface ItemTouchViewHolder {
    void onItemSelected();
    void onItemClear();
}
