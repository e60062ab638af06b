package com.dranotec.core;

/**
 * A component holding the Shape used to hit-test or collide its host entity (a button's
 * "button_bounding_box", a wire segment's "segment_bb", the collision box "<type>_cbb"). The
 * shape follows the host: its parent is the host and its position, angle and scale are relative
 * to the host's, but it is not one of the host's children, so it is neither updated nor drawn as
 * one. With autoRefresh set, the shape's size follows the host's unscaled size.
 */
public class BoundingEntity extends Entity2 {
    private final static String INIT = "<BoundingEntity>";

    /** The shape; read it through getShape(), which makes sure it follows the host. */
    public Shape shape;

    /** Keeps the shape's size equal to the host's (its set size, else its sprite's). */
    public boolean autoRefresh;

    /** The host the shape is linked to, or null. */
    private Entity linkedHost;

    public BoundingEntity(String name) {
        super(name);
        typeName = "BoundingEntity";
    }

    public void setShape(Shape s) {
        if (shape != null && shape != s) unlink();
        shape = s;
        follow();
    }

    public void addShape(Shape s) {
        setShape(s);
    }

    public Shape getShape() {
        follow();
        return shape;
    }

    public Shape getBoundingShape() {
        return getShape();
    }

    /**
     * Makes the host the shape's parent, so the shape's world position, angle and scale derive
     * from the host's.
     */
    private void follow() {
        if (shape == null || !(owner instanceof Entity)) return;
        Entity host = (Entity)owner;
        if (linkedHost == host && shape.parent == host) return;
        linkedHost = host;
        if (host.children.contains(shape)) return;
        // addChild links the shape's transform to the host; taking it out of the child list
        // again keeps the link without making it a drawn and updated child.
        host.addChild(shape);
        host.children.remove(shape);
    }

    private void unlink() {
        if (linkedHost != null && shape.parent == linkedHost && !linkedHost.children.contains(shape)) {
            shape.parent = null;
        }
        linkedHost = null;
    }

    /**
     * Sets the shape's size to the host's unscaled size (the host's scale already applies to the
     * shape).
     */
    public void refresh() {
        if (shape == null || !(owner instanceof Entity)) return;
        Entity host = (Entity)owner;
        float w = host.computeWidth();
        float h = host.computeHeight();
        if (shape.size.getX() != w || shape.size.getY() != h) shape.size.set(w, h);
    }

    /**
     * Keeps the shape on its host and steps it (its tweens and onStep) unless it is inactive.
     */
    @Override
    public void update(float dt) {
        if (disposed) return;
        follow();
        if (autoRefresh) refresh();
        if (shape != null && shape.active && !shape.disposed) shape.update(dt);
        super.update(dt);
    }

    @Override
    public void onEvent(Event e) {
        if (e.message.equals("refresh_bounding_box")) {
            refresh();
            e.stop();
        }
    }

    @Override
    public void onDispose() {
        if (shape != null) {
            unlink();
            shape.dispose();
        }
    }

    /**
     * Reads a "<BoundingEntity>" data text: name, shape (BOX or CIRCLE; BOX if left out), width
     * and height (the shape's size; without them the size follows the host, see autoRefresh),
     * x and y (the shape's position relative to the host). Other keys go to the store.
     */
    public static BoundingEntity parse(String data) {
        DataReader dr = new DataReader(data);
        if (!dr.getType().equals(INIT)) {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= " + INIT);
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        BoundingEntity be = new BoundingEntity("bounding_box");
        ShapeType type = ShapeType.BOX;
        float w = 0;
        float h = 0;
        float x = 0;
        float y = 0;
        while (dr.hasNext()) {
            String key = dr.next();
            if (key.equals("name")) be.name = dr.next();
            else if (key.equals("shape")) type = dr.next().trim().equalsIgnoreCase("CIRCLE") ? ShapeType.CIRCLE : ShapeType.BOX;
            else if (key.equals("width")) w = dr.readFloat();
            else if (key.equals("height")) h = dr.readFloat();
            else if (key.equals("x")) x = dr.readFloat();
            else if (key.equals("y")) y = dr.readFloat();
            else be.put(key, dr.next());
        }
        Shape s = Shape.create(type);
        s.size.set(w, h);
        s.position.set(x, y);
        be.autoRefresh = w == 0 && h == 0;
        be.setShape(s);
        return be;
    }

    @Override
    public Copyable copy() {
        return copyInto(new BoundingEntity(name));
    }

    @Override
    public Copyable copyInto(Copyable base) {
        BoundingEntity be = (BoundingEntity)super.copyInto(base);
        be.autoRefresh = autoRefresh;
        be.setShape(shape == null ? null : (Shape)shape.copy());
        return be;
    }
}
