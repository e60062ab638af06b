package com.dranotec.core;

//------------------------------------------------------------------------------
/**
 * A class that can be created as an exact clone of itself.
 *
 */
//------------------------------------------------------------------------------
public abstract class Copyable
{
  //----------------------------------------------------------------------------
  // Member data
  //----------------------------------------------------------------------------

  public boolean enabled;
  public boolean selected;

  //----------------------------------------------------------------------------
  /**
   * Creates a new Copyable object.
   */
  //----------------------------------------------------------------------------

  public Copyable()
  {
    // Every Copyable starts enabled, and selected keeps the Java default of false. Subclass
    // constructors run after this one, so they can still change either flag before the object is
    // used.
    enabled = true;
  }

  //----------------------------------------------------------------------------
  /**
   * Returns a duplicate copy of this Copyable.
   *
   * @return  The Copyable's duplicate copy.
   */
  //----------------------------------------------------------------------------

  public abstract Copyable copy();

  //----------------------------------------------------------------------------
  // Public methods
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Returns a duplicate copy of this Copyable.
   *
   * @return  The Copyable's duplicate copy.
   */
  //----------------------------------------------------------------------------

  public Object clone() { return copy(); }

  //----------------------------------------------------------------------------
  /**
   * Copies this Copyable into the specified base copyable object, and returns
   * the result.
   *
   * @param  base   The base object the copy will be applied to.
   */
  //----------------------------------------------------------------------------

  public abstract Copyable copyInto(Copyable base);

} // End class Copyable

// EOF
