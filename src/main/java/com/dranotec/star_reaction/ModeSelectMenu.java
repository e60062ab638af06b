/*
 * Builds and drives the game-mode selection screen: onActivate styles the buttons from the loaded
 * layout and lays out a description area, and onEvent turns presses, key releases and
 * tween-arrival events into transitions. Pressing a mode button slides the five mode buttons off
 * to the left and fades in that mode's description. When the pressed button finishes its slide, a
 * panel with Play and Back buttons slides in from the same side. Closing a panel reverses this,
 * and the panel's own arrival off-screen removes it and brings the buttons back. The fields
 * selectedButton, currentPanel and decoration carry this state between events, and the static
 * helpers hand off to other scenes through GameState.fadeInto.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TextElement;
import com.dranotec.core.Action;

/**
 * Keeps the whole layout as its own children and registers for GAME, GUI and KEYBOARD events on
 * activation, so all interaction reaches it through onEvent.
 */
public final class ModeSelectMenu extends Entity {	
	/**
	 * Each of these is assigned from the layout in onActivate and is null before activation.
	 */
	public StateButton classicBtn, deluxeBtn, endlessBtn, customBtn, achievementsBtn;
	private StateButton settingsBtn, quitBtn;
	/**
	 * Created in onActivate. The four descriptions share one spot on the description box and start
	 * invisible, and a mode press fades in the matching one.
	 */
	private Entity starSprite, advertSprite, classicDescription, deluxeDescription, endlessDescription, customDescription;
	
	/**
	 * Home positions read from the loaded layout in onActivate, before anything has moved.
	 * hideButtons, showButtons and the panel builders place entities relative to them, and menuX -
	 * 800 serves as the off-screen spot on the left.
	 */
	private float menuX, classicBtnY, deluxeBtnY, endlessBtnY, customBtnY, achievementsBtnY;
	/**
	 * The mode button whose press started the current slide-out. onEvent waits for its arrival
	 * event before opening a panel, and showButtons resets it to null.
	 */
	private StateButton selectedButton;
	/**
	 * The decoration currently shown, or null. clearDecoration fades it out and drops the
	 * reference, and each new decoration is created only after hideButtons or closePanel has
	 * cleared the previous one.
	 */
	private Entity decoration;
	/**
	 * The open panel, or null while the mode buttons are in place; the escape and enter handling
	 * both branch on it.
	 */
	private Entity currentPanel;
	
	/**
	 * Read once per activation from save data. It decides the content of the Deluxe description
	 * and which state the Deluxe Play button is put in.
	 */
	private boolean deluxeUnlocked;
	
	/**
	 * Every construction loads the layout data, including those made by copyInto and by the
	 * fromData helpers.
	 */
	public ModeSelectMenu(String name) {
		super(name);
		// The data loaded here supplies the named children that onActivate looks up with findChild and
		// casts to StateButton.
		load(Assets.get("dat/mode_select"));
	}
	
	@Override
	public void onActivate() {
		super.onActivate();
		
		// Only the presence of this save key is checked; its stored value is never read.
		deluxeUnlocked = Core.getSaveData().has("CLASSIC|Big Bangs|Spire, then Fire");
		
		// GAME carries tween arrivals, sound stops and the purchase message, GUI carries button
		// presses, and KEYBOARD carries the escape and enter releases handled in onEvent.
		Event.register(this, EventType.GAME);
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);
		
		// Each mode button gets a default style and a disabled style that keeps the same color but
		// has no sounds. The casts rely on the layout data having made these children
		// StateButtons.
		classicBtn = (StateButton) findChild("classic_btn");
		ButtonStyle style = new ButtonStyle("default", new Color(195f, 105f, 15f, 1), "Classic", "snd/sfx/on", "snd/sfx/off");
		classicBtn.addState(style);
		ButtonStyle disabledStyle = new ButtonStyle("disabled", style.color, "Classic", null, null);
		classicBtn.addState(disabledStyle);
		
		deluxeBtn = (StateButton) findChild("deluxe_btn");
		style = new ButtonStyle("default", new Color(195f, 195f, 15f, 1), "Deluxe", "snd/sfx/on", "snd/sfx/off");
		deluxeBtn.addState(style);
		disabledStyle = new ButtonStyle("disabled", style.color, "Deluxe", null, null);
		deluxeBtn.addState(disabledStyle);
		
		endlessBtn = (StateButton) findChild("endless_btn");
		style = new ButtonStyle("default", new Color(105f, 195f, 15f, 1), "Endless", "snd/sfx/on", "snd/sfx/off");
		endlessBtn.addState(style);
		disabledStyle = new ButtonStyle("disabled", style.color, "Endless", null, null);
		endlessBtn.addState(disabledStyle);
		
		// With allowSkip set, the fourth button is Custom and opens a panel when pressed.
		// Otherwise it is labeled Star Shop, and its press goes straight to the shop scene.
		customBtn = (StateButton) findChild("custom_btn");
		if (SaveMigration.allowSkip) {
			style = new ButtonStyle("default", new Color(15f, 105f, 195f, 1), "Custom", "snd/sfx/on", "snd/sfx/off");
			customBtn.addState(style);
			disabledStyle = new ButtonStyle("disabled", style.color, "Custom", null, null);
			customBtn.addState(disabledStyle);
		} else {
			style = new ButtonStyle("default", new Color(15f, 105f, 195f, 1), "Star Shop", "snd/sfx/on", "snd/sfx/jingle_up");
			customBtn.addState(style);
			disabledStyle = new ButtonStyle("disabled", style.color, "Star Shop", null, null);
			customBtn.addState(disabledStyle);
		}
		
