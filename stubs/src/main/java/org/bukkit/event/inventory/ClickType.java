/* Stand-in of the Paper server (stubs/): the mouse button and modifier of a menu click. */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    RIGHT,
    SHIFT_LEFT,
    SHIFT_RIGHT
}
