/*
 * Drives the level editor through a headless game. A level set is created and named in the
 * editor's panel, and a level is built by clicking board cells and then saved. The set is loaded
 * back from custom/ and checked field by field. A second level, whose name extends the first's, is
 * then saved, both levels get scores in save data, and deleting the first level must remove only
 * its own key. The helpers type and cell turn text and board coordinates into input on the running
 * game, and each step waits for a scene or state change through GameDriver.until.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.InputHandler;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The level editor, which this edition's Custom > Create leaves disabled, started directly as
 * ModeSelectMenu starts it: a level set made and renamed in the editor's panel, a level built on
 * the board and saved, comes back from custom/ with its level.
 */
class LevelEditorTest {
    /**
     * Clicks the input, sends twenty backspace characters and then the text through a new
     * InputHandler, and presses Enter to finish the entry.
     */
    private static void type(GameDriver game, Entity input, String text) {
        game.click(input);
        InputHandler keys = new InputHandler();
        for (int i = 0; i < 20; i++) keys.keyTyped('\b');
        for (char c : text.toCharArray()) keys.keyTyped(c);
        game.key("enter");
    }

    /**
     * Finds the board button whose x and y values equal the given column and row, comparing as
     * Integer so that a missing value never matches; if there is no such button, the test fails.
     */
    private static Entity cell(int x, int y) {
        for (Entity e : Board.getInstance().getChildren()) {
            if (e.name.startsWith("board_btn") && Integer.valueOf(x).equals(e.get("x")) && Integer.valueOf(y).equals(e.get("y"))) return e;
        }
        throw new AssertionError("no board button " + x + "," + y);
    }

    @Test
    void aSavedLevelSetComesBackFromCustomWithItsLevel() {
        // Empties custom/ so that the set loaded later can only be the one made here; listFiles
        // gives null when the folder does not exist, hence the check.
        File[] old = new File("custom").listFiles();
        if (old != null) for (File f : old) f.delete();
        Core.checkUpdates = false;
        // first_run_done True skips the first-run dialogs that would otherwise cover mode select.
        GameDriver game = new GameDriver("first_run_done True\n");
        game.toModeSelect();
        // What ModeSelectMenu does for Create.
        GameState.instructionsShown = true;
        GameState.mode = GameMode.CUSTOM;
        GameState.fadeInto(new LevelSelectScene());
        assertTrue(game.until(() -> game.inScene("SceneLevelSelect"), 10));
        SelectWindow list = (SelectWindow) game.find("screen_contents").find("select_window");

        list.selectLevel("Create new level set", true);
        game.frames(2);
        Entity panel = game.find("edit_level_set_panel");
        assertNotNull(panel);
        type(game, panel.find("name_input_text"), "Test Set");
        // A button's press fires once its press animation has run.
        game.click(panel.find("ok_btn"));
        assertTrue(game.until(() -> GameState.levelSet.name.equals("Test Set"), 2));

        list.selectLevel("Test Set|Add level", true);
        assertTrue(game.until(() -> game.inScene("SceneLevelEdit"), 10));
        Entity screen = game.find("screen_contents");
        type(game, screen.find("level_name_input_text"), "Red Line");
        game.click(screen.find("gold_increase_btn"));
        // Red, red, yellow, red along the bottom row: no match, nothing floating.
        game.click(cell(0, 7));
        game.click(cell(1, 7));
        game.click(cell(3, 7));
        // Switches the piece colour, so only cell (2,7) gets yellow, which is the column the loop
        // below finds.
        game.click(screen.find("yellow_btn"));
        game.click(cell(2, 7));
        game.click(screen.find("save_btn"));
        assertTrue(game.until(() -> game.inScene("SceneLevelSelect"), 10));

        assertTrue(new File("custom/Test Set.dat").isFile());
        LevelSet saved = null;
        for (Object o : GameState.loadLevelSets(GameMode.CUSTOM)) {
            if (((LevelSet) o).name.equals("Test Set")) saved = (LevelSet) o;
        }
        assertNotNull(saved);
        assertEquals(Category.TUTORIAL, saved.category);
        assertEquals(1, saved.getLevelCount());
        Level level = saved.getLevel(0);
        assertEquals("Red Line", level.name);
        assertEquals(2, level.parGold);
        ArrayList data = level.levelData;
        // Four clicked cells give four Ranking entries, each on row 7.
        assertEquals(4, data.size());
        int yellow = 0;
        for (Object o : data) {
            Ranking r = (Ranking) o;
            assertEquals(7, r.row);
            if (r.pieceType == PieceType.YELLOW.getValue()) yellow = r.column;
        }
        assertEquals(2, yellow);

        // A second level whose name begins with the first's keeps its score when the first is deleted.
        list = (SelectWindow) game.find("screen_contents").find("select_window");
        list.selectLevel("Test Set|Add level", true);
        assertTrue(game.until(() -> game.inScene("SceneLevelEdit"), 10));
        type(game, game.find("screen_contents").find("level_name_input_text"), "Red Line 2");
        game.click(cell(0, 7));
        game.click(game.find("screen_contents").find("save_btn"));
        assertTrue(game.until(() -> game.inScene("SceneLevelSelect"), 10));
        Core.getSaveData().put("CUSTOM|Test Set|Red Line", "2");
        Core.getSaveData().put("CUSTOM|Test Set|Red Line 2", "3");
        list = (SelectWindow) game.find("screen_contents").find("select_window");
        list.selectLevel("Test Set|Red Line", true);
        game.frames(60);
        game.click(game.find("level_panel").find("delete_btn"));
        // Delete asks first; Enter, after a second's wait, answers yes.
        assertTrue(game.until(() -> game.find("dialog") instanceof DialogYesNo, 2));
        game.frames(60);
        game.key("enter");
        assertTrue(game.until(() -> !Core.getSaveData().has("CUSTOM|Test Set|Red Line"), 2));
        assertEquals("3", Core.getSaveData().get("CUSTOM|Test Set|Red Line 2"));
        // Other test classes share the working directory.
        new File("custom/Test Set.dat").delete();
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
