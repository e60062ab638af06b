package com.dranotec.core;

/** STUB */
public final class Display {
    public static float scale = 1;
    public static void init() {}
    public static void close() {}
    public static void apply() {}
    public static void refresh() {}
    public static void setTitle(String t) {}
    public static int getWidth() { return 960; }
    public static int getHeight() { return 540; }
    public static boolean isFullscreen() { return false; }
    public static void setMode(int w, int h, boolean f) {}
    public static String getName() { return "star_reaction"; }
}
