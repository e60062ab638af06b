package com.dranotec.core;

import java.util.ArrayList;
import java.util.HashMap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;

/**
 * A named sound effect or piece of music made from an Assets handle (element 0 is a libGDX Sound
 * for effects or a Music for snd/music/*), with a static registry of sounds by name and the
 * master, music and effect volumes. Without an audio device a sound is silent but keeps its
 * bookkeeping: it plays for its file's length, and stops and notifies as usual.
 */
public final class Sound {
    /** Sound length used when the file cannot be read. */
    private static final float UNKNOWN_LENGTH = 1f;

    private static HashMap<String, Sound> registry = new HashMap<String, Sound>();
    private static ArrayList<Sound> active = new ArrayList<Sound>();
    private static HashMap<String, Float> lengths = new HashMap<String, Float>();
    private static float masterVolume = 1f;
    private static float musicVolume = 1f;
    private static float sfxVolume = 1f;

    private final String name;
    private final Assets asset;
    private final boolean music;

    /** The sound's own volume (0..1), scaled by the master and the music or effect volume. */
    public float volume;
    /** Playback speed and pitch; 1 is normal. Effects only (libGDX music has no pitch). */
    public float pitch;
    /** Plays over and over until stopped; music starts looping, effects do not. */
    public boolean loop;
    /** When set, a GAME event "sound_stop" with this sound as its data is posted when it ends. */
    public boolean notifyOnStop;

    private final Tween tween;
    private boolean playing;
    private boolean paused;
    private long id;
    private float elapsed;
    /** The file's play time in seconds, read when first needed (-1 until then). */
    private float length;
    private float appliedVolume;
    private float appliedPitch;

    private Sound(String name, Assets asset) {
        this.name = name == null ? "" : name;
        this.asset = asset;
        Object o = element();
        String path = asset == null ? "" : asset.getPath();
        music = o instanceof Music || (path != null && path.startsWith("snd/music/"));
        volume = 1f;
        pitch = 1f;
        loop = music;
        notifyOnStop = false;
        tween = new Tween();
        playing = false;
        paused = false;
        id = -1;
        elapsed = 0f;
        length = -1f;
        appliedVolume = -1f;
        appliedPitch = 1f;
    }

    /*************************
     * MODULE
     *************************/

    /**
     * Clears the registry and reads the volumes from the settings.
     */
    public static void init() {
        registry.clear();
        active.clear();
        if (Core.settings != null) {
            masterVolume = readSetting("master_volume", masterVolume);
            musicVolume = readSetting("music_volume", musicVolume);
            sfxVolume = readSetting("sfx_volume", sfxVolume);
        }
    }

    /**
     * Stops every sound and clears the registry. The libGDX objects belong to Assets.
     */
    public static void close() {
        for (Sound s : new ArrayList<Sound>(active)) {
            s.halt();
        }
        active.clear();
        registry.clear();
    }

    /**
     * Advances fades, applies volume changes and ends the sounds whose time is up; called every
     * frame with the frame's time in seconds.
     */
    public static void update(float dt) {
        if (active.isEmpty()) return;
        Sound[] now = active.toArray(new Sound[active.size()]);
        for (Sound s : now) {
            if (!s.playing || s.paused) continue;
            if (s.tween.isRunning()) {
                float[] v = s.tween.update(dt);
                if (v != null && v.length > 0) s.volume = v[0];
            }
            s.applyLevels();
            s.elapsed += s.music ? dt : dt * Math.max(s.pitch, 0.01f);
            if (s.loop) continue;
            if (s.length < 0) s.length = lengthOf(s.asset);
            if (s.elapsed >= s.length) s.finish();
        }
    }

    /*************************
     * REGISTRY
     *************************/

    /**
     * Makes a sound named name from a loaded sound asset. It is not registered until it plays.
     */
    public static Sound create(String name, Assets asset) {
        return new Sound(name, asset);
    }

    /** Same as create. */
    public static Sound load(String name, Assets asset) {
        return create(name, asset);
    }

