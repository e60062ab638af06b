package com.dranotec.core;

/**
 * Log verbosity, from the fewest messages (MAJOR) to the most (VERBOSE).
 */
public enum LogLevel {
    MAJOR,
    MINOR,
    VERBOSE
}
