/*
 * A special power that lets the player pick one star or bomb and sends a flaming projectile from
 * the gun to it along a randomly bent curve; the tile changes when the landing explosion reaches a
 * set frame. applyEffect installs a single-tile targeter, use aims the gun, and update launches
 * the projectile once the gun is ready, then moves it along its path each frame and leaves smoke.
 * When the projectile's hp runs out it sends "hit_square" to onEvent, which spawns the explosion.
 * Frame 10 of that explosion sends "board_effect", which alters the tile and ends the power. The
 * fields fireball, trail, launched and smokeTimer carry this state between update and onEvent.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Collision;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Direction;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Interpolator;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Keyframes;
import com.dranotec.core.Keyframe;
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Bomb;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.IceBlock;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

public final class FlareWeapon extends SpecialPower {

    /**
     * Non-null only while the projectile is in flight: update sets it at launch and drives it each
     * frame, and onEvent clears it on "hit_square".
     */
    private Entity fireball;

    /**
     * Points sampled from the launch curve; update reads it only while fireball is non-null.
     */
    private Keyframes trail;

    /**
     * Seconds left until the next smoke puff; counted down by the frame delta in update.
     */
    private float smokeTimer;
    /**
     * Seconds between smoke puffs: 0.05 gives 20 puffs a second, or 0.2 (5 a second) once use
     * applies the low-particle setting.
     */
    private float smokeInterval;

    /**
     * Stays true after the hit, unlike fireball, so the gun being ready again can never start a
     * second shot.
     */
    private boolean launched;

    public FlareWeapon() {
        // One shot per activation of this power.
        shotsLeft = 1;
        fireball = null;
        trail = null;
        smokeTimer = 0;
        smokeInterval = 0.05f;
        launched = false;
    }

    @Override
    public final String getName() {
        return "Flare";
    }

    @Override
    public final String getPowerId() {
        return "red";
    }

    @Override
    public final String getDescription() {
        return "Flames sear a target star,\nshifting it up one color.";
    }

    @Override
    public final String getInstructions() {
        return "Target a star or bomb.";
    }

    @Override
    public final void initialize() {
        Assets.load("gfx/special/flare_bg");
        Assets.load("gfx/special/rippleball_red");
        Assets.load("gfx/special/beam/red/beam_particle");
        Assets.load("snd/sfx/flare_shoot");
        Assets.load("snd/sfx/flare_fly");
        Assets.load("gfx/special/ice_vapor");
        Assets.load("snd/sfx/flare_hit");
        // Loads the 22 explosion frames 0 to 21; the prefix pads to two digits, so i = 7 loads
        // "frame0007" and i = 15 loads "frame0015".
        for (int i = 0; i <= 21; ++i) {
            String prefix = "";
            if (i < 10) {
                prefix = "0";
            }
            String suffix = prefix + i;
            Assets.load("gfx/special/fireball_effect/frame00" + suffix);
        }
    }

    @Override
    public final boolean isUnlocked() {
        // Returns true at the first tile holding one of the same eight types listed by
        // getStarColors; an empty board or one with none of them gives false.
        Board board = Board.getInstance();

        // Search through the board, looking for stars with a valid color.
        for (int x = 0; x < Board.boardWidth; x++) {
            for (int y = 0; y < Board.boardHeight; y++) {
                BoardObject piece = board.getTile(x, y);
                if (piece == null) {
                    continue;
                }
                PieceType type = piece.getType();
                if (type == PieceType.ORANGE || type == PieceType.YELLOW ||
                    type == PieceType.GREEN || type == PieceType.BLUE ||
                    type == PieceType.VIOLET || type == PieceType.BOMB1 ||
                    type == PieceType.BOMB2 || type == PieceType.BOMB3) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final PieceType[] getStarColors() {
        return new PieceType[] { PieceType.ORANGE, PieceType.YELLOW,
            PieceType.GREEN, PieceType.BLUE, PieceType.VIOLET,
            PieceType.BOMB1, PieceType.BOMB2, PieceType.BOMB3 };
    }

    @Override
    public final void applyEffect() {
        // Player can target a single orange, yellow, green, blue or violet
        // star -- or a bomb.
        target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
        // Links the targeter back to this power so the chosen tile reaches it.
        target.power = this;
        setTargeter(target);
    }

    @Override
    public final void unregister() {
        super.unregister();
    }

    @Override
    public final void use(int x, int y) {
        // The base call runs first; the inherited targetX and targetY are what update and onEvent
        // later aim at.
        super.use(x, y);

        // Aim the gun.
        GunController gun = GunController.getInstance();
        gun.aimAt(x, y);

        // If the particle setting is set to low, reduce the particles we
        // spawn.
        if (Core.settings.getString("particle_amount").equals("low")) {
            // Lengthens the smoke interval from 0.05 to 0.2 seconds, cutting puffs from 20 to 5 a
            // second.
            smokeInterval *= 4;
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
    }

    @Override
    public final void exhaust() {
        // Sets the special bar's energy to 5 before the base class finishes exhausting the power.
        SpecialBar.getInstance().resetEnergy(5);
        super.exhaust();
    }

    @Override
    public final void update(final float delta) {
        super.update(delta);

        // Nothing is launched or moved while the power is inactive.
        if (!active) { return; }
        
        // If the gun is ready, fire a shot.
        GunController gun = GunController.getInstance();
        // All three checks are needed: the gun must have finished aiming, and launched blocks a
        // relaunch after onEvent has cleared fireball.
        if (gun.isReady() && fireball == null && !launched) {
            launched = true;

            float[] start = gun.getFireDummyPosition();
            float angle = gun.getBarrelAngle();

            // Calculate the path's control points.
            float[] end = Board.getInstance().getTileCenter(targetX, targetY);
            float d = Geometry.distance(start[0], start[1],
                                        end[0], end[1]);
            // Scales the curve's sideways bends to the shot length: a 670-pixel shot gives r = 1
            // and offsets of 200 and 400 pixels, a 335-pixel shot halves them.
            float r = d / 670.0f;
            float[] control1 = null;
            float[] control2 = null;
            // Both control points sit on the line through the midpoint perpendicular to the
            // barrel, one on each side, which makes an S-shaped path; the coin flip mirrors it.
            // With start (0, 0), end (0, 670) and angle pi/2, the perpendicular is (-1, 0), so
            // this branch gives control1 (-200, 335) and control2 (400, 335).
            if (Geometry.randomBoolean()) {
                control1 = new float[] {
                    (start[0] + end[0]) / 2.0f + 200.0f * r *
                        (float)Math.cos(angle + Math.PI / 2.0),
                    (start[1] + end[1]) / 2.0f + 200.0f * r *
                        (float)Math.sin(angle + Math.PI / 2.0) };
                control2 = new float[] {
                    (start[0] + end[0]) / 2.0f - 400.0f * r *
                        (float)Math.cos(angle + Math.PI / 2.0),
                    (start[1] + end[1]) / 2.0f - 400.0f * r *
                        (float)Math.sin(angle + Math.PI / 2.0) };
            } else {
                control1 = new float[] {
                    (start[0] + end[0]) / 2.0f - 200.0f * r *
                        (float)Math.cos(angle + Math.PI / 2.0),
                    (start[1] + end[1]) / 2.0f - 200.0f * r *
                        (float)Math.sin(angle + Math.PI / 2.0) };
                control2 = new float[] {
                    (start[0] + end[0]) / 2.0f + 400.0f * r *
                        (float)Math.cos(angle + Math.PI / 2.0),
                    (start[1] + end[1]) / 2.0f + 400.0f * r *
                        (float)Math.sin(angle + Math.PI / 2.0) };
            }

            // Generate a trail.
            Collision collision = new Collision(start, end, control1, control2, 120);
            trail = new Keyframes();
            Direction[] directions = collision.path;
            for (Direction p : directions) {
                trail.add(new Keyframe(new float[] {p.getX(), p.getY()}));
            }

            fireball = Entity.create("fireball");
            fireball.position.set(start[0], start[1], 32.0f);
            fireball.sprite.setTexture(Assets.get("gfx/special/flare_bg"));
            fireball.scale.set(0.5f, 0.5f);
            // Pulses the projectile's scale between 0.5 and 1.0 over 0.1 seconds; the REVERSE
            // interpolator makes it swing back.
            fireball.scale.tweenTo(1.0f, 1.0f, 0.1f, Easing.HERMITE);
            fireball.scale.tween.interpolator = Interpolator.REVERSE;
            fireball.rotation.velocity.set(14.25f);
            // The hp value doubles as the flight clock: it starts at 2 with a delta of -1, and
            // update turns how much of it is spent into progress along the trail.
            TweenValue hitpoints = new TweenValue("hp", 2.0f,
                                                  Curve.of(0, 2.0f));
            hitpoints.setDelta(-1.0f);
            fireball.addValue(hitpoints);
            // When hp reaches its minimum, this power is sent "hit_square" and the fireball is
            // killed by the next action; onEvent relies on this message to start the impact.
            fireball.addAction(new Action("hit_square",
                                new Event(fireball, EventType.GAME,
                                          "hp_minimum_value_reached"),
                                new Event(this, EventType.GAME,
                                          "hit_square"),
                                Scope.TARGET));
            fireball.addAction(new Action("kill",
                                new Event(fireball, EventType.GAME,
                                          "hp_minimum_value_reached"),
                                new Event(fireball, EventType.GAME, "kill"),
                                Scope.LOCAL));
            Core.currentEntities.add(fireball);

            // Add a projectile inside.
            Entity inside = Entity.create("projectile_inside");
            inside.sprite.setTexture(Assets.get("gfx/special/rippleball_red"));
            inside.scale.set(0.05f, 0.05f);
            inside.scale.tweenTo(0.15f, 0.15f, 0.1f, Easing.CONSTANT);
            inside.scale.tween.interpolator = Interpolator.REPEAT;
            inside.tint.setColor(1.0f, 1.0f, 1.0f, 0.5f);
            fireball.addChild(inside);

            // Create and add particle emitter.
            EffectGroup psys = new EffectGroup("flare_psys");
            Core.currentEntities.add(psys);
            Entity pre = Entity.create("flare_part");
            pre.sprite.setTexture(Assets.get("gfx/special/beam/red/beam_particle"));
            pre.scale.set(0.5f, 0.5f);
            pre.scale.tweenTo(2.0f, 2.0f, 0.1f, Easing.CONSTANT);
            pre.scale.tween.interpolator = Interpolator.REPEAT;
            // Template for each emitted particle: it shrinks from 0.45 to zero over one second,
            // draws additively, and is hidden so the template itself never shows.
            Entity blueprint = Entity.create("flare_part");
            blueprint.addChild(pre);
            blueprint.scale.set(0.45f, 0.45f);
            blueprint.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
            blueprint.additive = true;
            blueprint.persistent = true;
            blueprint.hidden = true;
            ParticleEmitter emitter = new ParticleEmitter("gen", blueprint);
            emitter.life.setLimit(Curve.of(0.0f, 1.0f));
            emitter.rate = 40.0f;
            // Halves the trail particles from 40 to 20 a second under the low-particle setting.
            if (Core.settings.getString("particle_amount").equals("low")) {
                emitter.rate /= 2.0f;
            }
            emitter.lifeScale = 1.0f;
            emitter.velocity.set(300, 0);
            emitter.velocity.damping = 0.89f;
            emitter.angularSpread = 1.0f;
            emitter.randomness = 0.3f;
            // Attached to the projectile as a child below, so this position is relative to it, one
            // step back in depth.
            emitter.position.set(0, 0, -1);
            psys.addEffect(emitter);
            fireball.addChild(emitter);

            // Recoil on the gun as it fires.
            gun.pullBack(8.0f);

            // Play the "shoot" sound.
            Sound sound = Sound.create("flare_shoot",
                                       Assets.get("snd/sfx/flare_shoot"));
            sound.setVolume(0.3f);
            Sound.play(sound);

            // Play the "in flight" sound.
            Sound fly = Sound.create("flare_fly",
                                     Assets.get("snd/sfx/flare_fly"));
            fly.setVolume(0.3f);
            Sound.play(fly);
        }

        if (fireball != null) {
            // Update the position of the fireball.
            TweenValue hp = (TweenValue)fireball.getComponent("hp");
            float max = hp.getMaximum();
            float cur = hp.getValue();
            // Turns spent hp into progress from 0 to 1: cur 2 gives 0 (start), cur 1 gives 0.5,
            // cur 0 gives 1 (the target). max is 2 here, so the division is safe.
            float life = (max - cur) / max;
            float[] point = trail.pointAt(life, Easing.EASEOUT);
            fireball.position.set(point[0], point[1]);

            // Spawn smoke clouds at the rate of one per smokeInterval seconds.
            smokeTimer -= delta;
            // After a puff the timer resets to the full interval instead of carrying the
            // overshoot, so at most one puff spawns per frame even when delta is larger than the
            // interval.
            if (smokeTimer <= 0) {
                smokeTimer = smokeInterval;

                Entity puff = Entity.create("smoke_part");
                puff.sprite.setTexture(Assets.get("gfx/special/" +
                                                  "ice_vapor"));
                // Near-black grey between 0 and 0.15 on each channel, so puffs vary slightly.
                float grey = (float)Math.random() * 0.15f;
                puff.tint.setColor(grey, grey, grey, 1.0f);
                // Placed one depth step behind the projectile; the upward velocity of 60 makes it
                // drift.
                puff.position.set(fireball.position.getX(),
                                  fireball.position.getY(),
                                  fireball.position.getZ() - 1.0f);
                puff.position.velocity.set(0, 60);
                float angle = Geometry.random();
                puff.rotation.setAngle(angle * (float)Math.PI);
                // Each puff fades to zero alpha over 1 to 1.5 seconds, and the
                // "reached_target_color" action kills it once the fade finishes.
                float duration = 1.0f + (float)Math.random() * 0.5f;
                puff.tint.tweenTo(grey, grey, grey, 0.0f,
                                    duration,
                                    Easing.CONSTANT);
                puff.addAction(new Action("kill",
                                    new Event(puff, EventType.GAME,
                                              "reached_target_color"),
                                    new Event(puff, EventType.GAME, "kill"),
                                    Scope.LOCAL));
                Core.currentEntities.add(puff);
            }
        }
    }

    @Override
    public final void onEvent(Event event) {
        if (event.source == this) {
            if (event.message.equals("hit_square")) {
                // Clearing fireball stops update from moving it and spawning smoke; launched stays
                // true, so no new shot follows.
                fireball = null;

                Board board = Board.getInstance();
                float[] explosion = board.getTileCenter(targetX, targetY);
                // Create an "explosion" effect at the target square.
                Entity effect = Entity.create("fire_effect");
                effect.sprite.setTexture(Assets.get("gfx/special/fireball_" +
                                                    "effect"));
                // The tile is not changed on impact: frame 10 of the explosion fires "hit", which
                // the action below turns into "board_effect" for this power.
                effect.sprite.animation.addEvent(10, "hit");
                // Drawn 20 pixels below the tile center in y.
                effect.position.set(explosion[0], explosion[1] - 20.0f, 32.0f);
                effect.addAction(new Action("hit",
                                    new Event(effect, EventType.GAME,
                                              "animation_frame_hit"),
                                    new Event(this, EventType.GAME,
                                              "board_effect"),
                                    Scope.TARGET));
                // The explosion entity removes itself when its animation stops.
                effect.addAction(new Action("kill",
                                    new Event(effect, EventType.GAME,
                                              "animation_stop"),
                                    new Event(effect, EventType.GAME, "kill"),
                                    Scope.LOCAL));
                Core.currentEntities.add(effect);

                EffectGroup psys = new EffectGroup("flare_psys");
                Core.currentEntities.add(psys);
                Entity pre = Entity.create("flare_part");
                pre.sprite.setTexture(Assets.get("gfx/special/beam/red/" +
                                                 "beam_particle"));
                pre.scale.set(0.6f, 0.6f);
                pre.scale.tweenTo(2.0f, 2.0f, 0.1f, Easing.CONSTANT);
                pre.scale.tween.interpolator = Interpolator.REPEAT;
                Entity blueprint = Entity.create("flare_part");
                blueprint.addChild(pre);
                blueprint.scale.set(0.45f, 0.45f);
                blueprint.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
                blueprint.additive = true;
                blueprint.persistent = true;
                blueprint.hidden = true;
                ParticleEmitter emitter = new ParticleEmitter("gen",
                                                              blueprint);
                // This burst emitter starts stopped, at depth 33, just above the explosion.
                emitter.life.setLimit(Curve.of(0.0f, 0.0f));
                emitter.rate = 40.0f;
                if (Core.settings.getString("particle_amount").equals("low")) {
                    emitter.rate /= 2.0f;
                }
                emitter.stopped = true;
                emitter.lifeScale = 1.0f;
                emitter.velocity.set(850, 0);
                emitter.velocity.damping = 0.91f;
                emitter.angularSpread = 1.0f;
                emitter.randomness = 0.3f;
                emitter.position.set(explosion[0], explosion[1], 33);
                psys.addEffect(emitter);
                // A wind effect pulling the burst particles with a force of (0, 500) acting on y.
                Wind gravity = new Wind("gravity", Vec2.of(0.0f, 0.0f));
                gravity.force.add(0, 500);
                psys.addEffect(gravity);

                // Play the hit sound.
                Sound hit = Sound.create("flare_hit",
                                          Assets.get("snd/sfx/" +
                                                     "flare_hit"));
                Sound.play(hit);
                
                // Stopped so the base class does not also handle "hit_square".
                event.stop();
            } else if (event.message.equals("board_effect")) {
                // Shift the color of the target star.
                Board board = Board.getInstance();
                BoardObject tile = board.getTile(targetX, targetY);
                if (tile != null) {
                    // The three type checks are separate ifs, not else-ifs, so an object that is
                    // more than one of these types gets each treatment.
                    if (tile instanceof Star) {
                        ((Star)tile).shiftColorDown();
                    }
                    if (tile instanceof IceBlock) {
                        ((IceBlock)tile).releasePiece();
                    }
                    if (tile instanceof Bomb) {
                        // A targeted bomb is removed from its tile, not changed.
                        board.removeTile(targetX, targetY);
                    }
                    // Marks the board as changed even when the tile matched none of the three
                    // types.
                    board.boardChanged = true;
                }
                // Ends the power through the base cancel once the tile has been handled; an empty
                // tile skips the change but still ends the power.
                super.cancel();
            }
        }
        // Pass the event on
        if (!event.isStopped()) { super.onEvent(event); }
    }
}
