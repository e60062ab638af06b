package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix4;

/**
 * An editable text box: a TextElement with a padded background that takes typed characters
 * while it has the focus. A left click on the box gives it the focus and a click elsewhere, Enter
 * or Escape takes it away; both changes are sent as GUI "focus_gained" / "focus_lost" from the
 * box itself (to its own actions first, then to the GUI listeners).
 *
 * While focused it takes every KEYBOARD event: KEYBOARD "key_typed" (a Character, from
 * InputHandler) appends printable characters and '\b' deletes the last one.
 *
 * It also understands SETTER "set_max_visible_chars" (an Integer), SETTER "set_use_autosize"
 * (a Boolean) and GAME "set_size" (a Float[] of width and height).
 */
public class TextInput extends TextElement
{
    private static final Matrix4 IDENTITY = new Matrix4();

    /** The box that has the focus, if any; only one has it at a time. */
    private static TextInput focused;

    /**
     * The most characters shown, and typing stops there; 0 means no limit. Lowering it does not
     * cut the text, only what is shown.
     */
    public int maxLength;

    /** Characters per shown line; 0 shows the text on one line. */
    public int lineLength;

    /** The most lines shown when lineLength is set; 0 means no limit. */
    public int lineCount;

    /** The box follows the shown text instead of the size given to setSize. */
    public boolean useAutosize;

    private String value;
    private float boxWidth;
    private float boxHeight;
    private float padLeft;
    private float padTop;
    private float padRight;
    private float padBottom;
    private Color background;
    private HAlign hAlign;
    private VAlign vAlign;
    private float caretTime;
    /** The font, to measure how many lines fit in the set height. */
    private Font fontFace;

    public TextInput(String name, Assets font)
    {
        super(name, font);
        typeName = "TextInput";
        fontFace = font != null && font.get(0) instanceof Font ? (Font)font.get(0) : null;
        value = "";
        maxLength = 0;
        lineLength = 0;
        lineCount = 0;
        useAutosize = true;
        hAlign = HAlign.CENTER;
        vAlign = VAlign.CENTER;
        background = new Color(0, 0, 0, 0);
        refreshText();
    }

    /*************************
     * TEXT AND LOOKS
     *************************/

    @Override
    public void setText(String t)
    {
        value = t == null ? "" : t;
        refreshText();
    }

    /**
     * @return The whole text, also the part not shown.
     */
    @Override
    public String getText()
    {
        return value;
    }

    @Override
    public void setAlignment(HAlign h, VAlign v)
    {
        hAlign = h == null ? HAlign.CENTER : h;
        vAlign = v == null ? VAlign.CENTER : v;
        super.setAlignment(h, v);
    }

    /**
     * Sets the space between the text area and the edge of the background.
     */
    public void setPadding(float left, float top, float right, float bottom)
    {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
    }

    /**
     * Sets the text area's size, used while useAutosize is off.
     */
    @Override
    public void setSize(float w, float h)
    {
        boxWidth = w;
        boxHeight = h;
    }

    /**
     * @return The text area's width: the set size, or the shown text's with useAutosize (or no
     *         size set).
     */
    @Override
    public float getWidth()
    {
        return useAutosize || boxWidth <= 0 ? super.getWidth() : boxWidth;
    }

    @Override
    public float getHeight()
    {
        return useAutosize || boxHeight <= 0 ? super.getHeight() : boxHeight;
    }

    public void setBackgroundColor(Color c)
    {
        background.set(c.red, c.green, c.blue, c.alpha);
    }

    /**
     * Shows the text cut to maxLength, broken into lines of lineLength, and a caret while
     * focused (blinking between '_' and a space, which are equally wide in a fixed-width font).
     * Without useAutosize, a set height shows only the lines that fit in it (at least one).
     */
    private void refreshText()
    {
        String s = maxLength > 0 && value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (focused == this) s += caretTime % 1 < 0.5F ? "_" : " ";
        if (lineLength > 0)
        {
            int most = lineCount;
            if (!useAutosize && boxHeight > 0 && fontFace != null)
            {
                // The first line is a capital's height, each further one a font line advance.
                float advance = fontFace.getBitmapFont().getLineHeight();
                int fit = 1 + Math.max(0, (int)((boxHeight - fontFace.getLineHeight()) / advance));
                most = most <= 0 ? fit : Math.min(most, fit);
            }
            StringBuilder b = new StringBuilder();
            int lines = 0;
            for (int i = 0; i < s.length() && (most <= 0 || lines < most); i += lineLength, lines++)
            {
                if (i > 0) b.append('\n');
                b.append(s, i, Math.min(s.length(), i + lineLength));
            }
            s = b.toString();
        }
        super.setText(s);
    }

    /**
     * @return true while another character fits under maxLength and the line limits.
     */
    private boolean hasRoom()
    {
        if (maxLength > 0 && value.length() >= maxLength) return false;
        return lineLength <= 0 || lineCount <= 0 || value.length() < lineLength * lineCount;
    }

    /*************************
     * FOCUS
     *************************/

