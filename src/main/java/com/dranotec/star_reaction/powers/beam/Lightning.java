/*
 * Draws a jagged electric bolt between two endpoints. The bolt is a chain of LightningSegment
 * sprites with a LineSegment overlay laid over each one. setEndpoints stores the endpoints and
 * removes the old children and pooled points. It then splits the straight line into equal steps
 * (20 units, or 50 on Android), builds one segment and one overlay per step, and jitters the
 * result. update calls jitterPoints every frame, which moves each inner joint to a random spot
 * around its straight-line point. The lists stay index-aligned: points always holds one more entry
 * than segments and boltParts. setEndpoints must run, with distinct endpoints, before the first
 * update, because jitterPoints refreshes the last bolt part.
 */
package com.dranotec.star_reaction.powers.beam;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Geometry;
import com.dranotec.core.LineSegment;
import com.dranotec.core.Platform;
import com.dranotec.core.Point;
import com.dranotec.core.Sound;

import java.util.ArrayList;
import java.util.Iterator;

public final class Lightning extends Entity
{
	private Point start;
	private Point end;
	
	private ArrayList segments;
	private ArrayList points;
	private ArrayList boltParts;
	
	private String colorName;
	
	private Sound sound;
	
	public Lightning( String n, String colorName )
	{
		super( n );
		
		this.colorName = colorName;
		
		// Points come from a pool and must be returned with free(). onDispose frees these two
		// together with every point still in the list.
		start = Point.obtain( 0.0f, 0.0f, 0.0f );
		end = Point.obtain( 0.0f, 0.0f, 0.0f );
		
		segments = new ArrayList();
		boltParts = new ArrayList();
		points = new ArrayList();
		
		sound = null;
	}

	@Override
	public final void onDispose()
	{
		// sound is set only when this bolt started the shared "lightning" loop. A bolt that found
		// the loop already playing leaves it running on dispose.
		if( sound != null )
		{
			Sound.stop( sound );
		}
		
		start.free();
		end.free();
		
		for( Iterator i = points.iterator(); i.hasNext(); )
		{
			Point p = ((Point)i.next());
			p.free();
		}
		
		super.onDispose();
	}
	
	@Override
	public final void onActivate()
	{
		if( destroyed )
		{
			return;
		}
		
		super.onActivate();
		
		if( !Sound.isPlaying( "lightning" ) )
		{
			sound = Sound.create( "lightning", Assets.get( "snd/sfx/electrocrackle2" ) );
			sound.loop = true;
			Sound.play( sound );
		}
	}
	
	public final void setEndpoints( float sx, float sy, float ex, float ey )
	{
		start.set( sx, sy );
		end.set( ex, ey );

		// Replace all segments with new ones.
		for( Iterator i = segments.iterator(); i.hasNext(); )
		{
			removeChild( (LightningSegment)i.next() );
		}
		
		segments.clear();
		
		for( Iterator i = boltParts.iterator(); i.hasNext(); )
		{
			removeChild( (LineSegment) i.next() );
		}
		boltParts.clear();

        // Points come from a pool and are returned before the list is cleared; every obtained
        // point is freed here or in onDispose.
        for( Iterator i = points.iterator(); i.hasNext(); )
        {
                ((Point)i.next()).free();
        }
        points.clear();		
		
        float pointSep = 20.0f;
        if( Core.platform == Platform.ANDROID )
        {
                pointSep = 50.0f;
        }
        
        // Build points.
        int numSegments = 0;

        // Each segment spans at most pointSep units. For example, a distance of 95 with pointSep
        // 20 gives ceil(4.75) = 5 segments of 19 units each. Coincident endpoints give 0 segments
        // and a single point.
        numSegments = (int) Math.ceil( Geometry.distance( start.getX(), start.getY(), end.getX(), end.getY() )/pointSep );
        
        float xSep = end.getX()-start.getX();
        float ySep = end.getY()-start.getY();
        float cx = start.getX();
        float cy = start.getY();
        // The loop runs numSegments+1 times so both endpoints become points. Positions are built
        // by repeated float addition, so the last point can differ from end by rounding.
        for( int i = 0; i <= numSegments; i++ )
        {
        	Point p = Point.obtain( cx, cy );
        	points.add( p );
        	
        	cx += xSep/numSegments;
        	cy += ySep/numSegments;
        }
		
		
		// Build new segments.
		for( int i = 0; i < points.size()-1; i++ )
		{
			Point startPoint = (Point) points.get( i );
			Point endPoint = (Point) points.get( i+1 );
			
			float sx2 = startPoint.getX();
			float sy2 = startPoint.getY();
			float ex2 = endPoint.getX();
			float ey2 = endPoint.getY();
			// Each adjacent pair of points gets one segment sprite, drawn at 0.3 alpha, plus one
			// line overlay with the same ends.
			LightningSegment s = new LightningSegment( colorName );
			s.setStart( sx2, sy2 );
			s.setEnd( ex2, ey2 );
			s.color.set( 1.0f, 1.0f, 1.0f, 0.3f );
			
			segments.add( s );
			addChild( s );
			
			LineSegment ls = LineSegment.create( sx2, sy2, ex2, ey2 );
			ls.position.set( 0, 0, 10 );
			// The overlay's default image is cleared before the colour-specific line image is set.
			ls.line.sprite.clear();
			ls.line.sprite.setImage( Assets.get( "gfx/special/lightning_line_"+colorName ) );
			boltParts.add( ls );
			addChild( ls );
		}
		
		
		// Jittering at once makes the bolt jagged on its first frame instead of straight until the
		// next update.
		jitterPoints();
		
	}
	
