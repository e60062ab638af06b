package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The keyed, cached asset loader, and the handle of one loaded key. Keys carry no extension:
 * "gfx/..." is an image (a png, a folder of frame0000.png... frames, or a region of a loaded
 * atlas), a key ending in ".txt" under gfx/ is a texture atlas, "snd/..." a sound, "fnt/..." a
 * font, "dat/..." and "lvl/..." data parsed through its header, and "EXTERNAL::path" the user
 * file path.dat. load() never returns null and never throws: a failure gives an empty handle and
 * posts a warning.
 */
public final class Assets {
    private static final String EXTERNAL = "EXTERNAL::";
    private static final String INTERNAL = "INTERNAL::";

    /** The handles by key; a handle is cached before it is filled, so a nested load of the same key returns it. */
    private static final HashMap<String, Assets> cache = new HashMap<String, Assets>();
    /** Textures by file path, shared by every handle, so unloading and reloading a key reuses them. */
    private static final HashMap<String, Texture> textures = new HashMap<String, Texture>();
    /** Fonts, sounds and music by file path, shared like the textures. */
    private static final HashMap<String, Object> resources = new HashMap<String, Object>();
    /** The loaded atlases and the folder ("gfx/ui/") their regions are addressed under. */
    private static final ArrayList<TextureAtlas> atlases = new ArrayList<TextureAtlas>();
    private static final ArrayList<String> atlasFolders = new ArrayList<String>();

    private final String key;
    private final ArrayList<Object> elements = new ArrayList<Object>();

    private Assets(String key) {
        this.key = key;
    }

    /**
     * One image frame: a texture region that also knows the untrimmed size and the offset of a
     * whitespace-stripped atlas region. Its width and height are the untrimmed pixel size.
     */
    public static final class Frame extends TextureRegion {
        public final int originalWidth;
        public final int originalHeight;
        /** The offset of the region inside the untrimmed image, from its bottom-left corner. */
        public final float offsetX;
        public final float offsetY;

        Frame(Texture texture) {
            super(texture);
            originalWidth = texture.getWidth();
            originalHeight = texture.getHeight();
            offsetX = 0;
            offsetY = 0;
        }

        Frame(TextureRegion region) {
            super(region);
            if (region instanceof TextureAtlas.AtlasRegion) {
                TextureAtlas.AtlasRegion a = (TextureAtlas.AtlasRegion) region;
                originalWidth = a.originalWidth;
                originalHeight = a.originalHeight;
                offsetX = a.offsetX;
                offsetY = a.offsetY;
            } else {
                originalWidth = region.getRegionWidth();
                originalHeight = region.getRegionHeight();
                offsetX = 0;
                offsetY = 0;
            }
        }

        public int getWidth() {
            return originalWidth;
        }

        public int getHeight() {
            return originalHeight;
        }
    }

    /*************************
     * STATIC API
     *************************/

    /**
     * Forgets every handle and shared resource (without disposing them), for a fresh start.
     */
    public static void init() {
        cache.clear();
        textures.clear();
        resources.clear();
        atlases.clear();
        atlasFolders.clear();
    }

    /**
     * Loading is synchronous, so there is no queue to advance; kept for the engine's frame loop.
     */
    public static void update() {
    }

    /**
     * Textures, fonts and sounds loaded from files are managed by libGDX and reload themselves
     * when the GL context comes back, so nothing has to be redone here.
     */
    public static void restore() {
    }

    /**
     * @return The cached handle of the key, loading it first if needed; an empty handle on failure.
     */
    public static Assets load(String key) {
        if (key == null) key = "";
        Assets a = cache.get(key);
        if (a != null) return a;
        a = new Assets(key);
        // Cached before filling: data parsers build objects that load their own key again.
        cache.put(key, a);
        try {
            a.fill();
        } catch (Exception | LinkageError | StackOverflowError e) {
            a.elements.clear();
            warn(kindWarning(key), key + ": " + describe(e));
        }
        return a;
    }

    /**
     * Loads a file by its full path. INTERNAL gives the raw text of a bundled file at get(0);
     * EXTERNAL loads the user file like an "EXTERNAL::" key.
     */
    public static Assets load(String path, FileLocation location) {
        if (location == FileLocation.EXTERNAL) return load(EXTERNAL + path);
        if (path == null) path = "";
        String cacheKey = INTERNAL + path;
        Assets a = cache.get(cacheKey);
        if (a != null) return a;
        a = new Assets(path);
        cache.put(cacheKey, a);
        try {
            FileHandle f = resolve(path);
            if (f == null) {
                warn("data_load_fail", path + ": file not found");
            } else {
                a.elements.add(readText(f));
            }
        } catch (Exception | LinkageError e) {
            a.elements.clear();
            warn("data_load_fail", path + ": " + describe(e));
        }
        return a;
    }

    public static Assets get(String key) {
        return load(key);
    }

    public static Assets loadAsset(String key) {
        return load(key);
    }

    public static Assets loadData(String key) {
        return load(key);
    }

    public static Assets soundPath(String key) {
        return load(key);
    }

    public static Assets preload(String key) {
        return load(key);
    }

