package com.dranotec.core;

/**
 * Defines the scale of an entity, and optionally its velocity and limits.
 * 
 * As with the other components, the constructor is not meant to
 * be directly called by the user, instead, the constructor is private
 * to prevent arbitrary calls (This means that the class can not be
 * subclassed, however).
 *
 */
public final class Scale extends Copyable {

    /**
     * Factory method for fetching an object from a mutable object registry designed
     * to reduce the number of new instances created during runtime.
     * @return the first available object in the registry
     * @see com.dranotec.core.ObjectPool
     */
    public static Scale obtain(float sx, float sy) {
        // The pool is created on first use with a (1, 1) template, and both factors are assigned
        // to the instance handed out.
        if (pool == null) {
            pool = new ObjectPool(new Scale(1, 1));
        }
        Scale s = (Scale)pool.obtain();
        s.scaleX = sx;
        s.scaleY = sy;
        return s;
    }

    /**
     * Frees the object to be reused again
     */
    private void recycle() {
        // Dropping the tween before freeing keeps a reused instance from carrying an old
        // animation.
        tween = null;
        pool.free(this);
    }

    /** Registry of reusable Scale objects */
    private static ObjectPool pool = null;

    // Constant scale target
    private Scale target;

    // Scale factors on each axis
    private float scaleX;
    private float scaleY;

    // Optional tweening component for interpolating scale changes
    public Tween tween;

    // The owner's Transform component
    public Transform owner;

    // Optional limits on permissible scaling factors
    private Curve limitX;
    private Curve limitY;

    // Optional tracker for the rate of scaling
    private Vec2 velocity;

    // Set if the event sent on reaching the target scale should also
    // be dispatched globally
    public boolean useAngularVelocity;

    // Cached world scale fields
    private boolean wrapCache;
    /**
     * Same rules as Rotation: cached is set only with an owner, and a set cache is always used
     * since wrapCache is true.
     */
    private boolean cached;
    private float[] cachedValues;

    /**
     * Constructor.
     * @param sx the initial scaling on the x axis
     * @param sy the initial scaling on the y axis
     */
    private Scale(float sx, float sy) {
        this.scaleX = sx;
        this.scaleY = sy;
        tween = null;
        owner = null;
        limitX = null;
        limitY = null;
        velocity = Vec2.of(0,0);
        useAngularVelocity = false;
        target = null;
        wrapCache = true;
        cached = false;
        cachedValues = new float[2];
    }

    /**
     * Keeps the current scale within the ranges set out by the limit
     * Curve instances, if there are any.
     */
    private void applyLimit() {
        // Each axis is clamped on its own, and the owner is marked dirty only for an actual
        // change.
        if (limitX != null) {
            float prev = scaleX;
            scaleX = limitX.evaluate(scaleX);
            if (scaleX != prev && owner != null) {
                owner.markDirty(TransformField.SCALE);
            }
        }
        if (limitY != null) {
            float prev = scaleY;
            scaleY = limitY.evaluate(scaleY);
            if (scaleY != prev && owner != null) {
                owner.markDirty(TransformField.SCALE);
            }
        }
    }

    /**
     * @return the x component of the scale vector
     */
    public final float getScaleX() {
        return scaleX;
    }

    /**
     * @return the y component of the scale vector
     */
    public final float getScaleY() {
        return scaleY;
    }

    /**
     * Checks for a Scale instance contained in the target field.
     * If one exists, a new copy of its factors is returned, otherwise
     * this method returns null.
     * @return a copy of the target Scale instance if it exists
     */
    private Scale copyTarget() {
        if (target != null) {
            // Unlike Rotation.copyTarget(), this allocates a new instance outside the pool.
            return new Scale(target.scaleX, target.scaleY);
        }
        return null;
    }

    /**
     * Clears the cached world scale value and enables it to be
     * recalculated.
     */
    public final void resetCache() {
        cached = false;
    }

    /** 
     * @return true if the world scale is stored in the cache
     */
    private boolean isCached() {
        return cached;
    }

