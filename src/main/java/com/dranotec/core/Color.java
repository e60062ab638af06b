package com.dranotec.core;

/**
 * An RGBA colour with channels stored as 0..1. Red, green and blue may be given as 0..255: when
 * any of them is above 1, all three are divided by 255. Alpha is always 0..1.
 *
 * As an entity's colour component it tweens, changes by its channel speeds or follows a parent
 * colour, and tells the entity "reached_target_color" when a tween ends.
 */
public final class Color extends Copyable {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    /** Change of each channel per 1/60 s; a negative speed makes the channel fall. */
    public float redSpeed;
    public float greenSpeed;
    public float blueSpeed;
    public float alphaSpeed;

    /** When set, this colour takes the parent's values every update. */
    public Color parent;

    public float tint;
    public float hue;
    public float saturation;
    public float contrast;

    /** The preset duration and easing for tweens that give none, and the running tween. */
    public Tween tween;

    /** The entity told when a tween ends, or null for a plain colour. */
    public Entity entity;

    private boolean tweening;

    public Color(float r, float g, float b, float a) {
        tween = new Tween();
        tint = 1;
        hue = 1;
        saturation = 1;
        contrast = 1;
        apply(r, g, b, a);
    }

    private void apply(float r, float g, float b, float a) {
        if (r > 1 || g > 1 || b > 1) {
            r /= 255f;
            g /= 255f;
            b /= 255f;
        }
        red = r;
        green = g;
        blue = b;
        alpha = a;
    }

    /**
     * Sets the colour at once and stops a running tween.
     */
    public void set(float r, float g, float b, float a) {
        tweening = false;
        apply(r, g, b, a);
    }

    public void setColor(float r, float g, float b, float a) {
        set(r, g, b, a);
    }

    public void setColor(Color c) {
        set(c.red, c.green, c.blue, c.alpha);
    }

    /**
     * Tweens to the colour over time seconds; a time of 0 sets it at once.
     */
    public void tweenTo(float r, float g, float b, float a, float time, Easing easing) {
        if (tween == null) tween = new Tween();
        Color target = new Color(r, g, b, a);
        if (time <= 0) {
            set(target.red, target.green, target.blue, target.alpha);
            return;
        }
        tween.start(toArray(), target.toArray(), time, easing);
        tweening = true;
    }

    /**
     * Tweens with the preset duration and easing of the tween field.
     */
    public void tweenTo(float r, float g, float b, float a) {
        if (tween == null) tween = new Tween();
        tweenTo(r, g, b, a, tween.duration, tween.easing);
    }

    public void tweenTo(Color c, float time, Easing easing) {
        tweenTo(c.red, c.green, c.blue, c.alpha, time, easing);
    }

    public void fadeTo(float r, float g, float b, float a, float time, Easing easing) {
        tweenTo(r, g, b, a, time, easing);
    }

    public void fadeTo(float r, float g, float b, float a) {
        tweenTo(r, g, b, a);
    }

    public void animateTo(float r, float g, float b, float a, float time, Easing easing) {
        tweenTo(r, g, b, a, time, easing);
    }

    public boolean isTweenFinished() {
        return !tweening;
    }

    public boolean isIdle() {
        return !tweening && redSpeed == 0 && greenSpeed == 0 && blueSpeed == 0 && alphaSpeed == 0;
    }

    /**
     * Follows the parent, applies the speeds and advances a running tween.
     */
    public void update(float dt) {
        if (parent != null) {
            red = parent.red;
            green = parent.green;
            blue = parent.blue;
            alpha = parent.alpha;
        }
        if (redSpeed != 0 || greenSpeed != 0 || blueSpeed != 0 || alphaSpeed != 0) {
            float frames = dt * 60;
            red = clamp(red + redSpeed * frames);
            green = clamp(green + greenSpeed * frames);
            blue = clamp(blue + blueSpeed * frames);
            alpha = clamp(alpha + alphaSpeed * frames);
        }
        if (tweening) {
            float[] v = tween.update(dt);
            red = v[0];
            green = v[1];
            blue = v[2];
            alpha = v[3];
            if (tween.isFinished()) {
                tweening = false;
                if (entity != null) {
                    entity.handleEvent(new Event(entity, EventType.GAME, "reached_target_color"));
                }
            }
        } else if (tween != null && tween.isRunning()) {
            // A keyframe sequence played on the tween drives the colour.
            float[] v = tween.update(dt);
            if (v != null && v.length >= 4) {
                red = v[0];
                green = v[1];
                blue = v[2];
                alpha = v[3];
            }
        }
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * @return {red, green, blue, alpha}
     */
    public float[] toArray() {
        return new float[] { red, green, blue, alpha };
    }

    /**
     * @return A copy, so shared colours are not changed through it.
     */
    public Color toColor() {
        return (Color)copy();
    }

    public Color get() {
        return (Color)copy();
    }

    @Override
    public Copyable copy() {
        return copyInto(new Color(0, 0, 0, 0));
    }

    @Override
    public Copyable copyInto(Copyable base) {
        Color c = (Color)base;
        c.red = red;
        c.green = green;
        c.blue = blue;
        c.alpha = alpha;
        c.redSpeed = redSpeed;
        c.greenSpeed = greenSpeed;
        c.blueSpeed = blueSpeed;
        c.alphaSpeed = alphaSpeed;
        c.tint = tint;
        c.hue = hue;
        c.saturation = saturation;
        c.contrast = contrast;
        c.tween = tween == null ? null : tween.copy();
        c.tweening = tweening;
        return c;
    }
}
