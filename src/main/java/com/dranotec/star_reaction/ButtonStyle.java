package com.dranotec.star_reaction;

import com.dranotec.core.Color;

/**
 * One visual state of a StateButton: its key, colour, label and the sounds played on rollover
 * and on press (either may be null).
 */
public final class ButtonStyle {
    public String key;
    public Color color;
    public String label;
    public String rolloverSound;
    public String pressSound;

    public ButtonStyle(String key, Color color, String label, String rolloverSound, String pressSound) {
        set(key, color, label, rolloverSound, pressSound);
    }

    /**
     * Redefines every part of the state.
     */
    public final void set(String key, Color color, String label, String rolloverSound, String pressSound) {
        this.key = key;
        this.color = color;
        this.label = label;
        this.rolloverSound = rolloverSound;
        this.pressSound = pressSound;
    }

    /**
     * Redefines the key, colour and label; the sounds stay.
     */
    public final void define(String key, Color color, String label) {
        set(key, color, label, rolloverSound, pressSound);
    }
}
