/*
 * Fires a blue and orange beam at a chosen tile, removes the piece there and freezes its four
 * orthogonal neighbours. use() aims the gun. On the first update() with the power active and the
 * gun ready, the Beam is built from the muzzle to the tile centre with an hp tween, the looping
 * laser sound and a fading frost sound start, and the beam's hp minimum sends hit_square to this
 * power. Later ready frames spray ice vapour along the arms of the cross. onEvent removes the
 * centre tile, turns neighbouring Stars blue, sends freeze to neighbouring Bombs, then calls the
 * base cancel.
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
import com.dranotec.star_reaction.powers.beam.Beam;

/**
 * Single-shot power aimed through the inherited targetX and targetY.
 */
public final class FreezeBeam extends SpecialPower {
    
    // beam shown while the power fires; null until the gun is ready
    private Beam beam;
    
    public FreezeBeam() {
        shotsLeft = 1;
        beam = null;
    }
    
    @Override
    public final String getName() {
        return "Freeze Beam";
    }
    
    @Override
    public final String getPowerId() {
        return "orange_blue";
    }
    
    @Override
    public final String getDescription() {
        return "Laser focuses on a target\nobject, destroying it and\ncooling adjacent stars to blue.";
    }
    
    @Override
    public final String getInstructions() {
        return "Target an area.";
    }
    
    @Override
    public final void initialize() {
        // Loads the blue beam parts, both particle sprites and the ice vapour used for the cross
        // particles.
        Assets.load("gfx/special/beam/orange/beam_particle");
        Assets.load("gfx/special/beam/blue/beam_particle");
        Assets.load("gfx/special/beam/blue/beam_start");
        Assets.load("gfx/special/beam/blue/beam_middle");
        Assets.load("gfx/special/beam/blue/beam_end");
        Assets.load("snd/sfx/laser_loop");
        Assets.load("gfx/special/ice_vapor");
    }
    
    @Override
    public final boolean isUnlocked() {
        // Always unlocked, whatever the board holds.
        return true;
    }
    
    @Override
    public final PieceType[] getStarColors() {
        return new PieceType[]{ PieceType.NONEMPTY };
    }
    
    @Override
    public final void applyEffect() {
        // Cross-shaped targeter covering the centre tile and the four neighbours that onEvent
        // changes.
        target = new Targeter( TargetShape.CROSS, TargetMode.FREE );
        target.power = this;
        setTarget(target);
    }
    
    @Override
    public final void unregister() {
        super.unregister();
    }
    
    @Override
    public final void use(int column, int row) {
        super.use(column, row);
        GunController.getInstance().aimAt(column, row);
    }
    
    @Override
    public final void cancel() {
        super.cancel();
    }
    
