package com.dranotec.core;

/**
 * How bad an error is: CRITICAL ends the program, WARNING is logged.
 */
public enum ErrorSeverity {
    CRITICAL,
    WARNING
}
