package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * An Endless run: the tutorial is skipped, a match scores, the time meter runs out and the win
 * panel keeps the best score in save.dat; a lower second run (Play again!) leaves it standing. A
 * third run plays on past the first forced bomb with the rocks held at their cap.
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
        assertTrue(ParboxPanel.getInstance().scoreMeter.findChild("digit6").isVisible());

        WinPanel win = runOutOfTime(game);
        int score = ParboxPanel.getInstance().scoreMeter.getTargetValue();
        assertEquals("Score: " + score, ((TextElement) win.findChild("text")).getText());
        assertEquals(String.valueOf(score), GameDriver.readUserFile("save.dat").get("endless"));

        // Play again: a new board is dealt, and a run that scores nothing keeps the best.
        playAgain(game, win);
        WinPanel second = runOutOfTime(game);
        assertTrue(second != win);
        assertEquals("Score: 0", ((TextElement) second.findChild("text")).getText());
        assertEquals(String.valueOf(score), GameDriver.readUserFile("save.dat").get("endless"));

        // Play again, on past move 15, where the first bomb is forced. Refill holds the rocks (its
        // type 6) at its cap: 5 on the new board, 8 in play.
        playAgain(game, second);
        game.frames(60 * 9);
        Board board = Board.getInstance();
        assertTrue(board.countRocks() <= 5, "rocks: " + board.countRocks());
        while (board.moveCount < 18) {
            assertTrue(game.until(() -> board.isStable() && !board.isBusy(), 10));
            game.frames(60);
            ParboxPanel.getInstance().timeMeter.setValue(120);
            int[] swap = matchingSwap(board);
            final int moves = board.moveCount;
            PlayLevelTest.drag(game, swap[0], swap[1], swap[2], swap[3]);
            assertTrue(game.until(() -> board.moveCount > moves && board.isStable() && !board.isBusy(), 10));
            assertTrue(board.countRocks() <= 8, "rocks: " + board.countRocks());
        }
        assertEquals(1, board.countBombs());
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }

    /**
     * Presses Play again on the win panel and waits for the new board.
     */
    private static void playAgain(GameDriver game, WinPanel win) {
        assertTrue(game.until(() -> win.findChild("retry_btn").tint.alpha == 1, 5));
        game.click(win.findChild("retry_btn"));
        assertTrue(game.until(() -> game.inScene("SceneGameplay") && ParboxPanel.getInstance().scoreMeter.getTargetValue() == 0
            && Board.getInstance().isInitialSpawnDone() && Board.getInstance().isStable(), 15));
        assertNotNull(Board.getInstance().getTile(3, 3));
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

    /**
     * Finds two neighbouring stars whose swap makes a group, tried as a dropped star tries its
     * swap (BoardObject's mouseup): placed, judged by findGroups and put back. {x, y, x2, y2}.
     */
    private static int[] matchingSwap(Board board) {
        boolean changed = board.boardChanged;
        for (int y = 0; y < Board.boardHeight; y++) {
            for (int x = 0; x < Board.boardWidth; x++) {
                for (int[] to : new int[][] { { x + 1, y }, { x, y + 1 } }) {
                    BoardObject a = board.getTile(x, y);
                    BoardObject b = to[0] < Board.boardWidth && to[1] < Board.boardHeight ? board.getTile(to[0], to[1]) : null;
                    if (!(a instanceof Star) || !(b instanceof Star) || a.type == b.type) continue;
                    board.placeTile(b, x, y);
                    board.placeTile(a, to[0], to[1]);
                    boolean match = board.findGroups().size() > 0;
                    board.placeTile(a, x, y);
                    board.placeTile(b, to[0], to[1]);
                    board.boardChanged = changed;
                    if (match) return new int[] { x, y, to[0], to[1] };
                }
            }
        }
        throw new AssertionError("no swap makes a match");
    }

    private static WinPanel winPanel() {
        for (Object o : Core.currentEntities.getEntities()) {
            if (o instanceof WinPanel) return (WinPanel) o;
        }
        return null;
    }
}
