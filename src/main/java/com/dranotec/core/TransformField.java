package com.dranotec.core;

/**
 * The parts of an entity's transform whose cached world values can go stale.
 */
public enum TransformField {
    LOCATION,
    ROTATION,
    SCALE
}
