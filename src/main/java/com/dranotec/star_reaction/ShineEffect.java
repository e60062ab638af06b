/*
 * Replays a shine animation at intervals. update counts only idle time, and every 1.5 seconds it
 * flips lit and plays at speed 120 when lit and 60 otherwise. onEvent lets a lit shine run one
 * more loop before it rewinds to frame 0 and hides.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;

public final class ShineEffect extends Entity {
	private float period;
	private float elapsed;
	private boolean lit;
	private boolean pendingToggle;

	public ShineEffect(String l) {
		super("shine");

		sprite.addDefaultSprite(Assets.get("gfx/ui/" + l + "_shine"));
		period = 1.5f;
		elapsed = 0;
		lit = false;
		pendingToggle = false;
		tint.alpha = .85f;
	}

	@Override
	public final void onEvent(Event e) {
		if (e.source == this && e.message.equals("animation_loop")) {
			// pendingToggle, cleared in update, makes a lit shine's first loop event pass without
			// hiding it.
			if (lit && !pendingToggle) {
				pendingToggle = true;
			}
			else {
				sprite.animation.setFrame(0);
				hidden = true;
			}
		}
	}

	@Override
	public final void update(float dt) {
		super.update(dt);
		if (!sprite.animation.isPlaying()) {
			elapsed += dt;
			if (elapsed >= period) {
				elapsed = 0;
				lit = !lit;
				pendingToggle = false;
				if (!lit) {
					sprite.animation.speed = 60.0f;
				}
				else {
					sprite.animation.speed = 120.0f;
				}
				sprite.animation.play();
				hidden = false;
			}
		}
	}
}
