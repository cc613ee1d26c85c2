/*
 * Drives the command end to end. Each test starts a TestServer in a temporary root and feeds it
 * lines as a player or the console would type them. It then waits for expected chat output and
 * checks the files on disk. Expected lines name their receiver in brackets, such as [Alex] or
 * [Console]. A WebFixture serving three files is started before each test and closed after it, and
 * tests add files to it when they need more.
 */
package com.fenbelia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /ud subcommands, run as a player would type them. */
class CommandsTest {

    @TempDir Path root;
    WebFixture web;

    @BeforeEach
    void serve() throws Exception {
        // Contents are fixed so sizes can be asserted: tool.jar holds 4 bytes and is reported as
        // "4 B", and big.bin holds one million zero bytes.
        web = new WebFixture().serve("tool.jar", "TOOL").serve("a.txt", "A").serve("big.bin", new byte[1_000_000]);
    }

    @AfterEach
    void stopServing() { web.close(); }

    @Test
    void downloadSavesTheFileThroughAnAlias() throws Exception {
        try (TestServer s = new TestServer(root)) {
            // The "update" alias is expected to resolve to plugins/update, as the file check below
            // shows.
            s.run("join Alex op", "/ud download " + web.url("/files/tool.jar") + " update");
            s.await("[Alex] ✔ Download complete: tool.jar — 4 B");
            assertArrayEquals("TOOL".getBytes(), Files.readAllBytes(root.resolve("plugins/update/tool.jar")));
            // After success the partial file in fenbelia-temp, named after the target with
            // ".fenbelia.tmp" added, must be gone.
            assertFalse(Files.exists(root.resolve("fenbelia-temp/tool.jar.fenbelia.tmp")));
        }
    }

    @Test
    void queuedJobWaitsForTheRunningOneToEnd() throws Exception {
        web.serve("mid.bin", new byte[50_000]);
        try (TestServer s = new TestServer(root, "max-simultaneous-downloads: 1")) {
            s.run("join Alex op", "/ud queue " + web.url("/files/a.txt") + " plugins", "/ud status");
            // queue only enqueues: even with the single slot free, the job shows as queued, not
            // active.
            s.await("[Alex] Active: 0  Queued: 1");
            s.run("/ud download " + web.url("/slow/mid.bin") + " plugins", "/ud status");
            s.await("[Alex] Active: 1  Queued: 1");
            s.await("Download complete: a.txt");
            // mid.bin finishing first shows that the queued job waited for the one slot rather
            // than running beside it.
            assertTrue(s.output().indexOf("Download complete: mid.bin") < s.output().indexOf("Download complete: a.txt"));
            assertTrue(Files.exists(root.resolve("plugins/a.txt")));
        }
    }

