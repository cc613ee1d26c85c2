/*
 * Exercises each check a download passes through. These are URL and path validation, checksums for
 * sensitive paths, backups on overwrite, unzip, resume, size and content-type limits, retries and
 * redirects. Each test runs commands against a TestServer with its own config lines and a
 * WebFixture, then asserts on chat output and on files under the temporary root. JUnit builds a
 * new instance per test, so each test gets a fresh fixture, which is closed after the test.
 */
package com.fenbelia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks and file handling that every download goes through. */
class DownloadRulesTest {

    @TempDir Path root;
    final WebFixture web = new WebFixture();

    /**
     * The constructor exists only to declare the exception that the fixture's field initializer
     * may throw.
     */
    DownloadRulesTest() throws Exception {}

    @AfterEach
    void stopServing() { web.close(); }

    @Test
    void urlsAreRefusedBySchemeHostDomainAndExtension() throws Exception {
        // blocked.test is in both domain lists and .exe in both extension lists. The refusals
        // below therefore show that a blocked entry wins over an allowed one.
        try (TestServer s = new TestServer(root, "blocked-domains: [blocked.test]",
                "allowed-domains: [127.0.0.1, blocked.test]", "blocked-extensions: [.exe]",
                "allowed-extensions: [.jar, .exe]")) {
            s.run("join Alex op",
                    "/ud download file:///etc/passwd plugins",
                    "/ud download http://bad_host/a.jar plugins",
                    "/ud download http://cdn.blocked.test/a.jar plugins",
                    "/ud download http://blocked.test./a.jar plugins",
                    "/ud download http://other.test/a.jar plugins",
                    "/ud download http://127.0.0.1/setup.EXE plugins",
                    "/ud download http://127.0.0.1/a.zip plugins");
            String out = s.output();
            assertTrue(out.contains("URL validation failed: Only http and https protocols are allowed."));
            // An underscore is not legal in a host name, so the URI parser reports no host for
            // bad_host.
            assertTrue(out.contains("URL validation failed: URL has no valid host."));
            assertTrue(out.contains("URL validation failed: Domain is blocked: cdn.blocked.test"));
            // The trailing newline pins the reported domain as "blocked.test". The host with a
            // trailing dot must be reported and blocked without the dot, and the subdomain above
            // is blocked too.
            assertTrue(out.contains("URL validation failed: Domain is blocked: blocked.test\n"));
            assertTrue(out.contains("URL validation failed: Domain is not in the allowed list: other.test"));
            // setup.EXE is expected to match the lower-case .exe entry and to be reported in lower
            // case.
            assertTrue(out.contains("URL validation failed: File extension is blocked: .exe"));
            assertTrue(out.contains("URL validation failed: File extension is not in the allowed list."));
        }
    }

    @Test
    void pathsAreRefusedByFragmentTraversalAndRoot() throws Exception {
        try (TestServer s = new TestServer(root)) {
            String url = web.url("/files/a.txt");
            // The three paths hit three different checks: a blocked fragment from paths.yml, a
            // parent step that leaves the root, and a name containing two dots, which is refused
            // by the traversal check after normalization.
            s.run("join Alex op",
                    "/ud download " + url + " world/region/x",
                    "/ud download " + url + " ../outside",
                    "/ud download " + url + " a..b");
            String out = s.output();
            assertTrue(out.contains("Path validation failed: Path contains a blocked fragment: 'world/region'."));
            assertTrue(out.contains("Path validation failed: Resolved path escapes the server root directory."));
            assertTrue(out.contains("Path validation failed: Path traversal detected after normalization."));
        }
    }

    @Test
    void sensitivePathNeedsAChecksumThatMatches() throws Exception {
        byte[] body = "PLUGIN".getBytes();
        // The correct digest is computed here from the same bytes the fixture serves, so the test
        // can both miss it and match it.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        web.serve("p.jar", body);
        try (TestServer s = new TestServer(root, "require-checksum-for-sensitive-paths: true")) {
            String url = web.url("/files/p.jar");
            // update counts as a sensitive path, so both download and queue are refused before any
            // request, which is why two replies are awaited.
            s.run("join Alex op", "/ud download " + url + " update", "/ud queue " + url + " update");
            s.await("[Alex] Error: A SHA-256 checksum is required for writes to sensitive paths.", 2);
            // A well-formed but non-matching checksum fails the download after fetching. It must
            // leave neither the target nor the temp file.
            s.run("/ud download " + url + " update p.jar " + "0".repeat(64));
            s.await("[Alex] ✘ Download failed: p.jar — Checksum mismatch. Expected: " + "0".repeat(64) + " | Actual: " + sha);
            assertFalse(Files.exists(root.resolve("plugins/update/p.jar")));
            assertFalse(Files.exists(root.resolve("fenbelia-temp/p.jar.fenbelia.tmp")));
            // Upper-case hex is accepted, because ChecksumService compares digests ignoring case.
            s.run("/ud download " + url + " update p.jar " + sha.toUpperCase());
            s.await("[Alex] ✔ Download complete: p.jar");
            assertArrayEquals(body, Files.readAllBytes(root.resolve("plugins/update/p.jar")));
        }
    }

    @Test
    void overwriteKeepsTheNewestBackups() throws Exception {
        // With retention 2 and four versions, each overwrite backs up the content it replaces: v1,
        // v2 and v3. The oldest backup is pruned, so v2 and v3 remain.
        try (TestServer s = new TestServer(root, "backup-retention-count: 2")) {
            for (int v = 1; v <= 4; v++) {
                web.serve("c.yml", "v" + v);
                s.run("console ud download " + web.url("/files/c.yml") + " plugins");
                // Waiting for the v-th completion ensures each version is downloaded before the
                // fixture serves the next one.
                s.await("Completed: ", v);
            }
            assertEquals("v4", Files.readString(root.resolve("plugins/c.yml")));
            try (Stream<Path> backups = Files.list(root.resolve("fenbelia-backups/c.yml"))) {
                Set<String> kept = backups.map(p -> {
                    try { return Files.readString(p); } catch (Exception e) { throw new IllegalStateException(e); }
                }).collect(Collectors.toSet());
                assertEquals(Set.of("v2", "v3"), kept);
            }
        }
    }

