package com.dranotec.effect;

import com.dranotec.core.Entity2;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Direction;
import com.dranotec.core.Entity;
import com.dranotec.core.Geometry;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;

import java.util.ArrayList;

/**
 * A particle emitter entity emits instances of a template particle at the
 * position and angle of the emitter.
 */
public final class ParticleEmitter extends Effector {
    /**
     * Templates are emitted in round-robin order through nextIndex. An empty list throws on the
     * first emission.
     */
    private ArrayList particles;
    private int nextIndex;
    public Vec2 velocity;
    public float randomness;
    public float rate;
    public float lifeScale;
    private float emitPhase;
    public boolean randomOffset;
    public float minOffset;
    private float maxOffset;
    public float angularSpread;
    private boolean looping;
    private boolean paused;
    private int burstCount;
    private float delay;
    private boolean hidden;
    public Entity target;
    private float cooldown;
    private float emitAccumulator;
    private float spawnTimer;
    public boolean stopped;

    /**
     * A particle emitter entity emits instances of a template particle at the
     * position and angle of the emitter.
     *
     * @param name  name to give the emitter.
     * @param chips  particles to use as templates for new particles.
     */
    public ParticleEmitter(String name, ArrayList chips) {
        super(name);
        this.affectsParticles = false;
        // The given list is stored as-is, so later changes to it change which templates are
        // emitted.
        this.particles = chips;
        this.nextIndex = 0;
        this.velocity = Vec2.of(0.0f, 0.0f);
        this.randomness = 0.0f;
        this.rate = 0.0f;
        this.lifeScale = 1.0f;
        this.emitPhase = 0.0f;
        this.randomOffset = false;
        this.minOffset = 0.0f;
        this.maxOffset = 1.0f;
        this.angularSpread = 0.0f;
        this.looping = false;
        this.paused = false;
        this.burstCount = 0;
        this.delay = 0.0f;
        this.target = null;
        this.cooldown = 0.0f;
        this.emitAccumulator = 0.0f;
        this.spawnTimer = 0.0f;
        this.stopped = false;
    }

    /**
     * A particle emitter entity emits instances of a template particle at the
     * position and angle of the emitter.
     *
     * @param name  name to give the emitter.
     * @param chip  particle to use as a template for new particles.
     */
    public ParticleEmitter(String name, Entity chip) {
        super(name);
        this.affectsParticles = false;
        this.particles = new ArrayList();
        this.particles.add(chip);
        this.nextIndex = 0;
        this.velocity = Vec2.of(0.0f, 0.0f);
        this.randomness = 0.0f;
        this.rate = 0.0f;
        this.lifeScale = 1.0f;
        this.emitPhase = 0.0f;
        this.randomOffset = false;
        this.minOffset = 0.0f;
        this.maxOffset = 1.0f;
        this.angularSpread = 0.0f;
        this.paused = false;
        this.burstCount = 0;
        this.delay = 0.0f;
        this.target = null;
        this.cooldown = 0.0f;
        this.emitAccumulator = 0.0f;
        this.spawnTimer = 0.0f;
    }

    /**
     * Reinitialize the effect with new values or restore to initial default
     * values.
     */
    @Override
    public final void reset() {
        // The emitter velocity is cleared before the parent reset runs.
        this.velocity.clear();
        super.reset();
    }

    /**
     * There is no way to apply an emitter to an entity.
     *
     * @param other  the entity that will not be affected by an emitter.
     * @param delta  time between updates in seconds.
     */
    @Override
    public final void applyTo(final Entity other, final float delta) {
        // do nothing when an entity is applied to an emitter
    }

