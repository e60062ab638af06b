/*
 * Theme colours whose index equals their declaration position; next and previous cycle only
 * through RED to VIOLET, so VIOLET.next() is RED and RED.previous() is VIOLET.
 */
package com.dranotec.star_reaction;

public enum Rainbow {
		TITLE(0),
		MENU(1),
		RED(2),
		ORANGE(3),
		YELLOW(4),
		GREEN(5),
		BLUE(6),
		VIOLET(7);
		
		private int index;
		private Rainbow(int i) {
				index = i;
		}
		
		public final int getIndex() {
			return index;
		}
		
		public final Rainbow next() {
				if (index < values().length - 1) {
						return values()[index + 1];
				}
				return values()[2];
		}
		
		public final Rainbow previous() {
			if (index > 2) {
				return values()[index - 1];
			}
			return values()[values().length - 1];
		}
}
