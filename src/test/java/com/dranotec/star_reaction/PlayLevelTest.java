package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.InputManager2;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * A Classic level played with the mouse to a gold medal; its best score is kept in save.dat and
 * comes back with the level sets.
 */
class PlayLevelTest {
    static Level level(String set, String name) {
        for (Object o : GameState.loadLevelSets(GameMode.CLASSIC)) {
            LevelSet s = (LevelSet) o;
            if (!s.name.equals(set)) continue;
            for (int i = 0; i < s.getLevelCount(); i++) {
                if (s.getLevel(i).name.equals(name)) {
                    GameState.levelSet = s;
                    return s.getLevel(i);
                }
            }
        }
        throw new AssertionError("no level " + name);
    }

    /**
     * The world centre of a cell, as the board maps the pointer to cells.
     */
    static float[] cell(int x, int y) {
        Board b = Board.getInstance();
        return new float[] { b.position.getX() - b.pivot.getX() + x * 118 + 59, b.position.getY() - b.pivot.getY() + y * 118 + 59 };
    }

    /**
     * Drags the piece in one cell into another, as a player does.
     */
    static void drag(GameDriver game, int fromX, int fromY, int toX, int toY) {
        float[] a = cell(fromX, fromY);
        float[] b = cell(toX, toY);
        int ax = Math.round(a[0] + 960), ay = Math.round(a[1] + 540);
        int bx = Math.round(b[0] + 960), by = Math.round(b[1] + 540);
        InputManager2.moveMouse(ax, ay);
        game.frames(2);
        InputManager2.pressMouseButton(ax, ay, 'l');
        game.frames(2);
        for (int i = 1; i <= 6; i++) {
            InputManager2.dragMouse(ax + (bx - ax) * i / 6, ay + (by - ay) * i / 6);
            game.frames(1);
        }
        InputManager2.releaseMouseButton(bx, by, 'l');
        game.frames(2);
    }

    @Test
    void aLevelWonInOneMoveEarnsGoldAndKeepsItsBest() {
        GameDriver game = new GameDriver("first_run_done True\n");
        game.toModeSelect();
        GameState.mode = GameMode.CLASSIC;
        GameState.currentLevel = level("Obstacle Course", "Rock Steady");
        GameState.fadeInto(new GameplayScene());
        assertTrue(game.until(() -> game.inScene("SceneGameplay") && Board.getInstance().isStable()
            && Board.getInstance().position.isIdle(), 20));
        // The pieces fall into place.
        game.frames(180);

        // Dropping the blue star at (1,6) onto the empty cell at its right lets two reds fall
        // onto the third, then the three blues meet on the bottom row.
        drag(game, 1, 6, 2, 6);
        assertTrue(game.until(() -> Board.getInstance().moveCount == 1 && Board.getInstance().countColorTiles() == 0, 20));
        assertTrue(game.until(() -> findComplete() != null, 20));
        assertTrue(game.until(() -> Core.getSaveData().has("CLASSIC|Obstacle Course|Rock Steady"), 20));
        game.frames(2);

        assertEquals("1", GameDriver.readUserFile("save.dat").get("CLASSIC|Obstacle Course|Rock Steady"));
        assertEquals(1, level("Obstacle Course", "Rock Steady").bestScore);
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }

    static LevelCompleteScreen findComplete() {
        for (Object o : Core.currentEntities.getEntities()) {
            if (o instanceof LevelCompleteScreen) return (LevelCompleteScreen) o;
        }
        return null;
    }
}
