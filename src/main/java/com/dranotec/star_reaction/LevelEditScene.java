/*
 * A level editor scene for custom level sets. update() builds the screen from the
 * "dat/edit_screen" asset, wires its widgets, copies the fields of GameState.currentLevel into
 * them, and lays out the shared Board and SpecialBar. onEvent() then handles par and environment
 * steppers, palette picks, board cell clicks, quit, test and save. Test copies the edited state
 * into a fresh Level in GameState.currentLevel and fades into gameplay. Save writes the same
 * fields into GameState.nextLevel, the set entry left out of the duplicate-name check, then goes
 * back to level select. goToLevelSelect restores currentLevel from nextLevel and clears it, so
 * nextLevel must already be set when this scene is used.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Font;
import com.dranotec.core.HAlign;
import com.dranotec.core.Scene;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Storage;
import com.dranotec.core.TextElement;
import com.dranotec.core.TextInput;
import com.dranotec.core.VAlign;

/**
 * The widget fields are looked up by name in update() and matched by identity against event.source
 * in onEvent(), so they are only meaningful after update() has run.
 */
public final class LevelEditScene extends Scene
{
	// Constructors
	//
	public LevelEditScene()
	{
		super("SceneLevelEdit");
		
		loaded = false;
	}
	
	
	// Public Methods
	//
	@Override public void update()
	{
		// Once the scene is disposed, update() returns before building anything.
		if (disposed) { return; }
		
		if (Sound.isPlaying("gameplay_bgm"))
		{
			Sound.stop("gameplay_bgm");
		}
		// The menu track is started only when it is not already playing, so an update never
		// restarts it.
		if (!Sound.isPlaying("menu_bgm"))
		{
			Sound.play(Sound.load("menu_bgm", Assets.get("snd/music/menu")));
		}
		
		Core.currentEntities.add(new ThemeBackground("bg", Rainbow.MENU));
		
		// Every widget found below is a child of this screen, looked up by the names given in the
		// loaded data.
		Entity screen = Entity.create("screen_contents");
		screen.position.set(0, 0, 999);
		screen.load(Assets.get("dat/edit_screen"));
		Core.currentEntities.add(screen);
		
		Core.currentEntities.flush();
		
		switch (GameState.mode)
		{
			case CUSTOM: break;
			default: break;
		}
		
		backButton = ((StateButton)screen.find("back_btn"));		
		ButtonStyle backStyle = new ButtonStyle("default",
									(Color)Palette.purpleAccent.copy(),
									"<<",
									"snd/sfx/on",
									"snd/sfx/jingle_down");
		backButton.addState(backStyle);
		
		TextElement levelNameText = ((TextElement)screen.find("level_name_text"));
		// The name field sits 20 units below its label, at the label's x.
		levelNameInput = new TextInput("level_name_input_text",
								   Assets.get("fnt/anonymous"));
		levelNameInput.position.set(levelNameText.position.getX(),
							levelNameText.position.getY() +
								20);
		levelNameInput.setAlignment(HAlign.LEFT, VAlign.TOP);
		levelNameInput.maxLength = 20;
		levelNameInput.useAutosize = false;
		levelNameInput.setPadding(10, 10, 10, 10);
		// With autosize off, the box is sized by hand: the width of "X" times maxLength on one
		// line. If "X" is 12 wide, that gives 12 * 20 = 240.
		levelNameInput.setSize(((Font)Assets.get("fnt/anonymous")
								.getPart(0))
									.getTextWidth("X") *
								levelNameInput.maxLength,
							((Font)Assets.get("fnt/anonymous")
								.getPart(0))
									.getLineHeight());
		levelNameInput.setBackgroundColor(new Color(0, 0, 0, 0.5f));
		screen.addChild(levelNameInput);
		
		goldDecreaseButton = screen.find("gold_decrease_btn");
		goldIncreaseButton = screen.find("gold_increase_btn");
		parGoldText = (TextElement)screen.find("par_gold_value_text");
		silverDecreaseButton = screen.find("silver_decrease_btn");
		silverIncreaseButton = screen.find("silver_increase_btn");
		parSilverText = (TextElement)screen.find("par_silver_value_text");
		bronzeDecreaseButton = screen.find("bronze_decrease_btn");
		bronzeIncreaseButton = screen.find("bronze_increase_btn");
		parBronzeText = (TextElement)screen.find("par_bronze_value_text");
		environmentDecreaseButton = screen.find("environment_decrease_btn");
		environmentIncreaseButton = screen.find("environment_increase_btn");
		environmentText = (TextElement)screen.find("environment_value_text");
		// Shares the name field's x but takes its y from the description label. Its collapsed
		// width is 20 "X" widths, matching lineLength, and its height is one line.
		descriptionInput = new TextInput("description_input_text",
									Assets.get("fnt/anonymous"));
		descriptionInput.position.set(levelNameText.position.getX(),
							 screen.find("description_text").position.getY() + 20,
							 999);
		descriptionInput.setAlignment(HAlign.LEFT, VAlign.TOP);
		descriptionInput.maxLength = 70;
		descriptionInput.lineLength = 20;
		descriptionInput.lineCount = 20;
		descriptionInput.useAutosize = false;
		descriptionInput.setPadding(10, 10, 10, 10);
		descriptionInput.setSize(((Font)Assets.get("fnt/anonymous")
								.getPart(0))
									.getTextWidth("X") * 20,
							((Font)Assets.get("fnt/anonymous")
								.getPart(0))
									.getLineHeight());
		descriptionInput.setBackgroundColor(new Color(0, 0, 0, 0.5f));
		
		// The description box grows while focused and shrinks back afterwards
		Action action;
		// On focus gained, all 70 characters allowed by maxLength become visible and autosize is
		// turned on.
		action = new Action("expand",
							new Event(descriptionInput,
									  EventType.GUI,
									  "focus_gained"),
							new Event[] { new Event(descriptionInput,
													EventType.SETTER,
													"set_max_visible_chars",
													70),
										  new Event(descriptionInput,
													EventType.SETTER,
													"set_use_autosize",
													true) },
							Scope.LOCAL);
		action.repeats = -1;
		descriptionInput.addAction(action);
		// On focus lost, visibility drops back to 20 characters and autosize is turned off. The
		// size event carries the width and height read here, at setup, after setSize has run, so
		// it restores the collapsed box even after autosize has grown it.
		action = new Action("collapse",
							new Event(descriptionInput,
									  EventType.GUI,
									  "focus_lost"),
							new Event[] { new Event(descriptionInput,
													EventType.SETTER,
													"set_max_visible_chars",
													20),
										  new Event(descriptionInput,
													EventType.SETTER,
													"set_use_autosize",
													false),
										  new Event(descriptionInput,
													EventType.GAME,
													"set_size",
													new Float[] {
														Float.valueOf(descriptionInput.getWidth()),
														Float.valueOf(descriptionInput.getHeight())
													}) },
							Scope.LOCAL);
		action.repeats = -1;
		descriptionInput.addAction(action);
		
		screen.addChild(descriptionInput);
		
		testButton = ((StateButton)screen.find("test_btn"));		
		ButtonStyle testStyle = new ButtonStyle("default",
									(Color)Palette.tealAccent.copy(),
									"Test Level",
									"snd/sfx/on",
									"snd/sfx/jingle_up");
		testButton.addState(testStyle);
		
		saveButton = ((StateButton)screen.find("save_btn"));		
		ButtonStyle saveStyle = new ButtonStyle("default",
									(Color)Palette.tealAccent.copy(),
									"Save + Quit",
									"snd/sfx/on",
									"snd/sfx/jingle_up");
		saveButton.addState(saveStyle);
		
		redButton = screen.find("red_btn");
		orangeButton = screen.find("orange_btn");
		yellowButton = screen.find("yellow_btn");
		greenButton = screen.find("green_btn");
		blueButton = screen.find("blue_btn");
		violetButton = screen.find("violet_btn");
		colorlessButton = screen.find("colorless_btn");
		rockButton = screen.find("rock_btn");
		bomb1Button = screen.find("bomb1_btn");
		bomb2Button = screen.find("bomb2_btn");
		bomb3Button = screen.find("bomb3_btn");
		sparkleButton = screen.find("sparkle_btn");
		
		// Only the seven colour stars get colourblind graphics; rock, bomb and sparkle buttons
		// keep their own. The setting is matched against the exact string "True".
		if (Core.settings.get("colorblind_mode").equals("True"))
		{
			redButton.graphic.clear();
			orangeButton.graphic.clear();
			yellowButton.graphic.clear();
			greenButton.graphic.clear();
			blueButton.graphic.clear();
			violetButton.graphic.clear();
			colorlessButton.graphic.clear();
			redButton.graphic.add(Assets.get("gfx/stars/star_red_cb"));
			orangeButton.graphic.add(Assets.get("gfx/stars/star_orange_cb"));
			yellowButton.graphic.add(Assets.get("gfx/stars/star_yellow_cb"));
			greenButton.graphic.add(Assets.get("gfx/stars/star_green_cb"));
			blueButton.graphic.add(Assets.get("gfx/stars/star_blue_cb"));
			violetButton.graphic.add(Assets.get("gfx/stars/star_violet_cb"));
			colorlessButton.graphic.add(Assets.get("gfx/stars/star_colorless_cb"));
		}
		
		// The targeter starts on the red button with RED selected. Every palette handler moves it
		// and sets selectedPiece together, so the two stay in step.
		targeter = screen.find("targeter");
		targeter.graphic.clear();
		targeter.addChild(new TargeterGraphic(true, true, true, true));
		targeter.position.set(redButton.position.getX(), redButton.position.getY(), 10);
		selectedPiece = PieceType.RED;
		
		// The par values are held as text from here on. The steppers, test and save all read them
		// back with Integer.parseInt, so these text fields are the only record of the edited pars.
		levelNameInput.setText(GameState.currentLevel.name);
		parGoldText.setText(GameState.currentLevel.parGold + "");
		parSilverText.setText(GameState.currentLevel.parSilver + "");
		parBronzeText.setText(GameState.currentLevel.parBronze + "");
		environmentText.setText(GameState.currentLevel.environment + "");
		// Seeds GameState.currentColor with the level's environment, so the environment steppers
		// step from it and test and save read it back.
		GameState.setCurrentColor(GameState.currentLevel.environment);
		descriptionInput.setText(GameState.currentLevel.tip);
		
		// zoomed is set before showBoard so the board is shown zoomed in. The tiles come from the
		// level's levelData.
		Board.zoomed = true;
		GameState.showBoard();
		Board board = Board.getInstance();
		board.slideIn();
		board.prepareLayout();
		board.placeTiles(GameState.currentLevel.levelData);
		board.showButtons();
		// Shifts the board 50 left and 20 down, then runs prepareLayout again and resetPositions
		// last. The environment steppers repeat slideIn, prepareLayout, offset, prepareLayout with
		// a 20-unit shift only.
		board.position.offset(-50, 20);
		board.prepareLayout();
		board.resetPositions();
		
		GameState.showSpecialBarAndGun();
		SpecialBar specialBar = SpecialBar.getInstance();
		specialBar.preview = true;
		specialBar.enableButtons();
		specialBar.scale.set(0.75f, 0.75f);
		// Puts the scaled bar beside the board's left edge, 30 board units clear of it, level with
		// the board's centre. With the board at x 70, pivot 472 and scale 0.8, and the bar 260
		// wide at scale 0.75, x = 70 - 502 * 0.8 - 130 * 0.75 = -429.
		specialBar.position.set(
			board.position.getX() - (board.pivot.getX() + 30) * board.scale.getScaleX() -
				(specialBar.graphic.getWidth() / 2) *
					specialBar.scale.getScaleX(),
			board.position.getY());
		// reset() runs before the level's flags are applied. The indexes read back in test and
		// save run from 5 for red down to 0 for violet.
		specialBar.reset();
		if (GameState.currentLevel.red) { specialBar.activateRed(); }
		if (GameState.currentLevel.orange) { specialBar.activateOrange(); }
		if (GameState.currentLevel.yellow) { specialBar.activateYellow(); }
		if (GameState.currentLevel.green) { specialBar.activateGreen(); }
		if (GameState.currentLevel.blue) { specialBar.activateBlue(); }
		if (GameState.currentLevel.violet) { specialBar.activateViolet(); }
		
		super.update();
	}
	
