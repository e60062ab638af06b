package com.dranotec.core;

/**
 * Interpolates a set of values from start to end over a duration with an Easing, or through a
 * list of keyframes. At its end it stops, starts over or plays back, as the interpolator says.
 * The duration and easing fields are the presets used when a change gives no time of its own.
 */
public final class Tween extends Copyable {
    /** The preset duration in seconds; 0 means changes apply at once. */
    public float duration;
    public Easing easing;
    public Interpolator interpolator;

    private float[] from;
    private float[] to;
    private float[] values;
    private Keyframes keys;
    private float time;
    private float length;
    private Easing curve;
    private boolean running;
    private boolean finished;
    private boolean backwards;

    public Tween() {
        duration = 0;
        easing = Easing.CONSTANT;
        interpolator = Interpolator.NONE;
        time = 0;
        length = 0;
        curve = Easing.CONSTANT;
        running = false;
        finished = true;
        backwards = false;
    }

    /**
     * Starts from the given values towards the targets over the given time.
     */
    public void start(float[] from, float[] to, float time, Easing easing) {
        this.from = from.clone();
        this.to = to.clone();
        this.values = from.clone();
        keys = null;
        this.time = 0;
        length = time;
        curve = easing == null ? Easing.CONSTANT : easing;
        backwards = false;
        finished = false;
        running = true;
        if (length <= 0) finish();
    }

    /**
     * Starts with the preset duration and easing.
     */
    public void start(float[] from, float[] to) {
        start(from, to, duration, easing);
    }

    public void set(float[] from, float[] to, float time, Easing easing) {
        start(from, to, time, easing);
    }

    public void set(float[] from, float[] to) {
        start(from, to);
    }

    /**
     * Plays through the keyframes, spreading the total time evenly between them.
     */
    public void addKeyframes(Keyframes keys, float totalTime, Easing easing) {
        this.keys = keys;
        length = totalTime;
        curve = easing == null ? Easing.CONSTANT : easing;
        time = 0;
        backwards = false;
        values = keys.size() > 0 ? keys.get(0).values.clone() : new float[0];
        finished = false;
        running = false;
    }

    /**
     * Rewinds to the start without running.
     */
    public void prepare() {
        time = 0;
        backwards = false;
        finished = false;
        running = false;
        if (keys != null && keys.size() > 0) values = keys.get(0).values.clone();
        else if (from != null) values = from.clone();
    }

    public void play() {
        if (values == null) return;
        finished = false;
        running = true;
    }

    /**
     * Advances the tween and returns the current values; the last step returns the exact end.
     */
    public float[] update(float dt) {
        if (!running || finished || values == null) return values;
        time += dt;
        if (time >= length) {
            if (interpolator == Interpolator.REPEAT) {
                time = length > 0 ? time % length : 0;
            } else if (interpolator == Interpolator.REVERSE) {
                time = length > 0 ? time % length : 0;
                backwards = !backwards;
            } else {
                time = length;
                values = endValues();
                finished = true;
                running = false;
                return values;
            }
        }
        float t = length > 0 ? time / length : 1;
        if (backwards) t = 1 - t;
        values = sample(curve.apply(t));
        return values;
    }

    public float[] step(float dt) {
        return update(dt);
    }

    private float[] endValues() {
        if (keys != null) return sample(backwards ? 0 : 1);
        return (backwards ? from : to).clone();
    }

    private float[] sample(float t) {
        if (keys != null) return keys.pointAt(t);
        float[] out = new float[to.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = from[i] + (to[i] - from[i]) * t;
        }
        return out;
    }

    public float[] getValues() {
        return values;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Jumps to the end values and stops.
     */
    public void finish() {
        if (values != null && (to != null || keys != null)) values = endValues();
        finished = true;
        running = false;
    }

    /**
     * Stops where it is.
     */
    public void stop() {
        finished = true;
        running = false;
    }

    @Override
    public Tween copy() {
        Tween t = new Tween();
        copyInto(t);
        return t;
    }

    @Override
    public Copyable copyInto(Copyable base) {
        Tween t = (Tween)base;
        t.duration = duration;
        t.easing = easing;
        t.interpolator = interpolator;
        t.from = from == null ? null : from.clone();
        t.to = to == null ? null : to.clone();
        t.values = values == null ? null : values.clone();
        t.keys = keys;
        t.time = time;
        t.length = length;
        t.curve = curve;
        t.running = running;
        t.finished = finished;
        t.backwards = backwards;
        return t;
    }
}
