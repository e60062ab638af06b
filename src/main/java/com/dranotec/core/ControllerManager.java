package com.dranotec.core;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;

/** STUB */
public final class ControllerManager extends ControllerAdapter {
    public ControllerType[] controllerTypes = new ControllerType[8];
    public static int getControllerCount() { return 0; }
    public static void connectExisting() {}
    public static Controller getController(int i) { return null; }
}
