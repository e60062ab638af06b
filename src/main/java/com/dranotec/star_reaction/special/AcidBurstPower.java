/*
 * Fires one acid projectile per board column, left to right, and turns the topmost star of each
 * column colorless. The first shot leaves from update as soon as the gun is ready. A repeating
 * 0.25 s timer is then added, and each "shot_timer_finish" event fires the next column until every
 * column has been shot. Each projectile carries its own actions: it flips back onto its column
 * once it leaves the screen, then reports "hit_square" or is killed when its column is empty.
 * handleEvent answers those self-addressed events, and the power ends when the last column is hit
 * or its empty-column projectile disappears.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Timer;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.core.VisibilityListener;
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

import java.util.ArrayList;

public final class AcidBurstPower extends SpecialPower {
	
	/**
	 * Null until the first shot is fired in update; once set, update no longer fires, so later
	 * shots come only from the timer events.
	 */
	private Timer shotTimer;
	
	/**
	 * Index of the next column to shoot, and also the count of shots fired so far.
	 */
	private int shotsFired;

	@Override
	public final String getName() {
		return "Acid Burst";
	}

	@Override
	public final String getPowerId() {
		return "yellow_green";
	}

	@Override
	public final String getDescription() {
		return "Acid rains on every column, turning the\n"+
					"topmost stars colorless. (Colorless stars\n"+
					"can be matched with any color.)";
	}

	@Override
	public final String getInstructions() {
		return "Press \"Activate\"!\n"+
				"No targeting necessary.";
	}
	
	public AcidBurstPower() {
		super();
		
		// A single activation covers the whole volley; the per-column shots are not counted
		// against shotsLeft.
		shotsLeft = 1;
		shotTimer = null;
		shotsFired = 0;
	}

	@Override
	public final void initialize() {
		Assets.preload("snd/sfx/slime");
		Assets.preload("gfx/special/acidBulletYellow/frame0000");
		Assets.preload("gfx/special/acidBulletYellow/frame0001");
		Assets.preload("gfx/special/acidBulletYellow/frame0002");
		Assets.preload("gfx/special/acidBulletYellow/frame0003");
		Assets.preload("gfx/special/acidBulletYellow/frame0004");
		Assets.preload("gfx/special/acidBulletYellow/frame0005");
		Assets.preload("gfx/special/acidSingleYellow/frame0000");
		Assets.preload("gfx/special/acidSingleYellow/frame0001");
		Assets.preload("gfx/special/acidSingleYellow/frame0002");
		Assets.preload("gfx/special/acidSingleYellow/frame0003");
		Assets.preload("gfx/special/acidSingleYellow/frame0004");
		Assets.preload("gfx/special/acidSingleYellow/frame0005");
		Assets.preload("gfx/special/acidSingleYellow/frame0006");
		Assets.preload("gfx/special/acidSingleYellow/frame0007");
		Assets.preload("gfx/special/acidSingleYellow/frame0008");
		Assets.preload("gfx/special/acidSingleYellow/frame0009");
		Assets.preload("gfx/special/acidSingleYellow/frame0010");
		Assets.preload("gfx/special/acidSingleYellow/frame0011");
		Assets.preload("gfx/special/acidSingleYellow/frame0012");
		Assets.preload("gfx/special/acidSingleYellow/frame0013");
		Assets.preload("gfx/special/acidSingleYellow/frame0014");
		Assets.preload("gfx/special/acidSingleYellow/frame0015");
		Assets.preload("gfx/special/acidSingleYellow/frame0016");
		Assets.preload("gfx/special/acidSingleYellow/frame0017");
		Assets.preload("gfx/special/acidSingleYellow/frame0018");
		Assets.preload("gfx/special/acidSingleYellow/frame0019");
		Assets.preload("gfx/special/acidSingleYellow/frame0020");
		Assets.preload("snd/sfx/sploosh");
	}

	@Override
	public final boolean isUnlocked() {
		return true;
	}

	@Override
	public final PieceType[] getStarColors() {
		return new PieceType[] {PieceType.ANY};
	}

	@Override
	public final void applyEffect() {
		// No targeting step: the power activates straight away, and the coordinates passed are
		// ignored by the volley.
		use(0, 0);
	}

	@Override
	public final void unregister() {
		super.unregister();
	}

	@Override
	public final void use(int x, int y) {
		super.use(x, y);
		
		// Zero recoil, so the gun is not knocked back by activation; each column shot pulls the
		// gun back by its own amount instead.
		GunController.getInstance().applyRecoil(0f);
	}
	
	@Override
	public final void cancel() {
		super.cancel();
	}

	@Override
	public final void exhaust() {
		// Both energy slots are reset before the base class finishes exhausting the power.
		SpecialBar.getInstance().resetEnergy(3);
		SpecialBar.getInstance().resetEnergy(2);
		super.exhaust();
	}
	
	/**
	 * Builds one projectile for the given column, plus its particle trail, and wires the events
	 * that later drive "flip_projectile", "hit_square" and "empty_column_kill".
	 */
	private void spawnAcidColumn(int column) {
		Sound.play(Sound.create("slime", 
				Assets.get("snd/sfx/slime")));

		GunController gun = GunController.getInstance();
		Board board = Board.getInstance();
		
		float[] gunPoint = gun.getFireDummyPosition();
		float gunAngle = gun.getBarrelAngle();
		
		// Find the lowest empty row above the column's stars
		int column_row = Board.boardHeight-1;
		// Scans down from the top row while tiles are present, then steps back up one. For
		// example, with boardHeight 10 and stars in rows 9, 8 and 7 but none in row 6, the scan
		// stops at 6 and the result is 7, the star to be hit. If row boardHeight-1 is already
		// empty, the result is boardHeight, which marks the column as empty.
		while (board.getTile(column, column_row) != null) {
			column_row--;
		}
		column_row++;
		
		float[] targetPoint = board.getTileCenter(targetX, column_row);
		
		Entity bullet = Entity.create("projectile");
		bullet.sprite.setAnimation(
				Assets.get("gfx/special/acidBulletYellow"));
		bullet.offset.set(bullet.sprite.getWidth()*0.55f, 0);
		bullet.transform.setPosition(gunPoint[0], gunPoint[1], 32);
		bullet.rotation.setAngle(gunAngle);
		// Speed 900 along the barrel. This is the same rate at which hp drains below, so hp works
		// as a distance budget.
		bullet.transform.velocity.set(900*(float)Math.cos(gunAngle), 900*(float)Math.sin(gunAngle));
		// Distance the projectile must travel before it hits: up from the gun to the bottom of the
		// main layer, plus 1.25 sprite widths of margin, plus the distance back down from that
		// edge to the target tile.
		float targetHp = gunPoint[1]
		                             - Core.mainLayer.getBottom()
		                             + bullet.sprite.getWidth()*(1.25f)
		                             + (targetPoint[1] - Core.mainLayer.getBottom());
		if (column_row == Board.boardHeight) {
			// An empty column has nothing to hit, so hp is made too large to run out. That
			// projectile ends through "empty_column_kill" instead.
			targetHp = 999999f;
		}
		TweenValue hp = new TweenValue("hp", targetHp, Curve.range(0, targetHp));
		// Drains 900 per second. When hp reaches its minimum, both the "hit_square" and "kill"
		// actions fire on the same event.
		hp.setDelta(-900f);
		bullet.addComponent(hp);
		bullet.addAction(new Action(
				"hit_square", 
				new Event(bullet, EventType.GAME, "hp_minimum_value_reached"), 
				new Event(this, EventType.GAME, "hit_square", new int[] {column,column_row}),
				Scope.TARGET));
		bullet.addAction(new Action(
				"kill", 
				new Event(bullet, EventType.GAME, "hp_minimum_value_reached"), 
				new Event(bullet, EventType.GAME, "kill"),
				Scope.LOCAL));
		// Flagged persistent like the other spawned effects; it is removed through its own "kill"
		// action.
		bullet.persistent = true;
		
		Core.currentEntities.add(bullet);
		
		// handleEvent reads "column" back when it repositions the projectile on flip.
		bullet.put("column", column);
		bullet.put("row", column_row);
		
		VisibilityListener visibility = new VisibilityListener();
		bullet.addComponent(visibility);
		
		// When the projectile leaves the screen it is moved back over its column and reversed. The
		// same step enables "empty_column_kill", so in an empty column the next time it becomes
		// invisible the projectile is killed.
		Action flip = new Action(
				"flip",
				new Event(bullet, EventType.GAME, "became_invisible"),
				new Event[] {new Event(this, EventType.GAME, "flip_projectile", bullet),
							 new Event(bullet, EventType.GAME, "enable_trigger", "empty_column_kill")},
				Scope.TARGET);
		flip.endMode = ActionEnd.TOGGLE;
		flip.consumeMode = ConsumeMode.CATCH;
		bullet.addAction(flip);
		
		// Only empty columns get the disabled kill trigger; other columns end through hp instead.
		if (column_row == Board.boardHeight) {
			if (column < Board.boardWidth-1) {
				Action killColumn_e = new Action(
						"empty_column_kill",
						new Event(bullet, EventType.GAME, "became_invisible"),
						new Event(bullet, EventType.GAME, "kill"),
						Scope.TARGET
						);
				killColumn_e.enabled = false;
				bullet.addAction(killColumn_e);
			} else {
				// The last column has no "hit_square" to send "end_power", so its empty-column
				// kill ends the power itself.
				Action killColumn_e = new Action(
						"empty_column_kill", 
						new Event(bullet, EventType.GAME, "became_invisible"),
						new Event[] {
								new Event(this, EventType.GAME, "end_power"),
								new Event(bullet, EventType.GAME, "kill")},
						Scope.TARGET
						);
				// Starts disabled so the first "became_invisible", on the way out, only flips the
				// projectile. The flip action enables this trigger afterward.
				killColumn_e.enabled = false;
				bullet.addAction(killColumn_e);
			}
		}
		
		EffectGroup trail = new EffectGroup("yellow_green_psys");
		Core.currentEntities.add(trail);
		
		ArrayList<Entity> modifiers = new ArrayList<Entity>();
		
		Entity mod = Entity.create("acid_part");
		mod.sprite.setAnimation(
				Assets.get("gfx/special/acidBulletYellow"));
		mod.rotation.useAngularVelocity = true;
		mod.scale.set(0.3f, 0.3f);
		mod.scale.tweenTo(0,0,1,Easing.CONSTANT);
		mod.fadeOut = true;
		mod.persistent = true;
		mod.ghost = true;
		modifiers.add(mod);
		
		ParticleEmitter emitter = new ParticleEmitter("gen", modifiers);
		// The emitter starts stopped with zero life and a very large lifeScale; the effect group
		// and particle classes decide when it emits.
		emitter.life.setValue(0f);
		emitter.stopped = true;
		emitter.rate = 40f;
		if (Core.settings.get("particle_amount").equals("low")) {
			// The low particle setting halves the rate, from 40 to 20.
			emitter.rate /= 2;
		}
		emitter.lifeScale = 9999f;
		emitter.velocity.set(650*(float)Math.cos(gun.getBarrelAngle()),
								650*(float)Math.sin(gun.getBarrelAngle()));
		emitter.velocity.friction = 0.98f;
		emitter.angularSpread = 0.1f;
		emitter.randomness = 0.2f;
		emitter.transform.setPosition(gunPoint[0], gunPoint[1], 34);
		trail.addEffect(emitter);
		
		// Strong downward pull on the trail particles so they drop behind the projectile.
		Wind wind = new Wind("gravity", Vec2.of(0,2700));
		trail.addEffect(wind);
		
		gun.pullBack(8f);
	}
	
	@Override
	public final void update(float delta) {
		super.update(delta);
		
		if (active) {
			GunController gun = GunController.getInstance();
			// Fires only the first shot. Once shotTimer exists, this block is skipped for the rest
			// of the activation.
			if (gun.isReady() && shotTimer == null) {
				
				spawnAcidColumn(0);
				
				shotTimer = new Timer("shot");
				shotTimer.setDuration(0.25f);
				// A repeat count of -1 keeps the timer repeating until it is stopped below.
				shotTimer.repeatCount = -1;
				addComponent(shotTimer);
				
				shotsFired++;
			}
		}
	}

	@Override
	public final void handleEvent(Event e) {
		if (e.source == this) {
			// A projectile has reached its target tile: splash, spray particles, and turn the star
			// colorless.
			if (e.message.equals("hit_square")) {
				
				int[] data = (int[])e.data;
				
				int column = data[0];
				int row = data[1];
				
				Board board = Board.getInstance();
				
				float[] ground = board.getTileCenter(column, row);
				float[] local = Board.getTileLocalCenter(column, row);
				
				Sound.play(Sound.create("sploosh",
						Assets.get("snd/sfx/sploosh")));
				
				Entity splatter = Entity.create("acid_single");
				splatter.sprite.setAnimation(
						Assets.get("gfx/special/acidSingleYellow"));
				// The splatter uses board-local coordinates because it becomes a board child,
				// while the particle emitter below uses world coordinates from getTileCenter.
				splatter.transform.setPosition(local[0], local[1], 99);
				
				Action killFx = new Action(
						"kill",
						new Event(splatter, EventType.GAME, "animation_stop"),
						new Event[]{
							new Event(board, EventType.GAME, "remove_extra", splatter),
							new Event(splatter, EventType.GAME, "kill")
						},
						Scope.TARGET
						);
				splatter.addAction(killFx);
				
				board.addChild(splatter);
				board.extraSprites.add(splatter);
				
				EffectGroup wash = new EffectGroup("endless_red_psys");
				Core.currentEntities.add(wash);
				
				ArrayList<Entity> modifiers = new ArrayList<Entity>();
				
				Entity mod = Entity.create("acid_part");
				mod.transform.setPosition(0,0,30);
				mod.sprite.setAnimation(
						Assets.get("gfx/special/acidBulletYellow"));
				mod.rotation.useAngularVelocity = true;
				mod.scale.set(0.3f, 0.3f);
				mod.scale.tweenTo(0,0,1,Easing.CONSTANT);
				mod.fadeOut = true;
				mod.persistent = true;
				mod.ghost = true;
				modifiers.add(mod);
				
				ParticleEmitter emitter = new ParticleEmitter("gen", modifiers);
				emitter.life.setValue(0f);
				emitter.stopped = true;
				emitter.rate = 40f;
				if (Core.settings.get("particle_amount").equals("low")) {
					emitter.rate /= 2;
				}
				emitter.lifeScale = 9999f;
				emitter.velocity.set(600,0);
				emitter.velocity.friction = 0.98f;
				emitter.angularSpread = 1.0f;
				emitter.randomness = 0.2f;
				emitter.transform.setXY(ground[0], ground[1]);
				wash.addEffect(emitter);
				
				Wind wind = new Wind("gravity", Vec2.of(0,2700));
				wash.addEffect(wind);
				
				// Hitting the last column ends the power. Empty columns end it through their kill
				// action instead.
				if (column == Board.boardWidth-1) {
					handleEvent(new Event(this, EventType.GAME, "end_power"));
				}
				
				BoardObject tile = board.getTile(column, row);
				// Only a Star changes color. Any other board object is left as it is, but the
				// board is still marked changed.
				if (tile instanceof Star) {
					Star star = (Star) tile;
					star.fadeToColorless();
				}
				board.boardChanged = true;
				
				// Stopping the event keeps it from reaching the base class handler.
				e.stop();
			} else if (e.message.equals("shot_timer_finish")) {
				
				// For example, with boardWidth 8: column 0 fires from update, columns 1 to 7 fire
				// on the next seven events, and after the seventh event shotsFired is 8, so the
				// timer stops.
				spawnAcidColumn(shotsFired);
				shotsFired++;
				
				if (shotsFired >= Board.boardWidth) {
					shotTimer.stop();
				}
				
				e.stop();
			} else if (e.message.equals("flip_projectile")) {
				Entity projectile = (Entity) e.data;
				int column = (Integer)projectile.get("column");
				
				Board board = Board.getInstance();
				
				float[] position = board.getTileCenter(column, targetY);
				// Only x moves onto the column; y stays at the off-screen position where the
				// projectile vanished.
				projectile.transform.setXY(position[0], projectile.transform.getY());
				
				projectile.rotation.rotateBy((float)Math.PI);
				
				// Horizontal speed is dropped and vertical speed is reversed, so the projectile
				// falls straight down onto the column.
				projectile.transform.velocity.set(0, -projectile.transform.velocity.getY());
				
				e.stop();
			} else if (e.message.equals("end_power")) {
				// Calls the base cancel directly, since this class's own cancel only forwards to
				// it.
				super.cancel();
				
				e.stop();
			}
		}
		
		if (!e.isStopped()) {
			super.handleEvent(e);
		}
	}
}
