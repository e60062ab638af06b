package com.dranotec.core;

/**
 * Whether a download finishes before returning or runs in the background.
 */
public enum LoadMode {
    SYNCHRONOUS,
    ASYNCHRONOUS
}
