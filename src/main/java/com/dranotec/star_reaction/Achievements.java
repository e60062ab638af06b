/*
 * Holds a fixed catalogue of Cooldown achievement records, keeps each record's progress in the
 * save data under keys of the form "achievement_<id>", and advances that progress from the newest
 * entry of Move.history. initialize() must run once first: it builds the list and the title-keyed
 * map, then restores saved progress into those same objects. checkLevelProgress() reads the latest
 * move and, for each rule it matches, either bumps a counter and saves or calls unlock(). unlock()
 * raises progress to the maximum and saves, then either shows a popup or, for records whose
 * isEndless() is true, runs checkPowerProgress() to recount the collection achievements built on
 * the use_ records.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Core;
import com.dranotec.core.Entity2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All state is static and shared by every caller, so there is one catalogue and one set of
 * progress values per process.
 */
public final class Achievements {

	/**
	 * Set on the first initialize() call so later calls return at once instead of rebuilding the
	 * list and reloading saved progress over live values.
	 */
	private static boolean initialized = false;

	/**
	 * Every registered achievement in registration order; findById, saveProgress and
	 * getUnsavedAchievements scan it linearly. It stays null until initialize() runs, as does the
	 * map below.
	 */
	private static ArrayList achievements;
	/**
	 * Keyed by getName(). Every string lookup below uses the display title, so renaming
	 * a title breaks its lookup: get() returns null and the next call on it throws a
	 * NullPointerException.
	 */
	private static HashMap achievementsByName;


