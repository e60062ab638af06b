/*
 * A board piece of type ROCK that shows a randomly chosen small, medium or large rock image. When
 * reset, it plays one of two crumble sounds and throws out fragment particles. The fragments use
 * the same image, fall under gravity and are cleared once they leave the screen.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Geometry;
import com.dranotec.core.Sound;

public final class Rock extends BoardObject {
	private Assets rockSprite;
	
	public Rock() {
		super("rock");
		
		type = PieceType.ROCK;
		
		float chooser = (float) Math.random() * 3;
		
		// Math.random() * 3 lies in [0, 3), so truncating gives 0, 1 or 2, each about a third of
		// the time.
		switch ((int) chooser) {
			case 0: rockSprite = Assets.get("gfx/stars/rock_small"); break;
			case 1: rockSprite = Assets.get("gfx/stars/rock_medium"); break;
			case 2: rockSprite = Assets.get("gfx/stars/rock_large"); break;
			
			default: break;
		}
		
		sprite.setImage(rockSprite);
	}
	
	@Override
	public void reset() {
		// The shared sound name lets only one crumble play at a time. The two variants are chosen
		// 50/50.
		if (!Sound.isPlaying("rockCrumble")) {
			if (Geometry.randomBoolean()) {
				Sound.play(Sound.create("rockCrumble", Assets.get("snd/sfx/rockCrumble")));
			} else {
				Sound.play(Sound.create("rockCrumble", Assets.get("snd/sfx/rockCrumble2")));
			}
		}
		
		// spawn particles
		int numParticles = 20;
		
		if (Core.settings.getString("particle_amount").equals("low")) {
			numParticles = 10;
		}
		
		float[] loc = position.getAbsolute();
		
		int index = 0;
		while (index < numParticles) {
			Entity part = create("part");
			part.sprite.setImage(rockSprite);
			// Fragments are drawn at z 32.
			part.position.set(loc[0], loc[1], 32);
			
			float xVel = Geometry.randomSigned() * 250;
			// Fragments start moving upward at between 250 and 750. The constant +2000
			// acceleration on Y pulls them back down into an arc.
			float yVel = -250 - (float) Math.random() * 500;
			float spin = Geometry.randomSigned() * 100;
			
			part.position.velocity.set(xVel, yVel);
			part.position.velocity.setAcceleration(0, 2000);
			part.rotation.velocity.set(spin);
			
			// Each fragment is 25% to 35% the size of the rock image.
			float scale = 0.25f + (float) Math.random() * 0.10f;
			
			part.scale.set(scale, scale);
			
			part.moves = true;
			part.rotates = true;
			part.disposeOffscreen = true;
			part.collidable = false;
			
			// Fragments are added to the global entity list, not as children of this piece.
			// disposeOffscreen clears them once they leave the screen.
			Core.currentEntities.add(part);
			
			index++;
		}
	}
}
