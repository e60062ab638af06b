package com.dranotec.core;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One named image or frame animation of a GraphicsHolder, built from an Assets handle. An
 * animation starts playing when created, at speed frames per second (negative plays backwards),
 * once unless looping; it tells its stage "animation_stop" when it ends, "animation_loop" when it
 * wraps and "animation_frame_<name>" at frames marked with addEvent. Also offers immediate-mode
 * drawing of single images.
 */
public final class Sprite extends Copyable {
    /** @return The index of the frame shown (see setFrame). */
    public int getFrame() {
        return frame;
    }
    private static final String INIT = "<Sprite>";
    private static final Matrix4 IDENTITY = new Matrix4();

    /** The name the holder selects the sprite by. */
    public String name;
    /** The same name, under the spelling callers read it by; kept equal to name. */
    public String currentName;
    /** The entity the sprite draws for and sends its animation events to. */
    public Entity stage;
    /** Mirrors the image horizontally. */
    public boolean flipped;
    /** Frames per second; a negative speed plays backwards. */
    public float speed = 60;
    /** Whether the animation starts over at its end instead of stopping. */
    public boolean looping;

    private Assets asset;
    private final ArrayList<Assets.Frame> frames = new ArrayList<Assets.Frame>();
    /** The play position in frames; the shown frame is its integer part. */
    private float position;
    private int frame;
    private boolean playing;
    private ArrayList<Integer> eventFrames;
    private ArrayList<String> eventNames;

    /**
     * Builds a sprite from an image handle; an animation of several frames starts playing.
     */
    public static Sprite create(String name, Assets assets) {
        Sprite s = new Sprite();
        s.name = name;
        s.currentName = name;
        s.asset = assets;
        if (assets != null) {
            for (int i = 0; i < assets.size(); i++) {
                Object o = assets.get(i);
                if (o instanceof Assets.Frame) s.frames.add((Assets.Frame) o);
            }
        }
        s.playing = s.frames.size() > 1;
        return s;
    }

