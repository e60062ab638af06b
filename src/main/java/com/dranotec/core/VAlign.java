package com.dranotec.core;

/**
 * Vertical text alignment around the text's position.
 */
public enum VAlign {
    TOP,
    CENTER,
    BOTTOM
}
