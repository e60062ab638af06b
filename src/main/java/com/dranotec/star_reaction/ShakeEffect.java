/*
 * Component that shakes its parent on every tick by setting the parent's draw offset to
 * Geometry.random() times jitter on each axis. On disposal it puts the offset back to zero.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.Geometry;

public final class ShakeEffect extends Entity2 {
	
	public ShakeEffect(String name, float jitter) {
		super(name);
		this.jitter = jitter;
	}
	
	@Override
	public final void onDispose() {
		// The offset is only reset when a parent is attached; resetOffset, unlike this, needs a
		// parent to be set.
		if (super.parent != null) {
			((Entity)super.parent).offset.set(0.0f, 0.0f);
		}
		super.onDispose();
	}
	
	private void setJitter(float jitter) {
		this.jitter = jitter;
	}
	
	private float getJitter() {
		return this.jitter;
	}
	
	private float jitter; 

	public final void resetOffset() {
		((Entity)super.parent).offset.set(0.0f, 0.0f);
	}
	
	@Override
	public final void onTick(float dt) {
		((Entity)super.parent).offset.set(
			Geometry.random() * this.jitter, 
			Geometry.random() * this.jitter);
		super.onTick(dt);
	}

	@Override
	public final void onEvent(Event e) {
		super.onEvent(e);
	}
}