	@Override public void onEnter() {}
	@Override public void onExit() {}
	
	
	// Private Global Methods
	//
	private static boolean levelSetHasScores()
	{
		for (int i = 0; i < GameState.levelSet.getLevelCount(); i++)
		{
			if (GameState.levelSet.getLevel(i).bestScore != -1) { return true; }
		}
		return false;
	}
	
	/**
	 * On yes, the dialog raises a GUI "goto_level_select" event, which onEvent handles for any
	 * source.
	 */
	private static void showQuitDialog()
	{
		DialogYesNo dialog = new DialogYesNo("dialog");
		dialog.setText("Quit and discard changes?");
		dialog.setYesAction(new Event(dialog,
                                      EventType.GUI,
                                      "goto_level_select"));
		dialog.fadeOnClose = false;
		Core.currentEntities.add(dialog);
	}
	
	private static void goToLevelSelect()
	{
		// Copies nextLevel back before clearing it. This drops any Level that test put into
		// currentLevel, so level select sees the saved entry again.
		GameState.currentLevel = GameState.nextLevel;
		GameState.nextLevel = null;
		GameState.fadeInto(new LevelSelectScene());
	}
	
	/**
	 * Runs three checks in order, shows a dialog for the first failure only and returns false.
	 * Both test and save must pass it.
	 */
	private static boolean validateLevel()
	{
		if (Board.getInstance().countColorTiles() == 0)
		{
			DialogOk dialog = new DialogOk("dialog");
			dialog.setText("Error: Cannot test level.\n" +
								"Level has no stars.");
			Core.currentEntities.add(dialog);
			return false;
		}
		
		if (Board.getInstance().findGroups().size() > 0)
		{
			DialogOk dialog = new DialogOk("dialog");
			dialog.setText("Error: Cannot test level.\n" +
								"Level must not contain matches.");
			Core.currentEntities.add(dialog);
			return false;
		}
		
		Board board = Board.getInstance();
		// A tile at row y with an empty cell at row y+1 fails. So in each column the tiles must
		// form one unbroken run ending at the last row. With boardHeight 8, tiles at rows 5 to 7
		// pass; tiles at rows 3 and 7 fail at y = 3. The last row is never checked as y.
		for (int x = 0; x < Board.boardWidth; x++)
		{
			for (int y = 0; y < Board.boardHeight - 1; y++)
			{
				if (board.getTile(x, y) != null &&
					board.getTile(x, y + 1) == null)
				{
					DialogOk dialog = new DialogOk("dialog");
					dialog.setText("Error: Cannot test level.\n" +
										"Level must not contain\n" +
										"free-floating objects.");
					Core.currentEntities.add(dialog);
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	// Event Handlers
	//
	@Override public void onEvent(Event event)
	{
		if (event.type == EventType.KEYBOARD)
		{
			// Escape behaves like the back button, with the down jingle.
			if (event.message.equals("escape_up"))
			{
				Sound.play(Sound.load("jingle_down",
								Assets.get("snd/sfx/jingle_down")));
				showQuitDialog();
				event.stop();
			}
		}
		else if (event.type == EventType.GUI)
		{
			// This check and the "save_level" check below sit outside the source chain, so they
			// match whatever the event's source is, including a dialog or null.
			if (event.message.equals("goto_level_select"))
			{
				goToLevelSelect();
				event.stop();
			}
			
			if (event.source == backButton)
			{
				if (event.message.equals("press"))
				{
					showQuitDialog();
					event.stop();
				}
			}
			else if (event.source == goldDecreaseButton)
			{
				if (event.message.equals("press"))
				{
					// Decreasing stops at 0, while increasing has no cap. From "3" a press gives
					// "2"; at "0" the text is left alone, but the press is still stopped.
					int value = Integer.parseInt(parGoldText.getText());
					if (value > 0)
					{
						parGoldText.setText((value - 1) + "");
					}
					event.stop();
				}
			}
			else if (event.source == goldIncreaseButton)
			{
				if (event.message.equals("press"))
				{
					int value = Integer.parseInt(parGoldText.getText());
					parGoldText.setText((value + 1) + "");
					event.stop();
				}
			}
			else if (event.source == silverDecreaseButton)
			{
				if (event.message.equals("press"))
				{
					int value = Integer.parseInt(parSilverText.getText());
					if (value > 0)
					{
						parSilverText.setText((value - 1) + "");
					}
					event.stop();
				}
			}
			else if (event.source == silverIncreaseButton)
			{
				if (event.message.equals("press"))
				{
					int value = Integer.parseInt(parSilverText.getText());
					parSilverText.setText((value + 1) + "");
					event.stop();
				}
			}
			else if (event.source == bronzeDecreaseButton)
			{
				if (event.message.equals("press"))
				{
					int value = Integer.parseInt(parBronzeText.getText());
					if (value > 0)
					{
						parBronzeText.setText((value - 1) + "");
					}
					event.stop();
				}
			}
			else if (event.source == bronzeIncreaseButton)
			{
				if (event.message.equals("press"))
				{
					int value = Integer.parseInt(parBronzeText.getText());
					parBronzeText.setText((value + 1) + "");
					event.stop();
				}
			}
			else if (event.source == environmentDecreaseButton)
			{
				if (event.message.equals("press"))
				{
					// Steps the environment colour back and shows its string form, then slides the
					// board in again so it updates. The -50 horizontal shift from setup is not
					// applied here.
					GameState.setCurrentColor(GameState.currentColor.previous());
					environmentText.setText(GameState.currentColor + "");
					Board board = Board.getInstance();
					board.slideIn();
					board.prepareLayout();
					board.position.offset(0, 20);
					board.prepareLayout();
					event.stop();
				}
			}
			else if (event.source == environmentIncreaseButton)
			{
				if (event.message.equals("press"))
				{
					GameState.setCurrentColor(GameState.currentColor.next());
					environmentText.setText(GameState.currentColor + "");
					Board board = Board.getInstance();
					board.slideIn();
					board.prepareLayout();
					board.position.offset(0, 20);
					board.prepareLayout();
					event.stop();
				}
			}
			else if (event.source == testButton)
			{
				if (event.message.equals("press"))
				{
					// When validateLevel fails, the press is still stopped and the scene stays.
					if (validateLevel())
					{
						SpecialBar specialBar = SpecialBar.getInstance();
						// Test builds a new Level instead of changing nextLevel, so the set's
						// stored entry is only changed by save.
						GameState.currentLevel = new Level(levelNameInput.getText());
						GameState.currentLevel.parGold = Integer.parseInt(parGoldText.getText());
						GameState.currentLevel.parSilver = Integer.parseInt(parSilverText.getText());
						GameState.currentLevel.parBronze = Integer.parseInt(parBronzeText.getText());
						GameState.currentLevel.levelData = Board.getInstance().getSpawnPlan();
						GameState.currentLevel.environment = GameState.currentColor;
						GameState.currentLevel.red = specialBar.isActivated(5);
						GameState.currentLevel.orange = specialBar.isActivated(4);
						GameState.currentLevel.yellow = specialBar.isActivated(3);
						GameState.currentLevel.green = specialBar.isActivated(2);
						GameState.currentLevel.blue = specialBar.isActivated(1);
						GameState.currentLevel.violet = specialBar.isActivated(0);
						// Both coordinates become -1 when no tile has a CSparkle component.
						// Otherwise the first such tile in getTileList order wins.
						GameState.currentLevel.sparkleX = GameState.currentLevel.sparkleY = -1;
						for (BoardObject object : (ArrayList<BoardObject>)Board.getInstance().getTileList())
						{
							if (object != null && object.hasComponent("CSparkle"))
							{
								GameState.currentLevel.sparkleX = object.column;
								GameState.currentLevel.sparkleY = object.row;
								break;
							}
						}
						GameState.currentLevel.tip = descriptionInput.getText();
						// A star's thud on this board builds the stats panel early, showing the
						// level's name and par as they were then; it is dropped so the test
						// builds a fresh one for this level.
						ParboxPanel.getInstance().dispose();
						GameState.fadeInto(new GameplayScene());
					}
					event.stop();
				}
			}
			else if (event.source == saveButton)
			{
				if (event.message.equals("press"))
				{
					// Scores are reset to -1 on save, so any score in the set other than -1 means
					// this set's scores would be lost and the user is asked first. Otherwise the
					// save runs at once.
					if (levelSetHasScores())
					{
						DialogYesNo dialog = new DialogYesNo("dialog");
						dialog.setText("Save: Are you sure?\nThis will erase your scores\nfor this level set.");
						dialog.setYesAction(new Event(dialog,
                                                      EventType.GUI,
                                                      "save_level"));
						Core.currentEntities.add(dialog);
					}
					else
					{
						// The save event has a null source. It still reaches the "save_level"
						// check because every chain branch compares by identity and the
						// board-button branch tests for null first.
						Event.dispatch(new Event(null,
                                                 EventType.GUI,
                                                 "save_level"));
					}
					event.stop();
				}
			}
			else if (event.source != null && event.source.name.indexOf("board_btn") != -1)
			{
				if (event.message.equals("press"))
				{
					Board board = Board.getInstance();
					int x = ((Integer)event.source.getProperty("x")).intValue();
					int y = ((Integer)event.source.getProperty("y")).intValue();
					BoardObject object = board.getTile(x, y);
					// Any palette pick except the sparkle button replaces the cell's content. The
					// old object is removed and the cell cleared before the new tile is placed and
					// added, then resetPositions realigns the board.
					if (selectedPiece != PieceType.ANY)
					{
						BoardObject newTile =
							BoardObject.createObject(selectedPiece.getValue());
						board.removeChild(object);
						board.placeTile(null, x, y);
						newTile.refreshSprite();
						board.placeTile(newTile, x, y);
						board.addEntity((Entity)newTile);
						board.resetPositions();
					}
					else if (object != null)
					{
						// In sparkle mode, an occupied cell gets the only sparkle effect, since
						// the board's existing sparkles are cleared first. An empty cell does
						// nothing.
						board.clearSparkles();
						SparkleEmitter emitter =
                            new SparkleEmitter(12, 0.7f, 1.5f);
						emitter.scale = 0.45f;
						object.addEffect(emitter);
					}
				}
				else if (event.message.equals("press_right"))
				{
					// A right press empties the cell. Like palette presses, it is not stopped, so
					// it also reaches super.onEvent.
					Board board = Board.getInstance();
					int x = ((Integer)event.source.getProperty("x")).intValue();
					int y = ((Integer)event.source.getProperty("y")).intValue();
					BoardObject object = board.getTile(x, y);
					board.removeChild(object);
					board.placeTile(null, x, y);
				}
			}
			else if (event.source == redButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(redButton.position.getX(), redButton.position.getY());
					selectedPiece = PieceType.RED;
				}
			}
			else if (event.source == orangeButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(orangeButton.position.getX(), orangeButton.position.getY());
					selectedPiece = PieceType.ORANGE;
				}
			}
			else if (event.source == yellowButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(yellowButton.position.getX(), yellowButton.position.getY());
					selectedPiece = PieceType.YELLOW;
				}
			}
			else if (event.source == greenButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(greenButton.position.getX(), greenButton.position.getY());
					selectedPiece = PieceType.GREEN;
				}
			}
			else if (event.source == blueButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(blueButton.position.getX(), blueButton.position.getY());
					selectedPiece = PieceType.BLUE;
				}
			}
			else if (event.source == violetButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(violetButton.position.getX(), violetButton.position.getY());
					selectedPiece = PieceType.VIOLET;
				}
			}
			else if (event.source == colorlessButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(colorlessButton.position.getX(), colorlessButton.position.getY());
					selectedPiece = PieceType.COLORLESS;
				}
			}
			else if (event.source == rockButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(rockButton.position.getX(), rockButton.position.getY());
					selectedPiece = PieceType.ROCK;
				}
			}
			else if (event.source == bomb1Button)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(bomb1Button.position.getX(), bomb1Button.position.getY());
					selectedPiece = PieceType.BOMB1;
				}
			}
			else if (event.source == bomb2Button)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(bomb2Button.position.getX(), bomb2Button.position.getY());
					selectedPiece = PieceType.BOMB2;
				}
			}
			else if (event.source == bomb3Button)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(bomb3Button.position.getX(), bomb3Button.position.getY());
					selectedPiece = PieceType.BOMB3;
				}
			}
			else if (event.source == sparkleButton)
			{
				if (event.message.equals("press"))
				{
					targeter.position.set(sparkleButton.position.getX(), sparkleButton.position.getY());
					// ANY stands for sparkle mode: board presses then mark a tile instead of
					// placing one.
					selectedPiece = PieceType.ANY;
				}
			}
			if (event.message.equals("save_level"))
			{
				// The check compares by identity and skips nextLevel, so saving under the level's
				// own current name is allowed. Any other level with the same name blocks the save.
				boolean duplicate = false;
				for (int i = 0; i < GameState.levelSet.getLevelCount(); i++)
				{
					Level other = GameState.levelSet.getLevel(i);
					if (other != GameState.nextLevel &&
						other.name.equals(levelNameInput.getText()))
					{
						duplicate = true;
						break;
					}
				}
				if (duplicate)
				{
					DialogOk dialog = new DialogOk("dialog");
					dialog.setText("Error: Duplicate name.\n" +
										"Choose a different name.");
					Core.currentEntities.add(dialog);
				}
				else if (!Storage.isValidName(levelNameInput.getText()))
				{
					DialogOk dialog = new DialogOk("dialog");
					dialog.setText("Error: Invalid character in name.");
					Core.currentEntities.add(dialog);
				}
				else if (validateLevel())
				{
					// Scores are wiped for the whole set: the stored set file is deleted, every
					// bestScore is set to -1, and statuses are rebuilt. This is why the save
					// button first asks when levelSetHasScores is true.
					GameState.deleteLevelSetFile(GameState.levelSet);
					for (int i = 0; i < GameState.levelSet.getLevelCount(); i++)
					{
						GameState.levelSet.getLevel(i).bestScore = -1;
					}
					GameState.levelSet.updateStatuses();
					Entity2 saveData = Core.getSaveData();
					// Any save-data key containing this text anywhere is removed, not only keys
					// that start with it. For a set named "Alpha", the text is "CUSTOM|Alpha|".
					String prefix = "CUSTOM|" + GameState.levelSet.name + "|";
					for (String key : saveData.keys())
					{
						if (key.indexOf(prefix) != -1)
						{
							saveData.remove(key);
						}
					}
					Core.requestSave();
					SpecialBar specialBar = SpecialBar.getInstance();
					// These fields are gathered exactly as in the test branch, but written into
					// nextLevel, the set's own entry.
					GameState.nextLevel.name = levelNameInput.getText();
					GameState.nextLevel.parGold = Integer.parseInt(parGoldText.getText());
					GameState.nextLevel.parSilver = Integer.parseInt(parSilverText.getText());
					GameState.nextLevel.parBronze = Integer.parseInt(parBronzeText.getText());
					GameState.nextLevel.levelData = Board.getInstance().getSpawnPlan();
					GameState.nextLevel.environment = GameState.currentColor;
					GameState.nextLevel.red = specialBar.isActivated(5);
					GameState.nextLevel.orange = specialBar.isActivated(4);
					GameState.nextLevel.yellow = specialBar.isActivated(3);
					GameState.nextLevel.green = specialBar.isActivated(2);
					GameState.nextLevel.blue = specialBar.isActivated(1);
					GameState.nextLevel.violet = specialBar.isActivated(0);
					GameState.nextLevel.sparkleX = GameState.nextLevel.sparkleY = -1;
					for (BoardObject object : (ArrayList<BoardObject>)Board.getInstance().getTileList())
					{
						if (object != null && object.hasComponent("CSparkle"))
						{
							GameState.nextLevel.sparkleX = object.column;
							GameState.nextLevel.sparkleY = object.row;
							break;
						}
					}
					GameState.nextLevel.tip = descriptionInput.getText();
					// The set is saved before goToLevelSelect clears nextLevel. That call then
					// makes the saved level current.
					GameState.saveCurrentLevelSet();
					goToLevelSelect();
				}
				// The event is stopped whether the save went ahead or an error dialog was shown.
				event.stop();
			}
		}
		
		// Events no branch stopped, such as palette picks and cell presses, go on to the base
		// scene.
		if (!event.isStopped()) { super.onEvent(event); }
	}
	
	
	// Private Data Members
	//
	private TextInput levelNameInput;
	private Entity goldDecreaseButton;
	private Entity goldIncreaseButton;
	private TextElement parGoldText;
	private Entity silverDecreaseButton;
	private Entity silverIncreaseButton;
	private TextElement parSilverText;
	private Entity bronzeDecreaseButton;
	private Entity bronzeIncreaseButton;
	private TextElement parBronzeText;
	private Entity environmentDecreaseButton;
	private Entity environmentIncreaseButton;
	private TextElement environmentText;
	private TextInput descriptionInput;
	private Entity redButton;
	private Entity orangeButton;
	private Entity yellowButton;
	private Entity greenButton;
	private Entity blueButton;
	private Entity violetButton;
	private Entity colorlessButton;
	private Entity rockButton;
	private Entity bomb1Button;
	private Entity bomb2Button;
	private Entity bomb3Button;
	private Entity sparkleButton;
	private StateButton backButton;
	private StateButton testButton;
	private StateButton saveButton;
	private Entity targeter;
	
	/**
	 * RED after setup; ANY means sparkle mode rather than a piece to place.
	 */
	private PieceType selectedPiece;
	
	private float offsetX;
	private float offsetY;
}
