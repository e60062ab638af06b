package com.dranotec.core;

/**
 * What the collision manager does with an overlap: NONE only reports it, RESOLVE also separates the pair.
 */
public enum CollisionResponse {
    NONE,
    RESOLVE
}
