package com.dranotec.core;

//------------------------------------------------------------------------------
/**
 * A component type which listens for its parent object's visibility
 * changing and sends "became_visible" and "became_invisible" events when
 * this occurs.
 *
 */
//------------------------------------------------------------------------------
public final class VisibilityListener extends Entity2
{
  //----------------------------------------------------------------------------
  // Member data
  //----------------------------------------------------------------------------

  /** Indicates if the object was visible in the previous step. */
  private boolean wasVisible;

  private boolean pending;

  //----------------------------------------------------------------------------
  /**
   * Creates a new VisibilityListener object.
   */
  //----------------------------------------------------------------------------

  public VisibilityListener()
  {
    super("CVisibilityListener");
    // Starting as visible means an owner hidden at its first update gets "became_invisible", while
    // one visible from the start gets no "became_visible".
    wasVisible = true;
    pending = false;
  }

  //----------------------------------------------------------------------------
  // Object update
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Performs any updates on this component for this frame.
   *
   * @param  dt  The time since the last frame, in seconds.
   */
  //----------------------------------------------------------------------------

  public final void update(float dt)
  {
    super.update(dt);
    // The owner must be an Entity for this cast to succeed.
    boolean isVisible = ((Entity)owner).isVisible();
    Event event = null;

    if (!wasVisible && isVisible)
    {
      // Object just became visible.
      event = new Event(owner, EventType.GAME, "became_visible");
    }
    else if (wasVisible && !isVisible)
    {
      // Object just became invisible.
      event = new Event(owner, EventType.GAME, "became_invisible");
    }

    if (event != null)
    {
      // The event goes only to the owner; it is not dispatched globally.
      owner.handleEvent(event);
      event.isStopped();
    }

    // This is stored every frame, so each change of visibility is reported exactly once.
    wasVisible = isVisible;
  }

} // End class VisibilityListener

// EOF
