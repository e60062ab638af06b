package com.dranotec.core;

import java.util.ArrayList;

/** STUB */
public class Polygon extends Shape {
    public Polygon(String name) { super(name); }
    public void onStep(float dt, boolean paused) {}
    public boolean containsPoint(float x, float y) { return false; }
    public boolean intersectsSegment(LineSegment s) { return false; }
    public ArrayList findOverlaps(Polygon p) { return new ArrayList(); }
    public float[] project(Direction axis) { return new float[2]; }
}
