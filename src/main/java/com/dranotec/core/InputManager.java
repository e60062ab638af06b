/*
 * Turns platform input callbacks into engine events while keeping current and previous state for
 * the keyboard, mouse, gamepads and accelerometer, all in static fields of InputManager2.
 * initialize must run first, since it creates the key lists, the mouse states and, except on
 * Android, the gamepad lists and listener that the other methods read. The on* methods, pressKey
 * and releaseKey record each change as it arrives and dispatch or post an event carrying the
 * state. update then sends key hold events, promotes pressed keys to held, emits stick movement
 * past a per-type threshold and reports accelerometer changes.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controllers;

import java.util.ArrayList;
import java.util.List;

public final class InputManager {
  private static Entity stage;
  private static boolean inputActive;
  private static InputHandler inputHandler;
  private static ControllerManager gamepadListener;
  private static List inputProcessor;
  private static List controllerManager;
  private static TouchState keysHeld;
  private static TouchState keysPressed;
  private static List mouseCurrent;
  private static List mousePrevious;
  private static float accelerometerX;
  private static float accelerometerY;
  private static float accelerometerZ;
  private static Renderer renderer;
  
  public static void initialize() {
    InputManager2.activeScene = null;
    InputManager2.enabled = false;
    
    // Input processor setup.
    InputManager2.inputProcessor = new InputHandler();
    Gdx.input.setInputProcessor(InputManager2.inputProcessor);
    
    // Keyboard setup.
    InputManager2.heldKeys = new ArrayList();
    InputManager2.pressedKeys = new ArrayList();
    
    // Mouse setup.
    InputManager2.mouseState = new TouchState(Point.of(0f, 0f), Point.of(0f, 0f), 0f, false, false, false);
    InputManager2.previousMouseState = new TouchState(Point.of(0f, 0f), Point.of(0f, 0f), 0f, false, false, false);
    
    // Gamepad setup.
    if (Core.platform != Platform.ANDROID) {
      InputManager2.controllers = new ArrayList();
      InputManager2.controllerStates = new ArrayList();
      InputManager2.controllerListener = new ControllerManager();
      Controllers.addListener(InputManager2.controllerListener);
      
      int numControllers = ControllerManager.getCount();
      Log.log(numControllers + " controller" + (numControllers == 1 ? "" : "s") + " detected.");
      ControllerManager.logControllers();
    }
  }
  
  public static Point screenToWorld(float x, float y, CameraGroup screen) {
    float screenPxWidth = Display.getWidth();
    float layer0Scale = Core.mainLayer.getScale();
    // Worked example: an 800-pixel-wide display with main layer scale 2 gives screenGameWidth 400;
    // with zoom 400, x = 600 maps to (600 - 400) * 400 / 400 = 200 units right of the camera's x.
    // Both axes divide by this width-based value, so one unit is the same distance horizontally
    // and vertically.
    float screenGameWidth = screenPxWidth / layer0Scale;
    float zoom = screen.camera.getZoom();
    return Point.of(
      (x - screenPxWidth / 2) * zoom / screenGameWidth + screen.camera.getX()
      , (y - Display.getHeight() / 2.0f) * zoom / screenGameWidth + screen.camera.getY()
      );
  }
  
  /**
   * The event goes out before the list changes, so _down handlers do not yet find the key in
   * pressedKeys; pressing a key twice before update adds it twice.
   */
  public static void pressKey(String key) {
    // Dispatches a key-down event.
    Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_down"));
    // Adds the key onto the list of pressed keys, preserving order.
    InputManager2.pressedKeys.add(key);
  }
  
  /**
   * The _up event is sent while the key is still listed, so handlers still see it as down;
   * List.remove drops only the first occurrence, so a key added to pressedKeys twice stays listed
   * once.
   */
  public static void releaseKey(String key) {
    // Dispatches a key-up event.
    Event.dispatch(new Event(null, EventType.KEYBOARD, key + "_up"));
    // Removes the key from the pressed and held lists.
    InputManager2.pressedKeys.remove(key);
    InputManager2.heldKeys.remove(key);
  }
  
  /**
   * True for a key pressed since the last update or held from an earlier one.
   */
  private static boolean isKeyDown(String key) {
    if (!InputManager2.pressedKeys.contains(key) && !InputManager2.heldKeys.contains(key)) {
      return false;
    }
    return true;
  }
  
  /**
   * Only keys that have been through at least one update after being pressed count as held.
   */
  private static boolean isKeyHeld(String key) {
    return InputManager2.heldKeys.contains(key);
  }

  private static void recenterMouse() {
    // Warps the pointer to the recorded screen position, truncating the float coordinates to whole
    // pixels.
    InputManager2.moveMouse(
      (int)InputManager2.mouseState.screenPosition.getX(),
      (int)InputManager2.mouseState.screenPosition.getY()
      );
  }

  public static TouchState getMouse() {
    return InputManager2.mouseState.copy();
  }

  public static TouchState getPreviousMouse() {
    return InputManager2.previousMouseState.copy();
  }

  /**
   * Positions and scroll are current minus previous, for example screen (10, 5) then (14, 2) gives
   * (4, -3), while the button flags are the current ones, not changes.
   */
  public static TouchState getMouseDelta() {
    Point worldDelta = Point.of(
      InputManager2.mouseState.worldPosition.getX() - InputManager2.previousMouseState.worldPosition.getX(),
      InputManager2.mouseState.worldPosition.getY() - InputManager2.previousMouseState.worldPosition.getY()
      );
    Point screenDelta = Point.of(
      InputManager2.mouseState.screenPosition.getX() - InputManager2.previousMouseState.screenPosition.getX(),
      InputManager2.mouseState.screenPosition.getY() - InputManager2.previousMouseState.screenPosition.getY()
      );
    float scrollDelta = InputManager2.mouseState.scroll - InputManager2.previousMouseState.scroll;

    return new TouchState(
      worldDelta, screenDelta,
      scrollDelta,
      InputManager2.mouseState.leftDown,
      InputManager2.mouseState.middleDown,
      InputManager2.mouseState.rightDown
      );
  }
  
  public static void onMouseMove(int x, int y) {
    Point worldPosition = InputManager2.toWorldPosition(x, y, Core.mainLayer);
    // Preserve previous mouse state.
    TouchState workingCopy = InputManager2.mouseState;
    TouchState newPrevious = InputManager2.previousMouseState;
    newPrevious.worldPosition.set(
      workingCopy.worldPosition.getX(),
      workingCopy.worldPosition.getY()
      );
    newPrevious.screenPosition.set(
      workingCopy.screenPosition.getX(),
      workingCopy.screenPosition.getY()
      );
    newPrevious.scroll = workingCopy.scroll;
    newPrevious.leftDown = workingCopy.leftDown;
    newPrevious.middleDown = workingCopy.middleDown;
    newPrevious.rightDown = workingCopy.rightDown;
    InputManager2.previousMouseState = newPrevious;
    
    // Apply changes to current mouse state.
    InputManager2.mouseState.worldPosition.set(worldPosition.getX(), worldPosition.getY());
    // The coordinates are copied into the existing points, so worldPosition is not read again
    // after it is released below.
    InputManager2.mouseState.screenPosition.set(x, y);
    // Broadcast mouse event with current mouse state as payload.
    
    worldPosition.release();
    Event.dispatch(new Event(null, EventType.MOUSE, "mouse_move", InputManager2.mouseState.copy()));
  }
  
  /**
   * Position and buttons carry over unchanged; rotation is added to the running scroll total, so
   * scroll 3 with rotation -1 becomes 2.
   */
  public static void onMouseScroll(int rotation) {
    // Preserve previous mouse state.
    InputManager2.previousMouseState = InputManager2.mouseState;
    // Record new mouse state.
    InputManager2.mouseState = new TouchState(
      Point.of(InputManager2.previousMouseState.worldPosition.getX(), InputManager2.previousMouseState.worldPosition.getY()),
      Point.of(InputManager2.previousMouseState.screenPosition.getX(), InputManager2.previousMouseState.screenPosition.getY()),
      InputManager2.previousMouseState.scroll + rotation,
      InputManager2.previousMouseState.leftDown,
      InputManager2.previousMouseState.middleDown,
      InputManager2.previousMouseState.rightDown
      );
    // Dispatch event with updated mouse state as payload.
    Event.dispatch(new Event(null, EventType.MOUSE, "mouse_scroll", InputManager2.mouseState.copy()));
  }
  
  /**
   * Only the named button's flag turns on; the others keep their previous value, so holding left
   * and then pressing right leaves both set. A char other than l, m or r changes no flag but still
   * dispatches, for example mouse_x_down.
   */
  public static void onMouseDown(int x, int y, char button) {
    // Preserve previous mouse state.
    InputManager2.previousMouseState = InputManager2.mouseState;

    boolean left = InputManager2.previousMouseState.leftDown;
    boolean middle = InputManager2.previousMouseState.middleDown;
    boolean right = InputManager2.previousMouseState.rightDown;
    
    if (button == 'l') {
      left = true;
    } else if (button == 'm') {
      middle = true;
    } else if (button == 'r') {
      right = true;
    }
    
    // Record new mouse state.
    InputManager2.mouseState = new TouchState(
      InputManager2.toWorldPosition(x, y, Core.mainLayer),
      Point.of(x, y),
      InputManager2.previousMouseState.scroll,
      left, middle, right
      );
    
    // Dispatch event with updated mouse state as payload.
    Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + button + "_down", InputManager2.mouseState.copy()));
  }
  
  /**
   * Moves the recorded position while keeping scroll and every button flag from the previous
   * state.
   */
  public static void onMouseDrag(int x, int y) {
    // Preserve previous mouse state.
    InputManager2.previousMouseState = InputManager2.mouseState;
    
    // Record new mouse state.
    InputManager2.mouseState = new TouchState(
      InputManager2.toWorldPosition(x, y, Core.mainLayer),
      Point.of(x, y),
      InputManager2.previousMouseState.scroll,
      InputManager2.previousMouseState.leftDown,
      InputManager2.previousMouseState.middleDown,
      InputManager2.previousMouseState.rightDown
      );
    
    // Dispatch event with updated mouse state as payload.
    Event.dispatch(new Event(null, EventType.MOUSE, "mouse_drag", InputManager2.mouseState.copy()));
  }
  
  /**
   * Mirror of onMouseDown: only the named button's flag is cleared, and the event name is built
   * the same way, such as mouse_r_up.
   */
  public static void onMouseUp(int x, int y, char button) {
    // Preserve previous mouse state.
    InputManager2.previousMouseState = InputManager2.mouseState;
    
    boolean left = InputManager2.previousMouseState.leftDown;
    boolean middle = InputManager2.previousMouseState.middleDown;
    boolean right = InputManager2.previousMouseState.rightDown;
    
    if (button == 'l') {
      left = false;
    } else if (button == 'm') {
      middle = false;
    } else if (button == 'r') {
      right = false;
    }
    
    // Record new mouse state.
    InputManager2.mouseState = new TouchState(
      InputManager2.toWorldPosition(x, y, Core.mainLayer),
      Point.of(x, y),
      InputManager2.previousMouseState.scroll,
      left, middle, right
      );
    
    // Dispatch event with updated mouse state as payload.
    Event.dispatch(new Event(null, EventType.MOUSE, "mouse_" + button + "_up", InputManager2.mouseState.copy()));
  }
  
  private static ControllerState getController(int index) {
    return (ControllerState) InputManager2.controllers.get(index);
  }
  
  private static ControllerState getControllerState(int index) {
    return (ControllerState) InputManager2.controllerStates.get(index);
  }
  
  public static void onControllerConnected(String rawName, int index) {
    Log.log("Controller connected. Name: " + rawName + ". ID: " + index);
    // Matching runs on the lowercase name in the order ouya, xbox, wireless, so a name containing
    // both xbox and wireless becomes XBOX360.
    String name = rawName.toLowerCase();
    ControllerType type = ControllerType.UNKNOWN;
    if (name.indexOf("ouya") != -1) {
      type = ControllerType.OUYA;
    } else if (name.indexOf("xbox") != -1) {
      type = ControllerType.XBOX360;
    } else if (name.indexOf("wireless") != -1) {
      type = ControllerType.PS4;
    }
    if (type == ControllerType.UNKNOWN) {
      Log.log("Warning: Controller type unknown.");
    }
    InputManager2.controllerListener.types[index] = type;
    // The state is appended while the post below reads get(index), so this relies on index
    // equalling the number of controllers already connected; each list gets its own
    // ControllerState object.
    InputManager2.controllers.add(new ControllerState(type, index));
    InputManager2.controllerStates.add(new ControllerState(type, index));
    Event.post(null, EventType.CONTROLLER, "connect", InputManager2.controllers.get(index));
  }
  
  public static void onControllerDisconnected(int index) {
    ControllerState throwAway = (ControllerState) InputManager2.controllers.get(index);
    // Removing shifts every later controller down one position in both lists, so their ids
    // follow.
    InputManager2.controllers.remove(index);
    InputManager2.controllerStates.remove(index);
    for (int i = index; i < InputManager2.controllers.size(); i++) {
      ((ControllerState) InputManager2.controllers.get(i)).id = i;
      ((ControllerState) InputManager2.controllerStates.get(i)).id = i;
    }
    // The payload is the removed state, fetched before removal.
    Event.post(null, EventType.CONTROLLER, "disconnect", throwAway);
  }
  
  public static void onControllerButtonDown(int index, String button) {
    ControllerState thisState = (ControllerState) InputManager2.controllers.get(index);
    // controllerStates receives a snapshot taken before the change, so it holds the previous state
    // while controllers holds the live one, which is then changed and sent as the payload.
    InputManager2.controllerStates.set(index, thisState.copy());
    thisState.setButton(button, true);
    Event.post(null, EventType.CONTROLLER, button + "_down", thisState);
  }
  
  public static void onControllerButtonUp(int index, String button) {
    ControllerState thisState = (ControllerState) InputManager2.controllers.get(index);
    InputManager2.controllerStates.set(index, thisState.copy());
    thisState.setButton(button, false);
    Event.post(null, EventType.CONTROLLER, button + "_up", thisState);
  }
  
  public static void onControllerAxis(int index, String axis, float value) {
    // Readings under 0.01 in size snap to exactly zero, so 0.005 is stored as 0 and the stick
    // counts as centred in update.
    if (Math.abs(value) < 0.01f) {
      value = 0;
    }
    ControllerState thisState = (ControllerState) InputManager2.controllers.get(index);
    // No event is sent here; stick movement is reported from update. An unknown axis name still
    // replaces the previous-state snapshot.
    InputManager2.controllerStates.set(index, thisState.copy());
    if (axis.equals("stick_l_x")) {
      thisState.leftX = value;
    } else if (axis.equals("stick_l_y")) {
      thisState.leftY = value;
    } else if (axis.equals("stick_r_x")) {
      thisState.rightX = value;
    } else if (axis.equals("stick_r_y")) {
      thisState.rightY = value;
    }
  }
  
  private static float getAccelerometerX() {
    return InputManager2.accelerometerX;
  }
  
  private static float getAccelerometerY() {
    return InputManager2.accelerometerY;
    
  }
  private static float getAccelerometerZ() {
    return InputManager2.accelerometerZ;
  }
  
  public static void update() {
    // Drops the active scene once it reports itself inactive.
    if (InputManager2.activeScene != null && !InputManager2.activeScene.isActive()) {
      InputManager2.activeScene = null;
    }
    // Hold events go out before pressed keys are promoted, so a key pressed now gets its first
    // _hold on the next update, not this one.
    for (String currentKey : (List<String>) InputManager2.heldKeys) {
      Event.dispatch(new Event(null, EventType.KEYBOARD, currentKey + "_hold"));
    }
    // The contains check keeps heldKeys free of duplicates even when a key was pressed twice.
    for (String currentKey : (List<String>) InputManager2.pressedKeys) {
      if (!InputManager2.heldKeys.contains(currentKey)) {
        InputManager2.heldKeys.add(currentKey);
      }
    }
    InputManager2.pressedKeys.clear();
    if (InputManager2.controllers != null) {
      for (ControllerState current : (List<ControllerState>) InputManager2.controllers) {
        
        // Types other than OUYA and XBOX360 keep threshold 0, so any nonzero stick reading posts a
        // move.
        float threshold = 0;
        if (current.type == ControllerType.OUYA) {
          threshold = 0.01f;
        } else if (current.type == ControllerType.XBOX360) {
          threshold = 0.3f;
          if (current.l2Held || current.r2Held) {
            // Axis 4 is read live from the device for the triggers; l2 is released once the value
            // drops below 0.8 and r2 once it rises above -0.8, so z = 0.9 keeps a held l2 and
            // releases a held r2.
            float z = ControllerManager.getController(current.index).getAxis(4);
            if (z < 0.8f && current.l2Held) {
              InputManager2.releaseControllerButton(current.index, "l2");
            }
            if (z > -0.8f && current.r2Held) {
              InputManager2.releaseControllerButton(current.index, "r2");
            }
          }
        }
        if (current.leftX != 0 || current.leftY != 0) {
          // Either axis reaching the threshold is enough: on an XBOX360 pad, leftX 0.1 with leftY
          // 0.35 posts stick_l_move.
          if (Math.abs(current.leftX) >= threshold || Math.abs(current.leftY) >= threshold) {
            Event.post(null, EventType.CONTROLLER, "stick_l_move", current);
          }
        }
        if (current.rightX != 0 || current.rightY != 0) {
          if (Math.abs(current.rightX) >= threshold || Math.abs(current.rightY) >= threshold) {
            Event.post(null, EventType.CONTROLLER, "stick_r_move", current);
          }
        }
      }
    }
    // If we have motion listeners, check the accelerometer for changes.
    if (Event.motionListenerCount() != 0) {
      // The accelerometer is only polled while motion listeners exist, and values are compared
      // exactly, so any change at all sends one event carrying x, y and z.
      boolean diff = false;
      float x = Gdx.input.getAccelerometerX();
      float y = Gdx.input.getAccelerometerY();
      float z = Gdx.input.getAccelerometerZ();
      if (InputManager2.accelerometerX != x) {
        InputManager2.accelerometerX = x;
        diff = true;
      }
      if (InputManager2.accelerometerY != y) {
        InputManager2.accelerometerY = y;
        diff = true;
      }
      if (InputManager2.accelerometerZ != z) {
        InputManager2.accelerometerZ = z;
        diff = true;
      }
      if (diff) {
        Event.dispatch(new Event(null, EventType.MOTION, "accelerometer_change", new float[]{InputManager2.accelerometerX, InputManager2.accelerometerY, InputManager2.accelerometerZ}));
      }
    }
  }
}
