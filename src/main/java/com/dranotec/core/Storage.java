package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.util.function.Supplier;

/**
 * The user's files (settings.dat, save.dat, custom level sets) and string escaping. User files
 * live in Server.userPath: relative to the working directory (libGDX local storage) unless it is
 * absolute.
 */
public final class Storage {
    /** The game's hook, set before Core.init. */
    public static Server instance;

    /** Runs the game's upgrades and holds the resulting version. */
    public static final Info info = new Info();

    /** The version text shown to the player. */
    public static final Supplier<String> version = () -> String.format("%.2f", info.version);

    /**
     * The data version, brought up to date through the game's Server.
     */
    public static final class Info {
        public float version;

        /**
         * Upgrades Core.settings until the game reports them current.
         *
         * @return false if anything changed, so the settings need saving.
         */
        public boolean isValid() {
            if (instance == null) return true;
            boolean current = true;
            for (int i = 0; i < 100 && !instance.upgradeGlobalData(); i++) {
                current = false;
            }
            version = instance.currentVersion;
            return current;
        }

        /**
         * Upgrades save data until the game reports it current.
         *
         * @return false if anything changed, so the save needs writing.
         */
        public boolean validate(Entity2 saveData) {
            if (instance == null) return true;
            boolean current = true;
            for (int i = 0; i < 100 && !instance.upgradeSaveData(saveData); i++) {
                current = false;
            }
            version = instance.currentVersion;
            return current;
        }
    }

    /**
     * @return The handle of a user file, given relative to the user folder.
     */
    public static FileHandle userFile(String fileName) {
        String path = Server.userPath == null ? "" : Server.userPath;
        if (path.length() > 0 && !path.endsWith("/")) path += "/";
        if (new File(path).isAbsolute()) return Gdx.files.absolute(path + fileName);
        return Gdx.files.local(path + fileName);
    }

    /**
     * Writes the object to a user file, creating its folder.
     *
     * @return true on success.
     */
    public static boolean save(String fileName, Entity2 e) {
        try {
            DataWriter dw = new DataWriter();
            e.save(dw);
            FileHandle f = userFile(fileName);
            if (f.parent() != null) f.parent().mkdirs();
            f.writeString(dw.toString(), false, "UTF-8");
            Assets.remove("EXTERNAL::" + removeExtension(fileName));
            return true;
        } catch (Exception ex) {
            ErrorReport report = ErrorReport.fromKey("file_write_fail");
            report.addDetail(fileName + ": " + ErrorReport.stackTraceOf(ex));
            Event.post(null, EventType.ERROR, "file_write_fail", report);
            return false;
        }
    }

    public static boolean write(String fileName, Entity2 e) {
        return save(fileName, e);
    }

    public static void delete(String fileName) {
        FileHandle f = userFile(fileName);
        if (f.exists()) f.delete();
        Assets.remove("EXTERNAL::" + removeExtension(fileName));
    }

    /**
     * @return The text after the last '.' of the file name ("dat" for "custom/x.dat"), or "".
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return "";
        return path.substring(dot + 1);
    }

    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) return path;
        return path.substring(0, dot);
    }

    /**
     * Turns backslashes and line breaks into escape sequences, so the text fits on one line.
     */
    public static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n");
    }

    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String encode(String s) {
        return escape(s);
    }

    public static String decode(String s) {
        return unescape(s);
    }

    /**
     * Unescapes a text from the data files.
     */
    public static String resolve(String s) {
        return unescape(s);
    }

    /**
     * Unescapes a credits line; "%EMPTY%" stands for an empty one.
     */
    public static String clean(String s) {
        return unescape(s.replace("%EMPTY%", "")).trim();
    }

    /**
     * A name that can become a file name: not blank, at most 40 characters, none of / \ : * ? " < > |.
     */
    public static boolean isValidName(String name) {
        if (name == null || name.trim().length() == 0 || name.length() > 40) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ("/\\:*?\"<>|".indexOf(c) >= 0 || c < ' ') return false;
        }
        return !name.startsWith(".");
    }

    /**
     * @return The path of the file relative to the user folder, without its extension, for
     *         loading it as "EXTERNAL::" + path.
     */
    public static String toRelativePath(String absPath) {
        File base = userFile("").file().getAbsoluteFile();
        String rel = base.toPath().normalize().relativize(new File(absPath).toPath().toAbsolutePath().normalize()).toString();
        return removeExtension(formatPath(rel));
    }

    public static String formatPath(String path) {
        return path.replace("\\", "/");
    }
}
