/*
 * Lets the player pick one star or bomb, aims the gun at it, then fires 20 bullets 0.05 s apart.
 * applyEffect places a single-square Targeter, and use aims the shared gun at the chosen square.
 * update waits until the gun is aimed, then spawns bullets that fly along the barrel angle. Each
 * bullet carries an "hp" value that drains at bullet speed across the distance to the target. When
 * hp bottoms out, the bullet kills itself and sends this power "particle_effect", which shakes and
 * shatters the piece. The last bullet sends "hit_square" instead, which removes a star, ice block
 * or bomb and cancels the power.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.Bomb;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.IceBlock;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

/**
 * Fires a burst of bullets at a target square.
 * The last bullet removes the piece on that square.
 * 
 */
public final class GatlingGun extends SpecialPower
{
	/**
	 * The burst is twenty shots at least 0.05 s apart, so it lasts about one second.
	 */
	private static final int maxShots = 20;
	private int shotCount;
	private static final float shotInterval = 0.05f;
	private float cooldown;
	
	/**
	 * Latches true once the gun reports it is aimed. Neither armed nor shotCount is ever reset in
	 * this class, so an instance fires one burst.
	 */
	private boolean armed = false;
	
	public GatlingGun()
	{
		super();
		shotsLeft = 1;
        
        shotCount = 0;
        cooldown = 0.0f;
	}
	
	@Override
	public final String getName()
	{
		return "Gatling Gun";
	}

	@Override
	public final String getPowerId()
	{
		return "yellow";
	}

	@Override
	public final String getDescription()
	{
		return "High-powered gatling gun\nshatters a target star.";
	}

	@Override
	public final String getInstructions()
	{
		return "Target a star or bomb.";
	}

	/**
	 * Preload graphics and sounds.
	 * 
	 */
	@Override
	public final void initialize()
	{
		Assets.preload("snd/sfx/shot");
		Assets.preload("gfx/special/bullet");
		Assets.preload("snd/sfx/star_shatter");
	}

