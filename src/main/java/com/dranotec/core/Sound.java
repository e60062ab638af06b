package com.dranotec.core;

/** STUB */
public final class Sound {
    public static void init() {}
    public static void close() {}
    public static void update(float dt) {}
}