    @Test
    void statusShowsOneJobOrSaysItIsUnknown() throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run("join Alex op", "/ud download " + web.url("/slow/big.bin") + " plugins");
            String id = s.jobId("big.bin");
            // The ID is sent lower-cased, and the reply shows the stored ID, so lookup ignores
            // case. The unknown ID is echoed in upper case.
            s.run("/ud status " + id.toLowerCase(), "/ud status nope1234");
            s.await("[Alex] ID: " + id + "  Status: ");
            s.await("[Alex] [FenbeLia] No download found with id NOPE1234.");
        }
    }

    @Test
    void cancelEndsARunningJobAndDropsAQueuedOne() throws Exception {
        try (TestServer s = new TestServer(root, "max-simultaneous-downloads: 1")) {
            s.run("join Alex op", "/ud download " + web.url("/slow/big.bin") + " plugins",
                    "/ud queue " + web.url("/files/a.txt") + " plugins");
            // The queued job is cancelled first and then the running one. Only the running one is
            // expected to announce a cancellation.
            s.run("/ud cancel " + s.jobId("a.txt"), "/ud cancel " + s.jobId("big.bin"));
            s.await("[Alex] ⊘ Download cancelled: big.bin");
            s.run("/ud status");
            // Neither job may remain active or queued, and neither may leave a file behind.
            s.await("[Alex] Active: 0  Queued: 0");
            assertFalse(Files.exists(root.resolve("plugins/big.bin")));
            assertFalse(Files.exists(root.resolve("plugins/a.txt")));
        }
    }

    @Test
    void retryDownloadsAHistoryEntryIntoItsOwnFolder() throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run("join Alex op", "/ud download " + web.url("/files/a.txt") + " world/datapacks");
            s.await("Download complete: a.txt");
            // Deleting the file forces the retry to download again. The retry names only the ID,
            // yet the file is expected back in world/datapacks.
            Files.delete(root.resolve("world/datapacks/a.txt"));
            s.run("/ud retry " + s.jobId("a.txt"), "/ud retry NOPE1234");
            // The count of 2 waits for the second completion line, the one produced by the retry.
            s.await("Download complete: a.txt", 2);
            assertTrue(s.output().contains("[Alex] Retry started as "));
            assertTrue(s.output().contains("No download found with id NOPE1234."));
            assertTrue(Files.exists(root.resolve("world/datapacks/a.txt")));
        }
    }

    @Test
    void historyListsTheLastTenResults() throws Exception {
        try (TestServer s = new TestServer(root, "max-simultaneous-downloads: 1")) {
            for (int i = 0; i < 11; i++) {
                web.serve("f" + i + ".txt", "x");
                s.run("console ud download " + web.url("/files/f" + i + ".txt") + " fenbelia-downloads");
            }
            s.await("Completed: ", 11);
            s.run("join Alex op", "/ud history");
            String out = s.await("Download History (last 10)");
            // Splitting on the entry marker gives one more piece than there are entries, so 10
            // entries means 11 pieces. The newest f10 is listed and the oldest f0 is not.
            assertEquals(10, out.split("\\[Alex] ✔ \\[").length - 1);
            assertTrue(out.contains("] f10.txt (1 B)"));
            assertFalse(out.contains("] f0.txt"));
        }
    }

    @Test
    void debugShowsARunningJobAndAHistoryEntry() throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run("join Alex op", "/ud download " + web.url("/slow/big.bin") + " plugins",
                    "/ud download " + web.url("/files/a.txt") + " plugins");
            s.await("Download complete: a.txt");
            // big.bin is expected to be found as a running job and report its URL, while a.txt,
            // already finished, is expected under the History heading.
            s.run("/ud debug " + s.jobId("big.bin"), "/ud debug " + s.jobId("a.txt"));
            s.await("[Alex] URL:          " + web.url("/slow/big.bin"));
            s.await("[Alex] ══════ Debug (History): " + s.jobId("a.txt"));
            assertTrue(s.output().contains("[Alex] HTTP:     200"));
        }
    }

    @Test
    void reloadAppliesChangedSettings() throws Exception {
        try (TestServer s = new TestServer(root)) {
            // The config file is rewritten before reload, so the next download is judged by the
            // new blocked-domains list against the fixture's host.
            s.write("plugins/FenbeLia/config.yml", "blocked-domains: [127.0.0.1]");
            s.run("join Alex op", "/ud reload", "/ud download " + web.url("/files/a.txt") + " plugins");
            s.await("[Alex] [FenbeLia] FenbeLia configuration reloaded.");
            s.await("[Alex] Error: URL validation failed: Domain is blocked: 127.0.0.1");
        }
    }

    @Test
    void tabCompletesSubcommandsIdsAndAliases() throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run("join Alex op", "/ud download " + web.url("/files/a.txt") + " plugins");
            s.await("Download complete: a.txt");
            // Four completions: "re" matches two subcommands, the third argument of download
            // matches the update alias, and retry offers the finished a.txt from history. cancel
            // offers nothing, because no job is running or queued.
            s.run("tab /ud re", "tab /fenbelia download x u", "tab /ud retry ", "tab /ud cancel ");
            String out = s.output();
            assertTrue(out.contains("[tab] retry, reload\n"));
            assertTrue(out.contains("[tab] update\n"));
            assertTrue(out.contains("[tab] " + s.jobId("a.txt") + "\n"));
            assertTrue(out.contains("[tab] \n"));
        }
    }

    @Test
    void playersWithoutPermissionAndTheConsoleAreRefused() throws Exception {
        try (TestServer s = new TestServer(root)) {
            s.run("console ud open", "join Eve", "/ud", "/ud download " + web.url("/files/a.txt") + " plugins");
            assertTrue(s.output().contains("[Console] [FenbeLia] Only a player can use this."));
            // Three pieces after the split means two refusals for Eve: the bare command and the
            // download.
            assertEquals(3, s.output().split("\\[Eve] \\[FenbeLia] You do not have permission").length);
        }
    }

    @Test
    void mistakesAreAnsweredWithTheirMessage() throws Exception {
        try (TestServer s = new TestServer(root)) {
            // Each mistake gets its own reply: a missing path, an unknown subcommand, an ftp URL
            // and cancel without an ID.
            s.run("join Alex op", "/ud download " + web.url("/files/a.txt"), "/ud frobnicate",
                    "/ud download ftp://127.0.0.1/a.txt plugins", "/ud cancel");
            String out = s.output();
            assertTrue(out.contains("[Alex] Usage: /ud download <url> <path> [filename] [checksum]"));
            assertTrue(out.contains("[Alex] [FenbeLia] Unknown subcommand. Use /ud help."));
            assertTrue(out.contains("[Alex] Error: URL validation failed: Only http and https protocols are allowed."));
            assertTrue(out.contains("[Alex] Usage: /ud cancel <id>"));
        }
    }
}
