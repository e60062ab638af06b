/*
 * A numeric range that clamps values, keeping the given start and end and deriving the ordered
 * bounds from them. The factory methods all build the same object, and evaluate is the same as
 * clamp. serialize writes only start and end through DataWriter, and parse reads them back through
 * DataReader, so the bounds are rebuilt when the curve is read. copy and copyInto go through the
 * same bound setup.
 */
package com.dranotec.core;

/**
 * A numeric range that values are clamped into. start and end keep the order they were given in;
 * minimum and maximum are the lower and upper bound whichever way round they came.
 */
public final class Curve extends Copyable {
    public float start;
    public float end;
    public float minimum;
    public float maximum;

    private Curve(float start, float end) {
        setBounds(start, end);
    }

    /**
     * Every construction and copy passes through here, so the bounds always match start and end:
     * of(5, 2) keeps start 5 and end 2 but sets minimum 2 and maximum 5, and clamp(7) then gives
     * 5.
     */
    private void setBounds(float start, float end) {
        this.start = start;
        this.end = end;
        minimum = Math.min(start, end);
        maximum = Math.max(start, end);
    }

    public static Curve of(float start, float end) {
        return new Curve(start, end);
    }

    public static Curve between(float start, float end) {
        return of(start, end);
    }

    public static Curve range(float start, float end) {
        return of(start, end);
    }

    public static Curve create(float start, float end) {
        return of(start, end);
    }

    public static Curve linear(float start, float end) {
        return of(start, end);
    }

    /**
     * A NaN input fails both comparisons and comes back as NaN.
     */
    public float clamp(float v) {
        if (v < minimum) return minimum;
        if (v > maximum) return maximum;
        return v;
    }

    public float evaluate(float v) {
        return clamp(v);
    }

    public void release() {
    }

    public void serialize(DataWriter dw) {
        dw.begin("Curve");
        dw.writeFloat("start", start);
        dw.writeFloat("end", end);
        dw.end();
    }

    public static Curve parse(String data) {
        DataReader dr = new DataReader(data);
        // A wrong header posts data_cast_fail, but parsing still goes on with the tokens that
        // follow.
        if (!dr.getType().equals("<Curve>")) {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= <Curve>");
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        // A key that is missing from the data leaves its bound at 0.
        float s = 0;
        float e = 0;
        while (dr.hasNext()) {
            String key = dr.next();
            if (key.equals("start")) s = dr.readFloat();
            else if (key.equals("end")) e = dr.readFloat();
        }
        return of(s, e);
    }

    public static Curve deserialize(String data) {
        return parse(data);
    }

    @Override
    public Copyable copy() {
        return of(start, end);
    }

    @Override
    public Copyable copyInto(Copyable base) {
        ((Curve)base).setBounds(start, end);
        return base;
    }
}