	/**
	 * Registers each achievement, indexes it by title, then loads saved progress; loadProgress
	 * looks records up through findById, so the list must be complete first. IDs are sparse (11,
	 * 19, 27 and 43 to 53 are never registered), and each ID must be unique because saved keys are
	 * built from it.
	 */
	public static void initialize() {	
		if (initialized) return;
		initialized = true;
		
		achievements = new ArrayList();
		achievementsByName = new HashMap();


		// IDs 0-9
		achievements.add(new Cooldown(0, "First things first", "Finish your first level.", 5, 1));
		achievements.add(new Cooldown(1, "Off to a good start", "Finish 5 levels.", 10, 5));
		// The last argument is written as 12-5, so this record is built with 7; checkLevelProgress
		// adds 1 to it per first clear of a Classic tutorial level.
		achievements.add(new Cooldown(2, "Star Reaction 101", "Finish the classic\ntutorial levels.", 5, 12-5));
		achievements.add(new Cooldown(3, "Categorized", "Finish an entire\ncategory of levels.", 5, 1));
		achievements.add(new Cooldown(4, "You're #1!", "Get your first gold medal.\nNicely done!", 5, 1));
		achievements.add(new Cooldown(5, "You're #1 x5!", "Get 5 gold medals in\nClassic and Deluxe Mode.\nGood start!", 5, 5)); 
		achievements.add(new Cooldown(6, "You're #1 x15!", "Get 15 gold medals in\nClassic and Deluxe Mode.\nNice work!", 10, 15));
		achievements.add(new Cooldown(7, "You're #1 x30!", "Get 30 gold medals in\nClassic and Deluxe Mode.\nKeep it up!", 15, 30));
		achievements.add(new Cooldown(8, "You're #1 x60!", "Get 60 gold medals in\nClassic and Deluxe Mode.\nHalfway there!", 20, 60));
		achievements.add(new Cooldown(9, "Special shot", "Use a special power\nfor the first time.", 5, 1));
		
		// IDs 10-19
		achievements.add(new Cooldown(10, "Deluxe special shot", "Use a combination special\npower for the first time.", 5, 1));
		// Built with 27, which equals the number of use_ records registered below (21 in 201-221
		// plus 6 in 225-230); checkPowerProgress adds 1 to it on each call.
		achievements.add(new Cooldown(12, "Specialty", "Use every special power.", 15, 27));
		achievements.add(new Cooldown(13, "Average survivalist", "Survive 3 minutes\nin Endless Mode.", 10, 1));
		achievements.add(new Cooldown(14, "Expert survivalist", "Survive 6 minutes\nin Endless Mode.", 15, 1));
		achievements.add(new Cooldown(15, "Master survivalist", "Survive 10 minutes\nin Endless Mode.", 20, 1));
		achievements.add(new Cooldown(16, "Bomb squad", "Defuse a bomb\nin Endless Mode.", 5, 1));
		achievements.add(new Cooldown(17, "Bomb troop", "Defuse 5 bombs\nin Endless Mode.", 10, 5));
		achievements.add(new Cooldown(18, "Bomb league", "Defuse 10 bombs\nin Endless Mode.", 15, 10));
		
		// IDs 20-26
		achievements.add(new Cooldown(20, "Classic completionist", "Beat all the levels\nin Classic Mode.", 30, 60));
		achievements.add(new Cooldown(21, "Deluxe completionist", "Beat all the levels\nin Deluxe Mode.", 30, 60));
		achievements.add(new Cooldown(22, "Explosive demise", "Go out with a bang\nin Endless Mode.", 5, 1));
		achievements.add(new Cooldown(23, "Power trip", "Use special powers on\nthree consecutive\nturns.", 10, 1));
		achievements.add(new Cooldown(24, "Power on!", "Use special powers 10 times.", 10, 10));
		achievements.add(new Cooldown(25, "Power up!", "Use special powers 25 times.", 15, 25));
		achievements.add(new Cooldown(26, "Power max!", "Use special powers 50 times.", 20, 50));
		
		// IDs 27-36
		achievements.add(new Cooldown(28, "Hot shot", "Make a match by\nheating up a star\nwith Flare.", 5, 1));
		achievements.add(new Cooldown(29, "Rock and roll", "Destroy 15 rocks.", 10, 15));
		achievements.add(new Cooldown(30, "Sharpshooter", "Destroy two objects on\nconsecutive turns with\nGatling Gun.", 10, 1));
		achievements.add(new Cooldown(31, "Wildcard", "Match 6 or more stars\nin the same move\nusing Desaturate.", 5, 1));
		achievements.add(new Cooldown(32, "Cool beans", "Make a match by\ncooling down a star\nwith Frost.", 5, 1));
		achievements.add(new Cooldown(33, "Swapper", "Swap 40 stars with\nLightning Swap.", 10, 40));
		achievements.add(new Cooldown(34, "Elitist", "Get all the gold\nmedals in a level set.", 10, 1));
		achievements.add(new Cooldown(35, "Fun for all!", "Beat three Fun levels.", 5, 3));
		achievements.add(new Cooldown(36, "Easy peasy", "Beat three Easy levels.", 10, 3));
		
		// IDs 37-46
		achievements.add(new Cooldown(37, "Trickster", "Beat three Tricky levels.", 15, 3));
		achievements.add(new Cooldown(38, "Hard harder hardest", "Beat three Hard levels.", 20, 3));
		achievements.add(new Cooldown(39, "Insanity!", "Beat three Insane levels.", 30, 3));
		achievements.add(new Cooldown(40, "No time to spare!", "Make a match in Endless\nMode with less than\n10 seconds remaining.", 15, 1));
		achievements.add(new Cooldown(41, "Don't panic", "Stay out of panic mode\nfor 2 minutes in\nEndless Mode.", 20, 1));
		achievements.add(new Cooldown(42, "Pressure's on", "Defuse a bomb\nin Endless Mode\nwhile in panic mode.", 15, 1));
		
		// IDs 54-63
		achievements.add(new Cooldown(54, "Starlight", "Destroy 100 stars.", 5, 100));
		achievements.add(new Cooldown(55, "Starstruck", "Destroy 250 stars.", 10, 250));
		achievements.add(new Cooldown(56, "Stardust", "Destroy 500 stars.", 15, 500));
		achievements.add(new Cooldown(57, "Starfire", "Destroy 1000 stars.", 20, 1000));
		achievements.add(new Cooldown(58, "Starfall", "Destroy 5000 stars.", 20, 5000));
		achievements.add(new Cooldown(59, "Starmageddon", "Destroy 10000 stars.", 30, 10000));
		// Built with 7, matching the seven use_ titles that checkPowerProgress checks for this
		// record; In for a shock below is built with 5 for the same reason.
		achievements.add(new Cooldown(60, "Pew pew!", "Use all the laser powers.", 10, 7));
		achievements.add(new Cooldown(61, "Hero", "Defuse 2 bombs in a row\nin Endless Mode.", 20, 1));
		achievements.add(new Cooldown(62, "Star-forged", "Copy a star with\nDuplitron to make a match.", 5, 1));
		achievements.add(new Cooldown(63, "Trio", "Get a x3 multiplier\nin Endless Mode.", 5, 1));
		
		// IDs 64-74
		achievements.add(new Cooldown(64, "Quartet", "Get a x4 multiplier\nin Endless Mode.", 5, 1));
		achievements.add(new Cooldown(65, "Quintet", "Get a x5 multiplier\nin Endless Mode.", 10, 1));
		achievements.add(new Cooldown(66, "Sextet", "Get a x6 multiplier\nin Endless Mode.", 10, 1));
		achievements.add(new Cooldown(67, "Septet", "Get a x7 multiplier\nin Endless Mode.", 15, 1));
		achievements.add(new Cooldown(68, "Octet", "Get a x8 multiplier\nin Endless Mode.", 20, 1));
		achievements.add(new Cooldown(69, "Nontet", "Get a x9 multiplier\nin Endless Mode.", 30, 1));
		achievements.add(new Cooldown(70, "In for a shock", "Use all the lightning powers.", 10, 5));
		achievements.add(new Cooldown(71, "Brute force", "Use a special power\nto destroy a bomb\nin Endless Mode.", 5, 1));
		achievements.add(new Cooldown(72, "Bruter force", "Use a special power\nto destroy two bombs\nin Endless Mode.", 10, 1));
		achievements.add(new Cooldown(73, "Brutest force", "Use a special power\nto destroy three bombs\nin Endless Mode. Wow!", 15, 1));
		achievements.add(new Cooldown(74, "Beginner survivalist", "Survive 1 minute\nin Endless Mode.", 5, 1));
				
		// IDs 75-79
		achievements.add(new Cooldown(75, "Super Elitist", "Get all the gold\nmedals in a category.", 15, 1));
		achievements.add(new Cooldown(76, "Super brute force", "Use a special power\nto destroy FOUR bombs\nin Endless Mode. Crazy!", 20, 1));
		achievements.add(new Cooldown(77, "Ultra brute force", "Use a special power\nto destroy FIVE bombs\nin Endless Mode. No way!", 30, 1));
		achievements.add(new Cooldown(78, "You're #1 x120!", "Get 120 gold medals in\nClassic and Deluxe Mode.\nThat's all of 'em!", 30, 120));

		// ID 199
		achievements.add(new Cooldown(199, "Super Secret", "Find three hidden secrets!\nHint 1: \"ROYGBV VBGYOR\"\nHint 2: \"edom sseldne ni trats sserp t'nod\"\nHint 3: \"Octet minus Trio, 5 times\"", 30, 3));
		
		// IDs 201-221
		achievements.add(new Cooldown(201, "use_red", 1));
		// The use_ records in this block and the next take only an ID, a title and 1.
		// checkLevelProgress finds them by building "use_" plus the move's power_id, so each title
		// suffix must equal a power_id string exactly, for example power_id "orange" finds
		// use_orange.
		achievements.add(new Cooldown(202, "use_orange", 1));
		achievements.add(new Cooldown(203, "use_yellow", 1));
		achievements.add(new Cooldown(204, "use_green", 1));
		achievements.add(new Cooldown(205, "use_blue", 1));
		achievements.add(new Cooldown(206, "use_violet", 1));
		achievements.add(new Cooldown(207, "use_red_orange", 1));
		achievements.add(new Cooldown(208, "use_red_yellow", 1));
		achievements.add(new Cooldown(209, "use_red_green", 1));
		achievements.add(new Cooldown(210, "use_red_blue", 1));
		achievements.add(new Cooldown(211, "use_red_violet", 1));
		achievements.add(new Cooldown(212, "use_orange_yellow", 1));
		achievements.add(new Cooldown(213, "use_orange_green", 1));
		achievements.add(new Cooldown(214, "use_orange_blue", 1));
		achievements.add(new Cooldown(215, "use_orange_violet", 1));
		achievements.add(new Cooldown(216, "use_yellow_green", 1));
		achievements.add(new Cooldown(217, "use_yellow_blue", 1));
		achievements.add(new Cooldown(218, "use_yellow_violet", 1));
		achievements.add(new Cooldown(219, "use_green_blue", 1));
		achievements.add(new Cooldown(220, "use_green_violet", 1));
		achievements.add(new Cooldown(221, "use_blue_violet", 1));
		// 225-230
		achievements.add(new Cooldown(225, "use_endless_red", 1));
		achievements.add(new Cooldown(226, "use_endless_orange", 1));
		achievements.add(new Cooldown(227, "use_endless_yellow", 1));
		achievements.add(new Cooldown(228, "use_endless_green", 1));
		achievements.add(new Cooldown(229, "use_endless_blue", 1));
		achievements.add(new Cooldown(230, "use_endless_violet", 1));
		
		// Indexes by getName(); a repeated title would replace the earlier record in the map,
		// leaving that one reachable only through the list and by ID.
		for (int index = 0; index < achievements.size(); index++) {
			Cooldown currentAchievement = (Cooldown)achievements.get(index);
			achievementsByName.put(currentAchievement.getName(), currentAchievement);
		}
		
		// Writes saved values into the same Cooldown objects the list and the map share, so both
		// views see the restored progress.
		loadProgress();
	}


