/*
 * Implements a special power that fires a projectile from the gun at a chosen empty square and,
 * when it lands, places a black-hole board piece there. applyEffect starts single-tile targeting,
 * and use turns the gun toward the chosen tile. Once the gun reports ready, update spawns the
 * projectile. The projectile carries an "hp" value equal to its flight distance, which drains at
 * the flight speed; when it runs out, a hit_square event comes back to this power. onEvent then
 * places the piece if the tile is still empty and cancels the power.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

public final class BlackHole extends SpecialPower {
	/**
	 * Null until the first ready frame in update. It is never cleared in this class, so the null
	 * check there spawns at most one projectile per instance.
	 */
	private Entity projectile;
	
	public BlackHole() {
		this.shotsLeft = 1;
		this.projectile = null;
	}
	
	@Override
	public final String getName() {
		return "Black Hole";
	}
	
	@Override
	public final String getPowerId() {
		return "blue_violet";
	}
	
	@Override
	public final String getDescription() {
		return "A vortex appears in a target\nempty square, devouring adjacent\nobjects each turn. Lasts 3 turns.";
	}
	
	@Override
	public final String getInstructions() {
		return "Target an empty square.";
	}
	
	@Override
	public final void initialize() {
		// The frames are loaded one by one here, while update asks Assets for the folder path
		// "gfx/special/blackHole/projectile".
		Assets.load("snd/sfx/scifi_shot");
		Assets.load("gfx/special/blackHole/projectile/frame0000");
		Assets.load("gfx/special/blackHole/projectile/frame0001");
		Assets.load("gfx/special/blackHole/projectile/frame0002");
		Assets.load("gfx/special/blackHole/projectile/frame0003");
		Assets.load("gfx/special/blackHole/projectile/frame0004");
		Assets.load("gfx/special/blackhole_cloud2");
	}
	
	@Override
	public final boolean isUnlocked() {
	    // The power can only be chosen while at least one board square is empty, because the
	    // target must be an empty square.
	    Board board=Board.getInstance();
	    if(board.countEmpty()>0) return true;
	    else return false;
	}
	
	@Override
	public final PieceType[] getStarColors() {
	    PieceType[] starColors={PieceType.EMPTY};
		return starColors;
	}
	
    @Override
    public final void applyEffect() {
        // Asks for a single tile. The targeter gets a reference back to this power so the
        // selection can reach it.
        this.target=new Targeter(TargetShape.SINGLE, TargetMode.FREE);
        this.target.power=this;
        this.startTargeting(this.target);
    }
    
    @Override
    public final void unregister() {
        super.unregister();
    }
    
    @Override
    public final void use(int x, int y) {
        super.use(x, y);
        
    	GunController gun=GunController.getInstance();
    	// Only turns the barrel. The shot itself waits in update until gun.isReady() returns true.
    	gun.aimAt(x, y);
    	
    }
    
    @Override
    public final void cancel() {
		super.cancel();
    }
    
    @Override
    public final void exhaust() {
        // Resets energy at index 1 and then at index 0 before the base exhaust runs.
        SpecialBar.getInstance().resetEnergy(1);
        SpecialBar.getInstance().resetEnergy(0);
        super.exhaust();
    }
	
    @Override
    public final void update(float delta) {
        super.update(delta);
        
        if(this.active) {
        	GunController gun=GunController.getInstance();
        	if(gun.isReady()) {
        		if(this.projectile==null) {
        			Sound s;
                    s = Sound.create("scifi_shot", Assets.get("snd/sfx/scifi_shot"));
                    Sound.play(s);
        			float[] barrelPos=gun.getFireDummyPosition();
        			float angle=gun.getBarrelAngle();
        			
                	Board board=Board.getInstance();
                	// The hp tween starts at this distance and drains at the flight speed. For
                	// example, 750 units at 375 per second run out after 2 seconds, which is the
                	// moment the projectile reaches the tile centre.
                	float[] target=board.getTileCenter(this.targetX, this.targetY);
                	float distance=Geometry.distance(barrelPos[0], barrelPos[1], target[0], target[1]);
        			
        			float velocity=375;
        			
        			this.projectile=Entity.create("blackhole_projectile");
        			this.projectile.position.setPosition(barrelPos[0], barrelPos[1], 32);
        			this.projectile.sprite.setTexture(Assets.get("gfx/special/blackHole/projectile"));
        			// The sprite is turned a quarter turn back from the barrel angle, while the
        			// velocity below follows the barrel angle itself.
        			this.projectile.rotation.setAngle(angle-(float)Math.PI/2);
        			this.projectile.position.velocity.set(velocity*(float)Math.cos(angle), velocity*(float)Math.sin(angle));
        			
        			// the projectile's "hp" runs down with the distance travelled and fires hit_square at zero
        			TweenValue tv=new TweenValue("hp", distance, Curve.create(0, distance));
        			tv.setDelta(-velocity);
                	this.projectile.addValue(tv);
        			// Both actions fire on the same hp_minimum_value_reached. One sends hit_square
        			// to this power, which onEvent handles, and the other kills the projectile.
        			this.projectile.addAction(new Action("hit_square", new Event(this.projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));
        			this.projectile.addAction(new Action("kill", new Event(this.projectile,EventType.GAME, "hp_minimum_value_reached"), new Event(this.projectile,EventType.GAME, "kill"), Scope.LOCAL));
        			Core.currentEntities.add(this.projectile);
		            
        			gun.pullBack(8);
        		}
        	}
        }
	}
	
	@Override
	public final void onEvent(Event e) {
		if(e.source==this) {
			if(e.message.equals("hit_square")) {
				Board board=Board.getInstance();
				BoardObject tile=board.getTile(this.targetX, this.targetY);
				float[] worldPos=board.getTileCenter(this.targetX, this.targetY);
				float[] localPos=Board.getTileLocalCenter(this.targetX, this.targetY);
				// If a piece took the tile while the shot was flying, nothing is placed, but the
				// power is still cancelled below.
				if(tile==null) {
					// The fully qualified name is needed because this class has the same simple
					// name.
					com.dranotec.star_reaction.BlackHole bh=new com.dranotec.star_reaction.BlackHole("bh");
					// Uses the board-local centre because the piece becomes a child of the board.
					bh.position.setPosition(localPos[0], localPos[1], 5);
					
					board.placeTile(bh, this.targetX, this.targetY);
					// The board holds its pieces as children, so the new tile is drawn and updated.
					board.addChild(bh);
					board.hideOtherEffects((Entity) bh);
					// Flags the board so it handles the new piece.
					board.boardChanged=true;
				}
				
				this.cancel();
			}
		}
		// hit_square is not stopped here, so it also reaches SpecialPower.onEvent after the piece
		// is placed.
		if(!e.isStopped()) super.onEvent(e);
	}
}
