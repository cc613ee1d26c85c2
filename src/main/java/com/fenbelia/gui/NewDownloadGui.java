/*
 * Collects the four inputs for a download over several chat prompts, then submits them to the
 * download manager. Each step button starts an input session with the input manager; its callback
 * stores the stripped reply in a field of this instance and reopens this same instance, so earlier
 * answers survive each prompt. populate colours each step by whether its field is set and shows
 * the confirm button as active only when URL and path are present. confirmAndStart submits the
 * fields as entered, and if submission throws an IllegalArgumentException it reopens the wizard
 * with the values kept.
 */
package com.fenbelia.gui;

import com.fenbelia.FenbeLiaPlugin;
import com.fenbelia.download.DownloadJob;
import com.fenbelia.model.InputSession;
import com.fenbelia.util.ItemBuilder;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Multi-step wizard GUI for starting a new download.
 *
 * <p>Players fill in the URL, destination path, optional custom filename,
 * and optional checksum via chat prompts (using the InputManager). Progress
 * is displayed visually in the GUI with color-coded state indicators.
 */
public final class NewDownloadGui extends BaseGui {

    private enum Step { URL, PATH, FILENAME, CHECKSUM, CONFIRM }

    // Wizard state
    private Step currentStep = Step.URL;
    /**
     * Null means the step has no answer yet; URL and path are required, while filename and
     * checksum may stay null and are passed to submitDownload as null.
     */
    private String url       = null;
    private String destPath  = null;
    private String customFilename = null;
    private String checksum  = null;

    // Slot positions
    private static final int SLOT_STEP1 = 10;  // URL
    /**
     * The steps sit in the second row at slots 10, 12, 14 and 16 with confirm at 13 between them;
     * back and reset are the left and right ends of the third row.
     */
    private static final int SLOT_STEP2 = 12;  // Path
    private static final int SLOT_STEP3 = 14;  // Filename
    private static final int SLOT_STEP4 = 16;  // Checksum
    private static final int SLOT_CONFIRM = 13;
    private static final int SLOT_BACK     = 18;
    private static final int SLOT_RESET    = 26;

    public NewDownloadGui(FenbeLiaPlugin plugin) {
        super(plugin);
    }

    @Override
    protected Component title() {
        return mm.deserialize(plugin.getMessages().rawBare("gui-title-new-download"));
    }

    @Override
    protected Inventory createInventory() {
        // 36 slots give four rows of nine.
        return Bukkit.createInventory(null, 36, title());
    }

    @Override
    protected void populate() {
        clear();

        // Step 1: URL
        Material urlMat = url != null ? Material.LIME_WOOL : Material.RED_WOOL;
        // Red wool marks a missing required value; the optional steps use yellow wool when unset,
        // since leaving them empty is valid.
        String urlStatus = url != null
                ? "<green>" + truncate(url, 40) + "</green>"
                : "<gray>Not set</gray>";
        set(SLOT_STEP1, ItemBuilder.of(urlMat)
                .name("<aqua><bold>Step 1: Source URL</bold></aqua>")
                .lore(
                        "<gray>The URL to download from.</gray>",
                        "<gray>http:// and https:// only.</gray>",
                        "",
                        "<yellow>Current: </yellow>" + urlStatus,
                        "",
                        "<yellow>▶ Click to set URL</yellow>"
                )
                .build());

        // Step 2: destination path
        Material pathMat = destPath != null ? Material.LIME_WOOL : Material.RED_WOOL;
        // The path and filename are shown in full, while the URL and checksum are truncated.
        String pathStatus = destPath != null
                ? "<green>" + destPath + "</green>"
                : "<gray>Not set</gray>";
        set(SLOT_STEP2, ItemBuilder.of(pathMat)
                .name("<aqua><bold>Step 2: Destination Path</bold></aqua>")
                .lore(
                        "<gray>Relative folder to save the file in.</gray>",
                        "<gray>Must be within an allowed root.</gray>",
                        "",
                        "<yellow>Current: </yellow>" + pathStatus,
                        "",
                        "<yellow>▶ Click to set path</yellow>"
                )
                .build());

        // Step 3: custom filename
        Material filenameMat = customFilename != null ? Material.LIME_WOOL : Material.YELLOW_WOOL;
        String filenameStatus = customFilename != null
                ? "<green>" + customFilename + "</green>"
                : "<gray>Auto (from URL)</gray>";
        set(SLOT_STEP3, ItemBuilder.of(filenameMat)
                .name("<aqua><bold>Step 3: Custom Filename</bold></aqua>")
                .lore(
                        "<gray>Override the filename. Optional.</gray>",
                        "",
                        "<yellow>Current: </yellow>" + filenameStatus,
                        "",
                        "<yellow>▶ Click to set (or skip)</yellow>"
                )
                .build());

        // Step 4: checksum
        Material checksumMat = checksum != null ? Material.LIME_WOOL : Material.YELLOW_WOOL;
        String checksumStatus = checksum != null
                ? "<green>" + truncate(checksum, 32) + "</green>"
                : "<gray>None (verification skipped)</gray>";
        set(SLOT_STEP4, ItemBuilder.of(checksumMat)
                .name("<aqua><bold>Step 4: SHA-256 Checksum</bold></aqua>")
                .lore(
                        "<gray>Optional: verify file integrity.</gray>",
                        "",
                        "<yellow>Current: </yellow>" + checksumStatus,
                        "",
                        "<yellow>▶ Click to set (or skip)</yellow>"
                )
                .build());

        // Confirm button
        boolean canConfirm = url != null && destPath != null;
        // canConfirm only changes how slot 13 looks; the slot is clickable either way, which is
        // why confirmAndStart checks again.
        if (canConfirm) {
            set(SLOT_CONFIRM, ItemBuilder.of(Material.EMERALD)
                    .name("<green><bold>✔ Start Download</bold></green>")
                    .lore(
                            "<gray>URL: <white>" + truncate(url, 35) + "</white></gray>",
                            "<gray>Path: <white>" + destPath + "</white></gray>",
                            "<gray>File: <white>" + (customFilename != null ? customFilename : "auto") + "</white></gray>",
                            "<gray>Checksum: <white>" + (checksum != null ? "yes" : "no") + "</white></gray>",
                            "",
                            "<green>▶ Click to begin download</green>"
                    )
                    .glow()
                    .build());
        } else {
            set(SLOT_CONFIRM, ItemBuilder.of(Material.GRAY_DYE)
                    .name("<gray><bold>✔ Start Download</bold></gray>")
                    .lore("<red>Complete steps 1 and 2 first.</red>")
                    .build());
        }

        // Back + Reset
        set(SLOT_BACK, backButton());
        set(SLOT_RESET, ItemBuilder.of(Material.BARRIER)
                .name("<red>Reset Wizard</red>")
                .lore("<gray>Clear all entered values.</gray>")
                .build());

        fillBackground();
    }

