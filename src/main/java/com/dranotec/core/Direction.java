/*
 * A mutable three-component vector, where the two-argument constructor sets z to 0. add, subtract,
 * scale, normalize, negate and setLength change this vector. normalized, copy, project and
 * difference return new vectors. Only copy carries over the valid flag, and every new vector
 * starts with valid true.
 */
package com.dranotec.core;

/**
 * A mutable vector for collision and constraint maths. The in-place methods change this vector;
 * normalized() and copy() return new ones.
 */
public final class Direction {
    private float x;
    private float y;
    private float z;

    /** False for an overlap result that does not count. */
    public boolean valid;

    public Direction(float x, float y) {
        this(x, y, 0);
    }

    public Direction(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        valid = true;
    }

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

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void add(Direction d) {
        x += d.x;
        y += d.y;
        z += d.z;
    }

    public void subtract(Direction d) {
        x -= d.x;
        y -= d.y;
        z -= d.z;
    }

    public void scale(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    public float length() {
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    public void normalize() {
        float l = length();
        // A zero-length vector is left unchanged, so setLength on it stays at zero.
        if (l != 0) scale(1 / l);
    }

    public Direction normalized() {
        Direction d = copy();
        d.normalize();
        return d;
    }

    public void negate() {
        scale(-1);
    }

    /**
     * For example, (3, 4, 0) has length 5, normalizes to (0.6, 0.8, 0), and setLength(10) then
     * gives (6, 8, 0).
     */
    public void setLength(float length) {
        normalize();
        scale(length);
    }

    public Direction copy() {
        Direction d = new Direction(x, y, z);
        d.valid = valid;
        return d;
    }

    /** @return The part of u that points along onto. */
    public static Direction project(Direction u, Direction onto) {
        // The scale factor is dot(u, onto) divided by onto's squared length. For u = (2, 3, 0) and
        // onto = (4, 0, 0), the dot is 8 and l2 is 16, so f is 0.5 and the result is (2, 0, 0). A
        // zero-length onto gives the zero vector instead of dividing by zero.
        float l2 = onto.x * onto.x + onto.y * onto.y + onto.z * onto.z;
        if (l2 == 0) return new Direction(0, 0, 0);
        float f = (u.x * onto.x + u.y * onto.y + u.z * onto.z) / l2;
        return new Direction(onto.x * f, onto.y * f, onto.z * f);
    }

    /** @return a - b. */
    public static Direction difference(Direction a, Direction b) {
        return new Direction(a.x - b.x, a.y - b.y, a.z - b.z);
    }
}
