/*
 * Fires a burst of up to eight violet acid projectiles from the gun at a chosen board column, then
 * recolours that column's stars to violet. applyEffect attaches a column targeter. Once the gun is
 * ready, update spawns one projectile per SPAWN_INTERVAL and turns each one back up the target
 * column (targetX) after it passes the bottom of the main layer. Each projectile's draining hp
 * value raises hit_square back to this power. The first hit starts a purple animation: its frame
 * 35 triggers color_change, and its end triggers stop, which marks the board changed and calls the
 * base cancel.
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
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;

import java.util.ArrayList;

public final class ElectroAcidSkill extends SpecialPower {
	
	/**
	 * Upper bound on projectiles per activation; update compares acidCount against it before every
	 * spawn.
	 */
	private static final int			MAX_ACID_DROPS =			8;
	/**
	 * Seconds between spawns, counted down by delta only on frames that do not spawn; at 60 fps
	 * (delta about 0.0167) the timer goes 0.0175, 0.0008, -0.0159, so a new drop appears on every
	 * third frame.
	 */
	private static final float 			SPAWN_INTERVAL =			0.0175f;
	/**
	 * Number of projectiles spawned so far; it also sets the vertical flip, since drops spawned
	 * while it is even get scale (1, -1).
	 */
	private int 			acidCount;
	
	private float spawnTimer;
	
	/**
	 * Counts hit_square events; only the first one (hitCount == 1) starts the purple column
	 * animation, so later hits add splash particles only.
	 */
	private int hitCount;
	
	/**
	 * Holds every spawned tip so update can turn each one back up the column once; nothing here
	 * removes entries, so dead tips are skipped through isDead.
	 */
	private ArrayList	acidBullets;
	
	private boolean 	soundPlaying;
	private boolean 	acidFinished;
	
	/**
	 * Starts with one shot and zeroed counters; no other method in this class resets acidCount,
	 * hitCount or spawnTimer.
	 */
	public ElectroAcidSkill () {
		shotsLeft = 1;
		acidCount = 0;
		spawnTimer = 0f;
		
		hitCount = 0;
		
		acidBullets = new ArrayList();
	}
	
	@Override
	public final String getName () {
		return "Electro-Acid";
	}
	
	@Override
	public final String getPowerId () {
		return "green_violet";
	}
	
	@Override
	public final String getDescription () {
		return "Electrically charged acid runs\ndown a target column,\nchanging stars to violet.";
	}
	
	@Override
	public final String getInstructions () {
		return "Target a column.";
	}

	/**
	 * Loads the slime sound and the frames of the bullet, purple acid and single-acid animations,
	 * which are later fetched by folder path such as gfx/special/acidBulletA.
	 */
	@Override
	public final void initialize () {
		// Setup assets:
		Assets.load("snd/sfx/slime");
		
		Assets.load("gfx/special/acidBulletA/frame0000");
		Assets.load("gfx/special/acidBulletA/frame0001");
		Assets.load("gfx/special/acidBulletA/frame0002");
		Assets.load("gfx/special/acidBulletA/frame0003");
		Assets.load("gfx/special/acidBulletA/frame0004");
		Assets.load("gfx/special/acidBulletA/frame0005");
		
		// Builds two-digit frame numbers 00 to 62, so i = 7 gives frame0007 and i = 42 gives
		// frame0042, 63 frames in all.
		for (int i = 0; i <= 62; ++i) {
			String temp = "";
			if (i < 10)	temp = "0";
			temp += i;
			Assets.load("gfx/special/purpleAcid/frame00" + temp);
		}

		Assets.load("gfx/special/acidSingle/frame0000");
		Assets.load("gfx/special/acidSingle/frame0001");
		Assets.load("gfx/special/acidSingle/frame0002");
		Assets.load("gfx/special/acidSingle/frame0003");
		Assets.load("gfx/special/acidSingle/frame0004");
		Assets.load("gfx/special/acidSingle/frame0005");
		Assets.load("gfx/special/acidSingle/frame0006");
		Assets.load("gfx/special/acidSingle/frame0007");
		Assets.load("gfx/special/acidSingle/frame0008");
		Assets.load("gfx/special/acidSingle/frame0009");
		Assets.load("gfx/special/acidSingle/frame0010");
		Assets.load("gfx/special/acidSingle/frame0011");
		Assets.load("gfx/special/acidSingle/frame0012");
		Assets.load("gfx/special/acidSingle/frame0013");
		Assets.load("gfx/special/acidSingle/frame0014");
		Assets.load("gfx/special/acidSingle/frame0015");
		Assets.load("gfx/special/acidSingle/frame0016");
		Assets.load("gfx/special/acidSingle/frame0017");
		Assets.load("gfx/special/acidSingle/frame0018");
		Assets.load("gfx/special/acidSingle/frame0019");
		Assets.load("gfx/special/acidSingle/frame0020");		
	}

	/**
	 * Check if power has targets on the board and so is available for use.
	 */
	@Override
	public final boolean isUnlocked () {
		// Reports the power as available without inspecting the board.
		return true;
	}

	@Override
	public final PieceType[] getStarColors () {
		return new PieceType[] { PieceType.NONEMPTY };
	}

	/**
	 * Attach the targeter to the board.
	 */
	@Override
	public final void applyEffect () {
		// COLUMN shape selects a whole column; update and handleEvent work from targetX, and the
		// column walk uses every row of it.
		target = new Targeter(TargetShape.COLUMN, TargetMode.FREE);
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
		// Passes zero recoil here; the gun's kick comes from pullBack(8f) on each drop spawned in
		// update.
		GunController.getInstance().applyRecoil(0f);	
	}
	
	@Override
	public final void cancel () {
		super.cancel();
	}
	
	@Override
	public final void exhaust () {
		// Resets two SpecialBar energy slots, indices 2 and 0, before the base class exhausts the
		// power.
		SpecialBar.getInstance().resetEnergy(2);
		SpecialBar.getInstance().resetEnergy(0);
		super.exhaust();
	}
	
	@Override
	public final void update (float delta) { 
		super.update(delta);
		
		if (!active) return;
		
		GunController gun = GunController.getInstance();
		
		// Attack control:
		if (gun.isReady()) {
			// Spawns only when the countdown has expired and fewer than MAX_ACID_DROPS are out;
			// after the eighth drop the else branch keeps counting down with no effect.
			if (spawnTimer <= 0f && acidCount < MAX_ACID_DROPS) {
				spawnTimer = SPAWN_INTERVAL;
				
				// Play slime sound:
				Sound.play(Sound.create("slime", Assets.get("snd/sfx/slime")));
				
				// Create the blast of slime:
				float[] dpos = gun.getFireDummyPosition();
				float aim = gun.getBarrelAngle();
				
				Board.getInstance().getTileCenter(targetX, Board.boardHeight - 1);
				
				// Flight length before the tip reports a hit: a fixed figure minus the board's
				// height, so a taller board shortens the flight.
				float travelDistance = 1900f - Board.getInstance().getHeight() + 59f;
				
				Entity acid_tip = Entity.create("projectile");
				acid_tip.sprite.setTexture(Assets.get("gfx/special/acidBulletA"));
				acid_tip.color.setColor(0.9f, 0.2f, 1.0f, 1f);
				acid_tip.offset.set(acid_tip.sprite.getWidth() * 0.55f, 0);
				// The tip starts at the gun's fire point at depth 32 and moves at 900 along the
				// barrel angle, which cos and sin take in radians.
				acid_tip.transform.setPosition(dpos[0], dpos[1], 32f);
				acid_tip.rotation.setAngle(aim);
				acid_tip.transform.velocity.set(900f * (float)Math.cos(aim), 900f * (float)Math.sin(aim));
				
				// The "hp" value starts at travelDistance and drains by 900, the same figure as the
				// tip speed. When it reaches its minimum, the tip reports a hit and kills itself.
				TweenValue distTravelled = new TweenValue("hp", travelDistance, Curve.between(0, travelDistance));
				distTravelled.setDelta(-900);
				acid_tip.addValue(distTravelled);
				
				// When hp bottoms out, the tip raises hit_square with this power as source, which
				// handleEvent matches through event.source == this; the second action kills the
				// tip on the same trigger.
				acid_tip.addAction(new Action("hit_square", new Event(acid_tip, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));
				acid_tip.addAction(new Action("kill", new Event(acid_tip, EventType.GAME, "hp_minimum_value_reached"), new Event(acid_tip, EventType.GAME, "kill"), Scope.LOCAL));
				
				acid_tip.active = true;
				Core.currentEntities.add(acid_tip);
				
				// Drops 0, 2, 4 and 6 are mirrored vertically, so consecutive drops alternate
				// orientation.
				if (acidCount % 2 == 0)
					acid_tip.scale.setScale(1, -1);	
				
				acidBullets.add(acid_tip);
				
				// Tip:
				EffectGroup psetGroup = new EffectGroup("electro_acid_psys");
				// Each drop gets its own effect group, holding a trail emitter launched from the
				// fire point and a gravity wind.
				Core.currentEntities.add(psetGroup);

				ArrayList acidParticles = new ArrayList();
				Entity newAcid = Entity.create("acid_part");
				newAcid.sprite.setTexture(Assets.get("gfx/special/acidBulletA"));
				newAcid.color.setColor(0.9f, 0.2f, 1.0f, 1f);
				newAcid.rotation.flipped = true;
				newAcid.scale.setScale(0.3f, 0.3f);
				newAcid.scale.tweenTo(0f, 0f, 1f, Easing.CONSTANT);
				newAcid.fadeOut = true;
				newAcid.active = true;
				newAcid.removeWhenDone = true;
				acidParticles.add(newAcid);
						
				ParticleEmitter partEmitter = new ParticleEmitter("gen", acidParticles);
				partEmitter.life.setValue(0);
				partEmitter.stopped = true;
				partEmitter.rate = 40;
				// A rate of 40 becomes 20 when particle_amount is low.
				if (Core.settings.get("particle_amount").equals("low")) {
					partEmitter.rate /= 2;
				}
				partEmitter.lifeScale = 9999;
				// Trail particles move at 650 along the barrel angle, slower than the 900 tip, and
				// the 2700 gravity wind bends them.
				partEmitter.velocity.set(650f * (float)Math.cos(gun.getBarrelAngle()), 650f * (float)Math.sin(gun.getBarrelAngle()));
				partEmitter.velocity.damping = 0.98f;
				partEmitter.angularSpread = 0.1f;
				partEmitter.randomness = 0.2f;
				partEmitter.transform.setPosition(dpos[0], dpos[1], 34f);
				psetGroup.addEffect(partEmitter);
				
				Wind gravity = new Wind("gravity", Vec2.of(0, 2700f));
				psetGroup.addEffect(gravity);

				// Kicks the gun back by 8 for each drop, then counts the drop.
				gun.pullBack(8f);
				acidCount++;
			} else {
				spawnTimer -= delta;
			}
		}
		
		// Update Acids:
		Entity current;
		for (Object bullet : acidBullets) {
			current = (Entity)bullet;
			
			// Once a live tip's y drops below Core.mainLayer.getBottom(), it is snapped to the
			// target tile's x, turned half a turn and sent back the other way; the up_done
			// property limits this to one turn per tip.
			if (!current.isDead() && !current.has("up_done") && current.transform.getY() < Core.mainLayer.getBottom()) {

				float [] newAcidPos = Board.getInstance().getTileCenter(targetX, targetY);
				
				current.transform.setPosition(newAcidPos[0], current.transform.getY());
				current.rotation.rotateBy(3.1415927f);
				// Keeps only the vertical speed, negated, so the tip travels straight along the
				// column; its hp countdown is untouched by the turn.
				current.transform.velocity.set(0, -current.transform.velocity.getY());
				
				current.setProperty("up_done", true);
			}
		}
	}

	@Override
	public final void handleEvent (Event event) {
		// Only events this power raised itself are handled in this block; stop is checked
		// separately below, whatever its source.
		if (event.source == this) {
			if (event.message.equals("hit_square")) {
				// Increment our hit counter:
				hitCount++;
				
				Board board = Board.getInstance();
				board.getTile(targetX, targetY);
				// The splash is placed at the centre of row 0 of the target column, whatever row
				// was targeted.
				float[] position = board.getTileCenter(targetX, 0);
				Board.getTileLocalCenter(targetX, 0);
				
				// Spawn hit particles:
				Sound.play(Sound.create("sploosh", Assets.get("snd/sfx/sploosh")));
				
				ArrayList acidParticles;
				EffectGroup psetGroup;
				
				psetGroup = new EffectGroup("electro_acid_hit_psys");
				Core.currentEntities.add(psetGroup);

				acidParticles = new ArrayList();
				Entity newAcid = Entity.create("acid_part");
				newAcid.transform.setPosition(0, 0, 30f);
				newAcid.sprite.setTexture(Assets.get("gfx/special/acidBulletA"));
				newAcid.color.setColor(0.9f, 0.2f, 1.0f, 1f);
				newAcid.rotation.flipped = true;
				newAcid.scale.setScale(0.3f, 0.3f);
				newAcid.scale.tweenTo(0f, 0f, 1f, Easing.CONSTANT);
				newAcid.fadeOut = true;
				newAcid.active = true;
				newAcid.removeWhenDone = true;
				acidParticles.add(newAcid);
						
				ParticleEmitter partEmitter = new ParticleEmitter("gen", acidParticles);
				partEmitter.life.setValue(0);
				partEmitter.stopped = true;
				partEmitter.rate = 40;
				// The same halving as the trail applies: 40 becomes 20.
				if (Core.settings.get("particle_amount").equals("low")) {
					partEmitter.rate = partEmitter.rate / 2;
				}
				// Unlike the trail, the splash sprays at 600 with a full 1.0 angular spread and a
				// lifeScale of 5.
				partEmitter.lifeScale = 5;
				partEmitter.velocity.set(600f, 0);
				partEmitter.velocity.damping = 0.98f;
				partEmitter.angularSpread = 1.0f;
				partEmitter.randomness = 0.2f;
				partEmitter.transform.setPosition(position[0], position[1], 33f);
				psetGroup.addEffect(partEmitter);
				
				Wind gravity = new Wind("gravity", Vec2.of(0, 2700f));
				psetGroup.addEffect(gravity);	
				
				// Particle sprite effects:
				if (hitCount == 1) {
					Sound.play(Sound.create("electro_acid", Assets.get("snd/sfx/electro_acid")));
					
					// The purple column animation sits 10 above the board's y, at the target
					// column's x.
					float y = board.transform.getY() + 10;
					
					Entity sprite = Entity.create("electro_acid");
					sprite.sprite.setTexture(Assets.get("gfx/special/purpleAcid"));
					sprite.transform.setPosition(position[0], y, 30f);
					// When the animation stops, two events fire: stop to this power and kill to
					// the sprite.
					sprite.addAction(new Action("kill", new Event(sprite, EventType.GAME, "animation_stop"), new Event[] { new Event(this, EventType.GAME, "stop"), new Event(sprite, EventType.GAME, "kill") }, Scope.TARGET));
					
					Core.currentEntities.add(sprite);
					
					// Frame 35 raises animation_frame_color_change, which the action below
					// forwards to this power as color_change, so the stars turn violet partway
					// through the animation rather than at its end.
					sprite.sprite.animation.addEvent(35, "color_change");
					sprite.addAction(new Action("color_change", new Event(sprite, EventType.GAME, "animation_frame_color_change"), new Event(this, EventType.GAME, "color_change"), Scope.TARGET));
				}
				
				// Stopping the event keeps the base class handleEvent from receiving it.
				event.stop();
			} else if (event.message.equals("color_change")) {
				
				Board board = Board.getInstance();
				// Walks every row of the target column and skips empty cells; stars are
				// recoloured, and every occupied cell, star or not, gets a single-acid sprite.
				for (int y = 0; y < Board.boardHeight; ++y) {
					BoardObject tile = board.getTile(targetX, y);
					if (tile != null) {
						// Color change to violet:
						if (tile instanceof Star)
							((Star)tile).changeColorTo(PieceType.VIOLET);
						
						// Make flaming purple path:
						float position[] = Board.getTileLocalCenter(targetX, y);
						
						Entity currentSprite = Entity.create("acid_single");
						currentSprite.color.setColor(0.9f, 0.2f, 1.0f, 1f);
						currentSprite.sprite.setTexture(Assets.get("gfx/special/acidSingle"));
						currentSprite.transform.setPosition(position[0], position[1], 99f);
						// When the sprite's animation ends, it sends remove_extra carrying itself
						// to the board and then kills itself.
						currentSprite.addAction(new Action("kill", new Event(currentSprite, EventType.GAME, "animation_stop"), new Event[] { new Event(board, EventType.GAME, "remove_extra", currentSprite), new Event(currentSprite, EventType.GAME, "kill") }, Scope.TARGET));
						board.addChild(currentSprite);
						
						// Tracked in extraSprites alongside addChild, so the "remove_extra" event
						// above can find it.
						board.extraSprites.add(currentSprite);
					}
				}
				
				event.stop();
			}	
		}
		
		// Matched on the message alone, not the source; raised when the purple animation ends, it
		// flags the board as changed and calls the base cancel.
		if (event.message.equals("stop")) {
			Board.getInstance().boardChanged = true;
			super.cancel();
			event.stop();
		}
		
		// Anything not stopped above falls through to SpecialPower.
		if (!event.isStopped())
			super.handleEvent(event);
	}
}
