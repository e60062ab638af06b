package com.dranotec.core;

/** STUB */
public abstract class Shape extends Entity {
    public boolean filled;
    public boolean ignoreCameraZoom, ignoreCameraPosition, ignoreCameraRotation;
    public Shape(String name) { super(name); }
    public abstract void onStep(float dt, boolean paused);
    public abstract boolean containsPoint(float x, float y);
    public abstract boolean intersectsSegment(LineSegment s);
}
