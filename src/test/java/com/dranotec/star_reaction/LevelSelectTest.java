package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.TextElement;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Classic from mode select with The Basics done and one Big Bangs level played: the sets and
 * levels that follow open one by one, a played level's panel shows its pars and best, and Enter on
 * a locked level or set starts nothing.
 */
class LevelSelectTest {
    @Test
    void setsAndLevelsOpenInTurnAndAPlayedLevelShowsItsBest() {
        GameDriver game = new GameDriver("first_run_done True\n");
        // The save a returning player has, written to save.dat on the next frame.
        for (String level : new String[] { "Match 'em", "Laser and Lightning", "Acid and Gatling", "Flare and Freeze" }) {
            Core.getSaveData().put("CLASSIC|The Basics|" + level, "4");
        }
        Core.getSaveData().put("CLASSIC|Big Bangs|Bombs Away", "5");
        Core.requestSave();
        game.toModeSelect();
        Entity menu = game.find("msm");
        game.click(menu.find("classic_btn"));
        assertTrue(game.until(() -> menu.find("current_panel") != null && menu.find("current_panel").transform.isIdle(), 5));
        game.click(menu.find("current_panel").find("classic_play_btn"));
        assertTrue(game.until(() -> game.inScene("SceneLevelSelect"), 10));
        game.frames(2);

        ArrayList sets = (ArrayList) Core.getCurrentScene().get("level_data");
        LevelSet basics = (LevelSet) sets.get(0), bigBangs = (LevelSet) sets.get(1), obstacles = (LevelSet) sets.get(2);
        assertEquals("Obstacle Course", obstacles.name);
        assertFalse(basics.locked);
        assertFalse(bigBangs.locked);
        assertTrue(obstacles.locked);
        assertEquals(5, bigBangs.getLevel(0).bestScore);
        assertEquals(CompletionStatus.SILVER, bigBangs.getLevel(0).status);
        assertEquals(CompletionStatus.INCOMPLETE, bigBangs.getLevel(1).status);
        assertEquals(CompletionStatus.LOCKED, bigBangs.getLevel(2).status);

        // Entering opens Big Bangs at its first open level; the played one is clicked.
        SelectWindow list = (SelectWindow) game.find("screen_contents").find("select_window");
        LevelButton played = null;
        for (Object o : list.levels) {
            if (((LevelButton) o).getName().equals("Bombs Away")) played = (LevelButton) o;
        }
        // The list scrolls to the selection before its rows hold still.
        assertTrue(game.until(() -> list.find("contents_obj").transform.isIdle(), 2));
        game.click(played);
        // A button's press fires once its press animation has run.
        assertTrue(game.until(() -> ((TextElement) game.find("level_panel").find("level_name_text")).getText().equals("Bombs Away"), 2));
        Entity panel = game.find("level_panel");
        assertEquals("4", ((TextElement) panel.find("par_gold_value_text")).getText());
        assertEquals("6", ((TextElement) panel.find("par_bronze_value_text")).getText());
        assertFalse(panel.find("best_text").hidden);
        assertEquals("5", ((TextElement) panel.find("best_value_text")).getText());

        // Enter on the panel of a locked level, or of a locked set, starts nothing.
        for (String name : new String[] { bigBangs.getLevel(2).name, obstacles.name }) {
            LevelButton locked = null;
            for (Object o : list.levels) {
                if (((LevelButton) o).getName().equals(name)) locked = (LevelButton) o;
            }
            game.click(locked);
            game.frames(60);
            game.key("enter");
            game.frames(120);
            assertTrue(game.inScene("SceneLevelSelect"), name);
        }
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
