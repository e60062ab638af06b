/*
 * Shows one level, GameState.currentLevel, in a panel loaded from a play-mode or edit-mode layout.
 * In play mode it offers Play, or Enter, to start the level; in edit mode it offers edit, delete
 * and move buttons. init fills in the name, par and best texts, replaces the placeholder medal by
 * status, and registers for GUI and keyboard events. handleEvent opens confirmation dialogs whose
 * yes actions are GUI events that this same handler then processes. Deleting or reordering a level
 * also clears the matching saved scores and saves the level set again.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Sound;
import com.dranotec.core.Storage;
import com.dranotec.core.TextElement;

import java.util.ArrayList;

/**
 * Displays information on a level in a panel.
 */
public final class LevelPanel extends Entity
{
	/**
	 * Decides which layout is loaded and which buttons init looks up. The buttons of the other
	 * mode stay null.
	 */
	private boolean editMode;
	private StateButton playButton;
	private StateButton editButton;
	private StateButton deleteButton;
	private StateButton moveUpButton;
	private StateButton moveDownButton;

	/**
	 * Class constructor.
	 * @param editMode True for edit mode, false for play mode
	 */
	public LevelPanel(boolean editMode)
	{
		super("level_panel");

		this.editMode = editMode;

		if (!editMode)
			load(Assets.get("dat/level_panel"));
		else
			load(Assets.get("dat/level_panel_editmode"));
	}