    private void setFocus(boolean on)
    {
        if (on == (focused == this)) return;
        if (on)
        {
            if (focused != null) focused.setFocus(false);
            focused = this;
            caretTime = 0;
        }
        else
        {
            focused = null;
        }
        refreshText();
        Event e = new Event(this, EventType.GUI, on ? "focus_gained" : "focus_lost");
        handleEvent(e);
        if (!e.isStopped() && !e.isThrown()) Event.dispatch(e);
    }

    /**
     * @return {left, top, right, bottom} of the background in world units; the text area sits
     *         at the position as the alignment places it, and the padding goes around it.
     */
    private float[] getBox()
    {
        float[] p = position.getAbsolute();
        float w = getWidth();
        float h = getHeight();
        float left = hAlign == HAlign.LEFT ? p[0] : (hAlign == HAlign.RIGHT ? p[0] - w : p[0] - w / 2);
        float top = vAlign == VAlign.TOP ? p[1] : (vAlign == VAlign.BOTTOM ? p[1] - h : p[1] - h / 2);
        return new float[] { left - padLeft, top - padTop, left + w + padRight, top + h + padBottom };
    }

    /*************************
     * EVENTS
     *************************/

    @Override
    public void onActivate()
    {
        super.onActivate();
        Event.register(this, EventType.MOUSE);
        Event.register(this, EventType.KEYBOARD);
    }

    @Override
    public void onEvent(Event e)
    {
        if (e.type == EventType.MOUSE)
        {
            if (e.message.equals("mouse_l_down") && e.data instanceof TouchState)
            {
                TouchState t = (TouchState)e.data;
                float[] box = getBox();
                float x = t.position.getX();
                float y = t.position.getY();
                boolean inside = isVisible() && x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
                setFocus(inside);
                if (inside) e.stop();
            }
        }
        else if (e.type == EventType.KEYBOARD && focused == this)
        {
            if (e.message.equals("key_typed") && e.data instanceof Character)
            {
                char c = ((Character)e.data).charValue();
                if (c == '\b')
                {
                    if (value.length() > 0) value = value.substring(0, value.length() - 1);
                }
                else if (!Character.isISOControl(c) && hasRoom())
                {
                    value += c;
                }
                refreshText();
            }
            else if (e.message.equals("enter_up") || e.message.equals("escape_up"))
            {
                setFocus(false);
            }
            // The keys belong to the box while it has the focus.
            e.stop();
        }
        else if (e.type == EventType.SETTER && e.source == this)
        {
            if (e.message.equals("set_max_visible_chars") && e.data instanceof Number)
            {
                maxLength = ((Number)e.data).intValue();
                refreshText();
                e.stop();
            }
            else if (e.message.equals("set_use_autosize") && e.data instanceof Boolean)
            {
                useAutosize = ((Boolean)e.data).booleanValue();
                refreshText();
                e.stop();
            }
        }
        else if (e.type == EventType.GAME && e.source == this && e.message.equals("set_size")
                 && e.data instanceof Float[])
        {
            Float[] s = (Float[])e.data;
            setSize(s[0].floatValue(), s[1].floatValue());
            refreshText();
            e.stop();
        }
        if (!e.isStopped()) super.onEvent(e);
    }

    /**
     * Blinks the caret while focused.
     */
    @Override
    public void onTick(float dt)
    {
        super.onTick(dt);
        if (focused != this) return;
        boolean before = caretTime % 1 < 0.5F;
        caretTime += dt;
        if (before != caretTime % 1 < 0.5F) refreshText();
    }

    @Override
    public void onDispose()
    {
        if (focused == this) focused = null;
        super.onDispose();
    }

    /*************************
     * COPY
     *************************/

    @Override
    public Copyable copy()
    {
        return copyInto(new TextInput(name, null));
    }

    /**
     * Copies the text element, and into another TextInput also the whole value, the limits, the
     * box, the padding and the background; the copy starts without the focus.
     */
    @Override
    public Copyable copyInto(Copyable base)
    {
        super.copyInto(base);
        if (base instanceof TextInput)
        {
            TextInput t = (TextInput)base;
            t.fontFace = fontFace;
            t.value = value;
            t.maxLength = maxLength;
            t.lineLength = lineLength;
            t.lineCount = lineCount;
            t.useAutosize = useAutosize;
            t.boxWidth = boxWidth;
            t.boxHeight = boxHeight;
            t.setPadding(padLeft, padTop, padRight, padBottom);
            t.setBackgroundColor(background);
            t.hAlign = hAlign;
            t.vAlign = vAlign;
            t.refreshText();
        }
        return base;
    }

    /*************************
     * DRAWING
     *************************/

    /**
     * Draws the background box, then the text.
     */
    @Override
    protected void drawSprite(CameraGroup cam)
    {
        if (cam != null && background.alpha > 0 && Core.shapeRenderer != null)
        {
            float[] box = getBox();
            Core.beginShape(true);
            Core.shapeRenderer.setTransformMatrix(IDENTITY);
            cam.viewport.apply();
            if (Gdx.gl != null) Gdx.gl.glEnable(GL20.GL_BLEND);
            Core.shapeRenderer.setColor(background.red, background.green, background.blue, background.alpha * getWorldAlpha());
            // GL y grows upward, so the box's bottom edge (the larger world y) is its GL corner.
            Core.shapeRenderer.rect(box[0], -box[3], box[2] - box[0], box[3] - box[1]);
        }
        super.drawSprite(cam);
    }
}