    @Override
    public final void exhaust() {
        // Resets SpecialBar energy slots 4 and 1, then runs the base exhaust.
        SpecialBar.getInstance().resetEnergy(4);
        SpecialBar.getInstance().resetEnergy(1);
        super.exhaust();
    }
    
    
    @Override
    public final void update(float delta) {
        super.update(delta);
        
        // if initiate icebeam
        GunController gun;
        // gun is only fetched and tested when active is true.
        if (active && (gun = GunController.getInstance()).isReady()) {
            
            // frame 1: gun prepares to fire
            if (beam == null) {
                
                // calculate gun properties
                float[]  gunPos = gun.getFireDummyPosition();
                float gunAngle = gun.getBarrelAngle();
                float[] targetPos = Board.getInstance().getTileCenter(targetX, targetY);
                // The length is the gun-to-target distance and the beam is centred on their
                // midpoint: a gun at (0, 0) and a target at (0, 200) give length 200 and centre
                // (0, 100).
                float length = Geometry.distance(gunPos[0], gunPos[1], targetPos[0], targetPos[1]);
                float midX = (targetPos[0]+gunPos[0])/2;
                float midY = (targetPos[1]+gunPos[1])/2;
                
                // create the Beam and set up alpha animations
                beam = new Beam("laser", "blue", "orange");
                // Pulses every 0.25 at speed 500 with scale 2 in X, against 0.5, 200 and 1 for the
                // desaturation beam.
                beam.pulseSpeed = 500f;
                beam.pulseInterval = 0.25f;
                beam.pulseScaleX = 2f;
                beam.setLength(length);
                beam.position.set(midX, midY, 32);
                beam.rotation.set(gunAngle);
                
                // lower the beam's HP gradually
                TweenValue hpTween = new TweenValue("hp", 2f, Curve.create(0, 2));
                hpTween.setDelta(-1f);
                beam.addValue(hpTween);
                
                // tell ourselves that we hit the square once the beam's HP runs out
                beam.addAction(new Action("hit_square", new Event(beam, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));
                beam.addAction(new Action("kill", new Event(beam, EventType.GAME, "hp_minimum_value_reached"), new Event(beam, EventType.GAME, "kill"), Scope.LOCAL));
                
                // add the beam to FX
                Core.currentEntities.add(beam);
                Core.currentEntities.flush();
                
                // create the sound
                Sound.play("laser_loop").setVolume(0.5f);
                
                // The laser loop plays at half volume, and the frost sound is created from
                // polar_vortex, given fade(0, 2, EXPOIN) and then played.
                Sound frostySound = Sound.create("frosty_sound",
                    Assets.get("snd/sfx/polar_vortex")
                );
                frostySound.fade(0f, 2f, Easing.EXPOIN);
                Sound.play(frostySound);
                // Returning here means the vapour particles begin on the next frame, once beam is
                // non-null.
                return;
            }
            
            // frame 2 and on: creation of beam particles for this frame
            else {
                float[] targetPos = Board.getInstance().getTileCenter(targetX, targetY);
                
                int numParticles = 12;
                // The setting must be present and a String; "low" cuts the burst from 12 to 4, one
                // per arm.
                if (((String)Core.settings.get("particle_amount")).equals("low")) {
                    numParticles = 4;
                }
                
                for (int i = 0; i < numParticles; i++) {
                    // cycle the particle direction through the four axes
                    float offX = 0, offY = 0;
                    // i % 4 picks the arm: 0 is -Y, 1 is +Y, 2 is -X and 3 is +X, so 12 particles
                    // give three per arm.
                    if (i%4 == 0) { offX = 0;  offY = -1; }
                    else if (i%4 == 1) { offX = 0;  offY = 1; }
                    else if (i%4 == 2) { offX = -1;  offY = 0; }
                    else { offX = 1;  offY = 0; }
                    
                    // generate from 0 to the square extents / 2
                    Entity particle = Entity.create("particle");
                    particle.sprite.setTexture(Assets.get("gfx/special/ice_vapor"));
                    particle.color.tweenTo(0, 0.3f, 1, 0, 0.65f, Easing.CONSTANT);
                    // Each particle starts offset by Geometry.random() * 118 / 2 along its arm; a
                    // random value of 0.5 gives 29.5 units from the centre.
                    particle.position.set(
                        targetPos[0] + ((Geometry.random()*118))/2 * offX, 
                        targetPos[1] + ((Geometry.random()*118))/2 * offY, 
                        31
                    );
                    // The velocity swaps the axes, so particles drift across their arm at 300: i =
                    // 0 (offset along -Y) moves at (-300, 0), and i = 2 (offset along -X) moves at
                    // (0, -300).
                    particle.position.velocity.set(offY*150f*2, offX*150f*2);
                    particle.position.velocity.damping = 0.98f;
                    particle.rotation.set(Geometry.random()*3);
                    
                    // Math.random() is in [0, 1), so the size falls in [0.75, 1.0).
                    float size = 0.75f + (float)Math.random() * 0.25f;                
                    particle.scale.set(size, size);
                    
                    // Removed once the colour tween above reaches its target.
                    particle.addAction(new Action("kill", new Event(particle, EventType.GAME, "reached_target_color"), new Event(particle, EventType.GAME, "kill"), Scope.LOCAL));
                    particle.expired = true;
                    particle.collidable = false;
                    
                    Core.currentEntities.add(particle);
                }
                return;
            }
        }
    }
    
    @Override
    public final void onEvent(Event event) {
        // Handles only the hit_square this power sent itself; the event is not stopped here, so
        // super.onEvent also receives it unless it was stopped elsewhere.
        if (event.source == this && event.message.equals("hit_square")) {
            Board board = Board.getInstance();
            
            BoardObject center = board.getTile(targetX, targetY);
            board.getTileCenter(targetX, targetY);
            // An empty centre is skipped; boardChanged is set only when a piece was removed there,
            // not for the neighbour changes below.
            if (center != null) {
                board.removeTile(targetX, targetY);
                board.boardChanged = true;
            }
            
            // the four neighbouring tiles
            BoardObject left  = board.getTile(targetX-1, targetY);
            BoardObject right = board.getTile(targetX+1, targetY);
            BoardObject lower  = board.getTile(targetX, targetY-1);
            BoardObject upper = board.getTile(targetX, targetY+1);
            
            // Stars turn blue, Bombs get a freeze event from this power passed straight to their
            // onEvent, and other pieces are left unchanged.
            if (left != null) {
                if (left instanceof Star) {
                    ((Star)left).changeColorTo(PieceType.BLUE);
                } else if (left instanceof Bomb) {
                    left.onEvent(new Event(this, EventType.GAME, "freeze"));
                }
            }
            if (right != null) {
                if (right instanceof Star) {
                    ((Star)right).changeColorTo(PieceType.BLUE);
                } else if (right instanceof Bomb) {
                    right.onEvent(new Event(this, EventType.GAME, "freeze"));
                }
            }
            if (lower != null) {
                if (lower instanceof Star) {
                    ((Star)lower).changeColorTo(PieceType.BLUE);
                } else if (lower instanceof Bomb) {
                    lower.onEvent(new Event(this, EventType.GAME, "freeze"));
                }
            }
            if (upper != null) {
                if (upper instanceof Star) {
                    ((Star)upper).changeColorTo(PieceType.BLUE);
                } else if (upper instanceof Bomb) {
                    upper.onEvent(new Event(this, EventType.GAME, "freeze"));
                }
            }
            
            super.cancel();
        }
        
        if (! event.isStopped()) {
            super.onEvent(event);
        }
    }
}