	@Override
	public void init()
	{
		if (destroyed)
			return;
		super.init();

		ButtonStyle style;

		if (!editMode)
		{
			// In play mode, a locked level shows the disabled "Locked" style instead of "Play".
			playButton = (StateButton) findChild("play_btn");

			style = new ButtonStyle("default", (Color) Palette.tealAccent.copy(), "Play", "snd/sfx/on", "snd/sfx/jingle_up");
			ButtonStyle disabledStyle = new ButtonStyle("disabled", (Color) Palette.charcoal.copy(), "Locked", "snd/sfx/on", "snd/sfx/off");
			playButton.addState(style);
			playButton.addState(disabledStyle);

			if (GameState.currentLevel.status == CompletionStatus.LOCKED)
				playButton.selectState("disabled");

			moveDownButton = null;
			moveUpButton = null;
		}
		else
		{
			editButton = (StateButton) findChild("edit_btn");

			style = new ButtonStyle("default", (Color) Palette.indigoMid.copy(), "Edit", "snd/sfx/on", "snd/sfx/off");
			editButton.addState(style);

			deleteButton = (StateButton) findChild("delete_btn");

			style = new ButtonStyle("default", (Color) Palette.purpleAccent.copy(), "Delete", "snd/sfx/on", "snd/sfx/off");
			deleteButton.addState(style);

			moveUpButton = (StateButton) findChild("move_up_btn");
			// The arrow buttons show an image through their "text" child, reset to scale 1, and
			// their styles carry an empty label.
			moveUpButton.findChild("text").sprite.setImage(Assets.get("gfx/ui/arrow_up"));
			moveUpButton.findChild("text").scale.set(1, 1);

			style = new ButtonStyle("default", (Color) Palette.tealAccent.copy(), "", "snd/sfx/on", "snd/sfx/off");
			ButtonStyle disabledStyle = new ButtonStyle("disabled", (Color) Palette.charcoal.copy(), "", "snd/sfx/on", "snd/sfx/off");
			moveUpButton.addState(style);
			moveUpButton.addState(disabledStyle);

			moveDownButton = (StateButton) findChild("move_down_btn");
			moveDownButton.findChild("text").sprite.setImage(Assets.get("gfx/ui/arrow_down"));
			moveDownButton.findChild("text").scale.set(1, 1);

			style = new ButtonStyle("default", (Color) Palette.tealAccent.copy(), "", "snd/sfx/on", "snd/sfx/off");
			disabledStyle = new ButtonStyle("disabled", (Color) Palette.charcoal.copy(), "", "snd/sfx/on", "snd/sfx/off");
			moveDownButton.addState(style);
			moveDownButton.addState(disabledStyle);

			// Example: in a set of 4 levels, index 0 disables up and index 3 disables down. A set
			// of one level disables both.
			int index = GameState.levelSet.indexOfLevel(GameState.currentLevel);
			if (index == 0)
				moveUpButton.selectState("disabled");
			if (index == GameState.levelSet.getLevelCount() - 1)
				moveDownButton.selectState("disabled");
		}

		TextElement text;

		text = (TextElement) findChild("level_set_name_text");
		text.setText(GameState.levelSet.name + ": Level " + (GameState.levelSet.indexOfLevel(GameState.currentLevel) + 1));
		// Shrinks the text in 0.01 steps until it fits the 780-wide panel (at most 740 wide).
		while (text.getWidth() > 740)
			text.scale.scaleBy(-0.01f, -0.01f);

		text = (TextElement) findChild("level_name_text");
		text.setText(GameState.currentLevel.name);
		while (text.getWidth() > 740)
			text.scale.scaleBy(-0.01f, -0.01f);

		TextElement parGoldText = (TextElement) findChild("par_gold_text");
		TextElement parGoldValueText = (TextElement) findChild("par_gold_value_text");
		TextElement parSilverText = (TextElement) findChild("par_silver_text");
		TextElement parSilverValueText = (TextElement) findChild("par_silver_value_text");
		TextElement parBronzeText = (TextElement) findChild("par_bronze_text");
		TextElement parBronzeValueText = (TextElement) findChild("par_bronze_value_text");
		TextElement bestText = (TextElement) findChild("best_text");
		TextElement bestValueText = (TextElement) findChild("best_value_text");

		// Colour values are 0–255 RGB with alpha 1. The switch below copies the colour of the
		// earned tier onto the best-score texts.
		parGoldText.color.set(255, 195, 20, 1);
		parGoldValueText.color.set(255, 195, 20, 1);
		parSilverText.color.set(205, 205, 205, 1);
		parSilverValueText.color.set(205, 205, 205, 1);
		parBronzeText.color.set(180, 115, 85, 1);
		parBronzeValueText.color.set(180, 115, 85, 1);

		parGoldValueText.setText(String.valueOf(GameState.currentLevel.parGold));
		parSilverValueText.setText(String.valueOf(GameState.currentLevel.parSilver));
		parBronzeValueText.setText(String.valueOf(GameState.currentLevel.parBronze));

		// A bestScore of -1 means no recorded score, so the best label and its value are hidden.
		if (GameState.currentLevel.bestScore != -1)
			((TextElement)findChild("best_value_text")).setText(String.valueOf(GameState.currentLevel.bestScore));
		else
		{
			((TextElement) findChild("best_text")).hidden = true;
			((TextElement) findChild("best_value_text")).hidden = true;
		}

		// The layout's "medal" child is a placeholder. Its position is kept so a real medal can
		// take its place; LOCKED keeps the placeholder.
		MedalPanel medal = null;
		Entity medalEntity = findChild("medal");
		float sx = medalEntity.position.getX();
		float sy = medalEntity.position.getY();
		float sz = medalEntity.position.getZ();
		switch (GameState.currentLevel.status)
		{
			case LOCKED:
				break;
			case INCOMPLETE:
				medal = new MedalPanel("medal", MedalType.EMPTY);
				break;
			case BRONZE:
				medal = new MedalPanel("medal", MedalType.BRONZE);
				bestText.color.set(parBronzeText.color.red, parBronzeText.color.green, parBronzeText.color.blue, 1);
				bestValueText.color.set(parBronzeText.color.red, parBronzeText.color.green, parBronzeText.color.blue, 1);
				break;
			case SILVER:
				medal = new MedalPanel("medal", MedalType.SILVER);
				bestText.color.set(parSilverText.color.red, parSilverText.color.green, parSilverText.color.blue, 1);
				bestValueText.color.set(parSilverText.color.red, parSilverText.color.green, parSilverText.color.blue, 1);
				break;
			case GOLD:
				medal = new MedalPanel("medal", MedalType.GOLD);
				bestText.color.set(parGoldText.color.red, parGoldText.color.green, parGoldText.color.blue, 1);
				bestValueText.color.set(parGoldText.color.red, parGoldText.color.green, parGoldText.color.blue, 1);
				break;
		}

		if (medal != null)
		{
			removeChild(medalEntity);
			medal.position.set(sx, sy, sz);
			addChild(medal);
		}

		// When any par or the best score has two or more digits (above 9), the medal and every par
		// and best text shift 15 units left together.
		if (GameState.currentLevel.parGold > 9 || GameState.currentLevel.parSilver > 9 || GameState.currentLevel.parBronze > 9 || GameState.currentLevel.bestScore > 9)
		{
			if (medal != null)
				medal.position.offset(-15, 0);
			else
				medalEntity.position.offset(-15, 0);
			findChild("par_gold_value_text").position.offset(-15, 0);
			findChild("par_silver_value_text").position.offset(-15, 0);
			findChild("par_bronze_value_text").position.offset(-15, 0);
			findChild("best_value_text").position.offset(-15, 0);
			findChild("par_gold_text").position.offset(-15, 0);
			findChild("par_silver_text").position.offset(-15, 0);
			findChild("par_bronze_text").position.offset(-15, 0);
			findChild("best_text").position.offset(-15, 0);
		}

		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);
	}

	private static void startLevel()
	{
		// Only board size 8 can be played; any other size shows a dialog and the scene does not
		// change.
		if (GameState.currentLevel.boardSize != 8)
		{
			DialogOk dlg = new DialogOk("dialog");
			dlg.fadeOnClose = true;
			dlg.setText("Can't do this level size yet.");
			Core.currentEntities.add(dlg);
		}
		else
			GameState.fadeInto(new GameplayScene());
	}

	@Override
	public void handleEvent(Event event)
	{
		if (event.type == EventType.KEYBOARD)
		{
			if (event.message.equals("enter_up"))
			{
				// Enter starts the level only in play mode and only when it is unlocked. It plays
				// jingle_up, the sound named in the play button's style.
				if (!editMode && GameState.currentLevel.status != CompletionStatus.LOCKED)
				{
					Sound sound = Sound.create("jingle_up", Assets.get("snd/sfx/jingle_up"));
					Sound.play(sound);
					startLevel();
					event.stop();
				}
			}
		}

		if (event.type == EventType.GUI)
		{
			if (event.source == playButton && !editMode)
			{
				if (event.message.equals("press"))
				{
					startLevel();
					event.stop();
				}
			}
			else if (event.source == editButton && editMode)
			{
				if (event.message.equals("press"))
				{
					// Sets nextLevel so the editor scene receives the level currently shown.
					GameState.nextLevel = GameState.currentLevel;
					GameState.fadeInto(new LevelEditScene());
					event.stop();
				}
			}
			else if (event.source == deleteButton && editMode)
			{
				if (event.message.equals("press"))
				{
					DialogYesNo dlg = new DialogYesNo("dialog");
					dlg.fadeOnClose = true;
					dlg.setText("Delete: Are you sure?");
					// The yes action carries the panel's level_set_data property and comes back to
					// this handler as a delete_level GUI event.
					dlg.setYesAction(new Event(dlg, EventType.GUI, "delete_level", getProperty("level_set_data")));
					Core.currentEntities.add(dlg);
					event.stop();
				}
			}
			else if (event.source == moveUpButton)
			{
				if (event.message.equals("press"))
				{
					// One pass finds the level's index and whether any level in the set has a best
					// score; a single score means reordering needs confirmation.
					int index = -1;
					boolean needsDelete = false;
					for (int i = 0; i < GameState.levelSet.getLevelCount(); i++)
					{
						Level level = GameState.levelSet.getLevel(i);
						if (level.bestScore != -1)
							needsDelete = true;
						if (GameState.levelSet.getLevel(i) == GameState.currentLevel)
							index = i;
					}

					// With scores present, the move waits for the dialog's move_up event.
					// Otherwise it is dispatched at once with no source.
					if (needsDelete)
					{
						DialogYesNo dlg = new DialogYesNo("dialog");
						dlg.setText("Move up: Are you sure?\nThis will erase your scores\nfor this level set.");
						dlg.setYesAction(new Event(dlg, EventType.GUI, "move_up"));
						Core.currentEntities.add(dlg);
					}
					else
					{
						// index is the position from before the dispatch.
						Event.dispatch(new Event(null, EventType.GUI, "move_up"));
						if (index == 0)
							moveUpButton.selectState("disabled");
					}

					event.stop();
				}
			}
			else if (event.source == moveDownButton)
			{
				if (event.message.equals("press"))
				{
					int index = -1;
					boolean needsDelete = false;
					for (int i = 0; i < GameState.levelSet.getLevelCount(); i++)
					{
						Level level = GameState.levelSet.getLevel(i);
						if (level.bestScore != -1)
							needsDelete = true;
						if (GameState.levelSet.getLevel(i) == GameState.currentLevel)
							index = i;
					}

					if (needsDelete)
					{
						DialogYesNo dlg = new DialogYesNo("dialog");
						dlg.setText("Move down: Are you sure?\nThis will erase your scores\nfor this level set.");
						dlg.setYesAction(new Event(dlg, EventType.GUI, "move_down"));
						Core.currentEntities.add(dlg);
					}
					else
					{
						Event.dispatch(new Event(null, EventType.GUI, "move_down"));
						if (index == GameState.levelSet.getLevelCount() - 1)
							moveDownButton.selectState("disabled");
					}

					event.stop();
				}
			}

			// Matches the save key that ends in the escaped "|set|level", whatever its mode prefix,
			// so a level whose name begins with this one keeps its scores.
			if (event.message.equals("delete_level"))
			{
				// Drop the saved scores of this level
				Entity2 saveData = Core.getSaveData();
				String name = Storage.escape("|" + GameState.levelSet.name + "|" + GameState.currentLevel.name);

				ArrayList<String> keys = saveData.keys();
				for (String key : keys)
				{
					String output = key;
					if (output.endsWith(name))
					{
						saveData.remove(output);
					}
				}
				Core.requestSave();

				// After removal currentLevel is null, so later code that reads it must not run for
				// this event.
				GameState.levelSet.removeLevel(GameState.currentLevel);
				GameState.currentLevel = null;
				GameState.saveCurrentLevelSet();
				event.setQueued();
			}
			else if (event.message.equals("move_up") || event.message.equals("move_down"))
			{
				// Drop the saved scores of the whole level set
				Entity2 saveData = Core.getSaveData();
				// Any key containing the escaped "|set|" is dropped, so every level's scores in
				// the set are removed, whatever the mode prefix.
				String name = Storage.escape("|" + GameState.levelSet.name + "|");

				ArrayList<String> keys = saveData.keys();
				for (String key : keys)
				{
					String output = key;
					if (output.indexOf(name) != -1)
					{
						saveData.remove(output);
					}
				}
				Core.requestSave();

				int index;
				// Every level in the set loses its best score and becomes INCOMPLETE, in step with
				// the save keys removed above.
				for (int i = 0; i < GameState.levelSet.getLevelCount(); i++)
				{
					Level level = GameState.levelSet.getLevel(i);
					level.bestScore = -1;
					level.status = CompletionStatus.INCOMPLETE;
				}

				// Removing and reinserting shifts the level by one. Example: at index 2, move_up
				// puts it at 1 and move_down puts it at 3.
				index = GameState.levelSet.indexOfLevel(GameState.currentLevel);
				GameState.levelSet.removeLevel(GameState.currentLevel);

				if (event.message.equals("move_up"))
					GameState.levelSet.insertLevel(index - 1, GameState.currentLevel);
				else
					GameState.levelSet.insertLevel(index + 1, GameState.currentLevel);

				GameState.saveCurrentLevelSet();
				// Clears any selection, then selects the moved level by its "set|level" id.
				Event.dispatch(new Event(null, EventType.GUI, "deselect"));
				Event.dispatch(new Event(null, EventType.GUI, "select_item", GameState.levelSet.name + "|" + GameState.currentLevel.name));
			}
		}

		// Events not stopped above are passed on to Entity's handler.
		if (!event.isStopped())
			super.handleEvent(event);
	}
}
