/*
 * A special power that lets the player pick a 3x3 area, fires a projectile from the gun toward it,
 * and on impact removes those tiles and plays an explosion. applyEffect starts targeting, use
 * stores the chosen tile and turns the gun toward it, and update waits until the power is active
 * and the gun reports it is aimed. On that first aimed update it creates the projectile, its child
 * sprites and a particle trail. The projectile's depleting "hp" value raises a "hit_square" event,
 * which onEvent handles by clearing the tiles and ending the power through the base class.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

import java.util.ArrayList;

public final class ChemicalReaction extends SpecialPower {
    /**
     * Stays null until the first aimed update, and that null check is what makes the firing code
     * run only once; nothing in this class sets it back to null.
     */
    private Entity projectile;
    private float wobbleTimer;
    /**
     * These start at -1 and +1 and are always flipped together, so the two effect children stay on
     * opposite sides of the projectile's path.
     */
    private float effect1Direction, effect2Direction;

    public ChemicalReaction() {
        shotsLeft = 1;

        projectile = null;
        wobbleTimer = 0;
        effect1Direction = -1;
        effect2Direction = 1;
    }

    @Override
    public final String getName() {
        return "Chemical Reaction";
    }

    @Override
    public final String getPowerId() {
        return "green_blue";
    }

    @Override
    public final String getDescription() {
        return "Volatile acid and stable base mix\ntogether, causing a powerful explosion\nin a target area.";
    }

    @Override
    public final String getInstructions() {
        return "Target an area.";
    }

    /**
     * Preloads the sounds and the acid, ice and explosion animation frames that update and onEvent
     * later fetch through Assets.get.
     */
    @Override
    public final void initialize() {
        Assets.preload("snd/sfx/slime");

        Assets.preload("gfx/special/acidBulletA/frame0000");
        Assets.preload("gfx/special/acidBulletA/frame0001");
        Assets.preload("gfx/special/acidBulletA/frame0002");
        Assets.preload("gfx/special/acidBulletA/frame0003");
        Assets.preload("gfx/special/acidBulletA/frame0004");
        Assets.preload("gfx/special/acidBulletA/frame0005");

        Assets.preload("gfx/special/iceProjectile/frame0000");
        Assets.preload("gfx/special/iceProjectile/frame0001");
        Assets.preload("gfx/special/iceProjectile/frame0002");
        Assets.preload("gfx/special/iceProjectile/frame0003");
        Assets.preload("gfx/special/iceProjectile/frame0004");
        Assets.preload("gfx/special/iceProjectile/frame0005");

        Assets.preload("snd/sfx/explosion1");

        // Builds explosion frame names frame0000 through frame0013 by padding the index to two
        // digits. For example, i = 7 gives "07" and frame0007, and i = 12 gives "12" and
        // frame0012.
        for (int i = 0; i <= 13; ++i) {
            String suffix = "";
            if (i < 10) suffix = "0";
            suffix += (i);

            Assets.preload("gfx/special/explosion/frame00" + suffix);
        }
    }

    @Override
    public final boolean isUnlocked() {
        // The power is locked only when the board has no color tiles and no bombs.
        return Board.getInstance().countColorTiles() > 0 || Board.getInstance().countBombs() > 0;
    }

    @Override
    public final PieceType[] getStarColors() {
        return new PieceType[]{PieceType.NONEMPTY};
    }

    @Override
    public final void applyEffect() {
        // Uses a 3x3 square shape to match the area that onEvent clears around the chosen tile.
        target = new Targeter(TargetShape.SQUARE3, TargetMode.FREE);
        target.power = this;

        startTargeting(target);
    }

    @Override
    public final void unregister() {
        super.unregister();
    }

    @Override
    public final void use(int x, int y) {
        // update checks the gun's isAimed before firing, so the projectile only launches once this
        // aim has completed.
        super.use(x, y);

        GunController.getInstance().aimAt(x, y);
    }

    @Override
    public final void cancel() {
        super.cancel();
    }

    @Override
    public final void exhaust() {
        SpecialBar.getInstance().resetEnergy(2);
        SpecialBar.getInstance().resetEnergy(1);

        super.exhaust();
    }

    @Override
    public final void update(float elapsedTime) {
        super.update(elapsedTime);

        GunController gun;
        // Assigning gun inside the condition means it is only read when active is true.
        if (active && (gun = GunController.getInstance()).isAimed()) {
            // fire the projectile on the first update once the gun is aimed
            if (projectile == null) {
                Sound.play(Sound.create("slime", Assets.get("snd/sfx/slime")));

                float[] gunPos = gun.getFireDummyPosition();
                float gunAngle = gun.getAngle();

                // The distance is measured to the tile's center, which is also where the explosion
                // later appears.
                float[] targetLocation = Board.getInstance().getTileCenter(targetX, targetY);
                float distance = Geometry.distance(gunPos[0], gunPos[1], targetLocation[0], targetLocation[1]);

                projectile = Entity.create("projectile");
                projectile.position.set(gunPos[0], gunPos[1], 32.0f);
                projectile.rotation.set(gunAngle);
                // The projectile flies along the gun's current angle rather than a vector computed
                // to the target, so it depends on the gun having finished aiming.
                projectile.position.velocity.set(700.0f * (float) Math.cos(gunAngle), 700.0f *
                        (float) Math.sin(gunAngle));

                // The "hp" value starts at the distance and drops by 700 per second, the same rate
                // as the projectile's speed, so it reaches its minimum about when the projectile
                // has covered the distance. For example, a target 350 units away is reached after
                // 0.5 seconds.
                TweenValue tween = new TweenValue("hp", distance, Curve.range(0.0f, distance));
                tween.setDelta(-700.0f);
                projectile.addValue(tween);

                // When hp bottoms out, one action sends "hit_square" to this power, picked up in
                // onEvent, and a second action kills the projectile.
                projectile.addAction(new Action("hit_square", new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                        new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));

                projectile.addAction(new Action("kill", new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                        new Event(projectile, EventType.GAME, "kill"), Scope.LOCAL));

                Core.currentEntities.add(projectile);

                Entity acidBullet = Entity.create("acid");
                acidBullet.sprite.setAnimation(Assets.get("gfx/special/acidBulletA"));
                // Shifts the bullet sprite forward by 40% of its width, relative to the projectile
                // it is attached to.
                acidBullet.offset.set(acidBullet.sprite.getWidth() * 0.4f, 0.0f);
                acidBullet.color.set(0.1f, 0.9f, 1.0f, 1.0f);

                projectile.addChild(acidBullet);

                // effect1 and effect2 are empty anchors at depths -1 and +1; the else branch moves
                // them sideways and spawns ice particles at their positions.
                Entity effect1 = Entity.create("effect1");
                effect1.position.set(0, 0, -1);

                Entity effect2 = Entity.create("effect2");
                effect2.position.set(0, 0, 1);

                projectile.addChild(effect1);
                projectile.addChild(effect2);

                // particle effect
                EffectGroup fireParticleSystem = new EffectGroup("chemical_reaction_fire_psys");
                Core.currentEntities.add(fireParticleSystem);

                // This prototype list feeds the emitter below, and the trail particles copy the
                // acid bullet's tint.
                ArrayList prototypes = new ArrayList();

                Entity particle = Entity.create("acid_part");
                particle.position.set(0, 0, 30);
                particle.sprite.setAnimation(Assets.get("gfx/special/acidBulletA"));
                particle.rotation.useAngularVelocity = true;
                particle.color.set(acidBullet.color.red, acidBullet.color.green, acidBullet.color.blue, 1.0f);
                particle.scale.set(0.3f, 0.3f);
                particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);

                particle.autoRotate = true;
                particle.usesPhysics = true;
                particle.isParticle = true;

                prototypes.add(particle);

                ParticleEmitter pe = new ParticleEmitter("gen", prototypes);
                pe.life.setValue(0.0f);
                pe.stopped = true;
                pe.rate = 40.0f;

                // On the "low" particle setting the rate is halved, from 40 to 20.
                if (Core.settings.getString("particle_amount").equals("low"))
                    pe.rate /= 2.0f;

                pe.lifeScale = 9999.0f;
                // The emitter's velocity follows the gun angle at 1500, about twice the
                // projectile's 700.
                pe.velocity.set(1500 * (float) Math.cos(gun.getAngle()), 1500 *
                        (float) Math.sin(gun.getAngle()));
                pe.velocity.damping = 1f;
                pe.angularSpread = 0.125f;
                pe.randomness = 0.25f;
                pe.position.setXY(gunPos[0], gunPos[1]);

                fireParticleSystem.addEffect(pe);

                // The Wind effect pulls the group's particles along +y with strength 90 * 30 =
                // 2700.
                Wind gravity = new Wind("gravity", Vec2.of(0.0f, 90.0f * 30.0f));
                fireParticleSystem.addEffect(gravity);

                gun.pullBack(8.0f);
            } else {
                // Runs on every update after launch, giving a sideways offset of up to 50 units
                // that swings with the projectile's age.
                float wobbleStep = (float) (Math.sin(projectile.getAge() * 5.0f));
                if (wobbleTimer <= 0.0f) {
                    wobbleTimer += 0.2f;
                    effect1Direction *= -1;
                    effect2Direction *= -1;
                }

                Entity effect1 = projectile.getChild("effect1");
                // Only y is changed, so each anchor keeps its x and moves across the projectile's
                // local path, mirrored by the opposite direction factors.
                effect1.position.setXY(effect1.position.getX(), 50.0f * wobbleStep * effect1Direction);
                Entity effect2 = projectile.getChild("effect2");
                effect2.position.setXY(effect2.position.getX(), 50.0f * wobbleStep * effect2Direction);

                // Spawns 4 ice particles per anchor per update (2 on the "low" setting), so 8 or 4
                // particles each frame while the projectile flies.
                for (int i = 1; i <= 2; ++i) {
                    float[] position =
                        projectile.getChild("effect" + i).position.getAbsolute();
                    float depth =
                        projectile.getChild("effect" + i).position.getZ();
                    int amount = 4;
                    if (Core.settings.getString("particle_amount").equals("low"))
                        amount = 2;
                    for (int j = 0; j < amount; ++j) {
                        Entity particle = Entity.create("ice_particle" + j);
                        // Each particle is jittered by Geometry.random() scaled by 20 in x and y
                        // and raised 32 above the anchor's depth.
                        particle.position.set(position[0] +
                                Geometry.random() * 20, position[1] +
                                Geometry.random() * 20, depth + 32.0f);
                        particle.position.velocity.add(0.0f, 50.0f);
                        particle.position.velocity.damping = 0.85f;
                        particle.rotation.setFrom(projectile.rotation);
                        particle.sprite.setAnimation(Assets.get("gfx/special/iceProjectile"));
                        particle.scale.set(0.0f, 0.0f);
                        // The particles grow from zero to full size over 0.1 seconds, then fade to
                        // transparent over 1.5 seconds.
                        particle.scale.tweenTo(1.0f, 1.0f, 0.1f, Easing.CONSTANT);
                        particle.color.set(235.0f, 235.0f, 255.0f, 1.0f);
                        particle.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 1.5f, Easing.CONSTANT);
                        // Each particle removes itself once its color tween finishes, which keeps
                        // the per-frame spawning from piling up.
                        particle.addAction(new Action("kill", new Event(particle, EventType.GAME, "reached_target_color"),
                                new Event(particle, EventType.GAME, "kill"), Scope.TARGET));

                        particle.isParticle = true;
                        // Turning off parent transforms keeps particles where they were spawned
                        // instead of following the projectile.
                        particle.inheritsParentTransform = false;

                        Core.currentEntities.add(particle);
                    }
                }
            }
        }
    }

    @Override
    public final void onEvent(Event e) {
        // Only the "hit_square" event that this power's projectile action sends triggers the
        // impact.
        if (e.source == this && e.message.equals("hit_square")) {
            Board board = Board.getInstance();

            board.getTile(targetX, targetY);
            float[] tileCenter = board.getTileCenter(targetX, targetY);

            // clear the 3x3 square around the target
            for (int x = targetX - 1; x <= targetX + 1; ++x)
                for (int y = targetY - 1; y <= targetY + 1; ++y)
                    board.removeTile(x, y);

            // Marks the board as changed once all nine removals are done.
            board.boardChanged = true;

            Sound.play(Sound.create("explosion", Assets.get("snd/sfx/explosion1")));

            Entity explosion = Entity.create("explosion");
            explosion.sprite.setAnimation(Assets.get("gfx/special/explosion"));
            explosion.color.set(0.2f, 1, 1, 1);
            explosion.position.set(tileCenter[0], tileCenter[1], 34);
            explosion.rotation.set(Geometry.random() * 3.1415927f);
            explosion.rotation.velocity.set(0.5f);
            explosion.scale.set(0.8f, 0.8f);

            // The explosion entity kills itself when its animation stops.
            explosion.addAction(new Action("kill", new Event(explosion, EventType.GAME, "animation_stop"),
                   new Event(explosion, EventType.GAME, "kill"), Scope.LOCAL));

            Core.currentEntities.add(explosion);

            // Impact particles use the same acid prototype as the trail but spread wider
            // (angularSpread 1 versus 0.125) with a lifeScale of 9.
            EffectGroup particleSystem = new EffectGroup("chemical_reaction_hit_psys");
            Core.currentEntities.add(particleSystem);

            ArrayList prototypes = new ArrayList();

            Entity particle = Entity.create("acid_part");
            particle.position.set(0, 0, 30);
            particle.sprite.setAnimation(Assets.get("gfx/special/acidBulletA"));
            particle.rotation.useAngularVelocity = true;
            particle.scale.set(0.3f, 0.3f);
            particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
            particle.color.set(0.1f, 0.9f, 1.0f, 1.0f);

            particle.autoRotate = true;
            particle.usesPhysics = true;
            particle.isParticle = true;

            prototypes.add(particle);

            ParticleEmitter pe = new ParticleEmitter("gen", prototypes);
            pe.life.setValue(0.0f);
            pe.stopped = true;
            pe.rate = 40.0f;

            if (Core.settings.getString("particle_amount").equals("low"))
                pe.rate /= 2.0f;

            pe.lifeScale = 9;
            pe.velocity.set(1000, 0);
            pe.velocity.damping = 1f;
            pe.angularSpread = 1;
            pe.randomness = 0.25f;
            pe.position.setXY(tileCenter[0], tileCenter[1]);

            particleSystem.addEffect(pe);

            Wind gravity = new Wind("gravity", Vec2.of(0.0f, 90.0f * 30.0f));
            particleSystem.addEffect(gravity);

            // Ends the power only after the tiles are cleared and the effects are queued.
            super.cancel();
        }

        // Any event not stopped is passed on to the base class, including the handled
        // "hit_square".
        if (!e.isStopped())
            super.onEvent(e);
    }
}
