package com.dranotec.core;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/**
 * Wraps a bitmap font for measuring and drawing text.
 */
public final class Font
{
    private float lineHeight;
    private BitmapFont font;
    private final GlyphLayout layout = new GlyphLayout();

    public Font(BitmapFont font)
    {
        this.font = font;
        // Line height is the height of a single line of capitals, measured once here.
        lineHeight = font.getCapHeight();
        // Integer positions snap drawn text to whole pixels.
        font.setUseIntegerPositions(true);
    }

    public final float getLineHeight() {

        return lineHeight;
    }

    public final float getTextWidth(String text) {

        layout.setText(font, text);
        return layout.width;
    }

    public final float getTextHeight(String text) {

        layout.setText(font, text);
        return layout.height;
    }

    /**
     * color needs at least four entries, read as red, green, blue and alpha.
     */
    public final void drawText(String text, float x, float y, float[] color) {

        font.setColor(color[0], color[1], color[2], color[3]);
        font.draw(Core.spriteBatch, text, x, y);
    }

    public final BitmapFont getBitmapFont() {
        return font;
    }
}
