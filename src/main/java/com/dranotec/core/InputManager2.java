/*
 * Keeps global input state in static fields and turns keyboard, mouse, controller and
 * accelerometer changes into events. Input callbacks call the press, release, move and connect
 * methods, which update the state and fire an event at once. update, run once per frame, promotes
 * pressed keys to held, sends hold events, posts stick-move events past a per-type deadzone, and
 * polls the accelerometer when motion listeners exist. initialize must run before the other
 * methods, because it creates the lists and mouse states they use.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controllers;

import java.util.ArrayList;
import java.util.List;

/**
 * Static state tracks keyboard, mouse, controller and accelerometer input and turns changes into
 * events.
 */
public class InputManager2
{
    /**
     * update sets this back to null once the scene reports it is no longer active.
     */
    public static Entity activeScene;
    public static boolean enabled;
    static InputHandler inputProcessor;
    static ControllerManager controllerListener;

    /**
     * A key enters pressedKeys on its down event and moves into heldKeys at the next update;
     * releaseKey removes it from both lists.
     */
    static List heldKeys;
    static List pressedKeys;

    /**
     * Current and previous mouse snapshots; every mouse method first moves current into previous,
     * so previous describes the state before the latest mouse change.
     */
    static TouchState mouseState;
    static TouchState previousMouseState;

    /**
     * Live controller states and, per controller, a snapshot taken just before its latest button
     * or axis change, both indexed by controller id; they stay null on Android, which update
     * checks for.
     */
    static List controllers;
    static List controllerStates;

    /**
     * Last accelerometer reading, compared with each new reading to decide whether to fire an
     * event.
     */
    static float accelerometerX;
    static float accelerometerY;
    static float accelerometerZ;



    /**
     * Installs the input handler with libGDX and resets all state; on every platform except
     * Android it also registers the controller listener, logs how many controllers are present and
     * connects them through ControllerManager.
     */
    public static void initialize() {
        activeScene = null;
        enabled = false;
        inputProcessor = new InputHandler();
        Gdx.input.setInputProcessor(inputProcessor);
        heldKeys = new ArrayList();
        pressedKeys = new ArrayList();
        mouseState = new TouchState(Point.obtain(0.0F, 0.0F), Point.obtain(0.0F, 0.0F), 0.0F, false, false, false);
        previousMouseState = new TouchState(Point.obtain(0.0F, 0.0F), Point.obtain(0.0F, 0.0F), 0.0F, false, false, false);
        if (Core.platform != Platform.ANDROID) {
            controllers = new ArrayList();
            controllerStates = new ArrayList();
            Controllers.addListener(controllerListener = new ControllerManager());
            int count = ControllerManager.getControllerCount();
            String plural = "";
            // Only a count of exactly one reads as singular, so a count of 0 logs "0 controllers
            // detected.".
            if (count != 1) {
                plural = "s";
            }

            Log.print(count + " controller" + plural + " detected.");
            ControllerManager.connectExisting();
        }

    }

    // Converts screen coordinates into world coordinates as seen through the given camera.
    public static Point toWorldPosition(float x, float y, CameraGroup camera) {
        // Pixels per world unit at zoom 1: the display width divided by the main layer's view
        // width.
        float scaleFactor = Display.getWidth() / Core.mainLayer.getViewWidth();
        // The screen point is measured from the screen centre, converted to world units, scaled by
        // zoom and offset by the camera; for example, a 1920-wide display over a 960-wide view
        // gives scale 2, so with zoom 1 and camera x 100, screen x 1060 maps to (1060 - 960) / 2 +
        // 100 = 150.
        float x2 = camera.camera.getZoom() * (x - Display.getWidth() / 2.0F) / scaleFactor + camera.camera.getX();
        float y2 = camera.camera.getZoom() * (y - Display.getHeight() / 2.0F) / scaleFactor + camera.camera.getY();
        return Point.obtain(x2, y2);
    }

    /**
     * key_down fires immediately, but the first key_hold arrives only on the second update after
     * the press, because update sends holds before it promotes pressed keys.
     */
    public static void pressKey(String key) {
        Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_down"));
        pressedKeys.add(key);
    }

    /**
     * key_up fires before the key is removed from both lists, and after the removal update stops
     * sending hold events for it.
     */
    public static void releaseKey(String key) {
        Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_up"));
        pressedKeys.remove(key);
        heldKeys.remove(key);
    }

