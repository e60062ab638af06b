package com.dranotec.star_reaction;

/**
 * The cell layout a Targeter brackets around its target.
 */
public enum TargetShape {
	SINGLE,
	ROW,
	COLUMN,
	COLUMN3,
	CROSS,
	CROSSBIG,
	DIAMOND,
	SQUARE3,
	SQUARE5R,
	XBIG
}
