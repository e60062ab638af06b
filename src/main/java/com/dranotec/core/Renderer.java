package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;

/**
 * A matrix that drawing goes through.
 */
public final class Renderer {
    public Matrix4 matrix = new Matrix4();
}
