/*
 * Shows the gameplay toggles of the settings dialog and writes each toggle to Core.settings as the
 * text True or False. onActivate reads the saved values into the layout's four buttons and builds
 * a fifth smile-mode button with a copied label one row below the instructions row. It also
 * records the colorblind, hints and smile values seen on opening. onEvent writes each press back
 * and, for colorblind, hints and smile, sets a changed flag on the parent SettingsScreen when the
 * new value differs from the one seen on opening. A press on colorblind or smile switches the
 * other off if it is on.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TextElement;

public final class SettingsGameplayScreen extends Entity {

	private StateButton colorblindButton;
	private StateButton hintsButton;
	private StateButton toastsButton;
	private StateButton instructionsButton;
	private StateButton okButton;

	/**
	 * Values read on opening, compared against the toggle state to tell whether a change must be
	 * reported.
	 */
	private boolean colorblindOn;
	private boolean hintsOn;
	private boolean smileOn;

	// Cast a loosely-written data file to a proper SettingsGameplayScreen object
	public static SettingsGameplayScreen fromData(String data) {
		// Same key-line format and header handling as SettingsAudioScreen.fromData: a wrong header
		// posts a data_cast_fail event, yet the object is still built and returned.
		SettingsGameplayScreen ret = null;
		DataReader reader = new DataReader(data);

		if (reader.readHeader().equals("<SettingsGameplay>") == false) {
			ErrorReport err = ErrorReport.fromKey("data_cast_fail");
			err.addDetail(reader.readHeader() + " =/= <SettingsGameplay>");
			Event.post(null, EventType.ERROR, "data_cast_fail", err);
		}

		ret = new SettingsGameplayScreen("obj");
		while (reader.hasNext() == true) {
			String line = reader.next();
			if (line.equals("base") == true) {
				Entity.deserializeInto(reader.next(), ret);
			} else if (line.equals("deserialize_action") == true) {
				ret.deserializeAction("<SettingsGameplay>", reader.next());
			}
		}

		return ret;
	}

	// Parse SettingsGameplayScreen data into a new object; the passed object is not used
	private static SettingsGameplayScreen parseInto(String data, SettingsGameplayScreen dst) {
		DataReader reader = new DataReader(data);
		if (reader.readHeader().equals("<SettingsGameplay>") == false) {
			ErrorReport err = ErrorReport.fromKey("data_cast_fail");
			err.addDetail(reader.readHeader() + " =/= <SettingsGameplay>");
			Event.post(null, EventType.ERROR, "data_cast_fail", err);
		}
		SettingsGameplayScreen ret = new SettingsGameplayScreen("obj");
		while (reader.hasNext() == true) {
			String line = reader.next();
			if (line.equals("base") == true) {
				Entity.deserializeInto(reader.next(), ret);
			} else if (line.equals("deserialize_action") == true) {
				ret.deserializeAction("<SettingsGameplay>", reader.next());
			}
		}
		return ret;
	}

	private SettingsGameplayScreen(String name) {
		super(name);
		loadLayout(Assets.load("dat/settings_gameplay"));
	}

	@Override
	public void onActivate() {
		if (disposed == true) {
			return;
		}
		super.onActivate();
		Event.register(this, EventType.GUI);

		colorblindButton = (StateButton) find("colorblind_btn");
		colorblindButton.toggleable = true;
		// A setting counts as on only when its text is exactly True; any other text, such as
		// False, shows off.
		if (((String) Core.settings.get("colorblind_mode")).equals("True") == true) {
			colorblindButton.selectState("on");
			colorblindOn = true;
		} else {
			colorblindButton.selectState("off");
			colorblindOn = false;
		}

		hintsButton = (StateButton) find("hints_btn");
		hintsButton.toggleable = true;
		if (((String) Core.settings.get("game_hints")).equals("True") == true) {
			hintsButton.selectState("on");
			hintsOn = true;
		} else {
			hintsButton.selectState("off");
			hintsOn = false;
		}

		toastsButton = (StateButton) find("achievement_toasts_btn");
		toastsButton.toggleable = true;
		if (((String) Core.settings.get("achievement_toasts")).equals("True") == true) {
			toastsButton.selectState("on");
		} else {
			toastsButton.selectState("off");
		}

		instructionsButton = (StateButton) find("instructions_btn");
		instructionsButton.toggleable = true;
		if (((String) Core.settings.get("show_instructions")).equals("True") == true) {
			instructionsButton.selectState("on");
		} else {
			instructionsButton.selectState("off");
		}

		// The label is a copy of the instructions label, so it takes that label's look and place
		// before being moved.
		TextElement text = (TextElement) find("instructions_text").copy();
		text.setText("Smile Mode");
		text.locked = false;
		addChild(text);

		// Smile mode toggle, hidden until smile mode has been found
		okButton = new StateButton("ok_btn");
		okButton.toggleable = true;
		okButton.loadLayout(Assets.load("dat/button"));
		ButtonStyle okOn = new ButtonStyle("on", Palette.blueAccent, ":)", "snd/sfx/on", "snd/sfx/off");
		okButton.addState(okOn);
		ButtonStyle okOff = new ButtonStyle("off", Palette.navyShadow, ":(", "snd/sfx/on", "snd/sfx/off");
		okButton.addState(okOff);
		okButton.position.setPosition(instructionsButton.position.getX(), instructionsButton.position.getY(), instructionsButton.position.getZ() );
		addChild(okButton);

		if (((String) Core.settings.get("smile_mode")).equals("True") == true) {
			okButton.selectState("on");
			smileOn = true;
		} else {
			okButton.selectState("off");
			smileOn = false;
		}
		// The smile row stays locked while the save data reads False for smile_mode_found; any
		// other value unlocks it.
		if (Core.getSaveData().get("smile_mode_found").equals("False") == true) {
			okButton.locked = true;
			text.locked = true;
		} else {
			okButton.locked = false;
			text.locked = false;
		}
		// A locked smile row is hidden (and so cannot be pressed). It goes one row below the
		// instructions row, which it would otherwise cover.
		okButton.hidden = okButton.locked;
		text.hidden = text.locked;
		// The row step is the spacing from the toasts row to the instructions row: with toasts at
		// y 100 and instructions at 180 it is 80, putting the smile row at 260.
		float rowStep = instructionsButton.position.getY() - toastsButton.position.getY();
		okButton.position.offset(0.0f, rowStep);
		text.position.offset(0.0f, rowStep);

		// Every child, the new smile row included, is shifted 150 on y when that row is hidden and
		// only 50 when it shows.
		for (Entity child: getChildren()) {
			if (okButton.locked == true) {
				child.position.offset(0.0f, 150.0f);
			} else {
				child.position.offset(0.0f, 50.0f);
			}
		}
	}

	/**
	 * Mirrors the button into colorblind_mode and tells the parent whether the value now differs
	 * from the one at opening. This screen must be a child of a SettingsScreen, whose saveAndExit
	 * reads the flag.
	 */
	private void applyColorblind() {
		if (colorblindButton.toggled == true) {
			Core.settings.put("colorblind_mode", "True");
		} else {
			Core.settings.put("colorblind_mode", "False");
		}
		if (colorblindButton.toggled != colorblindOn) {
			((SettingsScreen) getParent()).colorblindChanged = true;
		} else {
			((SettingsScreen) getParent()).colorblindChanged = false;
		}
	}

	/**
	 * Same pattern as applyColorblind, for smile_mode and the parent's smileChanged flag.
	 */
	private void applySmileMode() {
		if (okButton.toggled == true) {
			Core.settings.put("smile_mode", "True");
		} else {
			Core.settings.put("smile_mode", "False");
		}
		if (okButton.toggled != smileOn) {
			((SettingsScreen) getParent()).smileChanged = true;
		} else {
			((SettingsScreen) getParent()).smileChanged = false;
		}
	}

	/**
	 * Handles only press events from the five toggles and never passes any event on to the base
	 * handler.
	 */
	@Override
	public void onEvent(Event event) {
		// A colorblind press first turns smile off if it is on and records that change, so the two
		// modes are not left on together.
		if (event.source == colorblindButton && event.message.equals("press") == true) {
			if (okButton.toggled == true) {
				okButton.selectState("off");
				applySmileMode();
			}
			applyColorblind();
			event.stop();
			return;
		} else if (event.source == hintsButton && event.message.equals("press") == true) {
			event.stop();
			if (hintsButton.toggled == true) {
				Core.settings.put("game_hints", "True");
			} else {
				Core.settings.put("game_hints", "False");
			}
			if (hintsButton.toggled != hintsOn) {
				((SettingsScreen) getParent()).hintsChanged = true;
			} else {
				((SettingsScreen) getParent()).hintsChanged = false;
			}
			return;
		} else if (event.source == toastsButton && event.message.equals("press") == true) {
			event.stop();
			if (toastsButton.toggled == true) {
				Core.settings.put("achievement_toasts", "True");
			} else {
				Core.settings.put("achievement_toasts", "False");
			}
			return;
		} else if (event.source == instructionsButton && event.message.equals("press") == true) {
			event.stop();
			// Switching instructions on also clears five GameState flags; switching them off
			// leaves those flags as they are.
			if (instructionsButton.toggled == true) {
				Core.settings.put("show_instructions", "True");
				GameState.soundMuted = false;
				GameState.musicMuted = false;
				GameState.challengeMode = false;
				GameState.editorMode = false;
				GameState.tutorialActive = false;
			} else {
				Core.settings.put("show_instructions", "False");
			}
			return;
		} else if (event.source == okButton && event.message.equals("press") == true) {
			if (colorblindButton.toggled == true) {
				colorblindButton.selectState("off");
				applyColorblind();
			}
			applySmileMode();
			event.stop();
		}
	}

	@Override
	public Copyable copyInto(Copyable dst) {
		Copyable tdst = null;
		if (dst != null) {
			tdst = dst;
		} else {
			tdst = new SettingsGameplayScreen(new String(name));
		}
		// The constructor already built the children from the layout; the copies of this screen's
		// children that super.copyInto appends would double them, so they are dropped.
		int built = ((Entity) tdst).getChildCount();
		super.copyInto(tdst);
		for (Entity extra : ((Entity) tdst).getChildren().subList(built, ((Entity) tdst).getChildCount())) ((Entity) tdst).removeChild(extra);
		return tdst;
	}

	@Override
	public Copyable copy() {
		return copyInto(null);
	}

	private static Entity fromDataAsEntity(String data) {
		return fromData(data);
	}
}
