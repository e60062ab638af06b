package com.dranotec.core;

/**
 * One point of a keyframe list: a value for each channel.
 */
public final class Keyframe {
    public final float[] values;

    public Keyframe(float[] values) {
        this.values = values;
    }
}
