package com.dranotec.core;

import java.util.ArrayList;

/**
 * A position: x and y in world units (y grows downward) and z, the depth that orders drawing
 * (on a CameraGroup, z holds the zoom). As an entity's position component it is relative to the
 * parent entity, moves with its velocity, tweens to targets and tells the entity
 * "reached_target_location" when a tween ends.
 *
 * Plain points for arithmetic come from a pool: obtain() and free().
 */
public class Point extends Copyable {
    /** Moves to the given point over time seconds, as moveTo(x, y, z, time, easing) does. */
    public void moveTo(Point p, float time, Easing easing) {
        moveTo(p.getX(), p.getY(), p.getZ(), time, easing);
    }

    /**
     * Moves through the keyframes, each {x, y, z}, over time seconds (a curved flight path); as
     * with moveTo, the arrival raises "reached_target_location".
     */
    public void moveAlong(Keyframes keys, float time, Easing easing) {
        if (tween == null) tween = new Tween();
        tween.addKeyframes(keys, time, easing);
        tween.play();
        moving = true;
    }

    /**
     * A pull toward a resting point, which the owner applies each frame through springTo; a
     * stiffness of 0 turns it off (board pieces use it to slide back into their cell).
     */
    public final Spring spring = new Spring();

    /** The settings of a point's spring. */
    public static final class Spring {
        /** The fraction of the remaining distance closed every 1/60 s, 0 to 1. */
        public float stiffness;
    }

    /**
     * Pulls the point toward (tx, ty) by the spring for dt seconds. Nothing happens while a move
     * is running or the stiffness is 0.
     */
    public void springTo(float tx, float ty, float dt) {
        if (moving || spring.stiffness <= 0) return;
        float keep = (float)Math.pow(1 - Math.min(spring.stiffness, 1), dt * 60);
        x = tx + (x - tx) * keep;
        y = ty + (y - ty) * keep;
        clampToRanges();
    }
    private static ArrayList<Point> pool = new ArrayList<Point>();

    private float x;
    private float y;
    private float z;

    /** The entity this point positions, or null for a plain point. */
    public Entity entity;

    public Vec2 velocity;

    /** The preset duration and easing for moves that give none, and the running move. */
    public Tween tween;

    /** The tween under the name some callers use for its timing. */
    public Tween timing;

    /** Optional ranges the position is clamped into. */
    public Curve xRange;
    public Curve yRange;

    private boolean moving;

    public Point(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        velocity = Vec2.of(0, 0);
        tween = new Tween();
        timing = tween;
    }

    public static Point obtain(float x, float y, float z) {
        Point p;
        synchronized (pool) {
            p = pool.isEmpty() ? null : pool.remove(pool.size() - 1);
        }
        if (p == null) return new Point(x, y, z);
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }

    public static Point obtain(float x, float y) {
        return obtain(x, y, 0);
    }

    public static Point of(float x, float y) {
        return obtain(x, y, 0);
    }

    public static Point create(float x, float y, float z) {
        return obtain(x, y, z);
    }

    /**
     * Returns a plain point to the pool; it must not be used afterwards.
     */
    public void free() {
        if (entity != null) return;
        velocity.clear();
        moving = false;
        xRange = null;
        yRange = null;
        synchronized (pool) {
            if (pool.size() < 256) pool.add(this);
        }
    }

    public void release() {
        free();
    }

    /*************************
     * READ
     *************************/

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float getDepth() {
        return z;
    }

    public float getZoom() {
        return z;
    }

    /**
     * @return {x, y, z} relative to the parent.
     */
    public float[] toArray() {
        return new float[] { x, y, z };
    }

    /**
     * @return {x, y, z} in the world: the parents' positions, pivots, offsets, rotations and
     *         scales applied.
     */
    public float[] getAbsolute() {
        if (entity == null || !(entity.parent instanceof Entity)) {
            return new float[] { x, y, z };
        }
        Entity p = (Entity)entity.parent;
        float[] pw = p.position.getAbsolute();
        float[] ps = p.scale.getWorldScale();
        float angle = p.rotation.getWorldAngle();
        float lx = (x - p.pivot.getX() + p.offset.getX()) * ps[0];
        float ly = (y - p.pivot.getY() + p.offset.getY()) * ps[1];
        float cos = (float)Math.cos(angle);
        float sin = (float)Math.sin(angle);
        return new float[] { pw[0] + lx * cos - ly * sin, pw[1] + lx * sin + ly * cos, pw[2] + z };
    }

    public float[] getPosition() {
        return getAbsolute();
    }

    public float[] getMatrix() {
        return getAbsolute();
    }

