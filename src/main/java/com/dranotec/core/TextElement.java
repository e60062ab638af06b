package com.dranotec.core;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;

/**
 * An entity that shows a text in a bitmap font, aligned around its position (centred by
 * default). Fonts are drawn at their own pixel size times the entity's scale; "\n" breaks lines,
 * and wrapWidth, when set, also breaks lines longer than that many characters at spaces.
 */
public class TextElement extends Entity {
    private static final String INIT = "<TextElement>";
    private static final Matrix4 TRANSFORM = new Matrix4();
    private static final Matrix4 RESTORE = new Matrix4();
    private static final float[] RGBA = new float[4];

    /** Extra space between lines, in font pixels. */
    public float lineSpacing;
    /** The longest line in characters before words wrap; 0 wraps at "\n" only. */
    public float wrapWidth;
    /** Moves the text down, in font pixels. */
    public float yOffset;

    private Assets fontAsset;
    private Font font;
    private String text = "";
    private HAlign hAlign = HAlign.CENTER;
    private VAlign vAlign = VAlign.CENTER;

    // The laid-out lines, redone when the text or wrapWidth changes.
    private final ArrayList<String> lines = new ArrayList<String>();
    private final ArrayList<Float> lineWidths = new ArrayList<Float>();
    private String laidOutText;
    private float laidOutWrap = -1;

    /**
     * @param font A font handle whose element 0 is a Font; without one nothing is drawn and the
     *             text measures 0.
     */
    public TextElement(String name, Assets font) {
        super(name);
        typeName = "TextElement";
        setFont(font);
    }

    public void setFont(Assets font) {
        fontAsset = font;
        this.font = font != null && font.get(0) instanceof Font ? (Font) font.get(0) : null;
        laidOutText = null;
    }

    public void setText(String t) {
        text = t == null ? "" : t;
    }

    public String getText() {
        return text;
    }

    public void setAlignment(HAlign h, VAlign v) {
        hAlign = h == null ? HAlign.CENTER : h;
        vAlign = v == null ? VAlign.CENTER : v;
    }

    public void setAlign(HAlign h, VAlign v) {
        setAlignment(h, v);
    }

    /*************************
     * MEASURING
     *************************/

    private void layout() {
        if (text.equals(laidOutText) && wrapWidth == laidOutWrap) return;
        laidOutText = text;
        laidOutWrap = wrapWidth;
        lines.clear();
        lineWidths.clear();
        if (font == null) return;
        for (String line : text.split("\n", -1)) {
            int max = (int) wrapWidth;
            while (max > 0 && line.length() > max) {
                int cut = line.lastIndexOf(' ', max);
                if (cut <= 0) cut = line.indexOf(' ', max);
                if (cut <= 0) break;
                lines.add(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.add(line);
        }
        for (String line : lines) lineWidths.add(font.getTextWidth(line));
    }

    /**
     * @return The width of the widest line in font pixels, before scaling.
     */
    public float getTextWidth() {
        layout();
        float w = 0;
        for (int i = 0; i < lineWidths.size(); i++) w = Math.max(w, lineWidths.get(i));
        return w;
    }

    /**
     * @return The height of all lines in font pixels, before scaling.
     */
    public float getTextHeight() {
        layout();
        if (lines.isEmpty()) return 0;
        return font.getLineHeight() + (lines.size() - 1) * lineAdvance();
    }

    private float lineAdvance() {
        return font.getBitmapFont().getLineHeight() + lineSpacing;
    }

    @Override
    public float getWidth() {
        return Math.abs(getTextWidth() * scale.getScaleX());
    }

    @Override
    public float getHeight() {
        return Math.abs(getTextHeight() * scale.getScaleY());
    }

    /*************************
     * DRAWING
     *************************/

    /**
     * Draws the sprite, if any, then the text at the world position, angle and scale, in the
     * entity's colour and world alpha.
     */
    @Override
    protected void drawSprite(CameraGroup cam) {
        super.drawSprite(cam);
        layout();
        if (font == null || lines.isEmpty() || Core.spriteBatch == null) return;
        float[] p = position.getAbsolute();
        float[] s = scale.getWorldScale();
        SpriteBatch batch = Sprite.begin(cam == null ? null : cam.viewport);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Text is laid out in font pixels around the origin and placed by the batch transform.
        RESTORE.set(batch.getTransformMatrix());
        TRANSFORM.set(RESTORE)
            .translate(p[0] + offset.getX(), -(p[1] + offset.getY()), 0)
            .rotateRad(0, 0, 1, -rotation.getWorldAngle())
            .scale(s[0], s[1], 1);
        batch.setTransformMatrix(TRANSFORM);
        RGBA[0] = color.red;
        RGBA[1] = color.green;
        RGBA[2] = color.blue;
        RGBA[3] = getWorldAlpha();
        float height = getTextHeight();
        float top = vAlign == VAlign.TOP ? 0 : (vAlign == VAlign.BOTTOM ? height : height / 2);
        top -= yOffset;
        float advance = lineAdvance();
        for (int i = 0; i < lines.size(); i++) {
            float w = lineWidths.get(i);
            float x = hAlign == HAlign.LEFT ? 0 : (hAlign == HAlign.RIGHT ? -w : -w / 2);
            font.drawText(lines.get(i), x, top - i * advance, RGBA);
        }
        batch.setTransformMatrix(RESTORE);
    }

    /*************************
     * DATA
     *************************/

    /**
     * Reads a {@code <TextElement>}: font (an asset key), text, halign, valign (LEFT/CENTER/RIGHT,
     * TOP/CENTER/BOTTOM), line_spacing, wrap_width, y_offset and base (its {@code <Entity>} data).
     */
    public static TextElement parse(String data) {
        DataReader dr = new DataReader(data);
        if (!dr.getType().equals(INIT)) {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= " + INIT);
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        TextElement t = new TextElement("", null);
        String base = null;
        while (dr.hasNext()) {
            String key = dr.next();
            if (key.equals("font")) t.setFont(Assets.load(dr.next()));
            else if (key.equals("text")) t.setText(dr.next());
            else if (key.equals("halign")) t.hAlign = HAlign.valueOf(dr.next().trim().toUpperCase());
            else if (key.equals("valign")) t.vAlign = VAlign.valueOf(dr.next().trim().toUpperCase());
            else if (key.equals("line_spacing")) t.lineSpacing = dr.readFloat();
            else if (key.equals("wrap_width")) t.wrapWidth = dr.readFloat();
            else if (key.equals("y_offset")) t.yOffset = dr.readFloat();
            else if (key.equals("base")) base = dr.next();
            else t.put(key, dr.next());
        }
        if (base != null) Entity.deserializeInto(base, t);
        return t;
    }

    /*************************
     * COPY
     *************************/

    @Override
    public Copyable copy() {
        return copyInto(new TextElement(name, fontAsset));
    }

    /**
     * Copies the entity, and into another TextElement also the font, text, alignment and
     * spacing.
     */
    @Override
    public Copyable copyInto(Copyable base) {
        super.copyInto(base);
        if (base instanceof TextElement) {
            TextElement t = (TextElement) base;
            t.setFont(fontAsset);
            t.text = text;
            t.hAlign = hAlign;
            t.vAlign = vAlign;
            t.lineSpacing = lineSpacing;
            t.wrapWidth = wrapWidth;
            t.yOffset = yOffset;
        }
        return base;
    }
}
