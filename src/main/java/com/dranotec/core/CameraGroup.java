package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//------------------------------------------------------------------------------
/**
 * A type that contains other Objects and acts as if it were a camera.
 * 
 */
//------------------------------------------------------------------------------
public final class CameraGroup extends Entity
{
  //----------------------------------------------------------------------------
  // Member data
  //----------------------------------------------------------------------------

  /** Child entities whose average position the camera follows. */
  private List children;

  private boolean cameraEnabled;

  private float lastX;

  private float lastY;

  private boolean autoZoom;

  /** The cached view matrix. */
  private Matrix4 viewMatrix;

  /** Frame the matrix was cached for. */
  private int cachedFrame;

  private Matrix4 baseMatrix;

  /** The viewport for this group. */
  public Camera2 viewport;

  //----------------------------------------------------------------------------
  /**
   * Creates a new Camera object.
   *
   * @param  name    The Camera's name.
   * @param  width   The camera's width.
   * @param  height  The camera's height.
   */
  //----------------------------------------------------------------------------

  public CameraGroup(String name, float width, float height)
  {
    super(name);

    // Set up immediate properties.
    setSize(width, height);
    camera.animateFromCurrent(0.0f, 0.0f, 1.0f, 0, Easing.CONSTANT);

    cameraEnabled = false;

    // Children
    children = new ArrayList();

    viewMatrix = new Matrix4();
    viewMatrix.idt();
    // -1 cannot equal a non-negative frame count, so the first getMatrix() call builds the matrix.
    cachedFrame = -1;   // Recalculate cached frame, because we're new.

    baseMatrix = new Matrix4();
    baseMatrix.idt();

    // Create the viewport for this camera.
    viewport = new Camera2();
  }

  //----------------------------------------------------------------------------
  /**
   * Resets this Camera's viewport.
   */
  //----------------------------------------------------------------------------

  public final void resetViewport()
  {
    // A fresh Camera2 is created and given a copy of the current view matrix.
    viewport = new Camera2();
    viewport.projection.matrix = getMatrix();
    viewport.apply();
  }

  //----------------------------------------------------------------------------
  /**
   * (Re)calculates the dimensions of the Entity's bounding rectangle box
   * for use in rough collision.
   */
  //----------------------------------------------------------------------------

