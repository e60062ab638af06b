/*
 * Checks that F12 on the title screen saves a screenshot and shows a notice, and that Escape then
 * shuts the engine down exactly once. user.home points at a new temp directory before the driver
 * is built, so the directory listing finds only this run's files. Standard output is captured only
 * while the quit runs.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * On the title screen F12 writes a screenshot and says so, and Esc shuts the engine down.
 */
class ScreenshotAndQuitTest {
    @Test
    void f12TakesAScreenshotAndEscapeQuits() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        GameDriver game = new GameDriver("first_run_done True\n");
        assertTrue(game.until(() -> game.inScene("SceneTitle") && game.find("tsm") != null, 30));

        game.key("f12");
        File[] shots = home.listFiles((dir, name) -> name.startsWith("star_reaction_") && name.endsWith(".png"));
        // The temp home starts empty, so exactly one matching PNG means F12 wrote one file.
        assertEquals(1, shots.length);
        assertNotNull(game.find("screenshot_taken_text"));

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            game.key("escape");
            new StarReactionListener().dispose(); // the window's dispose follows the Quit
        } finally {
            // Restored in the finally block so a failing key press cannot leave System.out
            // pointing at the buffer for later tests.
            System.setOut(out);
        }
        assertTrue(log.toString().contains("Engine shut down."), log.toString());
        // One occurrence splits the log into two pieces, for example the text before it and the
        // line's newline after it; a second shutdown would give three.
        assertEquals(2, log.toString().split("Engine shut down.").length, "the engine shuts down once");
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