    /**
     * Calculates the world scale of the entity as the product of the
     * world scale referenced by its owner and its own scale.
     * @return an array with each coordinate (0 = x, 1 = y) storing
     * the absolute world scale
     */
    public final float[] getWorldScale() {
        // The returned array is the cached field itself, the same object on every call, so callers
        // must not modify or keep it across a recompute.
        if (cached && wrapCache) {
            return cachedValues;
        }
        else {
            // Nothing is cached without an owner.
            if (owner != null) {
                cached = true;
            }
            if (owner != null && owner.scale != null) {
                float[] ownerScale = owner.scale.getWorldScale();
                // Multiplied per axis up the owner chain; e.g. a parent world scale of (2, 2) with
                // own factors (0.5, 1.5) gives (1, 3).
                cachedValues[0] = ownerScale[0] * scaleX;
                cachedValues[1] = ownerScale[1] * scaleY;
                return cachedValues;
            }
            else {
                cachedValues[0] = scaleX;
                cachedValues[1] = scaleY;
                return cachedValues;
            }
        }
    }

    /**
     * Returns true if the scale has no target and its velocity is at rest.
     * @return true if the scale is unchanging
     */
    private boolean isAtRest() {
        // A pending target counts as motion.
        if (target == null && velocity.isAtRest()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the object's scale and the scale of every object in its
     * hierarchy is at rest.
     * @return true if the world scale matrix is no longer changing
     */
    public final boolean isSettled() {
        Scale topMatrix = this;
        // Walks up owner.scale links with the same rules as Rotation.isSettled().
        while (topMatrix.owner != null) {
            if (!topMatrix.isAtRest()) {
                return false;
            }
            else if (topMatrix.owner.scale == null) {
                return true;
            }
            else {
                topMatrix = topMatrix.owner.scale;
            }
        }
        return topMatrix.isAtRest();
    }

    /**
     * Offsets the scale factor of this entity.
     * (Does not interfere with other components.)
     * @param sx the amount of scaling to add on the X axis
     * @param sy the amount of scaling to add on the Y axis
     */
    public final void scaleBy(float sx, float sy) {
        // With a tween of nonzero speed the change is animated to the summed factors. The limits
        // apply during update(), not here.
        if (tween != null && tween.duration != 0) {
            if (tween == null) {
                tween = new Tween();
            }
            // e.g. (1, 1) with scaleBy(0.5, -0.25) tweens to (1.5, 0.75).
            tween.set(new float[] { scaleX, scaleY }, new float[] { scaleX + sx, scaleY + sy } );
            target = new Scale(scaleX + sx, scaleY + sy);
        } 
        else {
            // Zeroing the speed keeps later scaleBy and setScale calls on this immediate path
            // until the speed is set again.
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            scaleX += sx;
            scaleY += sy;
            target = null;
            applyLimit();
        }
        if (owner != null) {
            owner.markDirty(TransformField.SCALE);
        }
    }

    /**
     * Adjusts the scale factor of this entity.
     * (Does not interfere with other components.)
     * @param sx the new scaling on the x axis
     * @param sy the new scaling on the y axis
     */
    public final void setScale(float sx, float sy) {
        if (tween != null && tween.duration != 0) {
            if (tween == null) {
                tween = new Tween();
            }
            // Same rules as scaleBy, but toward absolute factors.
            tween.set(new float[] { scaleX, scaleY }, new float[] { sx, sy } );
            target = new Scale(sx, sy);
        } 
        else {
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            scaleX = sx;
            scaleY = sy;
            target = null;
            applyLimit();
        }
        if (owner != null) {
            owner.markDirty(TransformField.SCALE);
        }
    }

    /**
     * Sets the scale of this Scale instance equal to the properties
     * of 'scale' (wrapper for 'setScale')
     * @param scale the scale object supplying scaling factors
     */
    private void setFrom(final Scale scale) {
        setScale(scale.scaleX, scale.scaleY);
    }

    /**
     * Uses tweening to adjust the scaling across all axes,
     * a form of animating the scaling changes.
     * @param sx the amount of scaling on the x axis that is to be applied
     * @param sy the amount of scaling on the y axis that is to be applied
     * @param time the duration of the animation
     * @param easing the function describing the speed of the tween
     */
    private void animateFromCurrent(final float sx, final float sy, final float time, final Easing easing) {
        // Here sx and sy are added to the current factors, while animateTo below takes absolute
        // ones.
        if (time == 0) {
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            scaleX += sx;
            scaleY += sy;
            target = null;
            applyLimit();
        }
        else {
            // A missing tween is created, so this animates even without a prior tween.
            if (tween == null) {
                tween = new Tween();
            }
            tween.set(new float[] { scaleX, scaleY }, new float[] { scaleX + sx, scaleY + sy }, time, easing);
            target = new Scale(scaleX + sx, scaleY + sy);
        }
        if (owner != null) {
            owner.markDirty(TransformField.SCALE);
        }
    }

    /**
     * Uses tweening to adjust the scaling across all axes, a form
     * of animating the scaling changes.
     * @param sx the amount of scaling on the x axis to be applied
     * @param sy the amount of scaling on the y axis to be applied
     * @param time the duration of the animation
     * @param easing the function describing the speed of the tween
     */
    public final void animateTo(final float sx, final float sy, final float time, final Easing easing) {
        // A zero duration applies the factors at once and stops any tween.
        if (time == 0) {
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            scaleX = sx;
            scaleY = sy;
            target = null;
            applyLimit();
        }
        else {
            if (tween == null) {
                tween = new Tween();
            }
            tween.set(new float[] { scaleX, scaleY }, new float[] { sx, sy }, time, easing);
            target = new Scale(sx, sy);
        }
        if (owner != null) {
            owner.markDirty(TransformField.SCALE);
        }
    }

    /**
     * Uses tweening to adjust the scaling across all axes,
     * a form of animating the scaling changes.
     * @param target the variable containing the scaling factor for each
     * axis that is to be applied
     * @param time the duration of the animation
     * @param easing the function describing the speed of the tween
     */
    private void animateFrom(final Scale target, final float time, final Easing easing) {
        // Delegates to the absolute animateTo, not the relative animateFromCurrent.
        animateTo(target.scaleX, target.scaleY, time, easing);
    }

    // Other names callers use for setScale, scaleBy and animateTo.
    public final void set(float sx, float sy) {
        setScale(sx, sy);
    }

    public final void add(float sx, float sy) {
        scaleBy(sx, sy);
    }

    public final void tweenTo(final float sx, final float sy, final float time, final Easing easing) {
        animateTo(sx, sy, time, easing);
    }

    /**
     * Advances the scale's factor according to the current scaling
     * velocity and the existence of any tween operations.
     * @param delta the elapsed time since the previous frame, in seconds
     */
    public final void update(float delta) {
        // Every branch that sets target also holds a tween, so tween is non-null here. The
        // reached_target_scale event fires on the update after the tween finishes. The owner is
        // marked dirty on every update while a target is set.
        if (target != null) {
            if (!tween.isFinished()) {
                float[] tweenUpdate = tween.step(delta);
                scaleX = tweenUpdate[0];
                scaleY = tweenUpdate[1];
            }
            else {
                target = null;
                if (owner != null) {
                    Event e = new Event(owner.entity, EventType.GAME, "reached_target_scale");
                    owner.entity.handleEvent(e);
                    // Here useAngularVelocity only decides whether the event is also dispatched
                    // globally.
                    if (useAngularVelocity) {
                        Event.dispatch(e);
                    }
                }
            }
            if (owner != null) {
                owner.markDirty(TransformField.SCALE);
            }
        }

        float xVel = velocity.x;
        float yVel = velocity.y;
        // Each axis grows linearly with its velocity; e.g. velocity (0.5, 0) with delta 0.1 adds
        // 0.05 to scaleX only.
        if (xVel != 0 || yVel != 0) {
            scaleX += xVel * delta;
            scaleY += yVel * delta;
            if (owner != null) {
                owner.markDirty(TransformField.SCALE);
            }
        }

        // Limits run after the tween and the velocity so both are clamped.
        applyLimit();

        // The velocity is stepped after being applied. An idle velocity with no tween is skipped.
        if (xVel != 0 || yVel != 0 || velocity.tween != null) {
            velocity.update(delta);
        }
    }

    /**
     * Serializes the Scale instance into the specified writer.
     * @param w a DataWriter instance that the Scale can
     * feed string representations of its fields into.
     */
    public final void serialize(DataWriter w) {
        // Check for simple serialization
        boolean simple = false;
        if (owner != null && owner.entity.hasFlag("simple_serialize")) {
            simple = true;
        }
        // In simple mode the default state, (1, 1) with no limits, is written as an empty value.
        if (simple && scaleX == 1 && limitX == null && scaleY == 1 && limitY == null) {
            w.writeEmpty();
        }
        else {
            w.beginObject("Scale");
            w.writeFloat("x", scaleX);
            w.writeFloat("y", scaleY);
            if (limitX != null) {
                w.writeKey("x_limit");
                limitX.serialize(w);
            }
            if (limitY != null) {
                w.writeKey("y_limit");
                limitY.serialize(w);
            }
            // Velocity is written only outside simple mode and only when some velocity state is
            // set.
            if (!simple && (velocity.x != 0 || velocity.y != 0 || velocity.damping != null || velocity.friction != null || velocity.tween != null)) {
                w.writeKey("velocity");
                velocity.serialize(w);
            }
            w.endObject();
        }
    }

    /**
     * Constructs a new Scale from a String of serialized scale data
     * @param data the serialized scale data (see {@link #serialize})
     * @return a new scale object corresponding to the specified data
     */
    public static Scale deserialize(String data) {
        DataReader r = new DataReader(data);
        String nextTag = r.readTag();
        // A wrong tag posts an error, but parsing continues and a Scale is returned.
        if (!nextTag.equals("<Scale>")) {
            ErrorReport report = ErrorReport.fromKey("data_cast_fail");
            report.addDetail(r.readTag() + " =/= <Scale>");
            Event.post(null, EventType.ERROR, "data_cast_fail", report);
        }
        // Starts at (0, 0), not the (1, 1) default, so a missing "x" or "y" key leaves that factor
        // at 0.
        Scale result = obtain(0,0);
        while (r.hasNext()) {
            String curr = r.nextKey();
            if (curr.equals("x")) {
                result.scaleX = r.readFloat();
            }
            else if (curr.equals("y")) {
                result.scaleY = r.readFloat();
            }
            else if (curr.equals("x_limit")) {
                result.limitX = Curve.parse(r.nextKey());
            }
            else if (curr.equals("y_limit")) {
                result.limitY = Curve.parse(r.nextKey());
            }
            else if (curr.equals("velocity")) {
                result.velocity = Vec2.parse(r.nextKey());
            }
        }
        return result;
    }

    /**
     * Create a new copy of this object.
     * @return a copy of this Scale instance
     */
    @Override
    public final Copyable copy() {
        // The pooled instance is then overwritten by copyInto().
        return copyInto(obtain(scaleX, scaleY));
    }

    /**
     * Fills the members of a pre-existing Scale instance with
     * the members of this object.
     * @param b a pre-existing Scale instance that will have it's members set
     * to be equal to those of this object
     * @return a reference to the pre-existing object that now contains the value of this object
     */
    @Override
    public final Copyable copyInto(Copyable b) {
        if (b == null) {
            // A null argument gets a fresh instance outside the pool.
            b = new Scale(scaleX, scaleY);
        }
        Scale result = (Scale)b;

        // Copy the value of useAngularVelocity
        result.useAngularVelocity = useAngularVelocity;

        // Copy the Scale target
        if (target != null) {
            // The target is copied into its own pooled instance, so the two never share one.
            result.target = (Scale)target.copyInto((Copyable)pool.obtain());
        }
        else {
            result.target = null;
        }
        
        result.scaleX = scaleX;
        result.scaleY = scaleY;
        
        // Copy the tween
        if (tween != null) {
            // A tween already on the destination is filled in place rather than replaced.
            if (result.tween == null) {
                result.tween = tween.copy();
            }
            else {
                tween.copyInto(result.tween);
            }
        }
        else {
            result.tween = null;
        }

        // Detach the copy from any owner
        result.owner = null;
        
        // Copy the X limit curve
        if (limitX != null) {
            if (result.limitX == null) {
                result.limitX = Curve.of(limitX.start, limitX.end);
            }
            else {
                limitX.copyInto(result.limitX);
            }
        }
        else {
            result.limitX = null;
        }

        // Copy the Y limit curve
        if (limitY != null) {
            if (result.limitY == null) {
                result.limitY = Curve.of(limitY.start, limitY.end);
            }
            else {
                limitY.copyInto(result.limitY);
            }
        }
        else {
            result.limitY = null;
        }

        // Copy the Vec2 containing the velocity
        velocity.copyInto(result.velocity);

        // Copy the caching data
        result.wrapCache = wrapCache;
        // The copy recomputes its world scale instead of inheriting this cache.
        result.cached = false;

        return result;
    }

}
