package com.dranotec.star_reaction;

/**
 * How a board piece is moving: REST and SWAPPING count as idle; FALLING, MOVINGBACK and EFFECT do not.
 */
public enum FallState {
	REST,
	FALLING,
	SWAPPING,
	MOVINGBACK,
	EFFECT
}
