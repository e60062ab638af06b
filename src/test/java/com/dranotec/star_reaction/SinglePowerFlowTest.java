package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.TextElement;

import org.junit.jupiter.api.Test;

/**
 * The single-colour powers of Classic Mode: in the tutorial level "Flare and Freeze", whose flags
 * pre-charge red and blue, Flare turns the yellow star orange and Freeze the green star blue; each
 * shot completes a match, counts one move and spends the colour's energy.
 */
class SinglePowerFlowTest {
    @Test
    void flareAndFreezeChangeTheirStars() {
        GameDriver game = new GameDriver("first_run_done True\n");
        PowerDriver powers = new PowerDriver(game);
        powers.startLevel(GameMode.CLASSIC, "The Basics", "Flare and Freeze");
        Board board = Board.getInstance();
        SpecialBar bar = SpecialBar.getInstance();
        assertTrue(bar.isFull(5));
        assertTrue(bar.isFull(1));
        assertEquals("YELLOW", PowerDriver.tile(2, 7));
        assertEquals("GREEN", PowerDriver.tile(7, 7));

        SpecialPower flare = powers.activate(5);
        assertNotNull(flare);
        assertEquals("Flare", flare.getName());
        assertEquals("Flames sear a target star,\nshifting it up one color.",
            ((TextElement) bar.findChild("power_dialog").findChild("power_description_text")).getText());
        powers.fireAt(flare, 2, 7);
        // Orange, orange and the seared star make a match.
        assertEquals(null, PowerDriver.tile(2, 7));
        assertEquals(null, PowerDriver.tile(0, 7));
        assertEquals(1, board.moveCount);
        assertFalse(bar.isFull(5));
        assertTrue(PowerDriver.noPower());
        assertTrue(Achievements.findById(201).isComplete());
        powers.closeSupportDialog();

        // The tutorial's "...and Freeze" hint waits for its button.
        game.click(PowerDriver.find(board.activeTutorial, "continue_btn"));
        game.frames(90);
        SpecialPower freeze = powers.activate(1);
        assertEquals("Freeze", freeze.getName());
        powers.fireAt(freeze, 7, 7);
        // Blue, blue and the frozen star make a match.
        assertEquals(2, board.moveCount);
        assertFalse(bar.isActivated(1));
        assertTrue(PowerDriver.noPower());
        assertTrue(Achievements.findById(205).isComplete());
        assertTrue(game.errors.critical.isEmpty(), game.errors.critical.toString());
    }
}
