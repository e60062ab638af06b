/*
 * Starts the game without a preset settings string. It waits up to 30 for the title menu, checks
 * that the splash ran and that the version label exists, then presses Enter and expects the mode
 * select menu.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * From Main: the splash, the title screen, and Enter opening mode select through the wipe.
 */
class TitleFlowTest {
    @Test
    void splashThenTitleThenEnterOpensModeSelect() {
        GameDriver game = new GameDriver();
        assertTrue(game.until(() -> game.inScene("SceneTitle") && game.find("tsm") != null, 30));
        assertTrue(SplashScreen.shown);
        assertNotNull(game.find("version"));

        game.key("enter");
        // The wipe into mode select is given up to 10 before the test fails.
        assertTrue(game.until(() -> game.inScene("SceneModeSelect"), 10));
        assertNotNull(game.find("msm"));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
