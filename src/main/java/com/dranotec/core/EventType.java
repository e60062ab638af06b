/*
 * Kinds of Event; only GAME through ERROR have listener lists.
 */
package com.dranotec.core;

public enum EventType
{
	NONE,
	GAME,
	KEYBOARD,
	MOUSE,
	CONTROLLER,
	MOTION,
	GUI,
	NETWORK,
	ERROR,
	GETTER,
	SETTER
}
