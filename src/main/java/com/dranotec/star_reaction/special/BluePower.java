/*
 * Lets the player pick one star or bomb and fires a snowball from the gun at it; on impact the
 * power calls shiftColorUp on a star or sends a "freeze" event to a bomb. applyEffect attaches a
 * single-tile Targeter. use passes the chosen tile to the superclass and aims the gun. From then
 * on update does nothing until the gun reports it is aimed; it then spawns the projectile once,
 * and on later frames swings two trail anchors and sprays ice particles behind it. The
 * projectile's "hp" value counts down at its flight speed, and reaching zero sends "hit_square" to
 * handleEvent, which applies the effect, bursts vapor particles and calls the superclass cancel.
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
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Bomb;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;

import java.util.ArrayList;

/**
 * Special power of the blue star. 
 * 
 * When activated, will freeze a star or bomb, shifting it down
 * one color.
 */
public final class BluePower extends SpecialPower {
    /**
     * Snowball entity built on the first aimed frame; while it is non-null, update takes the trail
     * branch instead of firing again.
     */
    private Entity projectile;
    /**
     * Seconds until the anchors' swing signs flip; starting at 0 makes the first trail frame flip
     * at once, then every 0.5 s after that.
     */
    private float flipTimer;
    /**
     * Sign multipliers for the vertical swing of effect1 and effect2; they start opposite (-1 and
     * +1) and always flip together, so the two anchors stay mirrored.
     */
    private float flipY;
    private float flipZ;
    /**
     * Create a new power object.
     */
    public BluePower() {
        super();
        // Inherited shot counter; this power fires one snowball per activation.
        shotsLeft = 1;
        this.projectile = null;
        this.flipTimer = 0;
        this.flipY = -1.0f;
        this.flipZ = 1.0f;
    }
    /**
     * Get the name of this special power.
     * @return String name of the power.
     */
    @Override
    public final String getName() {
        return "Freeze";
    }
    /**
     * Get the color key of this special power.
     * @return String color key.
     */
    @Override
    public final String getPowerId() {
        return "blue";
    }

    /**
     * Get the description text of the power.
     * @return String info.
     */
    @Override
    public final String getDescription() {
        return "Ice blasts a target star,\n" +
                "shifting it down one color.";
    }
    
    /**
     * Get the targeting instructions.
     * @return String info.
     */
    @Override
    public final String getInstructions() {
        return "Target a star or bomb.";
    }

    /**
     * Load assets for special-power-specific entities.
     */
    @Override
    public final void initialize() {
        Assets.load("gfx/special/snowball");
        Assets.load("snd/sfx/freeze_shoot");
        Assets.load("snd/sfx/freeze_fly");
        Assets.load("gfx/special/iceProjectile/frame0000");
        Assets.load("gfx/special/iceProjectile/frame0001");
        Assets.load("gfx/special/iceProjectile/frame0002");
        Assets.load("gfx/special/iceProjectile/frame0003");
        Assets.load("gfx/special/iceProjectile/frame0004");
        Assets.load("gfx/special/iceProjectile/frame0005");
        Assets.load("gfx/special/iceChunks/iceChunks1");
        Assets.load("gfx/special/iceChunks/iceChunks2");
        Assets.load("gfx/special/iceChunks/iceChunks3");
        Assets.load("snd/sfx/icesound");
        Assets.load("gfx/special/ice_vapor");
    }

