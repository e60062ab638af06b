package com.dranotec.core;

/** STUB */
public final class TouchState {
    public Point worldPosition, screenPosition, position;
    public float scroll;
    public boolean leftDown, middleDown, rightDown, down;
    public TouchState(Point w, Point s, float scroll, boolean l, boolean m, boolean r) { worldPosition = w; position = w; screenPosition = s; this.scroll = scroll; leftDown = l; middleDown = m; rightDown = r; }
    public TouchState copy() { return new TouchState(worldPosition, screenPosition, scroll, leftDown, middleDown, rightDown); }
}
