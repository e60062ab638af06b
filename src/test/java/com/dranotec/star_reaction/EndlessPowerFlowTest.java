package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

import org.junit.jupiter.api.Test;

/**
 * An Endless single-colour power: after the tutorial is skipped, blue energy from matches charges
 * the switch, and Polar Vortex aimed at the board's middle destroys the diamond of objects around
 * it; the move and the power's use are counted.
 */
class EndlessPowerFlowTest {
    @Test
    void polarVortexClearsItsArea() {
        GameDriver game = new GameDriver("first_run_done True\n");
        PowerDriver powers = new PowerDriver(game);
        powers.startLevel(GameMode.ENDLESS, null, null);
        game.click(ParboxPanel.getInstance().findChild("skip_tutorial_btn"));
        game.frames(120);
        Board board = Board.getInstance();
        assertNotNull(PowerDriver.tile(3, 3));

        // A match sends its colour's energy to the bar like this.
        SpecialBar bar = SpecialBar.getInstance();
        Event.dispatch(new Event(bar, EventType.GAME, "add_energy", new Object[] { 1, 1f }));
        game.frames(5);
        assertTrue(bar.isFull(1));

        SpecialPower vortex = powers.activate(1);
        assertEquals("Polar Vortex", vortex.getName());
        Object[] before = { board.getTile(3, 3), board.getTile(3, 1), board.getTile(1, 3), board.getTile(5, 3) };
        powers.fireAt(vortex, 3, 3);
        powers.closeSupportDialog();
        game.frames(60 * 4);
        // The objects that stood in the diamond are gone (the board has refilled since).
        assertTrue(before[0] != board.getTile(3, 3) && before[1] != board.getTile(3, 1));
        assertTrue(before[2] != board.getTile(1, 3) && before[3] != board.getTile(5, 3));
        assertEquals(1, board.moveCount);
        assertTrue(PowerDriver.noPower());
        assertTrue(Achievements.findById(229).isComplete());
        // The demo lets the first Endless power go free and says so once.
        assertEquals("True", Core.getSaveData().get("used_endless_power"));
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
