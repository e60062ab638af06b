/*
 * Runs the end-of-level sequence as a timed chain driven by update: after 2.5 seconds the title
 * text and stats panel slide out, then the whole screen rises, a medal is created and scaled in,
 * and after a pause the medal moves aside while the buttons fade in. Boolean flags make each stage
 * fire once, in order. init swaps gameplay music for menu music and records the level's earlier
 * status, and the medal stage may store a new best score. handleEvent turns button presses into
 * scene changes, with extra branches when GameState.instructionsShown is set.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;

/**
 * Level complete screen.
 */
public final class LevelCompleteScreen extends SpecialMessage
{
	/**
	 * Starts one main-layer width to the right and is moved by offsets, each of which tweens over
	 * 0.5 seconds with ease-out.
	 */
	private LevelStatsPanel statsPanel;

	/**
	 * Seconds left before the title and stats panel slide out; counts down in update until it
	 * reaches zero or below.
	 */
	private float timer;
	/**
	 * Seconds the medal stays at full size before it moves aside; counts down only while the
	 * medal's scale is exactly 1.
	 */
	private float medalTimer;

	/**
	 * One-shot stage flags; update checks them so each stage runs on a single frame even though
	 * its trigger stays true.
	 */
	private boolean panelsSlidOut;
	private boolean titleMoving;
	private boolean medalCreated;
	private boolean buttonsFaded;

	private MedalPanel medal;
	private StateButton continueButton;
	private StateButton retryButton;
	private StateButton quitButton;

	/**
	 * Built here but pushed only when the buttons fade in, carrying the status recorded in init.
	 */
	private Move stats;

	public LevelCompleteScreen()
	{
		super("Level complete!");

		statsPanel = new LevelStatsPanel();
		statsPanel.position.set(Core.mainLayer.getWidth(), 0, 15);
		statsPanel.position.tween.duration = 0.5f;
		statsPanel.position.tween.easing = Easing.EASEOUT;
		addChild(statsPanel);

		timer = 2.5f;
		medalTimer = 1.75f;

		text.position.tween.duration = 0.5f;

		panelsSlidOut = false;
		titleMoving = false;
		medalCreated = false;
		buttonsFaded = false;

		// Each button starts fully transparent; with the 230 spacing they sit at y 255, 485 and
		// 715.
		continueButton = new StateButton("continue_btn");
		continueButton.load(Assets.get("dat/button_big"));
		continueButton.position.set(0, 255, 1.0f);
		continueButton.color.alpha = 0;
		addChild(continueButton);

		ButtonStyle continueStyle = new ButtonStyle("default", (Color) Palette.tealAccent.copy(), "Continue!", "snd/sfx/on", "snd/sfx/jingle_up");
		continueButton.addState(continueStyle);

		retryButton = new StateButton("retry_btn");
		retryButton.load(Assets.get("dat/button_big"));
		retryButton.position.set(0, continueButton.position.getY() + 230.0f, 1.0f);
		retryButton.color.alpha = 0;
		addChild(retryButton);

		ButtonStyle retryStyle = new ButtonStyle("default", (Color) Palette.indigoMid.copy(), "Retry", "snd/sfx/on", "snd/sfx/jingle_up");
		retryButton.addState(retryStyle);

		quitButton = new StateButton("quit_btn");
		quitButton.load(Assets.get("dat/button_big"));
		quitButton.position.set(0, retryButton.position.getY() + 230.0f, 1.0f);
		quitButton.color.alpha = 0;
		addChild(quitButton);

		ButtonStyle quitStyle = new ButtonStyle("default", (Color) Palette.purpleAccent.copy(), "Quit", "snd/sfx/on", "snd/sfx/jingle_down");
		quitButton.addState(quitStyle);

		// In this mode there is no continue button: retry moves to y 350 and quit to y 600, and
		// quit later leads back to the level editor for custom levels.
		if (GameState.instructionsShown)
		{
			removeChild(continueButton);
			quitButton.setLabel("Quit to editor");
			retryButton.position.set(0, 350.0f);
			quitButton.position.set(0, retryButton.position.getY() + 250.0f);
		}

		stats = new Move(ActionType.LEVEL_CLEAR);

		Event.register(this, EventType.GAME);
		Event.register(this, EventType.GUI);
	}