    /**
     * Query whether the board has at least one star or bomb to target.
     * @return boolean true if a target exists.
     */
    @Override
    public final boolean isUnlocked() {
        // Scans every column j and row i and returns on the first tile of a targetable type, so a
        // board that is empty or holds only other types leaves the power locked; the accepted
        // types must match getStarColors.
        Board board = Board.getInstance();
        for (int j = 0; j < Board.boardWidth; ++j) {
            for (int i = 0; i < Board.boardHeight; ++i) {
                BoardObject tile = board.getTile(j, i);                    
                if (tile != null) {
                    PieceType color = tile.getType();
                    
                    if (color == PieceType.RED    ||
                        color == PieceType.ORANGE ||
                        color == PieceType.YELLOW ||
                        color == PieceType.GREEN  ||
                        color == PieceType.BLUE   ||
                        color == PieceType.BOMB1  ||
                        color == PieceType.BOMB2  ||
                        color == PieceType.BOMB3) {

                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Gets the piece types this power can target.
     */
    @Override
    public final PieceType[] getStarColors() {
        // Same eight types that isUnlocked accepts; a change to one list needs the same change to
        // the other.
        PieceType[] p = new PieceType[8];
        p[0] = PieceType.RED;
        p[1] = PieceType.ORANGE;
        p[2] = PieceType.YELLOW;
        p[3] = PieceType.GREEN;
        p[4] = PieceType.BLUE;
        p[5] = PieceType.BOMB1;
        p[6] = PieceType.BOMB2;
        p[7] = PieceType.BOMB3;
        return p;
    }
    
    @Override
    public final void applyEffect() {
        // SINGLE picks one tile; the Targeter is given a back-reference to this power and added as
        // a child.
        this.target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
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
        GunController gun = GunController.getInstance();
        // Aiming here is what unblocks update, which waits for gun.isAimed() before building the
        // projectile.
        gun.aimAt(x, y);
    }
    @Override
    public final void cancel() {
        super.cancel();
    }
    /**
     * Reset the special bar and finish the power.
     */
    @Override
    public final void exhaust() {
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
        // Superclass update runs first; everything after it only acts while the power is active
        // and the gun is aimed.
        super.update(dt);
        
        // Create projectile.
        if (this.active) {
            GunController gun = GunController.getInstance();
            if (gun.isAimed()) {
                
                // Null means no shot has been made yet, so this branch runs once, on the first
                // aimed frame.
                if (this.projectile == null) {
                
                    // Get firing data.
                    float[] firePosition = gun.getFireDummyPosition();
                    float fireAngle = gun.getAngle();
                    float[] targetCenter = Board.getInstance().getTileCenter(this.targetX, this.targetY);
                    // Straight-line distance from the fire point to the target tile centre, used
                    // as the projectile's starting hp.
                    float relativeDistance = Geometry.distance(firePosition[0], firePosition[1], targetCenter[0], targetCenter[1]);
                    
                    // Units per second, used both for the velocity and as the hp drain rate, so hp
                    // reaches zero just as the distance is covered; for example, 700 units at 350
                    // per second gives a 2 s flight.
                    float speed = 350.0f;
                    
                    // Create entity holding snowball.
                    this.projectile = Entity.create("projectile");
                    
                    // Position and rotate.
                    this.projectile.position.set(firePosition[0], firePosition[1], 32.0f);
                    this.projectile.rotation.set(fireAngle);
                    
                    // Fly along the firing angle.
                    this.projectile.position.velocity.set(speed*(float)Math.cos(fireAngle), 
                        speed*(float)Math.sin(fireAngle));
                    
                    // Distance left to fly; reaching the minimum hits the square.
                    TweenValue health = new TweenValue("hp", relativeDistance, Curve.range(0.0f, relativeDistance));
                    // hp falls from relativeDistance toward the range floor of 0, and reaching
                    // that floor raises hp_minimum_value_reached.
                    health.setRate(-speed);
                    projectile.addValue(health);
                    // Two actions share that trigger: this one re-sends it as "hit_square" from
                    // this power, which handleEvent catches, and the next one kills the projectile
                    // itself.
                    projectile.addAction(new Action("hit_square", new Event(this.projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));
                    projectile.addAction(new Action("kill", new Event(this.projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(this.projectile, EventType.GAME, "kill"), Scope.LOCAL));
                    Core.currentEntities.add(this.projectile);
                    
                    // Snowball sprite attached to the projectile.
                    Entity shadow = Entity.create("shine");
                    // Quarter-scale, near-white snowball that spins at rotation velocity 20 while
                    // it rides along as a child of the projectile.
                    shadow.graphic.set(Assets.get("gfx/special/snowball"));
                    shadow.scale.set(0.25f, 0.25f);
                    shadow.rotation.velocity.set(20.0f);
                    shadow.color.set(235.0f, 235.0f, 235.0f, 1.0f);
                    this.projectile.addChild(shadow);
                    
                    // Anchors for the particle trail.
                    Entity effect1 = Entity.create("effect1");
                    // Trail anchors start at the projectile's origin, one just below it (z -1) and
                    // one just above (z +1); the trail branch moves only their y and looks them up
                    // by these names.
                    effect1.position.set(0.0f, 0.0f, -1.0f);
                    this.projectile.addChild(effect1);
                    Entity effect2 = Entity.create("effect2");
                    effect2.position.set(0.0f, 0.0f, 1.0f);
                    this.projectile.addChild(effect2);
                    
                    // Effect system.
                    EffectGroup effects = new EffectGroup("freeze_psys");
                    Core.currentEntities.add(effects);
                    
                    // One template per iceChunks graphic (1 to 3), all positioned relative to the
                    // emitter.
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
                    particles.rate = 40.0f;
                    if (Core.settings.get("particle_amount").equals("low")) {
                        // The "low" particle setting halves the burst, from 40 to 20.
                        particles.rate /= 2.0f; 
                    }
                    // The large life scale keeps the chunks alive until their shrink ends. The
                    // emitter bursts once.
                    particles.lifeScale = 9999.0f;
                    // Chunks leave along the same firing angle as the snowball at 1000 units/s,
                    // widened by angularSpread and randomness.
                    particles.velocity.set(1000.0f*(float)Math.cos(gun.getAngle()), 1000.0f*(float)Math.sin(gun.getAngle()));
                    particles.velocity.damping = 1.0f;
                    particles.angularSpread = 0.125f;
                    particles.randomness = 0.25f;
                    particles.position.setXY(firePosition[0], firePosition[1]);
                    effects.addEffect(particles);
                    
                    // Apply gravity.
                    effects.addEffect(new Wind("gravity", Vec2.of(0.0f, 2700.0f)));
                    
                    // Recoil.
                    gun.pullBack(8.0f);
                    
                    // Create and play sound object.
                    Sound freeze_shoot = Sound.create(
                        "freeze_shoot", 
                        Assets.get("snd/sfx/freeze_shoot")
                    );
                    freeze_shoot.setVolume(0.75f);
                    Sound.play(freeze_shoot);
                    
                    Sound freeze_fly = Sound.create(
                        "freeze_fly", 
                        Assets.get("snd/sfx/freeze_fly")
                    );
                    // The looping flight sound keeps playing until handleEvent stops it by the
                    // name "freeze_fly".
                    freeze_fly.loop = true;
                    Sound.play(freeze_fly);
                
                } else {
                
                    // t swings between -1 and 1 at 5 radians per second of projectile age, so each
                    // anchor's y offset, 50*t times its flip sign, stays within 50 units of the
                    // centre line.
                    float t = (float)Math.sin(5*this.projectile.getAge());
                
                    // Swing the trail anchors from side to side.
                    this.flipTimer -= dt;
                    
                    if (this.flipTimer <= 0.0f) {
                        // Adding 0.5 instead of assigning it carries a frame's overshoot into the
                        // next period, which keeps the flips 0.5 s apart on average.
                        this.flipTimer += 0.5f;
                        this.flipY = -this.flipY;
                        this.flipZ = -this.flipZ;
                    }
                    Entity effect1 = this.projectile.getChild("effect1");
                    // Only y changes; x is rewritten with its current value.
                    effect1.position.setXY(effect1.position.getX(), 50.0f*t*this.flipY);
                    Entity effect2 = this.projectile.getChild("effect2");
                    effect2.position.setXY(effect2.position.getX(), 50.0f*t*this.flipZ);
                    
                    // Particle trail.
                    for (int i = 1; i <= 2; ++i) {
                        // i = 1 and 2 rebuild the names "effect1" and "effect2" given when firing;
                        // a rename there breaks this lookup.
                        float[] pos = this.projectile.getChild("effect"+i).position.toArray();
                        float z = this.projectile.getChild("effect"+i).position.getZ();
                        
                        // The count applies per anchor per frame: 4 each, or 8 per frame in all,
                        // and 2 each on "low".
                        int amount = 4;
                        if (Core.settings.get("particle_amount").equals("low")) {
                            amount = 2;
                        }
                        for (int n = 0; n < amount; ++n) {
                            Entity part = Entity.create("ice_particle"+n);
                            
                            float range = 20.0f;
                            // Each piece is offset by Geometry.random() times 20 on x and y and
                            // sits 32 above its anchor's z.
                            part.position.set(pos[0]+Geometry.random()*range, 
                                pos[1]+Geometry.random()*range, 
                                z+32.0f);
                            part.position.velocity.add(0.0f, 50.0f);
                            part.position.velocity.damping = 0.85f;
                            // The piece copies the projectile's rotation so the trail lines up
                            // with the flight direction.
                            part.rotation.setFrom(this.projectile.rotation);
                            
                            // Graphic.
                            part.graphic.set(Assets.get("gfx/special/iceProjectile"));
                            
                            // Grow in, then fade out.
                            part.scale.set(0.0f, 0.0f);
                            // The piece grows in over 0.1 s; its 1.5 s fade to alpha 0 raises
                            // reached_target_color, which the kill action below listens for.
                            part.scale.tweenTo(1.0f, 1.0f, 0.1f, Easing.CONSTANT);
                            part.color.set(235.0f, 235.0f, 255.0f, 1.0f);
                            part.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 1.5f,
                                Easing.CONSTANT);
                            
                            // When faded out, delete self.
                            part.addAction(new Action("kill", new Event(part, EventType.GAME, "reached_target_color"), new Event(part, EventType.GAME, "kill"), Scope.TARGET));
                            part.autoRemove = true;
                            part.collidable = false;
                            
                            Core.currentEntities.add(part);
                        }
                    }
                }        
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
        
        // If the projectile reached the target square:
        if (event.source == this && event.message.equals("hit_square")) {

            // Stops the looping sound started at firing, before the hit effects play.
            Sound.stop("freeze_fly");

            // Apply the freeze to the target.
            Board board = Board.getInstance();
            // The tile is read at impact, not at firing, so whatever sits there now is affected;
            // if the tile is empty no piece changes, but the sound and vapor still play.
            BoardObject tile = board.getTile(this.targetX, this.targetY);
            float[] tileCenter = board.getTileCenter(this.targetX, this.targetY);
            if (tile != null) {
            
                // Stars drop one color:
                if (tile instanceof Star) {                
                    Star star = (Star)tile;           
                    star.shiftColorUp();
            
                // Freeze bomb instead.
                } else if (tile instanceof Bomb) {
                    tile.handleEvent(new Event(this, EventType.GAME, "freeze"));
                }
                
                // The board is flagged as changed only when a tile was present.
                board.boardChanged = true;
            }

            // Play sound.
            Sound icesound = Sound.create(
                "icesound", 
                Assets.get("snd/sfx/icesound")
            );
            Sound.play(icesound);
            
            // 30 vapor puffs, or 15 on "low".
            int num = 30;
            if (Core.settings.get("particle_amount").equals("low")) {
                num = 15;
            }
            for (int i = 0; i < num; ++i) {
                // Launch particle with a regular pattern.
                Entity particle = Entity.create("part");
                particle.graphic.set(Assets.get("gfx/special/ice_vapor"));
                particle.position.set(tileCenter[0], tileCenter[1], 20.0f);
                // This first rotation only sets the launch direction: with 30 puffs the step is
                // 2π/30, about 0.21 rad, and velocity is 300 along it. The rotation is then
                // overwritten with a random angle, so how each puff looks does not follow its
                // path.
                particle.rotation.set((float)Math.PI*2.0f/num*i);
                
                particle.position.velocity.set(300.0f*(float)Math.cos(particle.rotation.get()), 
                    300.0f*(float)Math.sin(particle.rotation.get()));
                // The vertical nudge is 60*(-0.05 + 0.025*random); for example it is -3 when
                // random is 0.
                particle.position.velocity.add(0.0f, 60.0f*(-0.05f+Geometry.random()*0.025f));
                
                // Spawn with random orientation and fade out.
                particle.rotation.set((float)Math.PI*2.0f*Geometry.random());
                particle.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 0.75f, Easing.CONSTANT);
                
                // Kill when alpha is zero.
                particle.addAction(new Action("kill", new Event(particle, EventType.GAME, "reached_target_color"), new Event(particle, EventType.GAME, "kill"), Scope.TARGET));
                particle.autoRemove = true;
                particle.collidable = false;
                
                Core.currentEntities.add(particle);

            }
            
            // Ends the power right after the hit, via the superclass cancel.
            super.cancel();
        }
        // Pass the event on unless it was handled.
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
}
