package com.dranotec.core;

/**
 * Where Assets looks for a file: INTERNAL reads a bundled file as plain text.
 */
public enum FileLocation {
    INTERNAL,
    EXTERNAL
}