    private static boolean isKeyPressed(String key) {
        return !pressedKeys.contains(key) && !heldKeys.contains(key) ? false : true;
    }

    private static boolean isHeld(String key) {
        return heldKeys.contains(key);
    }

    private static void resendMousePosition() {
        int x = (int) mouseState.screenPosition.getX();
        int y = (int) mouseState.screenPosition.getY();
        moveMouse(x, y);
    }

    public static TouchState getMouseState() {
        return mouseState.copy();
    }

    public static TouchState getPreviousMouseState() {
        return previousMouseState.copy();
    }

    /**
     * Builds a TouchState whose two points are the world and screen movement from previous to
     * current and whose scroll is the change in scroll; the button flags are the current ones, not
     * differences. For example, previous screen (10, 20) and current (15, 18) give a screen delta
     * of (5, -2).
     */
    public static TouchState getMouseDelta() {
        float dX = mouseState.worldPosition.getX() - previousMouseState.worldPosition.getX();
        float dY = mouseState.worldPosition.getY() - previousMouseState.worldPosition.getY();
        Point v = Point.obtain(dX, dY);
        dX = mouseState.screenPosition.getX() - previousMouseState.screenPosition.getX();
        dY = mouseState.screenPosition.getY() - previousMouseState.screenPosition.getY();
        Point pV = Point.obtain(dX, dY);
        float scrollDelta = mouseState.scroll - previousMouseState.scroll;
        TouchState ts = new TouchState(v, pV, scrollDelta, mouseState.leftDown, mouseState.middleDown, mouseState.rightDown);
        return ts;
    }

    /**
     * Unlike the other mouse methods, this one updates both existing TouchState objects in place
     * by copying fields across; the temporary world point is freed once its values have been
     * copied.
     */
    public static void moveMouse(int x, int y) {
        Point wPos = toWorldPosition(x, y, Core.mainLayer);
        previousMouseState.worldPosition.set(mouseState.worldPosition.getX(), mouseState.worldPosition.getY());
        previousMouseState.screenPosition.set(mouseState.screenPosition.getX(), mouseState.screenPosition.getY());
        previousMouseState.scroll = mouseState.scroll;
        previousMouseState.leftDown = mouseState.leftDown;
        previousMouseState.middleDown = mouseState.middleDown;
        previousMouseState.rightDown = mouseState.rightDown;
        mouseState.worldPosition.set(wPos.getX(), wPos.getY());
        mouseState.screenPosition.set(x, y);
        wPos.free();
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_move", mouseState.copy()));
    }

    /**
     * Scroll is cumulative: a step of 1 after a running total of 3 gives 4, while position and
     * buttons carry over unchanged.
     */
    public static void scrollMouse(int amount) {
        // The old current object becomes previous by reference, and a new object with fresh points
        // replaces current, so later changes to current do not alter previous.
        previousMouseState = mouseState;
        mouseState = new TouchState(Point.obtain(previousMouseState.worldPosition.getX(), previousMouseState.worldPosition.getY()), Point.obtain(previousMouseState.screenPosition.getX(), previousMouseState.screenPosition.getY()), previousMouseState.scroll + amount, previousMouseState.leftDown, previousMouseState.middleDown, previousMouseState.rightDown);
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_scroll", mouseState.copy()));
    }

