package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Entity2;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A new user's first visit to mode select: welcome, the colour-blind question and the tour
 * question, answered with the keyboard; the answers land in settings.dat.
 */
class FirstRunTest {
    @Test
    void answersAreWrittenToSettings() throws Exception {
        GameDriver game = new GameDriver();
        assertTrue(game.until(() -> game.inScene("SceneTitle") && game.find("tsm") != null, 30));
        game.key("enter");
        assertTrue(game.until(() -> game.inScene("SceneModeSelect"), 10));
        assertEquals("False", Core.settings.get("first_run_done"));
        assertTrue(game.until(() -> game.find("dialog") instanceof DialogOk, 5));

        // OK every message; Yes to the first question (colour-blind), No to the second (tour).
        int questions = 0;
        for (int step = 0; step < 12 && game.find("dialog") != null; step++) {
            game.frames(60);
            if (game.find("dialog") instanceof DialogYesNo) {
                game.key(questions++ == 0 ? "enter" : "escape");
            } else {
                game.key("enter");
            }
            game.frames(60);
        }
        assertEquals(2, questions);
        assertEquals("True", Core.settings.get("first_run_done"));

        Entity2 saved = Entity2.parse(new String(Files.readAllBytes(new File("settings.dat").toPath()), "UTF-8"));
        assertEquals("True", saved.get("colorblind_mode"));
        assertEquals("True", saved.get("first_run_done"));
        assertNotNull(game.find("msm"));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