	/**
	 * Rebuilds the straight-line points, segments and overlays from the stored endpoints in the
	 * same way setEndpoints does, but without jittering. The bolt stays straight until the next
	 * update jitters it.
	 */
	private void rebuild()
	{
		// Replace all segments with new ones.
		for( Iterator i = segments.iterator(); i.hasNext(); )
		{
			removeChild( (LightningSegment)i.next() );
		}
		
		segments.clear();
		
		for( Iterator i = boltParts.iterator(); i.hasNext(); )
		{
			removeChild( (LineSegment) i.next() );
		}
		boltParts.clear();
		
		for( Iterator i = points.iterator(); i.hasNext(); )
		{
			((Point)i.next()).free();
		}
		points.clear();
		
	       float pointSep = 20.0f;
	        if( Core.platform == Platform.ANDROID )
	        {
	                pointSep = 50.0f;
	        }
	        
	        // Build points.
	        int numSegments = 0;
	        
	
	        numSegments = (int) Math.ceil( Geometry.distance( start.getX(), start.getY(), end.getX(), end.getY() )/pointSep );
	        
	        float xSep = end.getX()-start.getX();
	        float ySep = end.getY()-start.getY();
	        float cx = start.getX();
	        float cy = start.getY();
	        for( int i = 0; i <= numSegments; i++ )
	        {
	        	Point p = Point.obtain( cx, cy );
	        	points.add( p );
	        		        	
	        	cx += xSep/numSegments;
	        	cy += ySep/numSegments;
	        }
		
		
		// Build new segments.
		for( int i = 0; i < points.size()-1; i++ )
		{
			Point startPoint = (Point) points.get( i );
			Point endPoint = (Point) points.get( i+1 );
			
			float sx2 = startPoint.getX();
			float sy2 = startPoint.getY();
			float ex2 = endPoint.getX();
			float ey2 = endPoint.getY();
			LightningSegment s = new LightningSegment( colorName );
			s.setStart( sx2, sy2 );
			s.setEnd( ex2, ey2 );
			s.color.set( 1.0f, 1.0f, 1.0f, 0.3f );
			
			segments.add( s );
			addChild( s );
			
			LineSegment ls = LineSegment.create( sx2, sy2, ex2, ey2 );
			ls.position.set( 0, 0, 10 );
			ls.line.sprite.clear();
			ls.line.sprite.setImage( Assets.get( "gfx/special/lightning_line_"+colorName ) );
			boltParts.add( ls );
			addChild( ls );
		}
	}
	
	// Randomly displaces the inner joints of the bolt.
	private void jitterPoints()
	{
        // The jitter range matches the point spacing on each platform, so a joint can stray about
        // one step from its base point.
        float jitterSep = 20.0f;
        if( Core.platform == Platform.ANDROID )
        {
                jitterSep = 50.0f;
        }
		
        // Only inner joints, points 1 to size-2, are moved; the two endpoints stay fixed. Offsets
        // are taken from the unmoved base points, not from last frame's joints, so the bolt never
        // drifts.
        for( int i = 0; i < segments.size()-1; i++ )
        {
                LightningSegment s1 = (LightningSegment) segments.get( i );
                LightningSegment s2 = (LightningSegment) segments.get( i+1 );
                
                float jx = ( (Point) points.get( i+1 ) ).getX() + Geometry.randomSigned() * jitterSep;
                float jy = ( (Point) points.get( i+1 ) ).getY() + Geometry.randomSigned() * jitterSep;
                // Each joint is written as the end of segment i and the start of segment i+1, so
                // the chain stays connected. Overlay i is refreshed here. Overlay i+1 is refreshed
                // on the next pass, or by the final refresh for the last overlay.
                s1.setEnd( jx, jy );
                s2.setStart( jx, jy );
                ( (LineSegment) boltParts.get( i ) ).to.set( jx, jy );
                ( (LineSegment) boltParts.get( i + 1 ) ).from.set( jx, jy );
                ( (LineSegment) boltParts.get( i ) ).refresh();
        }
        ( (LineSegment) boltParts.get( boltParts.size() - 1 ) ).refresh();
		
		
	}
	
	@Override
	public final void update( float dt )
	{
		// Joints are moved before the base update so children draw this frame's shape.
		jitterPoints();
		
		super.update( dt );
	}
}
