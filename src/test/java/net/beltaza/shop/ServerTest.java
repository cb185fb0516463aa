/*
 * Base class of the server tests: a test writes its files into a fresh data folder, starts a
 * StandInServer on it, feeds it input lines through run and checks the printed lines with
 * assertHas and assertHasNot. Tests that restart replace the server field, and stopServer stops
 * whichever server is current after each test.
 */
package net.beltaza.shop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.beltaza.shop.host.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin on the stand-in server in a fresh folder; tests drive it with input lines. */
abstract class ServerTest {

    static {
        // Runs once when the class loads, before any test starts a server.
        StandInServer.printing(false);
    }

    /**
     * JUnit makes a new temporary folder for each test, so tests share no data; the server is
     * started on this folder and the plugin's files sit under plugins/SKShop.
     */
    @TempDir
    Path folder;
    StandInServer server;

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** The plugin's data folder. */
    Path data() {
        return folder.resolve("plugins/SKShop");
    }

    /** Writes files into the data folder (pairs of relative path and content), then starts the server. */
    StandInServer start(String... files) {
        try {
            // files must come in pairs; an odd count reads past the end of the array and throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i += 2) {
                Path file = data().resolve(files[i]);
                // Creates folders such as categories/ so that nested paths can be written.
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[i + 1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The files are in place before the start, so the plugin reads them while it loads.
        server = StandInServer.start(folder.toFile());
        return server;
    }

    /** A default resource with replacements applied (pairs of old and new text). */
    static String resource(String name, String... replacements) {
        // getResourceAsStream gives null for a name that is not on the class path, which ends in a
        // NullPointerException at readAllBytes.
        try (InputStream in = ServerTest.class.getClassLoader().getResourceAsStream(name)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < replacements.length; i += 2) {
                // Fails when the old text is absent, so a changed default cannot silently leave
                // the replacement undone; for example, "cooldown-millis: 300" must be in
                // settings.yml before it can become 0.
                assertTrue(text.contains(replacements[i]), name + " has no " + replacements[i]);
                text = text.replace(replacements[i], replacements[i + 1]);
            }
            return text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The lines of a run. */
    List<String> run(String... lines) {
        return server.run(lines);
    }

    /** Asserts that some line contains the text. */
    static void assertHas(List<String> lines, String text) {
        // Matches a substring of any one line, regardless of the order the lines were printed in.
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), "no line with '" + text + "' in " + lines);
    }

    /** Asserts that no line contains the text. */
    static void assertHasNot(List<String> lines, String text) {
        assertTrue(lines.stream().noneMatch(line -> line.contains(text)), "a line with '" + text + "' in " + lines);
    }
}
