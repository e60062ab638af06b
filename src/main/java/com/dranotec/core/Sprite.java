package com.dranotec.core;

/** STUB */
public final class Sprite extends Copyable {
    public String name;
    public Entity stage;
    public boolean flipped;
    public static Sprite create(String name, Assets a) { Sprite s = new Sprite(); s.name = name; return s; }
    public static Sprite deserialize(String data) { return new Sprite(); }
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public void update(float dt) {}
    public void draw(Camera2 cam, float[] ctm, float scale) {}
    public void save(DataWriter d) {}
    public Copyable copy() { return copyInto(new Sprite()); }
    public Copyable copyInto(Copyable b) { ((Sprite)b).name = name; return b; }
}
