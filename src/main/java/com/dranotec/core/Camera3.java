package com.dranotec.core;

/**
 * A scene camera. Core applies it before each drawing pass and restores it afterwards; a scene
 * without one draws through its layers' cameras only.
 */
public final class Camera3 {
    public void apply() {
    }

    public void restore() {
    }
}
