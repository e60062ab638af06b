package com.dranotec.core;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;

/**
 * The bridge from libGDX input to the engine, installed by InputManager2.initialize. Keys and the
 * mouse (or the first finger) go to InputManager2's entry points, which turn them into KEYBOARD
 * and MOUSE events. Screen coordinates are passed on as libGDX gives them (y grows downward).
 *
 * Besides InputManager2's "<key>_down", "<key>_up" and "<key>_hold", this posts KEYBOARD
 * "<key>_press" once when a key goes down, and "key_typed" with the typed Character as data.
 */
public final class InputHandler implements InputProcessor
{
    /**
     * @return The engine name of a key: libGDX's name in lower case without spaces ("escape",
     *         "enter", "f10", "tab", "p"), and "grave" for the ` key.
     */
    static String keyName(int keycode)
    {
        if (keycode == Input.Keys.GRAVE) return "grave";
        String name = Input.Keys.toString(keycode);
        if (name == null) return "key_" + keycode;
        return name.toLowerCase().replace(" ", "");
    }

    /**
     * @return 'l', 'r' or 'm' for the three main buttons, else 0.
     */
    private static char buttonChar(int button)
    {
        if (button == Input.Buttons.LEFT) return 'l';
        if (button == Input.Buttons.RIGHT) return 'r';
        if (button == Input.Buttons.MIDDLE) return 'm';
        return 0;
    }

    public boolean keyDown(int keycode)
    {
        String name = keyName(keycode);
        InputManager2.pressKey(name);
        Event.dispatch(new Event(null, EventType.KEYBOARD, name + "_press"));
        return true;
    }

    public boolean keyUp(int keycode)
    {
        InputManager2.releaseKey(keyName(keycode));
        return true;
    }

    public boolean keyTyped(char character)
    {
        Event.dispatch(new Event(null, EventType.KEYBOARD, "key_typed", Character.valueOf(character)));
        return true;
    }

    /**
     * Only the first finger is followed, so the single mouse state stays consistent.
     */
    public boolean touchDown(int screenX, int screenY, int pointer, int button)
    {
        char c = buttonChar(button);
        if (pointer != 0 || c == 0) return false;
        InputManager2.pressMouseButton(screenX, screenY, c);
        return true;
    }

    public boolean touchUp(int screenX, int screenY, int pointer, int button)
    {
        char c = buttonChar(button);
        if (pointer != 0 || c == 0) return false;
        InputManager2.releaseMouseButton(screenX, screenY, c);
        return true;
    }

    /**
     * A cancelled touch counts as released where it was.
     */
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button)
    {
        return touchUp(screenX, screenY, pointer, button);
    }

    public boolean touchDragged(int screenX, int screenY, int pointer)
    {
        if (pointer != 0) return false;
        InputManager2.dragMouse(screenX, screenY);
        return true;
    }

    public boolean mouseMoved(int screenX, int screenY)
    {
        InputManager2.moveMouse(screenX, screenY);
        return true;
    }

    /**
     * Only the vertical wheel counts; positive is towards the user. Fractional amounts (from
     * touchpads) count as at least one step.
     */
    public boolean scrolled(float amountX, float amountY)
    {
        if (amountY == 0) return false;
        int amount = Math.round(amountY);
        if (amount == 0) amount = amountY > 0 ? 1 : -1;
        InputManager2.scrollMouse(amount);
        return true;
    }
}
