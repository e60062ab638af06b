package com.dranotec.core;

/**
 * What a tween does at its end: NONE stops, REPEAT starts over, REVERSE plays back and forth.
 */
public enum Interpolator {
    NONE,
    REPEAT,
    REVERSE
}
