package com.dranotec.core;

/**
 * Which of a constraint's two ends a correction applies to.
 */
public enum Side {
    NONE,
    FIRST,
    SECOND,
    BOTH
}
