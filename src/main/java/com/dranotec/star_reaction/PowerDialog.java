/*
 * A panel for a special power that shows an icon, a fitted name and description, and Cancel and
 * Activate buttons. Behind it sit four decorative gears and two spark emitters. The constructor
 * builds all children and then runs onAdded, which leaves the dialog hidden, inactive and
 * registered for GUI events. activate and deactivate switch the buttons' CButton components and
 * set the activated flag. onEvent uses that flag to decide whether a finished slide hides the
 * dialog, and sends button presses to SpecialBar. Each update turns the gears' rotation change
 * since the last frame into a spark spawn rate.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.HAlign;
import com.dranotec.core.TextElement;
import com.dranotec.core.VAlign;

public final class PowerDialog extends Entity {
	private Entity background;
	
	private Entity icon;
	
	private TextElement nameText;
	private TextElement descriptionText;
	private TextElement extraText;
	
	private StateButton activateButton;
	private StateButton cancelButton;
	
	private Entity gear;
	private Entity gearMirror;
	private Entity gearChild;
	private Entity gearChildMirror;
	
	private GunGearSparks sparksLeft;
	private GunGearSparks sparksRight;
	private float lastGearAngle;
	
	private boolean activated;
	
	private boolean extraFlag;
	
	public PowerDialog() {
		super("power_dialog");
		
		// The background sits at z -1, behind the other children. Its sprite size becomes the
		// dialog size.
		background = create("bg");
		background.sprite.setImage(Assets.get("gfx/ui/power_dialog_bg"));
		background.position.set(0, 0, -1);
		background.addComponent(Flare.create());
		
		addChild(background);
		// This must come before the layout below, which places children relative to the centre
		// using getWidth and getHeight.
		setSize(background.sprite.getWidth(), background.sprite.getHeight());
		
		// gun gears -------------------------------------------------------------------------------------------------
		
		lastGearAngle = 0;
		
		// left gear
		gear = create("gear1");
		gear.sprite.setImage(Assets.get("gfx/ui/gun/gun_gear"));
		gear.color.set(0.25f, 0.25f, 0.25f, 1);
		gear.position.set(325, -140, -2);
		
		addChild(gear);
		
		gearMirror = (Entity) gear.copy();
		// The copy keeps the gear's image and tint. Negating Y mirrors it to (325, 140).
		gearMirror.position.set(gearMirror.position.getX(), -gearMirror.position.getY(), gearMirror.position.getZ());
		
		addChild(gearMirror);
		
		gearChild = (Entity) gear.copy();
		// The child gear lands at (465, -170), and its mirror at (465, 170).
		gearChild.position.add(140, -30);
		
		addChild(gearChild);
		
		gearChildMirror = (Entity) gearChild.copy();
		gearChildMirror.position.set(gearChildMirror.position.getX(), -gearChildMirror.position.getY(), gearChildMirror.position.getZ());
		
		addChild(gearChildMirror);
		
		Entity sparksObject = create("sparks_obj");
		sparksObject.position.set(0, 0, -0.5f);
		
		addChild(sparksObject);
		
		// The angles are converted from degrees to radians. The left emitter sits midway between
		// the gear and its child: ((325+465)/2, (-140-170)/2) = (395, -155).
		sparksLeft = new GunGearSparks(120 * (float) Math.PI / 180);
		sparksLeft.position.set((gear.position.getX() + gearChild.position.getX())/2, (gear.position.getY() + gearChild.position.getY())/2, -2);
		
		addChild(sparksLeft);
		
		sparksRight = new GunGearSparks(-120 * (float) Math.PI / 180);
		// This is the same midpoint calculation for the mirrored pair, giving (395, 155).
		sparksRight.position.set((gearMirror.position.getX() + gearChildMirror.position.getX())/2, (gearMirror.position.getY() + gearChildMirror.position.getY())/2, -2);
		
		addChild(sparksRight);
		
		sparksLeft.attachTo(sparksLeft);
		sparksRight.attachTo(sparksRight);
		
		// icon ------------------------------------------------------------------------------------------------------
		
		icon = create("icon");
		// These offsets are measured from the top-left corner of the background.
		icon.position.set(-(getWidth()/2) + 72 + 59, -(getHeight()/2) + 72 + 57);
		
		addChild(icon);
		
		// text ------------------------------------------------------------------------------------------------------
		
		nameText = new TextElement("power_name_text", Assets.get("fnt/xolonium"));
		nameText.setAlignment(HAlign.CENTER, VAlign.CENTER);
		// The name shares the icon's Y so the two line up on one row.
		nameText.position.set(-(getWidth()/2) + 552.5f, icon.position.getY());
		nameText.scale.set(0.75f, 0.75f);
		
		addChild(nameText);
		
		descriptionText = new TextElement("power_description_text", Assets.get("fnt/xolonium"));
		descriptionText.setAlignment(HAlign.CENTER, VAlign.CENTER);
		descriptionText.position.set(-(getWidth()/2) + 475, -(getHeight()/2) + 333);
		descriptionText.scale.set(0.5f, 0.5f);
		descriptionText.lineSpacing += 20;
		
		addChild(descriptionText);
		
		// buttons ---------------------------------------------------------------------------------------------------
		
		cancelButton = new StateButton("cancel_btn");
		cancelButton.load(Assets.get("dat/button"));
		cancelButton.position.set(-(getWidth()/2) + cancelButton.getWidth()/2 + 40, getHeight()/2 - cancelButton.getHeight()/2 - 35);
		
		ButtonStyle cancel_style = new ButtonStyle("default", (Color) Palette.purpleAccent.copy(),
				"Cancel", "snd/sfx/on", "snd/sfx/off"); 
		
		cancelButton.addState(cancel_style);
		
		cancelButton.enabled = false;
		
		addChild(cancelButton);
		
		activateButton = new StateButton("activate_btn");
		activateButton.load(Assets.get("dat/button"));
		// The Activate button sits on the same row as Cancel, 490 units to its right.
		activateButton.position.set(cancelButton.position.getX() + 490, cancelButton.position.getY());
		
		ButtonStyle activate_style = new ButtonStyle("default", (Color) Palette.tealAccent.copy(),
				"Activate", "snd/sfx/on", "snd/sfx/off"); 
		
		// The state keys "default", "locked" and "tutorial_locked" are the strings that
		// lockActivateButton and unlockActivateButton select and test.
		ButtonStyle activate_locked_style = new ButtonStyle("locked", (Color) Palette.charcoal.copy(),
				"No targets!", null, null);
		
		ButtonStyle tut_activate_locked_style = new ButtonStyle("tutorial_locked", (Color) Palette.charcoal.copy(),
				"Activate", null, null);
		
		activateButton.addState(activate_style);
		activateButton.addState(activate_locked_style);
		activateButton.addState(tut_activate_locked_style);
		
		activateButton.enabled = false;
		
		addChild(activateButton);
		
		activated = false;
		
		// The engine has no hook that runs when a child is added, so the setup runs here, before
		// the owner adds and shows the dialog.
		onAdded();
	}
	
	/**
	 * Resets the dialog to its idle state: deactivate switches off both button components and
	 * clears the flag, and the dialog is hidden. Registering for GUI events is what delivers
	 * button presses to onEvent. A removed dialog is left alone.
	 */
	public void onAdded() {
		if (removed) { return; }
		
		deactivate();
		
		active = false;
		visible = false;
		
		Event.register(this, EventType.GUI);
	}
	
	public void setIcon(String imgPath) {
		icon.sprite.clear();
		icon.sprite.setImage(Assets.get(imgPath));
	}
	
	public void setPowerName(String name) {
		// The scale is reset first, so each name starts from 0.75 rather than from the previous
		// name's shrunken size.
		nameText.scale.set(0.75f, 0.75f);
		nameText.setText(name);
		
		float max = 594;
		
		// Shrinks in steps of 0.01 until the width fits 594. This relies on getWidth reflecting
		// the current scale.
		while (nameText.getWidth() > max) {
			nameText.scale.add(-0.01f, -0.01f);
		}
	}
	
	// will not insert new lines
	// checks for max (and continually scales down)
	public void setDescription(String description) {
		descriptionText.scale.set(0.5f, 0.5f);
		// The description is fitted to height 128 first. The width pass then continues from
		// whatever scale the height pass left.
		descriptionText.setText(description);
		
		float max = 128;
		while (descriptionText.getHeight() > max) {
			descriptionText.scale.add(-0.01f, -0.01f);
		}
		
		max = 850;
		while (descriptionText.getWidth() > max) {
			descriptionText.scale.add(-0.01f, -0.01f);
		}
	}
	
	public void lockActivateButton() {
		// Outside a tutorial the locked label reads "No targets!". Inside one it keeps the
		// "Activate" label, but in charcoal.
		if (Board.getInstance().activeTutorial == null) {
			activateButton.selectState("locked");
		} else {
			activateButton.selectState("tutorial_locked");
		}
		
		((Flare) activateButton.getComponent("CButton")).disable();
	}
	
	public void unlockActivateButton() {
		// Both locked keys contain "locked", so either one returns to "default". This only changes
		// the state; the component is re-enabled in activate.
		if (activateButton.getCurrentState().key.indexOf("locked") != -1) {
			activateButton.selectState("default");
		}
	}
	
	public void activate() {
		activated = true;
		
		// During a tutorial the Cancel component is not enabled, and the charcoal colour shows it
		// as unavailable.
		if (Board.getInstance().activeTutorial == null) {
			((Flare) cancelButton.getComponent("CButton")).enable();
			cancelButton.applyColor((Color) Palette.purpleAccent.copy());
		} else {
			cancelButton.applyColor((Color) Palette.charcoal.copy());
		}
		
		((Flare) activateButton.getComponent("CButton")).enable();
	}
	
	public void deactivate() {
		// Clearing the flag means the next reached_target_location event hides the dialog.
		activated = false;
		
		((Flare) cancelButton.getComponent("CButton")).disable();
		((Flare) activateButton.getComponent("CButton")).disable();
	}
	
	public boolean isActivated() { return activated; }
	
	public void animateGears(float time) {
		// Each call tweens the rotation by ±3 from the current angle over 1.9 with exponential
		// ease-out. Mirrored gears and child gears turn opposite to their partners, as meshing
		// gears would.
		gear.rotation.animateFromCurrent(3, 1.9f, Easing.EXPOOUT);
		gearMirror.rotation.animateFromCurrent(-3, 1.9f, Easing.EXPOOUT);
		
		gearChild.rotation.animateFromCurrent(-3, 1.9f, Easing.EXPOOUT);
		gearChildMirror.rotation.animateFromCurrent(3, 1.9f, Easing.EXPOOUT);
	}
	
	@Override
	public void onEvent(Event e) {
		// A press on Cancel resets the special bar, and a press on Activate uses the power.
		// Neither stops the event, so both still reach super.onEvent.
		if (e.source == cancelButton) {
			if (e.message.equals("press")) {
				SpecialBar.getInstance().reset();
			}
		} else if (e.source == activateButton) {
			if (e.message.equals("press")) {
				SpecialBar.getInstance().usePower();
			}
		} else if (e.source == this && !activated &&
				e.message.equals("reached_target_location")) {
			active = false;
			visible = false;
			// Slid away under the special bar, the dialog is no longer drawn either.
			hidden = true;
			
			e.stop();
		}
		
		if (!e.isStopped()) { super.onEvent(e); }
	}
	
	@Override
	public void update(float time) {
		// lastGearAngle holds the previous frame's angle, so this is the per-frame change in
		// rotation. Only the first gear is sampled, because all four tween by the same amount.
		float modifiedGearSpeedDelta = gear.rotation.getAngle() - lastGearAngle;
		lastGearAngle = gear.rotation.getAngle();
		
		float strength = 4.5f;
		
		// Example: a raw change of 0.005 becomes 0.0225, and 0.0225 * 250 gives 5 particles. The
		// cap keeps fast turns at 10.
		modifiedGearSpeedDelta *= strength;
		
		int numParticles = (int) ((Math.abs(modifiedGearSpeedDelta) * 250));
		if (numParticles > 10) { numParticles = 10; }
		
		if (!Core.settings.getString("particle_amount").equals("low")) {
			sparksLeft.setSpawnRate(numParticles);
			sparksRight.setSpawnRate(numParticles);
			
			// The threshold applies to the scaled value, so the raw per-frame change must exceed
			// about 0.0022 before sparks appear.
			if (Math.abs(modifiedGearSpeedDelta) > 0.01f) {
				sparksLeft.startEmitting();
				sparksRight.startEmitting();
			} else {
				sparksLeft.stopEmitting();
				sparksRight.stopEmitting();
			}
		} else {
			sparksLeft.stopEmitting();
			sparksRight.stopEmitting();
		}
		
		super.update(time);
	}
}
