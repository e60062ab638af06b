package com.dranotec.star_reaction;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.GdxTestSupport;
import com.dranotec.core.InputManager2;
import com.dranotec.core.Server;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as Main does, on the headless backend, and plays it: frames, keys and clicks
 * at world positions. Each test class runs in its own JVM (pom: reuseForks false).
 */
final class GameDriver {
    final GdxTestSupport.ErrorCatcher errors;

    /**
     * Starts a new user's game: no settings.dat or save.dat in the working directory.
     */
    GameDriver() {
        this(null);
    }

    /**
     * Starts a returning user's game whose settings.dat holds the given keys and values.
     */
    GameDriver(String settings) {
        GdxTestSupport.start();
        Server.userPath = "";
        new File("settings.dat").delete();
        new File("save.dat").delete();
        if (settings != null) {
            try {
                java.nio.file.Files.write(new File("settings.dat").toPath(), ("<Entity2>\nname settings\n" + settings).getBytes("UTF-8"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        new StarReactionListener().create();
        errors = new GdxTestSupport.ErrorCatcher();
    }

    /**
     * Runs from the splash to mode select, pressing Enter on the title screen.
     */
    void toModeSelect() {
        if (!until(() -> inScene("SceneTitle") && find("tsm") != null, 30)) throw new AssertionError("no title screen");
        key("enter");
        if (!until(() -> inScene("SceneModeSelect"), 10)) throw new AssertionError("no mode select");
    }

    /**
     * Reads a user file written by the game.
     */
    static com.dranotec.core.Entity2 readUserFile(String name) {
        try {
            return com.dranotec.core.Entity2.parse(new String(java.nio.file.Files.readAllBytes(new File(name).toPath()), "UTF-8"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) GdxTestSupport.frame(1 / 60f);
    }

    /**
     * Runs frames until the condition holds, at most the given seconds of game time.
     */
    boolean until(BooleanSupplier condition, float seconds) {
        for (int i = 0; i < seconds * 60; i++) {
            if (condition.getAsBoolean()) return true;
            GdxTestSupport.frame(1 / 60f);
        }
        return condition.getAsBoolean();
    }

    boolean inScene(String name) {
        return Core.getCurrentScene() != null && Core.getCurrentScene().name.equals(name)
            && !Core.getCurrentScene().inTransition;
    }

    void key(String name) {
        InputManager2.pressKey(name);
        frames(1);
        InputManager2.releaseKey(name);
        frames(2);
    }

    /**
     * Clicks at a world position (1920x1080, origin at the centre, y down).
     */
    void click(float x, float y) {
        int sx = Math.round(x + 960);
        int sy = Math.round(y + 540);
        InputManager2.moveMouse(sx, sy);
        frames(1);
        InputManager2.pressMouseButton(sx, sy, 'l');
        frames(1);
        InputManager2.releaseMouseButton(sx, sy, 'l');
        frames(2);
    }

    /**
     * Clicks the middle of an entity.
     */
    void click(Entity e) {
        float[] p = e.position.getAbsolute();
        click(p[0], p[1]);
    }

    Entity find(String name) {
        return Core.currentEntities.find(name);
    }
}
