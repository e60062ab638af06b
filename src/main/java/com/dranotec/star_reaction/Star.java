/*
 * A coloured board piece that can change colour behind a white flash, shatter into falling
 * fragments, and send energy beams to the special bar. On first construction a static table of
 * fragment templates is built, and each shatter copies from it. The star's sprite and its optional
 * shine child each load seven named images, one per colour, so a colour switch is a lookup by
 * name. A colour change runs through a flash child whose actions send change_to_color_instantly
 * and then done_changing_color, which onEvent turns into setColor and a return to ready. While
 * that runs, ready is false, so isIdle returns false.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Direction;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.Geometry;
import com.dranotec.core.Collision;
import com.dranotec.core.Curve;
import com.dranotec.core.Interpolator;
import com.dranotec.core.Keyframe;
import com.dranotec.core.Keyframes;
import com.dranotec.core.Platform;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.TweenValue;

import java.util.ArrayList;

public final class Star extends BoardObject {
	/**
	 * Template fragments shared by every star, filled once by the first constructor: 7 colour
	 * groups of 8 entities, in the order violet, blue, green, yellow, orange, red, colorless.
	 * Entry colourIndex * 8 + j holds fragment j of that colour, so red's large fragment is at 5 *
	 * 8 + 7 = 47.
	 */
	public static ArrayList fragments = null;
	
	/**
	 * Tracks whether the star is idle, sliding or mid colour change; playThudSound, isIdle and the
	 * event handler read and reset it.
	 */
	protected ColorState colorState;
	/**
	 * False from the moment a colour change starts until the flash sends done_changing_color.
	 */
	public boolean ready;
	/**
	 * Pulsing highlight child drawn over the star; left null on Android, so every use checks for
	 * null first.
	 */
	public Entity shine;
	private int xOffset;
	private int yOffset;
	private float spread;
	
	public Star(final PieceType type) {
		super("star");
		
		/* generate particles for star */
		if(fragments == null) {
			// Only the first star ever built gets here, so the cost of creating all 56 template
			// entities is paid once.
			fragments = new ArrayList();
			
			for(int i = 0; i < 7; i++) {
				PieceType colorType = PieceType.VIOLET;
				
				switch(i) {
					case 0: colorType = PieceType.VIOLET; break;
					case 1: colorType = PieceType.BLUE; break;
					case 2: colorType = PieceType.GREEN; break;
					case 3: colorType = PieceType.YELLOW; break;
					case 4: colorType = PieceType.ORANGE; break;
					case 5: colorType = PieceType.RED; break;
					// Setting i to 15 makes this the loop's last pass, so colorless is group 6 and
					// the loop stops there.
					case 6: colorType = PieceType.COLORLESS; i = 15; break;
				}
				
				for(int j = 0; j < 8; j++) {
					final Entity entity = Entity.create("part");
					
					if(colorType == PieceType.RED) {
						entity.sprite.setImage(Assets.get("gfx/stars/fragments/red/fragment" + j));
					}
					else if(colorType == PieceType.ORANGE) {
						entity.sprite.setImage(Assets.get("gfx/stars/fragments/orange/fragment" + j));
					}
					else if(colorType == PieceType.YELLOW) {
						entity.sprite.setImage(Assets.get("gfx/stars/fragments/yellow/fragment" + j));
					}
					else if(colorType == PieceType.GREEN) {
						entity.sprite.setImage(Assets.get("gfx/stars/fragments/green/fragment" + j));
					}
					else if(colorType == PieceType.BLUE) {
						entity.sprite.setImage(Assets.get("gfx/stars/fragments/blue/fragment" + j));
					}
					else if(colorType == PieceType.VIOLET) {
						entity.sprite.setImage(Assets.get("gfx/stars/fragments/violet/fragment" + j));
					}
					else if(colorType == PieceType.COLORLESS) {
						entity.sprite.setImage(Assets.get("gfx/stars/fragments/gray/fragment" + j));
					}
					entity.sprite.state.restart();
					entity.sprite.state.looping = true;
					
					// Fragments 0 to 6 are small pieces tinted toward their colour; fragment 7
					// keeps its own colours and is drawn four times larger. The colorless group
					// gets no tint at all.
					if(j < 7) {
						if(colorType == PieceType.RED) {
							entity.tint.set(1.0f, 0.8f, 0.8f, 1.0f);
						}
						if(colorType == PieceType.ORANGE) {
							entity.tint.set(0.9f, 0.9f, 0.6f, 1.0f);
						}
						if(colorType == PieceType.YELLOW) {
							entity.tint.set(1.0f, 1.0f, 0.6f, 1.0f);
						}
						if(colorType == PieceType.GREEN) {
							entity.tint.set(0.7f, 0.8f, 0.6f, 1.0f);
						}
						if(colorType == PieceType.BLUE) {
							entity.tint.set(0.8f, 0.8f, 0.9f, 1.0f);
						}
						if(colorType == PieceType.VIOLET) {
							entity.tint.set(0.9f, 0.7f, 0.9f, 1.0f);
						}
					}
					else { /* it's the large fragment */
						entity.scale.set(4.0f, 4.0f);
					}
					
					entity.visible = true;
					entity.collidable = false;
					// The templates stay alive across scenes because reset copies them instead of
					// adding them to the world itself.
					entity.persistent = true;
					fragments.add(entity);
				}
			}
		}
		
		this.type = type;
		colorState = ColorState.NORMAL;
		interactive = false;
		swappable = true;
		
		/* load entity sprites */
		final boolean colorblind_mode = Core.settings.get("colorblind_mode").equals("True");
		final boolean smile_mode = Core.settings.get("smile_mode").equals("True");
		
		// Each skin is registered under the same seven keys, gfx/stars/star_<colour>, so later
		// code can switch colour by key without knowing which skin is loaded.
		if(colorblind_mode == false) {
			if(smile_mode == false) {
				sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_red"));
				sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_orange"));
				sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_yellow"));
				sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_green"));
				sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_blue"));
				sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_violet"));
				sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_colorless"));
			}
			else {
				sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/sm/red"));
				sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/sm/orange"));
				sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/sm/yellow"));
				sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/sm/green"));
				sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/sm/blue"));
				sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/sm/violet"));
				sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/sm/colorless"));
			}
		}
		else {
			sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_red_cb"));
			sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_orange_cb"));
			sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_yellow_cb"));
			sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_green_cb"));
			sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_blue_cb"));
			sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_violet_cb"));
			sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_colorless_cb"));
		}
		
		// Shows the image for this star's colour from the set just registered.
		switch(type) {
			case VIOLET: sprite.setImage("gfx/stars/star_violet"); break;
			case BLUE: sprite.setImage("gfx/stars/star_blue"); break;
			case GREEN: sprite.setImage("gfx/stars/star_green"); break;
			case YELLOW: sprite.setImage("gfx/stars/star_yellow"); break;
			case ORANGE: sprite.setImage("gfx/stars/star_orange"); break;
			case RED: sprite.setImage("gfx/stars/star_red"); break;
			case COLORLESS: sprite.setImage("gfx/stars/star_colorless"); break;
		}
		
		setSize(106.2f, 106.2f);
		
		ready = true;
		
		// On Android no shine is created; the early return skips the rest of the constructor, and
		// later code relies on shine being null.
		if(Core.platform == Platform.ANDROID) {
			shine = null;
			return;
		}
		
		/* create shine entity */
		shine = Entity.create("star_shine");
		
		// The shine uses the same seven keys as the star, so setting it to the star's current key
		// always gives the matching glow. Colorless and colourblind skins map to star_alpha, and
		// the smile skin uses one shared shine.
		if(colorblind_mode == false) {
			if(smile_mode == false) {
				shine.sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_red_shine"));
				shine.sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_orange_shine"));
				shine.sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_yellow_shine"));
				shine.sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_green_shine"));
				shine.sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_blue_shine"));
				shine.sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_violet_shine"));
				shine.sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_alpha"));
			}
			else {
				shine.sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/sm/shine"));
				shine.sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/sm/shine"));
				shine.sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/sm/shine"));
				shine.sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/sm/shine"));
				shine.sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/sm/shine"));
				shine.sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/sm/shine"));
				shine.sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/sm/shine"));
			}
		}
		else {
			shine.sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_alpha"));
			shine.sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_alpha"));
			shine.sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_alpha"));
			shine.sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_alpha"));
			shine.sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_alpha"));
			shine.sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_alpha"));
			shine.sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_alpha"));
		}
		
		shine.sprite.setImage(this.sprite.state.currentName);
		// Starts fully transparent so the shine only shows while its tween plays on rollover.
		shine.tint.alpha = 0.0f;
		// The z of 20 places the shine above the star and above the flash, which sits at z 10.
		shine.position.set(0.0f, 0.0f, 20.0f);
		
		/* set tweens */		
		final Keyframes keys = new Keyframes();
		
		// Alpha goes from 0 up to 0.8 and back to 0 over 0.55 time units; the colour channels stay
		// white.
		keys.add(new Keyframe(new float[] {1.0f, 1.0f, 1.0f, 0.0f}));
		keys.add(new Keyframe(new float[] {1.0f, 1.0f, 1.0f, 0.8f}));
		keys.add(new Keyframe(new float[] {1.0f, 1.0f, 1.0f, 0.0f}));
		
		shine.tint.tween.addKeyframes(keys, 0.55f, Easing.CONSTANT);
		shine.tint.tween.prepare();
		// The tween is prepared and set to REVERSE here, but it only plays when a rollover event
		// arrives.
		shine.tint.tween.interpolator = Interpolator.REVERSE;
		addEntity(shine);
	}
	
	/**
	 * Builds the same 56-entry template table as the constructor, in the same order, into a new
	 * list that replaces whatever fragments held before.
	 */
	private static void createFragments() {
		fragments = new ArrayList();
		
		for(int i = 0; i < 7; i++) {
			PieceType colorType = PieceType.VIOLET;
			
			switch(i) {
				case 0: colorType = PieceType.VIOLET; break;
				case 1: colorType = PieceType.BLUE; break;
				case 2: colorType = PieceType.GREEN; break;
				case 3: colorType = PieceType.YELLOW; break;
				case 4: colorType = PieceType.ORANGE; break;
				case 5: colorType = PieceType.RED; break;
				case 6: colorType = PieceType.COLORLESS; i = 15; break;
			}
			
			for(int j = 0; j < 8; j++) {
				final Entity entity = Entity.create("part");
				
				if(colorType == PieceType.RED) {
					entity.sprite.setImage(Assets.get("gfx/stars/fragments/red/fragment" + j));
				}
				else if(colorType == PieceType.ORANGE) {
					entity.sprite.setImage(Assets.get("gfx/stars/fragments/orange/fragment" + j));
				}
				else if(colorType == PieceType.YELLOW) {
					entity.sprite.setImage(Assets.get("gfx/stars/fragments/yellow/fragment" + j));
				}
				else if(colorType == PieceType.GREEN) {
					entity.sprite.setImage(Assets.get("gfx/stars/fragments/green/fragment" + j));
				}
				else if(colorType == PieceType.BLUE) {
					entity.sprite.setImage(Assets.get("gfx/stars/fragments/blue/fragment" + j));
				}
				else if(colorType == PieceType.VIOLET) {
					entity.sprite.setImage(Assets.get("gfx/stars/fragments/violet/fragment" + j));
				}
				else if(colorType == PieceType.COLORLESS) {
					entity.sprite.setImage(Assets.get("gfx/stars/fragments/gray/fragment" + j));
				}
				entity.sprite.state.restart();
				entity.sprite.state.looping = true;
				
				if(j < 7) {
					if(colorType == PieceType.RED) {
						entity.tint.set(1.0f, 0.8f, 0.8f, 1.0f);
					}
					if(colorType == PieceType.ORANGE) {
						entity.tint.set(0.9f, 0.9f, 0.6f, 1.0f);
					}
					if(colorType == PieceType.YELLOW) {
						entity.tint.set(1.0f, 1.0f, 0.6f, 1.0f);
					}
					if(colorType == PieceType.GREEN) {
						entity.tint.set(0.7f, 0.8f, 0.6f, 1.0f);
					}
					if(colorType == PieceType.BLUE) {
						entity.tint.set(0.8f, 0.8f, 0.9f, 1.0f);
					}
					if(colorType == PieceType.VIOLET) {
						entity.tint.set(0.9f, 0.7f, 0.9f, 1.0f);
					}
				}
				else { /* it's the large fragment */
					entity.scale.set(4.0f, 4.0f);
				}
				
				entity.visible = true;
				entity.collidable = false;
				entity.persistent = true;
				fragments.add(entity);
			}
		}
	}
	
	/**
	 * The current image key is saved before clear because clear removes the named images. After
	 * the seven keys are registered again for the chosen skin, the saved key restores the same
	 * colour.
	 */
	public final void updateSkin(final boolean colorblind_mode, final boolean smile_mode) {
		final String name = sprite.state.currentName;
		sprite.clear();
		
		if(colorblind_mode == false) {
			if(smile_mode == false) {
				sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_red"));
				sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_orange"));
				sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_yellow"));
				sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_green"));
				sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_blue"));
				sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_violet"));
				sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_colorless"));
			}
			else {
				sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/sm/red"));
				sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/sm/orange"));
				sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/sm/yellow"));
				sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/sm/green"));
				sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/sm/blue"));
				sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/sm/violet"));
				sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/sm/colorless"));
			}
		}
		else {
			sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_red_cb"));
			sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_orange_cb"));
			sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_yellow_cb"));
			sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_green_cb"));
			sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_blue_cb"));
			sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_violet_cb"));
			sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_colorless_cb"));
		}
		
		// Works because every skin uses the same key names, so a key saved from the old skin is
		// valid in the new one.
		sprite.setImage(name);
		
		if(shine != null) {
			shine.sprite.clear();
			
			if(colorblind_mode == false) {
				if(smile_mode == false) {
					shine.sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_red_shine"));
					shine.sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_orange_shine"));
					shine.sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_yellow_shine"));
					shine.sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_green_shine"));
					shine.sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_blue_shine"));
					shine.sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_violet_shine"));
					shine.sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_alpha"));
				}
				else {
					shine.sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/sm/shine"));
					shine.sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/sm/shine"));
					shine.sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/sm/shine"));
					shine.sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/sm/shine"));
					shine.sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/sm/shine"));
					shine.sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/sm/shine"));
					shine.sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/sm/shine"));
				}
			}
			else {
				shine.sprite.setImage("gfx/stars/star_red", Assets.get("gfx/stars/star_alpha"));
				shine.sprite.setImage("gfx/stars/star_orange", Assets.get("gfx/stars/star_alpha"));
				shine.sprite.setImage("gfx/stars/star_yellow", Assets.get("gfx/stars/star_alpha"));
				shine.sprite.setImage("gfx/stars/star_green", Assets.get("gfx/stars/star_alpha"));
				shine.sprite.setImage("gfx/stars/star_blue", Assets.get("gfx/stars/star_alpha"));
				shine.sprite.setImage("gfx/stars/star_violet", Assets.get("gfx/stars/star_alpha"));
				shine.sprite.setImage("gfx/stars/star_colorless", Assets.get("gfx/stars/star_alpha"));
			}
			
			// Taken from the star's restored key, which keeps the shine's colour in step with the
			// star.
			shine.sprite.setImage(this.sprite.state.currentName);
		}
	}
	
	/**
	 * Reloads the skin from the current colourblind and smile settings.
	 */
	@Override
	public final void refreshSprite() {
		updateSkin(Core.settings.getString("colorblind_mode").equals("True"), Core.settings.getString("smile_mode").equals("True"));
	}
	
	private final boolean isReady() {
		return ready;
	}
	
	/**
	 * Switches colour at once, with no flash and no change to ready. Only values from violet to
	 * red, plus colorless, are accepted; any other value is ignored without error. onEvent calls
	 * it when the flash sends change_to_color_instantly.
	 */
	public final void setColor(final PieceType newType) {
		if(newType.getValue() > PieceType.RED.getValue() || newType.getValue() < PieceType.VIOLET.getValue()) {
			if(newType != PieceType.COLORLESS) {
				return;
			}
		}
		
		type = newType;
		
		switch(type) {
			case VIOLET: sprite.setImage("gfx/stars/star_violet"); break;
			case BLUE: sprite.setImage("gfx/stars/star_blue"); break;
			case GREEN: sprite.setImage("gfx/stars/star_green"); break;
			case YELLOW: sprite.setImage("gfx/stars/star_yellow"); break;
			case ORANGE: sprite.setImage("gfx/stars/star_orange"); break;
			case RED: sprite.setImage("gfx/stars/star_red"); break;
			case COLORLESS: sprite.setImage("gfx/stars/star_colorless"); break;
		}
		
		if(shine != null) {
			shine.sprite.setImage(this.sprite.state.currentName);
		}
	}
	
	/**
	 * Adds a white flash child that fades in over the star, changes the star to the colour already
	 * stored in type, then fades out and removes itself. Callers must set type before calling
	 * this, because both the second image and the change event read it. Meanwhile the star's
	 * sprite still shows the old colour.
	 */
	private void addFlash() {
		final Entity flash = Entity.create("flash");
		
		if(Core.settings.get("smile_mode").equals("False")) {
			if(Core.settings.get("colorblind_mode").equals("False") == true) {
				// The sprite still shows the old colour here, so in the normal skin the first
				// image is the white version of the old colour, and the image named second is the
				// white version of the new one.
				if(sprite.state.currentName.equals("gfx/stars/star_colorless") == false) {
					flash.sprite.setImage(Assets.get(sprite.state.currentName + "_white"));
				}
				else {
					flash.sprite.setImage(Assets.get("gfx/stars/star_white"));
				}
				
				if(type != PieceType.COLORLESS) {
					flash.sprite.setImage("second", Assets.get("gfx/stars/star_" + type.toString().toLowerCase() + "_white")); /* for fading back in to item */
				}
				else {
					flash.sprite.setImage("second", Assets.get("gfx/stars/star_white")); /* for fading back in to item */
				}
			}
			else {
				flash.sprite.setImage(Assets.get("gfx/stars/star_white"));
				flash.sprite.setImage("second", Assets.get("gfx/stars/star_white")); /* for fading back in to item */
			}
		}
		else {
			// The smile skin sets only one flash image and registers no second image.
			flash.sprite.setImage(Assets.get("gfx/stars/sm/shine"));
		}
		
		// The z of 10 puts the flash between the star and its shine.
		flash.position.set(0.0f, 0.0f, 10.0f);
		flash.tint.set(1.0f, 1.0f, 1.0f, 0.0f);
		// Starts from alpha 0 and goes to full white over 0.75, which hides the colour swap.
		flash.tint.tweenTo(1.0f, 1.0f, 1.0f, 1.0f, 0.75f, Easing.EASEOUT);
		
		/* fade to color and then fade out and kill */
		final Action fadeout = new Action("fadeout", new Event(flash, EventType.GAME, "reached_target_color"), new Event[] {new Event(flash, EventType.GAME, "color.tweenTo", new Object[] {1.0f, 1.0f, 1.0f, 0.0f, 0.75f, Easing.CONSTANT}), new Event(flash, EventType.GAME, "change_to_color_instantly", type), new Event(flash, EventType.GAME, "show_sprite", "second"), new Event(flash, EventType.GAME, "enable_trigger", "kill") }, Scope.LOCAL);
		
		// When the fade-in reaches its target, this action starts the fade-out, tells the star to
		// take the new type, shows the second image, and turns on the kill action.
		fadeout.consumeMode = ConsumeMode.CATCH;
		fadeout.endMode = ActionEnd.TOGGLE;
		flash.addAction(fadeout);
		
		final Action kill = new Action("kill", new Event(flash, EventType.GAME, "reached_target_color"), new Event[] {new Event(flash, EventType.GAME, "done_changing_color"), new Event(flash, EventType.GAME, "kill")}, Scope.LOCAL);
		
		// Kill starts disabled and only fadeout turns it on. So the first reached_target_color
		// (alpha 1) runs fadeout, and only a later one (alpha 0) sends done_changing_color and
		// removes the flash.
		kill.enabled = false;
		flash.addAction(kill);
		
		addEntity(flash);
	}
	
	/**
	 * Animated recolour. Colorless and values outside violet to red are rejected; use
	 * fadeToColorless for colorless. Example: a green star given RED sets type to RED and ready to
	 * false; the sprite stays green until the flash reaches full white.
	 */
	public final void changeColorTo(final PieceType newType) {
		if(newType == PieceType.COLORLESS) {
			return;
		}
		else if(newType.getValue() > PieceType.RED.getValue() || newType.getValue() < PieceType.VIOLET.getValue()) {
			return;
		}
		
		colorState = ColorState.CHANGING_COLOR;
		type = newType;
		ready = false;
		addFlash();
		
		return;
	}
	
	/**
	 * Moves one step toward red using next(). A red or colorless star is left as it is, and no
	 * flash is created.
	 */
	public final void shiftColorDown() {
		if(type == PieceType.COLORLESS) {
			return;
		}
		
		if(type.getValue() < PieceType.RED.getValue()) {
			colorState = ColorState.CHANGING_COLOR;
			type = type.next();
			ready = false;
			addFlash();
		}
	}
	
	/**
	 * Moves one step toward violet using previous(). A violet or colorless star is left as it is,
	 * and no flash is created.
	 */
	public final void shiftColorUp() {
		if(type == PieceType.COLORLESS) {
			return;
		}
		
		if(type.getValue() > PieceType.VIOLET.getValue()) {
			colorState = ColorState.CHANGING_COLOR;
			type = type.previous();
			ready = false;
			addFlash();
		}
	}
	
	/**
	 * Unlike changeColorTo, this skips every check. Even a star that is already colorless plays
	 * the flash again.
	 */
	public final void fadeToColorless() {
		colorState = ColorState.CHANGING_COLOR;
		type = PieceType.COLORLESS;
		ready = false;
		addFlash();
	}
	
	@Override
	public final boolean isIdle() {
		// A star that is mid colour change, or that is in a sliding state other than
		// SLIDE_REACTABLE, is never idle, whatever the base class says.
		if(ready && (colorState == ColorState.NORMAL || colorState == ColorState.SLIDE_REACTABLE)) {
			if(super.isIdle()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sends three particles from the star to this colour's slot in the special bar, with slots
	 * numbered violet 0 through red 5. Nothing is sent for colorless or when the slot is already
	 * full. Only the first particle carries power, so one call adds the given power to the bar
	 * once.
	 */
	public final void emitBeam(float power) {
		final SpecialBar bar = SpecialBar.getInstance();
		Assets beam_part = null;
		float[] target = null;
		
		if(type == PieceType.RED) { /* red */
			if(bar.isFull(5)) {
				return;
			}
			
			beam_part = Assets.get("gfx/special/beam/red/beam_particle");
			target = bar.getHighlightPosition(5);
		}
		else if(type == PieceType.ORANGE) { /* orange */
			if(bar.isFull(4)) {
				return;
			}
			
			beam_part = Assets.get("gfx/special/beam/orange/beam_particle");
			target = bar.getHighlightPosition(4);
		}
		else if(type == PieceType.YELLOW) {
			if(bar.isFull(3)) {
				return;
			}
			
			beam_part = Assets.get("gfx/special/beam/yellow/beam_particle");
			target = bar.getHighlightPosition(3);
		}
		else if(type == PieceType.GREEN) {
			if(bar.isFull(2)) {
				return;
			}
			
			beam_part = Assets.get("gfx/special/beam/green/beam_particle");
			target = bar.getHighlightPosition(2);
		}
		else if(type == PieceType.BLUE) {
			if(bar.isFull(1)) {
				return;
			}
			
			beam_part = Assets.get("gfx/special/beam/blue/beam_particle");
			target = bar.getHighlightPosition(1);
		}
		else if(type == PieceType.VIOLET) {
			if(bar.isFull(0)) {
				return;
			}
			
			beam_part = Assets.get("gfx/special/beam/violet/beam_particle");
			target = bar.getHighlightPosition(0);
		}
		else { /* colorless */
			return;
		}
		
		final float[] source = this.position.getPosition();
		final float z = bar.position.getZ() + 1.0f;
		
		for(int i = 0; i < 3; i++) {
			if(i > 0) {
				// The second and third particles are for show only; their add_energy events carry
				// 0.
				power = 0.0f;
			}
			
			/* create beam particle from star to bar */
			Entity part = Entity.create("part");
			
			part.sprite.setImage(beam_part);
			part.position.set(source[0], source[1], z);
			
			part.scale.set(0.75f, 0.75f);
			
			part.visible = true;
			part.collidable = false;
			Core.currentEntities.add(part);
			
			// The curve's control point lies behind the star, half the star-to-bar distance away,
			// plus a random offset scaled by 450 on each axis. Example: source (100, 500) and
			// target (900, 100) give a control point of (-300, 700) before the offset, so the
			// particle first swings away from the bar.
			float[] control = {source[0] - (target[0] - source[0]) * 0.5f + Geometry.randomFloat() * 450.0f, source[1] - (target[1] - source[1]) * 0.5f + Geometry.randomFloat() * 450.0f};
			Collision path = new Collision(source, target, control, target, 120);
			Keyframes keys = new Keyframes();
			
			for(Direction point : path.points) {
				// Every point on the curve becomes a position keyframe at the bar's depth plus
				// one.
				keys.add(new Keyframe(new float[] {point.getX(), point.getY(), z} ));
			}
			
			// Flight takes 0.7 to 0.9 time units, and the particle shrinks from 0.75 to 0.25 scale
			// on the way.
			float flightTime = 0.7f + (float)Math.random() * 0.20f;
			part.position.moveAlong(keys, flightTime, Easing.EASEIN);
			part.scale.tweenTo(0.25f, 0.25f, flightTime, Easing.EASEIN);
			
			float scaleTo = 1.25f + (float)Math.random() * 0.10f;
			
			// When the shrink ends on arrival, the particle grows to between 1.25 and 1.35 while
			// fading to alpha 0, and the disabled kill action is turned on.
			Action action = new Action("expand", new Event(part, EventType.GAME, "reached_target_scale"), new Event[] {new Event(part, EventType.GAME, "scale.tweenTo", new Object[] {scaleTo, scaleTo, 0.25f, Easing.HERMITE}), new Event(part, EventType.GAME, "color.tweenTo", new Object[] {1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT}), new Event(part, EventType.GAME, "enable_trigger", "kill")}, Scope.LOCAL);
			
			part.addAction(action);
			part.getAction("expand").endMode = ActionEnd.TOGGLE;
			
			// Runs only after the fade started by expand reaches alpha 0. It sends add_energy to
			// the bar with this colour's value and the particle's power, then removes the
			// particle.
			action = new Action("kill", new Event(part, EventType.GAME, "reached_target_color"), new Event[] {new Event(SpecialBar.getInstance(), EventType.GAME, "add_energy", new Object[] {type.getValue(), power}), new Event(part, EventType.GAME, "kill")}, Scope.TARGET);
			
			part.addAction(action);
			part.getAction("kill").enabled = false;
			
			// In tutorial levels outside endless mode, each particle also listens for a global
			// tutorial_kill so the tutorial can clear beams that are still in flight.
			if(GameState.mode != GameMode.ENDLESS) {
				if(GameState.levelSet.category == Category.TUTORIAL) {
					part.addAction(new Action("tutorial_kill", new Event(null, EventType.GAME, "tutorial_kill"), new Event(part, EventType.GAME, "kill"), Scope.LOCAL));
					Event.register(part, EventType.GAME);
				}
			}
		}
	}
	
	@Override
	public final void reset() {
		// One of the two glass sounds is picked at random only when no glass sound is loaded yet;
		// after that, the same one is kept.
		if(Sound.isLoaded("glass") == false) {
			if(Geometry.randomBoolean()) {
				Sound.register(Sound.load("glass", Assets.get("snd/sfx/glass1")));
			}
			else {
				Sound.register(Sound.load("glass", Assets.get("snd/sfx/glass2")));
			}
		}
		
		Sound.register(Sound.load("star_shatter", Assets.get("snd/sfx/star_shatter")));
		
		/* endless mode */
		if(GameState.mode == GameMode.ENDLESS) {
			ParboxPanel panel = ParboxPanel.getInstance();
			/* add bonus points based on chain length */
			float multiplier = Move.chainLength();
			
			if(multiplier > 9.0f) {
				multiplier = 9.0f;
			}
			
			int gained_points = (int)(50.0f * multiplier);
			
			panel.scoreMeter.setTargetValue(panel.scoreMeter.getTargetValue() + gained_points);
			
			/* set panic & atb values */
			// A match gains time, except while the panic meter has overflowed (its tint not green,
			// see ParboxPanel): then it empties the panic meter instead, as the Endless tutorial says.
			if(panel.panicMeter.tint.green == 1.0f) {
				// With a chain of 3, the time meter gains 0.4 * 3 = 1.2.
				panel.timeMeter.setValue(panel.timeMeter.getValue() + 0.40f * multiplier);
			}
			else {
				panel.panicMeter.setValue(panel.panicMeter.getValue() - 1.00f * multiplier);
			}
			
			ParboxPanel.getInstance().panicFillRate = 0.7f;
			
			if(type != PieceType.COLORLESS) {
				// Beam power grows with the chain; a chain of 3 gives 0.015 * 3 = 0.045.
				emitBeam(0.015f * multiplier);
			}
		}
		
		int fragment_count = 20;
		
		if(Core.settings.get("particle_amount").equals("low")) {
			fragment_count = 10;
		}
		
		final float[] position = this.position.getPosition();
		final float sx = position[0];
		final float sy = position[1];
		
		// The group start must match the template order. This requires type.getValue() to run from
		// 0 for violet up to 5 for red, with colorless mapped to group 6.
		int star_type = 6 * 8;
		
		if(type != PieceType.COLORLESS) {
			star_type = type.getValue() * 8;
		}
		else {
			star_type = 6 * 8;
		}
		
		// Holds every fragment except the last one, which is not stored here because it carries
		// the timer that removes them all.
		Entity[] array = new Entity[fragment_count - 1];
		
		for(int i = 0; i < fragment_count; i++) {
			// Indices 0 to 7 are used in order, and positions 8 and 9 of each ten reuse the large
			// fragment 7. With 20 fragments, indices 7, 8, 9, 17, 18 and 19 all use fragment 7. In
			// both counts, the last fragment is a large one.
			int n = i % 10;
			
			if(n > 7) {
				n = 7;
			}
			
			final Entity entity = (Entity)fragments.get(star_type + n);
			// Each fragment is a copy, so the shared template is never moved or removed.
			final Entity new_entity = (Entity)entity.copy();
			
			if(n == 7) {/* the last particle - it is an explosion sprite */
				// A random frame keeps large fragments from the same shatter looking different.
				new_entity.sprite.state.setFrame(Geometry.randomInt(0, 11));
			}
			
			new_entity.position.set(sx, sy, 32.0f);
			
			final float vx = Geometry.randomFloat() * 250.0f;
			// Horizontal speed is a random value scaled by 250. Vertical speed runs from -250 to
			// -750, so fragments burst in one direction on y, and velocity is limited to 2000.
			final float vy = -250.0f - (float)Math.random() * 500.0f;
			final float va = Geometry.randomFloat() * 100.0f;
			
			new_entity.position.velocity.set(vx, vy);
			new_entity.position.velocity.setLimits(0.0f, 2000.0f);
			new_entity.rotation.velocity.set(va);
			Core.currentEntities.add(new_entity);
			
			if(i == fragment_count - 1) {
				// The life value starts at 2.5 and falls by 1 per time unit, so after about 2.5
				// units this fragment removes all fragment_count fragments: the earlier ones
				// stored in array, plus itself.
				final TweenValue tween = new TweenValue("life", 2.5f, Curve.linear(0.0f, 2.5f));
				
				tween.setDelta(-1.0f);
				new_entity.addValue(tween);
				
				Event[] events = new Event[fragment_count];
				
				for(int j = 0; j < fragment_count - 1; j++) {
					events[j] = new Event(array[j], EventType.GAME, "kill");
				}
				
				events[fragment_count - 1] = new Event(new_entity, EventType.GAME, "kill");
				
				final Action kill = new Action("kill", new Event(new_entity, EventType.GAME, "life_minimum_value_reached"), events, Scope.TARGET);
				
				new_entity.addAction(kill);
			}
			else {
				array[i] = new_entity;
			}
		}
	}
	
	@Override
	protected final void playThudSound() {
		// A star that finishes landing while in SLIDE_REACTING is removed from the board at its
		// current cell.
		if(colorState == ColorState.SLIDE_REACTING) {
			final Board board = Board.getInstance();
			
			board.removeTile(column, row);
		}
		
		// CHANGING_COLOR is left as it is so the flash's done_changing_color can clear it; every
		// other state returns to NORMAL on landing.
		if(colorState == ColorState.CHANGING_COLOR) {
			
		}
		else {
			colorState = ColorState.NORMAL;
		}
		
		super.playThudSound();
	}
	
	@Override
	public final void onEvent(Event event) {
		// Only GUI events that come from this star are handled here.
		if(event.type == EventType.GUI && event.source == this) { /* see if the item was interacted with */
			event.setQueued();
			
			if(event.message.equals("mousedown")) {
				
			}
			else if(event.message.equals("mouseup")) {
				colorState = ColorState.NORMAL;
			}
			else if(event.message.equals("rollover")) {
				// The shine pulse does not start while the star is falling.
				if(shine != null && state != FallState.FALLING) {
					shine.tint.tween.interpolator = Interpolator.REVERSE;
					shine.tint.tween.play();
				}
			}
			else if(event.message.equals("rollout")) {
				if(shine != null) {
					// Rollout only changes the interpolator back from REVERSE; it does not stop or
					// reset the tween here.
					shine.tint.tween.interpolator = Interpolator.NONE;
				}
			}
			
			if(event.message.equals("mousedown_middle")) {
				
			}
			
			if(event.message.equals("mousedown_right")) {
				// Right-clicks are stopped here, but the event still reaches super.onEvent below.
				event.stop();
			}
		}
		
		if(event.type == EventType.GAME) {
			// Sent by the flash's kill action. It ends the colour change, but leaves a colorState
			// that is no longer CHANGING_COLOR as it is.
			if(event.message.equals("done_changing_color")) {
				ready = true;
				
				if(colorState == ColorState.CHANGING_COLOR) {
					colorState = ColorState.NORMAL;
				}
				
				event.stop();
			}
			else if(event.message.equals("change_to_color_instantly")) {
				// The data is the type that was stored when the flash was created, so the sprite
				// and shine switch at the moment the flash is fully white.
				setColor((PieceType) event.data);
				
				event.stop();
			}
		}
		
		// The base class gets every event, even ones stopped above.
		super.onEvent(event);
	}
}
