package com.dranotec.core;

/**
 * How a constraint holds its rest length: PUSH keeps at least, PULL at most, EXACT both.
 */
public enum PullMode {
    PUSH,
    PULL,
    EXACT
}
