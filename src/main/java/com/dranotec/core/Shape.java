package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;

/**
 * The base of the invisible helper shapes used for hit tests and collision (Polygon,
 * CircleShape). A shape is a unit shape around its entity position: Shape.create gives a 1x1
 * box or a circle of radius 0.5. Its extent in the world is the unit shape times the size
 * (each axis of size that is set, i.e. not 0) times the world scale, so callers size a shape
 * through either size or scale; see getExtentScale(). The offset moves the shape in unit-shape
 * coordinates (before the extent is applied).
 *
 * A shape held by a BoundingEntity follows the transform of the entity the component is
 * attached to. Shapes draw an outline only for debugging: while debugDraw is on and the shape
 * is visible.
 */
public abstract class Shape extends Entity {
    /** Shows visible shapes as outlines; off in normal play. */
    public static boolean debugDraw = false;

    /** Draws the debug shape filled rather than as an outline. */
    public boolean filled;

    /** The parts of the camera transform that the debug drawing leaves out. */
    public boolean ignoreCameraZoom, ignoreCameraPosition, ignoreCameraRotation;

    public Shape(String name) {
        super(name);
        typeName = "Shape";
    }

    /**
     * @return A unit shape of the given kind: BOX a centred 1x1 Polygon, CIRCLE a CircleShape of
     *         radius 0.5.
     */
    public static Shape create(ShapeType type) {
        if (type == ShapeType.CIRCLE) return new CircleShape("circle", 0.5f);
        return new Polygon("box");
    }

    /**
     * The shape's own per-frame step, run from onTick.
     *
     * @param dt The time since the last frame, in seconds.
     * @param paused Whether the shape's updates are suspended.
     */
    public abstract void onStep(float dt, boolean paused);

    @Override
    public void onTick(float dt) {
        onStep(dt, suspended || frozen);
    }

    /**
     * Recomputes left, right, top and bottom around the shape's world extent.
     */
    @Override
    public abstract void updateBounds();

    /**
     * @return Whether the point, in world coordinates, lies inside the shape.
     */
    public abstract boolean containsPoint(float x, float y);

    /**
     * @return Whether the segment (its start and end taken as world coordinates) touches the
     *         shape.
     */
    public abstract boolean intersectsSegment(LineSegment segment);

    public final boolean contains(float x, float y) {
        return containsPoint(x, y);
    }

    public final boolean intersects(LineSegment segment) {
        return intersectsSegment(segment);
    }

    /**
     * @return The factors that turn the unit shape into its world extent: the world scale times
     *         the size on each axis where the size is set. A new array each call.
     */
    public float[] getExtentScale() {
        // The shape of a BoundingEntity is not in its host's child list, so the host does not
        // clear the cached world scale when its own scale changes; recompute it here.
        scale.resetCache();
        float[] s = scale.getWorldScale();
        float w = size.getX() != 0 ? size.getX() : 1;
        float h = size.getY() != 0 ? size.getY() : 1;
        return new float[] { s[0] * w, s[1] * h };
    }

    /**
     * @return The world angle, recomputed (see getExtentScale).
     */
    protected float getExtentAngle() {
        rotation.resetCache();
        return rotation.getWorldAngle();
    }

    /**
     * A shape counts as visible only while debugDraw is on, so it is never drawn in normal play.
     */
    @Override
    public boolean isVisible() {
        return debugDraw && super.isVisible();
    }

    @Override
    public void draw(CameraGroup cam) {
        if (!isVisible()) return;
        super.draw(cam);
    }

    /**
     * @return The camera's view matrix without the parts the ignoreCamera flags leave out; world
     *         points are drawn through it at (x, -y).
     */
    protected Matrix4 getCameraMatrix(CameraGroup cam) {
        if (!ignoreCameraZoom && !ignoreCameraPosition && !ignoreCameraRotation) return cam.getMatrix();
        Matrix4 matrix = new Matrix4();
        if (!ignoreCameraZoom) matrix.scale(1.0f / cam.camera.getZoom(), 1.0f / cam.camera.getZoom(), 0);
        if (!ignoreCameraPosition) matrix.translate(-cam.camera.getX(), cam.camera.getY(), 0);
        if (!ignoreCameraRotation) matrix.rotate(0, 0, 1, cam.rotation.getAngle() * 180 / (float)Math.PI);
        return matrix;
    }

    @Override
    public Copyable copyInto(Copyable base) {
        Shape s = (Shape)super.copyInto(base);
        s.filled = filled;
        s.ignoreCameraZoom = ignoreCameraZoom;
        s.ignoreCameraPosition = ignoreCameraPosition;
        s.ignoreCameraRotation = ignoreCameraRotation;
        return s;
    }
}