		// Awards, Settings and Quit get only a default style.
		achievementsBtn = (StateButton) findChild("achievements_btn");
		style = new ButtonStyle("default", new Color(195f, 15f, 195f, 1), "Awards", "snd/sfx/on", "snd/sfx/jingle_up");
		achievementsBtn.addState(style);
		
		settingsBtn = (StateButton) findChild("settings_btn");
		style = new ButtonStyle("default", Palette.tealAccent, "Settings", "snd/sfx/on", "snd/sfx/off");
		settingsBtn.addState(style);
		
		quitBtn = (StateButton) findChild("quit_btn");
		style = new ButtonStyle("default", Palette.purpleAccent, "Quit", "snd/sfx/on", "snd/sfx/jingle_down");
		quitBtn.addState(style);
		
		// Only classicBtn's X is read, and all five mode buttons slide back to menuX, so they are
		// laid out in a single column.
		menuX = classicBtn.transform.getX();
		classicBtnY = classicBtn.transform.getY();
		deluxeBtnY = deluxeBtn.transform.getY();
		endlessBtnY = endlessBtn.transform.getY();
		customBtnY = customBtn.transform.getY();
		achievementsBtnY = achievementsBtn.transform.getY();
		
		Entity e = Entity.create("description_box");
		e.sprite.setImage(Assets.get("gfx/ui/mode_select_text_bg"));
		e.tint.set(0, 0, 0, 0.5f);
		// Centres the box so that its right and bottom edges sit 32 units inside the main layer.
		// For example, a box 400 wide on a layer whose right edge is 1920 is centred at 1920 - 200
		// - 32 = 1688.
		e.transform.setPosition(Core.mainLayer.getRight() - e.sprite.getWidth()/2 - 32,
			Core.mainLayer.getBottom() + e.sprite.getHeight()/2 + 32, 0);
		addChild(e);
		
		// This alias is used to position the sprites below on the box, and the text-fitting loops
		// measure its width.
		Entity descriptionBox = e;
		
		starSprite = Entity.create("star");
		starSprite.sprite.setImage(Assets.get("gfx/ui/logo2/star"));
		// The star starts fully transparent at the box centre. Mode presses fade it in over 0.2
		// seconds, and closePanel fades it out again.
		starSprite.transform.setPosition(descriptionBox.transform.getX(), descriptionBox.transform.getY(), -2);
		starSprite.scale.set(0.6f, 0.6f);
		starSprite.tint.set(1, 1, 1, 0);
		addChild(starSprite);
		
		advertSprite = Entity.create("advert");
		// The advert is what the box shows while no mode is chosen. The Flare added below is the
		// component onEvent later fetches as CButton to enable or disable the advert.
		if (!SaveMigration.isFreeVersion) {
			advertSprite.sprite.setImage(Assets.get("gfx/ui/adverts/advert_0"));
		} else {
			advertSprite.sprite.setImage(Assets.get("gfx/ui/adverts/demo"));
		}
		advertSprite.transform.setPosition(descriptionBox.transform.getX(), descriptionBox.transform.getY(), 0);
		advertSprite.addComponent(Flare.create());
		addChild(advertSprite);
		
		classicDescription = Entity.create("classic_description");
		classicDescription.sprite.setImage(Assets.get("gfx/ui/classic_description"));
		classicDescription.transform.setPosition(descriptionBox.transform.getX(), descriptionBox.transform.getY(), 0);
		// With alpha 0 and a 0.2 second tween duration, the press handlers and closePanel can fade
		// the descriptions with a plain tweenTo.
		classicDescription.tint.alpha = 0;
		classicDescription.tint.tween.duration = 0.2f;
		addChild(classicDescription);
		
		deluxeDescription = Entity.create("deluxe_description");
		// When Deluxe is locked, no image is set; a text block scaled to fit takes its place.
		if (deluxeUnlocked) {
			deluxeDescription.sprite.setImage(Assets.get("gfx/ui/deluxe_description"));
		} else {
			TextElement lockedText = new TextElement("text", Assets.get("fnt/xolonium"));
			lockedText.setText("Deluxe Mode is locked until\nyou beat the Classic Mode\ntutorial levels!");
			lockedText.scale.set(0.6f, 0.6f);
			// Shrink the text until it fits inside the description box, as the endless quip does.
			while (lockedText.getWidth() > descriptionBox.getWidth() - 30) {
				lockedText.scale.add(-0.01f, -0.01f);
			}
			deluxeDescription.addChild(lockedText);
		}
		// Copying the classic transform puts every description at the same spot on the box.
		classicDescription.transform.copyInto(deluxeDescription.transform);
		deluxeDescription.tint.alpha = 0;
		deluxeDescription.scale.set(0.95f, 0.95f);
		deluxeDescription.tint.tween.duration = 0.2f;
		addChild(deluxeDescription);
		
