/*
 * Drives the plug-in's chest menus and chat prompts end to end. Each test starts a TestServer in a
 * temporary folder, feeds it console lines such as join, /ud, click N and inv, and asserts on the
 * text printed so far. Downloads come from a WebFixture HTTP server that lives for one test.
 * Output builds up over a test, so assertions either read the slice after the last menu header or
 * use await until a line appears, because downloads finish on other threads.
 */
package com.fenbelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chest menus and chat prompts, driven by clicks and chat lines. */
class MenusTest {

    /**
     * JUnit gives each test a fresh folder, so config, history and downloaded files from one test
     * do not reach the next.
     */
    @TempDir Path root;
    /**
     * a.txt, b.txt and c.txt are one-byte bodies and big.bin is a million zero bytes; through
     * /slow/ big.bin takes about ten seconds (100 chunks of 10 kB, 100 ms apart), long enough to
     * click on it while it runs.
     */
    final WebFixture web = new WebFixture()
            .serve("a.txt", "A").serve("b.txt", "B").serve("c.txt", "C").serve("big.bin", new byte[1_000_000]);

    /**
     * Declared because the WebFixture field initialiser can throw IOException when it binds its
     * socket.
     */
    MenusTest() throws Exception {}

    /**
     * Stops the HTTP server after each test, so its socket is closed before the next test opens
     * another.
     */
    @AfterEach
    void stopServing() { web.close(); }

    /** What the last `inv` printed. */
    private static String lastMenu(TestServer s) {
        // The output holds every menu printed in the test, so slicing from the last header keeps
        // earlier menus from satisfying an assertion; if no menu was printed, lastIndexOf gives -1
        // and substring throws.
        String out = s.output();
        return out.substring(out.lastIndexOf("[Alex menu]"));
    }

    @Test
    void mainMenuOpensEverySectionAndCloses() throws Exception {
        try (TestServer s = new TestServer(root)) {
            // Alex joins as an op, /ud opens the main menu and inv prints it, with each slot on a
            // two-space-indented "slot: label" line.
            s.run("join Alex op", "/ud", "inv");
            for (String item : List.of("10: New Download", "11: Active Downloads", "12: Download Queue",
                    "13: Download History", "15: Settings", "20: Logs & Diagnostics", "26: Close")) {
                // Matching the whole line, with its indent and newline, keeps a label from
                // matching inside a longer one.
                assertTrue(lastMenu(s).contains("\n  " + item + "\n"), item);
            }
            // Each pair is the slot to click and the title the resulting menu must start with;
            // slot 20 (Logs & Diagnostics) lands on Active Downloads.
            String[][] sections = {{"10", "New Download"}, {"11", "Active Downloads"}, {"12", "Download Queue"},
                    {"13", "Download History"}, {"15", "Settings"}, {"20", "Active Downloads"}};
            for (String[] section : sections) {
                // /ud reopens the main menu before each click, because the previous click replaced
                // it with a section.
                s.run("/ud", "click " + section[0], "inv");
                assertTrue(lastMenu(s).startsWith("[Alex menu] " + section[1] + "\n"), section[1]);
            }
            s.run("/ud", "click 26", "inv");
            assertTrue(s.output().endsWith("Alex has no menu open\n"));
        }
    }

    @Test
    void wizardTakesChatAnswersAndStartsTheDownload() throws Exception {
        try (TestServer s = new TestServer(root)) {
            // Bob joins so the test can check that answers typed in chat are not broadcast; Alex
            // opens the wizard, answers the URL prompt with an ftp URL, sets the path to plugins
            // and tries to start with slot 13.
            s.run("join Bob", "join Alex op", "/ud", "click 10",
                    "click 10", "ftp://127.0.0.1/a.txt", "click 12", "plugins", "click 13", "inv");
            // The ftp URL is rejected, so the wizard stays open.
            s.await("[Alex] Error: URL validation failed: Only http and https protocols are allowed.");
            assertTrue(lastMenu(s).startsWith("[Alex menu] New Download"));
            s.run("click 26", "inv");
            // After slot 26 the wizard shows "Current: Not set" exactly twice; split gives one
            // more piece than there are matches, hence the minus one.
            assertEquals(2, lastMenu(s).split("Current: Not set").length - 1);

            // Slot 14 answered with "skip" leaves the filename to be taken from the URL, as the
            // next assertion shows.
            s.run("click 10", web.url("/files/a.txt"), "click 12", "plugins", "click 14", "skip", "inv");
            assertTrue(lastMenu(s).contains("Current: " + web.url("/files/a.txt")));
            assertTrue(lastMenu(s).contains("Current: Auto (from URL)"));
            s.run("click 13");
            // The download runs off the console thread, so completion is awaited rather than
            // checked at once.
            s.await("[Alex] ✔ Download complete: a.txt");
            assertEquals("A", Files.readString(root.resolve("plugins/a.txt")));
            // Bob never saw Alex's answers, so the wizard took every prompt line out of chat.
            assertFalse(s.output().contains("[Bob] <Alex>"));
        }
    }

