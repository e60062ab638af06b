/*
 * Keeps the game's global state in static fields, such as mode, colour theme, current level set
 * and level, and the mute and editor flags, and offers static helpers used across scenes. HUD
 * singletons are shown by clearing their dispose flags through activate and re-adding them to
 * Core.currentEntities, and are hidden by removing them. Instruction pages are built as chains of
 * DialogInstructions, and only the head is added to the scene. loadLevelSets reads a per-mode
 * index of bundled set files, also scans the external custom folder for CUSTOM, and restores saved
 * scores keyed mode|set|level, while the save methods write a set back to a per-mode local folder.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.Gdx;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.FileLocation;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.core.Platform;
import com.dranotec.core.Scene;
import com.dranotec.core.Storage;
import com.dranotec.core.host.Host;
import com.dranotec.core.util.Tokenizer;

import java.util.ArrayList;

public final class GameState {
	/**
	 * Change it through setCurrentColor so that the board theme and the "bg" background entity
	 * follow it.
	 */
	public static Rainbow currentColor = Rainbow.RED;
	public static GameMode mode = GameMode.DELUXE;

	public static boolean instructionsShown = false;

	public static LevelSet levelSet = null;
	public static Level currentLevel = null;
	public static Level nextLevel = null;
	public static boolean levelLoaded = false;

	private static int maxLevelCount = 30;


	public static boolean soundMuted = false;
	public static boolean musicMuted = false;

	public static boolean challengeMode = false;

	public static boolean editorMode = false;
	public static boolean tutorialActive = false;

	private static boolean shaderEnabled;

	private static void showPurchaseStatus() {
		Entity2 data = Core.getSaveData();
		// A saved "game_purchased" value equal to the string "True", which is what thankSupporter
		// stores, means the purchase is already made; a dialog says so and the method returns
		// early.
		if (data.has("game_purchased")) {
			Object value = data.get("game_purchased");
			if (value.equals("True")) {
				DialogOk dialog = new DialogOk("dialog");
				dialog.setText("This item cannot be purchased again.");
				Core.currentEntities.add(dialog);
				return;
			}
		}

		Host host = Core.host;
		Object[] purchaseArgs = {
				"mode_android_1",
				"com.dranotec.star_reaction.fullgame",
				"fullgame",
				false};
	}

	public static void thankSupporter() {
		Entity2 data = Core.getSaveData();
		// Stores the same flag that showPurchaseStatus checks, then asks Core to save it.
		data.put("game_purchased", "True");
		Core.requestSave();

		DialogOk dialog = new DialogOk("dialog");
		dialog.setText("Thank you for supporting us!");
		dialog.setAction(new Event(null, EventType.GUI, "acquire_supporter_award"));
		Core.currentEntities.add(dialog);
	}

	/**
	 * Only the first fade into a GameplayScene gets a title card. Setting titleCardShown marks that
	 * scene so later fades into it run the wipe without a card.
	 */
	public static void fadeInto(Scene s) {
		Core.addScene(s);
		TitleCard card = null;
		if (s instanceof GameplayScene) {
			GameplayScene gameScene = (GameplayScene) s;
			if (gameScene.titleCardShown == false) {
				card = new TitleCard();
				gameScene.titleCardShown = true;
			}
		}
		SlantBarTransition wipe = new SlantBarTransition(Core.getCurrentScene(), s, 3.05f, 0.05f, card);
		Core.currentEntities.add(wipe);
		Core.currentEntities.flush();
	}

	public static void setCurrentColor(Rainbow c) {
		currentColor = c;
		Board.setTheme(c);
		// The old "bg" entity is removed by name before its replacement with the same name is
		// added, so the backgrounds do not stack.
		Core.currentEntities.remove("bg");
		Core.currentEntities.add(new ThemeBackground("bg", c));
	}

	public static void showBoard() {
		Board b = Board.getInstance();
		b.slideOut();
		// The singleton may still carry the disposed and removed flags from an earlier scene;
		// activate clears them on it and its children before it is re-added.
		activate(b);
		Core.currentEntities.add(b);
	}

	private static void hideBoard() {
		Board b = Board.getInstance();
		// Only detaches the board from the scene; a later showBoard slides it out and reactivates
		// it.
		Core.currentEntities.remove(b);
	}

	public static void showParboxPanel() {
		ParboxPanel p = ParboxPanel.getInstance();
		p.alignRight();
		activate(p);
		Core.currentEntities.add(p);
	}

	private static void hideParboxPanel() {
		ParboxPanel p = ParboxPanel.getInstance();
		Core.currentEntities.remove(p);
	}

	public static void showSpecialBarAndGun() {
		SpecialBar s = SpecialBar.getInstance();
		s.slideOut();
		activate(s);
		Core.currentEntities.add(s);

		GunController g = GunController.getInstance();
		g.slideOut();
		activate(g);
		Core.currentEntities.add(g);
	}

	/**
	 * Brings a singleton that was disposed with an earlier scene back into use, children included,
	 * so it updates and draws again once it is added to the current scene.
	 */
	private static void activate(Entity e) {
		e.disposed = false;
		e.removed = false;
		e.destroyed = false;
		e.active = true;
		// Recurses so that every descendant is reset, not only the direct children.
		for (Entity child : e.getChildren()) {
			activate(child);
		}
	}

	private static void hideSpecialBarAndGun() {
		Core.currentEntities.remove(SpecialBar.getInstance());
		Core.currentEntities.remove(GunController.getInstance());
	}

	public static void showDialogMenu() {
		// At most one menu opens: if an entity named "dialog_menu" already exists nothing happens;
		// otherwise the menu is added and any "targeter" entity is disabled.
		Entity e = Core.currentEntities.find("dialog_menu");
		if (e == null) {
			Core.currentEntities.add(new DialogMenu("dialog_menu"));
			if (Core.currentEntities.find("targeter") != null) {
				Core.currentEntities.find("targeter").enabled = false;
			}
		}
	}

	public static void showInstructions() {
		// Holds the head of the chain; each page is linked to the next with chain(), and only the
		// head is put into the scene below.
		DialogInstructions previous = null;
		if (mode == GameMode.CLASSIC) {
			previous = new DialogInstructions("dialog");
			previous.setImage(Assets.load("gfx/instructions/classic_tutorial"));
			previous.setTitle("Classic Mode (1 / 2)");

			DialogInstructions d2 = new DialogInstructions("dialog");
			d2.setImage(Assets.load("gfx/instructions/give_up_tutorial"));
			d2.setTitle("Classic Mode (2 / 2)");
			previous.chain(d2);

			// Classic runs two mode pages and then the three-page bombs tutorial, five dialogs in
			// all; Deluxe and Custom below share images and differ only in titles.
			d2.chain(createNormalBombsTutorial());
		} else if (mode == GameMode.DELUXE || mode == GameMode.CUSTOM) {
			previous = new DialogInstructions("dialog");
			previous.setImage(Assets.load("gfx/instructions/classic_tutorial"));
			if (mode == GameMode.DELUXE) {
				previous.setTitle("Deluxe Mode (1 / 2)");
			} else {
				previous.setTitle("Custom Mode (1 / 2)");
			}

			DialogInstructions d2 = new DialogInstructions("dialog");
			d2.setImage(Assets.load("gfx/instructions/deluxe_tutorial"));
			if (mode == GameMode.DELUXE) {
				d2.setTitle("Deluxe Mode (2 / 2)");
			} else {
				d2.setTitle("Custom Mode (2 / 2)");
			}

			previous.chain(d2);

			d2.chain(createNormalBombsTutorial());
		} else if (mode == GameMode.ENDLESS) {
			previous = new DialogInstructions("dialog");
			previous.setImage(Assets.load("gfx/instructions/endless_tutorial_1"));
			previous.setTitle("Endless Mode (1 / 2)");
			DialogInstructions d = new DialogInstructions("dialog");
			d.setImage(Assets.load("gfx/instructions/endless_tutorial_2"));
			d.setTitle("Endless Mode (2 / 2)");
			previous.chain(d);
			DialogInstructions d2 = new DialogInstructions("dialog");
			// Endless uses its own two bomb pages, with the first image chosen by platform,
			// instead of createNormalBombsTutorial.
			if (Core.platform == Platform.DESKTOP) {
				d2.setImage(Assets.load("gfx/instructions/bombs_tutorial_endless_desktop"));
			} else {
				d2.setImage(Assets.load("gfx/instructions/bombs_tutorial_endless_android"));
			}
			d2.setTitle("Bombs (1 / 2)");
			d.chain(d2);
			DialogInstructions d3 = new DialogInstructions("dialog");
			d3.setImage(Assets.load("gfx/instructions/bombs_tutorial_final_endless"));
			d3.setTitle("Bombs (2 / 2)");
			d2.chain(d3);
		}

		// While the scene is mid-transition, the head goes under the "transition" entity instead
		// of the scene list, and playIntro is set on it, its children and their components.
		if (Core.getCurrentScene().inTransition) {
			//This hack puts the Instructions Dialog in the transition layer

			previous.position.set(0.0f, 0.0f, 999999.0f);
			Core.currentEntities.find("transition").addChild(previous);
			previous.playIntro = true;

			// The flag reaches only two levels deep: the head's direct children and each component
			// of those children, which are cast to Entity2.
			for (Object child : previous.getChildren()) {
				Entity e = (Entity) child;
				e.playIntro = true;
				for (Object node : e.getComponents()) {
					Entity2 e2 = (Entity2) node;
					e2.playIntro = true;
				}
			}

		} else {
			Core.currentEntities.add(previous);
		}
	}

	private static void showInstructionsIfEnabled() {


		// The setting is compared to the exact string "True". Classic and Deluxe get the
		// three-page bombs tutorial, Endless gets its two-page version, and Custom and Awards get
		// nothing.
		if (((String) Core.settings.get("show_instructions")).equals("True")) {
			if (mode == GameMode.CLASSIC || mode == GameMode.DELUXE) {
				Core.currentEntities.add(createNormalBombsTutorial());
			} else if (mode == GameMode.ENDLESS) {
				DialogInstructions previous = new DialogInstructions("dialog");
				if (Core.platform == Platform.DESKTOP) {
					previous.setImage(Assets.load("gfx/instructions/bombs_tutorial_endless_desktop"));
				} else {
					previous.setImage(Assets.load("gfx/instructions/bombs_tutorial_endless_android"));
				}
				previous.setTitle("Bombs (1 / 2)");

				DialogInstructions d3 = new DialogInstructions("dialog");
				d3.setImage(Assets.load("gfx/instructions/bombs_tutorial_final_endless"));
				d3.setTitle("Bombs (2 / 2)");
				previous.chain(d3);
				Core.currentEntities.add(previous);
			}

		}
	}

	/**
	 * Builds fresh dialogs on each call, so every caller gets its own three-page chain; the first
	 * page's image differs between desktop and other platforms, and the returned head is page 1.
	 */
	private static DialogInstructions createNormalBombsTutorial() {
		DialogInstructions previous = new DialogInstructions("dialog");
		if (Core.platform == Platform.DESKTOP) {
			previous.setImage(Assets.load("gfx/instructions/bombs_tutorial_normal_1_desktop"));
		} else {
			previous.setImage(Assets.load("gfx/instructions/bombs_tutorial_normal_1_android"));
		}
		previous.setTitle("Bombs (1 / 3)");

		DialogInstructions d3 = new DialogInstructions("dialog");
		d3.setImage(Assets.load("gfx/instructions/bombs_tutorial_normal_2"));
		d3.setTitle("Bombs (2 / 3)");
		previous.chain(d3);

		DialogInstructions d4 = new DialogInstructions("dialog");
		d4.setImage(Assets.load("gfx/instructions/bombs_tutorial_final_normal"));
		d4.setTitle("Bombs (3 / 3)");
		d3.chain(d4);
		return previous;
	}

	/**
	 * Returns true at the first .dat file in "custom/" whose "EXTERNAL::" load is non-empty,
	 * registering "external_data_load_fail" as ignored before each attempt; returns false when no
	 * such file loads or none is listed.
	 */
	public static boolean customDataLoaded() {
		ArrayList<String> files = ErrorReport.listFiles("custom/");
		for (String file : files) {
			String extension = Storage.getExtension(file);
			if (extension.equals("dat")) {
				Core.addIgnoredError("external_data_load_fail");

				Assets assets = Assets.load("EXTERNAL::" + Storage.removeExtension(file));
				if (!assets.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	public static ArrayList loadLevelSets(GameMode gameMode) {
		Entity2 saveData = Core.getSaveData();

		StringBuilder key = new StringBuilder();

		int levelSetCount = 0;

		ArrayList<LevelSet> levelSets = new ArrayList<LevelSet>();

		String basePath = "lvl/";
		if (gameMode == GameMode.CLASSIC) {
			basePath += "classic/";
		} else if (gameMode == GameMode.DELUXE) {
			basePath += "deluxe/";
		} else if (gameMode == GameMode.ENDLESS) {
			return null; //In endless mode we don't pre-load all levels

		} else if (gameMode == GameMode.CUSTOM) {
			basePath += "custom/";
		}
		// Step 0 reads the bundled sets named in basePath/index.txt; only CUSTOM then runs step 1
		// over the files in the external "custom/" folder, with pathPrefix "EXTERNAL::".
		boolean finished = false;
		String pathPrefix = "";
		int step = 0;
		while (!finished) {
			ArrayList<String> filenames;
			if (step == 0) { //Step 0 loads the index of level set files
				filenames = new ArrayList<String>();
				Assets levelsetIndexAsset =
					Assets.load(basePath + "index.txt", FileLocation.INTERNAL);
				if (levelsetIndexAsset.isEmpty()) {
					Log.log(LogLevel.MAJOR, "Failed to load index file! Game mode: " + gameMode);
					// Setting finished here ends the loop after this pass even for CUSTOM, so a
					// missing index also skips the external scan of step 1.
					finished = true;
				} else {
					String content = (String) levelsetIndexAsset.get(0);
					Tokenizer tokenizer =
						new Tokenizer(content);
					tokenizer.setDelimiter("\r\n");
					while (tokenizer.hasNext()) {
						// Each token is one file name made relative to the mode folder, e.g.
						// "set1.dat" becomes "lvl/deluxe/set1.dat".
						filenames.add(basePath + tokenizer.next());
					}
				}

			} else { //Step 1 loads all files in the custom folder
				filenames = ErrorReport.listFiles(basePath);
			}

			for (String filename : filenames) {
				String extension = Storage.getExtension(filename);
				// Only names with the extension "dat" are loaded; any other entry in the index or
				// folder is skipped.
				if (!(extension.equals("dat") && !filename.equals(""))) {
					continue;
				}
				Log.log(LogLevel.MINOR, "Loading levelset: \"" + pathPrefix + filename + "\"");
				// pathPrefix is empty for bundled sets in step 0 and "EXTERNAL::" for custom files
				// in step 1.
				Assets assets = Assets.load(Storage.removeExtension(pathPrefix + filename));
				LevelSet set = (LevelSet) assets.get(0);
				// The order counts sets across both steps: with four bundled sets ordered 0 to 3,
				// the first custom file gets 4.
				set.setOrder((float) (levelSetCount));
				levelSets.add(set);
				levelSetCount++;

				for (int i = 0; i < set.getLevelCount(); i++) {
					Level level = set.getLevel(i);

					// The builder is reused for each level; for level "L1" of set "S" in Deluxe
					// mode the key reads "DELUXE|S|L1", the format under which save data holds
					// scores.
					key.setLength(0);
					key.append(gameMode);
					key.append("|");
					key.append(set.name);
					key.append("|");
					key.append(level.name);

					if (saveData.has(key.toString())) {
						String value = (String) saveData.get(key.toString());
						Tokenizer tokenizer =
							new Tokenizer(value);
						tokenizer.setDelimiter("|");
						// Only the first "|"-separated field is read, as an int score; any further
						// fields are ignored here.
						int score = tokenizer.nextInt();

						level.recordScore(score);
					}

				}
				// Runs once per set, after every level's saved score has been recorded.
				set.updateStatuses();
			}

			if (gameMode != GameMode.CUSTOM || step == 1) {
				finished = true;
			} else if (step == 0) {
				step = 1;
				basePath = "custom/";
				pathPrefix = "EXTERNAL::";
			}
		}

		return levelSets;
	}

	public static void setMouseCursor(Assets asset) {
		// Does nothing on Android, when no "mouse_cursor" entity exists, or when the cursor
		// already shows an asset with the same path; otherwise the sprite is cleared and given the
		// new asset.
		if (Core.platform == Platform.ANDROID) {
			return;
		}
		Entity mouse = Core.currentEntities.find("mouse_cursor");
		if (mouse == null) {
			return;
		}
		if (mouse.sprite.current.getAsset().getPath().equals(asset.getPath())) {
			return;
		}

		mouse.sprite.clear();
		mouse.sprite.setAsset(asset);
	}

	public static void deleteLevelSetFile(LevelSet levelSet) {
		String basepath = "";
		// Endless and Awards match no case, which leaves the path without a folder.
		switch (mode) {
			case CLASSIC: basepath += "classic/"; break;
			case DELUXE: basepath += "deluxe/"; break;
			case CUSTOM: basepath += "custom/"; break;
		}
		String filename = basepath + levelSet.name + ".dat";
		Storage.delete(filename);
	}

	private static void saveLevelSet(LevelSet levelSet) {
		String basepath = "";
		switch (mode) {
			case CLASSIC: basepath += "classic/"; break;
			case DELUXE: basepath += "deluxe/"; break;
			case CUSTOM: basepath += "custom/"; break;
		}

		// The folder is resolved in the app's local storage through Gdx.files.local and created,
		// with any parents, before the write.
		if (!Gdx.files.local(basepath).exists()) {
			Gdx.files.local(basepath).mkdirs();
		}

		String filename = basepath + levelSet.name + ".dat";
		Storage.delete(filename);
		Storage.write(filename, levelSet);
	}

	public static void saveCurrentLevelSet() {
		// Repeats saveLevelSet's write for GameState.levelSet and then refreshes the select
		// window.
		LevelSet levelSet = GameState.levelSet;
		String basepath = "";
		switch (mode) {
			case CLASSIC: basepath += "classic/"; break;
			case DELUXE: basepath += "deluxe/"; break;
			case CUSTOM: basepath += "custom/"; break;
		}


		if (!Gdx.files.local(basepath).exists()) {
			Gdx.files.local(basepath).mkdirs();
		}

		String filename = basepath + levelSet.name + ".dat";
		Storage.delete(filename);
		Storage.write(filename, levelSet);

		SelectWindow selectWindow = (SelectWindow) Core.currentEntities
			.find("screen_contents").findChild("select_window");
		// The stale entry for the set is removed and the saved one is added and selected by name,
		// so the list reflects what was just written.
		if (selectWindow != null) {
			selectWindow.clearSelection();
			selectWindow.removeLevelFor(GameState.levelSet);
			selectWindow.addLevel(GameState.levelSet);
			selectWindow.selectLevel(GameState.levelSet.name, true);
		}
	}
}
