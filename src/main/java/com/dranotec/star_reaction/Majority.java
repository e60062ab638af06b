/*
 * Counts the list entries whose type matches each owner's type; the right owner replaces the
 * default left one only with a strictly higher count.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;

/**
 * Picks whichever of two objects' types occurs more often in a list.
 */

public final class Majority {
	public PieceType kind;
	public BoardObject owner;
	private BoardObject leftOwner;
	private BoardObject rightOwner;

	public Majority(BoardObject leftOwner, BoardObject rightOwner, ArrayList objects) {
		this.kind = leftOwner.type;
		this.owner = leftOwner;
		int leftCount = 0, rightCount = 0;
		for (BoardObject obj : (ArrayList<BoardObject>) objects) {
			if (obj.type == leftOwner.type) {
				leftCount +=1;
			}
			if (obj.type == rightOwner.type) {
				rightCount +=1;
			}
		}
		// Left 2 and right 3 picks the right owner; 3 and 3 keeps the left.
		if (rightCount > leftCount) {
			this.kind = rightOwner.type;
			this.owner = rightOwner;
		}
	}

}