    @Test
    void promptEndsOnACancelWordOrATimeout() throws Exception {
        // A one-second timeout lets the second prompt expire well inside await's 15-second window.
        try (TestServer s = new TestServer(root, "input-session-timeout-seconds: 1")) {
            // " Abort " with spaces and a capital still cancels the prompt; the "hello" that
            // follows then goes to chat and Bob sees it.
            s.run("join Bob", "join Alex op", "/ud", "click 10", "click 10", " Abort ", "hello");
            s.await("[Alex] [FenbeLia] Input cancelled.");
            s.await("[Bob] <Alex> hello");
            s.run("/ud", "click 10", "click 10");
            s.await("[Alex] [FenbeLia] Input timed out.");
            // Once the prompt has timed out, chat is no longer captured.
            s.run("too late");
            s.await("[Bob] <Alex> too late");
        }
    }

    @Test
    void activeMenuRefreshesOnItsTimer() throws Exception {
        // A one-second refresh interval lets the open Active Downloads menu pick up a new job
        // while the test polls.
        try (TestServer s = new TestServer(root, "progress-update-interval-seconds: 1")) {
            s.run("join Alex op", "/ud", "click 11", "inv");
            assertTrue(lastMenu(s).contains("22: No active downloads"));
            // The job starts from the console, not from a click, so Alex's already open menu only
            // shows it after a refresh.
            s.run("console ud download " + web.url("/slow/big.bin") + " plugins");
            // Polls up to 40 times at 100 ms, about four seconds, reprinting the menu with inv
            // each time.
            for (int i = 0; i < 40 && !lastMenu(s).contains("  0: big.bin"); i++) {
                TestServer.sleep(100);
                s.run("inv");
            }
            // The job's ID under its name must match the one read from the "big.bin [ID]" line.
            assertTrue(lastMenu(s).contains("  0: big.bin\n      ID: " + s.jobId("big.bin")));
        }
    }

    @Test
    void activeMenuClicksShowDetailsCancelAndRetry() throws Exception {
        // A 60-second interval keeps the menu from refreshing during the clicks, so slot 0 keeps
        // the same job.
        try (TestServer s = new TestServer(root, "progress-update-interval-seconds: 60")) {
            // A plain click on slot 0 prints the job's details, including its path.
            s.run("join Alex op", "/ud download " + web.url("/slow/big.bin") + " plugins", "/ud", "click 11", "click 0");
            s.await("[Alex] Path:      plugins");
            // A right-click on the active job cancels it.
            s.run("/ud", "click 11", "click 0 RIGHT");
            s.await("[Alex] ⊘ Download cancelled: big.bin");
            // A shift-left-click then retries it under a new ID.
            s.run("click 0 SHIFT_LEFT");
            s.await("[Alex] Retried as job ");
            // Waiting for a second "big.bin [" confirms that the retry printed a new job line.
            s.await("big.bin [", 2);
        }
    }

    @Test
    void queueMenuMovesStartsAndRemovesJobs() throws Exception {
        try (TestServer s = new TestServer(root, "max-simultaneous-downloads: 2")) {
            s.run("join Alex op", "/ud download " + web.url("/slow/big.bin") + " plugins");
            // Three one-byte files are queued behind the running big.bin, in the order a, b, c.
            for (String f : List.of("a.txt", "b.txt", "c.txt")) s.run("/ud queue " + web.url("/files/" + f) + " plugins");
            // A plain click on queue slot 1 moves b.txt up one place, ahead of a.txt.
            s.run("/ud", "click 12", "click 1", "inv");
            assertTrue(lastMenu(s).contains("0: #1 — b.txt\n"));
            assertTrue(lastMenu(s).contains("1: #2 — a.txt\n"));
            // A right-click on slot 0 moves b.txt back down, a shift-right-click on slot 2 removes
            // c.txt, and a shift-left-click on slot 0 starts a.txt at once.
            s.run("click 0 RIGHT", "click 2 SHIFT_RIGHT", "click 0 SHIFT_LEFT", "inv");
            s.await("[Alex] Removed from queue: " + s.jobId("c.txt"));
            s.await("[Alex] ✔ Download complete: a.txt");
            // Only b.txt is left, at position 1 of 1.
            assertTrue(lastMenu(s).contains("0: #1 — b.txt\n      Position: 1 / 1"));
            assertFalse(Files.exists(root.resolve("plugins/c.txt")));
            s.await("[Alex] ✔ Download complete: b.txt");
            // c.txt is queued for the update alias, Settings slot 14 is clicked, and the
            // shift-left start then fails because a SHA-256 checksum is required, so the job stays
            // queued.
            s.run("/ud queue " + web.url("/files/c.txt") + " update", "/ud", "click 15", "click 14",
                    "/ud", "click 12", "click 0 SHIFT_LEFT", "inv");
            s.await("[Alex] Could not start immediately: A SHA-256 checksum is required");
            assertTrue(lastMenu(s).contains("0: #1 — c.txt\n"));
        }
    }

