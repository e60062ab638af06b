package com.dranotec.effect;

import com.dranotec.core.Entity;
import com.dranotec.core.Vec2;

/**
 * A wind entity continually forces entities in a given direction as if by
 * wind.
 */
public final class Wind extends Effector {
    public Vec2 force;

    /**
     * A wind entity continually forces entities in a given direction as if by
     * wind.
     *
     * @param name  name to give the effect.
     * @param f  direction and force to apply to entities.
     */
    public Wind(String name, Vec2 f) {
        super(name);
        this.force = f;
        this.affectsParticles = false;
        // A zero delta keeps the wind's life at 1, so an EffectGroup never removes it for
        // expiring.
        this.life.setDelta(0.0f);
    }

    /**
     * Apply the wind effect to an entity.
     *
     * @param other  entity to affect.
     * @param d  time between updates in seconds.
     */
    @Override
    public final void applyTo(final Entity other, final float d) {
        // Other effectors are skipped only when they clear affectsParticles. Every other entity is
        // always affected.
        if (other instanceof Effector) {
            Effector e = (Effector)other;
            if (!e.affectsParticles) {
                return;
            }
        }
        // force acts as acceleration, so a force of (10, 0) with d 0.5 adds 5 to the x velocity.
        other.camera.velocity.add(this.force.x()*d, this.force.y()*d);
    }

    @Override
    public final void update(final float delta) {
        super.update(delta);
    }
}
