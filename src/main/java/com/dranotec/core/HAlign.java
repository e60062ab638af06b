package com.dranotec.core;

/**
 * Horizontal text alignment around the text's position.
 */
public enum HAlign {
    LEFT,
    CENTER,
    RIGHT
}