    /*************************
     * SET
     *************************/

    public void set(float x, float y, float z) {
        stop();
        this.x = x;
        this.y = y;
        this.z = z;
        clampToRanges();
    }

    public void set(float x, float y) {
        set(x, y, z);
    }

    public void setPosition(float x, float y, float z) {
        set(x, y, z);
    }

    public void setPosition(float x, float y) {
        set(x, y, z);
    }

    public void setXY(float x, float y) {
        set(x, y, z);
    }

    public void setXYZ(float x, float y, float z) {
        set(x, y, z);
    }

    public void add(float dx, float dy) {
        set(x + dx, y + dy, z);
    }

    public void translate(float dx, float dy, float dz) {
        x += dx;
        y += dy;
        z += dz;
        clampToRanges();
    }

    public void translate(float dx, float dy) {
        translate(dx, dy, 0);
    }

    public void offset(float dx, float dy) {
        translate(dx, dy, 0);
    }

    /**
     * Rotates the point by angle (radians) around the centre point.
     */
    public void rotateAround(Point centre, float angle) {
        float dx = x - centre.getX();
        float dy = y - centre.getY();
        float cos = (float)Math.cos(angle);
        float sin = (float)Math.sin(angle);
        x = centre.getX() + dx * cos - dy * sin;
        y = centre.getY() + dx * sin + dy * cos;
    }

    /*************************
     * MOVE
     *************************/

    /**
     * Moves to the target over time seconds; a time of 0 sets it at once.
     */
    public void moveTo(float x, float y, float z, float time, Easing easing) {
        if (tween == null) tween = new Tween();
        if (time <= 0) {
            set(x, y, z);
            return;
        }
        tween.start(new float[] { this.x, this.y, this.z }, new float[] { x, y, z }, time, easing);
        moving = true;
    }

    /**
     * Moves with the preset duration and easing of the tween field.
     */
    public void moveTo(float x, float y, float z) {
        if (tween == null) tween = new Tween();
        moveTo(x, y, z, tween.duration, tween.easing);
    }

    public void moveTo(float x, float y) {
        moveTo(x, y, z);
    }

    public void moveTo(Point p) {
        moveTo(p.getX(), p.getY(), p.getZ());
    }

    public void tweenTo(float x, float y, float z, float time, Easing easing) {
        moveTo(x, y, z, time, easing);
    }

    public void animateTo(float x, float y, float z, float time, Easing easing) {
        moveTo(x, y, z, time, easing);
    }

    public void animateFromCurrent(float x, float y, float z, float time, Easing easing) {
        moveTo(x, y, z, time, easing);
    }

    /**
     * Moves by the given amounts over time seconds.
     */
    public void tweenBy(float dx, float dy, float dz, float time, Easing easing) {
        moveTo(x + dx, y + dy, z + dz, time, easing);
    }

    /**
     * Stops a running move where it is.
     */
    public void stop() {
        if (moving && tween != null) tween.stop();
        moving = false;
    }

    /**
     * Stops moving and clears the velocity.
     */
    public void reset() {
        stop();
        velocity.clear();
    }

    public boolean isIdle() {
        return !moving && velocity.isAtRest();
    }

    /**
     * Advances a running move, or else applies the velocity, then clamps to the ranges.
     */
    public void update(float dt) {
        if (moving) {
            if (tween == null) {
                moving = false;
            } else {
                float[] v = tween.update(dt);
                x = v[0];
                y = v[1];
                z = v[2];
                if (tween.isFinished()) {
                    moving = false;
                    clampToRanges();
                    if (entity != null) {
                        entity.handleEvent(new Event(entity, EventType.GAME, "reached_target_location"));
                    }
                    return;
                }
            }
        } else if (velocity.x != 0 || velocity.y != 0) {
            x += velocity.x * dt;
            y += velocity.y * dt;
        }
        velocity.update(dt);
        clampToRanges();
    }

    private void clampToRanges() {
        if (xRange != null) x = xRange.clamp(x);
        if (yRange != null) y = yRange.clamp(y);
    }

    /*************************
     * COPY
     *************************/

    @Override
    public Copyable copy() {
        return copyInto(new Point(x, y, z));
    }

    @Override
    public Copyable copyInto(Copyable base) {
        Point p = (Point)base;
        p.x = x;
        p.y = y;
        p.z = z;
        velocity.copyInto(p.velocity);
        p.tween = tween == null ? null : tween.copy();
        p.timing = p.tween;
        p.moving = moving;
        p.xRange = xRange == null ? null : (Curve)xRange.copy();
        p.yRange = yRange == null ? null : (Curve)yRange.copy();
        return p;
    }
}
