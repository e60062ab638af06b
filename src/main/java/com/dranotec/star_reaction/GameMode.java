/*
 * Lists the game modes; fromString maps an exact constant name to its constant.
 */
package com.dranotec.star_reaction;

public enum GameMode {
		CLASSIC,
		DELUXE,
		ENDLESS,
		CUSTOM,
		AWARDS;

		private static GameMode fromString(String s) {
		  return valueOf(GameMode.class, s);
		}
}