	@Override
	public void init()
	{
		if (destroyed)
			return;
		super.init();

		// The buttons stay disabled until update fades them in, so nothing can be pressed during
		// the animation.
		if (!GameState.instructionsShown)
			((Flare)continueButton.getComponent("CButton")).disable();
		((Flare)retryButton.getComponent("CButton")).disable();
		((Flare)quitButton.getComponent("CButton")).disable();

		// Recorded before update can overwrite the level's status, so the pushed move keeps the
		// status from before this clear.
		stats.values.put("prev_status", GameState.currentLevel.status);

		Sound music = Sound.find("gameplay_bgm");

		// Fades the gameplay music to volume 0 over 1 second while the menu music, started at 0,
		// fades up to 1.
		music.fade(0, 1, Easing.CONSTANT);

		music = Sound.create("menu_bgm", Assets.get("snd/music/menu"));
		music.setVolume(0);
		music.fade(1, 1, Easing.CONSTANT);
		Sound.play(music);

		Sound sfx = Sound.create("level_complete", Assets.get("snd/sfx/level_complete"));
		sfx.setVolume(0.6f);
		// handleEvent stops the sound_stop GAME event that this sound produces, so no other
		// listener acts on it.
		sfx.notifyOnStop = true;
		Sound.play(sfx);
	}

	@Override
	public void handleEvent(Event event)
	{
		// Swallow the stop event of the level complete sound
		if (event.type == EventType.GAME)
		{
			// GAME events never reach super.handleEvent; only GUI events that are not stopped are
			// passed on.
			if (event.message.equals("sound_stop"))
			{
				Sound sound = (Sound) event.data;
				if (sound.getName().equals("level_complete"))
					event.stop();
			}
		}

		if (event.type == EventType.GUI)
		{
			if (event.source == continueButton && !GameState.instructionsShown)
			{
				if (event.message.equals("press"))
				{
					// If another level follows, it becomes current: in a set of 5, index 3 moves
					// to index 4, and only index 4 takes the else branch.
					if (GameState.levelSet.indexOfLevel(GameState.currentLevel) < GameState.levelSet.getLevelCount() - 1)
					{
						GameState.currentLevel = GameState.levelSet.getLevel(GameState.levelSet.indexOfLevel(GameState.currentLevel) + 1);
						GameState.fadeInto(new GameplayScene());
					}
					else
					{
						// After the last level, CLASSIC and DELUXE clear currentLevel before going
						// to level select. CUSTOM keeps it, and ENDLESS only logs and stays on
						// this screen.
						switch (GameState.mode)
						{
							case CLASSIC:
								GameState.currentLevel = null;
								GameState.fadeInto(new LevelSelectScene());
								break;
							case DELUXE:
								GameState.currentLevel = null;
								GameState.fadeInto(new LevelSelectScene());
								break;
							case ENDLESS:
								System.err.println("What have you done.");
								break;
							case CUSTOM:
								GameState.fadeInto(new LevelSelectScene());
								break;
						}
					}
					event.stop();
				}
			}
			else if (event.source == retryButton)
			{
				if (event.message.equals("press"))
				{
					GameState.fadeInto(new GameplayScene());
					event.stop();
				}
			}
			else if (event.source == quitButton)
			{
				if (event.message.equals("press"))
				{
					switch (GameState.mode)
					{
						case CLASSIC:
							GameState.fadeInto(new LevelSelectScene());
							break;
						case DELUXE:
							GameState.fadeInto(new LevelSelectScene());
							break;
						case ENDLESS:
							System.err.println("What have you done.");
							break;
						case CUSTOM:
							// Custom levels go back to the editor when instructionsShown is set,
							// and to level select otherwise.
							if (GameState.instructionsShown)
								GameState.fadeInto(new LevelEditScene());
							else
								GameState.fadeInto(new LevelSelectScene());
							break;
					}
					event.stop();
				}
			}

			if (!event.isStopped())
				super.handleEvent(event);
		}
	}

