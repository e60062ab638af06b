package com.dranotec.core;

/**
 * Whether a constraint's second end is a fixed point or another object.
 */
public enum AnchorType {
    POINT,
    OBJECT
}