    @Test
    void unzipExtractsEntriesButSkipsZipSlip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inner/ok.txt"));
            out.write("OK".getBytes());
            // This entry's name climbs out of the target folder. Extracted from packs/one, it
            // would land at packs/escape.txt, which is exactly what is checked below.
            out.putNextEntry(new ZipEntry("../escape.txt"));
            out.write("BAD".getBytes());
        }
        web.serve("pack.zip", zip.toByteArray());
        try (TestServer s = new TestServer(root, "auto-unzip: true")) {
            s.run("console ud download " + web.url("/files/pack.zip") + " packs/one");
            s.await("Completed: ");
            assertEquals("OK", Files.readString(root.resolve("packs/one/inner/ok.txt")));
            assertFalse(Files.exists(root.resolve("packs/escape.txt")));
            assertTrue(s.output().contains("Skipping zip entry with path traversal: ../escape.txt"));
        }
    }

    @Test
    void partialTempFileIsResumedWithARangeRequest() throws Exception {
        byte[] body = new byte[100_000];
        // A fixed seed gives the same random body on every run, so the resumed result can be
        // compared byte for byte.
        new Random(1).nextBytes(body);
        web.serve("data.bin", body);
        try (TestServer s = new TestServer(root)) {
            Files.createDirectories(root.resolve("fenbelia-temp"));
            // The first 40,000 bytes are placed where the partial file is looked for. The test
            // expects exactly one request, asking for bytes=40000-, and the joined result must
            // equal the full body.
            Files.write(root.resolve("fenbelia-temp/data.bin.fenbelia.tmp"), Arrays.copyOf(body, 40_000));
            s.run("console ud download " + web.url("/files/data.bin") + " plugins");
            s.await("Completed: ");
            assertEquals(List.of("bytes=40000-"), web.ranges);
            assertArrayEquals(body, Files.readAllBytes(root.resolve("plugins/data.bin")));
        }
    }

    @Test
    void sizeLimitAndBlockedContentTypeFailTheDownload() throws Exception {
        // 1,500,000 bytes is 1,500,000 / 1024 / 1024 ≈ 1.43 MB, which is reported as "1.4 MB"
        // against the 1.0 MB limit. The page's Content-Type carries a charset yet is still matched
        // by the text/html entry, and the whole header is quoted in the error.
        web.serve("huge.bin", new byte[1_500_000]).serve("page.txt", "<html>").type("page.txt", "text/html; charset=utf-8");
        try (TestServer s = new TestServer(root, "max-file-size-mb: 1", "blocked-content-types: [text/html]")) {
            s.run("join Alex op", "/ud download " + web.url("/files/huge.bin") + " plugins",
                    "/ud download " + web.url("/files/page.txt") + " plugins");
            s.await("✘ Download failed: huge.bin — File size 1.4 MB exceeds limit of 1.0 MB");
            s.await("✘ Download failed: page.txt — Content-Type 'text/html; charset=utf-8' is blocked.");
            assertFalse(Files.exists(root.resolve("plugins/huge.bin")));
            assertFalse(Files.exists(root.resolve("plugins/page.txt")));
        }
    }

    @Test
    void aFailedAttemptIsRetried() throws Exception {
        web.serve("flaky.txt", "F").failOnce("flaky.txt").serve("cut.bin", new byte[50_000]).cutOnce("cut.bin");
        // One retry with no delay and resume off. flaky.txt answers 503 once and then succeeds.
        // cut.bin is cut once, so its retry must fetch all 50,000 bytes, which is 50,000 / 1024 ≈
        // 48.8 KB.
        try (TestServer s = new TestServer(root, "retry-count: 1", "retry-delay-seconds: 0", "allow-resume: false")) {
            s.run("join Alex op", "/ud download " + web.url("/files/flaky.txt") + " plugins");
            s.await("[Alex] ✔ Download complete: flaky.txt");
            assertTrue(s.output().contains("failed (attempt 1): HTTP 503"));
            s.run("/ud debug " + s.jobId("flaky.txt"));
            s.await("[Alex] Retries:  1");
            s.run("/ud download " + web.url("/files/cut.bin") + " plugins");
            s.await("[Alex] ✔ Download complete: cut.bin — 48.8 KB");
        }
    }

    @Test
    void redirectToAnotherHostFollowsThePolicy() throws Exception {
        web.serve("r.txt", "R");
        try (TestServer s = new TestServer(root)) {
            String url = web.url("/redirect/r.txt");
            s.run("join Alex op", "/ud download " + url + " plugins");
            // The redirect points to localhost, a different host from the one in the requested
            // URL, so the default policy refuses it.
            s.await("✘ Download failed: r.txt — Redirect to http://localhost:" + web.port()
                    + "/files/r.txt is not allowed by the redirect policy.");
            assertFalse(Files.exists(root.resolve("plugins/r.txt")));

            // Rewriting the config and reloading turns cross-host redirects on, after which the
            // same URL must succeed.
            s.write("plugins/FenbeLia/config.yml", "retry-count: 0\nallow-cross-domain-redirects: true");
            s.run("/ud reload", "/ud download " + url + " plugins");
            s.await("✔ Download complete: r.txt");
            assertEquals("R", Files.readString(root.resolve("plugins/r.txt")));
        }
    }
}
