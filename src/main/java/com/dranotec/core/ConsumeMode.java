package com.dranotec.core;

/**
 * Whether a fired Action lets its trigger event go on (PASS) or stops it (CATCH).
 */
public enum ConsumeMode {
    PASS,
    CATCH
}
