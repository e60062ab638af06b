package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.Entity2;
import com.dranotec.core.Platform;
import com.dranotec.core.Server;

/**
 * Migrates settings and save data to currentVersion and maps data-file headers to the classes that
 * parse them.
 */
public final class SaveMigration extends Server {
    public static boolean allowSkip = true;
    public static boolean normalTiming = true;

    public static boolean isFreeVersion = true;

	// UPGRADE GLOBAL DATA
	//   return true if the data format is already the current one.
	//   return false if you changed the data format and want this function to be called again.
	@Override
	public final boolean upgradeGlobalData() {
		// update user path
		if (Core.platform == Platform.DESKTOP) {
			// Desktop builds read the user path from the first child of the u_config data file
			// before any settings are checked.
			Entity2 def = (Entity2) Assets.loadData("dat/u_config").child(0);
			userPath = (String) def.get("u_path");
		}

		// This is written back as a string, so 1.01f is stored as "1.01". Raising it reruns both
		// migration blocks once for every store that holds an older number.
		currentVersion = 1.01f;

		// check against saved version
		float version = -1;
		// A store with no game_version keeps -1 and is always migrated. The stored value must
		// parse as a float.
		if (Core.settings.has("game_version")) {
			version = Float.parseFloat((String) Core.settings.get("game_version"));
		}

        // smile mode stays on only if it has been found in the save data
        if (Core.settings.has("smile_mode") && Core.settings.get("smile_mode").equals("True")) {
            Entity2 save = Core.getSaveData();
            if (!save.has("smile_mode_found")) {
                Core.settings.set("smile_mode", "False");
            } else if (save.get("smile_mode_found").equals("False")) {
                Core.settings.set("smile_mode", "False");
            }
        }

		// -- INSERT DATA MIGRATIONS HERE --
		if (version < currentVersion) {
			// add missing settings
			if (!Core.settings.has("game_hints")) {
				// Each key is added only when absent, so existing player choices survive and
				// replaying this block changes nothing.
				Core.settings.set("game_hints", "True");
			}
			if (!Core.settings.has("colorblind_mode")) {
				Core.settings.set("colorblind_mode", "False");
			}
            if (!Core.settings.has("show_instructions")) {
                Core.settings.set("show_instructions", "True");
            }
            if (!Core.settings.has("first_run_done")) {
                Core.settings.set("first_run_done", "False");
            }
            if (!Core.settings.has("smile_mode")) {
                Core.settings.set("smile_mode", "False");
            }

			// Storing the new version makes the next call see the data as current and return true,
			// which ends the replay loop the header describes.
			Core.settings.set("game_version", "" + currentVersion);
			return false;
		}
		// END DATA MIGRATIONS
		else {
			return true;
		}
	}

	// UPGRADE SAVE DATA
	//   to upgrade a save data object, modify the passed object. this function can be replayed as necessary until
	//   the data object reports that the data is already in the current format.
	@Override
	public final boolean upgradeSaveData(Entity2 sd) {
		if (sd == null)
			return false;

		// discover the current version
		float version = -1;
		if (sd.has("game_version")) {
			version = Float.parseFloat((String) sd.get("game_version"));
		}

		// -- INSERT DATA MIGRATIONS HERE --
		if (version < currentVersion) {
			// add missing save keys
			if (!sd.has("endless")) {
				sd.set("endless", "-1");
			}
			if (!sd.has("endless_tutorial_shown")) {
				sd.set("endless_tutorial_shown", "False");
			}
            if (!sd.has("used_endless_power")) {
                sd.set("used_endless_power", "False");
            }
            if (!sd.has("smile_mode_found")) {
                sd.set("smile_mode_found", "False");
            }
            if (!sd.has("board_ee_found")) {
                sd.set("board_ee_found", "False");
            }
            if (!sd.has("quintet_ee_found")) {
                sd.set("quintet_ee_found", "False");
            }
            if (!sd.has("classic_tutorial_complete")) {
                // This is derived from presence alone. It is True only when all seven listed level
                // keys exist in the save, whatever their values.
                if (sd.has("CLASSIC|The Basics|Match 'em") && sd.has("CLASSIC|The Basics|Laser and Lightning") &&
                    sd.has("CLASSIC|The Basics|Acid and Gatling") && sd.has("CLASSIC|The Basics|Flare and Freeze") &&
                    sd.has("CLASSIC|Big Bangs|Bombs Away") && sd.has("CLASSIC|Big Bangs|Firing Lasers") &&
                    sd.has("CLASSIC|Big Bangs|Spire, then Fire")) {
                    sd.set("classic_tutorial_complete", "True");
                }
                else {
                    sd.set("classic_tutorial_complete", "False");
                }
            }

			// As with settings, recording the version lets the replayed call fall through to true.
			sd.set("game_version", "" + currentVersion);
			return false;
		}
		// END DATA MIGRATIONS
		else {
			return true;
		}
	}

    // CREATE SCREEN
	//   examine the header of the given data file and invoke the matching parse method, returning an entity.
	//   returns null if the header is not recognized.
	@Override
	public final Entity2 createScreen(String path) {
        // Only the first line is read. It must match one of the tags below exactly, including
        // case, or the method returns null.
        DataReader in = new DataReader(path);
		String t = in.readLine();

		if (t.equals("<SRButton>")) {
            return StateButton.load(path);
		}
        else if (t.equals("<TitleScreenMenu>")) {
            return TitleScreenMenu.parseMenu(path);
        }
        else if (t.equals("<SettingsGameplay>")) {
            return SettingsGameplayScreen.fromData(path);
        }
        else if (t.equals("<SettingsVideo>")) {
            return VideoSettingsPanel.parse(path);
        }
        else if (t.equals("<SettingsAudio>")) {
            return SettingsAudioScreen.fromData(path);
        }
        else if (t.equals("<Slider>")) {
            return SliderControl.parse(path);
        }
        else if (t.equals("<DialogMenu>")) {
            return DialogMenu.loadByName(path);
        }
        else if (t.equals("<DialogYesNo>")) {
            return DialogYesNo.load(path);
        }
        else if (t.equals("<DialogOk>")) {
            return DialogOk.loadByName(path);
        }
        else if (t.equals("<DialogInstructions>")) {
            return DialogInstructions.loadNamed(path);
        }
        else if (t.equals("<SelectWindow>")) {
            return SelectWindow.fromData(path);
        }
        else if (t.equals("<LevelButton>")) {
            return LevelButton.parse(path);
        }
        else if (t.equals("<Level>")) {
            return Level.load(path);
        }
        else if (t.equals("<LevelSet>")) {
            return LevelSet.loadLevelSet(path);
        }
        else if(t.equals("<PurchaseData>")){
            return PurchaseData.parse(path);
        }
		return null;
	}

	// CREATE LOADER
	@Override
	public final Assets createLoader() {
		return null;
	}
}
