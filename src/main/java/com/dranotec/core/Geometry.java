package com.dranotec.core;

import java.util.Random;

/**
 * Random numbers and plane geometry. Angles are radians; y grows downward.
 */
public final class Geometry {
    private static final Random random = new Random();

    /** @return A number in [0, 1). */
    public static float random() {
        return random.nextFloat();
    }

    /** @return A number in [-1, 1). */
    public static float randomSigned() {
        return random.nextFloat() * 2 - 1;
    }

    // randomSigned under the other names callers use.
    public static float randomUnit() {
        return randomSigned();
    }

    public static float randomFloat() {
        return randomSigned();
    }

    /** @return A number in [min, max], both included; max itself for an empty range (max below
     *  min), so randomInt(0, list.size() - 1) on an empty list gives -1. */
    public static int randomInt(int min, int max) {
        if (max < min) return max;
        return min + random.nextInt(max - min + 1);
    }

    public static boolean randomBoolean() {
        return random.nextBoolean();
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /** @return The angle from point 1 towards point 2. */
    public static float angle(float x1, float y1, float x2, float y2) {
        return (float)Math.atan2(y2 - y1, x2 - x1);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public static float dot(Direction a, Direction b) {
        return a.getX() * b.getX() + a.getY() * b.getY() + a.getZ() * b.getZ();
    }

    /**
     * Removes from the velocity the part that points along the normal when it moves into it.
     */
    public static void applyImpulse(Direction velocity, Direction normal) {
        float n = normal.length();
        if (n == 0) return;
        float d = dot(velocity, normal) / (n * n);
        if (d < 0) velocity.subtract(Direction.project(velocity, normal));
    }
}
