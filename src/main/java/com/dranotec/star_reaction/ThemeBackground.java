/*
 * Builds the backdrop entity for one Rainbow world: the switch picks the texture path, and one of
 * three branches then configures children. TITLE and MENU get two tinted gradient strips at the
 * layer edges. Any other world is frozen with no effects when SaveMigration.normalTiming is false.
 * Otherwise it gets prewarm set and, for the six colour worlds, particle emitters, a wind drift or
 * attractor vortices grouped under EffectGroup children. The "particle_amount" setting of "low"
 * drops some groups and halves some emission rates. Everything is wired in the constructor, and
 * init only advances a prewarmed, unfrozen background through 300 fixed update steps after the
 * base init.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Interpolator;
import com.dranotec.core.TweenValue;
import com.dranotec.effect.Attractor;
import com.dranotec.effect.Drift;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;

import java.util.ArrayList;

/**
 * Declared final, and init is final as well, so no subclass can change the prewarm sequence that
 * init runs.
 */
public final class ThemeBackground extends com.dranotec.core.Entity {

    /** Set for stage backgrounds whose effects are run ahead on the first frame. */
    private boolean prewarm;

    /**
     * All children, effects and the texture are set up here, and init relies on the prewarm and
     * frozen flags this constructor leaves behind, so construction has to finish before init is
     * called.
     */
    public ThemeBackground(String id, Rainbow world) {

        super(id);

        // init reads this flag. It is set true only for stage worlds when normal timing is on.
        prewarm = false;
        // The background sits at z -10, while every particle template built below is placed at z
        // 32.
        position.set(0.0f, 0.0f, -10.0f);

        String assetsPath = "";

        boolean gradient = false;

        // Only TITLE and MENU set gradient, so those two are the only worlds that take the
        // edge-strip branch; each colour case only chooses its texture path.
        switch (world) {

            case TITLE:
                assetsPath = "gfx/bg/bg_menu";
                gradient = true;
                break;

            case MENU:
                assetsPath = "gfx/bg/bg_menu2";
                gradient = true;
                break;

            case RED:
                assetsPath = "gfx/bg/bg_red";
                break;

            case ORANGE:
                assetsPath = "gfx/bg/bg_orange";
                break;

            case YELLOW:
                assetsPath = "gfx/bg/bg_yellow";
                break;

            case GREEN:
                assetsPath = "gfx/bg/bg_green";
                break;

            case BLUE:
                assetsPath = "gfx/bg/bg_blue";
                break;

            case VIOLET:
                assetsPath = "gfx/bg/bg_violet";
                break;
        }

        // Darken the left and right edges of the menu backgrounds
        if (gradient) {
            // Both strips read the main layer's width and height once, here, so they are sized for
            // the layer as it is at construction time.
            Entity child = Entity.create("gradient_left");
            child.sprite.setTexture(Assets.load("gfx/bg/bg_gradient"));
            // The x scale of 0.5 narrows the strip and the y scale equal to the layer height
            // stretches it vertically.
            child.scale.set(0.5f, Core.mainLayer.getHeight());
            // Worked example: with a layer width of 1920 and a sprite width of 64, x is -1920 / 2
            // + 64 / 2 / 2 = -960 + 16 = -944.
            child.position.set(
                -Core.mainLayer.getWidth() / 2.0f + child.sprite.getWidth() / 2 / 2, 0
            );
            // Both strips use the same 0.5 tint; change them together to keep the two edges
            // matched.
            child.color.tint = 0.5f;
            this.addChild(child);

            child = Entity.create("gradient_right");
            child.sprite.setTexture(Assets.load("gfx/bg/bg_gradient"));
            // Apart from its name and position, the right strip differs from the left only in its
            // negative x scale of -0.5.
            child.scale.set(-0.5f, Core.mainLayer.getHeight());
            // This mirrors the left position: with the same numbers as above, x is 960 - 16 = 944.
            child.position.set(
                    Core.mainLayer.getWidth() / 2.0f - child.sprite.getWidth() / 2 / 2, 0
            );
            child.color.tint = 0.5f;
            this.addChild(child);

        // Without normal timing the background stays frozen
        } else if (!SaveMigration.normalTiming) {
            // A frozen background keeps prewarm false and gets no effect children. Its only
            // content is the texture, and init stops after the base init.
            frozen = true;

        // Main stage background effects
        } else {
            // Set before the colour checks, so every world reaching this branch is prewarmed,
            // including one that matches none of the colour branches below.
            prewarm = true;

            // Red background -- embers from the sky
            if (world == Rainbow.RED) {

                // Add container
                EffectGroup container = new EffectGroup("psys");
                // The container joins the background first and receives its emitter only at the
                // end of this block. Later blocks follow the same order.
                this.addChild(container);

                // Template list for the ember emitter. It holds exactly one particle.
                ArrayList<Entity> particles = new ArrayList<Entity>();

                // Create particle
                Entity newParticle = Entity.create("bg_part");
                newParticle.sprite.setTexture(Assets.load(
                    "gfx/special/fireParticle/frame0004"
                ));
                newParticle.position.set(0, 0, 32);
                newParticle.scale.set(0.15f, 0.15f);
                // The scale tween lasts 3.5, the same value given to the emitter's lifeScale
                // below. When changing one, check the other.
                newParticle.scale.tweenTo(0.05f, 0.05f, 3.5f, Easing.EASEIN);
                newParticle.color.set(1.0f, 0.8f, 0.8f, 1.0f);
                // Only the alpha moves, from 1.0 to 0.0 over 3.5 with EXPOIN; the reddish RGB of
                // 1.0, 0.8, 0.8 stays fixed.
                newParticle.color.tweenTo(
                    1.0f, 0.8f, 0.8f, 0.0f, 3.5f, Easing.EXPOIN
                );
                // This is the only template in the file whose sprite animation is set to loop.
                newParticle.sprite.animation.looping = true;
                // The template is frozen before it is handed to the emitter, as is every particle
                // template in this constructor.
                newParticle.frozen = true;
                particles.add(newParticle);

                // Add emitter
                ParticleEmitter emitter = new ParticleEmitter(
                    "gen",
                    particles
                );
                // This three-call pattern gives the emitter a 0..10 limit, a value of 10 and a
                // delta of 0. The same pattern is used on every emitter here, and the wind drift
                // and vortices also get a zero delta.
                emitter.life.setLimit(Curve.between(0, 10));
                emitter.life.setValue(10);
                emitter.life.setDelta(0.0f);
                // A 1470 by 1 emitter area, placed at -450, -570 a few lines below.
                emitter.setSize(1470, 1);
                emitter.updatable = true;
                emitter.minOffset = 1.0f;
                emitter.rate = 1;
                emitter.lifeScale = 3.5f;
                // With velocity -150, 150, rate 1 and lifeScale 3.5, this is the sparsest and
                // shortest-lived emitter in the red set.
                emitter.velocity.set(-150.0f, 150.0f);
                emitter.position.set(-450, -570);
                emitter.target = this;
                container.addEffect(emitter);

                // Particle details depend on current setting
                if (!Core.settings.getString(
                                        "particle_amount"
                                       ).equals("low")) {

                    // Add container
                    EffectGroup container2 = new EffectGroup("psys2");
                    // This group and its wind drift exist only when particle_amount is anything
                    // other than "low"; on "low" the red world keeps just the ember emitter.
                    this.addChild(container2);

                    ArrayList<Entity> particles2 = new ArrayList<Entity>();

                    // Create particle
                    Entity newParticle3 = Entity.create("bg_part");
                    newParticle3.sprite.setTexture(Assets.load(
                        "gfx/special/white_particle"
                    ));
                    newParticle3.position.set(0, 0, 32);
                    // Starts at half alpha. The tween below keeps the RGB at 1, 0.25, 0 and takes
                    // only the alpha to 0 over 7 with CONSTANT easing.
                    newParticle3.color.set(1, 0.25f, 0, 0.5f);
                    newParticle3.scale.set(0.15f, 0.15f);
                    newParticle3.scale.tweenTo(
                        0.0f, 0.0f, 7.0f, Easing.EASEIN
                    );
                    newParticle3.color.tweenTo(
                        1, 0.25f, 0, 0.0f, 7.0f, Easing.CONSTANT
                    );
                    // The first of two templates in particles2; the second differs in colour and
                    // size.
                    newParticle3.frozen = true;
                    particles2.add(newParticle3);

                    // Create particle
                    Entity newParticle2 = Entity.create("bg_part");
                    newParticle2.sprite.setTexture(Assets.load(
                        "gfx/special/white_particle"
                    ));
                    newParticle2.position.set(0, 0, 32);
                    // A larger, brighter variant. Its tween also moves green from 0.35 to 0.5
                    // while alpha falls from 0.75 to 0.
                    newParticle2.color.set(1, 0.35f, 0.05f, 0.75f);
                    newParticle2.scale.set(0.175f, 0.175f);
                    newParticle2.scale.tweenTo(
                        0.0f, 0.0f, 7.0f, Easing.EASEIN
                    );
                    newParticle2.color.tweenTo(
                        1, 0.5f, 0.05f, 0.0f, 7.0f, Easing.CONSTANT
                    );
                    newParticle2.frozen = true;
                    particles2.add(newParticle2);

                    // Add emitter
                    ParticleEmitter emitter2 = new ParticleEmitter(
                        "gen",
                        particles2
                    );
                    emitter2.life.setLimit(Curve.between(0, 10));
                    emitter2.life.setValue(10);
                    emitter2.life.setDelta(0.0f);
                    // At 1920 wide this emitter is wider than the 1470 ember emitter and is placed
                    // at 500, -540.
                    emitter2.setSize(1920, 1);
                    emitter2.updatable = true;
                    emitter2.minOffset = 1.0f;
                    // A rate of 6 with lifeScale 10 makes this the denser, longer-lived of the two
                    // red emitters.
                    emitter2.rate = 6;
                    emitter2.lifeScale = 10;
                    emitter2.velocity.set(0.0f, 200.0f);
                    // A randomness of 0.5 applies only to this emitter; the ember emitter sets
                    // none.
                    emitter2.randomness = 0.5f;
                    emitter2.position.set(500, -540);
                    emitter2.target = this;
                    container2.addEffect(emitter2);

                    // Create drift in wind direction
                    Drift wind = new Drift(
                        "wind",
                        new TweenValue("x_force", 100.0f, Curve.between(
                            100.0f, -700.0f
                        )),
                        new TweenValue("y_force", 0.0f, null)
                    );

                    // Direction of drift
                    wind.xTimer.tweenTo(-700.0f, 4.0f, Easing.HERMITE);
                    // The interpolator is changed only after tweenTo has been called on xTimer.
                    // Every REVERSE interpolator in this constructor is assigned in that same
                    // order.
                    wind.xTimer.tween.interpolator = Interpolator.REVERSE;

                    // Apply effects
                    wind.life.setDelta(0.0f);
                    // The wind is added to container2 only, next to the second emitter, and is
                    // never added to the ember container.
                    container2.addEffect(wind);
                }

            // Orange background -- pulsing rings along an arc
            } else if (world == Rainbow.ORANGE) {

                // Positions and sizes of rings
                float[][] positions = {
                    {-794, -17, 0.6f},
                    {-531, 78, 0.3f},
                    {-308, 138, 0.2f},
                    {-209, 173, 0.15f},
                    {-135, 191, 0.10f},
                    {-72, 216, 0.075f},
                    {-28, 234, 0.05f},
                    {3, 242, 0.04f},
                    {30, 247, 0.03f},
                    {77, 246, 0.03f},
                    {89, 242, 0.04f},
                    {118, 233, 0.075f},
                    {162, 223, 0.10f},
                    {228, 208, 0.15f},
                    {295, 179, 0.20f},
                    {385, 151, 0.30f},
                    {538, 91, 0.35f},
                    {756, -18, 0.60f}
                };

                // Add container
                EffectGroup rayContainer = new EffectGroup("psys2");
                // This group holds only the per-ring light emitters. The rings themselves are
                // added straight to the background below.
                this.addChild(rayContainer);

                // Add particles
                for (int ii = 0; ii < positions.length; ii++) {

                    // Create ring particle
                    Entity newParticle = Entity.create("effect" + ii);
                    newParticle.sprite.setTexture(Assets.load(
                        "gfx/special/ring_particle"
                    ));
                    newParticle.position.set(
                        positions[ii][0], positions[ii][1]
                    );
                    // Column 2 gives both the ring's scale and, further down, the size and speed
                    // of its light particles.
                    newParticle.scale.set(
                        positions[ii][2], positions[ii][2]
                    );
                    // Alpha starts at 0.15 and tweens to 0 over 3 with HERMITE, with the
                    // interpolator then set to REVERSE.
                    newParticle.color.set(1.0f, 1.0f, 1.0f, 0.15f);
                    newParticle.color.tweenTo(
                        1.0f,
                        1.0f,
                        1.0f,
                        0.0f,
                        3.0f,
                        Easing.HERMITE
                    );
                    newParticle.color.tween.interpolator =
                        Interpolator.REVERSE;
                    // The ring tweens to half its scale over the same 3.0 as its alpha. For
                    // example, the 0.6 ring goes to 0.3.
                    newParticle.scale.tweenTo(
                        positions[ii][2] * 0.5f,
                        positions[ii][2] * 0.5f,
                        3.0f,
                        Easing.HERMITE
                    );
                    newParticle.scale.tween.interpolator =
                        Interpolator.REVERSE;
                    newParticle.frozen = true;
                    // Each ring is a direct, frozen child of the background rather than a template
                    // given to an emitter.
                    this.addChild(newParticle);

                    // Extra particle details depend on current setting
                    if (!Core.settings.getString(
                                            "particle_amount"
                                           ).equals("low")) {
                        // Only rings with scale 0.15 or more get light particles. That is the
                        // first four rows and the last five, so 9 of the 18 rings. 0.15f compares
                        // equal to itself, so both 0.15 rows qualify.
                        if (positions[ii][2] >= 0.15f) {

                            // Create light particles around the ring
                            ArrayList<Entity> particles =
                                new ArrayList<Entity>();

                            // Create particle
                            Entity newParticle2 = Entity.create("bg_part");
                            newParticle2.sprite.setTexture(Assets.load(
                                "gfx/special/white_particle"
                            ));
                            newParticle2.position.set(0, 0, 32);
                            newParticle2.color.set(1.0f, 1.0f, 1.0f, 1.0f);
                            // Worked example: the 0.6 ring gives particles of scale 0.3 × 0.6 =
                            // 0.18, and a 0.15 ring gives 0.045.
                            newParticle2.scale.set(
                                0.3f * positions[ii][2],
                                0.3f * positions[ii][2]
                            );
                            // The colour tween's 9.0 duration matches this emitter's lifeScale of
                            // 9. Colour moves from white to 1.0, 0.75, 0.25 while alpha reaches 0.
                            newParticle2.color.tweenTo(
                                1.0f,
                                0.75f,
                                0.25f,
                                0.0f,
                                9.0f,
                                Easing.CONSTANT
                            );
                            newParticle2.frozen = true;
                            particles.add(newParticle2);

                            // Add emitter
                            ParticleEmitter emitter2 = new ParticleEmitter(
                                "gen",
                                particles
                            );
                            emitter2.life.setLimit(Curve.between(0, 10));
                            emitter2.life.setValue(10);
                            emitter2.life.setDelta(0.0f);
                            // The emission area is a third of the ring's own width and height, so
                            // it follows each ring's size.
                            emitter2.setSize(
                                newParticle.getWidth() / 3.0f,
                                newParticle.getHeight() / 3.0f
                            );
                            emitter2.updatable = true;
                            emitter2.rate = 3;
                            emitter2.lifeScale = 9;
                            // Velocity scales with the ring. For 0.6 it is 24, -18; for 0.15 it is
                            // 6, -4.5.
                            emitter2.velocity.set(
                                40.0f * positions[ii][2],
                                -30.0f * positions[ii][2]
                            );
                            emitter2.randomness = 0.2f;
                            // The emitter sits at the same x, y as its ring, taken from the same
                            // positions row.
                            emitter2.position.set(
                                positions[ii][0], positions[ii][1]
                            );
                            emitter2.target = this;
                            rayContainer.addEffect(emitter2);
                        }
                    }
                }

                // Add container
                EffectGroup container = new EffectGroup("psys");
                // This beam emitter is added on every setting, after the ring loop has finished.
                this.addChild(container);

                ArrayList<Entity> particles = new ArrayList<Entity>();

                // Create particle
                Entity newParticle = Entity.create("bg_part");
                newParticle.sprite.setTexture(Assets.load(
                    "gfx/special/beam/orange/beam_particle"
                ));
                newParticle.position.set(0, 0, 32);
                newParticle.scale.set(0.4f, 0.4f);
                // The template shrinks from 0.4 to 0 over 10, the same as the emitter's lifeScale
                // of 10 below.
                newParticle.scale.tweenTo(0.0f, 0.0f, 10.0f, Easing.CONSTANT);
                newParticle.frozen = true;
                particles.add(newParticle);

                // Add emitter
                ParticleEmitter emitter = new ParticleEmitter(
                    "gen",
                    particles
                );
                emitter.life.setLimit(Curve.between(0, 10));
                emitter.life.setValue(10);
                emitter.life.setDelta(0.0f);
                emitter.setSize(1920, 1);
                emitter.updatable = true;
                emitter.minOffset = 1.0f;
                emitter.rate = 1;
                emitter.lifeScale = 10;
                // Starts at -500, 540 with velocity 200, -100 and randomness 0.5. It is 1920 wide
                // and emits at rate 1.
                emitter.velocity.set(200.0f, -100.0f);
                emitter.randomness = 0.5f;
                emitter.position.set(-500, 540);
                emitter.target = this;
                container.addEffect(emitter);

            // Yellow background -- glowing motes swirling around a vortex
            } else if (world == Rainbow.YELLOW) {

                // Particle details depend on current setting
                if (!Core.settings.getString(
                                        "particle_amount"
                                       ).equals("low")) {

                    // Add container
                    EffectGroup container = new EffectGroup("psys");
                    // The whole mote group, including its vortex, is built only when
                    // particle_amount is not "low". The beam group after it is built on every
                    // setting.
                    this.addChild(container);

                    ArrayList<Entity> particles = new ArrayList<Entity>();

                    // Create particle
                    Entity newParticle = Entity.create("bg_part");
                    newParticle.sprite.setTexture(Assets.load(
                        "gfx/special/white_particle"
                    ));
                    newParticle.position.set(0, 0, 32);
                    // Alpha starts at 0 and rises to 0.5 over 3 with CONSTANT easing. Blue falls
                    // to 0.1 at the same time.
                    newParticle.color.set(1.0f, 1.0f, 1.0f, 0.0f);
                    newParticle.color.tweenTo(
                        1, 1, 0.1f, 0.5f, 3.0f, Easing.CONSTANT
                    );
                    newParticle.scale.set(0.4f, 0.4f);
                    newParticle.scale.tweenTo(
                        0.0f, 0.0f, 9.0f, Easing.EASEIN
                    );
                    newParticle.frozen = true;
                    particles.add(newParticle);

                    // Add emitter
                    ParticleEmitter emitter = new ParticleEmitter(
                        "gen",
                        particles
                    );
                    emitter.life.setLimit(Curve.between(0, 10));
                    emitter.life.setValue(10);
                    emitter.life.setDelta(0.0f);
                    // A 100 by 100 square, the only non-strip emitter area among the yellow
                    // effects.
                    emitter.setSize(100, 100);
                    emitter.updatable = true;
                    emitter.minOffset = 1.0f;
                    emitter.rate = 6;
                    emitter.lifeScale = 9;
                    emitter.velocity.set(50.0f, 0.0f);
                    emitter.randomness = 0.4f;
                    // The only yellow settings for angular spread (1.0) and velocity damping
                    // (0.995). Together with the vortex below, they set how the motes move.
                    emitter.angularSpread = 1.0f;
                    emitter.velocity.damping = 0.995f;
                    // This is the same point as the single vortex row below, so the motes are
                    // emitted at the vortex centre.
                    emitter.position.set(24, -304);
                    emitter.target = this;
                    container.addEffect(emitter);

                    // Add vortices that swirl the motes
                    float[][] vortices = {
                        {24, -304, 0.1f}
                    };
                    // The table has one row, so this loop builds one vortex named vortex0.
                    for (int ii = 0; ii < vortices.length; ii++) {

                        // Create vortex
                        Attractor vortex = new Attractor(
                            "vortex" + ii,
                            -20.0f
                        );
                        // Contact with the vortex does not kill particles, and affectsParticles is
                        // turned off, on every vortex in this file.
                        vortex.killOnContact = false;
                        vortex.affectsParticles = false;
                        // Range is 200 times the absolute weight. Here that is 200 × 0.1 = 20.
                        vortex.range = 200 * Math.abs(vortices[ii][2]);
                        // The sign of the weight picks the swirl direction. A weight of exactly 0
                        // would take the negative branch.
                        if (vortices[ii][2] > 0.0f) {
                            vortex.swirl = 8.5f;
                        } else {
                            vortex.swirl = -8.5f;
                        }
                        vortex.life.setDelta(0.0f);
                        vortex.setSize(20, 20);
                        vortex.position.set(
                            vortices[ii][0], vortices[ii][1]
                        );
                        // The vortex shares the motes' container rather than getting its own
                        // group.
                        container.addEffect(vortex);
                    }
                }

                // Add container
                EffectGroup container2 = new EffectGroup("psys2");
                // The yellow beam group is built on every particle_amount setting.
                this.addChild(container2);

                ArrayList<Entity> particles2 = new ArrayList<Entity>();

                // Create particle
                Entity newParticle2 = Entity.create("bg_part");
                newParticle2.sprite.setTexture(Assets.load(
                    "gfx/special/beam/yellow/beam_particle"
                ));
                newParticle2.position.set(0, 0, 32);
                newParticle2.color.set(1.0f, 1.0f, 1.0f, 0.0f);
                // Alpha starts at 0 and reaches 0.2 over 2.0, while scale falls from 0.4 to 0 over
                // 10.
                newParticle2.color.tweenTo(
                    1, 1, 1, 0.2f, 2.0f, Easing.CONSTANT
                );
                newParticle2.scale.set(0.4f, 0.4f);
                newParticle2.scale.tweenTo(0.0f, 0.0f, 10.0f, Easing.CONSTANT);
                newParticle2.frozen = true;
                particles2.add(newParticle2);

                // Add emitter
                ParticleEmitter emitter2 = new ParticleEmitter(
                    "gen",
                    particles2
                );
                emitter2.life.setLimit(Curve.between(0, 10));
                emitter2.life.setValue(10);
                emitter2.life.setDelta(0.0f);
                emitter2.setSize(1920, 1);
                emitter2.updatable = true;
                emitter2.minOffset = 1.0f;
                emitter2.rate = 2;
                emitter2.lifeScale = 10;
                emitter2.velocity.set(0.0f, -100.0f);
                emitter2.randomness = 0.5f;
                emitter2.position.set(0, 540);
                emitter2.target = this;
                container2.addEffect(emitter2);

            // Green background -- leaves in the sky
            } else if (world == Rainbow.GREEN) {

                // Add container
                EffectGroup container = new EffectGroup("psys");
                this.addChild(container);

                ArrayList<Entity> particles = new ArrayList<Entity>();

                // Create particle
                Entity newParticle = Entity.create("bg_part");
                newParticle.sprite.setTexture(Assets.load(
                    "gfx/special/leaf"
                ));
                newParticle.position.set(0, 0, 32);
                newParticle.color.set(0.6f, 0.6f, 0.6f, 1.0f);
                newParticle.scale.set(0.75f, 0.75f);
                // The y scale tweens from 0.75 to -0.75 over 1.0 with HERMITE and then gets a
                // REVERSE interpolator; x stays at 0.75.
                newParticle.scale.tweenTo(
                    0.75f, -0.75f, 1.0f, Easing.HERMITE
                );
                newParticle.scale.tween.interpolator = Interpolator.REVERSE;
                // The sprite animation is advanced by 0.5 on the template before it is frozen and
                // given to the emitter.
                newParticle.sprite.animation.update(0.5f);
                newParticle.frozen = true;
                particles.add(newParticle);

                // Add emitter
                ParticleEmitter emitter = new ParticleEmitter(
                    "gen",
                    particles
                );
                emitter.life.setLimit(Curve.between(0, 10));
                emitter.life.setValue(10);
                emitter.life.setDelta(0.0f);
                emitter.setSize(1920, 1);
                emitter.updatable = true;
                emitter.minOffset = 1.0f;
                emitter.rate = 1;
                // lifeScale 15 is the longest of any emitter in this file.
                emitter.lifeScale = 15;
                emitter.velocity.set(-200.0f, 100.0f);
                emitter.randomness = 0.5f;
                emitter.position.set(500, -540);
                emitter.target = this;
                container.addEffect(emitter);

                // Particle details depend on current setting
                if (!Core.settings.getString(
                                        "particle_amount"
                                       ).equals("low")) {

                    // Add container
                    EffectGroup container2 = new EffectGroup("psys2");
                    // The white-particle layer is skipped on "low"; the leaf emitter above is kept
                    // on every setting.
                    this.addChild(container2);

                    ArrayList<Entity> particles2 = new ArrayList<Entity>();

                    // Create particle
                    Entity newParticle2 = Entity.create("bg_part");
                    newParticle2.sprite.setTexture(Assets.load(
                        "gfx/special/white_particle"
                    ));
                    newParticle2.position.set(0, 0, 32);
                    newParticle2.color.set(0.9f, 1.0f, 1.0f, 0.0f);
                    newParticle2.color.tweenTo(
                        0.9f, 1, 1, 0.25f, 1.5f, Easing.CONSTANT
                    );
                    newParticle2.scale.set(0.1f, 0.1f);
                    newParticle2.scale.tweenTo(
                        0.0f, 0.0f, 9.0f, Easing.EASEIN
                    );
                    newParticle2.frozen = true;
                    particles2.add(newParticle2);

                    // Add emitter
                    ParticleEmitter emitter2 = new ParticleEmitter(
                        "gen",
                        particles2
                    );
                    emitter2.life.setLimit(Curve.between(0, 10));
                    emitter2.life.setValue(10);
                    emitter2.life.setDelta(0.0f);
                    // A 500 by 10 strip with rate 27, the highest emission rate in this file.
                    emitter2.setSize(500, 10);
                    emitter2.updatable = true;
                    emitter2.minOffset = 1.0f;
                    emitter2.rate = 27;
                    emitter2.lifeScale = 9;
                    // Velocity 80, -120 with damping 0.9915 and an angular spread of 0.05. This
                    // emitter is placed at 303, 399.
                    emitter2.velocity.set(80.0f, -120.0f);
                    emitter2.randomness = 0.3f;
                    emitter2.angularSpread = 0.05f;
                    emitter2.velocity.damping = 0.9915f;
                    emitter2.position.set(303, 399);
                    emitter2.target = this;
                    container2.addEffect(emitter2);
                }

            // Blue background -- snow in the sky
            } else if (world == Rainbow.BLUE) {

                // Add container
                EffectGroup container = new EffectGroup("psys");
                this.addChild(container);

                ArrayList<Entity> particles = new ArrayList<Entity>();

                // Create particle
                Entity newParticle = Entity.create("bg_part");
                newParticle.sprite.setTexture(Assets.load(
                    "gfx/special/white_particle"
                ));
                newParticle.position.set(0, 0, 32);
                // Alpha fades in from 0 to 0.75 over 1.5; blue keeps RGB 0.8, 0.9, 1.0 throughout.
                newParticle.color.set(0.8f, 0.9f, 1.0f, 0.0f);
                newParticle.color.tweenTo(
                    0.8f, 0.9f, 1.0f, 0.75f, 1.5f, Easing.CONSTANT
                );
                newParticle.scale.set(0.4f, 0.4f);
                newParticle.scale.tweenTo(
                    0.0f, 0.0f, 9.0f, Easing.EASEIN
                );
                newParticle.frozen = true;
                particles.add(newParticle);

                // Create particle
                Entity newParticle2 = Entity.create("bg_part");
                newParticle2.sprite.setTexture(Assets.load(
                    "gfx/special/white_particle"
                ));
                newParticle2.position.set(0, 0, 32);
                newParticle2.color.set(0.65f, 0.8f, 1.0f, 0.0f);
                newParticle2.color.tweenTo(
                    0.65f, 0.8f, 1.0f, 0.5f, 1.0f, Easing.CONSTANT
                );
                newParticle2.scale.set(0.3f, 0.3f);
                newParticle2.scale.tweenTo(
                    0.0f, 0.0f, 9.0f, Easing.EXPOIN
                );
                newParticle2.frozen = true;
                // Both snow templates go into the same list, which is later given to both
                // emitters.
                particles.add(newParticle2);

                // Add emitter
                ParticleEmitter emitter = new ParticleEmitter(
                    "gen",
                    particles
                );
                emitter.life.setLimit(Curve.between(0, 10));
                emitter.life.setValue(10);
                emitter.life.setDelta(0.0f);
                emitter.setSize(200, 1);
                emitter.updatable = true;
                emitter.minOffset = 1.0f;
                emitter.rate = 6;

                if (Core.settings.getString(
                                        "particle_amount"
                                       ).equals("low")) {
                    // On "low" the rate drops from 6 to 3. Six halves exactly, so the result is 3
                    // whether rate is an int or a float.
                    emitter.rate /= 2;
                }

                emitter.lifeScale = 9;
                emitter.velocity.set(-200.0f, -100.0f);
                emitter.randomness = 0.6f;
                emitter.velocity.damping = 0.998f;
                emitter.position.set(-822, 540);
                emitter.target = this;
                container.addEffect(emitter);

                // Add container
                EffectGroup container2 = new EffectGroup("psys2");
                this.addChild(container2);

                // Add emitter
                ParticleEmitter emitter2 = new ParticleEmitter(
                    "gen",
                    particles
                );
                emitter2.life.setLimit(Curve.between(0, 10));
                emitter2.life.setValue(10);
                emitter2.life.setDelta(0.0f);
                emitter2.setSize(200, 1);
                emitter2.updatable = true;
                emitter2.minOffset = 1.0f;
                emitter2.rate = 6;

                if (Core.settings.getString(
                                        "particle_amount"
                                       ).equals("low")) {
                    emitter2.rate /= 2;
                }

                emitter2.lifeScale = 9;
                emitter2.velocity.set(200.0f, 100.0f);
                emitter2.randomness = 0.6f;
                emitter2.velocity.damping = 0.998f;
                emitter2.position.set(822, -540);
                emitter2.target = this;
                container2.addEffect(emitter2);

                // Place vortices among the snowflakes
                float[][] vortices = {
                    {-714, 282, 1.5f},
                    {-388, 196, -0.5f},
                    {-408, 352, -1},
                    {0, 300, -1.5f},
                    {106, 306, -1},
                    {114, 170, -1},
                    {194, -64, 1.75f},
                    {0, -364, -0.05f},
                    {466, -110, -1.25f},
                    {756, -312, 1}
                };
                // Ten vortices, one per row of x, y and a signed weight.
                for (int ii = 0; ii < vortices.length; ii++) {

                    // Create vortex
                    Attractor vortex = new Attractor(
                        "vortex" + ii,
                        -100.0f
                    );
                    vortex.killOnContact = false;
                    vortex.affectsParticles = false;
                    // Worked example: weight 1.75 gives a range of 350, -1.5 gives 300, and -0.05
                    // gives 10.
                    vortex.range = 200 * Math.abs(vortices[ii][2]);
                    if (vortices[ii][2] > 0.0f) {
                        vortex.swirl = 8.5f;
                    } else {
                        vortex.swirl = -8.5f;
                    }
                    // These checks run after the sign-based swirl and overwrite it. Index 8 is the
                    // 466, -110 row and index 7 is the 0, -364 row, so reordering the table moves
                    // these overrides to other vortices.
                    if (ii == 8) {
                        vortex.strength = -200;
                        vortex.swirl = -0.5f;
                    } else if (ii == 7) {
                        vortex.strength = -400;
                        vortex.swirl = -0.5f;
                    }
                    vortex.life.setDelta(0.0f);
                    vortex.setSize(20, 20);
                    vortex.position.set(vortices[ii][0], vortices[ii][1]);
                    // Indices 0 to 6 (seven vortices) go to the first snow group and 7 to 9
                    // (three) to the second. The split also depends on the table order.
                    if (ii <= 6) {
                        container.addEffect(vortex);
                    } else {
                        container2.addEffect(vortex);
                    }
                }

            // Violet background -- particles in the sky
            } else if (world == Rainbow.VIOLET) {

                // Add container
                EffectGroup container = new EffectGroup("psys");
                this.addChild(container);

                ArrayList<Entity> particles = new ArrayList<Entity>();

                // Create particle
                Entity newParticle = Entity.create("bg_part");
                newParticle.sprite.setTexture(Assets.load(
                    "gfx/special/white_particle"
                ));
                newParticle.position.set(0, 0, 32);
                // Neither violet template gets a colour tween, so their alphas of 0.35 and 0.5 are
                // changed only by the scale tween's companions, not here.
                newParticle.color.set(1.0f, 0.6f, 1.0f, 0.35f);
                newParticle.scale.set(0.4f, 0.4f);
                newParticle.scale.tweenTo(0.0f, 0.0f, 10.0f, Easing.CONSTANT);
                newParticle.frozen = true;
                particles.add(newParticle);

                // Create particle
                Entity newParticle2 = Entity.create("bg_part");
                newParticle2.sprite.setTexture(Assets.load(
                    "gfx/special/white_particle"
                ));
                newParticle2.position.set(0, 0, 32);
                newParticle2.color.set(1.0f, 0.8f, 1.0f, 0.5f);
                newParticle2.scale.set(0.3f, 0.3f);
                // Both templates shrink from their start scale (0.4 and 0.3) to 0 over 10,
                // matching the emitter's lifeScale of 10.
                newParticle2.scale.tweenTo(0.0f, 0.0f, 10.0f, Easing.CONSTANT);
                newParticle2.frozen = true;
                particles.add(newParticle2);

                // Add emitter
                ParticleEmitter emitter = new ParticleEmitter(
                    "gen",
                    particles
                );
                emitter.life.setLimit(Curve.between(0, 10));
                emitter.life.setValue(10);
                emitter.life.setDelta(0.0f);
                emitter.setSize(1920, 1);
                emitter.updatable = true;
                emitter.minOffset = 1.0f;
                emitter.rate = 6;

                if (Core.settings.getString(
                                        "particle_amount"
                                       ).equals("low")) {
                    // As with the snow, "low" takes the rate from 6 to 3.
                    emitter.rate /= 2;
                }

                emitter.lifeScale = 10;
                emitter.velocity.set(200.0f, -150.0f);
                emitter.randomness = 0.6f;
                emitter.velocity.damping = 0.998f;
                // Starts at -500, 540 with velocity 200, -150, damping 0.998 and randomness 0.6.
                // It is 1920 wide.
                emitter.position.set(-500, 540);
                emitter.target = this;
                container.addEffect(emitter);
            }
        }

        // Add sprite
        sprite.setTexture(Assets.load(assetsPath));
    }

    /* When prewarming and not frozen, run 300 fixed steps of the
    effects so they are already in motion. */
    @Override
    public final void init() {

        // A disposed background returns before anything else, so neither the base init nor
        // the prewarm steps run on it.
        if (disposed) {
            return;
        }

        super.init();

        // Only the stage branch of the constructor sets prewarm, and only the timing branch sets
        // frozen. Menu backgrounds and frozen ones therefore take just the base init.
        if ((!prewarm) || (frozen)) {
            return;
        }

        // 300 steps of 0.016666668 (one sixtieth) add up to 5.0 time units of effect motion. This
        // runs after the base init, and every call with prewarm set and frozen clear runs all
        // 300 steps.
        for (int i = 0; i < 300; i++) {
            // update is called on the background itself with a fixed step. Changing the count or
            // the step changes the total: for example, 600 steps of the same size would give 10.0
            // units.
            update(0.016666668f);
        }
    }
}
