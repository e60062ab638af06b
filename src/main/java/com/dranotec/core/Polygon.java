package com.dranotec.core;

import java.util.ArrayList;

import com.badlogic.gdx.math.Matrix4;

/**
 * A convex polygon shape; Shape.create(ShapeType.BOX) gives the centred 1x1 box. Its corners
 * are kept in unit-shape coordinates and placed in the world with the offset, the extent (size
 * and world scale, see Shape.getExtentScale), the world angle and the world position.
 */
public class Polygon extends Shape {
    /** The corners of the unit box, x then y, going round. */
    private static final float[] UNIT_BOX = { -0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f };

    /** The corners in unit-shape coordinates, x then y, in order round the polygon. */
    private float[] vertices;

    public Polygon(String name) {
        super(name);
        typeName = "Polygon";
        vertices = UNIT_BOX.clone();
    }

    public void onStep(float dt, boolean paused) {
    }

    /**
     * @return The corners in world coordinates, x then y.
     */
    public float[] getWorldVertices() {
        float[] p = position.getAbsolute();
        float[] s = getExtentScale();
        float angle = getExtentAngle();
        float cos = (float)Math.cos(angle);
        float sin = (float)Math.sin(angle);
        float ox = offset.getX();
        float oy = offset.getY();
        float[] w = new float[vertices.length];
        for (int i = 0; i < vertices.length; i += 2) {
            float lx = (vertices[i] + ox) * s[0];
            float ly = (vertices[i + 1] + oy) * s[1];
            w[i] = p[0] + lx * cos - ly * sin;
            w[i + 1] = p[1] + lx * sin + ly * cos;
        }
        return w;
    }

    public void updateBounds() {
        float[] w = getWorldVertices();
        left = right = w[0];
        top = bottom = w[1];
        for (int i = 2; i < w.length; i += 2) {
            left = Math.min(left, w[i]);
            right = Math.max(right, w[i]);
            top = Math.min(top, w[i + 1]);
            bottom = Math.max(bottom, w[i + 1]);
        }
        boundsWidth = right - left;
        boundsHeight = bottom - top;
        boundsDirty = false;
    }

    /**
     * A point on an edge counts as inside; a polygon without area contains nothing.
     */
    public boolean containsPoint(float x, float y) {
        return contains(getWorldVertices(), x, y);
    }

    private static boolean contains(float[] w, float x, float y) {
        boolean positive = false;
        boolean negative = false;
        int n = w.length;
        for (int i = 0; i < n; i += 2) {
            float ax = w[i];
            float ay = w[i + 1];
            float bx = w[(i + 2) % n];
            float by = w[(i + 3) % n];
            float cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            if (cross > 0) positive = true;
            else if (cross < 0) negative = true;
            if (positive && negative) return false;
        }
        // All zero means a flat polygon (or a point on its line): no area, no hit.
        return positive || negative;
    }

