package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * The pause menu of a Classic level: it holds the board while open, Return gives play back,
 * Retry starts the level again and Quit goes back to level select, each after its confirm. In
 * Endless, Retry reads Restart.
 */
class PauseMenuTest {
    /**
     * Opens a confirm from the menu by clicking one of its buttons and answers yes with Enter.
     */
    static void confirm(GameDriver game, float buttonY) {
        game.click(0, buttonY);
        assertTrue(game.until(() -> game.find("dialog") instanceof DialogYesNo, 5));
        game.frames(60);
        game.key("enter");
    }

    @Test
    void theMenuHoldsTheBoardAndRetriesAndQuits() {
        GameDriver game = new GameDriver("first_run_done True\n");
        new PowerDriver(game).startLevel(GameMode.CLASSIC, "Obstacle Course", "Rock Steady");
        Board first = Board.getInstance();

        // Esc opens the menu (buttons from the top: settings, retry, quit, return); a drag does nothing then.
        game.key("escape");
        assertTrue(game.until(() -> game.find("dialog_menu") instanceof DialogMenu, 2));
        game.frames(60);
        PlayLevelTest.drag(game, 3, 7, 4, 7);
        game.frames(30);
        assertEquals(0, first.moveCount);

        // Return closes it and the same drag (the blue star onto the empty cell at its right) is a move.
        game.click(0, 300);
        assertTrue(game.until(() -> game.find("dialog_menu") == null, 3));
        PlayLevelTest.drag(game, 3, 7, 4, 7);
        assertTrue(game.until(() -> first.moveCount == 1 && first.isStable(), 5));

        // F10 opens it again; Retry, confirmed, starts the level on a fresh board.
        game.key("f10");
        game.frames(60);
        confirm(game, -100);
        assertTrue(game.until(() -> game.inScene("SceneGameplay") && Board.getInstance() != first
            && Board.getInstance().isStable(), 20));
        assertNotSame(first, Board.getInstance());
        assertEquals(0, Board.getInstance().moveCount);

        // The panel's Menu button opens it; Quit, confirmed, goes back to level select.
        game.frames(180);
        game.click(ParboxPanel.getInstance().findChild("menu_btn"));
        assertTrue(game.until(() -> game.find("dialog_menu") instanceof DialogMenu, 2));
        game.frames(60);
        confirm(game, 100);
        assertTrue(game.until(() -> game.inScene("SceneLevelSelect"), 20));

        // In Endless the menu's second button reads Restart.
        GameState.mode = GameMode.ENDLESS;
        GameState.currentLevel = null;
        GameState.fadeInto(new GameplayScene());
        assertTrue(game.until(() -> game.inScene("SceneGameplay"), 10));
        game.frames(60 * 9);
        game.key("escape");
        assertTrue(game.until(() -> game.find("dialog_menu") instanceof DialogMenu, 2));
        game.frames(2);
        assertEquals("Restart", ((TextElement) PowerDriver.find(PowerDriver.find(game.find("dialog_menu"), "retry_btn"), "text")).getText());
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
