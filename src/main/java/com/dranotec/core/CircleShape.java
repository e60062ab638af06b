package com.dranotec.core;

import com.badlogic.gdx.math.Matrix4;

//------------------------------------------------------------------------------
/**
 * A representation of a circle, centered around a point.
 * 
 */
//------------------------------------------------------------------------------
public final class CircleShape extends Shape
{
  //----------------------------------------------------------------------------
  // Member data
  //----------------------------------------------------------------------------

  /** The circle's radius. */
  private float radius;

  //----------------------------------------------------------------------------
  /**
   * Creates a new CircleShape object.
   *
   * @param  name    The CircleShape's name.
   * @param  radius  The radius for this CircleShape.
   */
  //----------------------------------------------------------------------------

  public CircleShape(String name, float radius)
  {
    super(name);
    // The radius goes through setRadius(), so a negative value becomes 0.
    setRadius(radius);
  }

  //----------------------------------------------------------------------------
  // Bounds control
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Gets the Circle's radius.
   *
   * @return  The Circle's radius.
   */
  //----------------------------------------------------------------------------

  private float getRadius()
  {
    return radius;
  }

  //----------------------------------------------------------------------------
  /**
   * Sets the Circle's radius.
   *
   * @param  radius  The Circle's radius.
   */
  //----------------------------------------------------------------------------

  private void setRadius(float radius)
  {
    // Radius cannot be below 0.
    if (radius < 0) radius = 0;
    // A radius of 0 makes containsPoint() always false.
    this.radius = radius;
  }

  //----------------------------------------------------------------------------
  // Object update
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Performs any updates on this component for this frame.
   *
   * @param  dt      The time since the last update, in seconds.
   * @param  paused  Indicates if the system is currently paused.
   */
  //----------------------------------------------------------------------------

  public final void onStep(float dt, boolean paused)
  {
  }

  //----------------------------------------------------------------------------
  /**
   * (Re)calculates the dimensions of the Entity's bounding rectangle box
   * for use in rough collision.
   */
  //----------------------------------------------------------------------------

  public final void updateBounds()
  {
    // Each axis scale is applied on its own, so the box fits an ellipse. For example, radius 10
    // and scale (2, 1) at (5, 5) give left -15, right 25, bottom -5 and top 15.
    boundsDirty = true;
    float[] position = camera.getPosition();
    float[] scale = getExtentScale();
    float x = position[0];
    float y = position[1];
    float sx = radius * scale[0];
    float sy = radius * scale[1];
    left = x - sx;
    right = x + sx;
    bottom = y - sy; 
    top = y + sy;
  }

  //----------------------------------------------------------------------------
  // Collision resolution
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Indicates if a CircleShape contains a given point.
   *
   * @param  x  The x co-ordinate of the point to check.
   * @param  y  The y co-ordinate of the point to check.
   *
   * @return  True if the point lies within the Circle's bounds, false
   *          otherwise.
   */
  //----------------------------------------------------------------------------

  public final boolean containsPoint(float x, float y)
  {
    // Can't contain a point if empty.
    if (radius == 0) return false;

    float[] position = camera.getPosition();
    float[] scale = getExtentScale();
    float cx = position[0];
    float cy = position[1];
    // The larger scale is used, treating the shape as a circle rather than an ellipse. The
    // comparison is strict, so a point exactly on the edge is outside.
    float maxScale = Math.max(scale[0], scale[1]);

    if (Geometry.distance(x, y, cx, cy) < (radius * maxScale))
    {
      return true;
    }
    else return false;
  }

  //----------------------------------------------------------------------------
  /**
   * Indicates if a CircleShape intersects a given line segment.
   *
   * @param  segment  The LineSegment to check.
   *
   * @return  True if the LineSegment collides with the CircleShape, false
   *          otherwise.
   */
  //----------------------------------------------------------------------------

