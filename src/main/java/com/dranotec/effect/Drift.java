package com.dranotec.effect;

import com.dranotec.core.Entity;
import com.dranotec.core.TweenValue;

/**
 * A drift entity moves other entities at a configurable drift rate.
 */
public final class Drift extends Effector {
    public TweenValue xTimer;
    private TweenValue yTimer;

    /**
     * A drift entity moves other entities at a configurable drift rate.
     *
     * @param name  name to give the effect.
     * @param x  value giving the horizontal drift rate.
     * @param y  value giving the vertical drift rate.
     */
    public Drift(String name, TweenValue x, TweenValue y) {
        super(name);
        this.xTimer = x;
        this.yTimer = y;
        this.affectsParticles = false;
        // The rate values are registered as components, like the life value, so they belong to
        // this drift.
        this.addComponent(x);
        this.addComponent(y);
    }

    /**
     * Apply the effect of the drift entity to another entity.
     *
     * @param other  the entity to be moved.
     * @param delta  time between updates in seconds.
     */
    @Override
    public final void applyTo(final Entity other, final float delta) {
        // skip effectors that do not take effects
        if (other instanceof Effector) {
            Effector e = (Effector)other;
            if (!e.affectsParticles) {
                return;
            }
        }
        // special case to not attach to containers
        if (other instanceof EffectGroup) {
            return;
        }
        // The position is moved directly rather than the velocity, so a rate of 20 with delta 0.5
        // moves the entity 10 units.
        other.camera.translate(
            this.xTimer.getValue()*delta, this.yTimer.getValue()*delta, 0.0f
        );
    }
}
