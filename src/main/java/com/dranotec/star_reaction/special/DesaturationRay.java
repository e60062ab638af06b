/*
 * Turns a plus-shaped group of stars colorless with one shot of a green and orange beam. use()
 * aims the gun at the chosen tile. On the first update() with the power active and the gun ready,
 * a Beam is built from the muzzle to the tile centre, with an hp tween whose minimum sends
 * hit_square to this power and kills the beam. Every later ready frame adds a burst of particles
 * at the target. onEvent then fades the centre tile and its four orthogonal neighbours to
 * colorless where they are Stars, and calls the base cancel.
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
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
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
 * Single-shot power; targetX and targetY are not declared here and come from SpecialPower.
 */
public final class DesaturationRay extends SpecialPower {
    
    // beam shown while the power fires; null until the gun is ready
    private Beam beam;
    
    public DesaturationRay() {
        shotsLeft = 1;
        beam = null;
    }
    
    @Override
    public final String getName() {
        return "Desaturation Ray";
    }
    
    @Override
    public final String getPowerId() {
        return "orange_green";
    }
    
    @Override
    public final String getDescription() {
        return "Mysterious rays penetrate the target stars,\nturning them colorless. (Colorless stars\ncan be matched with any color.)";
    }
    
    @Override
    public final String getInstructions() {
        return "Target an area.";
    }
    
    @Override
    public final void initialize() {
        // Loads both particle colours and the green beam parts; particles alternate between the
        // green and orange sprites.
        Assets.load("gfx/special/beam/orange/beam_particle");
        Assets.load("gfx/special/beam/green/beam_particle");
        Assets.load("gfx/special/beam/green/beam_start");
        Assets.load("gfx/special/beam/green/beam_middle");
        Assets.load("gfx/special/beam/green/beam_end");
        Assets.load("snd/sfx/laser_loop");
    }
    
