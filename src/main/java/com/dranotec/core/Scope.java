package com.dranotec.core;

/**
 * Where an Action delivers its responses: LOCAL to its entity, TARGET to each response's source, GLOBAL through Event.dispatch.
 */
public enum Scope {
    LOCAL,
    TARGET,
    GLOBAL
}