		endlessDescription = Entity.create("endless_description");
		endlessDescription.sprite.setImage(Assets.get("gfx/ui/endless_description"));
		// The "endless" entry is stored as text and parsed as a float, then truncated: "1234.0"
		// shows as 1234. A value of -1 keeps the plain description image. Text that is not a
		// number throws NumberFormatException out of onActivate.
		if (Core.getSaveData().has("endless")) {
			String data = (String) Core.getSaveData().get("endless");
			// The score is truncated rather than rounded, so a stored 1234.9 shows as 1234 and
			// gets the same quip as 1234.
			int value = (int) Float.parseFloat(data);
			if (value != -1) {
				// The image is replaced by three text lines stacked at y offsets -60, 35 and 200
				// from the description's centre.
				endlessDescription.sprite.clear();
				
				TextElement yourScore = new TextElement("your_score_text", Assets.get("fnt/xolonium"));
				yourScore.setText("Your best score:");
				yourScore.scale.set(0.75f, 0.75f);
				yourScore.transform.setPosition(0, -60);
				endlessDescription.addChild(yourScore);
				
				TextElement value1 = new TextElement("score_value_text", Assets.get("fnt/xolonium"));
				value1.setText(String.valueOf(value));
				value1.scale.set(1, 1);
				value1.transform.setPosition(0, 35);
				endlessDescription.addChild(value1);
				
				TextElement quip = new TextElement("quip_text", Assets.get("fnt/xolonium"));
				quip.setText(Messages.messageForScore(value));
				quip.scale.set(0.5f, 0.5f);
				quip.transform.setPosition(0, 200);
				// Shrink the quip until it fits inside the description box
				while (quip.getWidth() > descriptionBox.getWidth() - 30) {
					quip.scale.add(-0.01f, -0.01f);
				}
				endlessDescription.addChild(quip);
			}
		}
		classicDescription.transform.copyInto(endlessDescription.transform);
		endlessDescription.tint.alpha = 0;
		// Only a description that still has an image gets the 0.95 scale, so the score text keeps
		// scale 1.
		if (endlessDescription.sprite.image != null) {
			endlessDescription.scale.set(0.95f, 0.95f);
		}
		endlessDescription.tint.tween.duration = 0.2f;
		addChild(endlessDescription);
		
		customDescription = Entity.create("custom_description");
		// The free version shows its own Custom description image.
		if (!SaveMigration.isFreeVersion) {
			customDescription.sprite.setImage(Assets.get("gfx/ui/custom_description"));
		} else {
			customDescription.sprite.setImage(Assets.get("gfx/ui/custom_description_demo"));
		}
		classicDescription.transform.copyInto(customDescription.transform);
		customDescription.tint.alpha = 0;
		customDescription.scale.set(0.95f, 0.95f);
		customDescription.tint.tween.duration = 0.2f;
		addChild(customDescription);
				
		// This first decoration is a child of the menu, while later ones go into
		// Core.currentEntities. clearDecoration fades and kills either kind the same way.
		decoration = Entity.create("decoration");
		decoration.sprite.setImage(Assets.get("gfx/ui/decorationMainMenu"));
		decoration.transform.setPosition(110, 10, -1);
		addChild(decoration);
		
