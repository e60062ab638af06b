package com.dranotec.core;

/**
 * The state of one gamepad: its kind, its index in InputManager2's controller list, the four
 * stick axes and the two triggers. It is the payload of CONTROLLER events, whose messages name
 * the button ("a_down", "l2_up", ...).
 */
public final class ControllerState
{
    public ControllerType type;

    /** The pad's index in InputManager2's controller list. */
    public int id;

    /** Stick deflections in -1..1; readings near the centre are stored as 0. */
    public float leftStickX;
    public float leftStickY;
    public float rightStickX;
    public float rightStickY;

    /** The two triggers, which InputManager2 releases itself on Xbox 360 pads. */
    public boolean l2Down;
    public boolean r2Down;

    public ControllerState(ControllerType type, int id)
    {
        this.type = type;
        this.id = id;
    }

    /**
     * Records a button going down or up by its name ("a", "start", "l2", ...); only the triggers
     * are kept.
     */
    public void setButton(String name, boolean down)
    {
        if (name.equals("l2")) l2Down = down;
        else if (name.equals("r2")) r2Down = down;
    }

    public ControllerState copy()
    {
        ControllerState c = new ControllerState(type, id);
        c.leftStickX = leftStickX;
        c.leftStickY = leftStickY;
        c.rightStickX = rightStickX;
        c.rightStickY = rightStickY;
        c.l2Down = l2Down;
        c.r2Down = r2Down;
        return c;
    }
}
