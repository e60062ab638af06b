/*
 * A streak, tinted with the colour passed in, that stretches with its own speed and removes itself
 * once it drops past y = 700 or has faded out. init applies the colour, and copies carry it along
 * with the stretch factor.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Copyable;
import com.dranotec.core.Entity;

public final class LightningBeam extends Entity {
	private float lifeSpeed;
	private Color target;

	public LightningBeam(String l, Color tgt) {
		super(l);
		rotation.useAngularVelocity = true;
		sprite.addDefaultSprite(Assets.get(
				"gfx/special/lightning_line_white"));
		lifeSpeed = 0.05f;
		scale.set(1.0f, 1.0f);
		tint.alpha = 0.5f;
		target = tgt;
	}

	@Override
	public final void init() {
		if (initialized) {
			return;
		}
		tint.setColor(target);
		super.init();
	}

	@Override
	public final void update(float dt) {
		super.update(dt);
		// Horizontal scale is the summed absolute speed times 0.05, e.g. a velocity of (300, -100)
		// gives 20; the vertical scale is kept.
		scale.set((Math.abs(location.velocity.getX())
				+ Math.abs(location.velocity.getY())) * lifeSpeed,
				scale.getScaleY());
		// A fade counts as done at zero alpha, either while alpha is still falling or once its
		// tween has finished.
		if (location.getY() > 700
				|| (tint.alpha
						<= 0.0f && tint.alphaSpeed < 0.0f)
				|| (tint.alpha <= 0.0f && tint.isTweenFinished())) {
			remove();
		}
	}

	@Override
	public final Copyable copy() {
		return copyInto((Copyable) new LightningBeam(new
				String(name), target));
	}

	@Override
	public final Copyable copyInto(Copyable o) {
		if (o == null) {
			o = (new LightningBeam(new
					String(name), target));
		}
		LightningBeam b = (LightningBeam) o;
		super.copyInto(o);
		b.lifeSpeed = lifeSpeed;
		b.target = target;
		return b;
	}
}
