package com.dranotec.effect;

import com.dranotec.core.Action;
import com.dranotec.core.CameraGroup;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scope;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Curve;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An effect group entity allows the combination of emitters, effects, and
 * attractors in one place. It is especially useful for making multiple
 * particle effects with different behaviors be completely mixed regardless
 * if a particle belongs to an emitter.
 */
public final class EffectGroup extends Effector {
    private ArrayList effects;
    private ArrayList removedEffects;
    private ArrayList destroyedEffects;
    private ArrayList particles;
    private ArrayList removedParticles;
    /**
     * This is true only while particles are being iterated. onMessage then queues removals instead
     * of changing the lists during the loop.
     */
    private boolean updating;
    private boolean finishWhenEmpty;
    private int emitterCount;

    /**
     * An effect group entity allows the combination of emitters, effects, and
     * attractors in one place. It is especially useful for making multiple
     * particle effects with different behaviors be completely mixed regardless
     * if a particle belongs to an emitter.
     *
     * @param name  name to give the effect group.
     */
    public EffectGroup(String name) {
        super(name);
        this.effects = new ArrayList();
        // A zero delta keeps the group's own life at 1, so only finishWhenEmpty ends it.
        this.life.setDelta(0.0f);
        this.particles = new ArrayList();
        this.removedEffects = new ArrayList();
        this.destroyedEffects = new ArrayList();
        this.removedParticles = new ArrayList();
        this.updating = false;
        // When set, the group destroys itself once it holds no emitters and no particles.
        this.finishWhenEmpty = true;
        this.emitterCount = 0;
    }

    /**
     * Reinitialize the effect with new values or restore to initial default
     * values.
     */
    @Override
    public final void reset() {
        Iterator<Effector> effectst = this.effects.iterator();
        Effector e = null;
        while (effectst.hasNext()) {
            e = effectst.next();
            e.owner = null;
            if (e.getParent() == null) {
                e.reset();
            } else {
                e.destroy();
            }
        }
        Iterator<Entity> chipst = this.particles.iterator();
        Entity ch = null;
        while (chipst.hasNext()) {
            ch = chipst.next();
            ch.owner = null;
            ch.destroy();
        }
        super.reset();
    }

    private ArrayList copyEffects() {
        return new ArrayList(this.effects);
    }

    /**
     * Add a new effector controlled by the effect group. The effect that is
     * added changes the ownership to the effect group.
     *
     * @param effect  the effect to be added.
     */
    public final void addEffect(Effector effect) {
        // Duplicates are ignored, so each emitter is counted once in emitterCount.
        if (!this.effects.contains(effect)) {
            if (effect instanceof ParticleEmitter) {
                this.emitterCount++;
            }
            this.effects.add(effect);
            // ParticleEmitter uses this group to hand over new particles. The remove message
            // routes the effector's removal to onMessage as "remove_object".
            effect.group = this;
            effect.owner = this;
            effect.removeMessage = "remove_object";
        }
    }

    /**
     * Remove an effector controlled by the effect group.
     *
     * @param effect  the effect to be removed.
     */
    public final void removeEffect(Effector effect) {
        // The count drops only for an emitter this group counted. This keeps emitterCount from
        // going below the number of emitters actually added.
        if (effect instanceof ParticleEmitter && effect.group == this) {
            this.emitterCount--;
        }
        this.effects.remove(effect);
    }

    /**
     * Each particle spawned by an emitter added to the group will use this
     * call to change the ownership of the particle to this group.
     *
     * @param particle  the effected entity or particle.
     */
    public final void addParticle(Entity particle) {
        // Copies of a template that already went through here keep their existing life value and
        // kill action, so these are only added once.
        if (!particle.hasComponent("particle_life")) {
            // create particle life value for particle interface
            particle.addComponent(
                new TweenValue(
                    "particle_life", 1.0f, Curve.of(0.0f, 1.0f)
                )
            );
            // create timer action for particle using the life value
            particle.addAction(
                new Action("kill",
                    new Event(
                        particle,
                        EventType.GAME,
                        "particle_life_minimum_value_reached"
                    ),
                    new Event(
                        particle, EventType.GAME, "kill"
                    ),
                    Scope.LOCAL)
            );
        }
        // The remove message routes the particle's removal to onMessage as "remove_particle",
        // which queues it while the group is iterating.
        particle.owner = this;
        particle.removeMessage = "remove_particle";
        // add the particle to the group for group manipulation
        this.particles.add(particle);
    }

    /**
     * There is no way to apply an effect group to an entity.
     *
     * @param target  the entity that will not be affected by an effect group.
     * @param delta  time between updates in seconds.
     */
    @Override
    public final void applyTo(final Entity target, final float delta) {
        // effect groups do not apply to entities but individuals rather
    }

