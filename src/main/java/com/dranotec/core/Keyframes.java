package com.dranotec.core;

import java.util.ArrayList;

/**
 * An ordered list of keyframes, played by a Tween or sampled as a path.
 */
public final class Keyframes {
    private final ArrayList<Keyframe> keys = new ArrayList<Keyframe>();

    public void add(Keyframe k) {
        keys.add(k);
    }

    public int size() {
        return keys.size();
    }

    public Keyframe get(int i) {
        return keys.get(i);
    }

    /**
     * The values at t (0 = first key, 1 = last), linear between neighbouring keys.
     */
    public float[] pointAt(float t) {
        if (keys.isEmpty()) return new float[0];
        if (keys.size() == 1 || t <= 0) return keys.get(0).values.clone();
        if (t >= 1) return keys.get(keys.size() - 1).values.clone();
        float pos = t * (keys.size() - 1);
        int i = (int)pos;
        float f = pos - i;
        float[] a = keys.get(i).values;
        float[] b = keys.get(i + 1).values;
        float[] out = new float[a.length];
        for (int c = 0; c < out.length; c++) {
            out[c] = a[c] + (b[c] - a[c]) * f;
        }
        return out;
    }

    public float[] pointAt(float t, Easing easing) {
        return pointAt(easing.apply(t));
    }
}
