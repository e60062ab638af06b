package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Event;
import com.dranotec.core.EventType;

import org.junit.jupiter.api.Test;

/**
 * The board easter egg: with all six switches charged in Endless, pressing them in the order
 * "ROYGBVVBGYOR" is remembered in the save, scrolls the picture of dat/board_ee across the board,
 * and then gives the earlier board back and lets play go on.
 */
class BoardEasterEggTest {
    private static final String[] BUTTONS = { "red_btn", "orange_btn", "yellow_btn", "green_btn", "blue_btn", "violet_btn" };

    @Test
    void switchSequenceShowsThePictureAndGivesTheBoardBack() {
        GameDriver game = new GameDriver("first_run_done True\n");
        new PowerDriver(game).startLevel(GameMode.ENDLESS, null, null);
        game.click(ParboxPanel.getInstance().findChild("skip_tutorial_btn"));
        game.frames(120);
        Board board = Board.getInstance();
        SpecialBar bar = SpecialBar.getInstance();
        for (int slot = 0; slot < 6; slot++) Event.dispatch(new Event(bar, EventType.GAME, "add_energy", new Object[] { slot, 1f }));
        game.frames(5);
        Object[] before = new Object[64];
        for (int i = 0; i < 64; i++) before[i] = board.getTile(i % 8, i / 8);

        for (char c : "ROYGBVVBGYOR".toCharArray()) game.click(bar.findChild(BUTTONS["ROYGBV".indexOf(c)]));
        assertEquals("True", GameDriver.readUserFile("save.dat").get("board_ee_found"));
        // The MISC move counts the egg towards "Super Secret".
        assertEquals(1f, Achievements.findById(199).progress);

        // Window from column 8 of the picture: the first letter's violet stars, the second's blue.
        assertTrue(game.until(() -> Integer.valueOf(9).equals(board.get("index")), 5));
        assertNull(board.getTile(0, 0));
        assertEquals(PieceType.VIOLET, board.getTile(0, 2).getType());
        assertEquals(PieceType.BLUE, board.getTile(6, 1).getType());
        game.frames(1);
        assertSame(board, board.getTile(0, 2).getParent());

        // After 108 steps of 0.25 s the earlier board is back and the endless panel runs again.
        assertTrue(game.until(() -> board.getTile(0, 0) == before[0], 30));
        for (int i = 0; i < 64; i++) assertSame(before[i], board.getTile(i % 8, i / 8));
        assertFalse(ParboxPanel.getInstance().paused);
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
