package org.brisaTor.aceTeams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import console.Console;

/**
 * The plugin as the console of stubs/ loads it, in a server folder of a test's own; run() returns what a line printed.
 */
final class TestServer {
    private final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;

    /** Starts the server with the jar's config.yml, each pair of replacements applied to it ("from", "to", ...). */
    TestServer(Path folder, String... replacements) throws Exception {
        this.folder = folder;
        String config;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Pairs apply in order, each to the result of the ones before, and replace every
        // occurrence. A "from" that is absent fails at once instead of letting a test run on the
        // unchanged config.
        for (int i = 0; i < replacements.length; i += 2) {
            if (!config.contains(replacements[i])) {
                throw new IllegalArgumentException("config.yml has no " + replacements[i]);
            }
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(folder.resolve("plugins/AceTeams"));
        Files.writeString(configFile(), config);
        start();
    }

    Path configFile() {
        return folder.resolve("plugins/AceTeams/config.yml");
    }

    void start() throws Exception {
        // Each start makes a fresh Console but keeps the same buffer, so the offsets that run
        // takes stay valid across restart.
        console = new Console(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        console.start();
    }

    /** Plays the lines and returns what they printed. */
    String run(String... lines) throws InterruptedException {
        // Only text printed after this offset is returned. For example, 120 chars before and 150
        // after gives the last 30.
        int from = output.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) {
            console.run(line);
        }
        return output.toString(StandardCharsets.UTF_8).substring(from);
    }

    void stop() throws InterruptedException {
        console.stop();
    }

    /** Stops the plugin and starts it again on the same folder; players must join again. */
    void restart() throws Exception {
        stop();
        start();
    }

    /**
     * Unlike the constructor, this does not check that "from" occurs.
     */
    static void replaceInConfig(Path file, String from, String to) throws IOException {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    /** Fails unless the output holds each expected text. */
    static void assertPrinted(String output, String... expected) {
        for (String text : expected) {
            if (!output.contains(text)) {
                throw new AssertionError("expected \"" + text + "\" in:\n" + output);
            }
        }
    }

    /** Fails if the output holds any of the texts. */
    static void assertNotPrinted(String output, String... unexpected) {
        for (String text : unexpected) {
            if (output.contains(text)) {
                throw new AssertionError("did not expect \"" + text + "\" in:\n" + output);
            }
        }
    }
}