	/**
	 * Retrieves the achievement progress from the last play session.
	 */
	private static void loadProgress() {
		// Keys with no saved entry leave the progress the record was constructed with.
		Entity2 saves = Core.getSaveData();
		
		// Find the highest-numbered achievement
		int maxId = -1;
		// The largest registered ID bounds the scan below; with the catalogue above it is 230.
		for (int x = 0; x < achievements.size(); x++)
			if (((Cooldown)achievements.get(x)).getId() > maxId)
				maxId = ((Cooldown)achievements.get(x)).getId();		
		
		// For each achievement, try to load up the last known progress
		for (int currentId = 0; currentId <= maxId; currentId++) {
			// findById returns null for IDs with no record, such as 11 or 50, so those are
			// skipped.
			Cooldown achievement = findById(currentId);
			if (achievement == null)
				continue;
			String achievementKey = "achievement_" + currentId;
			// saveProgress stores values as strings, so progress 3.0 is written as "3.0" and
			// parsed back to 3.0f here.
			if (saves.has(achievementKey))
				achievement.progress = Float.parseFloat((String)saves.get(achievementKey));
		}
	}
	
	
	/**
	 * Saves the achievement progress.
	 */
	private static void saveProgress() {
		// Writes every record, not just one that changed, so any call persists all current
		// progress values.
		Entity2 saves = Core.getSaveData();
		// The value is the float joined to an empty string, so progress 250 is stored as "250.0".
		for (int index = 0; index < achievements.size(); index++)
			saves.put("achievement_" + ((Cooldown)achievements.get(index)).getId(), 
						 ((Cooldown)achievements.get(index)).progress + "");
		// Issued once, after all keys are written, so the request covers every updated value.
		Core.requestSave();
	}
	
	
	/**
	 * Finds an achievement by its ID.
	 * @param id The ID to search for.
	 * @return The achievement if one exists with the given ID, otherwise null.
	 */
	public static Cooldown findById(int id) {
		// Linear scan in registration order; the first record with a matching ID is returned.
		for (int index = 0; index < achievements.size(); index++) {
			if (((Cooldown)achievements.get(index)).getId() == id)
				return (Cooldown)achievements.get(index);
		}
		// loadProgress relies on this null to skip unregistered IDs.
		return null;
	}
	
	
	/**
	 * Wraps every achievement that is not flagged as endless in an "achievement_obj" entry.
	 * @return An ArrayList containing one wrapper object per such achievement.
	 */
	public static ArrayList getUnsavedAchievements() {
		// A fresh list on each call, in registration order, with one wrapper per record whose
		// isEndless() is false.
		ArrayList list = new ArrayList();
		for (int x = 0; x < achievements.size(); x++) {
			Cooldown current = (Cooldown)achievements.get(x);
			if (current.isEndless())
				continue;
			Entity2 so = Entity2.create("achievement_obj");
			so.put("achievement", current);
			list.add(so);
		}
		return list;
	}

	
	/**
	 * Unlocks an achievement.
	 * @param achieveName The name of the achievement.
	 */
	public static void unlock(String achieveName) {

		// Looked up by display title. Progress is only raised, never lowered, so a counter that
		// overshot keeps its value: progress 103 against 100 stays 103.
		Cooldown currentAchievement = ((Cooldown)achievementsByName.get(achieveName));
		if (currentAchievement.progress < currentAchievement.getMax())
			currentAchievement.progress = currentAchievement.getMax();
	
		// Saves before the popup check so the unlocked state is persisted even when toasts are
		// turned off.
		saveProgress();
		// Records flagged by isEndless() get no popup; instead the power collection records are
		// recomputed from the current move, and the method returns.
		if (currentAchievement.isEndless()) {
			checkPowerProgress();
			return;
		}
		
		// Pop up message
		if (((String)Core.settings.get("achievement_toasts")).equals("True")) {
			
			// Reached only when the achievement_toasts setting is exactly the string "True"; the
			// popup takes the title and label text and is added to Core.currentEntities, which is
			// flushed right after.
			AwardPopup me = new AwardPopup("ach_message");
			me.position.set(0, 0, 9998.5f);
			me.setTitle(currentAchievement.getName());
			me.setDescription(currentAchievement.getLabel());
			currentAchievement.getCount();
			Core.currentEntities.add(me);
			Core.currentEntities.flush();
		}
	}
	
	

