/*
 * A special power that fires a stream of 40 bullets along a chosen row. use() resets the counters,
 * freezes and locks the board, and slides the gun vertically until its muzzle lines up with the
 * row. Once that slide ends, update() fires one bullet per cooldown, each aimed at column
 * targetX2. Every fifth bullet also carries a "hit_square" action and then advances targetX2, so
 * the 40 shots clear columns 0 through 7 from left to right. onEvent() removes tiles on
 * "hit_square", shakes the target and throws fragments on "particle_effect", and calls cancel()
 * when bullet 40 lands; cancel() unfreezes the board and slides the gun back.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.Rock;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

//------------------------------------------------------------------------------

/**
Fires a rapid barrage along a targeted row, clearing one square of the row
   for every five shots.
*/
public final class GatlingBarrage extends SpecialPower
{
   /// How many bullets this power fires.
   private static final int maxShots = 40;

   /// Current number of bullets fired.
   private int shotCount;

   /// Delay between shots.
   private static final float shotInterval = 0.05f;

   /// How long until the next shot.
   private float cooldown;

   /// Current column to target.
   private int targetX2;

   //---------------------------------------------------------------------------

   /// Constructor.
   public GatlingBarrage()
   {
      // The inherited shot counter starts at two for this power.
      shotsLeft = 2;
   }

   //---------------------------------------------------------------------------

   @Override
   public final String getName()
   {
      return "Gatling Barrage";
   }

   @Override
   public final String getPowerId()
   {
      return "endless_yellow" ;
   }

   @Override
   public final String getDescription()
   {
      return "High-powered Gatling gun\n"
         + "fires at two rows, obliterating\n"
         + "all objects in its path.";
   }

   @Override
   public final String getInstructions()
   {
      return "Target a row.";
   }

   //---------------------------------------------------------------------------

   @Override
   public final void initialize()
   {
      // Preloads the shot sound, bullet texture and impact sound used by update() and onEvent().
      Assets.load( "snd/sfx/shot" );
      Assets.load( "gfx/special/bullet" );
      Assets.load( "snd/sfx/star_shatter" );
   }

   //---------------------------------------------------------------------------

   @Override
   public final boolean isUnlocked()
   {
      // Available regardless of board contents.
      return true;
   }

   //---------------------------------------------------------------------------

   @Override
   public final PieceType[] getStarColors()
   {
      // Reports the single ANY color instead of a list of specific colors.
      return new PieceType[] { PieceType.ANY };
   }

   //---------------------------------------------------------------------------

   @Override
   public final void applyEffect()
   {
      // Row-shaped targeting in free mode.
      target = new Targeter( TargetShape.ROW, TargetMode.FREE );
      target.power = this;
      setTargeter( target );
   }

   /**
      Unregister from all events.
   */
   @Override
   public final void unregister()
   {
      // Unregister.
      super.unregister();
   }

   //---------------------------------------------------------------------------

   @Override
   public final void use(
      final int column,
      final int row )
   {
      // Track this target.
      super.use( column, row );

      // Start this power.
      shotCount = 0;
      // Reset on every use, so a second use fires another full 40 shots starting again at column
      // 0.
      cooldown = 0.0f;
      targetX2 = 0;

      // Stop the board.
      Board.getInstance().stopped = true;
      // Both flags stay set for the whole barrage and are cleared in cancel().
      Board.getInstance().tutorialLocked = true;

      // Get the gun controller.
      GunController gun = GunController.getInstance();

      // Center of the targeted square.
      final float[] pos = Board.getInstance().getTileCenter( column, row );

      // Slide the gun to the row.
      final float[] firePos = gun.getFireDummyPosition();
      // Moves the gun only vertically, by the row center's y minus the muzzle's y, over 0.75 with
      // Hermite easing. For example, a muzzle at y 400 and a row center at 520 give a move of 120.
      // update() does not fire until this move is finished.
      gun.position.tweenBy(
         0.0f, pos[1] - firePos[1],
         0.0f, 0.75f, Easing.HERMITE );
   }