    /** Same as create. */
    public static Sound register(String name, Assets asset) {
        return create(name, asset);
    }

    /**
     * Registers the sound and starts it, like play. It stays registered (isLoaded) until it ends.
     */
    public static Sound register(Sound s) {
        return play(s);
    }

    /**
     * Starts the sound from the beginning and registers it under its name (replacing an earlier
     * sound of that name, which keeps playing). Returns the sound.
     */
    public static Sound play(Sound s) {
        if (s == null) return null;
        if (s.playing) s.halt();
        if (s.music) {
            // One Music object plays one stream, so an older sound on the same music lets go of it.
            Object o = s.element();
            for (Sound other : new ArrayList<Sound>(active)) {
                if (other != s && o != null && other.element() == o) other.release();
            }
        }
        registry.put(s.name, s);
        if (!active.contains(s)) active.add(s);
        s.start();
        return s;
    }

    /**
     * Plays the registered sound of that name unless it is playing already, and returns it. For
     * an unknown name a silent sound is returned.
     */
    public static Sound play(String name) {
        Sound s = registry.get(name);
        if (s == null) return new Sound(name, null);
        if (!s.playing) play(s);
        return s;
    }

    /**
     * Stops every playing sound with that name and unregisters the name.
     */
    public static void stop(String name) {
        for (Sound s : new ArrayList<Sound>(active)) {
            if (s.name.equals(name)) stop(s);
        }
        registry.remove(name);
    }

    /**
     * Stops the sound (without a "sound_stop" event) and unregisters it.
     */
    public static void stop(Sound s) {
        if (s == null) return;
        s.halt();
        s.release();
    }

    /** True while a sound with that name plays (a paused one counts). */
    public static boolean isPlaying(String name) {
        for (int i = 0; i < active.size(); i++) {
            Sound s = active.get(i);
            if (s.playing && s.name.equals(name)) return true;
        }
        return false;
    }

    /** True while a sound is registered under that name. */
    public static boolean isLoaded(String name) {
        return registry.containsKey(name);
    }

    /**
     * The sound registered under that name; for an unknown name a silent, unregistered sound, so
     * the result can be used at once.
     */
    public static Sound get(String name) {
        Sound s = registry.get(name);
        return s != null ? s : new Sound(name, null);
    }

    /** Same as get. */
    public static Sound find(String name) {
        return get(name);
    }

    /** Pauses every playing sound; resumeAll goes on with them. Sounds played meanwhile play. */
    public static void pauseAll() {
        for (Sound s : new ArrayList<Sound>(active)) {
            if (s.playing && !s.paused) s.pause();
        }
    }

    public static void resumeAll() {
        for (Sound s : new ArrayList<Sound>(active)) {
            if (s.playing && s.paused) s.resume();
        }
    }

    public static void setMasterVolume(float v) {
        masterVolume = clamp(v);
        applyAll();
    }

    public static void setMusicVolume(float v) {
        musicVolume = clamp(v);
        applyAll();
    }

    public static void setSfxVolume(float v) {
        sfxVolume = clamp(v);
        applyAll();
    }

    /*************************
     * INSTANCE
     *************************/

    public String getName() {
        return name;
    }

