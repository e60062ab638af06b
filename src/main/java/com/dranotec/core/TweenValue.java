package com.dranotec.core;

//------------------------------------------------------------------------------
/**
 * A component type which supports changing a value over time.
 * 
 */
//------------------------------------------------------------------------------
public final class TweenValue extends Entity2
{
  //----------------------------------------------------------------------------
  // Member data
  //----------------------------------------------------------------------------

  /** The type's current value tween according to time. */
  private float value;

  /** The type's previous value according to time. */
  private float previousValue;

  /** The value change rate per second, if applicable. */
  private float delta;

  /** Limits for this value, if applicable. */
  private Curve limit;

  /** Indicates if the value is clamped to minimum or maximum. */
  private boolean clamped;

  /** The tween, if active. */
  public Tween tween;

  /** Indicates if global events should be sent in addition to local ones. */
  private boolean sendEvents;

  /** Indicates if the target-reached event was already sent for the finished tween. */
  private boolean targetReported;

  /** While false, update() skips the delta step, so a countdown is paused. */
  public boolean running = true;

  //----------------------------------------------------------------------------
  /**
   * Creates a new TweenValue object.
   *
   * @param  name   The TweenValue's name.
   * @param  value  The TweenValue's initial value.
   * @param  limit  The TweenValue's limits, if any.
   */
  //----------------------------------------------------------------------------

  public TweenValue(String name, float value, Curve limit)
  {
    // The initial value is not clamped here, even when it lies outside limit. previousValue starts
    // equal to value, so clamp() reports a limit only once the value actually moves.
    super(name);
    this.value = value;
    this.limit = limit;
    previousValue = value;
    delta = 0;
    clamped = false;
    tween = null;
    sendEvents = false;
  }

  //----------------------------------------------------------------------------
  /**
   * Prepares this object for handling by the garbage collector.
   */
  //----------------------------------------------------------------------------

  public final void release()
  {
    // This value owns its limit Curve. It is released here and again when setLimit() replaces it,
    // so one Curve must not be shared between TweenValues.
    if (limit != null) limit.release();
    super.release();
  }

  //----------------------------------------------------------------------------
  /**
   * Sets the TweenValue's value.
   *
   * @param  value  The TweenValue's new value.
   */
  //----------------------------------------------------------------------------

