package com.dranotec.effect;

import com.dranotec.core.Entity;
import com.dranotec.core.Geometry;

/**
 * An attractor entity pulls other entities from a specified point of
 * influence.
 */
public final class Attractor extends Effector {
    public boolean killOnContact;
    public float strength;
    public float range;
    public float swirl;

    /**
     * An attractor entity pulls other entities from a specified point of
     * influence.
     *
     * @param name  name to give the effect.
     * @param s  strength of the attractor.
     */
    public Attractor(String name, float s) {
        super(name);
        // Other attractors, winds and drifts skip this attractor, because it clears
        // affectsParticles.
        this.affectsParticles = false;
        this.strength = s;
        this.range = 100.0f;
        this.swirl = 0.0f;
        this.killOnContact = true;
    }

    /**
     * Apply the effect of the attractor entity to another entity.
     *
     * @param other  the entity to be acted on by the force of the attractor.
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

        float distance = Geometry.distance(
            this.camera.getX(), this.camera.getY(),
            other.camera.getX(), other.camera.getY()
        );
        // destroy particle when contact made
        if (this.killOnContact && distance < this.getWidth()) {
            // Contact means the two positions are closer than the attractor's width. The entity is
            // destroyed and receives no force.
            other.destroy();
            return;
        }
        float angle;
        // swirl turns the force by swirl quarter turns. A swirl of 1 subtracts π/2, while 0 keeps
        // the force along the line through both positions.
        angle = Geometry.angle(
            this.camera.getX(), this.camera.getY(),
            other.camera.getX(), other.camera.getY()
        );
        // add swirling behavior to motion
        angle -= this.swirl*(float)Math.PI/2;
        // apply the strength, which may be linear or inverse linear
        if (distance <= this.range) {
            // Inside the range the full strength applies. Beyond it, the strength falls off by
            // range / distance. With strength 50, delta 0.1 and range 100, that gives 5 inside the
            // range and 2.5 at distance 200.
            other.camera.velocity.add(
                this.strength*(float)Math.cos(angle)*delta,
                this.strength*(float)Math.sin(angle)*delta
            );
        } else {
            other.camera.velocity.add(
                this.strength*(this.range/distance)*(float)Math.cos(angle)*delta,
                this.strength*(this.range/distance)*(float)Math.sin(angle)*delta
            );
        }
    }
}
