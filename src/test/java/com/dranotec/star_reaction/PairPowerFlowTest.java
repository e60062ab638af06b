package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * A Deluxe pair power: in "Solar Flare" of Combo Basics, whose flags pre-charge red and orange,
 * the two switches give Solar Beam; its shot destroys the targeted violet star and heats the
 * orange star below it to red, counts one move and spends both colours' energy.
 */
class PairPowerFlowTest {
    @Test
    void solarBeamDestroysItsTargetAndHeatsTheNeighbour() {
        GameDriver game = new GameDriver("first_run_done True\n");
        PowerDriver powers = new PowerDriver(game);
        powers.startLevel(GameMode.DELUXE, "Combo Basics", "Solar Flare");
        Board board = Board.getInstance();
        SpecialBar bar = SpecialBar.getInstance();
        assertTrue(bar.isFull(5));
        assertTrue(bar.isFull(4));
        assertEquals("VIOLET", PowerDriver.tile(3, 6));
        assertEquals("ORANGE", PowerDriver.tile(3, 7));

        SpecialPower beam = powers.activate(5, 4);
        assertEquals("Solar Beam", beam.getName());
        assertEquals("Laser focuses on a target object,\ndestroying it and heating\nadjacent stars to red.",
            ((TextElement) bar.findChild("power_dialog").findChild("power_description_text")).getText());
        powers.fireAt(beam, 3, 6);
        assertEquals(null, PowerDriver.tile(3, 6));
        assertEquals("RED", PowerDriver.tile(3, 7));
        assertEquals(1, board.moveCount);
        assertFalse(bar.isFull(5));
        assertFalse(bar.isFull(4));
        assertTrue(PowerDriver.noPower());
        assertTrue(Achievements.findById(207).isComplete());
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
