/*
 * Checks that what Storage.save writes to the user folder comes back through Assets.load with the
 * "EXTERNAL::" prefix and no extension, and that DataWriter, DataReader and Tokenizer agree on the
 * format. GL, event listeners and assets are set up once for the class. Each test gets its own
 * empty folder, so no saved file leaks between tests.
 */
package com.dranotec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * User files and the data format: what Storage writes, Assets reads back.
 */
class StorageTest {
    @BeforeAll
    static void startGdx() {
        // start comes first so asset setup finds a GL context.
        GdxTestSupport.start();
        Event.initListeners();
        Assets.init();
    }

    @BeforeEach
    void freshFolder() throws Exception {
        GdxTestSupport.useTempUserFolder();
        // Registered as ignored so a failed external load, as in the missing-file test, does not
        // count as an error.
        Core.addIgnoredError("external_data_load_fail");
    }

    @Test
    void settingsSavedComeBackThroughExternalAssets() {
        Entity2 settings = new Entity2("settings");
        settings.put("fullscreen", "False");
        // Values come back as strings, so 0.5f reads as "0.5".
        settings.put("master_volume", 0.5f);
        // Quotes and braces check that values are escaped and not taken as format syntax.
        settings.put("window_size", "a \"large\" {window}");

        assertTrue(Storage.save("settings.dat", settings));
        Assets loaded = Assets.load("EXTERNAL::settings");

        assertFalse(loaded.isEmpty());
        Entity2 back = (Entity2) loaded.get(0);
        assertEquals("settings", back.name);
        assertEquals("False", back.get("fullscreen"));
        assertEquals("0.5", back.get("master_volume"));
        assertEquals("a \"large\" {window}", back.get("window_size"));
    }

    @Test
    void savingAgainReplacesWhatAssetsHolds() {
        Entity2 save = new Entity2("save_data");
        save.put("endless", "-1");
        Storage.save("save.dat", save);
        assertEquals("-1", ((Entity2) Assets.load("EXTERNAL::save").get(0)).get("endless"));

        // The same entity is changed and saved again; the second load must see 1200, not an
        // earlier loaded copy.
        save.put("endless", "1200");
        Storage.save("save.dat", save);
        assertEquals("1200", ((Entity2) Assets.load("EXTERNAL::save").get(0)).get("endless"));
    }

    @Test
    void missingUserFileGivesAnEmptyHandle() {
        // A missing file yields an empty handle, not null.
        Assets missing = Assets.load("EXTERNAL::no_such_file");
        assertNotNull(missing);
        assertTrue(missing.isEmpty());
    }

    @Test
    void nestedObjectRoundTripsThroughWriterAndReader() {
        DataWriter dw = new DataWriter();
        dw.begin("Level");
        dw.write("board_size", 8);
        dw.write("tip", "Two words\nand a line");
        dw.writeKey("base");
        new Entity2("Match 'em").save(dw);
        dw.writeKey("limit");
        // An empty value reads back as "".
        dw.writeEmpty();
        dw.writeFloat("par", 2.5f);
        dw.end();

        DataReader dr = new DataReader(dw.toString());
        assertEquals("<Level>", dr.getType());
        // Calling getType twice gives the same answer, so it does not consume the type token.
        assertEquals("<Level>", dr.getType());
        assertEquals("board_size", dr.next());
        assertEquals(8, dr.nextInt());
        assertEquals("tip", dr.next());
        assertEquals("Two words\nand a line", dr.next());
        assertEquals("base", dr.next());
        // The nested entity comes back as one token that Entity2.parse rebuilds, keeping the space
        // and apostrophe in its name.
        Entity2 base = Entity2.parse(dr.next());
        assertEquals("Match 'em", base.name);
        assertEquals("limit", dr.next());
        assertEquals("", dr.next());
        assertEquals("par", dr.next());
        assertEquals(2.5f, dr.readFloat());
        assertFalse(dr.hasNext());
    }

    @Test
    void tokenizerTakesWholeDelimitersAndSkipsEmptyPieces() {
        // "\r\n" is matched as a whole delimiter, and the empty piece between the last two
        // delimiters is skipped, so after "b.dat" nothing remains and next returns "".
        com.dranotec.core.util.Tokenizer t = new com.dranotec.core.util.Tokenizer("a.dat\r\nb.dat\r\n\r\n", "\r\n");
        assertEquals("a.dat", t.next());
        assertTrue(t.hasNext());
        assertEquals("b.dat", t.next());
        assertFalse(t.hasNext());
        assertEquals("", t.next());
    }
}
