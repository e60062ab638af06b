package com.dranotec.star_reaction;

/**
 * A star's colour-change state.
 */
public enum ColorState {
	NORMAL,
	CHANGING_COLOR,
	SLIDE_REACTABLE,
	SLIDE_REACTING
}
