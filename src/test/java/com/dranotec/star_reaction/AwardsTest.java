package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * Awards from mode select: the list and an award's panel, the Quintet secret (five presses show
 * "Gaia"), and stars destroyed in a move unlocking "Starlight" with its pop-up and saved progress.
 */
class AwardsTest {
    /**
     * Presses the list entry labelled with the award's name, as a click on it does.
     */
    private static void press(SelectWindow list, String award) {
        for (Object o : list.levels) {
            LevelButton b = (LevelButton) o;
            if (((TextElement) b.find("text")).getText().equals(award)) {
                b.handleEvent(new Event(b, EventType.GUI, "press"));
                return;
            }
        }
        throw new AssertionError("no entry " + award);
    }

    private static String panelTitle(GameDriver game) {
        return ((TextElement) game.find("award_panel").find("award_name_text")).getText();
    }

    @Test
    void listPanelSecretAndUnlock() {
        GameDriver game = new GameDriver("first_run_done True\n");
        game.toModeSelect();
        game.click(game.find("msm").find("achievements_btn"));
        assertTrue(game.until(() -> game.inScene("SceneLevelSelect"), 10));
        assertEquals(GameMode.AWARDS, GameState.mode);
        SelectWindow list = (SelectWindow) game.find("screen_contents").find("select_window");
        assertEquals(Achievements.getUnsavedAchievements().size(), list.levels.size());

        press(list, "Star Reaction 101");
        game.frames(2);
        assertEquals("Star Reaction 101", panelTitle(game));
        assertEquals("Progress: 0 / 7", ((TextElement) game.find("award_panel").find("progress_text")).getText());

        for (int i = 0; i < 5; i++) press(list, "Quintet");
        game.frames(2);
        assertEquals("Gaia", panelTitle(game));
        assertEquals("True", Core.getSaveData().get("quintet_ee_found"));
        assertEquals(1f, Achievements.findById(199).progress);

        // A swap that destroys 100 stars completes "Starlight" (id 54).
        Move swap = new Move(ActionType.STAR_SWAP);
        swap.starsDestroyed = 100;
        Move.push(swap);
        assertTrue(Achievements.findById(54).isComplete());
        assertEquals("100.0", Core.getSaveData().get("achievement_54"));
        Entity popup = game.find("ach_message");
        assertNotNull(popup);
        assertEquals("Starlight", ((TextElement) popup.find("text")).getText());
        assertTrue(game.until(() -> game.find("ach_message") == null, 6));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
