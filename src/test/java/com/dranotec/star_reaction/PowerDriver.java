package com.dranotec.star_reaction;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.InputManager2;

/**
 * Plays the special-power path as a user does: a switch on the special bar, Activate in the power
 * dialog, a drag of the targeter onto a tile and a click on the cannon.
 */
final class PowerDriver {
    private static final String[] SWITCHES = { "violet_btn", "blue_btn", "green_btn", "yellow_btn", "orange_btn", "red_btn" };

    private final GameDriver game;

    PowerDriver(GameDriver game) {
        this.game = game;
    }

    /**
     * Starts a level of a set in the given mode (level null: Endless) and waits until the board
     * has settled.
     */
    void startLevel(GameMode mode, String set, String level) {
        game.toModeSelect();
        GameState.mode = mode;
        GameState.currentLevel = null;
        if (set != null) {
            for (Object o : GameState.loadLevelSets(mode)) {
                LevelSet s = (LevelSet) o;
                if (!s.name.equals(set)) continue;
                GameState.levelSet = s;
                for (int i = 0; i < s.getLevelCount(); i++) {
                    if (s.getLevel(i).name.equals(level)) GameState.currentLevel = s.getLevel(i);
                }
            }
            if (GameState.currentLevel == null) throw new AssertionError("no level " + level);
        }
        GameState.fadeInto(new GameplayScene());
        if (!game.until(() -> game.inScene("SceneGameplay"), 10)) throw new AssertionError("no gameplay");
        game.frames(60 * 9);
    }

    /**
     * Presses the switch of a slot (0 violet .. 5 red) and then Activate in the power dialog.
     */
    SpecialPower activate(int slot) {
        game.click(SpecialBar.getInstance().findChild(SWITCHES[slot]));
        game.frames(120);
        game.click(SpecialBar.getInstance().findChild("power_dialog").findChild("activate_btn"));
        game.frames(60);
        return (SpecialPower) game.find("special_power");
    }

    /**
     * Presses the switches of two slots (a Deluxe pair) and then Activate in the power dialog.
     */
    SpecialPower activate(int first, int second) {
        game.click(SpecialBar.getInstance().findChild(SWITCHES[first]));
        game.frames(30);
        return activate(second);
    }

    /**
     * Drags the power's targeter onto a tile and clicks the cannon's barrel where it sticks out of
     * the special bar; then lets the shot play out.
     */
    void fireAt(SpecialPower power, int column, int row) {
        Entity targeter = power.findChild("targeter");
        float[] from = targeter.position.getAbsolute();
        float[] to = Board.getInstance().getTileCenter(column, row);
        InputManager2.moveMouse(sx(from[0]), sy(from[1]));
        InputManager2.pressMouseButton(sx(from[0]), sy(from[1]), 'l');
        game.frames(1);
        for (int i = 1; i <= 20; i++) {
            InputManager2.dragMouse(sx(from[0] + (to[0] - from[0]) * i / 20), sy(from[1] + (to[1] - from[1]) * i / 20));
            game.frames(1);
        }
        InputManager2.releaseMouseButton(sx(to[0]), sy(to[1]), 'l');
        game.frames(30);
        clickCannon();
        game.frames(60 * 6);
    }

    /**
     * Clicks the part of the barrel left of the special bar.
     */
    void clickCannon() {
        GunController gun = GunController.getInstance();
        float[] centre = gun.getBarrel().position.getAbsolute();
        float angle = gun.getBarrelAngle();
        float side = Math.cos(angle) > 0 ? -70 : 70;
        game.click(centre[0] + side * (float) Math.cos(angle), centre[1] + side * (float) Math.sin(angle));
    }

    /**
     * Answers "No" in the demo's one-time dialog about powers, if it is open.
     */
    void closeSupportDialog() {
        Entity dialog = game.find("dialog_support_us");
        if (dialog == null) return;
        game.click(find(dialog, "no_btn"));
        game.frames(90);
    }

    private static int sx(float worldX) {
        return Math.round(worldX + 960);
    }

    private static int sy(float worldY) {
        return Math.round(worldY + 540);
    }

    static Entity find(Entity e, String name) {
        if (e.name.equals(name)) return e;
        for (Entity c : e.getChildren()) {
            Entity r = find(c, name);
            if (r != null) return r;
        }
        return null;
    }

    static String tile(int column, int row) {
        BoardObject t = Board.getInstance().getTile(column, row);
        return t == null ? null : t.type.name();
    }

    static boolean noPower() {
        return Core.currentEntities.find("special_power") == null;
    }
}