    /**
     * Sets only the flag for 'l', 'm' or 'r' and keeps the others, so pressing right while left is
     * held leaves both true; any other character changes no flag but still fires
     * mouse_<char>_down.
     */
    public static void pressMouseButton(int x, int y, char button) {
        previousMouseState = mouseState;
        boolean left = previousMouseState.leftDown;
        boolean middle = previousMouseState.middleDown;
        boolean right = previousMouseState.rightDown;
        if (button == 'l') {
            left = true;
        } else if (button == 'm') {
            middle = true;
        } else if (button == 'r') {
            right = true;
        }

        mouseState = new TouchState(toWorldPosition(x, y, Core.mainLayer), Point.obtain(x, y), previousMouseState.scroll, left, middle, right);
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + button + "_down", mouseState.copy()));
    }

    /**
     * Updates only the position; scroll and all button flags carry over before mouse_drag fires.
     */
    public static void dragMouse(int x, int y) {
        previousMouseState = mouseState;
        mouseState = new TouchState(toWorldPosition(x, y, Core.mainLayer), Point.obtain(x, y), previousMouseState.scroll, previousMouseState.leftDown, previousMouseState.middleDown, previousMouseState.rightDown);
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_drag", mouseState.copy()));
    }

    /**
     * Mirrors pressMouseButton but clears the chosen flag and fires mouse_<char>_up, for example
     * mouse_l_up.
     */
    public static void releaseMouseButton(int x, int y, char input) {
        previousMouseState = mouseState;
        boolean left = previousMouseState.leftDown;
        boolean middle = previousMouseState.middleDown;
        boolean right = previousMouseState.rightDown;
        if (input == 'l') {
            left = false;
        } else if (input == 'm') {
            middle = false;
        } else if (input == 'r') {
            right = false;
        }

        mouseState = new TouchState(toWorldPosition(x, y, Core.mainLayer), Point.obtain(x, y), previousMouseState.scroll, left, middle, right);
        Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + input + "_up", mouseState.copy()));
    }

    private static ControllerState getController(int num) {
        return (ControllerState) controllers.get(num);
    }

    private static ControllerState getControllerState(int num) {
        return (ControllerState) controllerStates.get(num);
    }

    /**
     * Picks the type from substrings of the lowercased name, tested in the order ouya, xbox,
     * wireless, so a name containing both xbox and wireless becomes XBOX360. The id indexes
     * controllerTypes and also fetches the new entry from controllers for the connect event, so
     * ids are expected to match list positions.
     */
    public static void connectController(String name, int id) {
        Log.print("Controller connected. Name: " + name + ". ID: " + id);
        name = name.toLowerCase();
        ControllerType t = ControllerType.UNKNOWN;
        if (name.indexOf("ouya") != -1) {
            t = ControllerType.OUYA;
        } else if (name.indexOf("xbox") != -1) {
            t = ControllerType.XBOX360;
        } else if (name.indexOf("wireless") != -1) {
            t = ControllerType.PS4;
        }

        if (t == ControllerType.UNKNOWN) {
            Log.print("Warning: Controller type unknown.");
        }

        controllerListener.controllerTypes[id] = t;
        // Two separate ControllerState objects are created: the one in controllers is updated live
        // and the one in controllerStates holds snapshots.
        controllers.add(new ControllerState(t, id));
        controllerStates.add(new ControllerState(t, id));
        Event.post(null, EventType.CONTROLLER, "connect", controllers.get(id));
    }

    /**
     * The disconnect event carries the removed state and is posted only after the remaining
     * entries have been renumbered.
     */
    public static void disconnectController(int id) {
        ControllerState t = (ControllerState) controllers.get(id);
        // remove(int) removes by index and shifts every later controller down one place, so
        // their ids follow.
        controllers.remove(id);
        controllerStates.remove(id);
        // For example, removing id 1 out of three controllers makes the former id 2 become id 1.
        for (int i = id; i < controllers.size(); i++) {
            ((ControllerState) controllers.get(i)).id = i;
            ((ControllerState) controllerStates.get(i)).id = i;
        }
        Event.post(null, EventType.CONTROLLER, "disconnect", t);
    }

    /**
     * A copy of the live state is stored in controllerStates before the button changes, so that
     * list holds the state just before this press; the live object itself is posted with the
     * event.
     */
    public static void pressControllerButton(int id, String button) {
        ControllerState current = (ControllerState) controllers.get(id);
        controllerStates.set(id, current.copy());
        current.setButton(button, true);
        Event.post(null, EventType.CONTROLLER, button + "_down", current);
    }

    /**
     * Same snapshot-then-change order as pressControllerButton, but the button is set to false.
     */
    public static void releaseControllerButton(int id, String button) {
        ControllerState current = (ControllerState) controllers.get(id);
        controllerStates.set(id, current.copy());
        current.setButton(button, false);
        Event.post(null, EventType.CONTROLLER, button + "_up", current);
    }

    /**
     * Readings below 0.01 in magnitude snap to zero, so small noise leaves the stick centred. An
     * unrecognised axis name changes nothing after the snapshot is taken. No event is posted here;
     * update reports stick movement every frame.
     */
    public static void moveControllerAxis(int id, String axis, float value) {
        if (Math.abs(value) < 0.01F) {
            value = 0.0F;
        }

        ControllerState current = (ControllerState) controllers.get(id);
        controllerStates.set(id, current.copy());
        if (axis.equals("stick_l_x")) {
            current.leftStickX = value;
        } else if (axis.equals("stick_l_y")) {
            current.leftStickY = value;
        } else if (axis.equals("stick_r_x")) {
            current.rightStickX = value;
        } else if (axis.equals("stick_r_y")) {
            current.rightStickY = value;
        }

    }

    private static float getAccelerometerX() {
        return accelerometerX;
    }

    private static float getAccelerometerY() {
        return accelerometerY;
    }

    private static float getAccelerometerZ() {
        return accelerometerZ;
    }

    public static void update() {
        // Dropping an inactive scene here means activeScene refers only to an active scene after
        // update.
        if (activeScene != null && !activeScene.isActive()) {
            activeScene = null;
        }

        // Holds are sent before promotion, so a key pressed since the last update gets no hold
        // event on this pass.
        for (Object key : heldKeys) {
            Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_hold"));
        }

        // Keys pressed during the last frame count as held from now on.
        for (Object key : pressedKeys) {
            if (!heldKeys.contains(key)) {
                heldKeys.add(key);
            }
        }

        // Clearing after promotion leaves the list empty for the next frame's presses; the keys
        // stay in heldKeys until releaseKey removes them.
        pressedKeys.clear();
        if (controllers != null) {
            for (Object entry : controllers) {
                ControllerState cState = (ControllerState) entry;
                // Deadzone by controller type: 0.01 for OUYA, 0.3 for XBOX360 and 0 for every
                // other type.
                float requiredMovement = 0.0F;
                if (cState.type == ControllerType.OUYA) {
                    requiredMovement = 0.01F;
                } else if (cState.type == ControllerType.XBOX360) {
                    requiredMovement = 0.3F;
                    if (cState.l2Down || cState.r2Down) {
                        // Both triggers share axis 4; release whichever trigger has returned to rest.
                        float triggerAxis = ControllerManager.getController(cState.id).getAxis(4);
                        // l2 stays down only while the shared axis reads at least 0.8, and r2 only
                        // while it reads at most -0.8.
                        if (triggerAxis < 0.8F && cState.l2Down) {
                            releaseControllerButton(cState.id, "l2");
                        }

                        if (triggerAxis > -0.8F && cState.r2Down) {
                            releaseControllerButton(cState.id, "r2");
                        }
                    }
                }

                // Posts stick_l_move on every frame the left stick is off centre and either axis
                // reaches the deadzone; with the Xbox deadzone of 0.3, (0.2, 0.35) posts and (0.2,
                // 0.25) does not. The non-zero test stops a zero deadzone from firing for a
                // centred stick.
                if ((cState.leftStickX != 0.0F || cState.leftStickY != 0.0F) && (Math.abs(cState.leftStickX) >= requiredMovement || Math.abs(cState.leftStickY) >= requiredMovement)) {
                    Event.post(null, EventType.CONTROLLER, "stick_l_move", cState);
                }

                // Applies the same off-centre and deadzone test to the right stick and posts
                // stick_r_move.
                if (cState.rightStickX != 0.0F || cState.rightStickY != 0.0F) {
                    float rX = Math.abs(cState.rightStickX);
                    float rY = Math.abs(cState.rightStickY);
                    if (rX >= requiredMovement || rY >= requiredMovement) {
                        Event.post(null, EventType.CONTROLLER, "stick_r_move", cState);
                    }
                }
            }
        }

        // The accelerometer is read only while at least one motion listener is registered. The
        // comparison is exact, so a change on any axis fires a single accelerometer_change event
        // carrying all three values as [x, y, z].
        if (Event.motionListenerCount() != 0) {
            boolean accelChange = false;
            float x = Gdx.input.getAccelerometerX();
            float y = Gdx.input.getAccelerometerY();
            float z = Gdx.input.getAccelerometerZ();
            if (accelerometerX != x) {
                accelerometerX = x;
                accelChange = true;
            }

            if (accelerometerY != y) {
                accelerometerY = y;
                accelChange = true;
            }

            if (accelerometerZ != z) {
                accelerometerZ = z;
                accelChange = true;
            }

            if (accelChange) {
                Event.dispatch(new Event(null, EventType.MOTION, "accelerometer_change", new float[]{accelerometerX, accelerometerY, accelerometerZ}));
            }
        }

    }
}
