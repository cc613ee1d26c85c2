/*
 * Covers the plug-in's life cycle: the files and log lines written at enable, what a restart does
 * to running and queued downloads and to history, and the getters and reload that another plug-in
 * calls. Each test runs a TestServer in its own temporary folder. The restart test also catches
 * uncaught thread exceptions, so shutdown must stop download threads without any of them dying.
 */
package com.fenbelia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable, disable and the API that other plug-ins call. */
class PluginStartTest {

    @TempDir Path root;

    @Test
    void enableWritesTheFilesAndAnswersHelp() throws Exception {
        try (TestServer s = new TestServer(root)) {
            // Enable logs the normalised absolute server root and the two default path aliases.
            assertTrue(s.output().contains("FenbeLia enabled. Server root: " + root.toAbsolutePath().normalize()));
            assertTrue(s.output().contains("Path aliases loaded: [plugins, update]"));
            // All four config files are written to the data folder on first start.
            for (String file : new String[] {"config.yml", "messages.yml", "paths.yml", "webhook.yml"}) {
                assertTrue(Files.exists(root.resolve("plugins/FenbeLia").resolve(file)), file);
            }
            s.run("join Alex op", "/ud help");
            assertTrue(s.output().contains("[Alex]  /ud download <url> <path> — Start a download now"));
        }
    }

    @Test
    void disableCancelsRunningDownloadsAndKeepsTheHistory() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Collects any exception that escapes a thread during shutdown; finally resets the handler
        // so later tests keep the default.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try (WebFixture web = new WebFixture().serve("a.txt", "A").serve("b.txt", "B")
                     .serve("big.bin", new byte[1_000_000]);
             TestServer s = new TestServer(root)) {
            // a.txt completes first, so history holds an entry from before the restart.
            s.run("console ud download " + web.url("/files/a.txt") + " plugins");
            s.await("Completed: ");
            // big.bin is still running when the server stops, and b.txt waits in the queue.
            s.run("join Alex op", "/ud download " + web.url("/slow/big.bin") + " plugins");
            s.await("Starting job ");
            s.run("/ud queue " + web.url("/files/b.txt") + " plugins");
            s.await("[Alex] ⏳ Download queued");
            // Stops the server and starts a new one in the same folder, loading the plug-in again.
            s.restart();
            assertTrue(s.output().contains("Cancelled: "));
            // The queued b.txt was not started while the plug-in shut down.
            assertFalse(s.output().contains("[Alex] ▶ Download started: b.txt"));
            assertEquals(List.of(), thrown);
            assertTrue(Files.exists(root.resolve("plugins/FenbeLia/history.json")));
            s.run("join Alex op", "/ud history");
            // After the restart, history shows the interrupted big.bin with ✘ and a.txt with ✔ and
            // its size.
            assertTrue(s.output().contains("✘ [" + s.jobId("big.bin") + "] big.bin"));
            assertTrue(s.output().contains("✔ [" + s.jobId("a.txt") + "] a.txt (1 B)"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    void otherPluginsUseTheGettersAndReload() throws Exception {
        try (WebFixture web = new WebFixture().serve("lib.jar", "LIB");
             TestServer s = new TestServer(root)) {
            FenbeLiaPlugin api = s.plugin();
            // Submits the way another plug-in would, with null as the first and last two
            // arguments.
            api.getDownloadManager().submitDownload(null, "OtherPlugin", web.url("/files/lib.jar"), "plugins", null, null);
            s.await("Completed: ");
            assertArrayEquals("LIB".getBytes(), Files.readAllBytes(api.getServerRoot().resolve("plugins/lib.jar")));
            assertEquals(1, api.getHistoryService().getHistory().size());

            // Replaces paths.yml on disk; the new alias only appears after reloadAllConfigs.
            s.write("plugins/FenbeLia/paths.yml", "aliases:\n  mods: plugins/mods\n");
            api.reloadAllConfigs();
            assertEquals("plugins/mods", api.getPathsConfig().getAliases().get("mods"));
        }
    }
}
