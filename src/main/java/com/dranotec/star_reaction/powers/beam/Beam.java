/*
 * Draws a horizontal beam centred on this entity and streams glowing pulses along it from left to
 * right. The beam is three child sprites: a start cap, a middle piece stretched to the length, and
 * an end cap. setLength places these parts. onActivate starts the pulse timer and a looping sound,
 * and fills the beam with evenly spaced pulses. onEvent adds one pulse at the left end for each
 * "pulse_timer_finish" game event this beam sends itself. update drops pulses once they pass the
 * right end. Set the public pulse fields before activation, because the timer period is read from
 * pulseInterval only when onActivate starts it.
 */
package com.dranotec.star_reaction.powers.beam;

import com.dranotec.core.Assets;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Sound;
import com.dranotec.core.Timer;

import java.util.ArrayList;
import java.util.Iterator;

public final class Beam extends Entity
{
	private Entity startPart;
	private Entity middlePart;
	private Entity endPart;
	
	private float length;
	
	private float elapsed = 0.0f;
	
	private Timer pulseEmitter;
	public float pulseInterval;
	public float pulseSpeed;
	public float pulseScaleX;
	public float pulseScaleY;
	private ArrayList pulses;
	
	private String label;
	
	private String colorName;
	
	public Beam( String n, String group, String colorName )
	{
		super( n );
		
		this.colorName = colorName;
		
		startPart = Entity.create( "beam_start" );
		startPart.sprite.setImage( Assets.get( "gfx/special/beam/" + group + "/beam_start" ) );
		// The start cap is shifted by half its own width toward the middle. The end cap gets the
		// mirror shift, so both caps sit inside the span rather than straddling its ends.
		startPart.offset.set( startPart.getWidth()/2.0f, 0.0f );
		addChild( startPart );
		
		middlePart = Entity.create( "beam_middle" );
		middlePart.sprite.setImage( Assets.get( "gfx/special/beam/" + group + "/beam_middle" ) );
		addChild( middlePart );
		
		endPart = Entity.create( "beam_end" );
		endPart.sprite.setImage( Assets.get( "gfx/special/beam/" + group + "/beam_end" ) );
		endPart.offset.set( -endPart.getWidth()/2.0f, 0.0f );
		addChild( endPart );
		
		// This default of 1 holds until setLength runs. Until then the caps are not positioned and
		// the middle piece is not scaled.
		length = 1.0f;
		
		elapsed = 0.0f;
		
		pulseInterval = 0.1f;
		pulseSpeed = 1000.0f;
		pulseScaleX = 1.5f;
		pulseScaleY = 1.5f;
		pulses = new ArrayList();
		
		pulseEmitter = new Timer( "pulse" );
		pulseEmitter.repeatCount = -1;
		addValue( pulseEmitter );
	}
	
	@Override
	public final void onActivate()
	{
		// A beam already destroyed skips all activation work: no sound, no timer and no pulses.
		if( destroyed )
		{
			return;
		}
		
		super.onActivate();
		
		Sound snd = null;
		// The loop is shared by name, so at most one laser loop is started however many beams
		// activate. onDispose stops it by name, which ends the loop whichever beam started it.
		if( !Sound.isPlaying( "laser_loop" ) )
		{
			snd = Sound.create( "laser_loop", Assets.get( "snd/sfx/laser_loop" ) );
			snd.loop = true;
			Sound.play( snd );
		}
		
		pulseEmitter.start( pulseInterval );
		
		// Fill the beam with pulses right away.
		for( float i = 0.0f; i < length; i += (pulseInterval*pulseSpeed) )
		{
			// Pulses are spaced pulseInterval*pulseSpeed apart, the distance a pulse travels in
			// one timer period, so they match the timer-spawned stream. For example, length 500
			// with the defaults gives a step of 100 and five pulses at x = -250, -150, -50, 50 and
			// 150. A length of zero or less adds none.
			Entity flash = Entity.create( "pulse" );
			flash.sprite.setImage( Assets.get( "gfx/special/beam/" + colorName + "/beam_particle" ) );
			flash.position.set( -length/2.0f + i, 0.0f, -1.0f );
			flash.position.velocity.set( pulseSpeed, 0.0f );
			flash.scale.set( pulseScaleX, pulseScaleY );
			
			addChild( flash );
			pulses.add( flash );
		}
	}
	
	@Override
	public final void onDispose()
	{
		Sound.stop( "laser_loop" );
		super.onDispose();
	}
	
	/**
	 * Calling this after activation does not move existing pulses; update drops any that now lie
	 * past the new right end.
	 */
	public final void setLength( float l )
	{
		length = l;
		startPart.position.set( -length/2.0f, 0.0f );
		middlePart.scale.set( length, 1.0f );
		endPart.position.set( length/2.0f, 0.0f );
	}
	
	@Override
	public final void update( float dt )
	{
		// Remove any dead particles.
		ArrayList remove = new ArrayList();
		// Dead pulses are collected first and removed from the list in a second pass. Calling
		// pulses.remove inside this iterator loop would make the iterator throw
		// ConcurrentModificationException.
		for( Iterator i = pulses.iterator(); i.hasNext(); )
		{
			Entity p = (Entity) i.next();
			// Pulses only move in +x, so passing the right end at +length/2 is the one removal
			// test needed.
			if( p.position.getX() > length/2.0f )
			{
				remove.add( p );
				removeChild(p);
			}
		}
		for( Iterator i = remove.iterator(); i.hasNext(); )
		{
			Entity p = (Entity) i.next();
			pulses.remove( p );
		}
		
		super.update( dt );
	}
	
	@Override
	public final void onEvent( Event ev )
	{
		if( ev.type == EventType.GAME )
		{
			// Only events this beam sent itself spawn pulses; the same message from another source
			// is ignored here.
			if( ev.source == this )
			{
				if( ev.message.equals( "pulse_timer_finish" ) )
				{
					Entity flash = Entity.create( "pulse" );
					flash.sprite.setImage( Assets.get( "gfx/special/beam/" + colorName + "/beam_particle" ) );
					flash.position.set( -length/2.0f, 0.0f, -1.0f );
					flash.position.velocity.set( pulseSpeed, 0.0f );
					flash.scale.set( pulseScaleX, pulseScaleY );
					
					// Pulses spawned by the timer fade in over 0.1 s; the ones filled in at
					// onActivate appear at once.
					flash.color.set( 1.0f, 1.0f, 1.0f, 0.0f );
					flash.color.tweenTo( 1.0f, 1.0f, 1.0f, 1.0f, 0.1f, Easing.CONSTANT );
					
					this.addChild( flash );
					pulses.add( flash );
				}
			}
		}
		
		// This handler never stops events itself, so events pass on to the base handler unless
		// something else has stopped them.
		if( !ev.isStopped() )
		{
			super.onEvent( ev );
		}
	}
}
