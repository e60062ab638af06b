package com.dranotec.core;

/**
 * What an Action does after it fires: NONE stays armed, TOGGLE disables it until an enable_trigger event, KILL removes it.
 */
public enum ActionEnd {
    NONE,
    TOGGLE,
    KILL
}
