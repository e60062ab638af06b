/*
 * Runs a special power that needs no target: once it is active and the gun is ready, update fires
 * a lava projectile at column 0 and starts a 0.25 s shot timer, and each shot_timer_finish fires
 * at the next column until every column has had one. Each projectile leaves along the barrel
 * angle. When it leaves the view, it is sent back down its own column with no sideways speed. When
 * its hp value runs out, it sends hit_square back to this power. That handler builds a splash on
 * the board whose four timers destroy the last four rows of the column one by one. The splash of
 * the last column ends the power through end_power.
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
import com.dranotec.core.Timer;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.core.VisibilityListener;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.PieceType;

import java.util.ArrayList;

/**
 * Make lava fly upwards.
 */
public final class EruptionPower extends SpecialPower {
	
	// Logic data
	private int shotCount;
	/**
	 * Created on the first shot in update and never set back to null, so that first-shot branch
	 * runs once per instance.
	 */
	private Timer shotTimer;
	
	public EruptionPower() {
		shotsLeft = 1;
		shotTimer = null;
		shotCount = 0;
	}
	
	@Override
	public String getName() {
		return "Eruption";
	}

	@Override
	public String getPowerId() {
		return "endless_red";
	}

	@Override
	public String getDescription() {
		return "Lava rises in every column,\n" +
				"destroying the four\n" +
				"bottommost objects.";
	}

	@Override
	public String getInstructions() {
		return "Press \"Activate\"!\nNo targeting necessary.";
	}
	
	@Override
	public void initialize() {
		Assets.preload("snd/sfx/slime");
		Assets.preload("snd/sfx/fireball");
		Assets.preload("gfx/special/lavaBullet/frame0000");
		Assets.preload("gfx/special/lavaBullet/frame0001");
		Assets.preload("gfx/special/lavaBullet/frame0002");
		Assets.preload("gfx/special/lavaBullet/frame0003");
		Assets.preload("gfx/special/lavaBullet/frame0004");
		Assets.preload("gfx/special/lavaBullet/frame0005");
		Assets.preload("snd/sfx/lava");
		// Splash frame numbers are padded to two digits after "frame00": i = 7 gives "07" and
		// frame0007, i = 28 gives frame0028, so frames 0000 to 0028 are loaded.
		for(int i = 0; i <= 28; i++) {
			String num = Integer.toString(i);
			if(i < 10)
				num = "0" + num;
			Assets.preload("gfx/special/lavaSplash/frame00" + num);
		}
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
		// No target is picked, so applying the effect uses the power at once with tile (0, 0).
		use(0, 0);
	}

	@Override
	public void unregister() {
		super.unregister();
	}
	
