/*
 * Component that sprinkles short-lived sparkle sprites over its parent while a sparkle timer runs,
 * at spawnRate sparkles per second. After each sparkle period, the constructor's repeatLength
 * decides what happens next: it stops, it ends without a restart, or it waits repeatLength on a
 * second timer and starts another period. A positive delay postpones the first period and is
 * counted down in onTick.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Timer;

public final class SparkleEmitter extends Entity2 {

	private float spawnRate;
	private float spawnAccumulator;
	private float sparkleLength;
	private float repeatLength;
	private Timer sparkleTimer;
	private Timer repeatTimer;
	private boolean stopAfterSparkle;
	private boolean noRepeat;

	public SparkleEmitter(
		float spawnRate, float sparkleLength, float repeatLength) {
		super("CSparkle");
		this.spawnRate = spawnRate;
		this.sparkleLength = sparkleLength;
		this.repeatLength = repeatLength;



		this.sparkleTimer = new Timer("sparkle");
		this.attach(this.sparkleTimer);
		// repeatLength picks the mode. Above 0, sparkle and repeat periods alternate. At 0, the
		// sparkle timer is stopped when its period ends. At -1, the period ends with no restart.
		if (this.repeatLength > 0.0f) {
			this.repeatTimer = new Timer("repeat");
			this.attach(this.repeatTimer);
		}
		else if (this.repeatLength == 0.0f) {
			this.stopAfterSparkle = true;
		}
		else if (this.repeatLength == -1.0f) {
			this.noRepeat = true;
		}
		
		this.spawnAccumulator = 0.0f;
				
		// -1 means no spread is given, and spawn positions then use the parent sprite's width and
		// height.
		this.spreadHeight = -1.0f; 
		this.spreadWidth = -1.0f;
	}
	
	@Override
	public final void onActivate() {
		if (super.disposed) {
			return;
		}
		// When a delay is set, onTick starts the timer once the delay has run out instead.
		if (this.delay == 0.0f) {
			this.sparkleTimer.start(this.sparkleLength);
		}
		
		super.onActivate();
	}
	
	/**
	 * Places one sparkle the same way as the loop in onTick.
	 */
	private void spawnSparkle() {
			float x, y;
			if (this.spreadWidth != -1.0f) {
				x = Geometry.random() * this.spreadWidth / 2.0f;
			}
			else {
				x = Geometry.random() * 
					((Entity)super.parent).sprite.getWidth() / 2.0f; 
			}
			if (this.spreadHeight != -1.0f) {
				y = Geometry.random() * this.spreadHeight / 2.0f;
			}
			else {
				y = Geometry.random() * 
					((Entity)super.parent).sprite.getHeight() / 2.0f;
			}
			
			Entity sparkle;
			sparkle = Entity.create("sparkle");
			sparkle.sprite.setTexture(Assets.load("gfx/ui/medal_sparkle"));
			sparkle.position.setPosition(x, y, 99.0f);
			sparkle.scale.setScale(this.scale, this.scale);
			
			sparkle.scale.animateTo(0.0f, 0.0f, 0.2f, Easing.CONSTANT);
			sparkle.addAction(
				new Action(
					"kill",
					new Event(
						sparkle, EventType.GAME, "reached_target_scale"),
					new Event(sparkle, EventType.GAME, "kill"),
					Scope.LOCAL));
			((Entity)super.parent).addChild(sparkle);
	}
	
	/**
	 * Starting size of each sparkle; each shrinks from here to 0 over 0.2 s and then kills itself.
	 */
	public float scale = 1.0f;
	public float spreadWidth, spreadHeight;
	/**
	 * Seconds before the first sparkle period; 0 starts it on activation.
	 */
	public float delay;

	@Override
	public final void onEvent(Event e) {
		if (e.type == EventType.GAME && e.source == this) {
			if (e.message.equals("sparkle_timer_finish")) {
				e.stop();
				if (this.stopAfterSparkle) {
					this.sparkleTimer.stop();
				}
				else if (this.noRepeat) {
					// Returns before the base handler; the event is already stopped.
					return;
				}
				else this.repeatTimer.start(this.repeatLength);
			}
			else if (e.message.equals("repeat_timer_finish")) {
				// The end of the wait starts the next sparkle period, so the two timers take
				// turns.
				this.sparkleTimer.start(this.sparkleLength);
				e.stop();
			}
		}
		if (!e.isStopped()) {
			super.onEvent(e);
		}
	}
	
	@Override
	public final void onTick(float dt) {
		if (this.delay > 0.0f) {
			this.delay -= dt;
			if (this.delay <= 0.0f) {
				this.sparkleTimer.start(this.sparkleLength);
			}
		}
		if (this.sparkleTimer.isRunning()) {
			float x, y;
			float time;
			
			// spawn s particles in time dt w/ rate r
			// (s = r * dt)
			time = this.spawnRate * dt;
			// Fractional spawns carry over between ticks. At rate 30 and dt 1/60, each tick adds
			// 0.5, so one sparkle appears every second tick; a large dt spawns several in one
			// tick.
			this.spawnAccumulator += time;
			while (this.spawnAccumulator >= 1.0f) {
				this.spawnAccumulator -= 1.0f;
							
				if (this.spreadWidth != -1.0f) {
					x = Geometry.random() * this.spreadWidth / 2.0f;
				}
				else {
					x = Geometry.random() * 
						((Entity)super.parent).sprite.getWidth() / 2.0f; 
				}
				if (this.spreadHeight != -1.0f) {
					y = Geometry.random() * this.spreadHeight / 2.0f;
				}
				else {
					y = Geometry.random() * 
						((Entity)super.parent).sprite.getHeight() / 2.0f;
				}
				
				Entity sparkle;
				sparkle = Entity.create("sparkle");
				sparkle.sprite.setTexture(Assets.load("gfx/ui/medal_sparkle"));
				// Positions are relative to the parent, since each sparkle is added as its child.
				// Depth 99 places the sparkles above the parent's lower-depth children.
				sparkle.position.setPosition(x, y, 99.0f);
				sparkle.scale.setScale(this.scale, this.scale);
				
				sparkle.scale.animateTo(0.0f, 0.0f, 0.2f, Easing.CONSTANT);
				sparkle.addAction(
					new Action(
						"kill",
						new Event(
							sparkle, EventType.GAME, "reached_target_scale"),
						new Event(sparkle, EventType.GAME, "kill"),
						Scope.LOCAL));
				((Entity)super.parent).addChild(sparkle);
			}
		}
		super.onTick(dt);
	}
}