    /**
     * Reads a sprite written by save(): name, asset (the key), speed and looping.
     */
    public static Sprite deserialize(String data) {
        DataReader dr = new DataReader(data);
        if (!dr.getType().equals(INIT)) {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= " + INIT);
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        String name = "default";
        String key = "";
        float speed = 60;
        boolean looping = false;
        while (dr.hasNext()) {
            String k = dr.next();
            if (k.equals("name")) name = dr.next();
            else if (k.equals("asset")) key = dr.next();
            else if (k.equals("speed")) speed = dr.readFloat();
            else if (k.equals("looping")) looping = dr.nextBoolean();
            else dr.next();
        }
        Sprite s = create(name, Assets.load(key));
        s.speed = speed;
        s.looping = looping;
        return s;
    }

    public void save(DataWriter d) {
        d.begin("Sprite");
        d.write("name", name);
        d.write("asset", asset == null ? "" : asset.getPath());
        d.writeFloat("speed", speed);
        d.write("looping", looping);
        d.end();
    }

    /*************************
     * SIZE AND FRAMES
     *************************/

    /**
     * @return The current frame's width in pixels; 0 without an image.
     */
    public int getWidth() {
        return frames.isEmpty() ? 0 : frames.get(frame).getWidth();
    }

    public int getHeight() {
        return frames.isEmpty() ? 0 : frames.get(frame).getHeight();
    }

    public Assets getAsset() {
        return asset;
    }

    /**
     * @return The current frame (for drawRegion), or null without an image.
     */
    public TextureRegion getTexture() {
        return frames.isEmpty() ? null : frames.get(frame);
    }

    /*************************
     * ANIMATION
     *************************/

    /**
     * Plays on from the current frame in the direction of speed; a finished animation starts
     * over from the end it plays away from.
     */
    public void play() {
        int n = frames.size();
        if (n == 0) return;
        if (!looping && (speed >= 0 ? frame >= n - 1 : frame <= 0)) {
            rewind();
        }
        playing = true;
    }

    /**
     * Starts over from the first frame (the last one when playing backwards) and plays.
     */
    public void reset() {
        if (frames.isEmpty()) return;
        rewind();
        playing = true;
    }

    public void restart() {
        reset();
    }

    private void rewind() {
        int n = frames.size();
        position = speed >= 0 ? 0 : n - 0.001f;
        frame = speed >= 0 ? 0 : n - 1;
    }

    /**
     * Shows frame i (clamped); whether it plays on is unchanged.
     */
    public void setFrame(int i) {
        int n = frames.size();
        if (n == 0) return;
        frame = Math.max(0, Math.min(n - 1, i));
        position = frame;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Makes reaching the frame send "animation_frame_" + name to the stage.
     */
    public void addEvent(int frameIndex, String eventName) {
        if (eventFrames == null) {
            eventFrames = new ArrayList<Integer>();
            eventNames = new ArrayList<String>();
        }
        eventFrames.add(frameIndex);
        eventNames.add(eventName);
    }

    /**
     * Advances the animation by dt seconds and sends the events it passes, after the new frame
     * is set, so a listener may change the animation.
     */
    public void update(float dt) {
        currentName = name;
        int n = frames.size();
        if (!playing || n < 2 || dt == 0) return;
        ArrayList<String> events = null;
        position += speed * dt;
        int last = frame;
        // At most a few wraps per step, even for huge steps.
        for (int guard = 0; guard < 100; guard++) {
            if (speed > 0 && position >= n) {
                events = passFrames(events, last, n - 1);
                if (looping) {
                    position -= n;
                    last = -1;
                    events = add(events, "animation_loop");
                    continue;
                }
                position = n - 1;
                frame = n - 1;
                playing = false;
                events = add(events, "animation_stop");
            } else if (speed < 0 && position < 0) {
                events = passFrames(events, last, 0);
                if (looping) {
                    position += n;
                    last = n;
                    events = add(events, "animation_loop");
                    continue;
                }
                position = 0;
                frame = 0;
                playing = false;
                events = add(events, "animation_stop");
            } else {
                frame = Math.max(0, Math.min(n - 1, (int) Math.floor(position)));
                events = passFrames(events, last, frame);
            }
            break;
        }
        if (events == null || stage == null) return;
        for (int i = 0; i < events.size() && !stage.disposed; i++) {
            stage.handleEvent(new Event(stage, EventType.GAME, events.get(i)));
        }
    }

    /**
     * Collects the frame events of the frames after from, up to and including to.
     */
    private ArrayList<String> passFrames(ArrayList<String> events, int from, int to) {
        if (eventFrames == null || from == to) return events;
        int step = to > from ? 1 : -1;
        for (int f = from + step; f != to + step; f += step) {
            for (int i = 0; i < eventFrames.size(); i++) {
                if (eventFrames.get(i) == f) events = add(events, "animation_frame_" + eventNames.get(i));
            }
        }
        return events;
    }

    private static ArrayList<String> add(ArrayList<String> events, String message) {
        if (events == null) events = new ArrayList<String>();
        events.add(message);
        return events;
    }

    /*************************
     * DRAWING
     *************************/

    /**
     * Draws the current frame centred on the world point of the ctm (x, y, angle, scale x, scale
     * y, offset x, offset y, r, g, b, a, additive) through the camera, flipped to GL's y-up.
     */
    public void draw(Camera2 cam, float[] ctm, float scale) {
        currentName = name;
        if (frames.isEmpty() || ctm == null || ctm.length < 5 || Core.spriteBatch == null) return;
        SpriteBatch batch = begin(cam);
        boolean additive = ctm.length > 11 && ctm[11] == 1;
        if (additive) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        if (ctm.length > 10) batch.setColor(ctm[7], ctm[8], ctm[9], ctm[10]);
        float x = ctm[0] + (ctm.length > 6 ? ctm[5] : 0);
        float y = ctm[1] + (ctm.length > 6 ? ctm[6] : 0);
        float sx = ctm[3] * scale;
        if (flipped) sx = -sx;
        drawFrame(batch, frames.get(frame), x, y, ctm[2], sx, ctm[4] * scale, 0, 0);
        batch.setColor(1, 1, 1, 1);
        if (additive) batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Draws an image (an Assets handle, a texture region or a texture) centred on the world point
     * (x, y), rotated by rot radians about the centre moved by (pivotX, pivotY), scaled, in the
     * colour rgba; through the open Camera2's renderer matrix if there is one.
     */
    public static void drawRegion(Object image, float x, float y, float rot, float sx, float sy,
                                  float pivotX, float pivotY, float[] rgba) {
        if (Core.spriteBatch == null || image == null) return;
        TextureRegion region;
        if (image instanceof Assets) region = ((Assets) image).getFrame(0);
        else if (image instanceof TextureRegion) region = (TextureRegion) image;
        else if (image instanceof Texture) region = new TextureRegion((Texture) image);
        else region = null;
        if (region == null) return;
        SpriteBatch batch = begin(null);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        if (rgba != null && rgba.length >= 4) batch.setColor(rgba[0], rgba[1], rgba[2], rgba[3]);
        drawFrame(batch, region, x, y, rot, sx, sy, pivotX, pivotY);
        batch.setColor(1, 1, 1, 1);
    }

    public static void draw(Assets image, float x, float y, float rot, float sx, float sy,
                            float pivotX, float pivotY, float[] rgba) {
        drawRegion(image, x, y, rot, sx, sy, pivotX, pivotY, rgba);
    }

    /**
     * Starts the batch and sets its transform: the open Camera2's renderer matrix, else identity;
     * then the camera's projection, if one is given.
     */
    static SpriteBatch begin(Camera2 cam) {
        Core.beginBatch();
        SpriteBatch batch = Core.spriteBatch;
        Matrix4 m = Camera2.active != null ? Camera2.active.renderer.matrix : IDENTITY;
        if (!Arrays.equals(batch.getTransformMatrix().val, m.val)) batch.setTransformMatrix(m);
        if (cam != null) cam.apply();
        return batch;
    }

    /**
     * Draws a region centred on the world point, y flipped for GL; an untrimmed atlas frame is
     * placed inside its original bounds.
     */
    private static void drawFrame(SpriteBatch batch, TextureRegion r, float x, float y, float rot,
                                  float sx, float sy, float pivotX, float pivotY) {
        float w = r.getRegionWidth();
        float h = r.getRegionHeight();
        float ow = w, oh = h, offX = 0, offY = 0;
        if (r instanceof Assets.Frame) {
            Assets.Frame f = (Assets.Frame) r;
            ow = f.originalWidth;
            oh = f.originalHeight;
            offX = f.offsetX;
            offY = f.offsetY;
        }
        float left = x - ow / 2 + offX;
        float bottom = -y - oh / 2 + offY;
        float originX = ow / 2 - offX + pivotX;
        float originY = oh / 2 - offY - pivotY;
        batch.draw(r, left, bottom, originX, originY, w, h, sx, sy, -rot * 57.29578f);
    }

    /*************************
     * COPY
     *************************/

    @Override
    public Copyable copy() {
        return copyInto(new Sprite());
    }

    /**
     * Copies the image, the name and the animation state; the copy has no stage yet.
     */
    @Override
    public Copyable copyInto(Copyable b) {
        Sprite s = (Sprite) b;
        s.name = name;
        s.currentName = name;
        s.flipped = flipped;
        s.speed = speed;
        s.looping = looping;
        s.asset = asset;
        s.frames.clear();
        s.frames.addAll(frames);
        s.position = position;
        s.frame = frame;
        s.playing = playing;
        s.eventFrames = eventFrames == null ? null : new ArrayList<Integer>(eventFrames);
        s.eventNames = eventNames == null ? null : new ArrayList<String>(eventNames);
        return s;
    }
}
