package com.dranotec.star_reaction.special;

import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SaveMigration;
import com.dranotec.star_reaction.SpecialPower;

/**
	Pseudo-special power
	
	This displays a message asking users to upgrade to the
	full game or to unlock the Endless Mode special powers.
 */
public final class SupportUsPower extends SpecialPower
{
	@Override
	public final String getName()
	{
		return("Support us!");
	}

	@Override
	public final String getPowerId()
	{
		return("support_us");
	}

	@Override
	public final String getDescription()
	{
		String translation = "";

		// The free version points to the full game. Otherwise the text points to unlocking Endless
		// Mode powers.
		if(SaveMigration.isFreeVersion == true)
		{
			translation += "Support us by upgrading to";
			translation += "\n";
			translation += "the full game! Get all 120 levels,";
			translation += "\n";
			translation += "plus Endless Mode special powers!";
		}
		else
		{
			translation += "Support us by unlocking Endless Mode";
			translation += "\n";
			translation += "special powers! They're super-powerful, and good";
			translation += "\n";
			translation += "at destroying bombs and gaining back time!";
		}

		return(translation);
	}

	@Override
	public final String getInstructions()
	{
		return("");
	}

	@Override
	public final void initialize()
	{
	}
	
	@Override
	public final boolean isUnlocked()
	{
		// Always offered, whatever the board holds.
		return(true);
	}

	@Override
	public final PieceType[] getStarColors()
	{
		// There are no target colours, so callers get null.
		return(null);
	}

	@Override
	public final void applyEffect()
	{
		// Nothing to target; finish right away.
		// That is on the first frame (onActivate): the power is set up as SpecialBar.usePower adds
		// it, and exhausting here would reset the bar's "support_us" before usePower sends the
		// player to the shop.
	}

	@Override
	public final void onActivate()
	{
		super.onActivate();
		exhaust();
	}
}