  public final boolean intersectsSegment(LineSegment segment)
  {
    // Derive the points from the coordinates, using the actual
    // start and end points.
    float[] start = segment.start.toArray();
    float[] end = segment.end.toArray();

    float[] p = camera.getPosition();
    float[] scale = getExtentScale();
    float sx = scale[0];
    float sy = scale[1];
    float circleX = p[0];
    float circleY = p[1];

    // Get coordinates of vector v = (E-S) and u = (L-S).
    float vx = end[0] - start[0];
    float vy = end[1] - start[1];

    Direction vect = new Direction(vx, vy);
    // u runs from the segment start to the circle centre; its projection onto v gives the closest
    // point on the infinite line.
    Direction u = new Direction(circleX - start[0], circleY - start[1]);

    // Get vector u' from u onto v.
    Direction u2 = Direction.project(u, vect);
    float ux = start[0] + u2.getX();
    float uy = start[1] + u2.getY();

    // Length of u along the segment's direction.
    float pu = Geometry.dot(u, vect.normalized());
    // pu is u's length along the segment. Below 0 or beyond the segment length, the closest point
    // snaps to the nearer endpoint.
    if (pu < 0) // Check bounds.
    {
      ux = start[0];
      uy = start[1];
    }
    else if (pu > vect.length())
    {
      ux = end[0];
      uy = end[1];
    }

    // Scale radius values.
    float radius = sx;
    // This local radius is the larger world scale and shadows the field, which is read as
    // this.radius below.
    if (sy > sx) radius = sy;

    float distance = Geometry.distance(0, 0, circleX - ux, circleY - uy);
    // This test is inclusive, unlike containsPoint(). For example, a circle at (0, 0) with radius
    // 1 and a segment from (2, -1) to (2, 1) give the closest point (2, 0) at distance 2, so there
    // is no hit.
    if (distance <= (this.radius * radius)) return true;
    else return false;
  }

  //----------------------------------------------------------------------------
  // Disc drawing routines
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Draws this CircleShape to the screen.
   *
   * @param  cam  The camera to use to position the image.
   */
  //----------------------------------------------------------------------------

  public final void draw(CameraGroup cam)
  {
    if (!isVisible()) return;
    super.draw(cam);

    // The current drawing pass is ended before shape rendering starts, so the two never run at
    // once.
    Core.endDrawing();

    Core.beginShape(filled);

    float[] position = camera.getPosition();
    float angle = rotation.getWorldAngle();
    float[] scale = getExtentScale();
    float r, g, b, a;
    float[] components = color.toArray();
    r = components[0];
    g = components[1];
    b = components[2];
    a = components[3];
    Core.shapeRenderer.setColor(r, g, b, a);
    Matrix4 matrix;
    // When any camera part is ignored, the matrix is built from only the parts that are kept;
    // otherwise the group's full matrix is used.
    if (ignoreCameraZoom || ignoreCameraPosition || ignoreCameraRotation)
    {
      matrix = new Matrix4();
      matrix.idt();
      if (!ignoreCameraZoom)
      {
        matrix.scale(1.0f / cam.camera.getZoom(), 1.0f / cam.camera.getZoom(), 0);
      }
      if (!ignoreCameraPosition)
      {
        matrix.translate(-cam.camera.getX(), cam.camera.getY(), 0);
      }
      if (!ignoreCameraRotation)
      {
        matrix.rotate(
          0, 0, 1, cam.rotation.getAngle() * 180 / (float)Math.PI
        );
      }
    }
    else matrix = cam.getMatrix();
    // The calls post-multiply, so a vertex is shifted by offset, scaled, rotated and placed at the
    // position before the camera transform. Y and the angle are negated, as in the camera matrix,
    // and rotate() takes degrees.
    matrix.translate(position[0], -position[1], 0);
    matrix.rotate(
      0, 0, 1, -angle * 180 / (float)Math.PI
    );
    matrix.scale(scale[0], scale[1], 0);
    matrix.translate(offset.getX(), offset.getY(), 0);
    Core.shapeRenderer.setTransformMatrix(matrix);
    // The segment count grows with the drawn radius; radius 10 at scale 1 gives 14.
    int points = 4 + (int)
    Math.abs(((scale[0] + scale[1]) / 2) * radius);
    // Counts above 500 are capped to 500. A count below 4 only happens when a huge size reaches
    // Integer.MAX_VALUE and adding 4 wraps negative; that case also uses 500.
    if ((points > 500) || (points < 4)) points = 500;
    Core.shapeRenderer.circle(0, 0, radius, points);
  }

