package com.dranotec.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//------------------------------------------------------------------------------
/**
 * Handles collisions between different types of Objects. The way this class
 * works is that there are several main types, defined by name, such as "player"
 * or "enemy" or "wall" and so forth. Each type has its own individual collision
 * bounding box. For example, a player might have a circular collision box,
 * while an enemy has a box composed of several lines. This class checks for
 * collisions with each type against the other according to a predefined list
 * of pairs, using more specific collision detection where required.
 * 
 */
//------------------------------------------------------------------------------

public final class CollisionSystem
{
  //----------------------------------------------------------------------------
  // Member data
  //----------------------------------------------------------------------------

  // Objects

  /** The entity type objects. */
  private static HashMap collisionTypes;

  /** The names of each type in a collision pair. */
  private static ArrayList pairTypeNames;

  /** The responses for each type in a collision pair. */
  private static ArrayList pairResponses;

  /** A list of Constraint objects. */
  private static ArrayList typeObjects;

  // Debugging

  /** Indicates if debugging is enabled. */
  private static boolean debugEnabled;

  /** The number of collision checks performed in the current frame. */
  private static int checkCount;

  /** The number of collision checks that resulted in a hit in the current frame. */
  private static int hitCount;

  //----------------------------------------------------------------------------
  // General management
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Initializes the collision checker.
   */
  //----------------------------------------------------------------------------

  public static void init()
  {
    // This must run before any other method. Calling it again drops every type, pair, object and
    // Constraint.
    CollisionSystem.collisionTypes = new HashMap();
    CollisionSystem.pairTypeNames  = new ArrayList();
    CollisionSystem.pairResponses  = new ArrayList();
    CollisionSystem.typeObjects = new ArrayList();
    CollisionSystem.hitCount = 0;
    CollisionSystem.checkCount = 0;
  }

  //----------------------------------------------------------------------------
  // Collision type and collision type-pair management
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Registers a type in the collision database.
   *
   * @param   name   The name of the collision type.
   */
  //----------------------------------------------------------------------------

  private static void registerType(String name)
  {
    // A repeated name is logged, and the existing list with its objects is kept.
    if (CollisionSystem.collisionTypes.containsKey(name))
    {
      Log.log(
        LogLevel.MINOR,
        "Collision type " + name + " is already registered."
      );
      return;
    }

    // Add the type.
    Log.log(
      LogLevel.VERBOSE,
      "Registered collision type: " + name
    );
    // Each type maps to its own list of registered entities.
    CollisionSystem.collisionTypes.put(name, new ArrayList());
  }

  //----------------------------------------------------------------------------
  /**
   * Adds a pair of types to the collision database.
   *
   * @param   nameA  The name of the first object's collision type.
   * @param   nameB  The name of the second object's collision type.
   * @param   responseA  The first object's actual response for collision.
   * @param   responseB  The second object's actual response for collision.
   */
  //----------------------------------------------------------------------------

  private static void addPair(
    String nameA, String nameB,
    CollisionResponse responseA, CollisionResponse responseB
  )
  {
    // Both names are checked before anything is added, so pairTypeNames and pairResponses always
    // grow together. Entries i and i + 1 form one pair in both lists. The same pair may be added
    // twice and is then checked twice.
    if (!CollisionSystem.collisionTypes.containsKey(nameA))
    {
      Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " + nameA);
      return;
    }
    if (!CollisionSystem.collisionTypes.containsKey(nameB))
    {
      Log.log(LogLevel.MAJOR, "Warning: Unknown collison type " + nameB);
      return;
    }
    CollisionSystem.pairTypeNames.add(nameA);
    CollisionSystem.pairTypeNames.add(nameB);
    CollisionSystem.pairResponses.add(responseA);
    CollisionSystem.pairResponses.add(responseB);
  }

  //----------------------------------------------------------------------------
  /**
   * Adds an object to the collision database.
   *
   * @param   type  The collision type to register the object under.
   * @param   e     The object to add.
   */
  //----------------------------------------------------------------------------

