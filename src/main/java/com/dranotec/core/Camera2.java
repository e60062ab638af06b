package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;

/**
 * The viewport of a CameraGroup. projection holds the group's view matrix; apply() puts it, under
 * the 1920x1080 screen projection, on the sprite batch and the shape renderer. renderer holds a
 * transform that Sprite.drawRegion calls between begin() and end() are drawn through; it is
 * reset to identity every frame by CameraGroup.prepare().
 */
public final class Camera2 {
    /** The drawing viewport open between begin() and end(), or null. */
    public static Camera2 active;

    private static final Matrix4 SCREEN = new Matrix4().setToOrtho2D(-960, -540, 1920, 1080);

    public Renderer projection = new Renderer();
    public Renderer renderer = new Renderer();
    private final Matrix4 combined = new Matrix4();

    /**
     * Makes the sprite batch and shape renderer draw through this viewport.
     */
    public void apply() {
        combined.set(SCREEN).mul(projection.matrix);
        if (Core.spriteBatch != null && !Core.spriteBatch.getProjectionMatrix().equals(combined)) {
            Core.spriteBatch.setProjectionMatrix(combined);
        }
        if (Core.shapeRenderer != null && !Core.shapeRenderer.getProjectionMatrix().equals(combined)) {
            Core.shapeRenderer.setProjectionMatrix(combined);
        }
    }

    public void begin() {
        active = this;
    }

    public void end() {
        if (active == this) active = null;
    }

    /**
     * Finishes the frame's drawing through this viewport.
     */
    public void flush() {
        end();
        Core.endDrawing();
    }
}
