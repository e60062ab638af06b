package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Entity;
import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * The Star Shop, which nothing opens in this edition, started directly as the full edition's mode
 * select does: the products of dat/p_data are listed unbought (the desktop store owns nothing),
 * and "Get it!" is disabled where the required product is not owned.
 */
class ShopTest {
    private static String purchaseState(GameDriver game) {
        return ((StateButton) game.find("award_panel").find("purchase_btn")).getCurrentState().key;
    }

    @Test
    void listsProductsAndLocksThoseThatNeedAnother() {
        GameDriver game = new GameDriver("first_run_done True\n");
        game.toModeSelect();
        GameState.fadeInto(new ShopScene());
        assertTrue(game.until(() -> game.inScene("SceneShop"), 10));
        game.frames(2);
        SelectWindow list = (SelectWindow) game.find("screen_contents").find("select_window");
        assertEquals(5, list.levels.size());
        for (Object o : list.levels) {
            assertFalse(((LevelButton) o).isEarned());
        }

        // The first product is selected on entry; it needs nothing, so it can be bought.
        Entity panel = game.find("award_panel");
        assertEquals("Full Game", ((TextElement) panel.find("award_name_text")).getText());
        assertEquals("default", purchaseState(game));

        list.selectLevel("com.dranotec.star_reaction.deluxe3060", true);
        game.frames(2);
        assertEquals("Deluxe Levels 31-60", ((TextElement) game.find("award_panel").find("award_name_text")).getText());
        assertEquals("disabled", purchaseState(game));

        game.key("escape");
        assertTrue(game.until(() -> game.inScene("SceneModeSelect"), 10));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