  private static void addObject(String type, Entity e)
  {
    if (!CollisionSystem.collisionTypes.containsKey(type))
    {
      Log.log(LogLevel.MAJOR, "Warning: Unknown collision type " + type);
      return;
    }
    // This local list is the type's entity list, not the Constraint list of the same name.
    ArrayList typeObjects = (ArrayList)(CollisionSystem.collisionTypes.get(type));
    // An entity already in this type is not added again, though it may also be registered under
    // other types.
    if (!typeObjects.contains(e))
    {
      Log.log(LogLevel.VERBOSE, "Registered " + e.name + " for collision.");
      e.registered = true;
      typeObjects.add(e);
    }
    else
    {
      Log.log(
        LogLevel.MINOR,
        "Warning: Object " + e.name + " is already registered for collision."
      );
    }
  }

  //----------------------------------------------------------------------------
  /**
   * Removes an object from the collision database.
   *
   * @param   e  The object to remove.
   */
  //----------------------------------------------------------------------------

  public static void removeObject(Entity e)
  {
    if (CollisionSystem.collisionTypes == null) return;
    Log.log(LogLevel.VERBOSE, "Deregistered " + e.name + " for collision.");
    // The entity is removed from every type list. Removing one that was never added leaves the
    // lists unchanged.
    e.registered = false;
    for (Iterator iter = CollisionSystem.collisionTypes.values().iterator() ;
         iter.hasNext() ; )
    {
      ArrayList collisionObjects = (ArrayList)(iter.next());
      collisionObjects.remove(e);
    }
  }

  //----------------------------------------------------------------------------
  /**
   * Adds a code-defined "object" to the collision database.
   *
   * @param   u  The object to add for collision.
   */
  //----------------------------------------------------------------------------

  private static void addUpdatable(Constraint u)
  {
    // Constraints are updated with a dt of 0 at the start of every checkCollisions() call.
    CollisionSystem.typeObjects.add(u);
  }

  //----------------------------------------------------------------------------
  /**
   * Removes a code-defined "object" from the collision database.
   *
   * @param   u  The object to remove for collision.
   */
  //----------------------------------------------------------------------------

  private static void removeUpdatable(Constraint u)
  {
    CollisionSystem.typeObjects.remove(u);
  }

  //----------------------------------------------------------------------------
  // Collision checking algorithm
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Loops through the entire list of registered collision objects,
   * checking for collisions between their collision bounding boxes.
   */
  //----------------------------------------------------------------------------

