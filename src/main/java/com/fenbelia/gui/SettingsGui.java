/*
 * Shows a fixed set of boolean plugin settings as lime or red panes in a four-row chest view and
 * flips one on each click. The constructor copies the current values into fields once through
 * loadFromConfig; populate draws only from those fields. handleClick flips the matching field,
 * then writes the new value either to the plugin's in-memory config through apply or to the
 * webhook config object, and redraws. The max simultaneous downloads count is display-only,
 * because no click case changes it.
 */
package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.config.ConfigManager;
import com.fenbelia.util.ItemBuilder;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Settings viewer for common plugin toggles.
 * Values are read from the config when the view is created; toggling sets the
 * running value in memory and is not saved to config.yml (/ud reload reverts it).
 */
public final class SettingsGui extends BaseGui {

    // ---------------------------------------------------------------------------
    // Slot assignments
    // ---------------------------------------------------------------------------

    private static final int SLOT_OVERWRITE      = 10;
    /**
     * Slots 10 to 16 are the second row apart from its edge slots, 20 and 21 sit in the third row,
     * and 27 opens the last row.
     */
    private static final int SLOT_AUTO_UNZIP     = 11;
    private static final int SLOT_DEL_TEMP       = 12;
    private static final int SLOT_MAX_DL         = 13;
    private static final int SLOT_CHECKSUM_REQ   = 14;
    private static final int SLOT_OP_NOTIFY      = 15;
    private static final int SLOT_WEBHOOK         = 16;
    private static final int SLOT_ALLOW_RESUME    = 20;
    private static final int SLOT_UNKNOWN_SIZE    = 21;
    private static final int SLOT_BACK            = 27;

    // ---------------------------------------------------------------------------
    // Live toggles (mirror of config at open time)
    // ---------------------------------------------------------------------------

    private boolean overwrite;
    private boolean autoUnzip;
    private boolean deleteTempOnSuccess;
    /**
     * Display-only; nothing in this view assigns it after loadFromConfig.
     */
    private int     maxSimultaneous;
    private boolean checksumRequired;
    private boolean opNotify;
    private boolean webhookEnabled;
    private boolean allowResume;
    private boolean allowUnknownSize;

    public SettingsGui(FenbeLiaPlugin plugin) {
        super(plugin);
        // Values are captured once per instance; changes made elsewhere while this view exists are
        // not picked up until a new SettingsGui is built.
        loadFromConfig();
    }

    private void loadFromConfig() {
        ConfigManager cfg = plugin.getConfigManager();
        overwrite            = cfg.isOverwriteDefault();
        autoUnzip            = cfg.isAutoUnzip();
        deleteTempOnSuccess  = cfg.isAutoDeleteTempOnSuccess();
        maxSimultaneous      = cfg.getMaxSimultaneousDownloads();
        checksumRequired     = cfg.isRequireChecksumForSensitivePaths();
        opNotify             = cfg.isOperatorNotifyOnComplete();
        // The webhook flag comes from a separate webhook config object, which is also where
        // handleClick writes it back.
        webhookEnabled       = plugin.getWebhookConfig().isEnabled();
        allowResume          = cfg.isAllowResume();
        allowUnknownSize     = cfg.isAllowUnknownSize();
    }

    @Override
    protected Component title() {
        return mm.deserialize(plugin.getMessages().rawBare("gui-title-settings"));
    }

    @Override
    protected Inventory createInventory() {
        // 36 slots; 9 * 4 - 1 = 35, the last slot, holds the note item.
        return Bukkit.createInventory(null, 9 * 4, title());
    }

