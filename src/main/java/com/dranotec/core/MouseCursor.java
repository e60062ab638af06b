package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * The drawn mouse cursor (desktop): an entity named "mouse_cursor" that follows the pointer on
 * top of everything else and stays across scenes. Its look is its sprite; while it has one, the
 * system cursor is made invisible, and without one the entity hides and the system cursor
 * returns.
 */
public final class MouseCursor extends Entity
{
    /** Above every other entity, but below the debug layer at 1E10. */
    private static final float DEPTH = 1E9F;

    /** An empty system cursor, made on first use. */
    private static Cursor blank;

    private boolean systemHidden;

    public MouseCursor()
    {
        super("mouse_cursor");
        typeName = "MouseCursor";
        persistent = true;
        position.set(0, 0, DEPTH);
    }

    /**
     * Moves to the pointer's world position, then updates as any entity. Scenes also call this
     * during transitions, so the cursor keeps moving then.
     */
    @Override
    public void act(float dt)
    {
        TouchState mouse = InputManager2.mouseState;
        if (mouse != null) position.set(mouse.worldPosition.getX(), mouse.worldPosition.getY(), DEPTH);
        hidden = sprite.currentSprite == null;
        hideSystemCursor(!hidden);
        super.act(dt);
    }

    @Override
    public void onDispose()
    {
        hideSystemCursor(false);
        super.onDispose();
    }

    private void hideSystemCursor(boolean hide)
    {
        if (hide == systemHidden || Gdx.graphics == null) return;
        systemHidden = hide;
        try
        {
            if (!hide)
            {
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
                return;
            }
            if (blank == null)
            {
                // A fully transparent image; cursor images must be a power of two wide and high.
                Pixmap p = new Pixmap(16, 16, Pixmap.Format.RGBA8888);
                blank = Gdx.graphics.newCursor(p, 0, 0);
                p.dispose();
            }
            if (blank != null) Gdx.graphics.setCursor(blank);
        }
        catch (Throwable t)
        {
            Log.print("System cursor not changed: " + t);
        }
    }
}
