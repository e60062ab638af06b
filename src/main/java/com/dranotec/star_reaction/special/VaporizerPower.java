/*
 * Runs a player-aimed laser power. applyEffect places a cross-shaped targeter and a dummy target
 * at its spot and turns the barrel toward it. use then locks and stops the board, disables the
 * targeter and starts an 11.5 s stop timer. Each update moves the dummy target toward the targeter
 * and keeps the barrel on it; while active, the first pass builds one beam and a gun effect, and
 * later passes fire particles, refit the beam and mark the tile under the dummy target for
 * destruction. laser_done drops the beam; the stop timer ends the power through cancel, which
 * releases the board.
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
import com.dranotec.core.Timer;
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.ShakeEffect;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.powers.beam.Beam;

public final class VaporizerPower extends SpecialPower {
	
	// Logic data
	private Beam laser;
	/**
	 * Rotating ripple-ball sprite that updateLaserAim keeps on the dummy target; it exists only
	 * while the beam does.
	 */
	private Entity gunEffect;
	/**
	 * The point the beam and barrel actually follow; it chases the targeter at a fixed speed, so
	 * the aim trails the player's drag.
	 */
	private Entity dummyTarget;
	/**
	 * Set once the gun first reports ready; until then update does nothing past the base update.
	 */
	private boolean aimingStarted;
	public boolean active2;
	/**
	 * Set when the stop timer finishes, after which update returns right after the base update.
	 */
	private boolean stopped;
	/**
	 * Stays true after laser_done clears laser, so no second beam is ever built.
	 */
	private boolean laserCreated;
	
	// Design data
	private float chargeDuration = 10f;
	/**
	 * use adds this and one more second to chargeDuration for the stop timer: 10 + 1 + 0.5 = 11.5
	 * s.
	 */
	private float extraDelay = 0.5f;
	
	/**
	 * Instantiate the Vaporizer.
	 */
	public VaporizerPower() {		
		shotsLeft = 1;		
		laser = null;
		gunEffect = null;
		dummyTarget = null;
		aimingStarted = false;
		stopped = false;
		laserCreated = false;
	}
	
	@Override
	public String getName() {
		return "The Vaporizer";
	}

	@Override
	public String getPowerId() {
		return "endless_orange";
	}

	@Override
	public String getDescription() {
		return "Highly volatile class 4 laser\n" +
				"charges up, then unleashes\n" +
				"a torrent of energy.";
	}

	@Override
	public String getInstructions() {
		return "Drag to guide the laser!";
	}
	
	@Override
	public void initialize() {
		Assets.preload("gfx/special/rippleball_orange");
		Assets.preload("gfx/special/beam/orange/beam_particle");
		Assets.preload("gfx/special/beam/orange/beam_start");
		Assets.preload("gfx/special/beam/orange/beam_middle");
		Assets.preload("gfx/special/beam/orange/beam_end");
		Assets.preload("snd/sfx/laser_loop");
	}
	
	@Override
	public boolean isUnlocked() {
		return true;
	}
	
	@Override
	public PieceType[] getStarColors() {
		return new PieceType[]{PieceType.ANY};
	}

	@Override
	public void applyEffect() {
		target = new Targeter(TargetShape.CROSS, TargetMode.ENDLESSORANGE);
		target.power = this;
		addEntity(target);
		dummyTarget = Entity.create("dummy_target");
		dummyTarget.geometry.setPosition(target.geometry.getX(),
				target.geometry.getY());
		addEntity(dummyTarget);
		GunController gun = GunController.getInstance();
		Entity dummy = gun.getBarrel();
		float[] pos = gun.getPivotDummyPosition();
		float angle = gun.rotation.getAngle();
		// The barrel angle is relative to the gun, so the gun's own angle is subtracted from the
		// world angle from pivot to dummy target.
		dummy.rotation.setAngle(-angle +
				Geometry.angle(pos[0], pos[1],
						dummyTarget.geometry.getX(), dummyTarget.geometry.getY()));
	}

	@Override
	public void unregister() {
		super.unregister();
	}
	
	@Override
	public void use(int tx, int ty) {
		super.use(tx, ty);
		Timer t = new Timer("stop");
		t.setDuration(chargeDuration + 1f + extraDelay);
		addComponent(t);
		// The targeter is re-enabled at laser_done; the board's locked and stopped flags are
		// cleared only in cancel.
		target.enabled = false;
		target.triggered = true;
		Board.getInstance().locked = true;
		Board.getInstance().stopped = true;
	}
	
	@Override
	public void cancel() {
		Board board = Board.getInstance();
		board.locked = false;
		board.stopped = false;
		// Clears the flags set in use and marks the board as changed before the base cancel runs.
		board.boardChanged = true;
		super.cancel();
	}
	
	@Override
	public void exhaust() {
		SpecialBar.getInstance().resetEnergy(4);
		super.exhaust();
	}

	private void updateLaserAim() {
		// Does nothing before the beam exists or after laser_done has cleared it.
		if(laser == null)
			return;
		GunController gun = GunController.getInstance();
		float angle = gun.getBarrelAngle();
		float[] pos = gun.getFireDummyPosition();
		float dist = Geometry.distance(pos[0], pos[1],
				dummyTarget.geometry.getX(),
				dummyTarget.geometry.getY());
		// The beam sits at the midpoint of fire point and dummy target, with their distance as its
		// length: fire point (100, 400) and target (300, 0) give center (200, 200) and length
		// about 447.
		float x = (dummyTarget.geometry.getX() + pos[0]) / 2f;
		float y = (dummyTarget.geometry.getY() + pos[1]) / 2f;
		laser.rotation.setAngle(angle);
		laser.setLength(dist);
		laser.geometry.setPosition(x, y, 32);
		
		gunEffect.geometry.setPosition(dummyTarget.geometry.getX(),
				dummyTarget.geometry.getY());
	}
	
	@Override
	public void update(float dt) {
		super.update(dt);
		if(stopped)
			return;
		GunController gun = GunController.getInstance();
		if(gun.isReady() && !aimingStarted)
			aimingStarted = true;
		if(!aimingStarted)
			return;
		
		// Move dummy target towards target position
		float angle = Geometry.angle(dummyTarget.geometry.getX(),
				dummyTarget.geometry.getY(),
				target.geometry.getX(), target.geometry.getY());
		// The velocity always has magnitude 170 toward the targeter and is recomputed each frame
		// from the current angle.
		float dist = 170;
		dummyTarget.geometry.velocity.set(dist * (float)Math.cos(angle),
				dist * (float)Math.sin(angle));
		
		// Turn gun
		Entity barrel = gun.getBarrel();
		float[] pos = gun.getPivotDummyPosition();
		float a = Geometry.angle(pos[0], pos[1],
				dummyTarget.geometry.getX(), dummyTarget.geometry.getY());
		a = -gun.rotation.getAngle() + a;
		barrel.rotation.animateFromCurrent(a, 0, Easing.CONSTANT);
		
		// Fire laser
		if(active) {
			
			// Beam effect and vaporization
			if(laser != null) {
				
				// Create emitted beam particles
				int num = 4;
				// Four particles per frame, or two on the low setting, burst from the dummy target
				// in random directions at speed 4000.
				if(((String)Core.settings.get("particle_amount")).equals("low")) {
					num = 2;
				}
				for(int i = 0; i < num; i++) {
					Entity particle = Entity.create("particle");
					particle.sprite.setTexture(Assets.get("gfx/special/beam/orange/beam_particle"));
					particle.geometry.setPosition(dummyTarget.geometry.getX(),
							dummyTarget.geometry.getY(), 31f);
					a = Geometry.random() * 2 * (float)Math.PI;
					float speed = 4000f;
					particle.geometry.velocity.set(speed * (float)Math.cos(a),
							speed * (float)Math.sin(a));
					// Damping is 0.55 plus 0.15 times Geometry.random(), so particles slow at
					// differing rates.
					particle.geometry.velocity.damping = 0.55f + Geometry.random() * 0.15f;
					particle.scale.tweenTo(0f, 0f, 1.5f, Easing.EXPOOUT);
					particle.addAction(new Action("kill",
							new Event(particle, EventType.GAME, "reached_target_scale"),
							new Event(particle, EventType.GAME, "kill"),
							Scope.LOCAL));
					particle.killOnOffscreen = true;
					particle.visible = false;
					Core.currentEntities.add(particle);
				}
				
				// Update position
				updateLaserAim();
				
				// Apply effect to board objects being hit at the moment
				Board board = Board.getInstance();
				// Tile indices round the offset from tile (0, 0)'s center by a tile size of 118
				// times the board scale: at scale 0.5 the size is 59, and an x offset of 130 gives
				// 2.2, so column 2.
				float tileSize = 118f * board.scale.getScaleX();
				float[] coords = board.getTileCenter(0, 0);
				float originX = coords[0];
				float originY = coords[1];
				targetX = Math.round((dummyTarget.geometry.getX() - originX) / tileSize);
				targetY = Math.round((dummyTarget.geometry.getY() - originY) / tileSize);
				
				// Shake and kill the tile one second later
				BoardObject object = board.getTile(targetX, targetY);
				// The atomizer_kill check keeps a tile under a lingering beam from getting a new
				// shake and timer every frame.
				if(object != null && !object.hasComponent("atomizer_kill")) {
					object.addComponent(new ShakeEffect("cshake", 8f));
					object.setEffect();
					Timer t = new Timer("atomizer_kill");
					t.setDuration(1f);
					object.addComponent(t);
					// The coordinates are copied into the int array now, so the tile destroyed is
					// the one hit here even after the beam moves on.
					object.addAction(new Action("kill",
							new Event(object, EventType.GAME, "atomizer_kill_timer_finish"),
							new Event(board, EventType.GAME, "destroy", new int[]{
								targetX, targetY
							}),
							Scope.TARGET));
				}
			}
			else {
				// A beam is built only once per power; after laser_done this branch returns
				// without rebuilding.
				if(laserCreated) {
					return;
				}
				laser = new Beam("laser", "orange", "orange");
				laser.pulseScaleX = 2f;
				laser.pulseScaleY = 2.5f;
				Core.currentEntities.add(laser);
				// The hp value starts at 10 with a delta of -1 on a curve from 0 to
				// chargeDuration; reaching its minimum sends laser_done and kills the beam.
				TweenValue hp = new TweenValue("hp", 10, Curve.linear(0, chargeDuration));
				hp.setDelta(-1f);
				laser.addComponent(hp);
				laser.addAction(new Action("laser_done",
						new Event(laser, EventType.GAME, "hp_minimum_value_reached"),
						new Event(this, EventType.GAME, "laser_done"),
						Scope.TARGET));
				laser.addAction(new Action("kill",
						new Event(laser, EventType.GAME, "hp_minimum_value_reached"),
						new Event(laser, EventType.GAME, "kill"),
						Scope.LOCAL));
				Core.currentEntities.add(laser);
				
				// Add gun effect
				gunEffect = Entity.create("gun_effect");
				gunEffect.geometry.setPosition(0, 0, 31);
				gunEffect.scale.setScale(0.6f, 0.6f);
				gunEffect.sprite.setTexture(Assets.get("gfx/special/rippleball_orange"));
				gunEffect.rotation.velocity.set(45f);
				Core.currentEntities.add(gunEffect);
				
				// Reposition beam according to gun sight
				updateLaserAim();
				laserCreated = true;
			}
		}
	}
	
	@Override
	public void handleEvent(Event event) {
		if(event.source != this)
			;
		else if(event.message.equals("stop_timer_finish")) {
			// stopped is set before cancel so later updates skip aiming and firing.
			stopped = true;
			cancel();
			event.stop();
		}
		else if(event.message.equals("laser_done")) {
			// The gun effect goes with the beam and the targeter is enabled again, while the board
			// stays locked until the stop timer ends the power.
			laser = null;
			Core.currentEntities.remove(gunEffect);
			gunEffect = null;
			target.enabled = true;
			event.stop();
		}
		if(!event.isStopped())
			super.handleEvent(event);
	}

}
