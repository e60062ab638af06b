/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.dranotec.star_reaction;

public final class EmptyA {
}