   /**
      Ends the power and slides the gun back.
   */
   @Override
   public final void cancel()
   {
      // Undoes both flags set in use() before the base class cancels the power.
      Board.getInstance().stopped = false;
      Board.getInstance().tutorialLocked = false;

      // Slide the gun back to its resting place.
      GunController gun = GunController.getInstance();
      // Returns the gun to 350 below the main layer's top, keeping its current x and z.
      gun.position.moveTo(
         gun.position.getX(),
         Core.mainLayer.getTop() - 350.0f,
         gun.position.getZ(), 0.75f, Easing.HERMITE );

      super.cancel();
   }

   @Override
   public final void exhaust()
   {
      // Passes 3 to the special bar's energy reset, then defers to the base class.
      SpecialBar.getInstance().resetEnergy( 3 );
      super.exhaust();
   }

   //---------------------------------------------------------------------------

   @Override
   public final void update( final float dt )
   {
      // The base update runs first, so active reflects this frame.
      super.update( dt );

      final GunController gun = GunController.getInstance();

      // No shots fire while the gun is still sliding into line with the row.
      if( ( active ) && ( gun.position.isIdle() ) )
      {
         // The firing frame does not subtract dt. With 16 ms frames the cooldown goes 0.05, 0.034,
         // 0.018, 0.002, -0.014, and the next frame fires, so shots come five frames apart. After
         // 40 shots only this branch runs.
         if( ( cooldown > 0.0f ) || ( shotCount >= maxShots ) )
         {
            cooldown -= dt;
         }
         else
         {
            // The count is incremented before use, so bullets are numbered 1 to 40, and bullet 40
            // is the one onEvent() waits for.
            ++shotCount;

            Sound.play(
               Sound.create(
                  "bullet_shot",
                  Assets.get( "snd/sfx/shot" ) ) );

            cooldown = shotInterval;

            // The barrel turns along the row to the column this shot is for.
            final float[] rowTarget = Board.getInstance().getTileCenter( targetX2, targetY );
            // The barrel is turned toward the current column first, so the fire position and angle
            // read below already reflect that turn.
            final float[] pivot = gun.getBarrel().position.getAbsolute();
            gun.setAngle( Geometry.angle( pivot[ 0 ], pivot[ 1 ], rowTarget[ 0 ], rowTarget[ 1 ] ) );

            final float[] firePos = gun.getFireDummyPosition();
            final float angle = gun.getBarrelAngle();
            final float[] targetPos = Board.getInstance().getTileCenter(
               targetX2, targetY );

            // Only the horizontal gap counts, because the gun was slid level with the row.
            final float distance = Math.abs( targetPos[ 0 ] - firePos[ 0 ] );

            // Add the bullet.
            final float bulletVel = 2500.0f;
            // The hp drains at 2500, the same rate as the bullet speed, so it runs out as the
            // bullet covers that horizontal gap.
            final float bulletDamage = 2500.0f;

            Entity projectile = Entity.create( "bullet" );
            projectile.transform.set(
               firePos[ 0 ], firePos[ 1 ], 32.0f );
            projectile.sprite.setTexture(
               Assets.get( "gfx/special/bullet" ) );
            projectile.rotation.setAngle( angle );
            projectile.transform.velocity.set(
               bulletVel * (float)Math.cos( angle ),
               bulletVel * (float)Math.sin( angle ) );
            TweenValue hp = new TweenValue(
               "hp", distance, Curve.create( 0.0f, distance ) );
            hp.setDelta( -bulletDamage );
            projectile.addValue( hp );

            // The number and column travel with the bullet because targetX2 may have moved on by
            // the time its events arrive.
            projectile.setProperty( "projectile_num", shotCount );
            projectile.setProperty( "target_x", targetX2 );

            // Add actions; every fifth bullet clears a square.
            if( shotCount % 5 == 0 )
            {
               projectile.addAction( new Action(
                  "hit_square",
                  new Event(
                     projectile,
                     EventType.GAME,
                     "hp_minimum_value_reached" ),
                  new Event(
                     this, EventType.GAME, "hit_square", projectile ),
                  Scope.TARGET ) );

               // Advances after the fifth bullet at a column. Bullets 1 to 5 aim at column 0,
               // bullet 5 clears it, and bullets 6 to 10 aim at column 1.
               ++targetX2;
            }

            // Every bullet, not just each fifth, triggers the shake-and-fragment handling on
            // arrival.
            projectile.addAction( new Action(
               "particle_effect",
               new Event(
                  projectile,
                  EventType.GAME,
                  "hp_minimum_value_reached" ),
               new Event(
                  this, EventType.GAME, "particle_effect", projectile ),
               Scope.TARGET ) );
            // Killing the bullet is local and runs on the same hp minimum as the actions above.
            projectile.addAction( new Action(
               "kill",
               new Event(
                  projectile,
                  EventType.GAME,
                  "hp_minimum_value_reached" ),
               new Event(
                  projectile, EventType.GAME, "kill" ),
               Scope.LOCAL ) );
            Core.currentEntities.addEntity( projectile );

            // Each shot pulls the gun back by 5, less than Desaturate's 8.
            gun.pullBack( 5.0f );
         }
      }
   }

