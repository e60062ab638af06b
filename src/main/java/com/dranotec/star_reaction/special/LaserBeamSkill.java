/*
 * Fires an orange laser beam from the gun at one chosen rock or bomb, and removes that tile when
 * the beam expires. applyEffect attaches a single-cell targeter, and use turns the barrel toward
 * the chosen cell. Once the gun reports ready, the first update builds the beam between the fire
 * point and the target and shakes the target tile; each later update sprays particles at the
 * target. The beam's hp drains from 2 toward 0, and reaching the minimum raises hit_square to this
 * power, whose handler removes a rock or bomb, marks the board changed and cancels the power.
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
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Bomb;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.Rock;
import com.dranotec.star_reaction.ShakeEffect;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.powers.beam.Beam;

public final class LaserBeamSkill extends SpecialPower {

	/**
	 * Stays null until the first ready update creates it; once it is non-null, update switches
	 * from building the beam to spraying particles.
	 */
	private Beam	beam;
	
	public LaserBeamSkill () {
		shotsLeft = 1;
		
		beam = null;
	}
	
	@Override
	public final String getName () {
		return "Laser Beam";
	}
	
	@Override
	public final String getPowerId () {
		return "orange";
	}
	
	@Override
	public final String getDescription () {
		return "Laser focuses on a target rock,\nutterly destroying it.";
	}
	
	@Override
	public final String getInstructions () {
		return "Target a rock or bomb.";
	}

	@Override
	public final void initialize () {
		// Setup assets:
		Assets.load("gfx/special/beam/orange/beam_particle");
		Assets.load("gfx/special/beam/orange/beam_start");
		Assets.load("gfx/special/beam/orange/beam_middle");
		Assets.load("gfx/special/beam/orange/beam_end");
		
		Assets.load("snd/sfx/laser_loop");
	}
	
	/**
	 * Check if power has (x,y) targets on the board and so is available for use.
	 */
	@Override
	public final boolean isUnlocked () {
		// Is there a rock?
		if (Board.getInstance().countRocks() > 0 || Board.getInstance().countBombs() > 0) {
			// Available when the board counts at least one rock or at least one bomb.
			return true;
		}
		
		return false;
	}

	@Override
	public final PieceType[] getStarColors () {
		// Piece types tied to this power are rock and three bomb types, matching the rock-or-bomb
		// checks in isUnlocked and handleEvent.
		return new PieceType[] { PieceType.ROCK, PieceType.BOMB1, PieceType.BOMB2, PieceType.BOMB3 };
	}

	/**
	 * Attach the targeter to the board.
	 */
	@Override
	public final void applyEffect () {
		// SINGLE shape selects one cell; update and handleEvent act on the tile at targetX,
		// targetY.
		target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
		target.power = this;
		attachTargeter(target);
	}
	
	@Override
	public final void unregister () {
		super.unregister();
	}
	
	/**
	 * Have a target selected.  Execute the power.
	 */
	@Override
	public final void use (int x, int y) {
		super.use(x, y);
		
		// Rotate barrel to fire direction:
		GunController gun = GunController.getInstance();
		// Turns the barrel toward the chosen cell, so getBarrelAngle in update gives the beam's
		// rotation once the gun is ready.
		gun.aimAt(x, y);
	}
	
	@Override
	public final void cancel () {
		super.cancel();
	}
	
	@Override
	public final void exhaust () {
		// Resets SpecialBar energy slot 4 before the base class exhausts the power.
		SpecialBar.getInstance().resetEnergy(4);
		super.exhaust();
	}
	
	@Override
	public final void update (float delta) {
		super.update(delta);
		
		if (!active) return;
		
		GunController gun = GunController.getInstance();
			
		// Attack control:
		if (gun.isReady()) {
			if (beam == null) {
				float[] gunPos = gun.getFireDummyPosition();
				float gunAngle = gun.getBarrelAngle();
				float[] targetPos = Board.getInstance().getTileCenter(targetX, targetY);
				// The beam is centred on the midpoint and rotated along the barrel, so its length
				// is the full gun-to-target distance; for example, fire point (0,0) and target
				// (300,400) give a length of 500 centred at (150,200).
				float beamLength = Geometry.distance(gunPos[0], gunPos[1], targetPos[0], targetPos[1]);
				float midX = gunPos[0] + targetPos[0];
				float midY = gunPos[1] + targetPos[1];
				midX /= 2; midY /= 2;
				
				beam = new Beam("laser", "orange", "orange");
				beam.pulseScaleX = 1;
				beam.pulseScaleY = 1.5f;
				beam.setLength(beamLength);
				beam.transform.setPosition(midX, midY, 32f);
				beam.rotation.setAngle(gunAngle);
				Core.currentEntities.add(beam);
				
				// Lifespan of 2 drained by setDelta(-1); on reaching the minimum, the beam raises
				// hit_square to this power and kills itself.
				TweenValue lifespan = new TweenValue("hp", 2f, Curve.between(0, 2f));
				lifespan.setDelta(-1f);
				beam.addValue(lifespan);
				beam.addAction(new Action("hit_square", new Event(beam, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));
				beam.addAction(new Action("kill", new Event(beam, EventType.GAME, "hp_minimum_value_reached"), new Event(beam, EventType.GAME, "kill"), Scope.LOCAL));
				
				// Add effect to rock:
				Core.currentEntities.add(beam);
				BoardObject rock = Board.getInstance().getTile(targetX, targetY);
				// Adds a ShakeEffect of strength 8 to the targeted tile and applies it with
				// setEffect.
				rock.addEffect(new ShakeEffect("cshake", 8f));
				rock.setEffect();
			} else {
				// Cause beam particles:
				float[] targetPos = Board.getInstance().getTileCenter(targetX, targetY);
				
				// Sputter some particles:
				Entity particle;
				
				// Sprays four particles per update, or two when particle_amount is low.
				int particleNumber = 4;
				if (((String)Core.settings.get("particle_amount")).equals("low"))
					particleNumber = 2;
				
				for (int i = 0; i < particleNumber; ++i) {
					particle = Entity.create("particle");
					particle.sprite.setTexture(Assets.get("gfx/special/beam/orange/beam_particle"));
					particle.transform.setPosition(targetPos[0], targetPos[1], 31f);
					
					// Each particle leaves the target at 2400 in a direction from
					// Geometry.random() scaled to a full turn, with damping 0.55 plus up to 0.15
					// times a second random draw, and is killed when its scale tween reaches zero.
					float angle = Geometry.random() * 2f * 3.1415927f;
					particle.transform.velocity.set(2400f * (float)Math.cos(angle), 2400f * (float)Math.sin(angle));
					particle.transform.velocity.damping = 0.55f + Geometry.random() * 0.15f;
					particle.scale.tweenTo(0f, 0f, 1f, Easing.EXPOOUT);
					particle.addAction(new Action("kill", new Event(particle, EventType.GAME, "reached_target_scale"), new Event(particle, EventType.GAME, "kill"), Scope.LOCAL));
					particle.removeWhenDone = true;
					particle.shadowed = false;
					
					Core.currentEntities.add(particle);
				}
			}
		}
	}

	@Override
	public final void handleEvent (Event event) {
		if (event.source == this) {
			if (event.message.equals("hit_square")) {
				// Destroy the square:
				Board board = Board.getInstance();
				BoardObject thing = board.getTile(targetX, targetY);
				board.getTileCenter(targetX, targetY);
				// Only rocks and bombs are removed; any other occupied tile still flags
				// boardChanged, and the power is cancelled even when the cell is empty.
				if (thing != null) {
					if (thing instanceof Rock || thing instanceof Bomb)
						board.removeTile(targetX, targetY);
					board.boardChanged = true;
				}
				super.cancel();
			}
		}
		
		// Events not stopped here, including this power's own hit_square, still reach
		// SpecialPower.handleEvent.
		if (!event.isStopped()) {
			super.handleEvent(event);
		}
	}
}
