package com.fenbelia;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * The stand-in server in a temporary folder with FenbeLia loaded from target/classes, as the
 * start loads it from plugins/, driven by console lines; everything it prints is kept.
 */
final class TestServer implements AutoCloseable {

    final Path root;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandInServer server;
    private FenbeLiaPlugin plugin;

    /** Starts with config.yml holding retry-count: 0 and the given lines. */
    TestServer(Path root, String... configLines) throws Exception {
        this.root = root;
        write("plugins/FenbeLia/config.yml", "retry-count: 0\n" + String.join("\n", configLines));
        start();
    }

    private void start() throws Exception {
        server = new StandInServer(root, new PrintStream(printed, true, StandardCharsets.UTF_8));
        plugin = (FenbeLiaPlugin) server.load(Path.of("target/classes"));
        server.enablePlugins();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    FenbeLiaPlugin plugin() { return plugin; }

    /** Takes the permission from everyone, ops too, as a permissions plug-in can. */
    @SuppressWarnings("unchecked")
    void deny(String permission) throws ReflectiveOperationException {
        Field defaults = StandInServer.class.getDeclaredField("permissionDefaults");
        defaults.setAccessible(true);
        ((Map<String, String>) defaults.get(server)).put(permission, "false");
    }

    TestServer run(String... lines) {
        for (String line : lines) server.line(line);
        return this;
    }

    String output() { return printed.toString(StandardCharsets.UTF_8); }

    /** Waits until the text has been printed {@code times} times. */
    String await(String text, int times) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            String out = output();
            if (out.split(Pattern.quote(text), -1).length > times) return out;
            sleep(20);
        }
        return fail("Never printed " + times + "x: " + text + "\n" + output());
    }

    String await(String text) { return await(text, 1); }

    /** The ID of the last download of this file that was started or queued. */
    String jobId(String filename) {
        Matcher m = Pattern.compile(Pattern.quote(filename) + " \\[([0-9A-F]{8})]").matcher(await(filename + " ["));
        String id = null;
        while (m.find()) id = m.group(1);
        return id;
    }

    void write(String relative, String content) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() { server.stop(); }
}