	@Override
	public void update(float delta)
	{
		super.update(delta);

		if (timer <= 0)
		{
			if (!panelsSlidOut)
			{
				panelsSlidOut = true;
				// Both tweens start on the same frame, so the title and the stats panel leave
				// together.
				text.position.offset(-2700, 0);
				statsPanel.position.offset(-2700, 0);
			}
		}
		else
			timer -= delta;

		// The rise of 300 starts once the stats panel reports finished. The medal is created only
		// after that tween is idle again.
		if (statsPanel.isFinished())
		{
			if (!titleMoving)
			{
				titleMoving = true;
				position.tweenBy(0, -300, 0, 0.5f, Easing.CONSTANT);
			}

			if (titleMoving && position.isIdle())
			{
				if (!medalCreated)
				{
					medalCreated = true;

					// Pick the medal from the move count and display it
					MedalType medalType = MedalType.GOLD;
					int mc = Board.getInstance().moveCount;

					// Example: with parGold 10 and parSilver 15, a count of 10 gives gold, 12
					// gives silver and 16 gives bronze. parBronze is not checked, so any count
					// above parSilver is bronze.
					if (mc > GameState.currentLevel.parGold)
						medalType = MedalType.SILVER;
					if (mc > GameState.currentLevel.parSilver)
						medalType = MedalType.BRONZE;

					medal = new MedalPanel("medal", medalType);
					medal.position.set(0, 400, 30);
					medal.color.alpha = 0;
					medal.color.tweenTo(1, 1, 1, 1, 1, Easing.CONSTANT);
					medal.scale.set(10, 10);
					medal.scale.tweenTo(1, 1, 1, Easing.CONSTANT);
					// When the medal emits reached_target_scale, it fires show_particles on
					// itself.
					medal.addAction(new Action("show_particles", new Event(medal, EventType.GAME, "reached_target_scale"), new Event(medal, EventType.GAME, "show_particles"), Scope.LOCAL));
					addChild(medal);

					// Update the status of the level and save it
					if (!GameState.instructionsShown)
					{
						// A score is stored only if it beats the best or no best exists yet (-1).
						// Status changes only then, so a worse replay keeps the earlier medal.
						if (mc < GameState.currentLevel.bestScore || GameState.currentLevel.bestScore == -1)
						{
							GameState.currentLevel.bestScore = mc;
							if (medalType == MedalType.GOLD)
								GameState.currentLevel.status = CompletionStatus.GOLD;
							if (medalType == MedalType.SILVER)
								GameState.currentLevel.status = CompletionStatus.SILVER;
							if (medalType == MedalType.BRONZE)
								GameState.currentLevel.status = CompletionStatus.BRONZE;

							Entity2 saveData = Core.getSaveData();
							// Stored under the key "mode|set|level" with the move count as a
							// string.
							saveData.put(GameState.mode + "|" + GameState.levelSet.name + "|" + GameState.currentLevel.name, String.valueOf(mc));
							Core.requestSave();
						}
					}

					// Play the applause
					Sound applause = Sound.create("applause", Assets.get("snd/sfx/applause"));
					Sound.play(applause);
				}
			}
		}

		if (medal != null)
		{
			// Uses exact float equality, so the countdown starts only when the scale tween lands
			// exactly on 1.
			if (medal.scale.getScaleX() == 1)
			{
				if (medalTimer <= 0)
				{
					if (medal.position.isIdle())
					{
						// Sends the medal to x 500 and shrinks it to 0.7. The check for an idle
						// position keeps the tween from being restarted every frame.
						medal.position.tweenTo(500, 0, medal.position.getZ(), 0.5f, Easing.EASEOUT);
						medal.scale.tweenTo(0.7f, 0.7f, 0.5f, Easing.EASEOUT);
					}
				}
				else
					medalTimer -= delta;
			}
		}

		if (medal != null)
		{
			// The scale reaching exactly 0.7 after the move above is what triggers the button
			// stage; buttonsFaded stops it from repeating.
			if (medal.scale.getScaleX() == 0.7f && !buttonsFaded)
			{
				Entity2 saveData = Core.getSaveData();

				// Shown once: the key must already exist and read "False", and it is set to "True"
				// as soon as the dialog is added.
				if (saveData.get("classic_tutorial_complete").equals("False") &&
					GameState.mode == GameMode.CLASSIC &&
					GameState.levelSet.name.equals("Big Bangs") &&
					GameState.currentLevel.name.equals("Spire, then Fire"))
				{
					DialogOk dlg = new DialogOk("dialog");
					dlg.setText("Classic Mode tutorial complete!\nYou can now play Deluxe Mode!");
					Core.currentEntities.add(dlg);
					saveData.put("classic_tutorial_complete", "True");
					Core.requestSave();
				}

				buttonsFaded = true;

				if (!GameState.instructionsShown)
				{
					continueButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
					((Flare)continueButton.getComponent("CButton")).enable();
				}
				retryButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
				((Flare)retryButton.getComponent("CButton")).enable();
				quitButton.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
				((Flare)quitButton.getComponent("CButton")).enable();

				Move.push(stats);
			}
		}
	}
}
