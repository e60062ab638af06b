package com.dranotec.effect;

import com.dranotec.core.Curve;
import com.dranotec.core.Entity;
import com.dranotec.core.TweenValue;

/**
 * An effector entity has the ability of affecting other entities. Examples
 * include attractors, emitters, and effect groups.
 */
public abstract class Effector extends Entity {
    public EffectGroup group;
    public boolean affectsParticles;
    protected boolean enabled;
    public TweenValue life;

    /**
     * An effector entity has the ability of affecting other entities. Examples
     * include attractors, emitters, and effect groups.
     *
     * @param name  name to give the effect.
     */
    public Effector(String name) {
        super(name);
        this.group = null;
        // Effectors accept effects by default. Subclasses that clear this flag are skipped by
        // Wind, Attractor and Drift when a group applies effectors to each other.
        this.affectsParticles = true;
        this.enabled = true;
        // Life starts at 1 in a 0 to 1 range and counts down because of the -1 delta. EffectGroup
        // removes and destroys an effector once its life reaches 0, so a subclass that must
        // persist sets the delta to 0.
        this.life = new TweenValue(
                "life", 1.0f, Curve.of(0.0f, 1.0f)
        );
        this.life.setDelta(-1.0f);
        this.addComponent(this.life);
    }

    /**
     * The method used to apply an effect to any entity.
     *
     * @param other  entity to affect.
     * @param delta  time between updates in seconds.
     */
    public abstract void applyTo(final Entity other, final float delta);

    /**
     * Instruct the effector to apply its effect to entities.
     */
    public final void enable() {
        this.enabled = true;
    }

    /**
     * Instruct the effector to stop applying its effect to entities.
     */
    public final void disable() {
        this.enabled = false;
    }

    /**
     * Check if the effector is applying its effect to entities.
     *
     * @return true if the effector is enabled to affect entities.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }
}