	/**
	 * Check if this power can be used.
	 * 
	 * @return True if at least one colored tile or bomb is on the board.
	 */
	@Override
	public final boolean isUnlocked()
	{
		// The power stays locked only when the board has no colour tiles and no bombs.
		if( Board.getInstance().countColorTiles() <= 0 &&
				Board.getInstance().countBombs() <= 0 )
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Gets a list of star colors that can be targeted with this power.
	 * 
	 * @return List of colors able to be targeted by this power.
	 */
	@Override
	public final PieceType[] getStarColors()
	{
		// Colourless stars and all three bomb types count as valid targets alongside the six
		// colours.
		return new PieceType[]
			                 {PieceType.RED, PieceType.ORANGE, PieceType.YELLOW, 
            						PieceType.GREEN, PieceType.BLUE, PieceType.VIOLET,
            						PieceType.COLORLESS,
            						PieceType.BOMB1, PieceType.BOMB2, PieceType.BOMB3,};
	}

	/**
	 * Apply the specific effect of this power by setting up a Targeter.
	 * 
	 */
	@Override
	public final void applyEffect()
	{
		target = new Targeter( TargetShape.SINGLE, TargetMode.FREE );
		target.power = this;
		addChild( target );
	}

	@Override
	public final void unregister()
	{
		super.unregister();
	}

	/**
	 * Select the target square and aim the gun at it.
	 * 
	 * @param x X-coord.
	 * @param y Y-coord.
	 */
	@Override
	public final void use( int x, int y )
	{
		// The base use records the square; targetX and targetY, read by update and onEvent, are
		// inherited.
		super.use( x, y );
		
		GunController gun = GunController.getInstance();
		gun.aimAt( x, y );
	}

	@Override
	public final void cancel()
	{
		super.cancel();
	}

	@Override
	public final void exhaust()
	{
		// The special bar energy is reset with 3 before the base exhaust runs.
		SpecialBar.getInstance().resetEnergy(3);
		super.exhaust();
	}

	/**
	 * Main entity update method.
	 * 
	 * @param dt Delta time.
	 */
	@Override
	public final void update( float dt )
	{
		super.update( dt );
		
		if( active )
		{
			GunController gun = GunController.getInstance();
			
			if( !armed )
			{
				if( gun.isAimed() )
				{
					armed = true;
				}
			}
			
			if( armed )
			{
				// On a firing frame the method returns before the decrement, so the countdown
				// resumes on the next frame.
				if( cooldown <= 0.0f && shotCount < maxShots )
				{
					cooldown = shotInterval;
					
					Sound snd = Sound.create( "bullet_shot", Assets.get( "snd/sfx/shot" ) );
					Sound.play( snd );

					float[] fire = gun.getFireDummyPosition();
					float barrel = gun.getBarrelAngle();
					
					// This is the centre of the target square in screen coordinates; it sets the
					// bullet's travel distance.
					float[] target = Board.getInstance().getTileCenter( targetX, targetY );
                    
					float bulletDistance = Geometry.distance( fire[0], fire[1], target[0], target[1] );
					
					Entity e = Entity.create( "projectile" );
					e.position.set( fire[0], fire[1], 32.0f );
					e.sprite.setImage( Assets.get( "gfx/special/bullet" ) );
					e.rotation.set( barrel );
					e.position.velocity.set( 3000.0f * (float)Math.cos( barrel ),
							3000.0f * (float)Math.sin( barrel ) );
					
					// The bullet's "hp" runs down over the distance to the target.
					TweenValue t = new TweenValue( "hp", bulletDistance, Curve.range(0.0f, bulletDistance) );
					// hp starts at bulletDistance and falls 3000 per second, the same rate as the
					// bullet's speed. A distance of 600 therefore reaches the minimum after 0.2 s,
					// when a bullet flying along the barrel reaches the tile centre.
					t.setDelta( -3000.0f );
					e.addValue( t );
					
					// Bullets go into the global entity list, not under this power, so they live
					// on independently of it.
					Core.currentEntities.add( e );
					
					// Only the twentieth shot, where shotCount is 19, ends the power by sending
					// "hit_square".
					if( shotCount == maxShots-1 )
					{
						e.addAction( new Action( "hit_square", 
								new Event( e, EventType.GAME, "hp_minimum_value_reached" ),
								new Event( this, EventType.GAME, "hit_square" ),
								Scope.TARGET ) );
					}
					else
					{
						e.addAction( new Action( "particle_effect", 
								new Event( e, EventType.GAME, "hp_minimum_value_reached" ),
								new Event( this, EventType.GAME, "particle_effect", e.position.velocity ),
								Scope.TARGET ) );
					}
					
					// Every bullet removes itself when its hp runs out, whichever effect it
					// triggered.
					e.addAction( new Action( "kill", 
							new Event( e, EventType.GAME, "hp_minimum_value_reached" ),
							new Event( e, EventType.GAME, "kill" ),
							Scope.LOCAL ) );
					
					// Each shot pulls the gun back by 5 as recoil.
					gun.pullBack( 5.0f );
					
					shotCount++;
					
					return;
				}
				
				cooldown -= dt;
			}
		}
	}

	/**
	 * Event handler.
	 * 
	 * @param ev The inbound event.
	 */
	@Override
	public final void onEvent( Event ev )
	{
		// Only events sent from this power are handled here; others fall through to the base
		// handler.
		if( ev.source == this )
		{
			if( ev.message.equals( "hit_square" ) )
			{
				Board board = Board.getInstance();
				
				// An empty square gives null; the power is still cancelled below.
				BoardObject hitTile = board.getTile( targetX, targetY );
				
				if( hitTile != null )
				{
					if( hitTile instanceof Star )
					{
						board.removeTile( targetX, targetY );
					}
					if( hitTile instanceof IceBlock )
					{
						board.removeTile( targetX, targetY );
					}
					if( hitTile instanceof Bomb )
					{
						board.removeTile( targetX, targetY );
					}
					board.boardChanged = true;
				}
				
				// super.cancel is called here so the power ends once the last bullet lands.
				super.cancel();
				
				// Stopping the event keeps the base handler from processing it again.
				ev.stop();
			}
			else if( ev.message.equals( "particle_effect" ) )
			{
				Board board = Board.getInstance();
				BoardObject hitTile = board.getTile( targetX, targetY );
				float[] target = board.getTileCenter( targetX, targetY );
				// The bullet's velocity vector arrives as event data and sets the direction the
				// fragments fly.
				Vec2 dir = (Vec2) ev.data;
				
				if( hitTile != null )
				{
					// Each hit gives the piece a random jolt of up to 8 units and up to 0.15 rad
					// of rotation. These are not reset here.
					hitTile.offset.set( Geometry.randomSigned() * 8.0f, Geometry.randomSigned() * 8.0f );
					hitTile.rotation.set( Geometry.randomSigned() * 0.15f );
					
					boolean pieceShattered = false;
					
					// Sound
					Sound snd = Sound.create( "bullet_hit", Assets.get( "snd/sfx/star_shatter" ) );
					Sound.play( snd );
					
					// Color-specific stuff.
					if( hitTile instanceof Star )
					{
						// Only stars shatter into fragments; ice blocks and bombs get only the
						// jolt and the impact sound.
						pieceShattered = true;
						
						// star shatter sound
						if( !Sound.isPlaying( "yellow_glass" ) )
						{
							if( Geometry.randomBoolean() )
							{
								snd = Sound.create( "yellow_glass", Assets.get( "snd/sfx/glass1" ) );
								Sound.play( snd );
							}
							else
							{
								snd = Sound.create( "yellow_glass", Assets.get( "snd/sfx/glass2" ) );
								Sound.play( snd );
							}
						}
					}
					
					if( pieceShattered )
					{
						// particles
						float sz = 0.4f;
						int particleAmount = 5;
						// The "low" particle setting cuts the fragments per hit from 5 to 3.
						if( Core.settings.get( "particle_amount" ).equals( "low" ) )
						{
							particleAmount = 3;
						}
						
						for( int i = 0; i < particleAmount; i++ )
						{
							// Choose which explosion particle to display.
							int iType;
							if( hitTile.getType() != PieceType.COLORLESS )
							{
								// Fragments are stored in groups of eight per colour, so a
								// colour's group starts at its value shifted left by three, that
								// is, times eight. iIndex then picks one fragment within that
								// group.
								iType = hitTile.getType().getValue() << 3;
							}
							else
							{
								// White explosion set.
								iType = 6 << 3;
							}
							
							int iIndex = Geometry.randomInt( 0, 7 );
							
							Entity flash = (Entity) Star.fragments.get( iType + iIndex );
							// The stored fragment is cloned so the shared template stays
							// untouched.
							flash = (Entity) flash.clone();
							flash.position.set( target[0] + Geometry.randomSigned() * (flash.sprite.getWidth()) * sz,
									target[1] + Geometry.randomSigned() * (flash.sprite.getHeight()) * sz, 32.0f );
							flash.scale.set( 1.0f, 1.0f );
							float vX = Geometry.randomSigned() * 250.0f;
							// vY starts between -250 and -750 while acceleration pushes +2000 in
							// y, so fragments arc up and fall back.
							float vY = -250.0f - (float)Math.random() * 500.0f;
							float w = Geometry.randomSigned() * 100.0f;
							
							// 15% of the bullet's velocity is added, so fragments drift the way
							// the bullet flew; a bullet moving 3000 in x adds 450 to vX.
							vX += dir.getX() * 0.15f;
							vY += dir.getY() * 0.15f;
							
							flash.position.velocity.set( vX, vY );
							flash.position.velocity.setAcceleration( 0, 2000 );
							flash.rotation.velocity.set( w );
							flash.rotates = true;
							flash.moves = true;
							flash.additive = true;
							flash.lit = false;
							
							Core.currentEntities.add( flash );
						}
					}
				}
				
				// The event is stopped even when the square was empty.
				ev.stop();
			}
		}
		
		if( !ev.isStopped() )
		{
			super.onEvent( ev );
		}
	}
}
