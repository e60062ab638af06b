/*
 * Component that rocks its parent back and forth around the angle the parent had on activation,
 * setting a new target angle each time the parent's rotation tween arrives.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

public final class RotatingSprite extends Entity2 {
	
	private float rotationStep; 
	private float tweenRange; 
	private Easing easing; 
	private float direction; 
	private float baseRotation;
	
	public RotatingSprite(String type, float facingA, float facingB, 
	Easing easing) {
		super(type);
		this.rotationStep = 0.05f;
		this.tweenRange = 2.0f;
		this.easing = easing;
		this.direction = 1.0f;
		this.baseRotation = 0.0f;
	}
	
	@Override
	public final void onActivate() {
		if (super.disposed) {
			return;
		}
		super.parent.active = true;
		Event.register(this, EventType.GAME);

		((Entity)super.parent).rotation.tween.duration = this.tweenRange;
		((Entity)super.parent).rotation.tween.easing = this.easing;
		// Each swing of the parent's rotation tween takes 2 s with the given easing; the first
		// target is the base angle plus 0.05.
		this.baseRotation = ((Entity)super.parent).rotation.getAngle();
		((Entity)super.parent).rotation.setAngle(
			this.baseRotation + this.rotationStep);
		
		super.onActivate();
	}
	
	@Override
	public final void onEvent(Event e) {
		if (e.source == super.parent 
			&& e.message.equals("reached_target_rotation")) {
			// With direction 1 the step flips sign on each arrival (+0.05, then -0.05, then
			// +0.05), so the swing stays centred on the base angle.
			this.rotationStep *= -this.direction;
			((Entity)super.parent).rotation.setAngle(
				this.baseRotation + this.rotationStep);
			e.setQueued();
		}
		
		super.onEvent(e);
	}
}
