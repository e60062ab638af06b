/*
 * Picks an end-of-game message by score band: negative scores get nothing, zero gets a fixed
 * taunt, and higher scores pick at random from one of four tiers. One static index is shared by
 * all tiers so that consecutive calls never return the same index twice in a row. Hints are a
 * separate single-line list with their own random and fixed accessors.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Geometry;

/**
 * Generates appropriate messages for users in different situations.
 * */
public final class Messages {
	/**
	 * Index of the previous pick, shared across every tier. -1 means nothing has been picked yet,
	 * so the first draw is never rejected.
	 */
	private static int lastPick = -1;
	
	private static String[] earlyMessages = { "Keep trying!",
		"Nice try!",
		"Can't find a match?\nLook for sparkling stars!",
		
		"Chain reactions increase your score,\nas well as your time!",
		
		"Use special powers wisely.",
		
		"Sometimes, defusing bombs\nis the right move!",
		
		"Some special powers are\ngood at destroying bombs!",
		"Some special powers are\ngood at regaining time!" };
	
	private static String[] midMessages = { "Pretty good!",
		"Keep it up!",
		"Defuse weak bombs. Destroy strong bombs!",
		"Plan ahead and save your\nspecial powers for panic mode!",
		
		"Plan ahead and save your\nspecial powers for destroying bombs!",
		
		"Looking good...\nbut you can do better!",
		"Nice job! Keep trying!",
		
		"Gatling Barrage is good at destroying bombs!",
		"Lightning Storm can help you\ndestroy bombs or regain time!",
		"The Vaporizer can destroy bombs\nno matter where they are!",
		
		"If you're stuck,\nlook for sparkling stars!" };
	
	private static String[] goodMessages = { "Amazing!",
		"Fantastic!",
		"Great!",
		"Awesome!",
		
		"Acid Splatter can help you\nregain time quickly!",
		"Eruption can help you\nregain time!",
		"Polar Vortex can freeze\nand destroy bombs easily!" };
	
	private static String[] masterMessages = { "You're a master!",
		"Wow!!",
		"This isn't your first time playing, is it?",
		"Teach me your ways!",
		"Epic!",
		"No way!!",
		"Unbelievable!" };
	
	/**
	 * Single-line versions of some tips from the tier lists. They are read only by randomHint and
	 * firstHint.
	 */
	private static String[] hints = {
		"Can't find a match? Look for sparkling stars!",
		"Use special powers wisely.",
		"Chain reactions increase your score, as well as your time!",
		"Defuse weak bombs. Destroy strong bombs!",
		"Some special powers are good at destroying bombs!",
		"Some special powers are good at regaining time!",
	};
	
	/**
	 * The bands are upper-exclusive. For example, 9999 is early, 10000 is mid, 39999 is mid and
	 * 100000 is master.
	 */
	public static String messageForScore(int score) {
		if (score < 0) {
			return "";
		}
		
		if (score == 0) {
			return "You didn't even try, did you?!";
		}
		
		String[] messages;
		
		if (score < 10000) {
			messages = earlyMessages;
		} else if (score < 40000) {
			messages = midMessages;
		} else if (score < 100000) {
			messages = goodMessages;
		} else {
			messages = masterMessages;
		}
		
		// special cases ---------------------------------------------------------------------------------------------
		
		if (messages == masterMessages && (float) Math.random() <= 0.01) {
			// Reached on roughly 1% of master-tier calls. Integer division drops the remainder:
			// 123456 gives 12, so the text reads "IT'S OVER 120 THOUSAAAAAAND!!". lastPick is left
			// untouched on this path.
			int num = score / 10000;
			return "IT'S OVER "+num+"0 THOUSAAAAAAND!!";
		}
		
		// get a random message --------------------------------------------------------------------------------------
		
		int index = Geometry.randomInt(0, messages.length-1);
		
		// The redraw compares only the index, not the tier. So after index 3 of the mid tier,
		// index 3 of the good tier is also rejected.
		while (index == lastPick) {
			index = Geometry.randomInt(0, messages.length-1);
		}
		
		lastPick = index;
		
		return messages[index];
	}
	
	/**
	 * Does not read or update lastPick, so the same hint may come up twice in a row.
	 */
	public static String randomHint() {
		return hints[Geometry.randomInt(0, hints.length-1)];
	}
	
	public static String firstHint() {
		return hints[0];
	}
}
