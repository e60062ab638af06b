package com.dranotec.core;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.ControllerManagerStub;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;

/**
 * The gamepad listener. It keeps the connected pads in the same order as InputManager2's
 * controller list and forwards their connections, buttons and sticks to InputManager2 under
 * engine names: buttons "a", "b", "x", "y", "back", "start", "l1", "r1", "l2", "r2", "l3", "r3",
 * "dpad_up", "dpad_down", "dpad_left", "dpad_right" (else "button_<code>"), axes "stick_l_x",
 * "stick_l_y", "stick_r_x", "stick_r_y".
 *
 * Without a controller backend on the classpath, libGDX uses its empty manager (see the
 * constructor), and every call here then sees no pads.
 */
public final class ControllerManager implements ControllerListener
{
    /** The most pads tracked; later ones are ignored. */
    private static final int MAX_PADS = 16;

    /** On Xbox 360 pads both triggers share this axis: l2 towards +1, r2 towards -1. */
    private static final int XBOX_TRIGGER_AXIS = 4;

    private static final String DESKTOP_BACKEND = "com.badlogic.gdx.controllers.desktop.JamepadControllerManager";

    /** The tracked pads; a pad's index here is its id in InputManager2. */
    private static ArrayList<Controller> pads = new ArrayList<Controller>();

    /** The kind of each pad, by id; written by InputManager2.connectController. */
    public ControllerType[] controllerTypes = new ControllerType[MAX_PADS];

    /**
     * On desktop, libGDX looks for its desktop controller backend and fails when it is missing.
     * The listener is created before it is added, so this points libGDX at its empty manager
     * instead, and InputManager2.initialize carries on with no pads.
     */
    public ControllerManager()
    {
        if (Controllers.preferredManager != null || Gdx.app == null) return;
        if (Gdx.app.getType() != Application.ApplicationType.Desktop) return;
        try
        {
            Class.forName(DESKTOP_BACKEND);
        }
        catch (Throwable t)
        {
            Controllers.preferredManager = ControllerManagerStub.class.getName();
        }
    }

    /**
     * @return The number of pads libGDX reports, or 0 when none can be read.
     */
    public static int getControllerCount()
    {
        Array<Controller> list = listControllers();
        return list == null ? 0 : list.size;
    }

    /**
     * Announces the pads that were connected before the listener was added, in libGDX's order.
     */
    public static void connectExisting()
    {
        Array<Controller> list = listControllers();
        if (list == null) return;
        for (int i = 0; i < list.size; i++)
        {
            track(list.get(i));
        }
    }

    /**
     * @return The pad with the given id, or null.
     */
    public static Controller getController(int id)
    {
        if (id < 0 || id >= pads.size()) return null;
        return pads.get(id);
    }

    private static Array<Controller> listControllers()
    {
        try
        {
            return Controllers.getControllers();
        }
        catch (Throwable t)
        {
            Log.print("Controllers unavailable: " + t);
            return null;
        }
    }

    /**
     * Adds a pad to the end of the list and tells InputManager2, unless it is known or the list
     * is full.
     */
    private static void track(Controller c)
    {
        if (c == null || pads.contains(c) || pads.size() >= MAX_PADS) return;
        if (InputManager2.controllers == null) return;
        int id = pads.size();
        pads.add(c);
        InputManager2.connectController(c.getName() == null ? "" : c.getName(), id);
    }

    public void connected(Controller controller)
    {
        track(controller);
    }

    public void disconnected(Controller controller)
    {
        int id = pads.indexOf(controller);
        if (id < 0) return;
        pads.remove(id);
        InputManager2.disconnectController(id);
    }

    public boolean buttonDown(Controller controller, int buttonCode)
    {
        int id = pads.indexOf(controller);
        if (id < 0) return false;
        InputManager2.pressControllerButton(id, buttonName(controller, buttonCode));
        return false;
    }

    public boolean buttonUp(Controller controller, int buttonCode)
    {
        int id = pads.indexOf(controller);
        if (id < 0) return false;
        InputManager2.releaseControllerButton(id, buttonName(controller, buttonCode));
        return false;
    }

    /**
     * Stick axes go to InputManager2.moveControllerAxis. On an Xbox 360 pad the shared trigger axis
     * presses l2 at 0.8 and above and r2 at -0.8 and below; InputManager2.update releases them.
     */
    public boolean axisMoved(Controller controller, int axisCode, float value)
    {
        int id = pads.indexOf(controller);
        if (id < 0) return false;
        String axis = axisName(controller, axisCode);
        if (axis != null)
        {
            InputManager2.moveControllerAxis(id, axis, value);
            return false;
        }
        if (axisCode == XBOX_TRIGGER_AXIS && id < InputManager2.controllers.size())
        {
            ControllerState state = (ControllerState)InputManager2.controllers.get(id);
            if (state.type == ControllerType.XBOX360)
            {
                if (value >= 0.8F && !state.l2Down) InputManager2.pressControllerButton(id, "l2");
                if (value <= -0.8F && !state.r2Down) InputManager2.pressControllerButton(id, "r2");
            }
        }
        return false;
    }

    private static String axisName(Controller controller, int code)
    {
        ControllerMapping m = controller.getMapping();
        if (m == null) return null;
        if (code == m.axisLeftX) return "stick_l_x";
        if (code == m.axisLeftY) return "stick_l_y";
        if (code == m.axisRightX) return "stick_r_x";
        if (code == m.axisRightY) return "stick_r_y";
        return null;
    }

    private static String buttonName(Controller controller, int code)
    {
        ControllerMapping m = controller.getMapping();
        if (m != null)
        {
            if (code == m.buttonA) return "a";
            if (code == m.buttonB) return "b";
            if (code == m.buttonX) return "x";
            if (code == m.buttonY) return "y";
            if (code == m.buttonBack) return "back";
            if (code == m.buttonStart) return "start";
            if (code == m.buttonL1) return "l1";
            if (code == m.buttonR1) return "r1";
            if (code == m.buttonL2) return "l2";
            if (code == m.buttonR2) return "r2";
            if (code == m.buttonLeftStick) return "l3";
            if (code == m.buttonRightStick) return "r3";
            if (code == m.buttonDpadUp) return "dpad_up";
            if (code == m.buttonDpadDown) return "dpad_down";
            if (code == m.buttonDpadLeft) return "dpad_left";
            if (code == m.buttonDpadRight) return "dpad_right";
        }
        return "button_" + code;
    }
}
