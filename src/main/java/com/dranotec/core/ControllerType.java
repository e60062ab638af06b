package com.dranotec.core;

/**
 * Known gamepad kinds, chosen from the pad's name.
 */
public enum ControllerType {
    UNKNOWN,
    OUYA,
    XBOX360,
    PS4
}
