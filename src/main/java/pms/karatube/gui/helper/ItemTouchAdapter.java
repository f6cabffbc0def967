/*
 * Receives row moves and swipe dismissals, by adapter position, from ItemTouchCallback.
 */
package pms.karatube.gui.helper;

public interface ItemTouchAdapter {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
