package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * Winning "Try it yourself!" of the last Big Bangs tutorial level ends the Classic tutorial: a
 * one-time dialog says so, the save keeps it and the level's best, and Deluxe's Play opens.
 */
class DeluxeUnlockTest {
    @Test
    void finishingSpireThenFireUnlocksDeluxe() {
        GameDriver game = new GameDriver("first_run_done True\n");
        PowerDriver powers = new PowerDriver(game);
        game.toModeSelect();
        GameState.mode = GameMode.CLASSIC;
        GameState.currentLevel = PlayLevelTest.level("Big Bangs", "Spire, then Fire").extraLevel;
        GameState.fadeInto(new GameplayScene());
        assertTrue(game.until(() -> game.inScene("SceneGameplay") && Board.getInstance().isStable(), 20));
        // The pieces fall into place.
        game.frames(180);

        // Column 4 reads violet, violet, green, violet, green, green upwards: swapping the middle
        // pair makes three of each; the Flare turns the green of yellow, yellow, green yellow.
        PlayLevelTest.drag(game, 4, 4, 4, 5);
        assertTrue(game.until(() -> Board.getInstance().moveCount == 1 && Board.getInstance().isStable(), 10));
        powers.fireAt(powers.activate(5), 3, 7);
        powers.closeSupportDialog();
        assertTrue(game.until(() -> game.find("dialog") instanceof DialogOk, 10));
        Entity dialog = game.find("dialog");
        assertEquals("Classic Mode tutorial complete!\nYou can now play Deluxe Mode!",
            ((TextElement) PowerDriver.find(dialog, "text")).getText());
        // The dialog's contents grow in for a second.
        game.frames(90);
        Entity2 save = GameDriver.readUserFile("save.dat");
        assertEquals("True", save.get("classic_tutorial_complete"));
        assertEquals("2", save.get("CLASSIC|Big Bangs|Spire, then Fire"));

        // Back at mode select, the Deluxe panel's Play button takes presses.
        game.click(PowerDriver.find(dialog, "ok_btn"));
        assertTrue(game.until(() -> game.find("dialog") == null, 5));
        game.click(PowerDriver.find(PlayLevelTest.findComplete(), "quit_btn"));
        assertTrue(game.until(() -> game.inScene("SceneLevelSelect"), 10));
        game.key("escape");
        assertTrue(game.until(() -> game.inScene("SceneModeSelect"), 10));
        Entity menu = game.find("msm");
        game.click(menu.find("deluxe_btn"));
        assertTrue(game.until(() -> menu.find("current_panel") != null && menu.find("current_panel").transform.isIdle(), 5));
        StateButton play = (StateButton) menu.find("current_panel").find("deluxe_play_btn");
        assertEquals("default", play.getCurrentState().key);
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