  //----------------------------------------------------------------------------
  // Packaging and unpacking
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Serializes this object.
   *
   * @param  dw  The DataWriter to use.
   */
  //----------------------------------------------------------------------------

  public final void serialize(DataWriter dw)
  {
    // The "Circle" tag must match the header checked by deserialize().
    dw.begin("Circle");
    dw.writeFloat("radius", radius);
    dw.writeKey("base");
    super.serialize(dw);
    dw.end();
  }

  //----------------------------------------------------------------------------
  /**
   * Deserializes a CircleShape object.
   *
   * @param  data  The data describing the CircleShape.
   *
   * @return  The deserialized CircleShape object.
   */
  //----------------------------------------------------------------------------

  public static CircleShape deserialize(String data)
  {
    DataReader dr = new DataReader(data);

    // Make sure the data is correct.
    if (!dr.readHeader().equals("<Circle>"))
    {
      // A mismatched header is reported as an ERROR event, but parsing still continues.
      ErrorReport error = ErrorReport.fromKey("data_cast_fail");
      error.addDetail(dr.readHeader() + " =/= <Circle>");
      Event.post(null, EventType.ERROR, "data_cast_fail", error);
    }

    // Data without a radius keeps the default 0.5 and the name "obj". Loaded radii still go
    // through setRadius().
    CircleShape o = new CircleShape("obj", 0.5f);

    // Read in each field.
    String field;
    while (dr.hasNext())
    {
      field = dr.readName();
      if (field.equals("radius"))
      {
        o.setRadius(dr.readFloat());
      }
      else if (field.equals("base"))
      {
        Entity.deserializeInto(dr.readName(), o);
      }
    }

    return o;
  }

  //----------------------------------------------------------------------------
  /**
   * Deserializes a CircleShape object into a new CircleShape.
   *
   * @param  data  The data describing the CircleShape.
   * @param  base  Unused; a new CircleShape is always created.
   *
   * @return  The deserialized CircleShape object.
   */
  //----------------------------------------------------------------------------

  private static CircleShape deserializeInto(
    String data, CircleShape base
  )
  {
    // A new shape is built the same way as in deserialize(); nothing is written into base.
    DataReader dr = new DataReader(data);

    // Make sure the data is correct.
    if (!dr.readHeader().equals("<Circle>"))
    {
      ErrorReport error = ErrorReport.fromKey("data_cast_fail");
      error.addDetail(dr.readHeader() + " =/= <Circle>");
      Event.post(null, EventType.ERROR, "data_cast_fail", error);
    }

    CircleShape o = new CircleShape("obj", 0.5f);

    // Read in each field.
    String field;
    while (dr.hasNext())
    {
      field = dr.readName();
      if (field.equals("radius"))
      {
        o.setRadius(dr.readFloat());
      }
      else if (field.equals("base"))
      {
        Entity.deserializeInto(dr.readName(), o);
      }
    }

    return o;
  }

  //----------------------------------------------------------------------------
  // Duplication
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Returns a duplicate copy of this CircleShape.
   *
   * @return  The copy.
   */
  //----------------------------------------------------------------------------

  public final Copyable copy()
  {
    // copy() keeps this shape's name, while copyInto(null) creates a base named "circle".
    CircleShape o = new CircleShape(name, radius);
    return copyInto(o);
  }

  //----------------------------------------------------------------------------
  /**
   * Copies this CircleShape into another CircleShape.
   *
   * @param  base  The CircleShape to copy the CircleShape into.
   *
   * @return  The copied CircleShape object.
   */
  //----------------------------------------------------------------------------

  public final Copyable copyInto(Copyable base)
  {
    if (base == null)
    {
      base = new CircleShape("circle", radius);
    }

    CircleShape o = (CircleShape)base;
    o.setRadius(radius);

    // The radius is set first, then super.copyInto() copies the base-class fields.
    super.copyInto(o);

    return o;
  }

  //----------------------------------------------------------------------------
  /**
   * Parses a CircleShape from its serialized data.
   *
   * @param  data  The string with the circle's data.
   *
   * @return  The parsed CircleShape.
   */
  //----------------------------------------------------------------------------

  private static Shape parseCircle(
    String data
  )
  {
    return deserialize(data);
  }

} // End class CircleShape

// EOF
