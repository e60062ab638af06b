package com.dranotec.core;

/**
 * A cubic Bezier curve sampled into points (the game's flight paths and wire layouts; the
 * collision module itself is CollisionSystem). points, also named path (the same array), holds
 * segments + 1 points at evenly spaced curve parameters, from the start (t = 0) to the end
 * (t = 1).
 */
public final class Collision {
    public final Direction[] points;
    // The points under their other name (the same array).
    public final Direction[] path;

    /**
     * @param start The curve's first point {x, y} (further entries are ignored).
     * @param end The curve's last point.
     * @param control1 The control point the curve leaves the start towards.
     * @param control2 The control point the curve arrives at the end from.
     * @param segments The number of pieces to cut the curve into (at least 1).
     */
    public Collision(float[] start, float[] end, float[] control1, float[] control2, int segments) {
        if (segments < 1) segments = 1;
        points = new Direction[segments + 1];
        for (int i = 0; i <= segments; i++) {
            float t = (float)i / segments;
            float u = 1 - t;
            float b0 = u * u * u;
            float b1 = 3 * u * u * t;
            float b2 = 3 * u * t * t;
            float b3 = t * t * t;
            points[i] = new Direction(
                b0 * start[0] + b1 * control1[0] + b2 * control2[0] + b3 * end[0],
                b0 * start[1] + b1 * control1[1] + b2 * control2[1] + b3 * end[1]);
        }
        path = points;
    }
}
