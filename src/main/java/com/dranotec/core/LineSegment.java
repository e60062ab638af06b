package com.dranotec.core;

import java.util.ArrayList;

/**
 * A line between two points: a stroke for hit tests (Shape.intersects) and, when added to the
 * scene, a drawn line. The ends start/end (also named from/to, the same two Points) are in the
 * segment's own local frame, which is its parent's frame while its position stays at x = y = 0
 * (callers only move it in depth). The child entity line carries the sprite; refresh() lays it
 * from start to end, stretched to the length. Segments come from a pool: create() them and
 * release() unused ones.
 */
public class LineSegment extends Entity {
    private static final ArrayList<LineSegment> pool = new ArrayList<LineSegment>();

    public final Point start;
    public final Point end;
    // The ends under their other names (the same objects).
    public final Point from;
    public final Point to;

    /** The drawn line: centred between the ends, turned along them, its width the length. */
    public final Entity line;

    public LineSegment(String name) {
        super(name);
        typeName = "LineSegment";
        start = new Point(0, 0, 0);
        end = new Point(0, 0, 0);
        from = start;
        to = end;
        line = Entity.create("line");
        addChild(line);
    }

    /**
     * @return A segment from (x1, y1) to (x2, y2), recycled when one is free.
     */
    public static LineSegment create(float x1, float y1, float x2, float y2) {
        LineSegment ls = null;
        synchronized (pool) {
            if (!pool.isEmpty()) ls = pool.remove(pool.size() - 1);
        }
        if (ls == null) ls = new LineSegment("line_segment");
        ls.start.set(x1, y1);
        ls.end.set(x2, y2);
        ls.refresh();
        return ls;
    }

    /**
     * Lays the line out again after the ends changed.
     */
    public void refresh() {
        float x1 = start.getX();
        float y1 = start.getY();
        float x2 = end.getX();
        float y2 = end.getY();
        float length = Geometry.distance(x1, y1, x2, y2);
        line.position.set((x1 + x2) / 2, (y1 + y2) / 2);
        line.rotation.setAngle(Geometry.angle(x1, y1, x2, y2));
        // A zero width would fall back to the sprite's own width, so an empty line is hidden.
        line.size.set(length, 0);
        line.visible = length > 0;
    }

    /**
     * Returns the segment to the pool. Segments that are in the scene or disposed are not kept.
     */
    @Override
    public void release() {
        if (disposed || parent != null || manager != null) return;
        reset();
        position.set(0, 0, 0);
        visible = true;
        line.sprite.clear();
        clearActions();
        synchronized (pool) {
            if (pool.size() < 256 && !pool.contains(this)) pool.add(this);
        }
    }
}