	/**
	 * Checks achievement progress against the most recent move.
	 */
	public static void checkLevelProgress() {

		// Grab the move information
		ArrayList moves = Move.history;
		// Nothing to check without a history; an empty one is caught by the lastIndex test below.
		if (moves == null)
			return;
		int lastIndex = moves.size() - 1;
		if (lastIndex == -1)
			return;
		// The newest entry drives every rule; the earlier entries, null when history is shorter,
		// let rules look back one or two moves.
		Move moveWrapper = (Move)moves.get(lastIndex);
		Move lastMove1 = null;
		if (lastIndex - 1 >= 0)
			lastMove1 = (Move)moves.get(lastIndex - 1);
		Move lastMove2 = null;
		if (lastIndex - 2 >= 0)
			lastMove2 = (Move)moves.get(lastIndex - 2);
		Move lastMove3 = null;
		if (lastIndex - 3 >= 0)
			lastMove3 = (Move)moves.get(lastIndex - 3);
		
		
		// A level clear runs only the level rules and returns after saving, so the per-move rules
		// further down never see LEVEL_CLEAR entries.
		if (moveWrapper.type == ActionType.LEVEL_CLEAR) {

			// Status the level had before this clear; INCOMPLETE or LOCKED marks a first clear,
			// which gates most counters so replaying a beaten level adds nothing to them.
			CompletionStatus prevStatus = (CompletionStatus)moveWrapper.values.get("prev_status");
			// Loaded at most once and shared by the category checks below
			ArrayList levelSets = null;
						
			// ------------------ Classic Mode section ---------------------
			
			if (GameState.mode == GameMode.CLASSIC) {
				// Counts first clears of tutorial levels in Classic only; the record was built
				// with 7, and once isComplete() reports true after an increment it is unlocked.
				if (GameState.levelSet.category == Category.TUTORIAL && (prevStatus == CompletionStatus.INCOMPLETE || prevStatus == CompletionStatus.LOCKED)) {
					Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Star Reaction 101"));
					if (!currentAchievement.isComplete()) {
						currentAchievement.progress+=1;
						if (currentAchievement.isComplete())
							unlock(currentAchievement.getName());
					}
				}
			}
			
			// ------------------ Classic and Deluxe sections ---------------------

			if (GameState.mode == GameMode.CLASSIC || GameState.mode == GameMode.DELUXE) {
				// Every counter in this block needs a first clear in Classic or Deluxe.
				if (prevStatus == CompletionStatus.INCOMPLETE || prevStatus == CompletionStatus.LOCKED) {
				
					// ------------------ Common section ---------------------

					// ---------- First things first ----------
					if (!((Cooldown)achievementsByName.get("First things first")).isComplete())
						unlock("First things first");
					
					// ---------- Off to a good start ----------
					if (!((Cooldown)achievementsByName.get("Off to a good start")).isComplete()) {
						// Incremented once per first clear in either mode, with the unlock check
						// right after the increment.
						Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Off to a good start"));
						currentAchievement.progress++;
						if (currentAchievement.isComplete())
							unlock(currentAchievement.getName());
					}
					
					// ---------- Categories ----------
					if (GameState.levelSet.category == Category.FUN) {
						// At most one category counter advances per clear, chosen by the current
						// level set's category; tutorial sets and any category other than these
						// five advance none.
						Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Fun for all!"));
						if (!currentAchievement.isComplete()) {
							currentAchievement.progress++;
							if (currentAchievement.isComplete())
								unlock(currentAchievement.getName());	
						}
					} else if (GameState.levelSet.category == Category.EASY) {
						Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Easy peasy"));
						if (!currentAchievement.isComplete()) {
							currentAchievement.progress++;
							if (currentAchievement.isComplete())
								unlock(currentAchievement.getName());	
						}
					} else if (GameState.levelSet.category == Category.TRICKY) {
						Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Trickster"));
						if (!currentAchievement.isComplete()) {
							currentAchievement.progress++;
							if (currentAchievement.isComplete())
								unlock(currentAchievement.getName());	
						}
					} else if (GameState.levelSet.category == Category.HARD) {
						Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Hard harder hardest"));
						if (!currentAchievement.isComplete()) {
							currentAchievement.progress++;
							if (currentAchievement.isComplete())
								unlock(currentAchievement.getName());	
						}
					} else if (GameState.levelSet.category == Category.INSANE) {
						Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Insanity!"));
						if (!currentAchievement.isComplete()) {
							currentAchievement.progress++;
							if (currentAchievement.isComplete())
								unlock(currentAchievement.getName());	
						}
					}

					// ---------- Categorized section ----------
					// Tutorial level sets are excluded here.
					if (GameState.levelSet.category != Category.TUTORIAL) {
						// Check if all levels in the current level set's category have been done
						if (!((Cooldown)achievementsByName.get("Categorized")).isComplete()) {
							// Assumes the category is done until some set of the same category
							// reports isComplete() false; the current set is included. The loaded
							// sets are kept in levelSets so the Super Elitist check can reuse
							// them.
							boolean categoryComplete = true;
							levelSets = GameState.loadLevelSets(GameState.mode);
							for (Iterator iter = levelSets.iterator(); iter.hasNext(); ) {
								LevelSet currentSet = (LevelSet)iter.next();
								if (currentSet.category != GameState.levelSet.category)
									continue;
								if (!currentSet.isComplete()) {
									categoryComplete = false;
									break;
								}
							}
							if (categoryComplete)
								unlock("Categorized");
						}
						
						// Check if this is classic/deluxe completionist
						if (GameState.mode == GameMode.CLASSIC) {
							// Counts first clears of non-tutorial levels by mode; the else branch
							// is Deluxe, since the enclosing block admits only Classic and Deluxe.
							Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Classic completionist"));
							if (!currentAchievement.isComplete()) {
								currentAchievement.progress++;
								if (currentAchievement.isComplete())
									unlock(currentAchievement.getName());	
							}
						} else {
							Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Deluxe completionist"));
							if (!currentAchievement.isComplete()) {
								currentAchievement.progress++;
								if (currentAchievement.isComplete())
									unlock(currentAchievement.getName());	
							}
						}
					}
				}
			
				// ---------- You're #1 section ---------- 
				if (GameState.levelSet.category != Category.TUTORIAL && prevStatus.ordinal() < CompletionStatus.GOLD.ordinal() && GameState.currentLevel.status == CompletionStatus.GOLD) {
					// The enclosing block is entered only when a non-tutorial level moves from a
					// status whose ordinal is below GOLD to GOLD, so each level adds to the gold
					// tallies once, even when it was cleared earlier without gold.
					if (!((Cooldown)achievementsByName.get("You're #1!")).isComplete() && GameState.currentLevel.status == CompletionStatus.GOLD) {
						unlock("You're #1!");
					}
					// The five tallies advance together on each new gold, so starting from zero
					// the 5th gold completes x5 while x15, x30, x60 and x120 stand at 5.
					Cooldown tally5 = ((Cooldown)achievementsByName.get("You're #1 x5!"));
					Cooldown tally15 = ((Cooldown)achievementsByName.get("You're #1 x15!"));
					Cooldown tally30 = ((Cooldown)achievementsByName.get("You're #1 x30!"));
					Cooldown tally60 = ((Cooldown)achievementsByName.get("You're #1 x60!"));
					Cooldown tally120 = ((Cooldown)achievementsByName.get("You're #1 x120!"));
					if (!tally5.isComplete()) {
						tally5.progress++;
						if (tally5.isComplete())
							unlock(tally5.getName());
					}
					if (!tally15.isComplete()) {
						tally15.progress++;
						if (tally15.isComplete())
							unlock(tally15.getName());
					}
					if (!tally30.isComplete()) {
						tally30.progress++;
						if (tally30.isComplete())
							unlock(tally30.getName());
					}
					if (!tally60.isComplete()) {
						tally60.progress++;
						if (tally60.isComplete())
							unlock(tally60.getName());
					}
					if (!tally120.isComplete()) {
						tally120.progress++;
						if (tally120.isComplete())
							unlock(tally120.getName());
					}
					
					// ---------- Elitist section ----------
					if (!((Cooldown)achievementsByName.get("Elitist")).isComplete()) {
						// Checks every level of the current set for GOLD; a set with zero levels
						// leaves setComplete true.
						boolean setComplete = true;
						for (int index = 0; index < GameState.levelSet.getLevelCount(); index++) {
							Level currentLevel = GameState.levelSet.getLevel(index);
							if (currentLevel.status != CompletionStatus.GOLD) {
								setComplete = false;
								break;
							}
						}
						if (setComplete)
							unlock("Elitist");
					}
					// ---------- Super Elitist section ----------
					if (!((Cooldown)achievementsByName.get("Super Elitist")).isComplete() && GameState.levelSet.getStatus() == CompletionStatus.GOLD) {
						// Checked only when the current set is GOLD itself; every other set of the
						// same category in this mode must also be GOLD, with the current one
						// skipped by name. levelSets is loaded here only if the Categorized check
						// did not already load it.
						boolean setComplete = true;
						if (levelSets == null)
							levelSets = GameState.loadLevelSets(GameState.mode);
						for (Iterator iter = levelSets.iterator(); iter.hasNext(); ) {
							LevelSet levelSet = (LevelSet)iter.next();
							if (levelSet.name.equals(GameState.levelSet.name) || levelSet.category != GameState.levelSet.category)
								continue;
							if (levelSet.getStatus() != CompletionStatus.GOLD) {
								setComplete = false;
								break;
							}
						}
						if (setComplete)
							unlock("Super Elitist");
					}					
				}
			}
			// One save covers every counter changed in this branch; unlock calls also save on
			// their own.
			saveProgress();
			return;
		}
		
		
		// --- Cheevos that update during the move
			
		if (moveWrapper.starsDestroyed > 0) {

			// Starlight
			if (!((Cooldown)achievementsByName.get("Starlight")).isComplete()) {
				((Cooldown)achievementsByName.get("Starlight")).progress += moveWrapper.starsDestroyed;
				// Each star counter adds the whole move's count and may overshoot: Starlight at 95
				// plus 8 stars becomes 103 and is unlocked; otherwise the new progress is saved
				// directly.
				if (((Cooldown)achievementsByName.get("Starlight")).isComplete())
					unlock("Starlight");
				else
					saveProgress();
			}	

			// Starstruck
			if (!((Cooldown)achievementsByName.get("Starstruck")).isComplete()) {
				((Cooldown)achievementsByName.get("Starstruck")).progress += moveWrapper.starsDestroyed;
				if (((Cooldown)achievementsByName.get("Starstruck")).isComplete())
					unlock("Starstruck");
				else
					saveProgress();
			}	
			
			// Stardust
			if (!((Cooldown)achievementsByName.get("Stardust")).isComplete()) {
				((Cooldown)achievementsByName.get("Stardust")).progress += moveWrapper.starsDestroyed;
				if (((Cooldown)achievementsByName.get("Stardust")).isComplete())
					unlock("Stardust");	
				else
					saveProgress();
			}
			
			// Starfire
			if (!((Cooldown)achievementsByName.get("Starfire")).isComplete()) {
				((Cooldown)achievementsByName.get("Starfire")).progress += moveWrapper.starsDestroyed;
				if (((Cooldown)achievementsByName.get("Starfire")).isComplete())
					unlock("Starfire");
				else
					saveProgress();
			}
			
			// Starfall
			if (!((Cooldown)achievementsByName.get("Starfall")).isComplete()) {
				((Cooldown)achievementsByName.get("Starfall")).progress += moveWrapper.starsDestroyed;
				if (((Cooldown)achievementsByName.get("Starfall")).isComplete())
					unlock("Starfall");
				else
					saveProgress();
			}
			
			// Starmageddon
			if (!((Cooldown)achievementsByName.get("Starmageddon")).isComplete()) {
				((Cooldown)achievementsByName.get("Starmageddon")).progress += moveWrapper.starsDestroyed;
				// All six counters receive the same starsDestroyed, so one large move can complete
				// several tiers at once.
				if (((Cooldown)achievementsByName.get("Starmageddon")).isComplete())
					unlock("Starmageddon");
				else
					saveProgress();
			}
		}
		
		// Power rules run for every USE_POWER entry, after the star counters above have taken its
		// stars. Power trip needs this entry and the two before it to be USE_POWER, outside
		// Endless Mode.
		if (moveWrapper.type == ActionType.USE_POWER) {
			
			// power_id is the suffix of a use_ title, for example "red", "red_orange" or
			// "endless_red"; Deluxe special shot accepts only ids with an underscore and no
			// endless, so "red_orange" qualifies while "red" and "endless_red" do not.
			String powerId = (String)moveWrapper.values.get("power_id");
			
			// Special shot
			if (!((Cooldown)achievementsByName.get("Special shot")).isComplete())
				unlock("Special shot");
			
			// Deluxe special shot 
			if (!((Cooldown)achievementsByName.get("Deluxe special shot")).isComplete() && powerId.indexOf("endless") == -1 && powerId.indexOf("_") != -1)
				unlock("Deluxe special shot");
			
			// The tiers test bombsDestroyed above 0 through above 4, so a move destroying 3 bombs
			// satisfies the first three tiers in one pass.
			if (GameState.mode == GameMode.ENDLESS) {
				// Brute force
				if (!((Cooldown)achievementsByName.get("Brute force")).isComplete() && moveWrapper.bombsDestroyed > 0)
					unlock("Brute force");

				// Bruter force
				if (!((Cooldown)achievementsByName.get("Bruter force")).isComplete() && moveWrapper.bombsDestroyed > 1)
					unlock("Bruter force");

				// Brutest force
				if (!((Cooldown)achievementsByName.get("Brutest force")).isComplete() && moveWrapper.bombsDestroyed > 2)
					unlock("Brutest force");

				// Super brute force
				if (!((Cooldown)achievementsByName.get("Super brute force")).isComplete() && moveWrapper.bombsDestroyed > 3)
					unlock("Super brute force");

				// Ultra brute force
				if (!((Cooldown)achievementsByName.get("Ultra brute force")).isComplete() && moveWrapper.bombsDestroyed > 4)
					unlock("Ultra brute force");
			}
			
			// Rock and roll
			if (!((Cooldown)achievementsByName.get("Rock and roll")).isComplete() && moveWrapper.rocksDestroyed > 0) {
				// Only rocks destroyed by power moves reach this counter; each power move adds its
				// full rock count.
				Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Rock and roll"));
				currentAchievement.progress += moveWrapper.rocksDestroyed;
				if (currentAchievement.isComplete())
					unlock("Rock and roll");
				else 
					saveProgress();
			}
			
			// use_XXX
			if (!((Cooldown)achievementsByName.get("use_" + powerId)).isComplete())
				unlock("use_" + powerId);
			
			// Hot shot - red
			if (powerId.equals("red")) { 
				// Needs a red power outside tutorial sets that destroyed at least 3 stars.
				if (!((Cooldown)achievementsByName.get("Hot shot")).isComplete() && GameState.levelSet.category != Category.TUTORIAL && moveWrapper.starsDestroyed >= 3) {
					unlock("Hot shot");
				}

			} else if (powerId.equals("orange")) {
				// Nothing extra for orange

			} else if (lastMove1 != null && powerId.equals("yellow")) { 
				// This yellow move must hit a star or bomb, and the previous power move, looking
				// past CHAIN and CHAIN_END entries only, must also be yellow and have hit
				// something. For example yellow, CHAIN, CHAIN_END, yellow qualifies, while yellow,
				// STAR_SWAP, yellow stops at STAR_SWAP and does not.
				if (!((Cooldown)achievementsByName.get("Sharpshooter")).isComplete() && GameState.levelSet.category != Category.TUTORIAL && (moveWrapper.starsDestroyed > 0 || moveWrapper.bombsDestroyed > 0)) {
					
					boolean done = false, justGatling = true;
					Move gatlingMoveData = null;
					// Walks backward from the entry before this one; reaching the start without a
					// power move leaves done false.
					for (int index = lastIndex - 1; index >= 0; index--) {
						Move prevMoveWrapper = (Move)moves.get(index);
						if (prevMoveWrapper.type == ActionType.USE_POWER) {
							String subPowerId = (String)prevMoveWrapper.values.get("power_id");
							if (subPowerId.equals("yellow")) {
								done = true;
								gatlingMoveData = prevMoveWrapper;
							} else
								justGatling = false;
							break;
						} else if (prevMoveWrapper.type != ActionType.CHAIN && prevMoveWrapper.type != ActionType.CHAIN_END) {
							justGatling = false;
							done = false;
							break;
						}
					}
					// gatlingMoveData is set whenever done is true, so its counts are read only
					// after a yellow predecessor was found.
					if (done && justGatling && (gatlingMoveData.starsDestroyed > 0 || gatlingMoveData.bombsDestroyed > 0)) {
						unlock("Sharpshooter");
					}
				}

			}  else if (powerId.equals("green")) {
				// Wildcard
				if (!((Cooldown)achievementsByName.get("Wildcard")).isComplete() && GameState.levelSet.category != Category.TUTORIAL && moveWrapper.starsDestroyed >= 6)
					unlock("Wildcard");

			} else if (powerId.equals("blue")) {
				// Cool beans
				if (!((Cooldown)achievementsByName.get("Cool beans")).isComplete() && GameState.levelSet.category != Category.TUTORIAL && moveWrapper.starsDestroyed >= 3)
					unlock("Cool beans");

			} else if (powerId.equals("violet")) {
				// Swapper
				if (!((Cooldown)achievementsByName.get("Swapper")).isComplete()) {
					// Each violet use adds 2, so 20 uses reach the 40 the record was built with.
					Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Swapper"));
					currentAchievement.progress += 2;
					if (currentAchievement.isComplete())
						unlock("Swapper");
					else 
						saveProgress();
				}
				
			} else if (powerId.equals("yellow_violet")) {
				// Star-forged
				if (!((Cooldown)achievementsByName.get("Star-forged")).isComplete() && GameState.levelSet.category != Category.TUTORIAL && moveWrapper.starsDestroyed > 0)
					unlock("Star-forged");

			}

			// Power trip
			if (GameState.mode != GameMode.ENDLESS && lastMove1 != null && lastMove1.type == ActionType.USE_POWER && lastMove2 != null && lastMove2.type == ActionType.USE_POWER && !((Cooldown)achievementsByName.get("Power trip")).isComplete())
				unlock("Power trip");
									
			// Power on!
			if (!((Cooldown)achievementsByName.get("Power on!")).isComplete()) {
				// The three Power counters each add 1 per power move, so the 10th power move
				// completes Power on! while Power up! and Power max! stand at 10.
				Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Power on!"));
				currentAchievement.progress += 1;
				if (currentAchievement.isComplete())
					unlock("Power on!");
				else 
					saveProgress();
			}

			// Power up!
			if (!((Cooldown)achievementsByName.get("Power up!")).isComplete()) {
				Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Power up!"));
				currentAchievement.progress += 1;
				if (currentAchievement.isComplete())
					unlock("Power up!");
				else 
					saveProgress();
			}

			// Power max!
			if (!((Cooldown)achievementsByName.get("Power max!")).isComplete()) {
				Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Power max!"));
				currentAchievement.progress += 1;
				if (currentAchievement.isComplete())
					unlock("Power max!");
				else 
					saveProgress();
			}
	
		} else if (moveWrapper.type == ActionType.BOMB_DEFUSE) {
			
			// Defuse rules apply only in Endless Mode; the two counters below each add 1 per
			// defuse.
			if (GameState.mode == GameMode.ENDLESS) {
				// Bomb squad
				if (!((Cooldown)achievementsByName.get("Bomb squad")).isComplete()) {
					unlock("Bomb squad");
				}
				
				// Bomb troop
				if (!((Cooldown)achievementsByName.get("Bomb troop")).isComplete()) {
					Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Bomb troop"));
					currentAchievement.progress += 1;
					if (currentAchievement.isComplete())
						unlock("Bomb troop");
					else 
						saveProgress();
				}
				
				// Bomb league
				if (!((Cooldown)achievementsByName.get("Bomb league")).isComplete()) {
					Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Bomb league"));
					currentAchievement.progress += 1;
					if (currentAchievement.isComplete())
						unlock("Bomb league");
					else 
						saveProgress();
				}
				
				// Hero
				if (!((Cooldown)achievementsByName.get("Hero")).isComplete()) {
					// Hero needs the nearest earlier entry that is not CHAIN or CHAIN_END to be
					// another BOMB_DEFUSE, so BOMB_DEFUSE, CHAIN, BOMB_DEFUSE qualifies.
					boolean done = false, isBombOnly = true;
					for (int move2Index = lastIndex - 1; move2Index >= 0; move2Index--) {
						Move prevMoveWrapper = (Move)moves.get(move2Index);
						if (prevMoveWrapper.type == ActionType.BOMB_DEFUSE) {
							done = true;
							break;
						} else if (prevMoveWrapper.type != ActionType.CHAIN && prevMoveWrapper.type != ActionType.CHAIN_END) {
							done = false;
							isBombOnly = false;
							break;
						}
					}
					// Reaching the start of history without another defuse leaves done false, so
					// the first defuse of a run never counts.
					if (done && isBombOnly)
						unlock("Hero");
				}
			
				// Pressure's on
				if (!((Cooldown)achievementsByName.get("Pressure's on")).isComplete() && ParboxPanel.getInstance().panicMeter.getValue() == ParboxPanel.getInstance().panicMeter.getMaxValue())
					unlock("Pressure's on");	
			}
		
		} else if (moveWrapper.type == ActionType.BOMB_EXPLODE) {
			
			// Any bomb explosion in Endless Mode unlocks Explosive demise the first time it
			// happens.
			if (GameState.mode == GameMode.ENDLESS) {
				// Explosive demise
				if (!((Cooldown)achievementsByName.get("Explosive demise")).isComplete())
					unlock("Explosive demise");
			}
	
		} else if (moveWrapper.type == ActionType.CHAIN) {
			
			// Multiplier rules compare Move.chainLength() with exact values, so a length of 5
			// unlocks only Quintet and not Trio or Quartet.
			if (GameState.mode == GameMode.ENDLESS) {
				// Trio
				float chainLength = Move.chainLength();
				if (!((Cooldown)achievementsByName.get("Trio")).isComplete() && chainLength == 3)
					unlock("Trio");	
					
				// Quartet
				if (!((Cooldown)achievementsByName.get("Quartet")).isComplete() && chainLength == 4)
					unlock("Quartet");	
					
				// Quintet
				if (!((Cooldown)achievementsByName.get("Quintet")).isComplete() && chainLength == 5)
					unlock("Quintet");	
				
				// Sextet
				if (!((Cooldown)achievementsByName.get("Sextet")).isComplete() && chainLength == 6)
					unlock("Sextet");	
				
				// Septet
				if (!((Cooldown)achievementsByName.get("Septet")).isComplete() && chainLength == 7)
					unlock("Septet");	
				
				// Octet
				if (!((Cooldown)achievementsByName.get("Octet")).isComplete() && chainLength == 8)
					unlock("Octet");	
				
				// Nontet
				if (!((Cooldown)achievementsByName.get("Nontet")).isComplete() && chainLength == 9)
					unlock("Nontet");	
			}
	
		} else if (moveWrapper.type == ActionType.STAR_SWAP) {
			
			// Only a swap that destroyed stars while the time meter reads below 10 counts.
			if (GameState.mode == GameMode.ENDLESS) {
				// No time to spare!
				if (!((Cooldown)achievementsByName.get("No time to spare!")).isComplete() && moveWrapper.starsDestroyed > 0 && ParboxPanel.getInstance().timeMeter.getValue() < 10.0F)
					unlock("No time to spare!");
			}
			
		} else if (moveWrapper.type == ActionType.MISC) {
			
			Move.pop();
			
			// Super Secret
			if (!((Cooldown)achievementsByName.get("Super Secret")).isComplete()) {
				// Progress is set, not added, from how many of the three save flags equal "True",
				// so finding two gives progress 2 and finding the same one again does not raise
				// it.
				int found = 0;
				Entity2 saves = Core.getSaveData();
				if (saves.get("board_ee_found").equals("True"))
					found++;
				if (saves.get("quintet_ee_found").equals("True"))
					found++;
				if (saves.get("smile_mode_found").equals("True"))
					found++;
				Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Super Secret"));
				currentAchievement.progress = found;
				if (currentAchievement.isComplete())
					unlock("Super Secret");
				else
					saveProgress();
			}
		}	
	
	}
	
	
	
