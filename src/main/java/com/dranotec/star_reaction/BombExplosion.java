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

/**
 * Component that puts on a two-stage bomb effect around its parent. While the stage-1 timer runs,
 * explosion sprites pop up at random spots over the parent. When the timer finishes, a screen-wide
 * flash grows, kills the parent, fades out and posts gameover_bomb.
 */
public final class BombExplosion extends Entity2 {
	
	private float interval; 
	private float elapsed; 
	private float stage1Length;
	private float spareTime;
	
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
		if (super.disposed) {
			return;
		}
		// The timer starts on activation, so stage 1 always lasts stage1Length (5.5) seconds from
		// then.
		this.stage1Timer.start(this.stage1Length);
		
		super.onActivate();
	}
	
	/**
	 * Spawns one explosion with sound, placed the same way as the explosions spawned in onTick.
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
		// Offset from the parent's position, scaled by half the parent's width (and height below).
		x = abspos[0] +
			Geometry.random() *
			((Entity)super.parent).getWidth() / 2.0f;
		y = abspos[1] +
			Geometry.random() *
			((Entity)super.parent).getHeight() / 2.0f;
		
		Entity k2;
		k2 = Entity.create("explosion");
		k2.sprite.setTexture(Assets.load("gfx/special/explosion"));
		k2.position.setPosition(x, y,
			((Entity)super.parent).position.getZ() + 1.0f);
		k2.rotation.setAngle(Geometry.random() * 3.1415926535f);
		k2.rotation.velocity.set(Geometry.random());
		float scale = 0.75f + Geometry.random() * 0.25f;
		k2.scale.setScale(scale, scale);
	
		k2.scale.animateTo(
			0.0f, 0.0f, 0.75f, Easing.CONSTANT);
		k2.color.fadeTo(
			1.0f, 1.0f, 1.0f, 0.0f, 0.75f, Easing.CONSTANT);
		
		// Each explosion removes itself once its animation stops.
		k2.addAction(
			new Action(
				"kill",
				new Event(k2, EventType.GAME, "animation_stop"),
				new Event(k2, EventType.GAME, "kill"),
				Scope.LOCAL));
		Core.currentEntities.add(k2);
	}

	@Override
	public final void onEvent(Event e) {
		// Only this component's own stage-1 timer finishing starts stage 2.
		if (e.type == EventType.GAME 
		&& e.source == this
		&& e.message.equals("stage1_timer_finish")) {
			
			Entity k3;
			k3 = Entity.create("flash");
			k3.sprite.setTexture(Assets.load("gfx/pixel"));
			// The flash starts 1920 wide and 0 high, then grows to 5000 high over one second.
			k3.position.setPosition(0.0f, 0.0f, 9999.0f);
			k3.scale.setScale(1920.0f, 0.0f);
			k3.scale.animateTo(
				1920.0f, 5000.0f, 1.0f, Easing.EASEIN);
			// reached_target_scale both kills the parent and starts the one-second fade. The end
			// of the fade then posts gameover_bomb globally.
			k3.addAction(
				new Action(
					"kill",
					new Event(
						k3, EventType.GAME, "reached_target_scale"),
					new Event(super.parent, EventType.GAME, "kill"),
					Scope.TARGET));
			k3.addAction(
				new Action(
					"fade",
					new Event(
						k3, EventType.GAME, "reached_target_scale"),
					new Event(
						k3, EventType.GAME, "color.tweenTo", 
						new Object[] {1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 
						Easing.CONSTANT}),
					Scope.LOCAL));
			k3.addAction(
				new Action(
					"gameover",
					new Event(
						k3, EventType.GAME, "reached_target_color"),
					new Event(
						k3, EventType.GAME, "gameover_bomb"),
					Scope.GLOBAL));
			Core.currentEntities.add(k3);

			// Consumed here so the base handler never sees the timer event.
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
				// Adds the fraction of the timer done so far, not dt, so explosions come faster as
				// stage 1 goes on. For example, at half-way each tick adds 0.5, and with interval
				// 2.0 there is one explosion every 4 ticks.
				time = this.stage1Timer.getElapsed() /
					this.stage1Timer.getDuration();
				this.elapsed += time;
				if (this.elapsed >= this.interval) {
					// Subtracting instead of zeroing keeps the surplus for the next interval.
					this.elapsed -= this.interval;
					Sound se;
					
					se = Sound.create(
						"explosion",
						Assets.load("snd/sfx/explosion1"));
					Sound.play(se);
					
					float[] abspos;
					abspos = ((Entity)super.parent).position.getPosition();
					float x, y;
					x = abspos[0] + Geometry.random() * 
						((Entity)super.parent).getWidth() / 2.0f;
					y = abspos[1] + Geometry.random() *
						((Entity)super.parent).getHeight() / 2.0f;
					
					Entity k2;
					k2 = Entity.create("explosion");
					k2.sprite.setTexture(Assets.load("gfx/special/explosion"));
					k2.position.setPosition(
						x, y, ((Entity)super.parent).position.getZ() + 1.0f);
					k2.rotation.setAngle(Geometry.random() * 3.1415926535f);
					k2.rotation.velocity.set(Geometry.random());
					float scale = 0.75f + Geometry.random() * 0.25f;
					k2.scale.setScale(scale, scale);
				
					k2.scale.animateTo(
						0.0f, 0.0f, 0.75f, Easing.CONSTANT);
					k2.color.fadeTo(
						1.0f, 1.0f, 1.0f, 0.0f, 0.75f, Easing.CONSTANT);
					
					k2.addAction(
						new Action(
							"kill",
							new Event(k2, EventType.GAME, "animation_stop"),
							new Event(k2, EventType.GAME, "kill"),
							Scope.LOCAL));
					Core.currentEntities.add(k2);
			}
		}
		
		super.onTick(dt);
	}
}
