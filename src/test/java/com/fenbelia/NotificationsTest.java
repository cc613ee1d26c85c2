/*
 * Checks who is told when a download ends: the player who asked, other online ops, and a webhook
 * whose POST bodies the WebFixture keeps in web.hooks. Webhook tests write webhook.yml pointing at
 * the fixture's /hook and reload the configs, then poll for hooks, because the POST arrives on
 * another thread. An op who joins later gets a count of finished downloads, and a non-op who joins
 * gets none.
 */
package com.fenbelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Notices to the requester and ops, the join reminder and the Discord webhook. */
class NotificationsTest {

    /**
     * A fresh folder per test keeps webhook.yml and history from carrying over.
     */
    @TempDir Path root;
    final WebFixture web = new WebFixture().serve("a.txt", "A").serve("big.bin", new byte[1_000_000]);

    NotificationsTest() throws Exception {}

    @AfterEach
    void stopServing() { web.close(); }

    /**
     * webhook.yml is written after the server has started, so reloadAllConfigs is what applies it;
     * the caller must close the returned server.
     */
    private TestServer serverWithWebhook(String... webhookLines) throws Exception {
        TestServer s = new TestServer(root);
        s.write("plugins/FenbeLia/webhook.yml", "enabled: true\nwebhook-url: " + web.url("/hook") + "\n"
                + String.join("\n", webhookLines));
        s.plugin().reloadAllConfigs();
        return s;
    }

    private void awaitHooks(int count) {
        // Polls up to 250 times at 20 ms, about five seconds, and stops as soon as enough bodies
        // have arrived; the assertion then needs the exact count and prints the bodies if it
        // fails.
        for (int i = 0; i < 250 && web.hooks.size() < count; i++) TestServer.sleep(20);
        assertEquals(count, web.hooks.size(), web.hooks.toString());
    }

    @Test
    void finishedDownloadNotifiesTheRequesterOpsAndTheWebhook() throws Exception {
        try (TestServer s = serverWithWebhook()) {
            // Bob is an op and Eve is not, so only Bob should also get the completion notice.
            s.run("join Bob op", "join Eve", "join Alex op", "/ud download " + web.url("/files/a.txt") + " plugins");
            s.await("[Alex] ▶ Download started: a.txt");
            s.await("[Alex] ✔ Download complete: a.txt — 1 B in 0s [History]");
            s.await("[Bob] ✔ Download complete: a.txt");
            awaitHooks(1);
            String body = web.hooks.get(0);
            // The body is raw webhook JSON with one embed, matched as text, so key order and
            // spacing matter.
            assertTrue(body.startsWith("{\"username\":\"FenbeLia\",\"embeds\":[{\"title\":\"✔ Download complete\",\"color\":5025616,"));
            assertTrue(body.contains("{\"name\":\"File\",\"value\":\"a.txt\",\"inline\":true}"));
            assertTrue(body.contains("{\"name\":\"ID\",\"value\":\"" + s.jobId("a.txt") + "\",\"inline\":true}"));
            assertTrue(body.contains("\"footer\":{\"text\":\"Minecraft Server\"}"));
            assertFalse(s.output().contains("[Eve] ✔"));
        }
    }

    @Test
    void webhookPostsOnlyTheOutcomesItAllows() throws Exception {
        // Failures are kept from the webhook and cancels are sent, so the only POST must be the
        // cancel.
        try (TestServer s = serverWithWebhook("notify-on-failure: false", "notify-on-cancel: true")) {
            // missing.txt is not served, so the fixture answers 404.
            s.run("join Bob op", "join Alex op", "/ud download " + web.url("/files/missing.txt") + " plugins");
            s.await("[Alex] ✘ Download failed: missing.txt — HTTP 404");
            s.await("[Bob] ✘ Download failed: missing.txt");
            s.run("/ud download " + web.url("/slow/big.bin") + " plugins");
            s.run("/ud cancel " + s.jobId("big.bin"));
            s.await("[Alex] ⊘ Download cancelled: big.bin");
            awaitHooks(1);
            assertTrue(web.hooks.get(0).contains("\"title\":\"⊘ Download cancelled\",\"color\":16776960,"));
            // Bob, an op, hears of the failure but not of Alex's cancel.
            assertFalse(s.output().contains("[Bob] ⊘"));
        }
    }

    @Test
    void opWhoJoinsLaterIsToldHowManyFinished() throws Exception {
        try (TestServer s = new TestServer(root)) {
            // Two console downloads, one completing and one failing with 404, finish before any op
            // is online.
            s.run("console ud download " + web.url("/files/a.txt") + " plugins",
                    "console ud download " + web.url("/files/missing.txt") + " plugins");
            s.await("Failed: ");
            s.await("Completed: ");
            s.run("join Eve", "join Carol op");
            // Carol is an op and gets the count of both; Eve is not and gets nothing.
            s.await("[Carol] [FenbeLia] 2 download(s) finished while you were away. [View History]");
            assertFalse(s.output().contains("[Eve] [FenbeLia] 2 download(s)"));
        }
    }
}
