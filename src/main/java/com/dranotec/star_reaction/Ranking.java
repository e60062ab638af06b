/*
 * Holds a board cell (column, row) with a piece type and an optional directive. Its ordering makes
 * a sort visit the highest row first and each row left to right.
 */
package com.dranotec.star_reaction;

public final class Ranking implements Comparable {
	public int column;
	public int row;
	public int pieceType;
	public String directive;

	public Ranking(int column, int row, int pieceType) {
		this.column = column;
		this.row = row;
		this.pieceType = pieceType;

		directive = null;
	}

	/**
	 * Higher rows sort first. On equal rows, the lower column comes first.
	 */
	private int compareWith(Ranking x) {
		if (row > x.row) {
			return -1;
		}
		else if (row == x.row) {
			if (column < x.column) {
				return -1;
			}
			else if (column == x.column) {
				return 0;
			}
			else {
				return 1;
			}
		}
		return 1;
	}

	@Override
	public final int compareTo(Object comp) {
		// The argument is cast to Ranking, so any other type throws ClassCastException.
		return compareWith((Ranking) comp);
	}
}
