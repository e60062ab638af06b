package com.dranotec.core;

/**
 * The platform the engine runs on.
 */
public enum Platform {
    DESKTOP,
    ANDROID
}