  public static void checkCollisions()
  {
    // Nothing is registered before init().
    if (CollisionSystem.typeObjects == null) return;
    // Update the code-defined objects.
    for (int j = 0 ; j < CollisionSystem.typeObjects.size() ; j++)
    {
      // Constraints run before any pair is checked, so the checks see the positions they set.
      Constraint u = (Constraint)(CollisionSystem.typeObjects.get(j));
      u.update(0);
    }

    // Check for collisions between the objects.
    CollisionSystem.checkCount = 0;
    CollisionSystem.hitCount = 0;
    for (int i = 0 ; i < CollisionSystem.pairTypeNames.size() ; i += 2)
    {
      String nameA = (String)(CollisionSystem.pairTypeNames.get(i));
      String nameB = (String)(CollisionSystem.pairTypeNames.get(i + 1));
      ArrayList collisionObjectsA = (ArrayList)(CollisionSystem.collisionTypes.get(nameA));
      ArrayList collisionObjectsB = (ArrayList)(CollisionSystem.collisionTypes.get(nameB));
      CollisionResponse responseA =  (CollisionResponse)(CollisionSystem.pairResponses.get(i));
      CollisionResponse responseB =  (CollisionResponse)(CollisionSystem.pairResponses.get(i + 1));

      // Check adjacent pairs of object types.
      for (int j = 0 ; j < collisionObjectsA.size() ; j++)
      {
        // Disabled entities are skipped, and so are hidden ones unless alwaysCollide is set.
        Entity objectA = (Entity)(collisionObjectsA.get(j));
        if (!objectA.collisionEnabled ||
            (!objectA.alwaysCollide && !objectA.isVisible()))
        {
          continue;
        }

        // Base check on the actual collision bounding box component.
        BoundingEntity box1 = (BoundingEntity)(objectA.getComponent(nameA + "_cbb"));
        if (box1 == null)
        {
          Log.log(
            LogLevel.MAJOR,
            "Object doesn't have expected collision bounding box: " +
            objectA.getName() + " (expected " + nameA + "_cbb)"
          );
          continue;
        }
        if (!box1.isActive()) continue;
        // When a pair names the same type twice, each two objects are visited as (A, B) and again
        // as (B, A). An object is never checked against itself.
        for (int k = 0 ; k < collisionObjectsB.size() ; k++)
        {
          Entity objectB = (Entity)(collisionObjectsB.get(k));
          if ((objectA == objectB) ||
              (!objectB.collisionEnabled) ||
              (!objectB.alwaysCollide && !objectB.isVisible()))
          {
            continue;
          }

          // Look up the second object's collision bounding box.
          BoundingEntity box2 = (BoundingEntity)(objectB.getComponent(nameB + "_cbb"));
          if (box2 == null)
          {
            Log.log(
              LogLevel.MAJOR,
              "Object doesn't have expected collision bounding box: " +
              objectB.getName() + " (expected " + nameB + "_cbb)"
            );
            continue;
          }
          if (!box2.isActive()) continue;
  
          // Check for actual collision.
          CollisionSystem.checkCount++;
          // checkCount counts the pairs that reach resolveCollision(); hitCount counts only those
          // that collide.
          if (CollisionSystem.resolveCollision(box1, box2, responseA, responseB))
          {
            CollisionSystem.hitCount++;
          }
        }
      }
    }
  }

  //----------------------------------------------------------------------------
  /**
   * Performs collision detection and resolution between two bounding boxes.
   *
   * @param   box1        The first BoundingEntity.
   * @param   box2        The second BoundingEntity.
   * @param   response1   How the first object should respond to the collision.
   * @param   response2   How the second object should respond to the collision.
   *
   * @return  True if the boxes collide, false otherwise.
   */
  //----------------------------------------------------------------------------

