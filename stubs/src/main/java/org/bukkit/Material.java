/* Stand-in of the Paper server (stubs/): the item types that FenbeLia's menus show. */
package org.bukkit;

public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BOOK,
    COMPARATOR,
    CYAN_DYE,
    CYAN_WOOL,
    EMERALD,
    GRAY_DYE,
    GRAY_STAINED_GLASS_PANE,
    GRAY_WOOL,
    GREEN_WOOL,
    HOPPER,
    LIME_DYE,
    LIME_STAINED_GLASS_PANE,
    LIME_WOOL,
    MAP,
    ORANGE_WOOL,
    PAPER,
    RED_STAINED_GLASS_PANE,
    RED_WOOL,
    YELLOW_DYE,
    YELLOW_WOOL
}
