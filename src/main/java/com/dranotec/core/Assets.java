package com.dranotec.core;

import java.util.ArrayList;

/** STUB: replaced by the real loader. */
public final class Assets {
    public static void init() {}
    public static void update() {}
    public static void restore() {}
    public static Assets load(String key) { return new Assets(); }
    public static Assets load(String key, FileLocation location) { return new Assets(); }
    public static Assets get(String key) { return load(key); }
    public static void unload(String key) {}
    public static void remove(String key) {}
    public static Object parse(String text) { return null; }
    public static ArrayList<String> getAssetNames() { return new ArrayList<String>(); }
    public boolean isEmpty() { return true; }
    public Object get(int i) { return null; }
    public String getName() { return ""; }
    public String getPath() { return ""; }
}
