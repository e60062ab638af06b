package com.dranotec.core;

/**
 * The operating system family, derived from os.name.
 */
public enum OsType {
    WINDOWS,
    MAC,
    LINUX,
    UNKNOWN
}