    /**
     * Update the effect state according to elapsed time and run logic to
     * support the intended purpose of the effect.
     *
     * @param d  time to update the effect by.
     */
    @Override
    public final void update(final float d) {
        // run the update process of components associated to the effect
        super.update(d);
        // make sure effector still applies its effect to entities
        if (!this.enabled) {
            return;
        }
        // accumulate the number of particles to emit
        this.emitAccumulator += this.rate*d;
        // When life has no range, or stopped is set, the time-based accumulation is discarded. The
        // whole rate, truncated, is emitted on this update.
        if (this.life.getMaximum() == 0.0f) {
            this.emitAccumulator = this.rate;
        }
        if (this.stopped) {
            this.emitAccumulator = this.rate;
        }
        // get source transformation properties
        float[] mat = this.camera.getMatrix();
        float x = this.camera.getX();
        float y = this.camera.getY();
        float z = this.camera.getZ();
        // get emitter depth
        float emitterDepth = this.camera.getDepth();
        // subtract the parent's z position when following the parent
        Entity2 parent = this.getParent();
        // When the emitter follows its parent, the depth is taken relative to the parent's z
        // position.
        if (parent != null) {
            if (((Entity)parent).followsParent) {
                Entity p = (Entity)parent;
                emitterDepth -= p.camera.getZ();
            }
        }
        // emit particles
        int count = (int)this.emitAccumulator;
        for (int i = 0; i < count; i++) {
            // add a new particle to the world using template
            Entity chip = (Entity)this.particles.get(this.nextIndex);
            Entity newCurrent = (Entity)chip.copy();
            newCurrent.inUse = false;
            // group must already be set by EffectGroup.addEffect. addParticle must run before the
            // lifetime is read, because it creates "particle_life" and the kill action for copies
            // that lack them. The lifetime range then becomes 0 to lifeScale and starts at the
            // top, so lifeScale 2 counts down from 2 toward the minimum that fires the kill.
            this.group.addParticle(newCurrent);
            // get the particle lifetime
            TweenValue chipLife = (TweenValue)newCurrent.getComponent(
                                                                "particle_life"
                                                              );
            // determine randomized scalable lifetime for particle
            Curve lifeLimit = Curve.of(
                0.0f, (this.lifeScale+0.0f*Geometry.random()*this.lifeScale)
            );
            // set the total duration for particle lifetime
            chipLife.setLimit(lifeLimit);
            // set the current value of the timer of the particle
            // duration to the total so that it counts down to the limit
            chipLife.setValue(chipLife.getMaximum());
            // be sure to enable the timer to count down
            chipLife.setDelta(-1.0f);
            // add to the owner or the current entity container
            if (this.target != null) {
                // position at the emitter to be added as child
                newCurrent.camera.setPosition(x, y, z);
                // add the particle to the emitter instead of the world
                this.target.addChild(newCurrent);
            } else {
                // position at the emitter to be added since no parent
                newCurrent.camera.setPosition(mat[0], mat[1], emitterDepth);
                // add the particle to the world so it can run on its own
                Core.currentEntities.add(newCurrent);
            }
            // if offset requested
            Direction direction = null;
            if (this.randomOffset == true) {
                // generate a random offset direction
                direction = new Direction(
                    Geometry.randomSigned(), Geometry.randomSigned()
                );
                // The random direction is normalized, and Math.random's value in [0, 1) is clamped
                // to minOffset..maxOffset. The result is scaled by half the emitter size, so with
                // width 40, offset 0.5 and direction (1, 0), the particle shifts 10 units.
                direction.normalize();
                // randomly adjust the offsets to occur anywhere in range
                float offset = (float)Math.random();
                if (offset < this.minOffset) {
                    offset = this.minOffset;
                }
                if (offset > this.maxOffset) {
                    offset = this.maxOffset;
                }
                // apply the random offset to the particle's position
                newCurrent.camera.translate(
                    direction.x()*offset*this.getWidth()/2,
                    direction.y()*offset*this.getHeight()/2,
                    0.0f
                );
            }
            // if there is a random component or more to the direction
            if (this.angularSpread != 0.0f) {
                // The spread replaces any offset direction. angularSpread times Geometry.random()
                // times 2π is added to the velocity's angle, while the speed stays the length of
                // the emitter velocity.
                direction = null;
                // first convert from x-y to radians
                float angle = Geometry.angle(
                    0.0f, 0.0f, this.velocity.x(), this.velocity.y()
                );
                // randomly adjust the angle by the random factor up to 360
                angle = angle + this.angularSpread*Geometry.random()*2.0f*
                                (float)Math.PI;
                // and convert the angle back to a vector
                float radius = Geometry.distance(
                    0.0f, 0.0f, this.velocity.x(), this.velocity.y()
                );
                Vec2 spreadVelocity = Vec2.of(
                    radius*(float)Math.cos(angle),
                    radius*(float)Math.sin(angle)
                );
                // now apply the new direction to the particle.
                newCurrent.camera.velocity.set(
                    spreadVelocity.x()+
                    this.randomness*Geometry.random()*spreadVelocity.x(),
                    spreadVelocity.y()+
                    this.randomness*Geometry.random()*spreadVelocity.y()
                );
            // otherwise, use the given direction on the particle.
            } else {
                // Each axis is scaled by a random multiple of itself, so a randomness of 0 copies
                // the emitter velocity exactly.
                newCurrent.camera.velocity.set(
                    this.velocity.x()+
                    this.randomness*Geometry.random()*this.velocity.x(),
                    this.velocity.y()+
                    this.randomness*Geometry.random()*this.velocity.y()
                );
            }
            // copy the angle of the emitter velocity to the particle
            newCurrent.camera.velocity.angle = this.velocity.angle;
            // the emitter velocity's damping and friction slow the particles down
            if (this.velocity.damping != null) {
                newCurrent.camera.velocity.damping = this.velocity.damping;
            }
            if (this.velocity.friction != null) {
                newCurrent.camera.velocity.friction = this.velocity.friction;
            }
            // decrease by 1 so extra has someplace to come from
            this.emitAccumulator -= 1.0f;
            // With three templates, the indices run 0, 1, 2, 0, and so on.
            this.nextIndex++;
            if (this.nextIndex >= this.particles.size()) {
                this.nextIndex = 0;
            }
        }
        // check alive timer
        if (this.life.getValue() > 0.0f) {
            // The cooldown is held at 0 while the emitter is alive. Once its life runs out, the
            // cooldown drops by d each update, and every update at or below 0 takes one from
            // burstCount until it reaches 0.
            this.cooldown = 0.0f;
        }
        // cooldown for the loop if applicable
        if (this.life.getValue() <= 0.0f) {
            this.cooldown -= d;
            if (this.cooldown <= 0.0f && this.burstCount > 0) {
                this.burstCount--;
            }
        }
    }
}
