package com.dranotec.star_reaction;

/**
 * The kind of a player's move, recorded in Move and read by the awards.
 */
public enum ActionType {
	STAR_SWAP,
	CHAIN,
	CHAIN_END,
	BOMB_DEFUSE,
	BOMB_EXPLODE,
	BOMB_EXPLODE_NORMAL,
	LEVEL_CLEAR,
	USE_POWER,
	MISC
}