    /**
     * Drops the key's handle, so data is parsed afresh next time. Textures, fonts and sounds stay
     * shared, because objects built from the handle may still draw or play them.
     */
    public static void unload(String key) {
        cache.remove(key);
        cache.remove(INTERNAL + key);
    }

    /**
     * Drops the key's handle and that of its user file ("EXTERNAL::" + key).
     */
    public static void remove(String key) {
        unload(key);
        cache.remove(EXTERNAL + key);
    }

    /**
     * @return The keys of the cached handles, sorted.
     */
    public static ArrayList<String> getAssetNames() {
        ArrayList<String> names = new ArrayList<String>(cache.keySet());
        Collections.sort(names);
        return names;
    }

    /**
     * Builds the object one data text describes, by its header: the engine's own types here, any
     * other through the game's Storage.instance.createScreen.
     *
     * @return The object, or null (after a "data_load_fail" warning) if nothing could build it.
     */
    public static Object parse(String text) {
        if (text == null) return null;
        if (text.trim().length() == 0) return new Entity2("");
        String header = new DataReader(text).getType();
        if (header.equals("<Entity2>")) return Entity2.parse(text);
        if (header.equals("<Entity>")) return Entity.parse(text);
        if (header.equals("<TextElement>")) return TextElement.parse(text);
        if (header.equals("<Flare>")) return Flare.parse(text);
        if (header.equals("<BoundingEntity>")) return BoundingEntity.parse(text);
        Object o = Storage.instance == null ? null : Storage.instance.createScreen(text);
        if (o == null) warn("data_load_fail", "No parser for " + header);
        return o;
    }

    /*************************
     * LOADING
     *************************/

    private void fill() {
        if (key.startsWith(EXTERNAL)) {
            loadExternal(key.substring(EXTERNAL.length()));
        } else if (key.startsWith("gfx/") && key.endsWith(".txt")) {
            loadAtlas();
        } else if (key.startsWith("gfx/")) {
            loadImage();
        } else if (key.startsWith("snd/")) {
            loadSound();
        } else if (key.startsWith("fnt/")) {
            loadFont();
        } else if (key.startsWith("dat/") || key.startsWith("lvl/")) {
            loadData();
        } else {
            loadByFile();
        }
    }

    /**
     * A key of no known folder: whatever file exists for it decides the kind.
     */
    private void loadByFile() {
        if (resolve(key + ".png") != null || resolve(frameName(key, 0) + ".png") != null) loadImage();
        else if (resolve(key + ".fnt") != null) loadFont();
        else if (resolve(key + ".ogg") != null || resolve(key + ".wav") != null) loadSound();
        else loadData();
    }

    private void loadImage() {
        FileHandle f = resolve(key + ".png");
        if (f != null) {
            elements.add(new Frame(texture(f)));
            return;
        }
        // A folder of numbered frames is an animation.
        for (int i = 0; ; i++) {
            FileHandle ff = resolve(frameName(key, i) + ".png");
            if (ff == null) break;
            elements.add(new Frame(texture(ff)));
        }
        if (!elements.isEmpty()) return;
        findInAtlases();
        if (elements.isEmpty()) warn("graphics_load_fail", key + ": no image, frames or atlas region");
    }

    /**
     * Looks the key up in the loaded atlases whose folder it lies in: a region of that name, else
     * its numbered frames ("name/frame0000"...), else its indexed regions.
     */
    private void findInAtlases() {
        for (int i = 0; i < atlases.size() && elements.isEmpty(); i++) {
            String folder = atlasFolders.get(i);
            if (!key.startsWith(folder)) continue;
            String name = key.substring(folder.length());
            TextureAtlas atlas = atlases.get(i);
            TextureAtlas.AtlasRegion r = atlas.findRegion(name);
            if (r != null) {
                elements.add(new Frame(r));
                continue;
            }
            for (int n = 0; (r = atlas.findRegion(frameName(name, n))) != null; n++) {
                elements.add(new Frame(r));
            }
            if (!elements.isEmpty()) continue;
            Array<TextureAtlas.AtlasRegion> indexed = atlas.findRegions(name);
            for (int n = 0; n < indexed.size; n++) {
                elements.add(new Frame(indexed.get(n)));
            }
        }
    }

