/*
 * Shows one soft, additive, unlit cloud sprite that fades in, lingers, fades out and removes
 * itself. The constructor gives it a random starting angle. onActivate picks a random shade and
 * scale, then wires two local actions that both listen for "reached_target_color". The first
 * action, on that event, starts a 1.8 s fade to zero alpha and enables the second. Once enabled,
 * the second action turns the next such event into "kill". copyInto carries growthRate and dimmed
 * across on top of the base entity state.
 */
package com.dranotec.star_reaction.powers.beam;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Platform;
import com.dranotec.core.Scope;
import com.dranotec.core.ActionEnd;

public final class BlackHole extends Entity
{
	private float growthRate;
	
	private float spinSpeed;
	
	private float scale;
	
	public boolean dimmed;
	
	public BlackHole()
	{
		super( "bh_part" );
		sprite.setImage( Assets.get( "gfx/special/blackhole_cloud2" ) );
		
		// Math.random() lies in [0, 1), so the starting angle lies in [0, π).
		rotation.setAngle( (float)Math.random() * (float)Math.PI );
		
		growthRate = 3.0f;
		
		Platform platform = Core.platform;
        if( platform == Platform.ANDROID )
        {
        }
		
		lit = false;
		additive = true;
		
		dimmed = true;
	}
	
	@Override
	public final void onActivate()
	{
		if( destroyed )
		{
			return;
		}
		
		// Alpha starts at zero so the following tween fades the cloud in over 0.25 s.
		color.alpha = 0.0f;
		
		// matchColor is 1 - 0.5*r, which lies in (0.5, 1.0]. scaleAmount lies in [0.6, 1.1). A
		// cloud that is not dimmed always tints to full white.
		float matchColor = 1.0f - (float)Math.random() * 0.5f;
		float scaleAmount = 0.6f + (float)Math.random() * 0.5f;
		if( !dimmed )
		{
			matchColor = 1.0f;
		}
		color.tweenTo( matchColor, matchColor, matchColor, 1.0f, 0.25f, Easing.CONSTANT );
		// super is needed because this class's own private scale field hides the inherited Entity
		// scale.
		super.scale.set( scaleAmount, scaleAmount );
		
		// Dimmed clouds sometimes fade out to black instead of their own shade.
		float mc = matchColor;
		if( dimmed && Geometry.randomBoolean() )
		{
			mc = 0.0f;
		}
		Action a = new Action( "fadeout", 
				new Event( this, EventType.GAME, "reached_target_color" ),
				new Event[]
						{
						new Event( this, EventType.GAME, "color.tweenTo", 
								new Object[] 
								       {
										mc, mc, mc, 0.0f, 1.8f, Easing.CONSTANT,
								       } ),
						new Event( this, EventType.GAME, "enable_trigger", "kill" ),
						},
				Scope.LOCAL );
		a.endMode = ActionEnd.TOGGLE;
		a.consumeMode = ConsumeMode.CATCH;
		this.addAction( a );
		
		Action k = new Action( "kill", 
				new Event( this, EventType.GAME, "reached_target_color" ),
				new Event( this, EventType.GAME, "kill" ),
				Scope.LOCAL );
		// The kill action starts disabled, so the "reached_target_color" that ends the fade-in
		// does not remove the cloud. Only the fadeout action enables it.
		k.enabled = false;
		this.addAction( k );		
	}
	
	@Override
	public final void update( float dt )
	{
		super.update( dt );
	}
	
	@Override
	public final Copyable copy()
	{
		return copyInto( null );
	}
	
	@Override
	public final Copyable copyInto( Copyable e )
	{
		if( e == null )
		{
			// A fresh BlackHole runs its constructor, so it gets a new random angle and dimmed =
			// true before super.copyInto and the lines below overwrite its state.
			e = new BlackHole();
		}
		
		super.copyInto( e );
		BlackHole i = (BlackHole) e;
		i.growthRate = growthRate;
		i.dimmed = dimmed;
		
		return i;
	}
}