  public final void setValue(float value)
  {
    // A running tween is finished first; otherwise update() would overwrite this value with the
    // next tweened one on the following frame.
    if (tween != null) tween.finish();
    // previousValue keeps the value from before the change, so clamp() can tell whether it moved
    // and whether to send a limit event.
    previousValue = this.value;
    this.value = value;
    clamp();
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the TweenValue's value.
   *
   * @return  The TweenValue's value.
   */
  //----------------------------------------------------------------------------

  public final float getValue()
  {
    return value;
  }

  //----------------------------------------------------------------------------
  /**
   * Increments the value by a given amount.
   *
   * @param  d  The amount by which to increment the value.
   */
  //----------------------------------------------------------------------------

  private void increment(float d)
  {
    // This follows the same order as setValue(): stop the tween, remember the old value, apply the
    // change, then clamp.
    if (tween != null) tween.finish();
    previousValue = value;
    value += d;
    clamp();
  }

  //----------------------------------------------------------------------------
  /**
   * Decrements the value by a given amount.
   *
   * @param  d  The amount by which to decrement the value.
   */
  //----------------------------------------------------------------------------

  public final void decrement(float d)
  {
    if (tween != null) tween.finish();
    previousValue = value;
    value -= d;
    clamp();
  }

  //----------------------------------------------------------------------------
  /**
   * Sets the value's delta.
   *
   * @param  delta  The value's new increase or decrease rate.
   */
  //----------------------------------------------------------------------------

  public final void setDelta(float delta)
  {
    // update() applies this as value += delta * dt, so a delta of 4 and a dt of 0.25 add 1 per
    // frame. While a tween is running, update() replaces that result with the tweened value.
    this.delta = delta;
  }

  //----------------------------------------------------------------------------
  /**
   * Sets the value's delta; the same as setDelta().
   *
   * @param  rate  The value's new increase or decrease rate per second.
   */
  //----------------------------------------------------------------------------

  public final void setRate(float rate)
  {
    setDelta(rate);
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the value's delta.
   *
   * @return  The value's delta.
   */
  //----------------------------------------------------------------------------

  private float getDelta()
  {
    return delta;
  }

  //----------------------------------------------------------------------------
  /**
   * Sets the TweenValue to tween to a given destination value.
   *
   * @param  value     The value to tween to.
   * @param  time      The time for the tween to complete.
   * @param  easeType  The type of easing to use.
   */
  //----------------------------------------------------------------------------

  public final void tweenTo(float value, float time, Easing easeType)
  {
    // This is an exact float comparison. A request for the current value finishes any running
    // tween instead of starting a new one.
    if (this.value == value)
    {
      // Already at the requested value; just stop any running tween.
      if (tween != null) tween.finish();
      return;
    }

    // A zero time assigns the value at once and clamps it; no tween is left running.
    if (time == 0)
    {
      // Instant value change.
      if (tween != null)
      {
        tween.duration = 0;
        tween.finish();
      }

      this.value = value;
      clamp();
      return;
    }

    // The Tween is created on first use and reused by every later tweenTo().
    if (tween == null)
    {
      tween = new Tween();
    }
    // Tween works on arrays of channels, and this value uses only index 0. The start is
    // this.value, which update() keeps at the tweened position, so retargeting mid-tween continues
    // from where the value currently is.
    tween.start(
      new float[] { this.value },
      new float[] { value }, time, easeType
    );
  }

  //----------------------------------------------------------------------------
  /**
   * Gets the current value along the tween, if active.
   *
   * @return  The current tweened value, or its actual value if inactive.
   */
  //----------------------------------------------------------------------------

  private float getTweenedValue()
  {
    if ((tween != null) && !tween.isFinished())
    {
      return tween.getValues()[0];
    }
    else return value;
  }

  //----------------------------------------------------------------------------
  /**
   * Sets the TweenValue's limits.
   *
   * @param  limit  The new limits for the TweenValue.
   */
  //----------------------------------------------------------------------------

  public final void setLimit(Curve limit)
  {
    if (this.limit != null)
    {
      this.limit.release();
    }
    this.limit = limit;

    // If the current value exceeds the limits immediately, clamp it.
    if ((limit != null) && (limit.clamp(value) != value))
    {
      // Setting previousValue to -value makes it differ from the clamped result, so clamp() sends
      // the limit event. For example, value 12 with maximum 10 gives previousValue -12 and a
      // clamped value of 10, so a maximum event is sent.
      previousValue = -value;
      clamp();
    }
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the TweenValue's maximum.
   *
   * @return  The TweenValue's maximum.
   */
  //----------------------------------------------------------------------------

  public final float getMaximum()
  {
    // Without limits, both getMaximum() and getMinimum() report 0.
    if (limit != null) return limit.maximum;
    else return 0;
  }

  //----------------------------------------------------------------------------
  /**
   * Returns the TweenValue's minimum.
   *
   * @return  The TweenValue's minimum.
   */
  //----------------------------------------------------------------------------

  private float getMinimum()
  {
    if (limit != null) return limit.minimum;
    else return 0;
  }

  //----------------------------------------------------------------------------
  /**
   * Clamps the current TweenValue to fit within the underlying
   * minimum-maximum limits.
   */
  //----------------------------------------------------------------------------

  private void clamp()
  {
    if (limit != null)
    {
      // Events fire only when the clamped value differs from previousValue and sits at or beyond a
      // bound. The minimum is tested first, so when minimum equals maximum only the minimum event
      // is sent.
      value = limit.clamp(value);

      // A value held at a limit does not resend the event. With maximum 10 and a positive delta,
      // each frame sets previousValue to 10 and clamps back to 10, so nothing fires.
      if (value != previousValue)
      {
        if (value <= limit.minimum)
        {
          // The TweenValue's minimum value has been reached.
          Event event = new Event(
            owner,
            EventType.GAME,
            name + "_minimum_value_reached"
          );
          // The owner is notified directly. The global dispatch depends only on sendEvents, so it
          // also runs when there is no owner.
          if (owner != null)
          {
            owner.handleEvent(event);
          }
          if (sendEvents)
          {
            Event.dispatch(event);
          }
        }
        else if (value >= limit.maximum)
        {
          // The TweenValue's maximum value has been reached.
          Event event = new Event(
            owner,
            EventType.GAME,
            name + "_maximum_value_reached"
          );
          if (owner != null)
          {
            owner.handleEvent(event);
          }
          if (sendEvents)
          {
            Event.dispatch(event);
          }
        }
      }
    }
  }

  //----------------------------------------------------------------------------
  // Event-handling
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Handles an event.
   *
   * @param  event  The event to be handled.
   */
  //----------------------------------------------------------------------------

  public final void handleEvent(Event event)
  {
    // data is an Object[] of Float target, Float time and Easing, with an optional Interpolator as
    // a fourth item.
    if ((event.source == this) && event.message.equals("tweenTo"))
    {
      Object[] parameters = (Object[]) event.data;
      if (parameters.length == 3)
      {
        tweenTo(
          ((Float)(parameters[0])).floatValue(),
          ((Float)(parameters[1])).floatValue(),
          (Easing)(parameters[2])
        );
      }
      else if (parameters.length == 4)
      {
        // The interpolator is set on the tween, which is created here if no earlier tweenTo() made
        // one. The call below reuses that same object.
        if (tween == null) tween = new Tween();
        tween.interpolator = (Interpolator)(parameters[3]);
        tweenTo(
          ((Float)(parameters[0])).floatValue(),
          ((Float)(parameters[1])).floatValue(),
          (Easing)(parameters[2])
        );
      }
      else
      {
        System.err.println(
          "Invalid number of parameters for CValue.tweenTo (" +
          parameters.length + ")"
        );
      }
      // The event is stopped in every branch, including a bad parameter count, so it never reaches
      // the base handler.
      event.stop();
    }
    else if (!event.isStopped()) super.handleEvent(event);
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

    // The delta step is clamped and may send limit events.
    if (running && delta != 0)
    {
      previousValue = value;
      value += (delta * dt);
      clamp();
    }

    if (tween != null)
    {
      if (tween.isFinished())
      {
        if (targetReported) return;
        targetReported = true;
        Event event = new Event(
          owner,
          EventType.GAME,
          name + "_reached_target_value"
        );
        if (owner != null)
        {
          owner.handleEvent(event);
        }
        if (sendEvents)
        {
          Event.dispatch(event);
        }
      }
      else
      {
        targetReported = false;
        // The tweened value is written directly, without clamp() and without updating
        // previousValue.
        value = tween.update(dt)[0];
      }
    }
  }

  //----------------------------------------------------------------------------
  // Serialization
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
    // The "CValue" tag must match the header that deserialize() checks for.
    dw.begin("CValue");
    dw.writeFloat("value", value);
    dw.writeFloat("delta", delta);
    if (limit != null)
    {
      dw.writeKey("limit");
      limit.serialize(dw);
    }
    dw.writeKey("base");
    super.serialize(dw);
    dw.end();
  }

  //----------------------------------------------------------------------------
  /**
   * Deserializes a CValue object.
   *
   * @param  data  The data describing the CValue.
   *
   * @return  The deserialized CValue object.
   */
  //----------------------------------------------------------------------------

  public static TweenValue deserialize(String data)
  {
    DataReader dr = new DataReader(data);

    // Make sure the data is correct.
    if (!dr.readHeader().equals("<CValue>"))
    {
      // A mismatched header is reported as an ERROR event, but parsing still continues with the
      // fields that follow.
      ErrorReport error = ErrorReport.fromKey("data_cast_fail");
      error.addDetail(dr.readHeader() + " =/= <CValue>");
      Event.post(null, EventType.ERROR, "data_cast_fail", error);
    }

    // Fields missing from the data keep these defaults: name "CValue", value 0 and no limit.
    // Unknown field names are skipped.
    TweenValue cv = new TweenValue("CValue", 0, null);

    // Read in each field.
    String field;
    while (dr.hasNext())
    {
      field = dr.readName();
      if (field.equals("value"))
      {
        // Fields are assigned directly, bypassing clamp() and its events; previousValue stays 0.
        cv.value = dr.readFloat();
      }
      else if (field.equals("delta"))
      {
        cv.delta = dr.readFloat();
      }
      else if (field.equals("limit"))
      {
        cv.limit = Curve.deserialize(dr.readName());
      }
      else if (field.equals("base"))
      {
        // Base-class fields are read from their own nested data into cv.
        deserializeInto(dr.readName(), cv);
      }
    }

    return cv;
  }

  //----------------------------------------------------------------------------
  // Duplication
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Returns a duplicate copy of this TweenValue.
   *
   * @return  The TweenValue's duplicate copy.
   */
  //----------------------------------------------------------------------------

  public final Copyable copy()
  {
    return copyInto(null);
  }

  //----------------------------------------------------------------------------
  /**
   * Copies this TweenValue into the specified base TweenValue object, and
   * returns the result.
   *
   * @param  base   The base object the copy will be applied to.
   */
  //----------------------------------------------------------------------------

  public final Copyable copyInto(Copyable base)
  {
    if (base == null)
    {
      // The tween is never copied, and a given base keeps its own name.
      base = new TweenValue(name, value, null);
    }
    TweenValue nv = (TweenValue)base;
    nv.previousValue = previousValue;
    nv.value = value;
    nv.delta = delta;
    // The Curve is copied so the two values never share one. setLimit() releases the base's old
    // limit and may clamp and send limit events on the base.
    if (limit != null) nv.setLimit((Curve)(limit.copy()));
    else nv.limit = null;
    nv.clamped = clamped;
    nv.sendEvents = sendEvents;
    nv.running = running;
    return nv;
  }

  //----------------------------------------------------------------------------
  // Parsing
  //----------------------------------------------------------------------------

  //----------------------------------------------------------------------------
  /**
   * Parses a TweenValue from its serialized data.
   *
   * @param  data  The serialized TweenValue data.
   *
   * @return  The parsed TweenValue.
   */
  //----------------------------------------------------------------------------

  private static Entity2 parseValue(
    String data
  )
  {
    return deserialize(data);
  }

} // End class TweenValue

// EOF
