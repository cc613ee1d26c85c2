/*
 * Collects a material, an optional name, lore lines and a glint flag through chained calls.
 * build() then creates a fresh ItemStack and applies all of them to its meta at once. Every text
 * line goes through parse, which turns MiniMessage into a component with italics off unless the
 * text sets them itself.
 */
package com.fenbelia.util;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds menu items whose name and lore are MiniMessage text.
 */
public final class ItemBuilder {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final Material material;
    private Component name;
    private final List<Component> lore = new ArrayList<>();
    private boolean glow;

    private ItemBuilder(Material material) { this.material = material; }

    public static ItemBuilder of(Material material) { return new ItemBuilder(material); }

    public ItemBuilder name(String miniMessage) {
        this.name = parse(miniMessage);
        return this;
    }

    /** Appends lore lines. */
    public ItemBuilder lore(String... lines) {
        for (String line : lines) lore.add(parse(line));
        return this;
    }

    public ItemBuilder emptyLine() {
        lore.add(Component.empty());
        return this;
    }

    /** Gives the item the enchantment glint. */
    public ItemBuilder glow() {
        this.glow = true;
        return this;
    }

    public ItemStack build() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // With no name set, the item keeps its material's default name; with an empty lore list,
        // no lore is written.
        if (name != null) meta.displayName(name);
        if (!lore.isEmpty()) meta.lore(lore);
        if (glow) meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    /** Item text is italic unless told otherwise. */
    private static Component parse(String miniMessage) {
        // decorationIfAbsent only fills in italic when the text left it unset, so "<i>Note" stays
        // italic while plain text loses the italics items normally get.
        return MM.deserialize(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
