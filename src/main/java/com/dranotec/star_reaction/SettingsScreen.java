/*
 * Runs the settings dialog: three tab buttons pick which of the gameplay, video and audio panels
 * shows, and Apply or Cancel, or Enter or Escape, ends the dialog. On opening it copies
 * Core.settings into Core.defaultSettings, so the panels can change the live settings freely.
 * Apply saves them and, inside a gameplay scene, refreshes the board for the changes the gameplay
 * panel flagged, while Cancel puts the copy back. Either way the dialog fades back into the
 * current scene or a new mode select scene, and the leaving flag makes it answer only the first
 * exit.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;
import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Display;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scene;
import com.dranotec.core.Sound;
import com.dranotec.core.Storage;

public final class SettingsScreen extends Entity {

	private SettingsGameplayScreen gameplayTab;
	private VideoSettingsPanel videoTab;
	private SettingsAudioScreen audioTab;

	private StateButton gameplayBtn;
	private StateButton videoBtn;
	private StateButton audioBtn;
	private StateButton applyBtn;
	private StateButton cancelBtn;

	/**
	 * Set by the gameplay panel; true when the value differs from the one at opening, and read by
	 * saveAndExit.
	 */
	public boolean colorblindChanged;
	public boolean hintsChanged;
	public boolean smileChanged;

	/** Set once Apply or Cancel (or Enter or Escape) has started the way out. */
	private boolean leaving;

	public SettingsScreen(String name) {
		super(name);
		loadLayout(Assets.load("dat/settings_screen"));
		colorblindChanged = false;
		hintsChanged = false;
		smileChanged = false;
	}

	@Override
	public void onActivate() {
		if (disposed == true) {
			return;
		}
		super.onActivate();
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);

		// The snapshot taken here is what revertAndExit restores; saveAndExit leaves it untouched.
		Core.defaultSettings = (Entity2) Core.settings.copy();

		gameplayTab = (SettingsGameplayScreen) find("settings_gameplay");
		videoTab    = (VideoSettingsPanel)    find("settings_video");
		audioTab    = (SettingsAudioScreen)   find("settings_audio");
		// Locking video and audio leaves gameplay as the tab shown first, since onTick hides each
		// locked tab.
		videoTab.locked = true;
		audioTab.locked = true;

		gameplayBtn = (StateButton) find("gameplay_btn");
		gameplayBtn.returnOnRelease = false;
		ButtonStyle gpOn = new ButtonStyle("on", (Color) Palette.blueAccent.copy(), "Gameplay", "snd/sfx/on", "snd/sfx/off");
		gameplayBtn.addState(gpOn);
		ButtonStyle gpOff = new ButtonStyle("off", (Color) Palette.navyShadow.copy(), "Gameplay", "snd/sfx/on", "snd/sfx/off");
		gameplayBtn.addState(gpOff);
		gameplayBtn.selectState("on");

		videoBtn = (StateButton) find("video_btn");
		videoBtn.returnOnRelease = false;
		ButtonStyle vidOn = new ButtonStyle("on", (Color) Palette.blueAccent.copy(), "Video", "snd/sfx/on", "snd/sfx/off");
		videoBtn.addState(vidOn);
		ButtonStyle vidOff = new ButtonStyle("off", (Color) Palette.navyShadow.copy(), "Video", "snd/sfx/on", "snd/sfx/off");
		videoBtn.addState(vidOff);
		videoBtn.selectState("off");

		audioBtn = (StateButton) find("audio_btn");
		audioBtn.returnOnRelease = false;
		ButtonStyle audOn = new ButtonStyle("on", (Color) Palette.blueAccent.copy(), "Audio", "snd/sfx/on", "snd/sfx/off");
		audioBtn.addState(audOn);
		ButtonStyle audOff = new ButtonStyle("off", (Color) Palette.navyShadow.copy(), "Audio", "snd/sfx/on", "snd/sfx/off");
		audioBtn.addState(audOff);
		audioBtn.selectState("off");

		ArrayList tabBtns = new ArrayList();
		tabBtns.add(gameplayBtn);
		tabBtns.add(videoBtn);
		tabBtns.add(audioBtn);
		gameplayBtn.linkedButtons = tabBtns;
		videoBtn.linkedButtons = tabBtns;
		audioBtn.linkedButtons = tabBtns;

		applyBtn = (StateButton) find("apply_btn");
		ButtonStyle goAcc = new ButtonStyle("default", (Color) Palette.tealAccent.copy(), "Apply", "snd/sfx/on", "snd/sfx/jingle_up");
		applyBtn.addState(goAcc);

		cancelBtn = (StateButton) find("cancel_btn");
		ButtonStyle noAcc = new ButtonStyle("default", (Color) Palette.purpleAccent.copy(), "Cancel", "snd/sfx/on", "snd/sfx/jingle_down");
		cancelBtn.addState(noAcc);

		// The tab buttons are stacked 285 apart from y -375: gameplay at -375, video at -90, audio
		// at 195, all at gameplay's x.
		gameplayBtn.position.setPosition(gameplayBtn.position.getX(), -375.0f);
		videoBtn.position.setPosition(gameplayBtn.position.getX(), gameplayBtn.position.getY() + 285.0f);
		audioBtn.position.setPosition(gameplayBtn.position.getX(), videoBtn.position.getY() + 285.0f);

		Entity deco = Entity.create("decoration");
		deco.sprite.setImage(Assets.load("gfx/ui/decorationOptions"));
		deco.position.setPosition(-450.0f, 14.0f);
		addChild(deco);
	}

	/**
	 * Only the chosen tab shows: a locked tab is hidden, which also keeps its buttons from taking
	 * input.
	 */
	@Override
	public void onTick(float dt) {
		// Before onActivate has found the tabs the fields are null and nothing is hidden.
		if (gameplayTab == null) return;
		gameplayTab.hidden = gameplayTab.locked;
		videoTab.hidden = videoTab.locked;
		audioTab.hidden = audioTab.locked;
	}

	/**
	 * Saves the live settings to settings.dat before anything else. In SceneGameplay, and only if
	 * a flag was raised and the scene is found, the board reapplies accessibility for a colorblind
	 * or smile change and shows or clears hints for a hints change. The current scene is then set
	 * updating and faded back into. From any other scene it fades into a new ModeSelectScene.
	 */
	private void saveAndExit() {
		leaving = true;
		Storage.save("settings.dat", Core.settings);

		if (Core.currentSceneName.equals("SceneGameplay") == true) {
			Scene board;
			if ((colorblindChanged == true || hintsChanged == true || smileChanged == true) && (board = Core.findScene("SceneGameplay")) != null) {
				Board b = ((Board) board.layers.find("board"));
				if (colorblindChanged == true || smileChanged == true) { b.applyAccessibility(); }
				if (hintsChanged == true) {
					if (Core.settings.get("game_hints").equals("True") == true) {
						b.showHint();
					} else {
						b.clearSparkles();
					}
				}
			}
			Scene s = Core.findScene(Core.currentSceneName);
			s.updating = true;
			GameState.fadeInto(s);
			return;
		}

		GameState.fadeInto(new ModeSelectScene());
	}

	/**
	 * Being static, this cannot set leaving, so every caller sets it first. It makes the snapshot
	 * the live settings and clears defaultSettings. It returns to the current scene unless that is
	 * SceneModeSelect, where a new ModeSelectScene is faded into.
	 */
	private static void revertAndExit() {
		Core.settings = Core.defaultSettings;
		Core.defaultSettings = null;
		Core.cleanup();
		// The restored settings take effect again: the window mode and the volumes.
		Display.apply();
		Sound.init();

		if (Core.currentSceneName.equals("SceneModeSelect") == false) {
			Scene s = Core.findScene(Core.currentSceneName);
			s.updating = true;
			GameState.fadeInto(s);
			return;
		}

		GameState.fadeInto(new ModeSelectScene());
	}

	@Override
	public void onEvent(Event event) {
		// The screen is left only once: while the transition runs, a second Apply or Cancel would
		// fade again, and a second revert would set the settings to null.
		if (leaving && (event.type == EventType.KEYBOARD || event.type == EventType.GUI)) {
			return;
		}
		if (event.type == EventType.KEYBOARD) {
			// Escape acts like Cancel and Enter like Apply, each with its jingle; both react on
			// key release.
			if (event.message.equals("escape_up") == true) {
				Sound.play(Sound.load("jingle_down", Assets.load("snd/sfx/jingle_down")));
				leaving = true;
				revertAndExit();
				event.stop();
			} else if (event.message.equals("enter_up") == true) {
				Sound.play(Sound.load("jingle_up", Assets.load("snd/sfx/jingle_up")));
				saveAndExit();
				event.stop();
			}
		}

		if (event.type == EventType.GUI) {
			// Each tab press unlocks its own panel and locks the other two, so exactly one panel
			// shows after the next tick.
			if (event.source == gameplayBtn && event.message.equals("press") == true) {
				gameplayTab.locked = false;
				videoTab.locked = true;
				audioTab.locked = true;
				event.stop();
			} else if (event.source == videoBtn && event.message.equals("press") == true) {
				gameplayTab.locked = true;
				videoTab.locked = false;
				audioTab.locked = true;
				event.stop();
			} else if (event.source == audioBtn && event.message.equals("press") == true) {
				gameplayTab.locked = true;
				videoTab.locked = true;
				audioTab.locked = false;
				event.stop();
			} else if (event.source == applyBtn && event.message.equals("press") == true) {
				saveAndExit();
				event.stop();
			} else if (event.source == cancelBtn && event.message.equals("press") == true) {
				leaving = true;
				revertAndExit();
				event.stop();
			}
		}

		// Apart from the events skipped while leaving, every event reaches the base handler,
		// stopped or not.
		super.onEvent(event);
	}
}
