package com.dranotec.core;

/**
 * <p>
 * Defines the rotation of an entity, and optionally its velocity and limit.
 * </p><p>
 * As with the other components, the constructor is not meant to be directly
 * called by the user.
 * </p>
 */
public final class Rotation extends Copyable {

    /**
     * Factory method for fetching an object from a mutable object registry designed
     * to reduce the number of new instances created during runtime.
     * @return the first available object in the registry
     * @see com.dranotec.core.ObjectPool
     */
    public static Rotation obtain(float angle) {
        // The pool is created on first use, seeded with a zero-angle template, and only the angle
        // is assigned to the instance handed out.
        if (pool == null) {
            pool = new ObjectPool(new Rotation(0));
        }
        Rotation rot = (Rotation)pool.obtain();
        rot.angle = angle;
        return rot;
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

    /** Registry of reusable Rotation objects */
    private static ObjectPool pool = null;

    /**
     * Set if the event sent on reaching the target rotation should also
     * be dispatched globally.
     */
    private boolean recycled;

    /** Constant rotation target */
    private Rotation target;

    /** Angle offset */
    private float angle;

    /**
     * Optional {@link Tween} instance used to interpolate the rotation
     * between the initial value and the target rotation
     */
    public Tween tween;

    /** Reference to the owner's {@link Transform} component */
    public Transform owner;

    /** The function defining the maximum rotation offset */
    private Curve limit;

    /**
     * The current rotational velocity
     * @see com.dranotec.core.Vec2
     */
    public Vec2 velocity;

    // Set if the rotation should follow the direction of the owner's velocity
    public boolean useAngularVelocity;

    // Set on particles whose turning runs against the velocity (acid drops); nothing reads it yet.
    public boolean reversed;

    // Set on particle templates whose copies start at a random angle (acid, ice and lava drops); nothing reads it yet.
    public boolean randomize;

    // Set on particle templates whose copies keep their angle instead of taking the emitter's (lightning sparks); nothing reads it yet.
    public boolean fixed;

    // Set on particle templates (lava, acid and vortex particles); nothing reads it yet.
    public boolean flipped;

    /** Offset used in combination with useAngularVelocity */
    public float intClamp;

    // Cached world angle fields
    private boolean wrapCache;
    /**
     * cached is only ever set when there is an owner, and only resetCache() or being the target of
     * copyInto() clears it. wrapCache is true in every instance built here, so a set cache is
     * always used.
     */
    private boolean cached;
    private float cachedValue;

    /**
     * Constructor
     * @param angle the initial rotation
     */
    private Rotation(float angle) {
        this.angle = angle;
        tween = null;
        owner = null;
        limit = null;
        velocity = Vec2.of(0);
        useAngularVelocity = false;
        intClamp = 0;
        recycled = false;
        target = null;
        wrapCache = true;
        cached = false;
        cachedValue = 0;
    }

    /**
     * Keeps the current rotation within the range set out by the limit
     * Curve instance, if there is one.
     */
    private void applyLimit() {
        // The owner is marked dirty only when the curve actually changed the angle, so an in-range
        // value causes no extra invalidation.
        if (limit != null) {
            float prev = angle;
            angle = limit.evaluate(angle);
            if (angle != prev && owner != null) {
                owner.markDirty(TransformField.ROTATION);
            }
        }
    }

    /**
     * @return the rotation offset of the component
     */
    public final float getAngle() {
        return angle;
    }

    /**
     * Checks for a Rotation instance contained in the target field.
     * If one exists, a pooled copy of its angle is returned, otherwise
     * this method returns null.
     * @return a copy of the target Rotation instance if it exists
     */
    private Rotation copyTarget() {
        // The copy comes from the pool, so the caller gets a separate instance rather than the
        // target itself.
        if (target != null) {
            return Rotation.obtain(target.angle);
        }
        return null;
    }

    /**
     * Clears the cached world rotation value and enables it to be
     * recalculated.
     */
    public final void resetCache() {
        cached = false;
    }

    /** 
     * @return true if the world rotation is stored in the cache
     */
    private boolean isCached() {
        return cached;
    }

    /**
     * Calculates the world rotation offset of the entity as the sum of its
     * own rotation and the world rotation referenced by the owner.
     * @return the absolute rotation offset in the world
     */
    public final float getWorldAngle() {
        // The cached sum is returned until resetCache() is called, even if this angle or an
        // ancestor's has changed since.
        if (cached && wrapCache) {
            return cachedValue;
        }
        else {
            // Without an owner nothing is cached, so an unowned rotation returns its own angle on
            // every call.
            if (owner != null) {
                cached = true;
            }
            if (owner != null && owner.rotation != null) {
                // Recurses up the owner chain; e.g. an own angle of 0.5 under a parent world angle
                // of 1.0 gives 1.5.
                cachedValue = angle + owner.rotation.getWorldAngle();
                return cachedValue;
            }
            else {
                cachedValue = angle;
                return cachedValue;
            }
        }
    }

    /**
     * If there is no target rotation and the velocity is at rest, the rotation
     * is at rest.
     * @return true if the rotation is resting
     */
    public final boolean isAtRest() {
        // A non-null target means an animation is still pending, so the rotation is not resting
        // even with zero velocity.
        if (target == null && velocity.isAtRest()) {
            return true;
        }
        return false;
    }

    /**
     * If the rotation is at rest in every matrix from this object to the top
     * of the rotation stack, the world rotation has settled.
     * @return true if the entire world rotation has finished updating
     */
    public final boolean isSettled() {
        // Walks up through owner.rotation links. Any moving level returns false, and the walk ends
        // true at the first owner without a rotation.
        Rotation topMatrix = this;
        while (topMatrix.owner != null) {
            if (!topMatrix.isAtRest()) {
                return false;
            }
            else if (topMatrix.owner.rotation == null) {
                return true;
            }
            else {
                topMatrix = topMatrix.owner.rotation;
            }
        }
        // Reached only for the last rotation on the chain, the one with no owner.
        return topMatrix.isAtRest();
    }

    /**
     * Offsets the rotation offset of this entity.
     * (Does not interfere with other components.)
     * @param angle the amount of rotation to add
     */
    public final void rotateBy(float angle) {
        // With a tween of nonzero speed the change is animated toward angle plus offset instead of
        // applied at once. The limit is not applied here but on each update().
        if (tween != null && tween.duration != 0) {
            if (tween == null) {
                tween = new Tween();
            }
            // e.g. an angle of 1.0 and rotateBy(0.5) tween from 1.0 to 1.5 and record 1.5 as the
            // target.
            tween.set(new float[] { this.angle }, new float[] { this.angle + angle } );
            target = new Rotation(this.angle + angle);
        } 
        else {
            // Zeroing the speed keeps later rotateBy and setAngle calls on this immediate path
            // until the speed is set again.
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            this.angle += angle;
            target = null;
            applyLimit();
        }
        // Both paths mark the owner dirty, even when the tween has not moved the angle yet.
        if (owner != null) {
            owner.markDirty(TransformField.ROTATION);
        }
    }

    /**
     * Adjusts the rotation offset of this object to be equal to the target
     * rotation.
     * (Does not interfere with other components.)
     * @param angle the new rotation
     */
    public final void setAngle(float angle) {
        // Same rules as rotateBy, but the tween ends at the given absolute angle.
        if (tween != null && tween.duration != 0) {
            if (tween == null) {
                tween = new Tween();
            }
            tween.set(new float[] { this.angle }, new float[] { angle } );
            target = new Rotation(angle);
        } 
        else {
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            this.angle = angle;
            target = null;
            applyLimit();
        }
        if (owner != null) {
            owner.markDirty(TransformField.ROTATION);
        }
    }

    // Other names callers use for setAngle and getAngle.
    public final void set(float angle) {
        setAngle(angle);
    }

    public final float get() {
        return getAngle();
    }

    /**
     * Sets the angle of this rotation to that of the target rotation.
     * @param target the target rotation offset to copy
     */
    public final void setFrom(final Rotation target) {
        setAngle(target.angle);
    }

    /**
     * Animates the rotation over time, rotating the object by the amount
     * indicated.  If the rotation is set to the size of a full circle,
     * this has the effect of a brief spinning animation.
     * @param angle the amount to rotate
     * @param time the amount of time the rotation will last
     * @param easing the formula describing the speed of the animation
     */
    public final void animateTo(final float angle, final float time, final Easing easing) {
        // A zero duration applies the offset at once and stops any tween, like the immediate path
        // of rotateBy.
        if (time == 0) {
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            this.angle += angle;
            target = null;
            applyLimit();
        }
        else {
            // Unlike rotateBy, a missing tween is created here, so this animates a rotation that
            // has never had one.
            if (tween == null) {
                tween = new Tween();
            }
            // The angle is relative; e.g. a current 1.0 with angle 6.28 ends at 7.28.
            tween.set(new float[] { this.angle }, new float[] { this.angle + angle }, time, easing);
            target = new Rotation(this.angle + angle);
        }
        if (owner != null) {
            owner.markDirty(TransformField.ROTATION);
        }
    }

    /**
     * Uses tweening to set the angle offset of the rotation.
     * @param angle the new rotation offset to set
     * @param time the duration of the animation
     * @param easing the function describing the speed of the tween
     */
    public final void animateFromCurrent(final float angle, final float time, final Easing easing) {
        // Takes an absolute angle, unlike animateTo, which adds to the current one.
        if (time == 0) {
            if (tween != null) {
                tween.duration = 0;
                tween.stop();
            }
            this.angle = angle;
            target = null;
            applyLimit();
        }
        else {
            if (tween == null) {
                tween = new Tween();
            }
            tween.set(new float[] { this.angle }, new float[] { angle }, time, easing);
            target = new Rotation(angle);
        }
        if (owner != null) {
            owner.markDirty(TransformField.ROTATION);
        }
    }

    /**
     * Uses tweening to set the angle offset of the rotation.
     * @param target the rotation containing the offset to set
     * @param time the duration of the animation
     * @param easing the function describing the speed of the tween
     */
    private void animateFrom(Rotation target, final float time, final Easing easing) {
        animateFromCurrent(target.angle, time, easing);
    }

    /**
     * Advances the rotation's position according to the current
     * rotational velocity and tweening status.
     * @param delta the elapsed time since the previous frame, in seconds
     */
    public final void update(float delta) {
        // Order matters: the tween first, then facing the owner's velocity, which overwrites the
        // tweened value, then the angular velocity, and the limit last so every source is clamped.
        if (tween != null && tween.isRunning()) {
            angle = tween.step(delta)[0];
            if (this.owner != null) {
                owner.markDirty(TransformField.ROTATION);
            }
            if (tween.isFinished()) {
                // target is cleared before the event is handled, so handlers already see no
                // pending target.
                target = null;
                // Send a notification that the target rotation was reached, if the
                // entity is not null
                if (this.owner != null) {
                    Event e = new Event(owner.entity, EventType.GAME, "reached_target_rotation");
                    owner.entity.handleEvent(e);
                    // Also dispatch the event globally if requested
                    if (recycled) {
                        // The recycled flag is what requests the global dispatch.
                        Event.dispatch(e);
                    }
                }
            }
        }
        // Face the direction of the owner's velocity
        if (useAngularVelocity && this.owner != null && owner.target != null) {
            // atan2 gives the heading of the position velocity in radians, between -π and π,
            // shifted by intClamp; e.g. velocity (0, 1) gives π/2 plus intClamp.
            angle = (float)java.lang.Math.atan2(owner.entity.position.velocity.getY(), owner.entity.position.velocity.getX()) + intClamp;

            if (this.owner != null) {
                owner.markDirty(TransformField.ROTATION);
            }
        }

        float xVel;
        // Only the x component of velocity drives the angle; e.g. x = 2 with delta = 0.016 adds
        // 0.032.
        if ((xVel = velocity.x) != 0) {
            angle += xVel * delta;
            if (this.owner != null) {
                owner.markDirty(TransformField.ROTATION);
            }
        }

        applyLimit();

        // The velocity is stepped after being applied, so a change it makes this frame affects the
        // angle from the next update. An idle velocity with no tween is not stepped.
        if (xVel != 0 || velocity.tween != null) {
            velocity.update(delta);
        }
    }

    /**
     * Serializes the Rotation instance into the specified writer.
     * @param w a {@link DataWriter} instance that the Rotation can
     * feed string representations of its fields into.
     */
    public final void serialize(DataWriter w) {
        // Check for simple serialization
        boolean simple = false;
        // The simple_serialize flag comes from the owning entity, so an unowned rotation always
        // writes the full form.
        if (owner != null && owner.entity.hasFlag("simple_serialize")) {
            simple = true;
        }
        // In simple mode the default state (angle 0, no limit) is written as an empty value.
        if (simple && angle == 0 && limit == null) {
            w.writeEmpty();
        }
        else {
            w.beginObject("Rotation");
            w.writeFloat("x", angle);
            if (limit != null) {
                w.writeKey("x_limit");
                limit.serialize(w);
            }
            // Components with the "simple_serialize" flag do not serialize velocity
            if (!simple && (velocity.x != 0 || velocity.damping != null || velocity.tween != null)) {
                // Velocity and the facing settings are written only outside simple mode and only
                // when the velocity holds some state.
                w.writeKey("velocity");
                velocity.serialize(w);
                w.writeBoolean("match_velocity", useAngularVelocity);
                w.writeFloat("match_velocity_offset", intClamp);
            }
            w.endObject();
        }
    }

    /**
     * Constructs a new Rotation from a String of serialized rotation data
     * @param data the serialized rotation data (refer to {@link #serialize})
     * @return a new Rotation object as indicated by the data
     */
    public static Rotation deserialize(String data) {
        DataReader r = new DataReader(data);
        String nextTag = r.readTag();
        // A wrong tag posts an error, but parsing still continues and a Rotation is returned.
        if (!nextTag.equals("<Rotation>")) {
            ErrorReport report = ErrorReport.fromKey("data_cast_fail");
            report.addDetail(r.readTag() + " =/= <Rotation>");
            Event.post(null, EventType.ERROR, "data_cast_fail", report);
        }
        // Starts from a pooled instance at angle 0, so a missing "x" key leaves the angle at 0.
        Rotation result = obtain(0);
        while (r.hasNext()) {
            String curr = r.nextKey();
            if (curr.equals("x")) {
                result.angle = r.readFloat();
            }
            else if (curr.equals("x_limit")) {
                result.limit = Curve.parse(r.nextKey());
            }
            else if (curr.equals("velocity")) {
                result.velocity = Vec2.parse(r.nextKey());
            }
            else if (curr.equals("match_velocity") || curr.equals("use_angular_velocity")) {
                result.useAngularVelocity = r.readBoolean();
            }
            else if (curr.equals("match_velocity_offset") || curr.equals("use_int_clamp")) {
                result.intClamp = r.readFloat();
            }
        }
        return result;
    }

    /**
     * Create a new copy of this Rotation object.
     * @return a copy of this Rotation instance
     */
    @Override
    public final Copyable copy() {
        // The pooled instance is then overwritten by copyInto().
        return copyInto(obtain(angle));
    }

    /**
     * Fills the members of a pre-existing Rotation object with the members
     * of this object.
     * @param a a pre-existing Rotation object that will have its members
     * set to be equal to those of this Rotation instance
     * @return a references to the pre-existing object 'a'
     */
    @Override
    public final Copyable copyInto(Copyable a) {
        if (a == null) {
            // A null argument gets a fresh instance outside the pool.
            a = new Rotation(angle);
        }
        Rotation result = (Rotation)a;

        // Copy the value of the recycled flag
        result.recycled = recycled;

        // Copy the Rotation target
        if (target != null) {
            // The target is copied into its own pooled instance, so the two rotations never share
            // one.
            result.target = (Rotation)target.copyInto((Copyable)pool.obtain());
        }
        else {
            result.target = null;
        }
                    
        result.angle = angle;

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
        
        // The copy is detached and belongs to no Transform until one assigns it.
        result.owner = null;

        // Copy the limit curve
        if (limit != null) {
            if (result.limit == null) {
                result.limit = Curve.of(limit.start, limit.end);
            }
            else {
                limit.copyInto(result.limit);
            }
        }
        else {
            result.limit = null;
        }

        // Copy the contents of the velocity Vec2
        velocity.copyInto(result.velocity);
        result.useAngularVelocity = useAngularVelocity;
        result.intClamp = intClamp;
        result.wrapCache = wrapCache;
        // The copy recomputes its world angle instead of inheriting this cache.
        result.cached = false;
        return result;
    }

}