    @Override
    public void handleClick(Player player, int slot, InventoryClickEvent event) {
        switch (slot) {
            case SLOT_STEP1 -> requestUrl(player);
            case SLOT_STEP2 -> requestPath(player);
            case SLOT_STEP3 -> requestFilename(player);
            case SLOT_STEP4 -> requestChecksum(player);
            case SLOT_CONFIRM -> confirmAndStart(player);
            case SLOT_BACK -> plugin.getGuiManager().openMainMenu(player);
            // Reset clears all four values and redraws without starting any prompt.
            case SLOT_RESET -> {
                url = null;
                destPath = null;
                customFilename = null;
                checksum = null;
                refresh();
            }
        }
    }

    private void requestUrl(Player player) {
        String prompt = plugin.getMessages().rawBare("input-prompt-url");
        // The reply is only stripped of surrounding whitespace; this wizard does no URL checking
        // of its own and leaves that to submitDownload.
        plugin.getInputManager().beginSession(player, prompt, "new-download", input -> {
            url = input.strip();
            // Reopening this instance rather than a new one keeps the other values already
            // entered.
            plugin.getGuiManager().openGui(player, this);
        });
    }

    private void requestPath(Player player) {
        String prompt = plugin.getMessages().rawBare("input-prompt-path");
        plugin.getInputManager().beginSession(player, prompt, "new-download", input -> {
            destPath = input.strip();
            plugin.getGuiManager().openGui(player, this);
        });
    }

    private void requestFilename(Player player) {
        String prompt = plugin.getMessages().rawBare("input-prompt-filename");
        plugin.getInputManager().beginSession(player, prompt, "new-download", input -> {
            // A skip keyword leaves customFilename as it was: a value set earlier stays, and an
            // unset one stays null, which the confirm lore shows as "auto".
            if (!InputSession.isSkipKeyword(input)) {
                customFilename = input.strip();
            }
            plugin.getGuiManager().openGui(player, this);
        });
    }

    private void requestChecksum(Player player) {
        String prompt = plugin.getMessages().rawBare("input-prompt-checksum");
        plugin.getInputManager().beginSession(player, prompt, "new-download", input -> {
            // Skipping works as for the filename: the previous checksum is kept, or it stays null
            // and verification is skipped.
            if (!InputSession.isSkipKeyword(input)) {
                checksum = input.strip();
            }
            plugin.getGuiManager().openGui(player, this);
        });
    }

    private void confirmAndStart(Player player) {
        // Catches clicks on the greyed-out confirm button.
        if (url == null || destPath == null) {
            player.sendMessage(mm.deserialize("<red>Please complete steps 1 and 2 first.</red>"));
            return;
        }
        try {
            // A null customFilename or checksum is passed through unchanged.
            DownloadJob job = plugin.getDownloadManager().submitDownload(
                    player.getUniqueId(), player.getName(),
                    url, destPath, customFilename, checksum
            );
            player.sendMessage(mm.deserialize("<green>Download started! ID: <white>" + job.getId() + "</white></green>"));
            // The inventory closes only after a successful submit.
            player.closeInventory();
        } catch (IllegalArgumentException e) {
            // The message from the rejected submission is shown, and the wizard reopens with every
            // entered value still filled in.
            player.sendMessage(mm.deserialize("<red>Error: " + e.getMessage() + "</red>"));
            plugin.getGuiManager().openGui(player, this);
        }
    }

    /**
     * Shortens a string to exactly max characters by keeping max - 3 and adding three dots: for a
     * 50-character URL and max 40, the first 37 characters plus "..." are returned. Null becomes
     * an empty string, and strings of max characters or fewer pass through unchanged.
     */
    private String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }
}