    @Override
    protected void populate() {
        clear();

        set(SLOT_OVERWRITE,    toggleItem("Overwrite Files", overwrite,
                "Allow downloads to overwrite existing files.",
                "Default: false (safest)"));
        set(SLOT_AUTO_UNZIP,   toggleItem("Auto-Unzip Archives", autoUnzip,
                "Automatically extract .zip files after download."));
        set(SLOT_DEL_TEMP,     toggleItem("Delete Temp on Success", deleteTempOnSuccess,
                "Remove the .tmp file after moving to final destination."));
        set(SLOT_CHECKSUM_REQ, toggleItem("Require Checksum (Sensitive Paths)", checksumRequired,
                "Force SHA-256 verification for sensitive paths like plugins/update."));
        set(SLOT_OP_NOTIFY,    toggleItem("Notify Operators on Complete", opNotify,
                "Send a message to all online operators when a download finishes."));
        set(SLOT_WEBHOOK,      toggleItem("Discord Webhook", webhookEnabled,
                "Send Discord notifications for download events."));
        set(SLOT_ALLOW_RESUME, toggleItem("Allow Resume", allowResume,
                "Attempt HTTP Range requests to resume interrupted downloads."));
        set(SLOT_UNKNOWN_SIZE, toggleItem("Allow Unknown Size", allowUnknownSize,
                "Allow downloads when the server does not provide Content-Length."));

        // Max simultaneous
        set(SLOT_MAX_DL, ItemBuilder.of(Material.HOPPER)
                .name("<aqua><bold>Max Simultaneous Downloads</bold></aqua>")
                .lore("<gray>Current: <white>" + maxSimultaneous + "</white></gray>",
                      "",
                      "<yellow>Edit config.yml and /ud reload to change.</yellow>")
                .build());

        set(SLOT_BACK, backButton());
        set(9 * 4 - 1, ItemBuilder.of(Material.PAPER)
                .name("<gray>ℹ Note</gray>")
                .lore("<gray>Toggles take effect immediately</gray>",
                      "<gray>but are not saved to config.yml.</gray>",
                      "<gray>Use <white>/ud reload</white> to revert.</gray>")
                .build());

        fillBackground();
    }

    @Override
    public void handleClick(Player player, int slot, InventoryClickEvent event) {
        // Slots without a case, including SLOT_MAX_DL and background slots, fall through and do
        // nothing.
        switch (slot) {
            // Each case flips the field first and then passes the flipped value on, so the drawn
            // pane and the written value stay the same.
            case SLOT_OVERWRITE    -> { overwrite      = !overwrite;      apply("overwrite-default", overwrite); }
            case SLOT_AUTO_UNZIP   -> { autoUnzip      = !autoUnzip;      apply("auto-unzip", autoUnzip); }
            case SLOT_DEL_TEMP     -> { deleteTempOnSuccess = !deleteTempOnSuccess; apply("auto-delete-temp-on-success", deleteTempOnSuccess); }
            case SLOT_CHECKSUM_REQ -> { checksumRequired = !checksumRequired; apply("require-checksum-for-sensitive-paths", checksumRequired); }
            case SLOT_OP_NOTIFY    -> { opNotify        = !opNotify;       apply("operator-notify-on-complete", opNotify); }
            // The webhook flag bypasses apply, so this case calls refresh itself.
            case SLOT_WEBHOOK      -> { webhookEnabled  = !webhookEnabled; plugin.getWebhookConfig().setEnabled(webhookEnabled); refresh(); }
            case SLOT_ALLOW_RESUME -> { allowResume     = !allowResume;    apply("allow-resume", allowResume); }
            case SLOT_UNKNOWN_SIZE -> { allowUnknownSize = !allowUnknownSize; apply("allow-unknown-size", allowUnknownSize); }
            case SLOT_BACK         -> plugin.getGuiManager().openMainMenu(player);
        }
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    /** Sets the running config.yml value that the getters read; the file itself is left as it is. */
    private void apply(String key, boolean value) {
        // Bukkit's set creates the path when it is absent, so a misspelled key adds a new
        // in-memory entry instead of failing.
        plugin.getConfig().set(key, value);
        // Redraws so the pane colour and label match the flipped value.
        refresh();
    }

    private ItemStack toggleItem(String name, boolean enabled, String... descLines) {
        // Lime panes mark enabled settings and red panes mark disabled ones; the colour tag below
        // is reused for both the name and the status line.
        Material mat = enabled ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
        String color = enabled ? "<green>" : "<red>";
        String label = enabled ? "✔ ENABLED" : "✘ DISABLED";

        ItemBuilder b = ItemBuilder.of(mat)
                .name(color + "<bold>" + name + "</bold>");
        // Each description string becomes its own gray lore line, followed by a blank line, the
        // status line and the click hint; Overwrite Files therefore gets two description lines.
        for (String line : descLines) b.lore("<gray>" + line + "</gray>");
        b.emptyLine()
         .lore(color + label,
               "<yellow>▶ Click to toggle</yellow>");
        return b.build();
    }
}
