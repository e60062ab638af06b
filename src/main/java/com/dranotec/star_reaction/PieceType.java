/*
 * Numbers each kind of board piece; createObject maps these values to pieces.
 */
package com.dranotec.star_reaction;

public enum PieceType
{
	VIOLET(0),
	BLUE(1),
	GREEN(2),
	YELLOW(3),
	ORANGE(4),
	RED(5),
	ROCK(6),
	ICE(7),
	BLACKHOLE(8),
	GEYSER(9),
	BOMB(10),
	BOMB1(11),
	BOMB2(12),
	BOMB3(13),
	HOURGLASS(14),
	COLORLESS(15),
	NONEMPTY(97),
	ANY(98),
	EMPTY(99),
	TUTORIAL(101);

	private int value;

	private PieceType(int v)
	{
		value = v;
	}

	public final int getValue()
	{
		return value;
	}

	/**
	 * next and previous index values() by the value, which matches position only up to COLORLESS,
	 * so COLORLESS.next() gives NONEMPTY. From NONEMPTY on, next gives null.
	 */
	public final PieceType next()
	{
		if (value < PieceType.values().length - 1)
		{
			return PieceType.values()[value + 1];
		}
		return null;
	}

	public final PieceType previous()
	{
		if (value > 0)
		{
			return values()[value - 1];
		}
		return null;
	}

	private static PieceType fromName(String n)
	{
		return PieceType.valueOf(PieceType.class, n);
	}

}
