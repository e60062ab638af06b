/*
 * Implements a column-targeted power that fires a rapid series of projectiles into one column,
 * lifts the column's objects and destroys the four topmost. applyEffect installs a column targeter
 * whose choice becomes targetX, and use aims the gun at that column. While the power is active and
 * the gun is ready, update fires a projectile every 0.2 s until nine are out. Each projectile
 * raises a hit_square event on this power when it has covered its distance. onEvent counts those
 * hits. The first hit marks and lifts the column; update then removes marked objects as they rise,
 * and the ninth hit settles the board and ends the power.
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
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

import java.util.ArrayList;
import java.util.Iterator;

public final class Geyser extends SpecialPower {
	/**
	 * Projectiles still in flight. update animates their two child effects every frame, and
	 * onEvent drops each one when its hit_square arrives.
	 */
	private ArrayList spouts;
	private float pulseTimer;
	private float leftSign;
	private float rightSign;

	/**
	 * Serves as both the number of shots fired and the hit count that finishes the power, so
	 * completion depends on every projectile delivering one hit_square.
	 */
	private static final int maxEruptions = 9;
	/**
	 * Incremented once per hit_square; while it is zero the column has not yet been marked or
	 * lifted.
	 */
	private int hitCount;
	private int eruptionCount;
	private static final float eruptionInterval = 0.2f;
	/**
	 * Drains between shots and is reset to eruptionInterval after each shot.
	 */
	private float eruptionCooldown;
	private boolean started;

	private boolean soundStarted;
	private Sound geyserSound;

	public Geyser() {
		shotsLeft = 1;

		spouts = new ArrayList();
		pulseTimer = 0.0f;
		leftSign = -1.0f;
		rightSign = 1.0f;
		hitCount = 0;
		eruptionCount = 0;
		eruptionCooldown = 0.0f;

		soundStarted = false;
	}

	@Override
	public final String getName() {
		return "Geyser";
	}
	
	@Override
	public final String getPowerId() {
		return "red_blue";
	}
	
	@Override
	public final String getDescription() {
		return "Powerful steam rises in a target\n"
				+ "column, destroying the four\n"
				+ "topmost objects.";
	}

	@Override
	public final String getInstructions() {
		return "Target a column.";
	}

	@Override
	public final void initialize() {
		Assets.load("gfx/special/iceProjectile/frame0000");
		Assets.load("gfx/special/iceProjectile/frame0001");
		Assets.load("gfx/special/iceProjectile/frame0002");
		Assets.load("gfx/special/iceProjectile/frame0003");
		Assets.load("gfx/special/iceProjectile/frame0004");
		Assets.load("gfx/special/iceProjectile/frame0005");
		// Pads to two digits, e.g. i = 7 loads "frame0007" and i = 15 loads "frame0015", covering
		// frames 0 through 29.
		for (int i = 0; i <= 29; i++) {
			String temp = "";
			if (i < 10) {
				temp = "0";
			}
			temp = temp + i;
			Assets.load("gfx/special/geyser/frame00" + temp);
		}
	}

	@Override
	public final boolean isUnlocked() {
		return true;
	}

	@Override
	public final PieceType[] getStarColors() {
		return new PieceType[] { PieceType.NONEMPTY };
	}

	@Override
	public final void applyEffect() {
		target = new Targeter(TargetShape.COLUMN, TargetMode.FREE);
		target.power = this;
		addTargeter(target);
	}

	@Override
	public final void unregister() {
		super.unregister();
	}

	@Override
	public final void use(int col, int row) {
		super.use(col, row);
		// Aims at the bottom row of the chosen column.
		GunController.getInstance().aimAt(col, Board.boardHeight - 1);
	}

    @Override
    public final void cancel() {
        super.cancel();
    }

	@Override
	public final void exhaust() {
		SpecialBar.getInstance().resetEnergy(5);
		SpecialBar.getInstance().resetEnergy(1);
		super.exhaust();
	}

	@Override
	public final void update(float dt) {
		super.update(dt);

		if (this.active) {
			GunController gun = GunController.getInstance();
			if (gun.isReady()) {
				// The cooldown drains only on ready frames when no shot is fired, so shots come
				// roughly every 0.2 s.
				if (eruptionCooldown <= 0.0f && eruptionCount < maxEruptions) {
					// The sound is created on the first shot only and is faded out on the final
					// hit.
					if (!soundStarted) {
						geyserSound = Sound.create("geyser", Assets
								.get("snd/sfx/geyser"));
						Sound.play(geyserSound);
						soundStarted = true;
					}

					eruptionCooldown = eruptionInterval;

					float[] pos = gun.getFireDummyPosition();
					float angle = gun.getBarrelAngle();

					// The flight distance is measured to the tile center at row 7 of the target
					// column.
					float[] target = Board.getInstance().getTileCenter(targetX,
							7);

					float dist = Geometry.distance(pos[0], pos[1], target[0], target[1]);

					Entity projectile = Entity.create("projectile");
					projectile.position.set(pos[0], pos[1], 32.0f);
					projectile.rotation.set(angle);
					projectile.position.velocity.set((float)Math.cos(angle) * 1600.0f,
							(float)Math.sin(angle) * 1600.0f);
					// hp starts at the distance and falls at 1600 per second, the projectile's
					// speed, so it reaches its minimum once that distance is covered; e.g. 800 px
					// runs out after 0.5 s. Both actions below trigger then: one sends hit_square
					// to this power with the projectile as data, the other kills the projectile.
					TweenValue hp = new TweenValue("hp", dist, Curve.range(0.0f, dist));
					hp.setRate(-1600.0f);
					projectile.addValue(hp);

					projectile.addAction(new Action("hit_square", new Event(projectile,
							EventType.GAME, "hp_minimum_value_reached"), new Event(
							this, EventType.GAME, "hit_square", projectile),
							Scope.TARGET));
					projectile.addAction(new Action("kill", new Event(projectile,
							EventType.GAME, "hp_minimum_value_reached"), new Event(
							projectile, EventType.GAME, "kill"), Scope.LOCAL));

					Core.currentEntities.add(projectile);

					// The child names are looked up again by update; z of -1 and +1 puts one
					// behind and one in front of the projectile.
					Entity left = Entity.create("effect1");
					left.position.set(0.0f, 0.0f, -1.0f);
					projectile.addChild(left);

					Entity right = Entity.create("effect2");
					right.position.set(0.0f, 0.0f, 1.0f);
					projectile.addChild(right);

					spouts.add(projectile);

					eruptionCount++;
				} else {
					eruptionCooldown -= dt;
				}
			}

			// Marked objects rise with the column tween. A marked object is removed once its y is
			// at most 59, and a marked tile at row - 1 is removed as soon as the object below it
			// passes y 88.5.
			if (hitCount > 0) {
				Board board = Board.getInstance();
				for (int i = 0; i < Board.boardHeight; i++) {
					BoardObject obj = board.getTile(targetX, i);
					if (obj != null) {
						if (obj.position.getY() < 88.5f && obj.row > 0
								&& board.getTile(targetX, obj.row - 1) != null
								&& board.getTile(targetX, obj.row - 1).has("red_blue_destroy")) {
							board.removeTile(targetX, obj.row - 1);
						}
						
						if (obj.has("red_blue_destroy")) {	// destroy distance 
							if (obj.position.getY() <= 59.0f) {
								board.removeTile(targetX, obj.row);
							}
						}
					}
				}
			}
		}

		// Runs even when the power is inactive, so spouts already in flight keep animating.
		Iterator it = spouts.iterator();
		while (it.hasNext()) {
			Entity e = (Entity) it.next();
			// Both children sway vertically by up to 25 px along a sine of the spout's age, with
			// opposite signs so the two trails weave around each other.
			float factor = (float) Math.sin(e.getAge() * 35.0f);
			if (pulseTimer <= 0.0f) {
				pulseTimer += 1.0f / 35.0f;
				leftSign = -leftSign;
				rightSign = -rightSign;
			}
			Entity left = e.getChild("effect1");
			left.position.set(left.position.getX(), factor * 25.0f
					* leftSign);
			Entity right = e.getChild("effect2");
			right.position.set(right.position.getX(), factor * 25.0f
					* rightSign);

			for (int i = 1; i <= 2; i++) {
				Entity effect = null;
				if (i == 1) {
					effect = left;
				} else {
					effect = right;
				}

				float[] pos = effect.position.getAbsolute();
				float z = effect.position.getZ();

				int particleAmount = 4;
				// The "low" particle setting halves the burst from 4 to 2 per effect per frame.
				if (Core.settings.get("particle_amount").equals(
						"low")) {
					particleAmount = 2;
				}
				for (int j = 0; j < particleAmount; j++) {
					Entity part = Entity.create("ice_particle" + j);
					part.position.set(pos[0] + Geometry.random() * 20.0f, pos[1]
							+ Geometry.random() * 20.0f, z + 32.0f);
					part.position.velocity.add(0.0f, 50.0f);
					part.position.velocity.damping = 0.85f;
					part.rotation.setFrom(e.rotation);
					part.sprite.setAnimation(Assets.get("gfx/special/iceProjectile"));
					part.scale.set(0.0f, 0.0f);
					part.scale.tweenTo(1.0f * 1.0f, 1.0f * 1.0f, 0.1f,
							Easing.CONSTANT);

					part.color.set(1.0f, 1.0f, 1.0f, 1.0f);

					// Left-trail particles fade toward the blue tint and right-trail particles
					// toward the red tint, with alpha going to 0 over 1 s; the kill action removes
					// each particle when that tween completes.
					if (i == 1) {
						part.color.tweenTo(1.0f * 30.0f, 30.0f,
								1.0f * 255.0f, 0.0f, 1.0f, Easing.CONSTANT);
					} else {
						part.color.tweenTo(1.0f * 255.0f, 30.0f,
								1.0f * 30.0f, 0.0f, 1.0f, Easing.CONSTANT);
					}

					part.addAction(new Action("kill", new Event(part, EventType.GAME,
							"reached_target_color"), new Event(part, EventType.GAME,
							"kill"), Scope.TARGET));

					part.additive = true;
					part.collisionEnabled = false;

					Core.currentEntities.add(part);
				}
			}
		}
	}

	@Override
	public final void onEvent(Event e) {
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				// e.data is the projectile that was attached to the event by its hit_square
				// action.
				spouts.remove((Entity) e.data);
				Board board = Board.getInstance();
				board.getTileCenter(targetX,
						Board.boardHeight - 1);
				float[] local = Board.getTileLocalCenter(targetX,
						Board.boardHeight - 1);
				if (hitCount == 0) {		// first hit. compress.
					int count = 0; 
					// Scans from row 0, so the first four occupied rows count as topmost;
					// afterwards count holds the number of occupied tiles in the column.
					for (int i = 0; i < Board.boardHeight; i++) {
						BoardObject obj = board.getTile(targetX, i);
						if (obj != null) {
							if (count < 4) { // mark 4 topmost objects to destroy
								obj
										.setProperty("red_blue_destroy", Boolean
												.valueOf(true));
							}
							count++;
						}
					}

					// Stacks boardHeight - 3 geyser sprites upward from the board bottom in 118 px
					// steps, each further back in z and fainter: i = 0 gets alpha 0.75 and each
					// step lowers it by 0.75 / boardHeight.
					for (int i = 0; i <= Board.boardHeight - 4; i++) {
						Entity geyser = Entity.create("geyser");
						geyser.sprite.setAnimation(Assets.get("gfx/special/geyser"));
						geyser.position.set(local[0], board.getHeight()
								- geyser.sprite.getHeight() / 2
								- i * 118, -2 - i);
						// When its animation stops, each sprite asks the board to drop it from
						// extraSprites and then kills itself.
						geyser.addAction(new Action("kill", new Event(geyser,
								EventType.GAME, "animation_stop"), new Event[] {
								new Event(board, EventType.GAME,
										"remove_extra", geyser),
								new Event(geyser, EventType.GAME, "kill") },
								Scope.TARGET));
						board.addChild(geyser);
						board.extraSprites.add(geyser);
						geyser.color.set(1.0f, 1.0f, 1.0f,
								1.0f * ((float) Board.boardHeight - i)
										/ Board.boardHeight * 0.75f);

						// Even sprites are mirrored horizontally, so neighbouring plumes alternate
						// both in tint and in direction.
						if (i % 2 == 0) {
							geyser.color.tweenTo(
									1.0f * 30.0f,
									30.0f,
									1.0f * 255.0f,
									0.0f,
									12.0f, Easing.CONSTANT);
							geyser.scale.set(-1.0f, 1.0f);
							// blue tint
						} else {
							geyser.color.tweenTo(
									1.0f * 255.0f,
									30.0f,
									1.0f * 30.0f,
									0.0f,
									12.0f, Easing.CONSTANT);
							// redtint
						}
					}

					for (int i = 0; i < Board.boardHeight; i++) {
						BoardObject obj = board.getTile(targetX, i);
						if (obj != null) {
							obj.lock();
							// Each occupied tile is shifted by -118 * (12 - count) over 1 s; e.g.
							// with five objects that is -826.
							obj.position.tweenBy(
									0,
									-118 * (-count + 12), 0, 1.0f, Easing.CONSTANT);

						}
					}
				}

				hitCount++;

				// Reached on the ninth hit, after the last projectile has landed.
				if (hitCount == maxEruptions) {
					for (int i = 0; i < Board.boardHeight; i++) {
						BoardObject obj = board.getTile(targetX, i);
						if (obj != null) {
							board.placeTile(null, obj.column, obj.row);
							// Moves each remaining object up four rows, matching the four objects
							// marked on the first hit. Iterating from row 0 means each destination
							// has already been vacated.
							board.placeTile(obj, targetX, i - 4);
						}
					}
					board.boardChanged = true;

					for (int i = 0; i < Board.boardHeight; i++) {
						BoardObject obj = board.getTile(targetX, i);
						if (obj != null) {
							obj.unlock();
						}
					}

					geyserSound.fade(0.0f, 0.5f, Easing.CONSTANT);

					// Ends the power through the base cancel.
					super.cancel();
				}

				// Stops the event so that the base handler does not process it as well.
				e.stop();
			}
		}

		if (!e.isStopped()) {
			super.onEvent(e);
		}
	}

}