    public void setVolume(float v) {
        volume = v;
        if (playing && !paused) applyLevels();
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Changes the volume from its current value to target over the given seconds while the sound
     * plays (a fade set before play starts with it). The sound goes on playing at volume 0.
     */
    public void fade(float target, float seconds, Easing easing) {
        tween.start(new float[] {volume}, new float[] {target}, seconds, easing);
        if (tween.isFinished()) setVolume(target);
    }

    /** The volume fade; it is finished when no fade runs. */
    public Tween getTween() {
        return tween;
    }

    /*************************
     * PLAYBACK
     *************************/

    private Object element() {
        if (asset == null) return null;
        try {
            return asset.get(0);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The volume that reaches the device: master * (music or effects) * own, in 0..1. */
    private float effectiveVolume() {
        return clamp(masterVolume * (music ? musicVolume : sfxVolume) * clamp(volume));
    }

    private void start() {
        playing = true;
        paused = false;
        elapsed = 0f;
        length = -1f;
        id = -1;
        float v = effectiveVolume();
        appliedVolume = v;
        appliedPitch = pitch;
        Object o = element();
        try {
            if (o instanceof com.badlogic.gdx.audio.Sound) {
                com.badlogic.gdx.audio.Sound snd = (com.badlogic.gdx.audio.Sound)o;
                id = loop ? snd.loop(v, pitch, 0f) : snd.play(v, pitch, 0f);
            } else if (o instanceof Music) {
                Music m = (Music)o;
                m.setLooping(loop);
                m.setVolume(v);
                m.play();
            }
        } catch (Throwable t) {
            Log.log(LogLevel.VERBOSE, "Unable to play sound " + name + ": " + t);
        }
    }

    /** Sends the current volume and pitch to the device when they changed. */
    private void applyLevels() {
        float v = effectiveVolume();
        if (v == appliedVolume && pitch == appliedPitch) return;
        appliedVolume = v;
        appliedPitch = pitch;
        Object o = element();
        try {
            if (o instanceof com.badlogic.gdx.audio.Sound) {
                if (id != -1) {
                    ((com.badlogic.gdx.audio.Sound)o).setVolume(id, v);
                    ((com.badlogic.gdx.audio.Sound)o).setPitch(id, pitch);
                }
            } else if (o instanceof Music) {
                ((Music)o).setVolume(v);
            }
        } catch (Throwable t) {
            Log.log(LogLevel.VERBOSE, "Unable to change sound " + name + ": " + t);
        }
    }

    /** Stops the device playback. */
    private void halt() {
        Object o = element();
        try {
            if (o instanceof com.badlogic.gdx.audio.Sound) {
                if (id != -1) ((com.badlogic.gdx.audio.Sound)o).stop(id);
            } else if (o instanceof Music && playing) {
                ((Music)o).stop();
            }
        } catch (Throwable t) {
            Log.log(LogLevel.VERBOSE, "Unable to stop sound " + name + ": " + t);
        }
        id = -1;
        playing = false;
        paused = false;
    }

    /** Leaves the playing list and the registry, without touching the device. */
    private void release() {
        playing = false;
        paused = false;
        active.remove(this);
        if (registry.get(name) == this) registry.remove(name);
    }

    private void pause() {
        paused = true;
        Object o = element();
        try {
            if (o instanceof com.badlogic.gdx.audio.Sound) {
                if (id != -1) ((com.badlogic.gdx.audio.Sound)o).pause(id);
            } else if (o instanceof Music) {
                ((Music)o).pause();
            }
        } catch (Throwable t) {
            Log.log(LogLevel.VERBOSE, "Unable to pause sound " + name + ": " + t);
        }
    }

    private void resume() {
        paused = false;
        Object o = element();
        try {
            if (o instanceof com.badlogic.gdx.audio.Sound) {
                if (id != -1) ((com.badlogic.gdx.audio.Sound)o).resume(id);
            } else if (o instanceof Music) {
                ((Music)o).play();
            }
        } catch (Throwable t) {
            Log.log(LogLevel.VERBOSE, "Unable to resume sound " + name + ": " + t);
        }
        applyLevels();
    }

    /** The sound has played to its end. */
    private void finish() {
        halt();
        release();
        if (notifyOnStop) Event.dispatch(new Event(null, EventType.GAME, "sound_stop", this));
    }

    private static void applyAll() {
        for (int i = 0; i < active.size(); i++) {
            Sound s = active.get(i);
            if (s.playing && !s.paused) s.applyLevels();
        }
    }

    private static float clamp(float v) {
        if (!(v > 0)) return 0f;
        return v > 1 ? 1f : v;
    }

    private static float readSetting(String key, float fallback) {
        Object v = Core.settings.get(key);
        if (v == null) return fallback;
        try {
            return clamp(Float.parseFloat(String.valueOf(v).trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /*************************
     * FILE LENGTH
     *************************/

    /**
     * The play time in seconds of the asset's file (.wav from its header, .ogg from its sample
     * rate and last granule position), or UNKNOWN_LENGTH. Cached by path.
     */
    private static float lengthOf(Assets asset) {
        String path = asset == null ? null : asset.getPath();
        if (path == null || path.length() == 0) return UNKNOWN_LENGTH;
        Float known = lengths.get(path);
        if (known != null) return known;
        float len = -1f;
        String[] candidates = path.endsWith(".ogg") || path.endsWith(".wav")
                ? new String[] {path} : new String[] {path + ".ogg", path + ".wav", path};
        for (int i = 0; i < candidates.length && len <= 0; i++) {
            byte[] data = readFile(candidates[i]);
            if (data == null) continue;
            len = candidates[i].endsWith(".wav") ? wavLength(data) : oggLength(data);
            if (len <= 0) len = Math.max(wavLength(data), oggLength(data));
        }
        if (len <= 0) len = UNKNOWN_LENGTH;
        lengths.put(path, len);
        return len;
    }

    private static byte[] readFile(String path) {
        try {
            if (Gdx.files != null) {
                FileHandle fh = Gdx.files.internal(path);
                if (fh.exists() && !fh.isDirectory()) return fh.readBytes();
            }
        } catch (Throwable t) {
            // try the plain file below
        }
        try {
            java.io.File f = new java.io.File(path);
            if (f.isFile()) return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (Throwable t) {
            // unknown length
        }
        return null;
    }

    /** A RIFF WAVE file's data size over its byte rate, or -1. */
    private static float wavLength(byte[] d) {
        if (d.length < 12 || !ascii(d, 0, "RIFF") || !ascii(d, 8, "WAVE")) return -1f;
        long byteRate = 0;
        int pos = 12;
        while (pos + 8 <= d.length) {
            long size = le(d, pos + 4, 4);
            if (ascii(d, pos, "fmt ") && pos + 20 <= d.length) {
                byteRate = le(d, pos + 16, 4);
            } else if (ascii(d, pos, "data")) {
                if (byteRate <= 0) return -1f;
                // A streamed file may give no size (0 or all ones): count what is there.
                if (size == 0 || size == 0xFFFFFFFFL || pos + 8 + size > d.length) size = d.length - pos - 8;
                return (float)((double)size / byteRate);
            }
            if (size > d.length) break;
            pos += 8 + (int)size + (int)(size & 1);
        }
        return -1f;
    }

    /** An Ogg Vorbis file's last granule position over its sample rate, or -1. */
    private static float oggLength(byte[] d) {
        if (d.length < 4 || !ascii(d, 0, "OggS")) return -1f;
        long rate = 0;
        // The identification header: packet type 1, "vorbis", version (4), channels (1), rate (4).
        for (int i = 0; i + 16 <= d.length && i < 512; i++) {
            if (d[i] == 1 && ascii(d, i + 1, "vorbis")) {
                rate = le(d, i + 12, 4);
                break;
            }
        }
        if (rate <= 0) return -1f;
        for (int i = d.length - 14; i >= 0; i--) {
            if (ascii(d, i, "OggS")) {
                // A page where no packet ends has granule -1; look further back.
                long granule = le(d, i + 6, 8);
                if (granule > 0) return (float)((double)granule / rate);
            }
        }
        return -1f;
    }

    private static boolean ascii(byte[] d, int at, String s) {
        if (at < 0 || at + s.length() > d.length) return false;
        for (int i = 0; i < s.length(); i++) {
            if (d[at + i] != (byte)s.charAt(i)) return false;
        }
        return true;
    }

    /** A little-endian unsigned number of n bytes (n <= 8). */
    private static long le(byte[] d, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (d[at + i] & 0xFF);
        }
        return v;
    }
}
