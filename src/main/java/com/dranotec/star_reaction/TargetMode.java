package com.dranotec.star_reaction;

/**
 * How a Targeter is aimed: FREE snaps to cells and arms the gun on a valid target; ENDLESSORANGE fires at once on a drag.
 */
public enum TargetMode {
	FREE,
	ENDLESSORANGE
}
