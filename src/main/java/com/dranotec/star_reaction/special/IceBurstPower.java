/*
 * Fires up to three ice shards, about a second apart, at the leftmost occupied tile of a chosen
 * row, and removes each tile a shard reaches. use stops and tutorial-locks the board, turns the
 * barrel and slides the gun vertically until its fire point lines up with the row. Once that slide
 * ends, update fires each shard: it scans the row from column 0, launches the shard with an hp
 * countdown equal to the horizontal distance, and tags it with its index and column. handleEvent
 * gets "hit_square" with the shard as data, removes the tagged tile and bursts chunks. After the
 * shard with index MAX_SHOTS-1 it calls cancel, which unlocks the board and slides the gun back to
 * savedGunY.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;

import java.util.ArrayList;

/**
 * Fires three shards of ice at a target row, destroying the
 * first objects they hit.
 */
public final class IceBurstPower extends SpecialPower {
    /**
     * Create a new power object.
     */
    public IceBurstPower() {
        super();
        // Inherited shot counter; one activation fires the whole burst.
        shotsLeft = 1;
        // shotIndex counts shards fired, and a shotDelay of 0 lets the first shard leave as soon
        // as the gun stops moving.
        this.shotIndex = 0;
        this.shotDelay = 0;
    }

    /**
     * Get the name of this special power.
     * @return String name of the power.
     */
    @Override
    public final String getName() {
        return "Ice Burst";
    }
    
    /**
     * Get the color key of this special power.
     * @return String color key.
     */
    @Override
    public final String getPowerId() {
        return "yellow_blue";
    }

    /**
     * Get the description text of the power.
     * @return String info.
     */
    @Override
    public final String getDescription() {
        return "Three high-velocity ice shards are\n" +
               "fired at a target row, destroying\n" +
               "the first objects they hit.";
    }
    
    /**
     * Get the targeting instructions.
     * @return String info.
     */
    @Override
    public final String getInstructions() {
        return "Target a row.";
    }

    /**
     * Load assets for special-power-specific entities.
     */
    @Override
    public final void initialize() {
        // Assets that must be loaded before use.
        Assets.load("gfx/special/iceChunks/iceChunks1");
        Assets.load("gfx/special/iceChunks/iceChunks2");
        Assets.load("gfx/special/iceChunks/iceChunks3");
        Assets.load("gfx/special/iceProjectile/frame0000");
        Assets.load("gfx/special/iceProjectile/frame0001");
        Assets.load("gfx/special/iceProjectile/frame0002");
        Assets.load("gfx/special/iceProjectile/frame0003");
        Assets.load("gfx/special/iceProjectile/frame0004");
        Assets.load("gfx/special/iceProjectile/frame0005");
        Assets.load("snd/sfx/bullet_hit");
        Assets.load("snd/sfx/icesound");
        Assets.load("snd/sfx/freeze_shoot");
    }

    /**
     * A row can always be targeted.
     * @return boolean always true.
     */
    @Override
    public final boolean isUnlocked() {
        // Returns true whatever the board holds.
        return true;
    }

    /**
     * Gets the piece types this power can target.
     */
    @Override
    public final PieceType[] getStarColors() {
        PieceType[] p = new PieceType[1];
        // Single entry NONEMPTY, unlike the explicit colour list used by the freeze power.
        p[0] = PieceType.NONEMPTY;
        return p;
    }
    
    @Override
    public final void applyEffect() {
        // ROW selects a whole row; only targetY is used afterwards, and the column is found by
        // scanning.
        this.target = new Targeter(TargetShape.ROW, TargetMode.FREE);
        this.target.power = this;
        this.addChild(this.target);
    }
    
    @Override
    public final void unregister() {
        super.unregister();
    }
    
    @Override
    public final void use(int x, int y) {
        super.use(x, y);
        // Both flags stay set until cancel clears them, so every use has to end in cancel.
        Board.getInstance().stopped = true;
        Board.getInstance().tutorialLocked = true;
        GunController gun = GunController.getInstance();
        // The barrel turns to point along the row at the board (world angle π, to the left); it
        // is done before the shards fire, which wait for the gun's slide below.
        gun.getBarrel().rotation.animateFromCurrent((float)Math.PI - gun.rotation.getAngle(), 0.85f, Easing.EASEOUT);
        // Saved before the slide starts, so cancel can return the gun to its original height.
        savedGunY = gun.position.getY();
        float[] targetCenter = Board.getInstance().getTileCenter(x, y);
        float[] firePosition = gun.getFireDummyPosition();
        // Moves by the y gap between the row centre and the fire point; for example, a fire y of
        // 100 and a row at 340 gives a 240-unit slide over 1.5 s, which update waits out through
        // isIdle.
        gun.position.tweenBy(0.0f, targetCenter[1] - firePosition[1], 0.0f, 1.5f, Easing.HERMITE);
    }
    @Override
    public final void cancel() {
        Board.getInstance().stopped = false;
        Board.getInstance().tutorialLocked = false;
        GunController gun = GunController.getInstance();
        // Keeps the current x and tweens only y back to the saved height over 1 s.
        gun.position.tweenTo(gun.position.getX(), savedGunY, 0.0f, 1.0f, Easing.HERMITE);
        super.cancel();
    }
    @Override
    public final void exhaust() {
        SpecialBar.getInstance().resetEnergy(3);
        SpecialBar.getInstance().resetEnergy(1);
        super.exhaust();
    }
    