    /**
     * @return Whether the segment has an end inside the polygon or crosses or touches an edge.
     */
    public boolean intersectsSegment(LineSegment segment) {
        float[] a = segment.start.toArray();
        float[] b = segment.end.toArray();
        float[] w = getWorldVertices();
        if (contains(w, a[0], a[1]) || contains(w, b[0], b[1])) return true;
        int n = w.length;
        for (int i = 0; i < n; i += 2) {
            if (segmentsMeet(a[0], a[1], b[0], b[1], w[i], w[i + 1], w[(i + 2) % n], w[(i + 3) % n])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return Whether segment p1-p2 and segment q1-q2 share a point.
     */
    private static boolean segmentsMeet(float p1x, float p1y, float p2x, float p2y,
                                        float q1x, float q1y, float q2x, float q2y) {
        float d1 = side(q1x, q1y, q2x, q2y, p1x, p1y);
        float d2 = side(q1x, q1y, q2x, q2y, p2x, p2y);
        float d3 = side(p1x, p1y, p2x, p2y, q1x, q1y);
        float d4 = side(p1x, p1y, p2x, p2y, q2x, q2y);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return (d1 == 0 && within(q1x, q1y, q2x, q2y, p1x, p1y))
            || (d2 == 0 && within(q1x, q1y, q2x, q2y, p2x, p2y))
            || (d3 == 0 && within(p1x, p1y, p2x, p2y, q1x, q1y))
            || (d4 == 0 && within(p1x, p1y, p2x, p2y, q2x, q2y));
    }

    private static float side(float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    /** Whether p, known to lie on the line through a and b, is between them. */
    private static boolean within(float ax, float ay, float bx, float by, float px, float py) {
        return px >= Math.min(ax, bx) && px <= Math.max(ax, bx)
            && py >= Math.min(ay, by) && py <= Math.max(ay, by);
    }

    /**
     * @return {min, max} of the world corners projected onto the axis, in world units (the
     *         axis's length does not matter; a zero axis gives {0, 0}).
     */
    public float[] project(Direction axis) {
        float len = (float)Math.sqrt(axis.getX() * axis.getX() + axis.getY() * axis.getY());
        if (len == 0) return new float[2];
        return project(getWorldVertices(), axis.getX() / len, axis.getY() / len);
    }

    private static float[] project(float[] w, float ax, float ay) {
        float min = w[0] * ax + w[1] * ay;
        float max = min;
        for (int i = 2; i < w.length; i += 2) {
            float d = w[i] * ax + w[i + 1] * ay;
            if (d < min) min = d;
            else if (d > max) max = d;
        }
        return new float[] { min, max };
    }

    /**
     * A separating-axis test against another polygon. The candidate axes are the edge normals of
     * both polygons. If the projections on one of them do not overlap (touching does not count),
     * the polygons are apart and the list is empty. Otherwise it holds one Direction per edge:
     * the normal scaled to the overlap along it, pointing from this polygon's centre towards the
     * other's. Entries of edges without length, or parallel to an earlier edge, have valid false.
     * CollisionSystem.resolveCollision projects both polygons on the valid entries and moves
     * along the one with the smallest overlap.
     */
    public ArrayList findOverlaps(Polygon other) {
        float[] a = getWorldVertices();
        float[] b = other.getWorldVertices();
        float dcx = centre(b, 0) - centre(a, 0);
        float dcy = centre(b, 1) - centre(a, 1);
        ArrayList result = new ArrayList();
        boolean any = false;
        for (int k = 0; k < 2; k++) {
            float[] w = k == 0 ? a : b;
            int n = w.length;
            for (int i = 0; i < n; i += 2) {
                float ex = w[(i + 2) % n] - w[i];
                float ey = w[(i + 3) % n] - w[i + 1];
                float len = (float)Math.sqrt(ex * ex + ey * ey);
                Direction axis = len == 0 ? new Direction(0, 0) : new Direction(-ey / len, ex / len);
                if (len == 0 || isRepeated(result, axis)) {
                    axis.valid = false;
                    result.add(axis);
                    continue;
                }
                if (axis.getX() * dcx + axis.getY() * dcy < 0) axis.negate();
                float[] pa = project(a, axis.getX(), axis.getY());
                float[] pb = project(b, axis.getX(), axis.getY());
                float overlap = Math.min(pa[1] - pb[0], pb[1] - pa[0]);
                if (overlap <= 0) return new ArrayList();
                axis.scale(overlap);
                result.add(axis);
                any = true;
            }
        }
        // Polygons without area (e.g. scaled to 0) never collide.
        if (!any) result.clear();
        return result;
    }

    private static float centre(float[] w, int coordinate) {
        float sum = 0;
        for (int i = coordinate; i < w.length; i += 2) sum += w[i];
        return sum / (w.length / 2);
    }

    /** Whether a valid entry of the list is parallel to the unit axis. */
    private static boolean isRepeated(ArrayList list, Direction axis) {
        for (int i = 0; i < list.size(); i++) {
            Direction d = (Direction)list.get(i);
            if (!d.valid) continue;
            float cross = d.getX() * axis.getY() - d.getY() * axis.getX();
            if (Math.abs(cross) <= 1e-6f * d.length()) return true;
        }
        return false;
    }

    /**
     * Draws the outline (or the filled polygon) for debugging; see Shape.debugDraw.
     */
    @Override
    public void draw(CameraGroup cam) {
        if (!isVisible()) return;
        super.draw(cam);
        float[] w = getWorldVertices();
        Core.endDrawing();
        Core.beginShape(filled);
        float[] c = color.toArray();
        Core.shapeRenderer.setColor(c[0], c[1], c[2], c[3]);
        Matrix4 matrix = getCameraMatrix(cam);
        Core.shapeRenderer.setTransformMatrix(matrix);
        int n = w.length;
        for (int i = 0; i < n; i += 2) {
            float x1 = w[i];
            float y1 = -w[i + 1];
            float x2 = w[(i + 2) % n];
            float y2 = -w[(i + 3) % n];
            if (filled) {
                if (i > 0 && i < n - 2) Core.shapeRenderer.triangle(w[0], -w[1], x1, y1, x2, y2);
            }
            else Core.shapeRenderer.line(x1, y1, x2, y2);
        }
    }

    @Override
    public Copyable copy() {
        return copyInto(new Polygon(name));
    }

    @Override
    public Copyable copyInto(Copyable base) {
        Polygon p = (Polygon)super.copyInto(base);
        p.vertices = vertices.clone();
        return p;
    }
}