	@Override
	public void use(int tx, int ty) {
		super.use(tx, ty);
		GunController.getInstance().applyRecoil(0f);
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
	@Override
	public void exhaust() {
		SpecialBar.getInstance().resetEnergy(5);
		super.exhaust();
	}
	
	/**
	 * Spawns one lava projectile for the given column at the gun's fire point, plus a trailing
	 * particle system under gravity; the column is stored on the projectile so the flip and hit
	 * handlers can find it.
	 */
	private void fireProjectile(int column) {
		
		// Initialize sounds
		Sounds:
		{
			Sound.register(Sound.create("slime",
					Assets.get("snd/sfx/slime")));
			Sound.register(Sound.create("fireball",
					Assets.get("snd/sfx/fireball")));
		}
		GunController gun = GunController.getInstance();
		float[] pos = gun.getFireDummyPosition();
		float angle = gun.getBarrelAngle();
		Board.getInstance().getTileCenter(targetX, Board.boardHeight - 1);
		
		// Create a lava bullet
		Entity projectile = Entity.create("projectile");
		projectile.color.set(1f, 0.7f, 0.7f, 1f);
		projectile.sprite.setTexture(Assets.get("gfx/special/lavaBullet"));
		projectile.pivot.set(projectile.sprite.getWidth() * 0.4f, 0);
		projectile.geometry.setPosition(pos[0], pos[1], 32f);
		projectile.rotation.setAngle(angle);
		projectile.geometry.velocity.set(900f * (float)Math.cos(angle),
				900f * (float)Math.sin(angle));
		// The hp value starts at 1900 with a delta of -900; reaching its minimum is the only
		// trigger that makes the projectile hit its column and die.
		TweenValue hp = new TweenValue("hp", 1900f, Curve.linear(0f, 1900f));
		hp.setDelta(-900f);
		projectile.addComponent(hp);
		// Scope.TARGET delivers hit_square with the column to this power, while the LOCAL kill
		// action below ends the projectile itself.
		projectile.addAction(new Action("hit_square",
				new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
				new Event(this, EventType.GAME, "hit_square", column),
				Scope.TARGET));
		projectile.addAction(new Action("kill",
				new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
				new Event(projectile, EventType.GAME, "kill"),
				Scope.LOCAL));
		projectile.interactive = true;
		Core.currentEntities.add(projectile);
		projectile.setProperty("column", column);
		projectile.addComponent(new VisibilityListener());
		// When the projectile becomes invisible, flip_projectile hands it to this power, which
		// sends it back along its own column.
		projectile.addAction(new Action("flip",
				new Event(projectile, EventType.GAME, "became_invisible"),
				new Event(this, EventType.GAME, "flip_projectile", projectile),
				Scope.TARGET));
		
		// Create particle emitter
		EffectGroup psys = new EffectGroup("endless_red_psys");
		Core.currentEntities.add(psys);
		ArrayList<Entity> particles = new ArrayList<Entity> ();
		Entity particle = Entity.create("acid_part");
		particle.color.set(1f, 0.7f, 0.7f, 1f);
		particle.sprite.setTexture(Assets.get("gfx/special/lavaBullet"));
		particle.rotation.flipped = true;
		particle.scale.setScale(0.3f, 0.3f);
		particle.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
		particle.transparent = true;
		particle.interactive = true;
		particle.killOnOffscreen = true;
		particles.add(particle);
		ParticleEmitter emitter = new ParticleEmitter("gen", particles);
		emitter.life.setValue(0f);
		emitter.stopped = true;
		// Rate 40 is halved to 20 on the low particle_amount setting.
		emitter.rate = 40;
		if(Core.settings.get("particle_amount").equals("low"))
			emitter.rate /= 2;
		emitter.lifeScale = 10f;
		// Trail particles follow the barrel angle at speed 650, slower than the projectile's 900.
		emitter.velocity.set(650f * (float)Math.cos(gun.getBarrelAngle()),
				650f * (float)Math.sin(gun.getBarrelAngle()));
		emitter.velocity.damping = 0.98f;
		emitter.angularSpread = 0.1f;
		emitter.randomness = 0.2f;
		emitter.geometry.setPosition(pos[0], pos[1], 3004f);
		psys.addEffect(emitter);
		
		// Gravity
		Wind gravity = new Wind("gravity", Vec2.of(0f, 2700f));
		// A constant (0, 2700) wind acts as gravity on this group's particles.
		psys.addEffect(gravity);
		
		gun.pullBack(10f);
	}
	
	@Override
	public void update(float dt) {
		super.update(dt);
		if(active) {
			GunController gun = GunController.getInstance();
			// Only the first shot comes from here; shotTimer is non-null afterwards, so later
			// shots come from shot_timer_finish in handleEvent.
			if(gun.isReady() && shotTimer == null) {
				fireProjectile(0);
				// Shoot projectiles every 0.25 seconds
				shotTimer = new Timer("shot");
				shotTimer.setDuration(0.25f);
				shotTimer.repeatCount = -1;
				addComponent(shotTimer);
				// shotCount is now 1, so the first timer tick fires column 1, and columns go 0, 1,
				// 2 and on in order.
				shotCount++;
			}
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Events from other sources skip every branch and go straight to the base handler; each
		// branch below stops its event so the base handler never sees it.
		if(event.source != this)
			;
		else if(event.message.equals("hit_square")) {
			
			// The column is the Integer put into the hit_square event by the projectile's action.
			int column = (Integer)event.data;
			Board board = Board.getInstance();
			float[] coords = board.getTileCenter(column, Board.boardHeight - 1);
			float splashX = coords[0];
			float splashY = coords[1];
			// World coordinates place the particle emitter, while board-local coordinates place
			// the splash, which is added to the board itself.
			coords = Board.getTileLocalCenter(column, Board.boardHeight - 1);
			float localSplashX = coords[0];
			float localSplashY = coords[1];
			
			// Sound effect
			SFX:
			{
				Sound.register(Sound.create("lava",
						Assets.get("snd/sfx/lava")));
			}
			
			// Particle emitter
			EffectGroup psys = new EffectGroup("endless_red_psys");
			Core.currentEntities.add(psys);
			ArrayList<Entity> particles = new ArrayList<Entity> ();
			Entity particle = Entity.create("acid_part");
			particle.color.set(1f, 0.7f, 0.7f, 1f);
			particle.geometry.setPosition(0, 0, 30f);
			particle.sprite.setTexture(Assets.get("gfx/special/lavaBullet"));
			particle.rotation.flipped = true;
			particle.scale.setScale(0.3f, 0.3f);
			particle.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
			particle.transparent = true;
			particle.interactive = true;
			particle.killOnOffscreen = true;
			particles.add(particle);
			ParticleEmitter emitter = new ParticleEmitter("gen", particles);
			emitter.life.setValue(0f);
			emitter.stopped = true;
			emitter.rate = 40;
			if(Core.settings.get("particle_amount").equals("low"))
				emitter.rate /= 2;
			// Life scale is 9999 here against 10 for the firing trail; the particles are still
			// killed once offscreen.
			emitter.lifeScale = 9999f;
			emitter.velocity.set(600f, 0f);
			emitter.velocity.damping = 0.98f;
			// Spread 1 around a (600, 0) base velocity scatters the splash far wider than the
			// trail's 0.1 spread.
			emitter.angularSpread = 1f;
			emitter.randomness = 0.2f;
			emitter.geometry.setPosition(splashX, splashY);
			psys.addEffect(emitter);
			
			// Gravity
			Wind gravity = new Wind("gravity", Vec2.of(0f, 2700f));
			psys.addEffect(gravity);
			
			// Create a splash
			Entity splash = Entity.create("lava_splash");
			splash.sprite.setTexture(Assets.get("gfx/special/lavaSplash"));
			splash.scale.setScale(1f, 4f / 3f);
			// The offset is 59 minus half the splash height, e.g. a height of 200 gives
			// localSplashY - 41, at depth -4.
			splash.geometry.setPosition(localSplashX, localSplashY -
					splash.getHeight() / 2f + 59f, -4f);
			// When the animation stops, the board removes the splash from its extra sprites and
			// the splash kills itself, matching the extraSprites add below.
			splash.addAction(new Action("kill",
					new Event(splash, EventType.GAME, "animation_stop"),
					new Event[]{
						new Event(board, EventType.GAME, "remove_extra", splash),
						new Event(splash, EventType.GAME, "kill")
					},
					Scope.TARGET));
			board.addEntity(splash);
			board.extraSprites.add(splash);
			// These four timers destroy rows boardHeight-4 down to boardHeight-1, top first. With
			// speed 2 they fire at 4, 7, 10 and 13 s.
			Timer t = new Timer("board_object_1_kill");
			// Dividing by the animation speed ties these timings to the splash animation, so a
			// faster animation destroys the rows sooner.
			t.setDuration(8f / splash.sprite.animation.speed);
			splash.addComponent(t);
			t = new Timer("board_object_2_kill");
			t.setDuration(14f / splash.sprite.animation.speed);
			splash.addComponent(t);
			t = new Timer("board_object_3_kill");
			t.setDuration(20f / splash.sprite.animation.speed);
			splash.addComponent(t);
			t = new Timer("board_object_4_kill");
			t.setDuration(26f / splash.sprite.animation.speed);
			splash.addComponent(t);
			// Each finished timer sends destroy to the board with a {column, row} pair; the first
			// hits row boardHeight-4, e.g. row 6 on a 10-row board.
			splash.addAction(new Action("destroy",
					new Event(splash, EventType.GAME, "board_object_1_kill_timer_finish"),
					new Event(board, EventType.GAME, "destroy",
							new int[]{column, Board.boardHeight - 4}),
					Scope.TARGET));
			splash.addAction(new Action("destroy",
					new Event(splash, EventType.GAME, "board_object_2_kill_timer_finish"),
					new Event(board, EventType.GAME, "destroy",
							new int[]{column, Board.boardHeight - 3}),
					Scope.TARGET));
			splash.addAction(new Action("destroy",
					new Event(splash, EventType.GAME, "board_object_3_kill_timer_finish"),
					new Event(board, EventType.GAME, "destroy",
							new int[]{column, Board.boardHeight - 2}),
					Scope.TARGET));
			splash.addAction(new Action("destroy",
					new Event(splash, EventType.GAME, "board_object_4_kill_timer_finish"),
					new Event(board, EventType.GAME, "destroy",
							new int[]{column, Board.boardHeight - 1}),
					Scope.TARGET));
			// Only the last column's splash ends the power, and only after its bottom row is
			// destroyed; that column is the last one fired.
			if(column == Board.boardWidth - 1) {
				splash.addAction(new Action("end_power",
						new Event(splash, EventType.GAME, "board_object_4_kill_timer_finish"),
						new Event(this, EventType.GAME, "end_power"),
						Scope.TARGET));
			}
			event.stop();
		}
		else if(event.message.equals("shot_timer_finish")) {
			// Fires at the current shotCount, then counts it; on a board 7 wide, columns 1 to 6
			// come from here and the timer stops right after column 6.
			fireProjectile(shotCount);
			shotCount++;
			if(shotCount >= Board.boardWidth)
				shotTimer.stop();
			event.stop();
		}
		else if(event.message.equals("flip_projectile")) {
			Entity projectile = (Entity)event.data;
			int column = (Integer)projectile.getProperty("column");
			// Only the x of the column's tile center is used, so the projectile keeps its height
			// and snaps onto the column's center line.
			float[] coords = Board.getInstance().getTileCenter(column, targetY);
			projectile.geometry.setPosition(coords[0], projectile.geometry.getY());
			projectile.rotation.setAngle((float)Math.PI);
			// Horizontal speed is dropped and vertical speed reversed, so the projectile comes
			// back straight along the column until its hp runs out.
			projectile.geometry.velocity.set(0f, -projectile.geometry.velocity.getY());
			event.stop();
		}
		else if(event.message.equals("end_power")) {
			// Ends the power through the base cancel once the last column's bottom row has been
			// destroyed.
			super.cancel();
			event.stop();
		}
		if(!event.isStopped())
			super.handleEvent(event);
	}

}