    private void loadAtlas() {
        FileHandle f = resolve(key);
        if (f == null) {
            warn("graphics_load_fail", key + ": atlas not found");
            return;
        }
        TextureAtlas atlas = (TextureAtlas) resources.get(f.path());
        if (atlas == null) {
            atlas = new TextureAtlas(f);
            for (Texture t : atlas.getTextures()) {
                t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
            resources.put(f.path(), atlas);
            int slash = key.lastIndexOf('/');
            atlases.add(atlas);
            atlasFolders.add(key.substring(0, slash + 1));
        }
        elements.add(atlas);
    }

    /**
     * Stores a libGDX Sound (Music for snd/music/...) at 0, or only the file path when there is
     * no audio, so the game goes on silently.
     */
    private void loadSound() {
        FileHandle f = resolve(key + ".ogg");
        if (f == null) f = resolve(key + ".wav");
        if (f == null) {
            warn("sound_load_fail", key + ": no .ogg or .wav file");
            return;
        }
        Object sound = resources.get(f.path());
        if (sound == null && Gdx.audio != null) {
            try {
                if (key.startsWith("snd/music/")) sound = Gdx.audio.newMusic(f);
                else sound = Gdx.audio.newSound(f);
                if (sound != null) resources.put(f.path(), sound);
            } catch (Exception | LinkageError e) {
                Log.log(LogLevel.MINOR, "No audio for " + key + ": " + e);
                sound = null;
            }
        }
        elements.add(sound != null ? sound : f.path());
    }

    private void loadFont() {
        FileHandle f = resolve(key + ".fnt");
        if (f == null) {
            warn("font_load_fail", key + ": no .fnt file");
            return;
        }
        Font font = (Font) resources.get(f.path());
        if (font == null) {
            BitmapFont bf = new BitmapFont(f);
            // Text is scaled down in the world, so smooth filtering reads better than nearest.
            for (TextureRegion r : bf.getRegions()) {
                r.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
            font = new Font(bf);
            resources.put(f.path(), font);
        }
        elements.add(font);
    }

    private void loadData() {
        FileHandle f = null;
        if (Storage.getExtension(key).length() > 0) f = resolve(key);
        if (f == null) f = resolve(key + ".txt");
        if (f == null) f = resolve(key + ".dat");
        if (f == null) {
            warn("data_load_fail", key + ": file not found");
            return;
        }
        addParsed(readText(f));
    }

    private void loadExternal(String rel) {
        FileHandle f = null;
        if (Gdx.files != null) {
            f = new File(rel + ".dat").isAbsolute() ? Gdx.files.absolute(rel + ".dat") : Storage.userFile(rel + ".dat");
        }
        if (f == null || !f.exists() || f.isDirectory()) {
            warn("external_data_load_fail", key + ": no user file");
            return;
        }
        addParsed(readText(f));
    }

    private void addParsed(String text) {
        Object o = parse(text);
        if (o != null) elements.add(o);
    }

    /*************************
     * FILE HELPERS
     *************************/

    /**
     * @return The bundled file: from the internal tree, else from the classpath; null if neither
     *         has it.
     */
    private static FileHandle resolve(String path) {
        if (Gdx.files == null) return null;
        FileHandle f = Gdx.files.internal(path);
        if (f.exists() && !f.isDirectory()) return f;
        FileHandle c = Gdx.files.classpath(path);
        if (c.exists()) return c;
        return null;
    }

    private static String frameName(String base, int i) {
        String n = Integer.toString(i);
        while (n.length() < 4) n = "0" + n;
        return base + "/frame" + n;
    }

    private static Texture texture(FileHandle f) {
        Texture t = textures.get(f.path());
        if (t == null) {
            t = new Texture(f);
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            textures.put(f.path(), t);
        }
        return t;
    }

    private static String readText(FileHandle f) {
        String s = f.readString("UTF-8");
        if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1);
        return s;
    }

    private static String kindWarning(String key) {
        if (key.startsWith(EXTERNAL)) return "external_data_load_fail";
        if (key.startsWith("gfx/")) return "graphics_load_fail";
        if (key.startsWith("snd/")) return "sound_load_fail";
        if (key.startsWith("fnt/")) return "font_load_fail";
        return "data_load_fail";
    }

    private static String describe(Throwable e) {
        return e instanceof Exception ? ErrorReport.stackTraceOf((Exception) e) : e.toString();
    }

    /**
     * Posts a warning report; posting itself may not fail the load.
     */
    private static void warn(String reportKey, String detail) {
        try {
            ErrorReport report = ErrorReport.fromKey(reportKey);
            report.addDetail(detail);
            Event.post(null, EventType.ERROR, reportKey, report);
        } catch (Exception e) {
            System.err.println(reportKey + ": " + detail);
        }
    }

    /*************************
     * HANDLE
     *************************/

    /**
     * @return true if nothing was loaded for the key (or its data is still being parsed).
     */
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * @return Element i (an image Frame, a sound, a Font, a parsed object or a text), or null.
     */
    public Object get(int i) {
        return i >= 0 && i < elements.size() ? elements.get(i) : null;
    }

    public Object getPart(int i) {
        return get(i);
    }

    public Object getPage(int i) {
        return get(i);
    }

    public Object child(int i) {
        return get(i);
    }

    /**
     * @return Image frame i, or null if there is none.
     */
    public Frame getFrame(int i) {
        Object o = get(i);
        return o instanceof Frame ? (Frame) o : null;
    }

    /**
     * @return The number of elements (the frame count of an image).
     */
    public int size() {
        return elements.size();
    }

    /**
     * @return The key the handle was loaded by.
     */
    public String getPath() {
        return key;
    }

    /**
     * @return The last part of the key ("star_red" for "gfx/stars/star_red").
     */
    public String getName() {
        String k = key.startsWith(EXTERNAL) ? key.substring(EXTERNAL.length()) : key;
        return k.substring(k.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return "Assets " + key + " (" + elements.size() + ")";
    }
}