   //---------------------------------------------------------------------------

   @Override
   public final void onEvent(
      final Event event )
   {
      // If it's our event...
      if( event.source == this )
      {
         // The column comes from the bullet's own property, not from targetX2, which is already
         // further along.
         if( event.message.equals( "hit_square" ) )
         {
            // Get the board.
            final Board board = Board.getInstance();

            // Get the local x.
            final int x = ( (Integer)( (Entity)event.data ).getProperty(
               "target_x" ) ).intValue();
            // The bullet's number is read only to detect the last bullet below.
            final int projectileIndex =
               ( (Integer)( (Entity)event.data ).getProperty(
                  "projectile_num" ) ).intValue();

            // Intersect.
            final BoardObject target = board.getTile( x, targetY );
            final float[] targetCenter = board.getTileCenter( x, targetY );

            // If we have a target...
            if( target != null )
            {
               // Kill whatever was there.
               board.removeTile( x, targetY );
            }

            // Set the board to continue.
            board.boardChanged = true;

            // Only bullet 40, which is also a fifth bullet, ends the power, so cancel() waits for
            // the last hit rather than the last shot.
            if( projectileIndex == maxShots )
            {
               // Cancel the power.
               cancel();
            }
         }
         else if( event.message.equals( "particle_effect" ) )
         {
            // The bullet is needed again below to add part of its velocity to the fragments.
            final Entity projectile = (Entity)event.data;

            // Get the local x.
            final int x = ( (Integer)projectile.getProperty( "target_x" ) )
               .intValue();

            // Intersect.
            final Board board = Board.getInstance();
            // On an empty tile the event is still consumed, but nothing is shaken and no fragments
            // are made.
            final BoardObject target = board.getTile( x, targetY );
            final float[] targetCenter = board.getTileCenter( x, targetY );

            // If we have a target...
            if( ( target != null ) )
            {
               // Each hit gives the target a small random jolt, scaled by 8 for offset and 0.15
               // for rotation.
               target.offset.set(
                  8.0f * Geometry.randomUnit(), 8.0f * Geometry.randomUnit() );
               target.rotation.setAngle( 0.15f * Geometry.randomUnit() );

               // Impact sound.
               Sound.play(
                  Sound.create( "bullet_hit",
                     Assets.get( "snd/sfx/star_shatter" ) ) );

               // Should we add some fragments?
               String fragName = "";
               // Star and rock hits throw fragments; any other object only gets the shake and the
               // impact sound.
               boolean starFrag = false;
               boolean rockFrag = false;

               if( target instanceof Star )
               {
                  starFrag = true;
                  fragName = "gfx/stars/fragment";

                  // A glass sound starts only when no sound named "yellow_glass" is loaded, and
                  // one of two samples is chosen at random.
                  if( !Sound.isLoaded( "yellow_glass" ) )
                  {
                     if( Geometry.randomBoolean() )
                     {
                        Sound.play(
                           Sound.create( "yellow_glass",
                              Assets.get( "snd/sfx/glass1" ) ) );
                     }
                     else
                     {
                        Sound.play(
                           Sound.create( "yellow_glass",
                              Assets.get( "snd/sfx/glass2" ) ) );
                     }
                  }
               }
               else if( target instanceof Rock )
               {
                  rockFrag = true;
                  // Rock fragments reuse the path of the rock's current sprite as their texture.
                  fragName = target.sprite.current.getAsset().getPath();

                  // The same single-sound check applies to the rock crumble sound.
                  if( !Sound.isLoaded( "yellow_rock" ) )
                  {
                     if( Geometry.randomBoolean() )
                     {
                        Sound.play(
                           Sound.create( "yellow_rock",
                              Assets.get( "snd/sfx/rockCrumble" ) ) );
                     }
                     else
                     {
                        Sound.play(
                           Sound.create( "yellow_rock",
                              Assets.get( "snd/sfx/rockCrumble2" ) ) );
                     }
                  }
               }

               // Add a few fragments.
               if( starFrag || rockFrag )
               {
                  // Each hit throws 5 fragments, or 3 on the "low" particle setting.
                  int maxParts = 5;
                  if( Core.settings.get( "particle_amount" )
                     .equals( "low" ) )
                  {
                     maxParts = 3;
                  }

                  for( int i = 0; i < maxParts; ++i )
                  {
                     Entity part = null;
                     // Rock fragments are new entities, while star fragments are copied from
                     // Star.fragments below.
                     if( rockFrag ) part = Entity.create( "part" );

                     float fragScale = 1.0f;

                     if( starFrag )
                     {
                        int index;
                        // Fragments are grouped eight per color, so the type value times eight
                        // picks a group. For example, value 2 gives index 16. Colorless uses 48,
                        // which equals 6 << 3.
                        if( target.getType() != PieceType.COLORLESS )
                           index = target.getType().getValue() << 3;
                        else 
                           index = 48;

                        // A random offset within the group picks one fragment image.
                        final int starPart = 
                           Geometry.randomInt( 0, 7 );

                        // The stored fragment is copied, so the shared entry in Star.fragments is
                        // not reused directly.
                        part =
                           (Entity)( (Entity)Star.fragments.get( index + starPart ) ).copy();
                     }
                     else
                     {
                        part.sprite.setTexture( Assets.get( fragName ) );
                        // Rock fragments are scaled between 0.25 and 0.35, while star fragments
                        // keep a scale of 1.0.
                        fragScale = 0.25f + (float)Math.random() * 0.10f;
                     }

                     // Setup the fragment.
                     part.transform.set(
                        targetCenter[ 0 ] + Geometry.randomUnit()
                        * part.sprite.getWidth() * 0.4f,
                        targetCenter[ 1 ] + Geometry.randomUnit()
                        * part.sprite.getHeight() * 0.4f, 32.0f );
                     // Each fragment starts at a random point within 0.4 of its sprite's size
                     // around the tile center.
                     part.scale.set( fragScale, fragScale );
                     // The sideways speed is a random value scaled by 250. The y speed lies
                     // between -250 and -750.
                     final float xVel = ( Geometry.randomUnit() * 250.0f );
                     final float yVel =
                        -250.0f - ( (float)Math.random() * 500.0f );
                     final float spinVel = Geometry.randomUnit() * 100.0f;
                     // 15% of the bullet's velocity is added, so a bullet moving at 2500 along +x
                     // adds 375 to x.
                     part.transform.velocity.set(
                        xVel + ( projectile.transform.velocity.getX() * 0.15f ),
                        yVel + ( projectile.transform.velocity.getY() * 0.15f ) );
                     // The velocity limits are set to 0 and 2000.
                     part.transform.velocity.setLimits( 0.0f, 2000.0f );
                     part.rotation.velocity.set( spinVel );

                     // Active fragment.
                     part.collidable = true;
                     part.autoRemove = true;
                     part.persistent = true;
                     part.visible = false;

                     // Add it.
                     Core.currentEntities.addEntity( part );
                  }
               }
            }

            // Consume the event.
            event.stop();
         }
      }

      // Keep looking.
      if( !event.isStopped() ) super.onEvent( event );
   }
}

//------------------------------------------------------------------------------
