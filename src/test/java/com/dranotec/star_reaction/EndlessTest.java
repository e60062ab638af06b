package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * An Endless run: the tutorial is skipped, a match scores, the time meter runs out and the win
 * panel keeps the best score in save.dat; a lower second run (Play again!) leaves it standing.
 */
class EndlessTest {
    @Test
    void outOfTimeKeepsTheBestScore() {
        GameDriver game = new GameDriver("first_run_done True\n");
        PowerDriver powers = new PowerDriver(game);
        powers.startLevel(GameMode.ENDLESS, null, null);
        game.click(ParboxPanel.getInstance().findChild("skip_tutorial_btn"));
        game.frames(60);
        assertEquals("True", Core.getSaveData().get("endless_tutorial_shown"));

        // The tutorial's first move: the red star at (5,4) moved left makes a match.
        PlayLevelTest.drag(game, 5, 4, 4, 4);
        assertTrue(game.until(() -> ParboxPanel.getInstance().scoreMeter.getTargetValue() > 0, 5));

        WinPanel win = runOutOfTime(game);
        int score = ParboxPanel.getInstance().scoreMeter.getTargetValue();
        assertEquals("Score: " + score, ((TextElement) win.findChild("text")).getText());
        assertEquals(String.valueOf(score), GameDriver.readUserFile("save.dat").get("endless"));

        // Play again: a new board is dealt, and a run that scores nothing keeps the best.
        assertTrue(game.until(() -> win.findChild("retry_btn").tint.alpha == 1, 5));
        game.click(win.findChild("retry_btn"));
        assertTrue(game.until(() -> game.inScene("SceneGameplay") && ParboxPanel.getInstance().scoreMeter.getTargetValue() == 0
            && Board.getInstance().isInitialSpawnDone() && Board.getInstance().isStable(), 15));
        assertNotNull(Board.getInstance().getTile(3, 3));
        WinPanel second = runOutOfTime(game);
        assertTrue(second != win);
        assertEquals("Score: 0", ((TextElement) second.findChild("text")).getText());
        assertEquals(String.valueOf(score), GameDriver.readUserFile("save.dat").get("endless"));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }

    /**
     * Lets the time meter run down from half a second and waits for the win panel's score.
     */
    private static WinPanel runOutOfTime(GameDriver game) {
        ParboxPanel.getInstance().timeMeter.setValue(0.5f);
        assertTrue(game.until(() -> winPanel() != null, 2));
        WinPanel win = winPanel();
        assertEquals("Out of time!", ((TextElement) win.findChild("text")).getText());
        assertTrue(game.until(() -> win.findChild("quip_text") != null, 5));
        game.frames(2);
        return win;
    }

    private static WinPanel winPanel() {
        for (Object o : Core.currentEntities.getEntities()) {
            if (o instanceof WinPanel) return (WinPanel) o;
        }
        return null;
    }
}
