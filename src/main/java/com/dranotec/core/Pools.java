package com.dranotec.core;

/**
 * Warms the object pools the engine uses most.
 */
public final class Pools {
    public static void init() {
        Point.obtain(0, 0).free();
    }
}