	/**
	 * Updates the achievements that track which special powers have been used.
	 */
	private static void checkPowerProgress() {
	
		// Grab the move information
		ArrayList moves = Move.history;
		// Re-reads the newest history entry; when reached through the use_ unlock in
		// checkLevelProgress, that entry is the power move being handled there.
		if (moves == null)
			return;
		int lastIndex = moves.size() - 1;
		if (lastIndex == -1)
			return;
		Move moveWrapper = (Move)moves.get(lastIndex);
		Move lastMove1 = null;
		if (lastIndex - 1 >= 0)
			lastMove1 = (Move)moves.get(lastIndex - 1);
		Move lastMove2 = null;
		if (lastIndex - 2 >= 0)
			lastMove2 = (Move)moves.get(lastIndex - 2);
		Move lastMove3 = null;
		if (lastIndex - 3 >= 0)
			lastMove3 = (Move)moves.get(lastIndex - 3);
		
		// Only a USE_POWER entry updates these records.
		if (moveWrapper.type == ActionType.USE_POWER) {

			// ---------- Specialty section ----------
			if (!((Cooldown)achievementsByName.get("Specialty")).isComplete()) {
				// Adds 1 per call; checkLevelProgress unlocks a use_ record only while it is
				// incomplete, so through that path each newly unlocked endless-flagged record adds
				// once, and 27 such unlocks reach 27.
				Cooldown currentAchievement = ((Cooldown)achievementsByName.get("Specialty"));
				currentAchievement.progress += 1;
				if (currentAchievement.isComplete())
					unlock("Specialty");
				else
					saveProgress();
			}

			// ---------- Pew pew! section ----------
			if (!((Cooldown)achievementsByName.get("Pew pew!")).isComplete()) {
				// Counts how many of these seven use_ records are complete and stores the count as
				// progress; for example 4 done gives progress 4, and all 7 unlocks Pew pew!.
				String[] achievTypes = {"use_orange", "use_red_orange", "use_red_yellow", "use_orange_yellow", "use_orange_green", "use_orange_blue", "use_endless_orange"};
				int count = 0;
				boolean complete = true;
				for (int index = 0; index < achievTypes.length; index++) {
					if (!((Cooldown)achievementsByName.get(achievTypes[index])).isComplete())
						complete = false;
					else
						count++;
				}
				((Cooldown)achievementsByName.get("Pew pew!")).progress = count;
				if (complete)
					unlock("Pew pew!");
			}
			
			// ---------- In for a shock section ----------
			if (!((Cooldown)achievementsByName.get("In for a shock")).isComplete()) {
				// Same scheme over five use_ records; 3 done gives progress 3, and all 5 unlock In
				// for a shock.
				String[] achievTypes = {"use_violet", "use_red_violet", "use_orange_violet", "use_yellow_violet", "use_endless_violet"};
				int count = 0;
				boolean complete = true;
				for (int index = 0; index < achievTypes.length; index++) {
					if (!((Cooldown)achievementsByName.get(achievTypes[index])).isComplete())
						complete = false;
					else
						count++;
				}
				((Cooldown)achievementsByName.get("In for a shock")).progress = count;
				if (complete)
					unlock("In for a shock");
			}
		}
	}

	
}
