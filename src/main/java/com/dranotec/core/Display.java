package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;

/**
 * The window module: sets the LWJGL window (created by the application) to the mode that the
 * settings "fullscreen" (True/False) and "window_size" (small/medium/large) ask for, and reports
 * the window's size. Without a real window (the headless backend) it only keeps the asked-for mode.
 */
public final class Display {
    /** The factor from an image's pixels to world units; art is made for the 1920x1080 world. */
    public static float scale = 1;

    /** The virtual screen, also the size reported when there is no window to ask. */
    private static final int VIRTUAL_WIDTH = 1920;
    private static final int VIRTUAL_HEIGHT = 1080;

    /** The window_size names and their window sizes, smallest first. */
    private static final String[] SIZE_NAMES = {"small", "medium", "large"};
    private static final int[][] SIZES = {{960, 540}, {1280, 720}, {1920, 1080}};

    private static final String DEFAULT_NAME = "star_reaction";

    /** Whether the mode last set (or asked for, without a window) is fullscreen. */
    private static boolean fullscreen = false;

    /** The settings last applied, and the window mode the backend reported right after. */
    private static String appliedFullscreen = null;
    private static String appliedSize = null;
    private static boolean reportedFullscreen = false;
    private static int reportedWidth = -1;
    private static int reportedHeight = -1;

    private Display() {
    }

    /**
     * Applies the window settings. The window itself already exists (the application made it).
     */
    public static void init() {
        apply();
    }

    /**
     * Ends the module. The window belongs to the application, which destroys it.
     */
    public static void close() {
        appliedFullscreen = null;
        appliedSize = null;
    }

    /**
     * Sets the window to the mode in the settings. Fullscreen uses the desktop's mode; when that
     * fails (or on a Mac) the window takes the chosen window size. A size that does not fit the
     * desktop or cannot be set falls back to the next smaller one with the warning
     * "display_resolution_low"; when no size at all can be set, "display_resolution_fail" is
     * posted.
     */
    public static void apply() {
        boolean wantFull = settingFullscreen();
        int index = sizeIndex(settingSize());
        appliedFullscreen = wantFull ? "True" : "False";
        appliedSize = SIZE_NAMES[index];

        if (!hasWindow()) {
            fullscreen = wantFull;
            return;
        }

        if (wantFull) {
            if (Core.osFamily == OsType.MAC) {
                warn("mac_fullscreen_fail", null);
            } else if (setFullscreen(0, 0)) {
                remember();
                return;
            } else {
                warn("display_resolution_low", "Fullscreen failed; using a " + SIZE_NAMES[index] + " window.");
            }
        }

        Graphics.DisplayMode desktop = desktopMode();
        for (int i = index; i >= 0; i--) {
            int w = SIZES[i][0];
            int h = SIZES[i][1];
            if (desktop != null && (w > desktop.width || h > desktop.height)) continue;
            if (setWindowed(w, h)) {
                if (i != index) warn("display_resolution_low", SIZE_NAMES[index] + " -> " + SIZE_NAMES[i]);
                remember();
                return;
            }
        }
        // The desktop is smaller than every size: the smallest window is still worth a try.
        if (desktop != null && setWindowed(SIZES[0][0], SIZES[0][1])) {
            warn("display_resolution_low", "The desktop (" + desktop.width + "x" + desktop.height
                    + ") is smaller than " + SIZES[0][0] + "x" + SIZES[0][1] + ".");
            remember();
            return;
        }
        ErrorReport er = ErrorReport.fromKey("display_resolution_fail");
        er.addDetail("Asked for " + (wantFull ? "fullscreen" : SIZE_NAMES[index]) + ".");
        Event.post(null, EventType.ERROR, "display_resolution_fail", er);
    }

    /**
     * Applies the settings again only if they changed since the last apply, or if the window is
     * no longer in the mode that was set.
     */
    public static void refresh() {
        String full = settingFullscreen() ? "True" : "False";
        String size = SIZE_NAMES[sizeIndex(settingSize())];
        if (!full.equals(appliedFullscreen) || !size.equals(appliedSize)) {
            apply();
            return;
        }
        if (!hasWindow()) return;
        try {
            if (Gdx.graphics.isFullscreen() != reportedFullscreen
                    || Gdx.graphics.getWidth() != reportedWidth
                    || Gdx.graphics.getHeight() != reportedHeight) {
                apply();
            }
        } catch (Throwable t) {
            Log.log(LogLevel.MINOR, "Display refresh failed: " + t);
        }
    }

    public static void setTitle(String t) {
        if (Gdx.graphics == null) return;
        try {
            Gdx.graphics.setTitle(t == null ? "" : t);
        } catch (Throwable e) {
            Log.log(LogLevel.MINOR, "Unable to set the window title: " + e);
        }
    }

