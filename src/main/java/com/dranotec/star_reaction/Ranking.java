package com.dranotec.star_reaction;

public final class Ranking implements Comparable {
	public int timestamp;
	public int score;
	public int level;
	public String label;

	public Ranking(int ts, int s, int l) {
		timestamp = ts;
		score = s;
		level = l;

		label = null;
	}

	/**
	 * Higher scores sort first. On equal scores, the earlier timestamp comes first.
	 */
	private int compareWith(Ranking x) {
		if (score > x.score) {
			return -1;
		}
		else if (score == x.score) {
			if (timestamp < x.timestamp) {
				return -1;
			}
			else if (timestamp == x.timestamp) {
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
		return compareWith((Ranking) comp);
	}
}
