package com.dranotec.core;

/**
 * A velocity: units per second on x and y, with an optional acceleration, damping and speed
 * limit. Rotation uses only x, as an angular speed.
 */
public final class Vec2 extends Copyable {
    public float x;
    public float y;

    /** The direction the owner faces, in radians; copied to particles by emitters. */
    public float angle;

    /** The fraction of the speed kept per 1/60 s (1 keeps all); null for none. */
    public Float damping;

    /** A second damping factor, applied the same way. */
    public Float friction;

    public Tween tween;
    public float variance;
    public float weight;
    public Object source;

    private float accelX;
    private float accelY;
    private float minSpeed;
    private float maxSpeed;

    private Vec2(float x, float y) {
        this.x = x;
        this.y = y;
        weight = 1;
        maxSpeed = -1;
    }

    public static Vec2 of(float x) {
        return new Vec2(x, 0);
    }

    public static Vec2 of(float x, float y) {
        return new Vec2(x, y);
    }

    public static Vec2 create(float x, float y) {
        return new Vec2(x, y);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x) {
        this.x = x;
    }

    /** @return x, the value of a one-dimensional velocity such as an angular speed. */
    public float get() {
        return x;
    }

    public void setVelocity(float x, float y) {
        set(x, y);
    }

    public void add(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public void setAcceleration(float ax, float ay) {
        accelX = ax;
        accelY = ay;
    }

    /**
     * Clamps the speed between min and max.
     */
    public void setLimits(float min, float max) {
        minSpeed = min;
        maxSpeed = max;
    }

    public void scale(float f) {
        x *= f;
        y *= f;
    }

    public void clear() {
        x = 0;
        y = 0;
        accelX = 0;
        accelY = 0;
    }

    public boolean isAtRest() {
        return x == 0 && y == 0 && accelX == 0 && accelY == 0;
    }

    /**
     * Applies the acceleration, the damping and the speed limit for dt seconds.
     */
    public void update(float dt) {
        x += accelX * dt;
        y += accelY * dt;
        float keep = 1;
        if (damping != null) keep *= (float)Math.pow(damping, dt * 60);
        if (friction != null) keep *= (float)Math.pow(friction, dt * 60);
        x *= keep;
        y *= keep;
        if (maxSpeed >= 0) {
            float speed = (float)Math.sqrt(x * x + y * y);
            if (speed > maxSpeed && speed > 0) scale(maxSpeed / speed);
            else if (speed < minSpeed && speed > 0) scale(minSpeed / speed);
        }
    }

    public void serialize(DataWriter dw) {
        dw.begin("Vec2");
        dw.writeFloat("x", x);
        dw.writeFloat("y", y);
        if (damping != null) dw.writeFloat("damping", damping);
        dw.end();
    }

    public static Vec2 parse(String data) {
        DataReader dr = new DataReader(data);
        if (!dr.getType().equals("<Vec2>")) {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= <Vec2>");
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        Vec2 v = of(0, 0);
        while (dr.hasNext()) {
            String key = dr.next();
            if (key.equals("x")) v.x = dr.readFloat();
            else if (key.equals("y")) v.y = dr.readFloat();
            else if (key.equals("damping")) v.damping = dr.readFloat();
        }
        return v;
    }

    @Override
    public Copyable copy() {
        return copyInto(of(0, 0));
    }

    @Override
    public Copyable copyInto(Copyable base) {
        Vec2 v = (Vec2)base;
        v.x = x;
        v.y = y;
        v.angle = angle;
        v.damping = damping;
        v.friction = friction;
        v.tween = tween == null ? null : tween.copy();
        v.variance = variance;
        v.weight = weight;
        v.accelX = accelX;
        v.accelY = accelY;
        v.minSpeed = minSpeed;
        v.maxSpeed = maxSpeed;
        return v;
    }
}
