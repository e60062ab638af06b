package com.dranotec.core;

/** STUB */
public final class ControllerState {
    public ControllerType type; public int id;
    public float leftStickX, leftStickY, rightStickX, rightStickY;
    public boolean l2Down, r2Down;
    public ControllerState(ControllerType t, int id) { type = t; this.id = id; }
    public void setButton(String n, boolean d) {}
    public ControllerState copy() { return new ControllerState(type, id); }
}
