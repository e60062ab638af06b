/*
 * Builds and runs the in-game side panel that shows level progress. In par mode it shows the level
 * set and level name, the move count, the current medal, the par to beat, and menu and count-up
 * buttons; in endless mode it holds a score display plus time and panic meters. The constructor
 * picks one of these two layouts from GameState.mode when it runs, and getInstance keeps a single
 * panel until dispose clears it. Each frame, update either refreshes the moves and medal or fills
 * the panic meter and drains the clock. onEvent reacts to button presses, meter full and empty
 * events, and the +2 moves event, while the button methods start, stop and fade each button's
 * CButton component.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Camera3;
import com.dranotec.core.CameraGroup;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Display;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.HAlign;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Sprite;
import com.dranotec.core.TextElement;
import com.dranotec.core.TweenValue;
import com.dranotec.core.VAlign;

import java.util.Iterator;

public final class ParboxPanel extends Entity {
	/**
	 * The single shared panel. getInstance sets it and dispose clears it, so the next getInstance
	 * builds a fresh panel for whatever mode is then current.
	 */
	private static ParboxPanel instance = null;
	private Assets bodyImage = null;

	private TextElement levelSetText = null;
	private TextElement levelNameText = null;
	private TextElement movesLabel = null;
	private TextElement movesCountText = null;
	private TextElement forLabel = null;
	private TextElement parMovesText = null;
	private Entity medalIcon = null;

	public ScoreDisplay scoreMeter = null;
	public ParboxMeter timeMeter = null;
	public ParboxMeter panicMeter = null;

	/**
	 * Starts at 1.0, so the first heartbeat pulse fires on the first frame the panic meter is in
	 * overflow.
	 */
	private float pulseTimer = 1.0f;
	/**
	 * Its parity sets the heartbeat spacing: even means the next pulse comes 0.2 s later, odd
	 * means 1 s later. Warning pulses also increment it, which shifts that parity.
	 */
	private int pulseCount = 0;
	/**
	 * Count of large red warning pulses still to emit. meter_full sets it to 3, and while it is
	 * above 0 these pulses replace the heartbeat.
	 */
	private int pulsesLeft;

	/**
	 * Endless only: the current panic fill rate per second. It starts at 0.7 and grows while the
	 * panic meter fills.
	 */
	public float panicFillRate;

	private float spareFloat1;
	private float spareFloat2;
	private float spareFloat3;
	/**
	 * Multiplies both the panic fill step and the fill-rate cap. It starts at 1.0 and grows 10% on
	 * each overflow.
	 */
	private float panicSpeed;
	/**
	 * Rate handed to the time meter on each overflow. It starts at 0.0015 and grows 25% per
	 * overflow, capped at 0.01.
	 */
	private float drainRate;
	private float spareFloat4;

	/**
	 * Both flags only matter in endless. Either one halts the clock drain, the achievement timers
	 * and the pulses, and paused alone also halts panic filling.
	 */
	public boolean paused;
	public boolean stopped;
	/**
	 * Seconds of running endless play, compared against the 60, 180, 360 and 600 s achievement
	 * thresholds.
	 */
	private float endlessTime;
	/**
	 * Seconds the panic meter has spent out of overflow. Every meter_full resets it to 0, so
	 * reaching 180 needs 180 s of such time between overflows.
	 */
	private float holdTime;

	private StateButton menuButton = null;
	private StateButton giveUpButton = null;
	private StateButton skipTutorialButton = null;

	private boolean spareFlag;
	/**
	 * Set for tutorial-category sets here, or by addSkipTutorialButton. Its only use is deciding
	 * whether the skip button gets built.
	 */
	private boolean tutorialActive;

	/**
	 * Reads GameState.mode, levelSet and currentLevel once. The panel keeps what it read until
	 * close refreshes the texts or dispose lets a new panel be built.
	 */
	private ParboxPanel() {
		super("parbox");
		sortable = false;

		if (GameState.mode == GameMode.ENDLESS) {
			bodyImage = Assets.load("gfx/ui/parbox/body_endless");
		} else {
			bodyImage = Assets.load("gfx/ui/parbox/body");
		}
		Assets.Frame shot = bodyImage.getFrame(0);
		int w = shot.getWidth();
		int h = shot.getHeight();
		// Panel size is the body image's first frame scaled by Display.scale. Every later offset
		// based on getWidth or getHeight depends on this.
		setSize(
			(int) (w * Display.scale),
			(int) (h * Display.scale)
		);

		menuButton = new StateButton("menu_btn");
		menuButton.load(Assets.load("dat/button"));
		menuButton.setLabel("Menu");
		menuButton.getState("default").define(
			"default", (Color) Palette.tealAccent.copy(), "Menu"
		);
		menuButton.position.set(0.0f, 200.0f, 10.0f);
		menuButton.tint.tween.duration = 1.0f;
		// Buttons start fully transparent, and updateButtons fades them in using the 1 s tint
		// tween.
		menuButton.tint.set(1.0f, 1.0f, 1.0f, 0.0f);
		addChild(menuButton);

		if (GameState.mode != GameMode.ENDLESS) {
			levelSetText = new TextElement(
				"level_set_name_text",
				Assets.load("fnt/xolonium")
			);
			if (GameState.levelSet != null) {
				levelSetText.setText(GameState.levelSet.name);
			}
			levelSetText.position.set(0.0f, -getHeight() / 2.0f + 36.0f);
			levelSetText.scale.set(1.0f, 1.0f);
			// Shrink the text until it fits the panel
			while (levelSetText.getHeight() > 40.0f) {
				levelSetText.scale.add(-0.01f, -0.01f);
			}
			// Height is fitted first and then width, each by stepping the scale down 0.01 at a
			// time. The width limit is the panel width minus 40.
			while (levelSetText.getWidth() > getWidth() - 40.0f) {
				levelSetText.scale.add(-0.01f, -0.01f);
			}
			addChild(levelSetText);

			levelNameText = new TextElement(
				"level_name_text",
				Assets.load("fnt/xolonium")
			);
			if (GameState.currentLevel != null) {
				levelNameText.setText(GameState.currentLevel.name);
			}
			levelNameText.position.set(0.0f, -200.0f);
			levelNameText.scale.set(1.0f, 1.0f);
			while (levelNameText.getHeight() > 40.0f) {
				levelNameText.scale.add(-0.01f, -0.01f);
			}
			while (levelNameText.getWidth() > getWidth() - 40.0f) {
				levelNameText.scale.add(-0.01f, -0.01f);
			}
			addChild(levelNameText);

			movesLabel = new TextElement(
				"moves_text",
				Assets.load("fnt/xolonium")
			);
			movesLabel.setText("Moves:");
			movesLabel.setAlignment(HAlign.LEFT, VAlign.CENTER);
			movesLabel.position.set(
				-getWidth() / 2.0f + 60.0f,
				levelNameText.position.getY() + 100.0f
			);
			movesLabel.scale.set(0.5f, 0.5f);
			addChild(movesLabel);

			movesCountText = new TextElement(
				"num_moves_text",
				Assets.load("fnt/xolonium")
			);
			movesCountText.setText("0");
			// The count sits a quarter of the panel width right of centre, on the same row as the
			// label.
			movesCountText.position.set(getWidth() / 4.0f, movesLabel.position.getY());
			movesCountText.scale.set(0.5f, 0.5f);
			addChild(movesCountText);

			forLabel = new TextElement("for_text", Assets.load("fnt/xolonium"));
			forLabel.setText("For     :");
			forLabel.setAlignment(HAlign.LEFT, VAlign.CENTER);
			forLabel.position.set(
				movesLabel.position.getX(), movesLabel.position.getY() + 75.0f
			);
			forLabel.scale.set(0.5f, 0.5f);
			addChild(forLabel);

			medalIcon = Entity.create("par_medal");
			medalIcon.sprite.addFrame(Assets.load("gfx/ui/medal_gold_small"));
			medalIcon.sprite.addFrame(Assets.load("gfx/ui/medal_silver_small"));
			medalIcon.sprite.addFrame(Assets.load("gfx/ui/medal_bronze_small"));
			medalIcon.position.set(-20.0f, forLabel.position.getY());
			addChild(medalIcon);

			Entity medalShadow = Entity.create("par_medal_shadow");
			medalShadow.sprite.addFrame(Assets.load("gfx/ui/medal_bronze_small"));
			medalShadow.tint.set(0.0f, 0.0f, 0.0f, 0.5f);
			// The shadow is a child of the medal, offset by 5,5 and one unit behind it. It keeps
			// the bronze frame whatever medal is shown.
			medalShadow.position.set(5.0f, 5.0f, -1.0f);
			medalIcon.addChild(medalShadow);

			parMovesText = new TextElement(
				"par_moves_text", Assets.load("fnt/xolonium")
			);
			if (GameState.currentLevel != null) {
				parMovesText.setText(String.valueOf(
					GameState.currentLevel.parGold
				));
			}
			parMovesText.position.set(getWidth() / 4.0f, forLabel.position.getY());
			parMovesText.scale.set(0.5f, 0.5f);
			addChild(parMovesText);

			// In par mode the meters stay null, so any code touching them must check the mode
			// first.
			scoreMeter = null;
			timeMeter = null;
			panicMeter = null;

			// Moves the menu button from y 200 to y 85, away from the count-up button placed at y
			// 220.
			menuButton.position.add(0.0f, -115.0f);

			giveUpButton = new StateButton("give_up_btn");
			giveUpButton.load(Assets.load("dat/button"));
			giveUpButton.setLabel("Count up");
			giveUpButton.getState("default").define(
				"default", (Color) Palette.purpleAccent.copy(),
				"Count up"
			);
			giveUpButton.position.set(0.0f, 220.0f, 10.0f);
			giveUpButton.tint.tween.duration = 1.0f;
			giveUpButton.tint.set(1.0f, 1.0f, 1.0f, 0.0f);
			// Unusable while unseen; updateButtons starts it unless the skip button takes its place.
			((Flare) giveUpButton.getComponent("CButton")).stop();
			addChild(giveUpButton);

			if (GameState.levelSet != null && GameState.levelSet.category == Category.TUTORIAL) {
				tutorialActive = true;
			}
		} else {
			panicFillRate = 0.7f;
			scoreMeter = new ScoreDisplay("score_meter");
			scoreMeter.position.set(0.0f, -200.0f);
			addChild(scoreMeter);

			timeMeter = new ParboxMeter("time_meter");
			timeMeter.setBodySprite(Assets.load(
				"gfx/ui/parbox/time_meter_body"
			));
			timeMeter.setBarColor(0.0f, 255.0f, 72.0f, 1.0f);
			// The clock starts full at 120, and update subtracts delta from it each frame.
			timeMeter.setMaxValue(120.0f);
			timeMeter.setValue(120.0f);
			timeMeter.position.set(0.0f, scoreMeter.position.getY() + 150.0f);
			addChild(timeMeter);

			panicMeter = new ParboxMeter("panic_meter");
			panicMeter.setBodySprite(Assets.load(
				"gfx/ui/parbox/panic_meter_body"
			));
			panicMeter.setBarColor(255.0f, 78.0f, 0.0f, 1.0f);
			// Panic capacity starts at 60 and is raised 10% on each overflow: 60, 66, 72.6 and so
			// on.
			panicMeter.setMaxValue(60.0f);
			panicMeter.position.set(0.0f, timeMeter.position.getY() + 125.0f);
			addChild(panicMeter);

			stopped = false;
			paused = false;
			panicSpeed = 1.0f;
			drainRate = 0.0015f;
		}

		endlessTime = 0.0f;

		// Start below the visible area and ease in
		position.set(
			0.0f, Core.mainLayer.getBottom() + getHeight() / 2.0f + 45.0f,
			0.0f
		);
		position.tween.duration = 2.5f;
		position.tween.easing = Easing.EASEOUT;

		// Subscribes to GUI events so the buttons' press messages reach onEvent.
		Event.register(this, EventType.GUI);
	}

	public static ParboxPanel getInstance() {
		if (instance == null) {
			instance = new ParboxPanel();
		}
		return instance;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Clearing the shared reference lets getInstance build a new panel, which re-reads the
		// mode and level data.
		instance = null;
	}

	public void close() {
		// Repeated calls after dispose do nothing.
		if (disposed) {
			return;
		}

		if (GameState.mode != GameMode.ENDLESS) {
			if (GameState.levelSet != null) {
				levelSetText.setText(GameState.levelSet.name);
			}
			levelSetText.scale.set(1.0f, 1.0f);
			while (levelSetText.getHeight() > 40.0f) {
				levelSetText.scale.add(-0.01f, -0.01f);
			}
			while (levelSetText.getWidth() > getWidth() - 40.0f) {
				levelSetText.scale.add(-0.01f, -0.01f);
			}

			if (GameState.currentLevel != null) {
				levelNameText.setText(GameState.currentLevel.name);
			}
			levelNameText.scale.set(1.0f, 1.0f);
			while (levelNameText.getHeight() > 40.0f) {
				levelNameText.scale.add(-0.01f, -0.01f);
			}
			while (levelNameText.getWidth() > getWidth() - 40.0f) {
				levelNameText.scale.add(-0.01f, -0.01f);
			}

			movesCountText.setText("0");

			if (GameState.currentLevel != null) {
				parMovesText.setText(
					String.valueOf(GameState.currentLevel.parGold)
				);
			}
		}

		// Meters, buttons and the score display stay visible while everything else is hidden. Only
		// buttons stay unfrozen.
		for (Entity e : getChildren()) {
			if (
				!(e instanceof ParboxMeter) &&
				!(e instanceof StateButton) &&
				!(e instanceof ScoreDisplay)
			) {
				e.visible = false;
			}
			if (!(e instanceof StateButton)) {
				e.frozen = true;
			}
		}

		closing = true;

		Iterator iterator = getChildren().iterator();
		while (iterator.hasNext()) {
			Entity e = (Entity) iterator.next();
			e.closing = true;
		}

		// Stops and fades out only the buttons whose CButton is running. The skip button is left
		// as it is.
		resetButtonStates();
	}

	public void addSkipTutorialButton() {
		position.set(
			Core.mainLayer.getLeft() + getWidth() / 2.0f + 25.0f, position.getY()
		);

		// The scene is cast only when the first test fails, so the panel must then belong to a
		// GameplayScene. Because && binds tighter than ||, forceTutorial turns the tutorial on in
		// either mode.
		if (
			GameState.mode == GameMode.ENDLESS && Core.getSaveData().getString(
				"endless_tutorial_shown"
			).equals("False") ||
			((GameplayScene) getScene()).forceTutorial
		) {
			tutorialActive = true;
		}

		if (tutorialActive ) {
			skipTutorialButton = new StateButton("skip_tutorial_btn");
			skipTutorialButton.load(Assets.load("dat/button"));
			skipTutorialButton.getState("default").define(
				"default", (Color) Palette.purpleAccent.copy(), "Skip tutorial"
			);
			if (GameState.mode == GameMode.ENDLESS) {
				skipTutorialButton.position.set(
					menuButton.position.getX(), menuButton.position.getY(), 10.0f
				);
			} else {
				skipTutorialButton.position.set(
					giveUpButton.position.getX(), giveUpButton.position.getY()
				);
			}
			skipTutorialButton.tint.tween.duration = 1.0f;
			// The skip button starts hidden, transparent and with its CButton not started.
			// enableTutorialButtons or updateButtons reveal it later.
			skipTutorialButton.hidden = true;
			skipTutorialButton.tint.set(
				1.0f, 1.0f, 1.0f, 0.0f
			);
			addChild(skipTutorialButton);
		} else {
			skipTutorialButton = null;
		}
	}

	public void alignRight() {
		// Sets x to the layer's left edge minus the panel's full width and keeps y.
		position.set(
			Core.mainLayer.getLeft() - getWidth(),
			position.getY()
		);
	}

	/** World position of the move counter, where +2 sprites fly to. */
	public float[] getMovesCountPosition() {
		return movesCountText.position.getAbsolute();
	}

	public void updateButtons() {
		// Reads the menu alpha before the fade-in below. The skip button therefore replaces
		// count-up only when the menu is fully transparent at call time, as after construction,
		// and never in endless.
		boolean skipShown = (
			skipTutorialButton != null &&
			menuButton.tint.alpha == 0.0f
		);
		if (GameState.mode == GameMode.ENDLESS) {
			skipShown = false;
		}

		Flare flare = (Flare) menuButton.getComponent("CButton");
		flare.start();
		menuButton.tint.fadeTo(1.0f, 1.0f, 1.0f, 1.0f);

		if (giveUpButton != null && !skipShown) {
			// Counting up is unavailable while the level has a restriction set
			boolean giveUpShown = true;
			// A count-up button exists only in par mode, and there currentLevel must be non-null
			// here.
			if (GameState.currentLevel.restriction != null) {
				giveUpShown = false;
			}
			flare = (Flare) giveUpButton.getComponent("CButton");
			if (giveUpShown) {
				flare.start();
				giveUpButton.applyColor(Palette.purpleAccent);
			} else {
				// A restricted level still fades the button in, but greyed in charcoal and with
				// CButton stopped, so it shows but does not respond.
				flare.stop();
				giveUpButton.applyColor(Palette.charcoal);
			}
			giveUpButton.tint.fadeTo(1.0f, 1.0f, 1.0f, 1.0f);
		}

		if (skipTutorialButton != null) {
			if (!skipShown) {
				flare = (Flare) skipTutorialButton.getComponent(
					"CButton"
				);
				flare.stop();
				skipTutorialButton.tint.fadeTo(
					1.0f, 1.0f, 1.0f, 0.0f
				);
			} else {
				// This fades the skip button in but does not start its CButton.
				showSkipTutorialButton();
			}
		}
	}

	public void showSkipTutorialButton() {
		if (skipTutorialButton != null) {
			skipTutorialButton.hidden = false;
			skipTutorialButton.tint.fadeTo(
				1.0f, 1.0f, 1.0f, 1.0f
			);
		}
	}

	/**
	 * For the endless tutorial: the skip button, which sits in the menu button's place, is made
	 * usable and faded in. The menu button stays hidden until updateButtons runs after the
	 * tutorial.
	 */
	public void enableTutorialButtons() {
		if (skipTutorialButton != null) {
			((Flare) skipTutorialButton.getComponent("CButton")).start();
			showSkipTutorialButton();
		}
	}

	public void resetButtonStates() {
		Flare button_1 = (Flare) menuButton.getComponent(
			"CButton"
		);
		if (button_1.isRunning()) {
			button_1.stop();
			menuButton.tint.fadeTo(1.0f, 1.0f, 1.0f, 0.0f);
		}
		Flare button_2 = null;
		if (giveUpButton != null) {
			button_2 = (Flare) giveUpButton.getComponent(
				"CButton"
			);
			if (button_2.isRunning()) {
				button_2.stop();
				giveUpButton.tint.fadeTo(1.0f, 1.0f, 1.0f, 0.0f);
			}
		}
	}

	/**
	 * Returns whether the menu's CButton is running, meaning updateButtons started it and
	 * resetButtonStates has not stopped it since.
	 */
	public boolean isMenuPressed() {
		Flare flare = (Flare) menuButton.getComponent("CButton");
		return (flare.isRunning());
	}

	@Override
	public void onEvent(Event e) {
		if (e.type == EventType.GUI) {
			if (e.source == menuButton) {
				if (e.message.equals("press")) {
					GameState.showDialogMenu();
					e.stop();
				}
			} else if (e.source == giveUpButton && giveUpButton != null) {
				if (e.message.equals("press")) {
					Board board = Board.getInstance();
					// A dialog opens only on a stable board, but the press is consumed either way.
					if (board.isStable()) {
						SpecialPower sp = (SpecialPower) Core.currentEntities.find("special_power");
						// While the special_power entity is active the press is swallowed and the
						// method returns early, so super.onEvent is skipped.
						if (
							sp != null &&
							sp.isActive()
						) {
							e.stop();
							return;
						}
						DialogYesNo dialog = new DialogYesNo(
							"dialog"
						);
						dialog.setText(
							"Count up remaining stars?\nEach star is +2 moves."
						);
						final Event giveUpEvent = new Event(
							dialog, EventType.GAME,
							"give_up"
						);
						// Answering yes sends a GAME "give_up" event from the dialog, which no
						// branch in this method handles.
						dialog.setYesAction(giveUpEvent);
						Core.currentEntities.add(dialog);
					}
					e.stop();
				}
			} else if (
				e.source == skipTutorialButton &&
				skipTutorialButton != null
			) {
				if (e.message.equals("press")) {
					Board board = Board.getInstance();
					// Skipping works only after the initial spawn, with a finished active tutorial
					// and a stable board. Otherwise the press is still consumed.
					if (
						board.isInitialSpawnDone() &&
						board.activeTutorial != null &&
						board.activeTutorial.isDone() &&
						board.isStable()
					) {
						board.finishTutorial();
					}
					e.stop();
				}
			}
		} else if (e.type == EventType.GAME) {
			// Every GAME event from the time meter is consumed, but only meter_empty opens the
			// "Out of time!" WinPanel.
			if (e.source == timeMeter) {
				if (e.message.equals("meter_empty")) {
					WinPanel win = new WinPanel(
						"Out of time!"
					);
					Core.currentEntities.add(win);
				}

				e.stop();
			} else if (e.source == panicMeter) {
				if (e.message.equals("meter_full")) {
					// Panic overflow: drain the clock faster and make the next round harder
					holdTime = 0.0f;
					panicMeter.rate = 0.0f;
					// The clock takes the drain rate from before this overflow, and the next
					// overflow is 25% steeper: 0.0015, 0.001875, 0.00234 and so on. The ninth
					// overflow reaches the 0.01 cap.
					timeMeter.rate = -drainRate;
					drainRate *= 1.25f;
					if (drainRate > 0.01f) {
						drainRate = 0.01f;
					}
					panicMeter.setMaxValue(
						panicMeter.getMaxValue() * 1.1f
					);
					panicSpeed *= 1.1f;
					// A green value below 1 marks the overflow: while it lasts, update stops
					// filling and emits pulses instead of adding hold time.
					panicMeter.tint.set(
						1.0f, 0.5f, 0.5f, 1.0f
					);
					Sound panicFull = Sound.create(
						"panic_full",
						Assets.load("snd/sfx/panic_full")
					);
					panicFull.setVolume(0.5f);
					Sound.play(panicFull);
					pulsesLeft = 3;
				} else if (e.message.equals("meter_empty")) {
					// Restoring green to 1 resumes filling. The fill rate in panicFillRate is not reset,
					// so it continues from where it stopped.
					panicMeter.rate = 0.0f;
					timeMeter.rate = 0.0f;
					panicMeter.tint.set(
						1.0f, 1.0f, 1.0f, 1.0f
					);
					pulseTimer = 1.0f;
					pulseCount = 0;

					Entity smoke1 = Entity.create("smoke1");
					smoke1.sprite.addFrame(Assets.load("gfx/ui/parbox/smoke"));
					// Two smoke puffs sit at plus and minus 0.475 of the meter width, and the
					// second is mirrored by its −1 x scale. Each one kills itself when its
					// animation stops.
					smoke1.position.set(
						panicMeter.position.getX() + panicMeter.getWidth() * 0.475f,
						panicMeter.position.getY() - smoke1.sprite.getHeight() / 8.0f,
						11.0f
					);
					smoke1.addAction(
						new Action(
							"kill",
							new Event(
								smoke1,
								EventType.GAME,
								"animation_stop"
							),
							new Event(
								smoke1,
								EventType.GAME,
								"kill"
							),
							Scope.LOCAL
						)
					);
					addChild(smoke1);

					Entity smoke2 = Entity.create("smoke2");
					smoke2.sprite.addFrame(Assets.load("gfx/ui/parbox/smoke"));
					smoke2.position.set(
						panicMeter.position.getX() - panicMeter.getWidth() * 0.475f,
						panicMeter.position.getY() - smoke2.sprite.getHeight() / 8.0f,
						11.0f
					);
					smoke2.addAction(
						new Action(
							"kill",
							new Event(
								smoke2,
								EventType.GAME,
								"animation_stop"
							),
							new Event(
								smoke2,
								EventType.GAME,
								"kill"
							),
							Scope.LOCAL
						)
					);
					smoke2.scale.set(-1.0f, 1.0f);
					addChild(smoke2);

					Sound panicEmpty = Sound.create(
						"panic_empty",
						Assets.load("snd/sfx/panic_empty")
					);
					panicEmpty.setVolume(1.0f);
					Sound.play(panicEmpty);
				}

				e.stop();
			} else if (e.message.equals("moves_increase")) {
				Sound.play(Sound.create(
					"hit",
					Assets.load("snd/sfx/plus2_hit")
				));
				Board board = Board.getInstance();
				// The move count always rises by 2. While pendingBonuses is above 0, one of them
				// is used up instead of updating the text and checking par.
				board.moveCount += 2;
				if (board.pendingBonuses > 0) {
					board.pendingBonuses--;
				} else {
					if (!board.finished) {
						movesCountText.setText(
							String.valueOf(board.moveCount)
						);
						// Reaching parBronze opens the "Over par." LosePanel. For example, with
						// parBronze 18, a +2 at 16 moves gives 18 and loses.
						if (
							board.moveCount >=
							GameState.currentLevel.parBronze
						) {
							LosePanel lose = new LosePanel(
								"Over par."
							);
							Core.currentEntities.add(lose);
						}
					}
				}

				// Removing any earlier cshake first stops shakes from stacking when several +2
				// hits arrive close together.
				removeComponent("cshake");
				ShakeEffect effect = new ShakeEffect(
					"cshake", 16.0f
				);
				TweenValue effectEnd = new TweenValue(
					"hp", 0.3f, Curve.range(0.0f, 0.3f)
				);
				effectEnd.setDelta(-1.0f);
				effect.addComponent(effectEnd);
				// The shake ends itself when its hp value reaches its minimum.
				effect.addAction(
					new Action(
						"kill",
						new Event(
							effect, EventType.GAME,
							"hp_minimum_value_reached"
						),
						new Event(
							effect, EventType.GAME,
							"kill"
						),
						Scope.LOCAL
					)
				);
				addEffect(effect);
			}
		}

		// Every event reaches the base handler, stopped or not, except on the early return in the
		// count-up branch.
		super.onEvent(e);
	}

	@Override
	public void update(float delta) {
		Board board = Board.getInstance();
		// Moves, medal and panic filling wait for a finished or stable board. The clock drain
		// further down runs regardless of the board.
		if (board.finished || board.isStable()) {
			if (GameState.mode != GameMode.ENDLESS) {
				int moves = board.moveCount;
				movesCountText.setText(String.valueOf(moves));
				// Downgrade the medal once a par threshold is reached
				if (
					GameState.currentLevel != null &&
					(board.finished ||
						!board.hasNoRegularTiles())
				) {
					// Both checks can pass in one frame, and the later one wins. For example, with
					// parGold 10, parSilver 14 and parBronze 18: at 12 moves the medal turns
					// silver and 14 shows; at 15 it turns bronze and 18 shows.
					if (
						moves >= GameState.currentLevel.parGold
					) {
						medalIcon.sprite.showSprite(
							"medal_silver_small"
						);
						parMovesText.setText(
							String.valueOf(
								GameState.currentLevel.parSilver
							)
						);
					}
					if (
						moves >= GameState.currentLevel.parSilver
					) {
						medalIcon.sprite.showSprite(
							"medal_bronze_small"
						);
						parMovesText.setText(
							String.valueOf(
								GameState.currentLevel.parBronze
							)
						);
					}
				}
			} else {
				if (!paused) {
					timeMeter.paused = false;
					panicMeter.paused = false;
					if (panicMeter.tint.green == 1.0f) {
						panicMeter.setValue(
							panicMeter.getValue() +
							(
								delta * panicFillRate *
								panicSpeed
							)
						);
						// The rate grows exponentially, adding 37% of itself per second times
						// panicSpeed. From 0.7 at panicSpeed 1 it reaches the 2.0 cap after about
						// ln(2/0.7)/0.37 ≈ 2.8 s of filling, and a final step may pass the cap for
						// one frame before being pinned.
						if (panicFillRate < 2.0f * panicSpeed) {
							panicFillRate += (
								panicFillRate * 0.37f *
								panicSpeed *
								delta
							);
						} else {
							panicFillRate = 2.0f * panicSpeed;
						}
					}
				} else {
					// When paused, only the time meter is flagged paused.
					timeMeter.paused = true;
				}
			}
		}

		if (GameState.mode == GameMode.ENDLESS) {
			if (!stopped && !paused) {
				// Without other rates, the clock falls by one unit per second.
				timeMeter.setValue(
					timeMeter.getValue() - delta
				);
				endlessTime += delta;
				// The thresholds are nested, so each deeper check runs only once the shorter ones
				// have passed. Each achievement unlocks only if it is not already complete.
				if (endlessTime >= 60.0f) {
					Cooldown achievement = Achievements.findById(74);
					if (!achievement.isComplete()) {
						Achievements.unlock(achievement.getName());
					}
					if (endlessTime >= 180.0f) {
						Cooldown sub = Achievements.findById(13);
						if (!sub.isComplete()) {
							Achievements.unlock(sub.getName());
						}
						if (endlessTime >= 360.0f) {
							sub = Achievements.findById(14);
							if (!sub.isComplete()) {
								Achievements.unlock(sub.getName());
							}
							if (endlessTime >= 600.0f) {
								sub = Achievements.findById(15);
								if (!sub.isComplete()) {
									Achievements.unlock(sub.getName());
								}
							}
						}
					}
				}

				if (panicMeter.tint.green == 1.0f) {
					holdTime += delta;
				} else {
					// Emit warning pulses from the panic meter
					pulseTimer += delta;
					// Heartbeat: pulses come in pairs 0.2 s apart with a 1 s gap, because even
					// counts subtract only 0.2 from the 1.0 threshold.
					if (pulsesLeft <= 0) {
						if (pulseTimer >= 1.0f) {
							if (pulseCount % 2 != 0) {
								pulseTimer -= 1.0f;
							} else {
								pulseTimer -= 0.2f;
							}

							// Each pulse is a copy of the panic meter placed 100 in front of it.
							// It grows to 1.5 times and fades to transparent over 0.5 s, then
							// kills itself once its tint reaches the target.
							Entity pulse = (Entity) panicMeter.copy();
							pulse.position.set(
								panicMeter.position.getX(),
								panicMeter.position.getY(),
								panicMeter.position.getZ() + 100.0f
							);
							pulse.scale.animateTo(
								1.5f, 1.5f, 0.5f,
								Easing.EXPOOUT
							);
							pulse.tint.animateTo(
								panicMeter.tint.red,
								panicMeter.tint.green,
								panicMeter.tint.blue, 0.0f,
								0.5f, Easing.EXPOOUT
							);
							pulse.visible = true;
							pulse.frozen = false;
							addChild(pulse);
							pulse.addAction(
								new Action(
									"kill",
									new Event(
										pulse,
										EventType.GAME,
										"reached_target_color"
									),
									new Event(
										pulse,
										EventType.GAME,
										"kill"
									),
									Scope.LOCAL
								)
							);

							pulseCount++;
						}
					} else {
						// Warning pulses come every 0.65 s: red, growing to 2.5 times, and linear.
						// pulseTimer is not reset at overflow, so the first can fire at once.
						// After three pulses the heartbeat resumes if the meter is still red.
						if (pulseTimer >= 0.65f) {
							pulseTimer = 0.0f;

							Entity pulse = (Entity) panicMeter.copy();
							pulse.position.set(
								panicMeter.position.getX(),
								panicMeter.position.getY(),
								panicMeter.position.getZ() + 100.0f
							);
							pulse.scale.animateTo(
								2.5f, 2.5f, 0.65f,
								Easing.CONSTANT
							);
							pulse.tint.set(
								1.0f, 0.0f, 0.0f, 1.0f
							);
							pulse.tint.animateTo(
								1.0f, 0.0f, 0.0f,
								0.0f, 0.65f,
								Easing.CONSTANT
							);
							pulse.visible = true;
							pulse.frozen = false;
							addChild(pulse);
							pulse.addAction(
								new Action(
									"kill",
									new Event(
										pulse,
										EventType.GAME,
										"reached_target_color"
									),
									new Event(pulse,
										EventType.GAME,
										"kill"
									),
									Scope.LOCAL
								)
							);

							pulseCount++;
							pulsesLeft--;
						}
					}
				}

				// Evaluated every running frame. It unlocks only while the achievement is still
				// incomplete.
				if (holdTime >= 180.0f) {
					Cooldown achievement = Achievements.findById(41);
					if (!achievement.isComplete()) {
						Achievements.unlock(achievement.getName());
					}
				}
			} else {
				timeMeter.paused = true;
			}
		}

		super.update(delta);
	}

	@Override
	public void draw(CameraGroup g) {
		// The body is drawn at the position minus the pivot, with unit scale and white tint,
		// before super.draw(g) runs.
		Sprite.draw(
			bodyImage,
			position.getX() - pivot.getX(), position.getY() - pivot.getY(),
			0.0f, 1.0f, 1.0f, 0.0f, 0.0f,
			new float[] { 1.0f, 1.0f, 1.0f, 1.0f }
		);

		super.draw(g);
	}
}