    /**
     * The back buffer's width in pixels, or the virtual width without a window.
     */
    public static int getWidth() {
        int w = 0;
        try {
            if (Gdx.graphics != null) w = Gdx.graphics.getBackBufferWidth();
        } catch (Throwable t) {
            w = 0;
        }
        return w > 0 ? w : VIRTUAL_WIDTH;
    }

    /**
     * The back buffer's height in pixels, or the virtual height without a window.
     */
    public static int getHeight() {
        int h = 0;
        try {
            if (Gdx.graphics != null) h = Gdx.graphics.getBackBufferHeight();
        } catch (Throwable t) {
            h = 0;
        }
        return h > 0 ? h : VIRTUAL_HEIGHT;
    }

    public static boolean isFullscreen() {
        if (!hasWindow()) return fullscreen;
        try {
            return Gdx.graphics.isFullscreen();
        } catch (Throwable t) {
            return fullscreen;
        }
    }

    /**
     * Sets the window to w x h, or to fullscreen (a w x h display mode if there is one, else the
     * desktop's mode). The settings are not changed, so refresh() goes back to them.
     */
    public static void setMode(int w, int h, boolean full) {
        if (!hasWindow()) {
            fullscreen = full;
            return;
        }
        boolean done = full ? setFullscreen(w, h) : setWindowed(w, h);
        if (!done) Log.log(LogLevel.MINOR, "Unable to set the display mode " + w + "x" + h + (full ? " fullscreen." : "."));
    }

    /**
     * The game's name, the base name of its jar.
     */
    public static String getName() {
        if (Core.gameId != null && Core.gameId.length() > 0) return Core.gameId;
        return DEFAULT_NAME;
    }

    /** True when there is a real window to set (not the headless backend's stand-in). */
    private static boolean hasWindow() {
        try {
            return Gdx.graphics != null && Gdx.graphics.getType() != Graphics.GraphicsType.Mock;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Graphics.DisplayMode desktopMode() {
        try {
            return Gdx.graphics.getDisplayMode();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Goes fullscreen in a w x h display mode, or in the desktop's mode when w or h is 0 or no
     * such mode exists.
     */
    private static boolean setFullscreen(int w, int h) {
        try {
            Graphics.DisplayMode mode = null;
            if (w > 0 && h > 0) {
                Graphics.DisplayMode[] modes = Gdx.graphics.getDisplayModes();
                for (int i = 0; modes != null && i < modes.length; i++) {
                    Graphics.DisplayMode m = modes[i];
                    if (m.width == w && m.height == h && (mode == null || m.refreshRate > mode.refreshRate)) mode = m;
                }
            }
            if (mode == null) mode = desktopMode();
            if (mode == null || !Gdx.graphics.setFullscreenMode(mode)) return false;
            fullscreen = true;
            return true;
        } catch (Throwable t) {
            Log.log(LogLevel.MINOR, "Fullscreen failed: " + t);
            return false;
        }
    }

    private static boolean setWindowed(int w, int h) {
        try {
            if (!Gdx.graphics.setWindowedMode(w, h)) return false;
            fullscreen = false;
            return true;
        } catch (Throwable t) {
            Log.log(LogLevel.MINOR, "Windowed mode " + w + "x" + h + " failed: " + t);
            return false;
        }
    }

    /** Notes the mode the backend reports for the settings just applied, for refresh(). */
    private static void remember() {
        try {
            reportedFullscreen = Gdx.graphics.isFullscreen();
            reportedWidth = Gdx.graphics.getWidth();
            reportedHeight = Gdx.graphics.getHeight();
        } catch (Throwable t) {
            reportedWidth = -1;
            reportedHeight = -1;
        }
    }

    private static void warn(String key, String detail) {
        ErrorReport er = ErrorReport.fromKey(key);
        if (detail != null) er.addDetail(detail);
        Event.post(null, EventType.ERROR, key, er);
    }

    private static boolean settingFullscreen() {
        Object v = Core.settings == null ? null : Core.settings.get("fullscreen");
        if (v == null) return true;
        return String.valueOf(v).trim().equalsIgnoreCase("true");
    }

    private static String settingSize() {
        Object v = Core.settings == null ? null : Core.settings.get("window_size");
        return v == null ? "medium" : String.valueOf(v).trim().toLowerCase();
    }

    /** The index of a window_size name; unknown names are medium. */
    private static int sizeIndex(String name) {
        for (int i = 0; i < SIZE_NAMES.length; i++) {
            if (SIZE_NAMES[i].equals(name)) return i;
        }
        return 1;
    }
}
