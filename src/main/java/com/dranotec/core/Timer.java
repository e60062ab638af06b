package com.dranotec.core;

/** STUB */
public class Timer extends Entity2 {
    public Timer(String name) { super(name); }
}