    @Override
    public final boolean isUnlocked() {
        Board board = Board.getInstance();
        // Unlocked only while at least one colour tile is on the board, since onEvent changes
        // nothing but Stars.
        if (board.countColorTiles() > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public final PieceType[] getStarColors() {
        return new PieceType[]{ PieceType.NONEMPTY };
    }
    
    @Override
    public final void applyEffect() {
        // The cross-shaped targeter matches the centre-plus-four-neighbours set that onEvent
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
        // Points the gun at the chosen tile; update() waits for isReady before reading the barrel
        // angle for the beam.
        GunController.getInstance().aimAt(column, row);
    }
    
    @Override
    public final void cancel() {
        super.cancel();
    }
    
    @Override
    public final void exhaust() {
        // Resets SpecialBar energy slots 4 and 2, then runs the base exhaust.
        SpecialBar.getInstance().resetEnergy(4);
        SpecialBar.getInstance().resetEnergy(2);
        super.exhaust();
    }
    
    
    @Override
    public final void update(float delta) {
        super.update(delta);
        
        // once the power is active and the gun is ready
        GunController gun;
        // gun is only assigned and tested when active is true.
        if (active && (gun = GunController.getInstance()).isReady()) {
            
            // frame 1: gun prepares to fire
            if (beam == null) {
                
                // calculate gun properties
                float[]  gunPos = gun.getFireDummyPosition();
                float gunAngle = gun.getBarrelAngle();
                float[] targetPos = Board.getInstance().getTileCenter(targetX, targetY);
                // The beam is as long as the gun-to-target distance, centred on their midpoint and
                // rotated to the barrel angle: a gun at (100, 500) and a target at (300, 100) give
                // a length of about 447 and a centre of (200, 300).
                float length = Geometry.distance(gunPos[0], gunPos[1], targetPos[0], targetPos[1]);
                float midX = (targetPos[0]+gunPos[0])/2;
                float midY = (targetPos[1]+gunPos[1])/2;
                
                // create the Beam and set up alpha animations
                beam = new Beam("laser", "green", "orange");
                beam.pulseInterval = 0.5f;
                beam.pulseSpeed = 200f;
                beam.pulseScaleX = 1;
                beam.pulseScaleY = 1.5f;
                
                beam.setLength(length);
                beam.position.set(midX, midY, 32);
                beam.rotation.set(gunAngle);
                Core.currentEntities.add(beam);
                
                // lower the beam's HP gradually
                TweenValue hpTween = new TweenValue("hp", 2f, Curve.create(0, 2));
                hpTween.setDelta(-1f);
                beam.addValue(hpTween);
                
                // tell ourselves that we hit the square once the beam's HP runs out
                beam.addAction(new Action("hit_square", new Event(beam, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));
                beam.addAction(new Action("kill", new Event(beam, EventType.GAME, "hp_minimum_value_reached"), new Event(beam, EventType.GAME, "kill"), Scope.LOCAL));
                
                // add the beam to FX
                Core.currentEntities.add(beam);
                // Returning here means particles start on the next frame, once beam is non-null.
                return;
            }
            
            // frame 2 and on: creation of beam particles for this frame
            else {
                float[] targetPos = Board.getInstance().getTileCenter(targetX, targetY);
                
                int numParticles = 4;
                // The setting must be present and a String; "low" halves the burst from 4 to 2
                // particles per frame.
                if (((String)Core.settings.get("particle_amount")).equals("low")) {
                    numParticles = 2;
                }
                
                for (int i = 0; i < numParticles; i++) {
                    Entity particle = Entity.create("particle");
                    // Even indices use the green sprite and odd ones the orange, so each burst is
                    // split evenly between the two.
                    if (i % 2 == 0) {
                        particle.sprite.setTexture(Assets.get("gfx/special/beam/green/beam_particle"));
                    } else {
                        particle.sprite.setTexture(Assets.get("gfx/special/beam/orange/beam_particle"));
                    }
                    particle.position.set(targetPos[0], targetPos[1], 31);
                    
                    // angle around circle in RAD
                    float angle = Geometry.random()*2*(float)Math.PI;
                    
                    // scale angle vector to velocity of 4000
                    particle.position.velocity.set(
                        4000f * (float)Math.cos(angle),
                        4000f * (float)Math.sin(angle)
                    );
                    // Damping is 0.55 plus 0.15 times Geometry.random(), so particles slow at
                    // slightly different rates.
                    particle.position.velocity.damping = 0.55f + (Geometry.random()*0.15f);
                    // Each particle shrinks to scale 0, and its kill action fires on
                    // reached_target_scale, so it is removed once the shrink ends.
                    particle.scale.tweenTo(0, 0, 1, Easing.EXPOOUT);
                    
                    particle.addAction(new Action("kill", new Event(particle, EventType.GAME, "reached_target_scale"), new Event(particle, EventType.GAME, "kill"), Scope.LOCAL));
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
        // super.onEvent also receives it unless something else stopped it.
        if (event.source == this && event.message.equals("hit_square")) {
            Board board = Board.getInstance();
            
            board.getTileCenter(targetX, targetY);
            
            // The centre plus the tiles one column left and right and one row below and above.
            BoardObject center = board.getTile(targetX, targetY);
            
            // the four neighbouring tiles
            BoardObject left  = board.getTile(targetX-1, targetY);
            BoardObject right = board.getTile(targetX+1, targetY);
            BoardObject lower  = board.getTile(targetX, targetY-1);
            BoardObject upper = board.getTile(targetX, targetY+1);
            
            // Only Stars are faded; bombs and other pieces are left alone, and boardChanged is set
            // only when at least one Star changed.
            if (center != null && center instanceof Star) {
                ((Star)center).fadeToColorless();
                board.boardChanged = true;
            }
            if (left != null && left instanceof Star) {
                ((Star)left).fadeToColorless();
                board.boardChanged = true;
            }
            if (right != null && right instanceof Star) {
                ((Star)right).fadeToColorless();
                board.boardChanged = true;
            }
            if (lower != null && lower instanceof Star) {
                ((Star)lower).fadeToColorless();
                board.boardChanged = true;
            }
            if (upper != null && upper instanceof Star) {
                ((Star)upper).fadeToColorless();
                board.boardChanged = true;
            }
            
            super.cancel();
        }
        
        if (! event.isStopped()) {
            super.onEvent(event);
        }
    }
}
