package com.dranotec.core;

/**
 * The kinds of shape Shape.create builds: a unit box (Polygon) or a unit circle (CircleShape).
 */
public enum ShapeType {
    BOX,
    CIRCLE
}