  public static boolean resolveCollision(
    BoundingEntity box1, BoundingEntity box2,
    CollisionResponse response1, CollisionResponse response2
  )
  {
    Shape shape1 = box1.shape;
    Shape shape2 = box2.shape;

    // Only two polygons are handled. Any other shape combination prints a message and never
    // collides.
    if ((shape1 instanceof Polygon) &&
        (shape2 instanceof Polygon))
    {
      // Separating axis test between the two polygons.
      Polygon poly1 = (Polygon)shape1;
      Polygon poly2 = (Polygon)shape2;

      ArrayList overlapVectors = poly1.findOverlaps(poly2);
      // No overlapping axis means the polygons are apart.
      if (overlapVectors.size() == 0) return false;

      // There is collision somewhere. The program will attempt to figure out
      // exactly where it is, and extracts a sliding vector from it which will
      // be given to the two objects in order to prevent them from passing
      // through one another.
      ArrayList slideVectors = new ArrayList();

      // Figure out the displacement/restoration vector with the smallest
      // overlap.
      int vectorIndex = -1;
      // Overlaps of 999999 or more can never be chosen. If every axis is invalid or that large,
      // vectorIndex stays -1 and no collision is reported.
      float currentMinimum = 999999.0f;
      for (int i = 0 ; i < overlapVectors.size() ; i++)
      {
        // Every vector is copied, invalid ones included, so slideVectors keeps the same indices as
        // overlapVectors.
        Direction slideVector = ((Direction)(overlapVectors.get(i))).copy();
        slideVectors.add(slideVector);
        if (!((Direction)(overlapVectors.get(i))).valid)
        {
          continue;
        }

        // Find projections of each shape onto the current vector.
        float[] values1 = poly1.project(slideVector);
        float[] values2 = poly2.project(slideVector);
        float overlap = 0;

        // Re-align shapes for projection-based collision detection.
        if (values1[0] < values2[0])
        {
          // values hold [min, max] along the axis. For example, poly1 at [0, 5] and poly2 at [3,
          // 8] give 3 - 5 = -2; the absolute length is what gets compared.
          overlap = values2[0] - values1[1];
        }
        else
        {
          // Here the first shape lies further along the axis, so it must move forward: a
          // positive length.
          overlap = values2[1] - values1[0];
        }
        slideVector.setLength(overlap);

        // Get smallest possible displacement needed to resolve collision.
        float newValue = Math.abs(slideVector.length());
        if (newValue < currentMinimum)
        {
          vectorIndex = i;
          currentMinimum = newValue;
        }
      }
      if (vectorIndex == -1)
      {
        System.err.println("No valid penetration vector!");
        return false;
      }
      if (vectorIndex >= slideVectors.size())
      {
        System.err.println(
          "Something weird happened. Index = " + vectorIndex +
          ", size = " + slideVectors.size()
        );
        return false;
      }
      Direction slideVector = (Direction)(slideVectors.get(vectorIndex));

      // See what needs to be done with the two objects that have collided.
      Entity one = (Entity)(box1.owner);
      Entity two = (Entity)(box2.owner);

      // Resolve collision using the given vector.
      Direction impactVector1 = slideVector.copy();
      // Both impact vectors are copied before slideVector is negated below, so each event carries
      // the original direction or its exact opposite.
      Direction impactVector2 = slideVector.copy();
      impactVector2.negate();
      // RESOLVE on one side moves only that object, and RESOLVE on both moves each by the full
      // vector in opposite directions. Any other combination moves nothing, but the events below
      // are still sent.
      if ((response1 == CollisionResponse.RESOLVE) && (response2 == CollisionResponse.NONE))
      {
        CollisionSystem.applyOffset(one, slideVector);
      }
      else if ((response1 == CollisionResponse.NONE) && (response2 == CollisionResponse.RESOLVE))
      {
        slideVector.negate();
        CollisionSystem.applyOffset(two, slideVector);
      }
      else if ((response1 == CollisionResponse.RESOLVE) && (response2 == CollisionResponse.RESOLVE))
      {
        CollisionSystem.applyOffset(one, slideVector);
        slideVector.negate();

        // The other object is moved the opposite way.
        CollisionSystem.applyOffset(two, slideVector);
      }

      // Send collision events to both objects.
      Event event;
      // Each object gets an event whose source is the other object and whose message is its own
      // box name plus "_collision". Unless its handler stops the event, the event is also
      // dispatched globally.
      event = new Event(two, EventType.GAME, box1.name + "_collision", impactVector1);
      one.handleEvent(event);
      if (!event.isStopped())
      {
        Event.dispatch(event);
      }
      event = new Event(one, EventType.GAME, box2.name + "_collision", impactVector2);
      two.handleEvent(event);
      if (!event.isStopped())
      {
        Event.dispatch(event);
      }

      return true;
    }
    else
    {
      System.err.println(
        "Unsupported collision bounding box shape (for now)"
      );
    }

    return false;
  }

  //----------------------------------------------------------------------------
  /**
   * Applies a slide vector to the specified object by offsetting its position
   * by the given amount.
   *
   * @param  e   The Entity to apply the offset to.
   * @param  d   The Direction to apply as the offset.
   */
  //----------------------------------------------------------------------------

  public static void applyOffset(Entity e, Direction d)
  {
    // The entity's position moves by the vector's x and y.
    e.camera.translate(d.getX(), d.getY());
  }

} // End class CollisionSystem

// EOF
