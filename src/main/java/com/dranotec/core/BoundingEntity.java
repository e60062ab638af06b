package com.dranotec.core;

/** STUB */
public class BoundingEntity extends Entity2 {
    public boolean autoRefresh;
    public Shape shape;
    public BoundingEntity(String name) { super(name); }
}
