package com.dranotec.core;

import java.util.ArrayList;

/**
 * Recycles copies of a prototype.
 */
public final class ObjectPool {
    private final Copyable prototype;
    private final ArrayList<Object> free = new ArrayList<Object>();

    public ObjectPool(Copyable prototype) {
        this.prototype = prototype;
    }

    /**
     * @return A recycled object, or a new copy of the prototype. The copy is made with
     *         copyInto(null), since a pooled class's copy() may itself come from the pool.
     */
    public synchronized Object obtain() {
        if (!free.isEmpty()) return free.remove(free.size() - 1);
        return prototype.copyInto(null);
    }

    public synchronized void free(Object o) {
        if (o != null && !free.contains(o)) free.add(o);
    }
}
