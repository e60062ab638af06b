/*
 * Writes a settings.dat and a save.dat in an older shape into the working directory, starts the
 * engine with SaveMigration as its storage, runs one frame and reads both files back from disk.
 * The assertions check that old values survive, that missing keys get defaults, and that the
 * version in the saved file matches the one held in memory.
 */
package com.dranotec.star_reaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotec.core.Core;
import com.dranotec.core.Entity2;
import com.dranotec.core.GdxTestSupport;
import com.dranotec.core.Server;
import com.dranotec.core.Storage;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Settings and save data written by an older version gain the newer keys when the game starts.
 */
class SaveMigrationTest {
    private static Entity2 read(File f) throws Exception {
        return Entity2.parse(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    @Test
    void oldSettingsAndSaveGainTheNewerKeysOnStart() throws Exception {
        GdxTestSupport.start();
        // dat/u_config points the user folder at the working directory.
        Server.userPath = "";
        File settingsFile = new File("settings.dat");
        File saveFile = new File("save.dat");
        // The settings hold no game_hints, colorblind_mode or game_version key, and the save holds
        // only one level score.
        Files.write(settingsFile.toPath(), "<Entity2>\nname settings\nfullscreen False\nwindow_size small\nbolt_version 2.1\n".getBytes("UTF-8"));
        Files.write(saveFile.toPath(), "<Entity2>\nname save_data\n\"CLASSIC|The Basics|Match 'em\" 3\n".getBytes("UTF-8"));

        // Started as StarReactionListener starts the demo edition: no update check.
        Storage.instance = new SaveMigration();
        Core.checkUpdates = !SaveMigration.isFreeVersion;
        Core.init();
        // Created before Core.engineStart, so errors from it and from the frame are caught.
        GdxTestSupport.ErrorCatcher errors = new GdxTestSupport.ErrorCatcher();
        Core.engineStart();
        Entity2 save = Core.getSaveData();
        // One frame lets the game write both files; the checks below read the disk, not memory.
        GdxTestSupport.frame(1 / 60f);

        Entity2 settings = read(settingsFile);
        assertEquals("False", settings.get("fullscreen"));
        assertEquals("True", settings.get("game_hints"));
        assertEquals("False", settings.get("colorblind_mode"));
        assertEquals("True", settings.get("show_instructions"));
        // An old settings file counts as not yet through the first run.
        assertEquals("False", settings.get("first_run_done"));
        assertEquals("False", settings.get("smile_mode"));
        assertEquals("1.01", settings.get("game_version"));

        Entity2 saved = read(saveFile);
        assertEquals("3", saved.get("CLASSIC|The Basics|Match 'em"));
        assertEquals("-1", saved.get("endless"));
        assertEquals("False", saved.get("endless_tutorial_shown"));
        assertEquals("False", saved.get("board_ee_found"));
        // Only one of the seven tutorial levels is done.
        assertEquals("False", saved.get("classic_tutorial_complete"));
        // Compared with the in-memory value rather than with a fixed number.
        assertEquals(save.get("game_version"), saved.get("game_version"));
        assertTrue(errors.critical.isEmpty(), errors.critical.toString());
    }
}