    /**
     * Update the effect state according to elapsed time and run logic to
     * support the intended purpose of the effect.
     *
     * @param delta  time to update the effect by.
     */
    @Override
    public final void update(final float delta) {
        // remove particles that are marked for removal
        this.particles.removeAll(this.removedParticles);
        // This flushes removals queued by messages since the last update, before anything is
        // iterated.
        this.removedParticles.clear();
        // drop particles taken out of the world without being disposed (persistent ones send no
        // remove message), even when no effector is left to find them in the loop below
        this.particles.removeIf(p -> ((Entity)p).removed);
        // destroy objects marked as remove on the current iteration
        for (Entity effect : (ArrayList<Entity>)this.removedEffects) {
            effect.destroy();
        }
        // remove objects that are removed after destruction
        this.effects.removeAll(this.removedEffects);
        this.removedEffects.clear();
        // when applicable, remove an empty effect group
        if (this.finishWhenEmpty) {
            // it can still run if it has particle emitters yet to make new
            // particles
            if (this.emitterCount == 0) {
                // but it should die if no particles of its own remain
                if (this.particles.size() == 0) {
                    // The group ends here once its last emitter is gone and no particles remain.
                    // The return also skips super.update.
                    this.destroy();
                    return;
                }
            }
        }
        // loop over each effect/emitter contained in the effect group and
        // check for death, movement, and behaviors, as well as applying the
        // effects themselves
        for (Effector effect : (ArrayList<Effector>)this.effects) {
            // check if the effector should be removed or updated
            if (effect.getParent() == null && effect.updatable == true) {
                effect.update(delta);
            }
            // if the effector has a life and is at the end of it, remove it
            if (effect.life.getValue() <= 0.0f) {
                // An expired effector is queued and destroyed after the loop, and its emitter
                // count is taken off there.
                this.removedEffects.add(effect);
                continue;
            }
            // make sure effect enabled to actually have an effect upon entities
            if (effect.isEnabled()) {
                // run the effect as a group against other effects if applicable
                for (Effector e : (ArrayList<Effector>)this.effects) {
                    // do not apply effects to themselves and do not apply to
                    // effectors that are shutting down
                    if (effect != e && e.life.getValue() > 0.0f) {
                        // An effector is applied to every other live effector. Wind, Attractor and
                        // Drift then skip targets that clear affectsParticles.
                        effect.applyTo(e, delta);
                    }
                }
                // loop over the particles to run behaviors for each particle
                this.updating = true;
                for (Entity particle : (ArrayList<Entity>)this.particles) {
                    // skip particles that are dead but not yet detached or removed
                    // or already on the remove list for this particular loop
                    // and do not apply if removed or marked for removal
                    TweenValue value = (TweenValue)particle.getComponent(
                                                        "particle_life"
                                                    );
                    // Every particle went through addParticle, so its "particle_life" value is
                    // present. Dead or removed particles are queued instead of being affected.
                    if (value.getValue() <= 0.0f || particle.removed == true) {
                        // A removed particle may be queued twice. removeAll drops every matching
                        // element, so the duplicates are harmless.
                        if (particle.removed == true ||
                            !this.removedParticles.contains(particle)) {
                            this.removedParticles.add(particle);
                        }
                        continue;
                    } else {
                        effect.applyTo(particle, delta);
                    }
                }
                this.updating = false;
            }
        }
        // remove from array after iterating entities
        for (Effector effect : (ArrayList<Effector>)this.removedEffects) {
            // be sure an emitter is accounted for
            if (effect instanceof ParticleEmitter) {
                // Taking expired emitters off the count lets finishWhenEmpty end the group once
                // all emitters are gone.
                this.emitterCount--;
            }
            // destroy the object properly to prevent memory leaks
            if (!this.destroyedEffects.contains(effect)) {
                effect.destroy();
            }
        }
        this.effects.removeAll(this.removedEffects);
        this.effects.removeAll(this.destroyedEffects);
        this.removedEffects.clear();
        this.destroyedEffects.clear();
        // remove from array after iterating the particles
        this.particles.removeAll(this.removedParticles);
        this.removedParticles.clear();
        // run the inherited logic for a generic entity as well
        super.update(delta);
    }

    /**
     * Respond to messages from the entity core manager and process them.
     *
     * @param event  the event to run the listener on.
     */
    @Override
    public final void onEvent(Event event) {
        // particle removal is a different process than the core entities
        if (event.type == EventType.GAME) {
            if (event.message.equals("remove_particle")) {
                // if currently looping over particles, add to remove list
                if (this.updating) {
                    // Particles are queued while the loop runs and are removed at the end of
                    // update.
                    this.removedParticles.add((Entity)event.source);
                // otherwise, only remove if not in a loop
                } else {
                    this.particles.remove(event.source);
                }
            // process emitters and effects kill messages
            } else if (event.message.equals("remove_object")) {
                // an emitter destroyed from outside (e.g. with the entity it is attached to)
                // is taken off the count too; expired ones were counted off in update
                if (event.source instanceof ParticleEmitter
                        && this.effects.contains(event.source)
                        && !this.removedEffects.contains(event.source)) {
                    this.emitterCount--;
                }
                // if currently looping over effects, add to remove list
                if (this.updating) {
                    this.destroyedEffects.add((Effector)event.source);
                // otherwise, only remove effect if not in a loop
                } else {
                    this.effects.remove(event.source);
                }
            }
        }
        // A stopped event is not passed on to the parent handler.
        if (!event.isStopped()) {
            super.onEvent(event);
        }
    }

    /**
     * Render the entity to the camera.
     *
     * @param camera  the camera to render to.
     */
    @Override
    public final void render(CameraGroup camera) {
        // run the parent render
        super.render(camera);
        // draw the effect group's particles and effects
        for (Effector e : (ArrayList<Effector>)this.effects) {
            // Only the effectors are rendered in this loop. The particles in the list are not
            // drawn here.
            e.render(camera);
        }
    }
}
