package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;

import org.junit.jupiter.api.Test;

/**
 * Counting up a level goes over par: the lose panel's Retry starts the level again.
 */
class LoseAndRetryTest {
    static LosePanel findLose() {
        for (Object o : Core.currentEntities.getEntities()) {
            if (o instanceof LosePanel) return (LosePanel) o;
        }
        return null;
    }

    @Test
    void countingUpLosesOverParAndRetryStartsAgain() {
        GameDriver game = new GameDriver("first_run_done True\n");
        new PowerDriver(game).startLevel(GameMode.CLASSIC, "Obstacle Course", "Rock Steady");

        Entity giveUp = ParboxPanel.getInstance().findChild("give_up_btn");
        assertNotNull(giveUp);
        game.click(giveUp);
        assertTrue(game.until(() -> game.find("dialog") instanceof DialogYesNo, 5));
        game.frames(60);
        game.key("enter");

        // Six stars at +2 moves each is 12 moves against a bronze par of 4.
        assertTrue(game.until(() -> findLose() != null, 30));
        assertTrue(Board.getInstance().moveCount > GameState.currentLevel.parBronze);
        // The panel waits, slides up, then shows its buttons.
        game.frames(300);
        game.click(findLose().findChild("retry_btn"));
        assertTrue(game.until(() -> game.inScene("SceneGameplay") && findLose() == null && Board.getInstance().isStable(), 20));
        assertEquals(0, Board.getInstance().moveCount);
        assertEquals(6, Board.getInstance().countColorTiles());
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
