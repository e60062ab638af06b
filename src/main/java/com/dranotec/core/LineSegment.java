package com.dranotec.core;

/** STUB */
public class LineSegment extends Entity {
    public Point start = new Point(0,0,0), end = new Point(0,0,0);
    public LineSegment(String name) { super(name); }
}