  public final void updateBounds()
  {
    // Y is flipped here, as in getMatrix(). For example, x 100, y 50, zoom 2 and size 200 x 100
    // give w2 200, h2 100, left -100, right 300, bottom -150 and top 50.
    boundsDirty = true;
    float x = camera.getX();
    float y = camera.getY();
    float zoom = camera.getZoom();
    boundsWidth = computeWidth();
    boundsHeight = computeHeight();
    float w2 = boundsWidth * zoom * 0.5f;
    float h2 = boundsHeight * zoom * 0.5f;
    left = x - w2;
    right = x + w2;
    bottom = -y - h2;
    top = -y + h2;
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the left-side boundary of this Camera, according to its size and
   * zoom.
   *
   * @return  The left-side boundary of the Camera.
   */
  //----------------------------------------------------------------------------

  public final float getLeft()
  {
    // Calculate boundaries, using scale from zoom.
    return camera.getX() - (getWidth() * camera.getZoom()) / 2;
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the right-side boundary of this Camera, according to its size and
   * zoom.
   *
   * @return  The right-side boundary of the Camera.
   */
  //----------------------------------------------------------------------------

  public final float getRight()
  {
    // For example, x 100, width 200 and zoom 2 give a half-width of 200 and a right edge of 300. A
    // zoom above 1 shows more of the world.
    return camera.getX() + (getWidth() * camera.getZoom()) / 2;
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the bottom boundary of this Camera, according to its size and zoom.
   *
   * @return  The bottom boundary of the Camera.
   */
  //----------------------------------------------------------------------------

  public final float getBottom()
  {
    // This uses the camera y as is, without the flip applied in updateBounds().
    return camera.getY() - (getHeight() * camera.getZoom()) / 2;
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the top boundary of this Camera, according to its size and zoom.
   *
   * @return  The top boundary of the Camera.
   */
  //----------------------------------------------------------------------------

  public final float getTop()
  {
    return camera.getY() + (getHeight() * camera.getZoom()) / 2;
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the width of the Camera at its current zoom.
   *
   * @return  The Camera's scaled width.
   */
  //----------------------------------------------------------------------------

  private float getScaledWidth()
  {
    return (getWidth() * camera.getZoom());
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the height of the Camera at its current zoom.
   *
   * @return  The Camera's scaled height.
   */
  //----------------------------------------------------------------------------

  private float getScaledHeight()
  {
    return (getHeight() * camera.getZoom());
  }

  //----------------------------------------------------------------------------
  // Children and coordinate transformations
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Adds a child Entity to this Camera.
   *
   * @param  entity  The Entity to add.
   */
  //----------------------------------------------------------------------------

  private void addChild(Entity entity)
  {
    // The list allows duplicates, and a child added twice counts twice in the average that
    // update() computes.
    children.add(entity);
  }

  //----------------------------------------------------------------------------
  /**
   * Removes a child Entity from this Camera.
   *
   * @param  entity  The Entity to remove.
   */
  //----------------------------------------------------------------------------

  private void removeChild(Entity entity)
  {
    // Only the first occurrence of the entity is removed.
    children.remove(entity);
  }

  //----------------------------------------------------------------------------
  /**
   * Performs any necessary transformations on a point to convert from this
   * CameraGroup to its parent's localized coordinates.
   *
   * @param  p  The point to transform.
   *
   * @return  The point, transformed as necessary.
   */
  //----------------------------------------------------------------------------

  private Point transformPoint(Point p)
  {
    // This expects a non-zero zoom, since the steps below divide by it.
    float x = p.getX();
    float y = p.getY();

    // Convert to screen co-ordinates according to the CameraGroup's
    // zoom and position.
    Point result = Point.of(
      x / camera.getZoom(),
      y / camera.getZoom()
    );

    // Rotate objects around the Camera's center of rotation.
    if (rotation.getAngle() != 0)
    {
      result.rotateAround(camera, -rotation.getAngle());
    }
    result.animateTo(
      -camera.getX() / camera.getZoom() + getWidth() / 2,
      -camera.getY() / camera.getZoom() + getHeight() / 2,
      0, 0, Easing.CONSTANT
    );

    // Convert from window-relative size into absolute screen co-ordinates.
    result.animateFromCurrent(
      result.getX() * Display.getWidth(),
      result.getY() * Display.getHeight() + 0.0f,
      0, 0, Easing.CONSTANT
    );
    return result;
  }

  //----------------------------------------------------------------------------
  /**
   * Performs any necessary transformations on a scalar rotation to convert from
   * this CameraGroup to its parent's localized coordinates.
   *
   * @param  r  The scalar to transform.
   *
   * @return  The scalar, transformed as necessary.
   */
  //----------------------------------------------------------------------------

  private Rotation transformScalar(Rotation r)
  {
    // Angles add, so a child at 0.5 in a group rotated by 0.25 comes out at 0.75.
    return Rotation.obtain(
      r.getAngle() + rotation.getAngle()
    );
  }

  //----------------------------------------------------------------------------
  /**
   * Transforms a scalar by absolute screen co-ordinates into scalar co-ordinates
   * relative to its parent entity.
   *
   * @param  s  The scalar to transform.
   *
   * @return  The scalar, converted to relative co-ordinates.
   */
  //----------------------------------------------------------------------------

  private Scale transformSize(Scale s)
  {
    // For example, scale 0.5, zoom 2 and a display width of 800 give 0.25 * 800 = 200.
    return Scale.obtain(
      (s.getScaleX() / camera.getZoom()) * Display.getWidth(),
      (s.getScaleY() / camera.getZoom()) * Display.getHeight()
    );
  }
  
  //----------------------------------------------------------------------------
  /**
   * Returns the transform matrix for this CameraGroup.
   *
   * @return  The CameraGroup's matrix.
   */
  //----------------------------------------------------------------------------

  public final Matrix4 getMatrix()
  {
    // The matrix is rebuilt at most once per frame count. Camera changes made after the first call
    // in a frame show only on the next frame.
    if (cachedFrame != Core.getFrameCount())
    {
      cachedFrame = Core.getFrameCount();
      viewMatrix.idt();
      // The Matrix4 calls post-multiply, so points are rotated first, then translated, then
      // scaled. A zoom of 2 scales by 0.5, and the z scale of 0 flattens depth. The angle is in
      // radians, and rotate() takes degrees.
      float zoom = 1 / camera.getZoom();
      viewMatrix.scale(zoom, zoom, 0);
      viewMatrix.translate(-camera.getX(), camera.getY(), 0);
      viewMatrix.rotate(
        0, 0, 1, rotation.getAngle() * 180 / (float)Math.PI
      );
    }

    // A copy is returned so callers that translate or rotate it, as CircleShape.draw() does, leave
    // the cached matrix intact.
    return new Matrix4(viewMatrix);
  }

  //----------------------------------------------------------------------------
  /**
   * Readies the viewport for this frame's drawing: the view matrix is refreshed and the
   * immediate-drawing transform is reset.
   */
  //----------------------------------------------------------------------------

  public final void prepare()
  {
    viewport.projection.matrix = getMatrix();
    viewport.renderer.matrix.idt();
    drawQueue = viewport;
  }

  /** The viewport this frame was drawn through; Core flushes it after the scene is drawn. */
  public Camera2 drawQueue;

  //----------------------------------------------------------------------------
  /**
   * Returns the width of the view in world units.
   *
   * @return  The view width.
   */
  //----------------------------------------------------------------------------

  public final float getViewWidth()
  {
    return getScaledWidth();
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the screen pixels per world unit.
   *
   * @return  The display width over the view width.
   */
  //----------------------------------------------------------------------------

  public final float getScale()
  {
    return Display.getWidth() / getViewWidth();
  }

  //----------------------------------------------------------------------------
  // Object update
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Updates the CameraGroup.
   *
   * @param  dt  The time elapsed since the last CameraGroup update, in seconds.
   */
  //----------------------------------------------------------------------------

  public final void update(float dt)
  {
    // Update position as necessary for children.
    if (children.size() > 0)
    {
      // The camera follows the mean of the children's positions; children at (0, 0) and (10, 4)
      // put it at (5, 2). With no children the position is left alone. It is set before
      // super.update() runs.
      float x = 0.0f;
      float y = 0.0f;
      for (Iterator iter = children.iterator() ; iter.hasNext() ; )
      {
        Entity entity = (Entity)iter.next();
        x += entity.camera.getX();
        y += entity.camera.getY();
      }
      x /= children.size();
      y /= children.size();
      camera.setPosition(x, y);
    }

    super.update(dt);
  }

} // End class CameraGroup

// EOF
