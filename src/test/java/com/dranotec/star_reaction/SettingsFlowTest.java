/*
 * Toggles the hints setting twice from mode select. The first time Enter applies the change, and
 * both Core.settings and settings.dat read False. The second time Escape cancels, so memory goes
 * back to False and the file keeps the applied value. Buttons are looked up through the static
 * Core.currentEntities tree.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;

import org.junit.jupiter.api.Test;

/**
 * Settings from mode select: Apply writes settings.dat, Cancel restores what was there.
 */
class SettingsFlowTest {
    /**
     * Returns the direct child of "sm" when there is one, and otherwise looks for it inside the
     * "settings_gameplay" child.
     */
    private static Entity screenButton(String name) {
        return Core.currentEntities.find("sm").find(name) != null
            ? Core.currentEntities.find("sm").find(name)
            : ((Entity) Core.currentEntities.find("sm").find("settings_gameplay")).find(name);
    }

    @Test
    void applyWritesSettingsAndCancelRestores() {
        GameDriver game = new GameDriver("first_run_done True\n");
        game.toModeSelect();
        game.click(game.find("msm").find("settings_btn"));
        assertTrue(game.until(() -> game.inScene("SceneSettings"), 10));
        game.frames(30);

        assertEquals("True", Core.settings.get("game_hints"));
        game.click(screenButton("hints_btn"));
        game.frames(60);
        assertEquals("False", Core.settings.get("game_hints"));
        game.key("enter");
        assertTrue(game.until(() -> game.inScene("SceneModeSelect"), 10));
        // After Enter, the value written to the user's settings.dat matches the toggled in-memory
        // False.
        assertEquals("False", GameDriver.readUserFile("settings.dat").get("game_hints"));

        game.click(game.find("msm").find("settings_btn"));
        assertTrue(game.until(() -> game.inScene("SceneSettings"), 10));
        game.frames(30);
        game.click(screenButton("hints_btn"));
        game.frames(60);
        assertEquals("True", Core.settings.get("game_hints"));
        game.key("escape");
        assertTrue(game.until(() -> game.inScene("SceneModeSelect"), 10));
        // Cancel undoes the in-memory True from the second click, and the file still holds the
        // False written by the first Apply.
        assertEquals("False", Core.settings.get("game_hints"));
        assertEquals("False", GameDriver.readUserFile("settings.dat").get("game_hints"));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
