/*
 * The constructor picks the medal image for the type; every type but EMPTY also gets a
 * SparkleEmitter with type-specific arguments and a ShineEffect child at z 1. A GAME
 * "show_particles" event triggers a one-time burst of tinted sparkles, built in an effect group on
 * the parent, together with a sound. The panel needs a parent before that event arrives.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Easing;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Sound;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;

/**
 * Displays a medal of the target type along with a sheen and a particle
 * emitter.
 */
public final class MedalPanel extends Entity {

    private MedalType medalType;
    /**
     * Limits each panel to a single particle burst and sound.
     */
    private boolean particlesShown;

    public MedalPanel(final String name, final MedalType medalType) {
        super(name);
        this.medalType = medalType;
        SparkleEmitter sparkleEmitter = null;
        switch (this.medalType) {
            case EMPTY: {
                super.sprite.setImage(Assets.get("gfx/ui/medal_empty"));
                break;
            }
            case BRONZE: {
                super.sprite.setImage(Assets.get("gfx/ui/medal_bronze"));
                // The constructor arguments step from (1, 1.5) for bronze through (3, 1.0) to (6,
                // 0.5) for gold.
                sparkleEmitter = new SparkleEmitter(1.0f, 1.5f, 0f);
                break;
            }
            case SILVER: {
                super.sprite.setImage(Assets.get("gfx/ui/medal_silver"));
                sparkleEmitter = new SparkleEmitter(3.0f, 1.0f, 0f);
                break;
            }
            case GOLD: {
                super.sprite.setImage(Assets.get("gfx/ui/medal_gold"));
                sparkleEmitter = new SparkleEmitter(6.0f, 0.5f, 0f);
                break;
            }
            default:
                break;
        }
        // EMPTY medals get neither the emitter nor the shine.
        if (sparkleEmitter != null) {
            super.addComponent(sparkleEmitter);
            final ShineEffect shineEffect = new ShineEffect("medal");
            shineEffect.position.set(0.0f, 0.0f, 1.0f);
            super.addChild(shineEffect);
        }
        this.particlesShown = false;
    }

    private void spawnParticles() {
        if (this.particlesShown) {
            return;
        }
        this.particlesShown = true;
        // The effect group and the emitter's target are the parent, not this medal.
        Entity parent = (Entity) this.getParent();
        final EffectGroup effectGroup = new EffectGroup("medal_psys");
        parent.addChild(effectGroup);
        final Entity sparkle = Entity.create("medal_part");
        sparkle.sprite.setImage(Assets.get("gfx/ui/medal_sparkle"));
        // Gold gets a warm yellow tint, silver a light grey, and any other type the bronze-like
        // tint.
        if (this.medalType == MedalType.GOLD) {
            sparkle.color.set(255f, 255f, 192f, 1.0f);
        } else if (this.medalType == MedalType.SILVER) {
            sparkle.color.set(235f, 235f, 235f, 1.0f);
        } else {
            sparkle.color.set(235f, 205f, 192f, 1.0f);
        }
        sparkle.color.alphaSpeed = -0.5f;
        // Each sparkle starts at a random scale from 0.25 to 0.75, shrinks to 0 over 2.5 s and has
        // an alpha speed of -0.5.
        final float startScale = 0.25f + (float) Math.random() * 0.5f;
        sparkle.scale.set(startScale, startScale);
        sparkle.scale.tweenTo(0.0f, 0.0f, 2.5f, Easing.CONSTANT);
        sparkle.template = true;
        final ParticleEmitter particleEmitter = new ParticleEmitter("gen", sparkle);
        particleEmitter.life.setValue(0.0f);
        // Rate is 40, halved to 20 when the particle_amount setting is "low".
        particleEmitter.rate = 40f;
        if (Core.settings.get("particle_amount")
                .equals("low")) {
            particleEmitter.rate /= 2.0f;
        }
        particleEmitter.stopped = true;
        particleEmitter.setSize(super.sprite.getWidth(), super.sprite.getHeight());
        particleEmitter.lifeScale = 2.5f;
        particleEmitter.velocity.set(850f, 0f);
        particleEmitter.velocity.damping = 0.99f;
        particleEmitter.angularSpread = 1.0f;
        particleEmitter.randomness = 0.3f;
        // The emitter sits at the medal's position, one unit lower in z.
        particleEmitter.position.set(this.position.getX(), this.position.getY(), this.position.getZ() - 1.0f);
        particleEmitter.target = parent;
        effectGroup.addEffect(particleEmitter);
        Sound.play(Sound.load("medal_get", Assets
                .get("snd/sfx/medal_get")));
    }

    @Override
    public final void handleEvent(final Event event) {
        // Only a GAME "show_particles" event is consumed here; all other events go to the base
        // Entity handling.
        if (event.type == EventType.GAME && event.message.equals("show_particles")) {
            this.spawnParticles();
            event.stop();
        }
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
}
