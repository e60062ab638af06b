package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Entity;
import com.dranotec.core.InputManager2;
import com.dranotec.core.TextElement;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Bombs in Classic "Ticking Away/Triple Threat": a bomb left to count down explodes and the level
 * is lost; on Retry, a double press opens the bomb, tracing its wires with the left mouse held
 * defuses it, the bomb clears its neighbours and play goes on.
 */
class BombDefuseTest {
    @Test
    void aBombTimesOutThenOnRetryIsDefused() {
        GameDriver game = new GameDriver("first_run_done True\n");
        new PowerDriver(game).startLevel(GameMode.CLASSIC, "Ticking Away", "Triple Threat");
        Board board = Board.getInstance();
        assertEquals("BOMB3", PowerDriver.tile(6, 7));

        // Four swaps that match nothing: a BOMB3 counts down four turns, one under the bronze par of 5.
        for (int i = 0; i < 4; i++) {
            PlayLevelTest.drag(game, 2, 7, 3, 7);
            final int moves = i + 1;
            assertTrue(game.until(() -> board.moveCount == moves && board.isStable(), 5));
            game.frames(90);
        }
        assertTrue(game.until(() -> board.hasComponent("CBombExplosion"), 3));
        assertTrue(game.until(() -> LoseAndRetryTest.findLose() != null, 12));
        assertEquals("Game over!", ((TextElement) LoseAndRetryTest.findLose().findChild("text")).getText());
        game.frames(300);
        game.click(LoseAndRetryTest.findLose().findChild("retry_btn"));
        assertTrue(game.until(() -> game.inScene("SceneGameplay") && LoseAndRetryTest.findLose() == null
            && Board.getInstance() != board && Board.getInstance().isStable(), 20));
        game.frames(240);

        // A double press opens the bomb; its seven wires are enabled from the last one down.
        Board again = Board.getInstance();
        Bomb bomb = (Bomb) again.getTile(6, 7);
        game.click(bomb);
        game.click(bomb);
        assertTrue(bomb.isInPlay());
        assertTrue(game.until(() -> game.find("helper") != null && !bomb.isDefusing(), 5));
        Entity puzzle = PowerDriver.find(bomb, "bombpuzzle");
        for (int i = 6; i >= 0; i--) {
            assertTrue(game.until(() -> game.find("helper") != null, 3));
            trace(game, puzzle.findChild("wire" + i));
            game.frames(10);
        }

        // The bomb zooms out, flies back to its cell and clears it and its neighbours; play goes on.
        assertTrue(game.until(() -> again.getTile(6, 7) == null && again.isStable(), 8));
        game.frames(60);
        assertEquals(1, again.moveCount);
        assertNull(game.find("bomb_bg"));
        assertEquals(5, again.countColorTiles());
        assertNull(LoseAndRetryTest.findLose());
        assertTrue(game.inScene("SceneGameplay"));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }

    /**
     * Holds the left mouse on the wire's helper (its start) and drags along the segments to the
     * other end.
     */
    private static void trace(GameDriver game, Entity wire) {
        ArrayList<float[]> points = new ArrayList<>();
        for (Entity c : wire.getChildren()) {
            if (c.name.equals("segment")) points.add(c.position.getAbsolute());
        }
        float[] start = game.find("helper").position.getAbsolute();
        float[] first = points.get(0), last = points.get(points.size() - 1);
        if (dist(start, last) < dist(start, first)) java.util.Collections.reverse(points);
        InputManager2.moveMouse(sx(start[0]), sy(start[1]));
        InputManager2.pressMouseButton(sx(start[0]), sy(start[1]), 'l');
        game.frames(1);
        for (float[] p : points) {
            InputManager2.dragMouse(sx(p[0]), sy(p[1]));
            game.frames(1);
        }
        float[] end = points.get(points.size() - 1);
        InputManager2.releaseMouseButton(sx(end[0]), sy(end[1]), 'l');
        game.frames(2);
    }

    private static float dist(float[] a, float[] b) {
        return (float) Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    private static int sx(float worldX) {
        return Math.round(worldX + 960);
    }

    private static int sy(float worldY) {
        return Math.round(worldY + 540);
    }
}