    /**
     * This function does the actual effect of the card.
     * 
     * @param  dt  Elapsed time during the frame.
     */
    @Override
    public final void update(float dt) {
        super.update(dt);
        if (this.active) {
            GunController gun = GunController.getInstance();
            // Returns early while the gun's position is still tweening, so no shard leaves
            // mid-slide; shotDelay is not counted down during this wait.
            if (!gun.position.isIdle()) {
                return;
            }
            // Fires when the delay has run out and shards remain; otherwise the else branch counts
            // the delay down, so with SHOT_DELAY 1 the shards leave about 1 s apart.
            if (this.shotDelay <= 0.0f && this.shotIndex < MAX_SHOTS) {
                Sound freeze_shoot = Sound.create(
                    "freeze_shoot", 
                    Assets.get("snd/sfx/freeze_shoot")
                );
                freeze_shoot.setVolume(0.75f);
                Sound.play(freeze_shoot);
                this.shotDelay = SHOT_DELAY;
                    
                float[] firePosition = gun.getFireDummyPosition();
                float fireAngle = gun.getAngle();
                float[] targetPos;
                // Find the first occupied tile in the row.
                int targetX = 0;
                // Walks right from column 0 until it finds an occupied tile; on an empty row the
                // loop stops with targetX equal to boardWidth.
                while (Board.getInstance().getTile(targetX, this.targetY) == null) {
                    targetX += 1;
                    if (targetX == Board.boardWidth) {
                        break;
                    }
                }
                // Each shard re-scans the row, so once an earlier shard has landed and removed its
                // tile, the next shard aims at the next occupied tile.
                targetPos = Board.getInstance().getTileCenter(targetX, this.targetY);
                // Only horizontal distance counts: fire x minus tile x, positive when the tile is
                // left of the fire point. For example, 1000 units at 2500 per second lands in 0.4
                // s, inside the 1 s gap between shots.
                float relativeDistance = firePosition[0] - targetPos[0];
                
                float speed = 2500.0f;
                    
                // Create entity holding ice shard.
                Entity iceChunk = Entity.create("ice_chunk");
                    
                // Position and rotate.
                iceChunk.position.set(firePosition[0], firePosition[1], 32.0f);
                // shotIndex 0 to 2 picks graphics iceChunks1 to iceChunks3, which initialize
                // loads.
                iceChunk.graphic.set(Assets.get("gfx/special/iceChunks/iceChunks"+(this.shotIndex+1)));
                iceChunk.rotation.set(fireAngle);
                    
                // Fly along the firing angle.
                iceChunk.position.velocity.set(speed*(float)Math.cos(fireAngle), 
                    speed*(float)Math.sin(fireAngle));
                    
                // Distance left to fly; reaching the minimum hits the square.
                TweenValue health = new TweenValue("hp", relativeDistance, Curve.range(0.0f, relativeDistance));
                health.setRate(-speed);
                iceChunk.addComponent(health);
                // The shard rides along as event data, so handleEvent can read the tags put on it
                // below.
                iceChunk.addAction(new Action("hit_square", new Event(iceChunk, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square", iceChunk), Scope.TARGET));
                iceChunk.addAction(new Action("kill", new Event(iceChunk, EventType.GAME, "hp_minimum_value_reached"), new Event(iceChunk, EventType.GAME, "kill"), Scope.LOCAL));
                Core.currentEntities.add(iceChunk);
                // The index and column are fixed at firing time; handleEvent uses this column even
                // if the row has changed since.
                iceChunk.put("projectile_num", this.shotIndex);
                iceChunk.put("leftmost_x", targetX);
                
                gun.pullBack(8.0f);
                // Incremented after tagging, so projectile_num runs from 0 to MAX_SHOTS-1.
                this.shotIndex += 1;
                
                EffectGroup effects = new EffectGroup("ice_burst_psys");
                Core.currentEntities.add(effects);
                    
                ArrayList<Entity> particleGroup = new ArrayList<Entity>();

                Entity part = Entity.create("freeze_part");
                    
                // Position.
                part.position.set(0.0f, 0.0f, 30.0f);
                    
                // Graphic.
                part.graphic.set(Assets.get("gfx/special/iceProjectile"));
                    
                // Random rotation, shrinking away.
                part.rotation.randomize = true;
                part.scale.tweenTo(0.0f, 0.0f, 2.0f, Easing.CONSTANT);
                    
                part.randomOrientation = true;
                part.relativeToEmitter = true;
                part.autoRemove = true;
                
                // Fade out at end.
                part.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.5f, Easing.CONSTANT);
                
                particleGroup.add(part);

                ParticleEmitter particles = new ParticleEmitter("gen", particleGroup);
                particles.life.setValue(0.0f);
                particles.stopped = true;
                // 20 for each shard's muzzle puff, halved to 10 on "low".
                particles.rate = 20.0f;
                if (Core.settings.get("particle_amount").equals("low")) {
                    particles.rate /= 2.0f; 
                }
                particles.lifeScale = 9999.0f;
                particles.velocity.set(300.0f*(float)Math.cos(gun.getAngle()), 300.0f*(float)Math.sin(gun.getAngle()));
                particles.velocity.damping = 1.0f;
                particles.angularSpread = 0.175f;
                particles.randomness = 0.35f;
                particles.position.setXY(firePosition[0], firePosition[1]);
                effects.addEffect(particles);
                    
                // Apply gravity.
                effects.addEffect(new Wind("gravity", Vec2.of(0.0f, -1000.0f)));
                
            } else {
                this.shotDelay -= dt;
            }
        }
    }

    /**
     * Handle an event. This is called directly by the event queue.
     * 
     * @param  event  The event to handle.
     */
    @Override
    public final void handleEvent(Event event) {
        
        // If a shard reached its square:
        if (event.source == this && event.message.equals("hit_square")) {

            Board board = Board.getInstance();
            
            // Both casts assume the data is a shard entity carrying both tags from update.
            int leftmostX = (Integer)((Entity)event.data).get("leftmost_x");
            int projectileNum = (Integer)((Entity)event.data).get("projectile_num");
            BoardObject tile = board.getTile(leftmostX, this.targetY);
            float[] tilePosition = board.getTileCenter(leftmostX, this.targetY);
            // If the tile emptied before impact, the sounds and removal are skipped, but the burst
            // still plays and the last-shot check below still runs.
            if (tile != null) {
                Sound bullet_hit = Sound.create(
                    "bullet_hit", 
                    Assets.get("snd/sfx/bullet_hit")
                );
                Sound.play(bullet_hit);
                Sound icebullet_hit = Sound.create(
                    "icebullet_hit", 
                    Assets.get("snd/sfx/icesound")
                );
                Sound.play(icebullet_hit);
                board.removeTile(leftmostX, this.targetY);
            }
            board.boardChanged = true;
            
            // Effect system.
            EffectGroup effects = new EffectGroup("freeze_psys");
            Core.currentEntities.add(effects);
            
            ArrayList<Entity> particleGroup = new ArrayList<Entity>();
            
            for (int i = 1; i <= 3; ++i) {
                Entity part = Entity.create("freeze_part");
                    
                // Position.
                part.position.set(0.0f, 0.0f, 30.0f);
                    
                // Graphic.
                part.graphic.set(Assets.get("gfx/special/iceChunks/iceChunks"+i));
                    
                // Random rotation, shrinking away.
                part.rotation.randomize = true;
                part.scale.set(0.3f, 0.3f);
                part.scale.tweenTo(0.0f, 0.0f, 2.0f, Easing.CONSTANT);
                    
                part.randomOrientation = true;
                part.relativeToEmitter = true;
                part.autoRemove = true;
                
                particleGroup.add(part);
            }

            ParticleEmitter particles = new ParticleEmitter("gen", particleGroup);
            particles.life.setValue(0.0f);
            particles.stopped = true;
            // Impact burst at the hit tile's centre, with a spread of 1.0 versus 0.175 for the
            // muzzle puff.
            particles.rate = 20.0f;
                if (Core.settings.get("particle_amount").equals("low")) {
                    particles.rate /= 2.0f; 
                }
            particles.lifeScale = 9999.0f;
            particles.velocity.set(1000.0f, 1000.0f);
            particles.velocity.damping = 1.0f;
            particles.angularSpread = 1.0f;
            particles.randomness = 0.25f;
            particles.position.setXY(tilePosition[0], tilePosition[1]);
            effects.addEffect(particles);
            
            // Apply gravity.
            effects.addEffect(new Wind("gravity", Vec2.of(0.0f, 2700.0f)));
            
            // After last shot, end the special power.
            if (projectileNum == MAX_SHOTS-1) {
                // Only the shard with index 2 ends the power, so the board stays locked until that
                // shard's event arrives.
                this.cancel();
            }
        }
        // Pass the event on unless it was handled.
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
    /**
     * Seconds between shards.
     */
    private static final float SHOT_DELAY = 1.0f;
    /**
     * Shards per activation; MAX_SHOTS-1 is also the index that triggers cancel.
     */
    private static final int MAX_SHOTS = 3;
    private int shotIndex;
    /**
     * Counts down in update only after the gun has stopped moving.
     */
    private float shotDelay;
    /**
     * Written in use and read back in cancel.
     */
    private float savedGunY;
}