    @Test
    void historyMenuPagesSummarisesDownloadsAgainAndRemoves() throws Exception {
        // A history file of 28 completed entries plus one with an unknown status is written before
        // the server starts, so the plug-in loads it at enable.
        List<String> entries = new ArrayList<>();
        for (int i = 1; i <= 28; i++) {
            // %02d gives the IDs H0000001 to H0000028; entry 1 is named "<u>h1" to check that
            // markup-like text prints literally, and every URL points at a.txt so a re-download
            // fetches "A".
            entries.add(String.format("{\"jobId\":\"H00000%02d\",\"originalUrl\":\"%s\",\"filename\":\"%s.txt\","
                    + "\"finalPath\":\"%s\",\"fileSizeBytes\":1,\"finalStatus\":\"COMPLETED\","
                    + "\"completedAt\":\"2026-01-01T00:00:00Z\"}",
                    i, web.url("/files/a.txt"), i == 1 ? "<u>h1" : "h" + i, root.resolve("plugins/h" + i + ".txt")));
        }
        // An entry with an unrecognised status and no other fields; it still loads, since 29
        // entries less one removal leave the 28 counted below.
        entries.add("{\"jobId\":\"H0000099\",\"finalStatus\":\"UNHEARD_OF\"}");
        Files.createDirectories(root.resolve("plugins/FenbeLia"));
        Files.writeString(root.resolve("plugins/FenbeLia/history.json"), "[" + String.join(",", entries) + "]");
        try (TestServer s = new TestServer(root)) {
            // A right-click on the first history slot prints the summary of H0000001.
            s.run("join Alex op", "/ud", "click 13", "click 0 RIGHT");
            s.await("[Alex] ID:       H0000001");
            s.await("[Alex] File:     <u>h1.txt");
            // Slot 44 turns to the next page, where slot 0 holds h28.txt and the label reads page
            // 2 of 2.
            s.run("/ud", "click 13", "click 44", "inv");
            assertTrue(lastMenu(s).contains("  0: h28.txt\n"));
            assertTrue(lastMenu(s).contains("39: Page 2 / 2"));
            // A plain click downloads the entry again from its original URL into its final path.
            s.run("click 0");
            s.await("[Alex] ✔ Download complete: h28.txt");
            assertEquals("A", Files.readString(root.resolve("plugins/h28.txt")));
            // A shift-left-click removes the entry.
            s.run("click 0 SHIFT_LEFT");
            s.await("[Alex] History entry H0000028 removed.");
            assertEquals(28, s.plugin().getHistoryService().getHistory().size());
            // Denying fenbelia.download, even to the op, makes the next re-download click refuse.
            s.deny("fenbelia.download");
            s.run("click 0");
            s.await("[Alex] [FenbeLia] You do not have permission");
            // Only the earlier click started a re-download.
            assertEquals(1, s.output().split("Re-download started").length - 1);
        }
    }

    @Test
    void settingsMenuTogglesTheRunningConfigUntilReload() throws Exception {
        // Settings slot 11 exactly as printed while auto-unzip is off.
        String disabled = "11: Auto-Unzip Archives\n      Automatically extract .zip files after download.\n      ✘ DISABLED\n";
        // Builds a zip with one entry, inside.txt holding "Z", to serve as pack.zip.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inside.txt"));
            out.write("Z".getBytes());
        }
        web.serve("pack.zip", zip.toByteArray());
        try (TestServer s = new TestServer(root, "max-simultaneous-downloads: 4")) {
            Path config = root.resolve("plugins/FenbeLia/config.yml");
            // The config as it was before the toggle, to show that the menu changes only the
            // running config.
            String onDisk = Files.readString(config);
            s.run("join Alex op", "/ud", "click 15", "inv");
            assertTrue(lastMenu(s).contains(disabled));
            assertTrue(lastMenu(s).contains("13: Max Simultaneous Downloads\n      Current: 4\n"));
            s.run("click 11", "/ud", "click 15", "inv");
            assertTrue(lastMenu(s).contains(disabled.replace("✘ DISABLED", "✔ ENABLED")));
            // With auto-unzip on, pack.zip is extracted into packs.
            s.run("/ud download " + web.url("/files/pack.zip") + " packs");
            s.await("[Alex] ✔ Download complete: pack.zip");
            assertEquals("Z", Files.readString(root.resolve("packs/inside.txt")));
            assertEquals(onDisk, Files.readString(config));
            // Reload rereads config.yml from disk, so auto-unzip is off again.
            s.run("/ud reload", "/ud", "click 15", "inv");
            assertTrue(lastMenu(s).contains(disabled));
            // No closing markup tag appears anywhere in the printed text.
            assertFalse(s.output().contains("</"));
        }
    }
}
