/*
 * Draws one straight beam piece, built from a start cap, a stretched middle and an end cap,
 * between a start point and an end point. The entity sits at the start point and rotates toward
 * the end, so updateLayout lays every part out along the local x-axis. The middle is scaled to the
 * length and centred at half of it, and the end cap sits at the full length. For example, start
 * (0,0) and end (30,40) give a length of 50, the middle at 25 and the end cap at 50.
 */
package com.dranotec.star_reaction.powers.beam;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;
import com.dranotec.core.Geometry;

public final class LightningSegment extends Entity
{
	private Entity startPart;
	private Entity middlePart;
	private Entity endPart;
	
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	
	/**
	 * Stays 1 and sets the cap scale and the middle piece's thickness.
	 */
	private float scale;
	
	public LightningSegment( String group )
	{
		super( "lightning_line" );
		
		scale = 1.0f;
		
		startPart = Entity.create( "beam_start" );
		startPart.sprite.setImage( Assets.get( "gfx/special/beam/" + group + "/beam_start" ) );
		startPart.offset.set( startPart.getWidth()/2.0f, 0.0f );
		startPart.scale.set( scale, scale );
		addChild( startPart );
		
		middlePart = Entity.create( "beam_middle" );
		middlePart.sprite.setImage( Assets.get( "gfx/special/beam/" + group + "/beam_middle" ) );
		addChild( middlePart );
		
		endPart = Entity.create( "beam_end" );
		endPart.sprite.setImage( Assets.get( "gfx/special/beam/" + group + "/beam_end" ) );
		endPart.offset.set( -endPart.getWidth()/2.0f, 0.0f );
		endPart.scale.set( scale, scale );
		addChild( endPart );
		
		endY = endX = startY = startX = 0.0f;
	}
	
	public final void setStart( float x, float y )
	{
		startX = x;
		startY = y;
		// Only setStart moves the entity; setEnd changes only the rotation and part positions.
		position.set( startX, startY );
		
		updateLayout();
	}
	
	public final void setEnd( float x, float y )
	{
		endX = x;
		endY = y;
		
		updateLayout();
	}
	
	private void updateLayout()
	{
		float len = Geometry.distance( startX, startY, endX, endY );
		
		middlePart.scale.set( len, scale );
		middlePart.position.set( len/2.0f, 0.0f );
		endPart.position.set( len, 0.0f );
		rotation.set( Geometry.angle( startX, startY, endX, endY ));
	}
}