		// With no panel open, escape leaves for the title screen and enter does nothing.
		currentPanel = null;
	}
	
	/**
	 * Enter plays the open panel's mode only while its play button takes presses, so a locked
	 * Deluxe or a disabled Custom Play stays shut to the keyboard too.
	 */
	private boolean isPlayEnabled() {
		// Only the first child whose name ends in _play_btn is checked, and a panel without one
		// yields false. Callers must make sure currentPanel is non-null.
		for (Entity e : currentPanel.getChildren()) {
			if (e.name.endsWith("_play_btn")) {
				return ((Flare) e.getComponent("CButton")).isEnabled();
			}
		}
		return false;
	}
	
	private static void exitToTitle() {
		GameState.fadeInto(new TitleScene());
	}
	
	private static void startMode(GameMode mode) {
		// Every mode except CUSTOM resets instructionsShown here. CUSTOM keeps whatever the caller
		// set: true from Create, false from Play or the enter key.
		GameState.mode = mode;
		if (mode != GameMode.CUSTOM) {
			GameState.instructionsShown = false;
		}
		// Endless goes straight to gameplay; every other mode, AWARDS included, passes through
		// level select.
		if (mode != GameMode.ENDLESS) {
			GameState.fadeInto(new LevelSelectScene());
		} else {
			GameState.fadeInto(new GameplayScene());
		}
	}
	
	private static void openStarShop() {
		GameState.fadeInto(new ShopScene());
	}
	
	private static void openSettings() {
		GameState.fadeInto(new SettingsScene());
	}

	/**
	 * Starts the slide-out after a mode press. The decoration fades first, the five mode buttons
	 * stop taking presses so a second press cannot start another slide, and each button moves 800
	 * units left at its saved Y. Settings and Quit stay in place and stay enabled.
	 */
	private void hideButtons() {
		clearDecoration();
		
		((Flare) classicBtn.getComponent("CButton")).disable();
		((Flare) deluxeBtn.getComponent("CButton")).disable();
		((Flare) endlessBtn.getComponent("CButton")).disable();
		((Flare) customBtn.getComponent("CButton")).disable();
		((Flare) achievementsBtn.getComponent("CButton")).disable();
		
		// Each button uses its own tween duration, which the press handler in onEvent has just
		// set, so the staggered timing depends on which button was pressed.
		classicBtn.transform.moveTo(menuX - 800, classicBtnY, classicBtn.transform.getZ(), classicBtn.transform.tween.duration, Easing.EASEIN);
		deluxeBtn.transform.moveTo(menuX - 800, deluxeBtnY, deluxeBtn.transform.getZ(), deluxeBtn.transform.tween.duration, Easing.EASEIN);
		endlessBtn.transform.moveTo(menuX - 800, endlessBtnY, endlessBtn.transform.getZ(), endlessBtn.transform.tween.duration, Easing.EASEIN);
		customBtn.transform.moveTo(menuX - 800, customBtnY, customBtn.transform.getZ(), customBtn.transform.tween.duration, Easing.EASEIN);
		achievementsBtn.transform.moveTo(menuX - 800, achievementsBtnY, achievementsBtn.transform.getZ(), achievementsBtn.transform.tween.duration, Easing.EASEIN);
		
	}
	
	/**
	 * Reverses hideButtons once a closed panel has slid off-screen. It clears selectedButton,
	 * re-enables the five mode buttons and eases them home, then fades a new decoration in over
	 * 0.5 seconds.
	 */
	private void showButtons() {
		selectedButton = null;
		
		((Flare) classicBtn.getComponent("CButton")).enable();
		((Flare) deluxeBtn.getComponent("CButton")).enable();
		((Flare) endlessBtn.getComponent("CButton")).enable();
		((Flare) customBtn.getComponent("CButton")).enable();
		((Flare) achievementsBtn.getComponent("CButton")).enable();
		
		classicBtn.transform.moveTo(menuX, classicBtnY, classicBtn.transform.getZ(), classicBtn.transform.tween.duration, Easing.EASEOUT);
		deluxeBtn.transform.moveTo(menuX, deluxeBtnY, deluxeBtn.transform.getZ(), deluxeBtn.transform.tween.duration, Easing.EASEOUT);
		endlessBtn.transform.moveTo(menuX, endlessBtnY, endlessBtn.transform.getZ(), endlessBtn.transform.tween.duration, Easing.EASEOUT);
		customBtn.transform.moveTo(menuX, customBtnY, customBtn.transform.getZ(), customBtn.transform.tween.duration, Easing.EASEOUT);
		achievementsBtn.transform.moveTo(menuX, achievementsBtnY, achievementsBtn.transform.getZ(), achievementsBtn.transform.tween.duration, Easing.EASEOUT);
		
		decoration = Entity.create("decoration");
		decoration.sprite.setImage(Assets.get("gfx/ui/decorationMainMenu"));
		decoration.transform.setPosition(110, 10, -1);
		decoration.tint.alpha = 0;
		decoration.tint.fadeTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		// Unlike the decoration made in onActivate, this one goes into Core.currentEntities instead of
		// becoming a child of the menu.
		Core.currentEntities.add(decoration);
	}
	
	/**
	 * Returns at once when no decoration is tracked, so hideButtons and closePanel can both call
	 * it without checking.
	 */
	private void clearDecoration() {
		if (decoration == null) {
			return;
		}
		
		// The fade to alpha 0 takes 0.25 seconds. The action posts kill to the decoration when
		// that fade reports reached_target_color, so the removal waits for the fade even though
		// the field is cleared straight away.
		decoration.tint.fadeTo(1, 1, 1, 0, 0.25f, Easing.CONSTANT);
		decoration.addAction(new Action("kill",
			new Event(decoration, EventType.GAME, "reached_target_color"),
			new Event(decoration, EventType.GAME, "kill"),
			Scope.LOCAL)
		);
		// Dropping the reference lets a new decoration be assigned at once while the old one
		// finishes fading.
		decoration = null;
	}
	
	/**
	 * Builds the Classic panel off-screen at menuX - 800 and slides it to menuX over 0.5 seconds.
	 * Play sits on the Deluxe row and Back on the Endless row. The gamemode property is what the
	 * enter key reads to start a mode.
	 */
	private void showClassicPanel() {
		currentPanel = Entity.create("current_panel");
		currentPanel.setProperty("gamemode", GameMode.CLASSIC);
		currentPanel.transform.setPosition(menuX - 800, 0, 0);
		currentPanel.transform.moveTo(menuX, 0, 0, 0.5f, Easing.EASEOUT);
		
		StateButton b;
		b = new StateButton("classic_play_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.tealAccent,
			"Play", "snd/sfx/on", "snd/sfx/jingle_up"));
		b.transform.setPosition(0, deluxeBtnY, 0);
		currentPanel.addChild(b);
		
		b = new StateButton("panel_back_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.purpleAccent,
			"Back", "snd/sfx/on", "snd/sfx/jingle_down"));
		b.transform.setPosition(0, endlessBtnY, 0);
		currentPanel.addChild(b);
		
		addChild(currentPanel);
		
		// The panel decoration goes into the global entity list rather than into the panel. The
		// header is its child, so the header is tied to the decoration and not to the panel.
		decoration = Entity.create("decoration");
		decoration.sprite.setImage(Assets.get("gfx/ui/decorationLonger"));
		decoration.transform.setPosition(-150, 7, -1);
		decoration.tint.alpha = 0;
		decoration.tint.fadeTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		Core.currentEntities.add(decoration);
		
		Entity header = Entity.create("header");
		header.sprite.setImage(Assets.get("gfx/ui/classic_new_header"));
		header.transform.setPosition(-450, 430, 1);
		decoration.addChild(header);
	}
	
	/**
	 * Same layout as the Classic panel, except that Play also has a Locked disabled style, chosen
	 * from deluxeUnlocked.
	 */
	private void showDeluxePanel() {
		currentPanel = Entity.create("current_panel");
		currentPanel.setProperty("gamemode", GameMode.DELUXE);
		currentPanel.transform.setPosition(menuX - 800, 0, 0);
		currentPanel.transform.moveTo(menuX, 0, 0, 0.5f, Easing.EASEOUT);
		
		StateButton b;
		b = new StateButton("deluxe_play_btn");
		b.load(Assets.get("dat/button_big"));
		ButtonStyle play = new ButtonStyle("default", Palette.tealAccent, "Play", "snd/sfx/on", "snd/sfx/jingle_up");
		ButtonStyle locked = new ButtonStyle("disabled", Palette.charcoal, "Locked", null, null);
		b.addState(play);
		b.addState(locked);
		b.transform.setPosition(0, deluxeBtnY, 0);
		currentPanel.addChild(b);
		StateButton playBtn = b;
		
		b = new StateButton("panel_back_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.purpleAccent, "Back", "snd/sfx/on", "snd/sfx/jingle_down"));
		b.transform.setPosition(0, endlessBtnY, 0);
		currentPanel.addChild(b);
		
		addChild(currentPanel);
		
		// The state is picked only after both styles are added and the button is in the panel.
		if (deluxeUnlocked) {
			playBtn.selectState("default");
		} else {
			playBtn.selectState("disabled");
		}
		
		decoration = Entity.create("decoration");
		decoration.sprite.setImage(Assets.get("gfx/ui/decorationLonger"));
		decoration.transform.setPosition(-150, 7, -1);
		decoration.tint.alpha = 0;
		decoration.tint.fadeTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		Core.currentEntities.add(decoration);
		
		Entity header = Entity.create("header");
		header.sprite.setImage(Assets.get("gfx/ui/deluxe_new_header"));
		header.transform.setPosition(-450, 430, 1);
		decoration.addChild(header);
	}
	
	/**
	 * Same layout as the Classic panel; apart from the mode and images, only the header's x offset
	 * differs, at -470 instead of -450.
	 */
	private void showEndlessPanel() {
		currentPanel = Entity.create("current_panel");
		currentPanel.setProperty("gamemode", GameMode.ENDLESS);
		currentPanel.transform.setPosition(menuX - 800, 0, 0);
		currentPanel.transform.moveTo(menuX, 0, 0, 0.5f, Easing.EASEOUT);
		
		StateButton b;
		b = new StateButton("endless_play_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.tealAccent,
			"Play", "snd/sfx/on", "snd/sfx/jingle_up"));
		b.transform.setPosition(0, deluxeBtnY, 0);
		currentPanel.addChild(b);
		
		b = new StateButton("panel_back_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.purpleAccent,
			"Back", "snd/sfx/on", "snd/sfx/jingle_down"));
		b.transform.setPosition(0, endlessBtnY, 0);
		currentPanel.addChild(b);
		
		addChild(currentPanel);
		
		decoration = Entity.create("decoration");
		decoration.sprite.setImage(Assets.get("gfx/ui/decorationLonger"));
		decoration.transform.setPosition(-150, 7, -1);
		decoration.tint.alpha = 0;
		decoration.tint.fadeTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		Core.currentEntities.add(decoration);
		
		Entity header = Entity.create("header");
		header.sprite.setImage(Assets.get("gfx/ui/endless_new_header"));
		header.transform.setPosition(-470, 430, 1);
		decoration.addChild(header);
	}
	
	/**
	 * Has three buttons instead of two: Play on the Deluxe row, Create on the Endless row and Back
	 * on the Custom row, under a shorter decoration.
	 */
	private void showCustomPanel() {
		currentPanel = Entity.create("current_panel");
		currentPanel.setProperty("gamemode", GameMode.CUSTOM);
		currentPanel.transform.setPosition(menuX - 800, 0, 0);
		currentPanel.transform.moveTo(menuX, 0, 0, 0.5f, Easing.EASEOUT);
		
		StateButton b;
		b = new StateButton("custom_play_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.tealAccent,
			"Play", "snd/sfx/on", "snd/sfx/jingle_up"));
		// Unlike the disabled styles on the mode buttons, these disabled styles keep their sounds.
		b.addState(new ButtonStyle("disabled", Palette.charcoal,
			"Play", "snd/sfx/on", "snd/sfx/jingle_up"));
		b.transform.setPosition(0, deluxeBtnY, 0);
		currentPanel.addChild(b);
		StateButton playBtn = b;
		
		b = new StateButton("custom_create_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.indigoMid,
			"Create", "snd/sfx/on", "snd/sfx/jingle_up"));
		b.addState(new ButtonStyle("disabled", Palette.charcoal,
			"Create", "snd/sfx/on", "snd/sfx/jingle_up"));
		b.transform.setPosition(0, endlessBtnY, 0);
		currentPanel.addChild(b);
		StateButton createBtn = b;
		
		b = new StateButton("panel_back_btn");
		b.load(Assets.get("dat/button_big"));
		b.addState(new ButtonStyle("default", Palette.purpleAccent,
			"Back", "snd/sfx/on", "snd/sfx/jingle_down"));
		b.transform.setPosition(0, customBtnY, 0);
		currentPanel.addChild(b);
		
		addChild(currentPanel);
		
		decoration = Entity.create("decoration");
		decoration.sprite.setImage(Assets.get("gfx/ui/decorationShorter"));
		decoration.transform.setPosition(-150, 5, -1);
		decoration.tint.alpha = 0;
		decoration.tint.fadeTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		Core.currentEntities.add(decoration);
		
		Entity header = Entity.create("header");
		header.sprite.setImage(Assets.get("gfx/ui/custom_new_header"));
		header.transform.setPosition(-450, 430, 1);
		decoration.addChild(header);
		
		// In the free version, Play and Create both take their disabled style once the panel is
		// built.
		if (SaveMigration.isFreeVersion) {
			playBtn.selectState("disabled");
			createBtn.selectState("disabled");
		}
	}
	
	/**
	 * Begins closing a panel. The panel's buttons stop taking presses at once, the panel slides
	 * 800 units left, the star and descriptions fade out, and the advert returns and becomes
	 * pressable. currentPanel is nulled before the slide ends, so from then on escape leads to the
	 * title and enter is ignored.
	 */
	private void closePanel() {
		for (Entity e: currentPanel.getChildren()) {
			if (e instanceof StateButton) {
				((Flare) e.getComponent("CButton")).disable();
			}
		}
		
		// The panel slides out; its arrival (see onEvent) removes it and brings the buttons back.
		currentPanel.transform.moveTo(menuX - 800, 0, 0, 0.5f, Easing.EASEIN);
		starSprite.tint.fadeTo(1, 1, 1, 0, 0.2f, Easing.CONSTANT);
		advertSprite.tint.tweenTo(1, 1, 1, 1);
		((Flare) advertSprite.getComponent("CButton")).enable();
		classicDescription.tint.tweenTo(1, 1, 1, 0);
		deluxeDescription.tint.tweenTo(1, 1, 1, 0);
		endlessDescription.tint.tweenTo(1, 1, 1, 0);
		customDescription.tint.tweenTo(1, 1, 1, 0);
		
		clearDecoration();
		
		currentPanel = null;
	}
	
	/**
	 * Handles KEYBOARD, then GAME, then GUI events, and each case it acts on stops the event.
	 */
	@Override
	public void onEvent(Event evt) {		
		super.onEvent(evt);
		
		if (evt.type == EventType.KEYBOARD) {
			// Escape is always consumed. With no panel it leaves for the title, with an idle panel
			// it closes that panel, and while the panel is still moving it does nothing.
			if (evt.message.equals("escape_up")) {
				if (currentPanel == null) {
					Sound.play(Sound.create("jingle_down", Assets.get("snd/sfx/jingle_down")));
					exitToTitle();
				} else if (currentPanel.transform.isIdle()) {
					Sound.play(Sound.create("jingle_down", Assets.get("snd/sfx/jingle_down")));
					closePanel();
				}
				
				evt.stop();
			} else if (evt.message.equals("enter_up")) {
				// Enter needs an open panel that has stopped moving and whose Play is enabled. It
				// resets instructionsShown for every mode, so a custom run started from the
				// keyboard matches the Play button.
				if ((currentPanel != null) && currentPanel.transform.isIdle() && isPlayEnabled()) {
					Sound.play(Sound.create("jingle_up", Assets.get("snd/sfx/jingle_up")));
					GameState.instructionsShown = false;
					startMode((GameMode) currentPanel.getProperty("gamemode"));
					evt.stop();
				}
			}
		}
		
		if (evt.type == EventType.GAME) {
			// Only the pressed button's events count. An X below menuX tells a finished slide-out
			// apart from a button sitting at home; the advert is then disabled and selectedButton
			// cleared before the panel for that mode is built.
			if (evt.source == selectedButton) {
				if (selectedButton.transform.getX() < menuX) {
					((Flare) advertSprite.getComponent("CButton")).disable();
					selectedButton = null;
					
					if (evt.source == classicBtn) {
						if (evt.message.equals("reached_target_location")) {
							showClassicPanel();
							evt.stop();
						}
					} else if (evt.source == deluxeBtn) {
						if (evt.message.equals("reached_target_location")) {
							showDeluxePanel();
							evt.stop();
						}
					} else if (evt.source == endlessBtn) {
						if (evt.message.equals("reached_target_location")) {
							showEndlessPanel();
							evt.stop();
						}
					} else if (evt.source == customBtn) {
						if (evt.message.equals("reached_target_location")) {
							showCustomPanel();
							evt.stop();
						}
					}
				}
			} else if (evt.source.name.indexOf("panel") != -1) {
				if (evt.message.equals("reached_target_location")) {
					if (((Entity) evt.source).transform.getX() < menuX) {
						removeChild((Entity) evt.source);
						showButtons();
						evt.stop();
					}
				}
			}

			// A completed full-game purchase marks the fourth mode button for rebuild and shows
			// the thank-you.
			if (evt.message.equals("purchased_com.dranotec.star_reaction.fullgame")) {
				customBtn.needsRebuild = true;
				GameState.thankSupporter();
				evt.stop();
			}
		}
		
		if (evt.type == EventType.GUI) {
			if (evt.message.equals("acquire_supporter_award")) {
				Achievements.unlock("Supporter");
				evt.stop();
			}
			
			// Each mode press records selectedButton, sets staggered slide durations, fades in the
			// star and that mode's description, and fades out the advert. Durations shrink by a
			// factor of 0.9 per row away from the pressed button (0.4, 0.36, 0.324, 0.2916,
			// 0.26244), so the pressed button arrives last and its arrival opens the panel.
			if (evt.source == classicBtn) {
				if (evt.message.equals("press")) {
					selectedButton = classicBtn;
					classicBtn.transform.tween.duration = 0.4f;
					deluxeBtn.transform.tween.duration = 0.36f;
					endlessBtn.transform.tween.duration = 0.324f;
					customBtn.transform.tween.duration = 0.2916f;
					achievementsBtn.transform.tween.duration = 0.26244f;
					hideButtons();
					
					starSprite.tint.fadeTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
					advertSprite.tint.tweenTo(1, 1, 1, 0);
					classicDescription.tint.tweenTo(1, 1, 1, 1);
					
					evt.stop();
				}
			} else if (evt.source == deluxeBtn) {
				if (evt.message.equals("press")) {
					selectedButton = deluxeBtn;
					classicBtn.transform.tween.duration = 0.36f;
					deluxeBtn.transform.tween.duration = 0.4f;
					endlessBtn.transform.tween.duration = 0.36f;
					customBtn.transform.tween.duration = 0.324f;
					achievementsBtn.transform.tween.duration = 0.2916f;
					hideButtons();
					
					starSprite.tint.fadeTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
					advertSprite.tint.tweenTo(1, 1, 1, 0);
					deluxeDescription.tint.tweenTo(1, 1, 1, 1);
					
					evt.stop();
				}
			} else if (evt.source == endlessBtn) {
				if (evt.message.equals("press")) {
					selectedButton = endlessBtn;
					classicBtn.transform.tween.duration = 0.324f;
					deluxeBtn.transform.tween.duration = 0.36f;
					endlessBtn.transform.tween.duration = 0.4f;
					customBtn.transform.tween.duration = 0.36f;
					achievementsBtn.transform.tween.duration = 0.324f;
					hideButtons();
					
					starSprite.tint.fadeTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
					advertSprite.tint.tweenTo(1, 1, 1, 0);
					endlessDescription.tint.tweenTo(1, 1, 1, 1);
					
					evt.stop();
				}
			} else if (evt.source == customBtn) {
				if (evt.message.equals("press")) {
					// Without allowSkip, the press opens the shop instead of a panel and leaves
					// the buttons where they are.
					if (SaveMigration.allowSkip) {
						selectedButton = customBtn;
						classicBtn.transform.tween.duration = 0.2916f;
						deluxeBtn.transform.tween.duration = 0.324f;
						endlessBtn.transform.tween.duration = 0.36f;
						customBtn.transform.tween.duration = 0.4f;
						achievementsBtn.transform.tween.duration = 0.36f;
						hideButtons();
						
						starSprite.tint.fadeTo(1, 1, 1, 1, 0.2f, Easing.CONSTANT);
						advertSprite.tint.tweenTo(1, 1, 1, 0);
						customDescription.tint.tweenTo(1, 1, 1, 1);
					} else {
						openStarShop();
					}
					
					evt.stop();
				}
			} else if (evt.source == achievementsBtn) {
				if (evt.message.equals("press")) {
					// Awards goes through startMode, so it reaches level select with mode AWARDS.
					startMode(GameMode.AWARDS);
					evt.stop();
				}
			} else if (evt.source == settingsBtn) {
				if (evt.message.equals("press")) {
					openSettings();
					evt.stop();
				}
			} else if (evt.source == quitBtn) {
				if (evt.message.equals("press")) {
					exitToTitle();
					evt.stop();
				}
			} else if (evt.source.name.equals("classic_play_btn")) {
				if (evt.message.equals("press")) {
					startMode(GameMode.CLASSIC);
					evt.stop();
				}
			} else if (evt.source.name.equals("deluxe_play_btn")) {
				if (evt.message.equals("press")) {
					startMode(GameMode.DELUXE);
					evt.stop();
				}
			} else if (evt.source.name.equals("endless_play_btn")) {
				if (evt.message.equals("press")) {
					startMode(GameMode.ENDLESS);
					evt.stop();
				}
			} else if (evt.source.name.equals("custom_play_btn")) {
				if (evt.message.equals("press")) {
					// With no custom data loaded, a dialog is added to the entity list instead of
					// starting the mode; the event is stopped either way.
					if (!GameState.customDataLoaded()) {
						DialogOk dialog = new DialogOk("dialog");
						dialog.setText("No custom levels found!\n" +
							" \n" +
							"Make some levels first, or get some\n" +
							"from a friend!\n" +
							" \n" +
							"(Place them in a folder called \"custom\".)");
						Core.currentEntities.add(dialog);
						Core.currentEntities.sort();
						dialog.setButtonY(0, 300);
					} else {
						GameState.instructionsShown = false;
						startMode(GameMode.CUSTOM);
					}
					
					evt.stop();
				}
			} else if (evt.source.name.equals("custom_create_btn")) {
				if (evt.message.equals("press")) {
					GameState.instructionsShown = true;
					startMode(GameMode.CUSTOM);
					evt.stop();
				}
			} else if (evt.source.name.equals("panel_back_btn")) {
				if (evt.message.equals("press")) {
					closePanel();
					evt.stop();
				}
			} else if (evt.source.equals(advertSprite)) {
				if (evt.message.equals("press")) {
					Sound up_sound = Sound.create("advert_jingle_up", Assets.get("snd/sfx/jingle_up"));
					// notifyOnStop makes this sound report its end as a GAME sound_stop event,
					// which the check below matches by the sound's name.
					up_sound.notifyOnStop = true;
					Sound.play(up_sound);
					
					// Asks for a shrink to 0.6 over 0.5 seconds, then an elastic return to full
					// size.
					advertSprite.scale.tweenTo(0.6f, 0.5f, 0, Easing.CONSTANT);
					advertSprite.scale.tweenTo(1, 1, 0.5f, Easing.ELASTICOUT);
					
					evt.stop();
				}
			}
		}
		
		// Open the website once the advert jingle has finished playing
		if (evt.type == EventType.GAME && evt.message.equals("sound_stop")
				&& ((Sound) evt.data).getName().equals("advert_jingle_up")) {
			// Only the advert jingle created in the press handler carries this name, and the
			// handler expects evt.data to be a Sound for it.
			Core.host.openUrl("http://studio.example/StarReaction");
			evt.stop();
		}
		
		// Events not stopped above are passed on to the base entity handler.
		if (!evt.isStopped()) {
			super.onEvent(evt);
		}
	}
	
	/**
	 * Builds a menu from serialized text. A wrong type tag posts a data_cast_fail error event, but
	 * parsing still goes on. Each base value is deserialized into the menu, and each
	 * deserialize_action value is handed to deserializeAction.
	 */
	private static ModeSelectMenu fromData(String data) {
		DataReader reader = new DataReader(data);
		if (!reader.getType().equals("<ModeSelectMenu>")) {
			ErrorReport report = ErrorReport.fromKey("data_cast_fail");
			report.addDetail(reader.getType() + " =/= <ModeSelectMenu>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
		ModeSelectMenu menu = new ModeSelectMenu("obj");
		while (reader.hasNext()) {
			String key = reader.next();
			if (key.equals("base")) {
				Entity.deserializeInto(reader.next(), menu);
				continue;
			}
			if (key.equals("deserialize_action")) {
				menu.deserializeAction("<ModeSelectMenu>", reader.next());
			}
		}
		return menu;
	}
	
	/**
	 * Parses like fromData, but fills the given target and creates a new menu only when target is
	 * null.
	 */
	private static ModeSelectMenu fromDataInto(String data, ModeSelectMenu target) {
		DataReader reader = new DataReader(data);
		if (!reader.getType().equals("<ModeSelectMenu>")) {
			ErrorReport report = ErrorReport.fromKey("data_cast_fail");
			report.addDetail(reader.getType() + " =/= <ModeSelectMenu>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
		ModeSelectMenu menu = (target != null) ? target : new ModeSelectMenu("obj");
		while (reader.hasNext()) {
			String key = reader.next();
			if (key.equals("base")) {
				Entity.deserializeInto(reader.next(), menu);
				continue;
			}
			if (key.equals("deserialize_action")) {
				menu.deserializeAction("<ModeSelectMenu>", reader.next());
			}
		}
		return menu;
	}
	
	@Override
	public Copyable copy() {
		return copyInto((Copyable) null);
	}
	
	@Override
	public Copyable copyInto(Copyable target) {
		if (target == null) {
			// The new menu runs the constructor, so it loads the layout data before the base class
			// copies state onto it.
			target = new ModeSelectMenu(new String(name));
		}
		super.copyInto(target);
		return target;
	}
	
	/**
	 * Parses exactly like fromData and returns the menu typed as an Entity.
	 */
	private static Entity fromDataAsEntity(String data) {
		DataReader reader = new DataReader(data);
		if (!reader.getType().equals("<ModeSelectMenu>")) {
			ErrorReport report = ErrorReport.fromKey("data_cast_fail");
			report.addDetail(reader.getType() + " =/= <ModeSelectMenu>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
		ModeSelectMenu menu = new ModeSelectMenu("obj");
		while (reader.hasNext()) {
			String key = reader.next();
			if (key.equals("base")) {
				Entity.deserializeInto(reader.next(), menu);
				continue;
			}
			if (key.equals("deserialize_action")) {
				menu.deserializeAction("<ModeSelectMenu>", reader.next());
			}
		}
		return menu;
	}
}
