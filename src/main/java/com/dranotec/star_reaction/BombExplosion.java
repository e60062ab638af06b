/*
 * Component that runs a bomb's countdown on its parent entity. Activation starts a 5.5-second
 * stage-one timer. While that timer runs, onTick now and then plays an explosion sound and spawns
 * a short-lived explosion sprite near the parent. When stage one ends, a white flash grows over
 * the screen, kills the parent, fades out and finally posts a gameover_bomb event with global
 * scope. The burst pacing state, elapsed against interval, is only changed in onTick.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Timer;

public final class BombExplosion extends Entity2 {
	
	/**
	 * Amount that elapsed must reach before one explosion burst; whatever exceeds it carries over
	 * to the next burst.
	 */
	private float interval; 
	private float elapsed; 
	private float stage1Length;
	private float spareTime;
	
	/**
	 * Its running state gates the bursts in onTick, and the end of stage one is handled in
	 * onEvent.
	 */
	private Timer stage1Timer; 
	private Timer stage2Timer;
	
	public BombExplosion(float x, float y, float z) {
		super("CBombExplosion");
		this.interval = 2.0f;
		this.elapsed = 0.0f;
		this.stage1Length = 5.5f;
		
		this.stage1Timer = new Timer("stage1");
		this.attach(this.stage1Timer);
		
		this.stage2Timer = new Timer("stage2");
		this.attach(this.stage2Timer);
		
		this.elapsed = 0.0f;
	}
	
	@Override
	public final void onActivate() {
		// A disposed component neither starts the timer nor activates.
		if (super.disposed) {
			return;
		}
		this.stage1Timer.start(this.stage1Length);
		
		super.onActivate();
	}
	
	/**
	 * Builds the same burst that onTick creates: a sound, then a randomly placed, rotated and
	 * scaled sprite that shrinks and fades to nothing over 0.75 s and removes itself when its
	 * animation stops.
	 */
	private void spawnExplosion() {
		Sound se;
		se = Sound.create(
			"explosion",
			Assets.load("snd/sfx/explosion1"));
		Sound.play(se);
		
		float[] abspos;
		abspos = ((Entity)super.parent).position.getPosition();
		float x, y;
		x = abspos[0] +
			Geometry.random() *
			((Entity)super.parent).getWidth() / 2.0f;
		y = abspos[1] +
			Geometry.random() *
			((Entity)super.parent).getHeight() / 2.0f;
		
		Entity explosion;
		explosion = Entity.create("explosion");
		explosion.sprite.setTexture(Assets.load("gfx/special/explosion"));
		explosion.position.setPosition(x, y,
			((Entity)super.parent).position.getZ() + 1.0f);
		explosion.rotation.setAngle(Geometry.random() * 3.1415926535f);
		explosion.rotation.velocity.set(Geometry.random());
		float scale = 0.75f + Geometry.random() * 0.25f;
		explosion.scale.setScale(scale, scale);
	
		explosion.scale.animateTo(
			0.0f, 0.0f, 0.75f, Easing.CONSTANT);
		explosion.color.fadeTo(
			1.0f, 1.0f, 1.0f, 0.0f, 0.75f, Easing.CONSTANT);
		
		explosion.addAction(
			new Action(
				"kill",
				new Event(explosion, EventType.GAME, "animation_stop"),
				new Event(explosion, EventType.GAME, "kill"),
				Scope.LOCAL));
		Core.currentEntities.add(explosion);
	}

	@Override
	public final void onEvent(Event e) {
		if (e.type == EventType.GAME 
		&& e.source == this
		&& e.message.equals("stage1_timer_finish")) {
			
			// Flash: a 1x1 pixel stretched to 1920 wide and 0 tall at z 9999, so it draws above
			// the scene, then grown to 5000 tall over one second with ease-in.
			Entity flash;
			flash = Entity.create("flash");
			flash.sprite.setTexture(Assets.load("gfx/pixel"));
			flash.position.setPosition(0.0f, 0.0f, 9999.0f);
			flash.scale.setScale(1920.0f, 0.0f);
			flash.scale.animateTo(
				1920.0f, 5000.0f, 1.0f, Easing.EASEIN);
			// Reaching full height triggers two things: a kill event on the bomb's parent, and a
			// one-second fade of the flash to alpha 0. When that color target is reached,
			// gameover_bomb is sent with global scope.
			flash.addAction(
				new Action(
					"kill",
					new Event(
						flash, EventType.GAME, "reached_target_scale"),
					new Event(super.parent, EventType.GAME, "kill"),
					Scope.TARGET));
			flash.addAction(
				new Action(
					"fade",
					new Event(
						flash, EventType.GAME, "reached_target_scale"),
					new Event(
						flash, EventType.GAME, "color.tweenTo", 
						new Object[] {1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 
						Easing.CONSTANT}),
					Scope.LOCAL));
			flash.addAction(
				new Action(
					"gameover",
					new Event(
						flash, EventType.GAME, "reached_target_color"),
					new Event(
						flash, EventType.GAME, "gameover_bomb"),
					Scope.GLOBAL));
			Core.currentEntities.add(flash);

			// Stopping the event keeps it from reaching Entity2's handler below.
			e.stop();
		}
		
		if (!e.isStopped()) {
			super.onEvent(e);
		}
	}
	
	@Override
	public final void onTick(float dt) {
		float time;
		if (this.stage1Timer.isRunning()) {
				// Adds the fraction of stage one already done (elapsed over duration, near 0 at
				// the start and near 1 at the end), not dt, so bursts come faster as the countdown
				// runs. At 0.25 per tick a burst needs 8 ticks; at 1.0 it needs only 2.
				time = this.stage1Timer.getElapsed() /
					this.stage1Timer.getDuration();
				this.elapsed += time;
				if (this.elapsed >= this.interval) {
					// Subtracting instead of zeroing keeps the overshoot; for example, 2.3 leaves
					// 0.3 toward the next burst.
					this.elapsed -= this.interval;
					Sound se;
					
					se = Sound.create(
						"explosion",
						Assets.load("snd/sfx/explosion1"));
					Sound.play(se);
					
					float[] abspos;
					abspos = ((Entity)super.parent).position.getPosition();
					float x, y;
					// The sprite is offset from the parent's position by Geometry.random() times
					// half the parent's width, and likewise for height. It sits one unit above the
					// parent in z.
					x = abspos[0] + Geometry.random() * 
						((Entity)super.parent).getWidth() / 2.0f;
					y = abspos[1] + Geometry.random() *
						((Entity)super.parent).getHeight() / 2.0f;
					
					Entity explosion;
					explosion = Entity.create("explosion");
					explosion.sprite.setTexture(Assets.load("gfx/special/explosion"));
					explosion.position.setPosition(
						x, y, ((Entity)super.parent).position.getZ() + 1.0f);
					explosion.rotation.setAngle(Geometry.random() * 3.1415926535f);
					explosion.rotation.velocity.set(Geometry.random());
					// Start scale is 0.75 plus a quarter of Geometry.random(), the same on both
					// axes.
					float scale = 0.75f + Geometry.random() * 0.25f;
					explosion.scale.setScale(scale, scale);
				
					explosion.scale.animateTo(
						0.0f, 0.0f, 0.75f, Easing.CONSTANT);
					explosion.color.fadeTo(
						1.0f, 1.0f, 1.0f, 0.0f, 0.75f, Easing.CONSTANT);
					
					// The sprite removes itself: when its scale and fade animations stop, its own
					// kill event is raised with local scope.
					explosion.addAction(
						new Action(
							"kill",
							new Event(explosion, EventType.GAME, "animation_stop"),
							new Event(explosion, EventType.GAME, "kill"),
							Scope.LOCAL));
					Core.currentEntities.add(explosion);
			}
		}
		
		super.onTick(dt);
	}
}
