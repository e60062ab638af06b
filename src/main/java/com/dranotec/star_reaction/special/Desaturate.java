/*
 * A single-shot special power that fires an acid projectile at one chosen square and turns a star
 * there colorless. use() records the target and aims the gun. Then update() launches the
 * projectile and a particle trail, once the power is active, the gun reports ready and no
 * projectile exists yet. The projectile starts with an "hp" equal to its distance from the target.
 * When that hp reaches its minimum, it sends "hit_square" to this power and kills itself.
 * onEvent() answers by desaturating a star on that tile, flagging the board as changed, playing a
 * splash and burn effect, and cancelling the power.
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
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

import java.util.ArrayList;

//------------------------------------------------------------------------------

/**
Changes a target color to colorless.
*/
public final class Desaturate extends SpecialPower
{
   /// The acid projectile once fired.
   private Entity projectile;

   //---------------------------------------------------------------------------

   /// Constructor.
   public Desaturate()
   {
      // The inherited shot counter starts at one for this power.
      shotsLeft = 1;
      // A null projectile is what lets update() launch. Once set, nothing in this class clears it,
      // so each instance launches at most one projectile.
      projectile = null;
   }

   //---------------------------------------------------------------------------

   @Override
   public final String getName()
   {
      return "Desaturate";
   }

   @Override
   public final String getPowerId()
   {
      return "green" ;
   }

   @Override
   public final String getDescription()
   {
      return "Acid eats away at a target star,\n"
         + "turning it colorless. (Colorless stars\n"
         + "can be matched with any color.)";
   }

   @Override
   public final String getInstructions()
   {
      return "Target a star.";
   }

   //---------------------------------------------------------------------------

   @Override
   public final void initialize()
   {
      // Preloads every sound and frame that update() and onEvent() fetch later. The bullet and
      // burn textures are fetched by their folder paths, while their frames are loaded one by one
      // here.
      Assets.load( "snd/sfx/slime" );
      Assets.load( "gfx/special/acidBulletA/frame0000" );
      Assets.load( "gfx/special/acidBulletA/frame0001" );
      Assets.load( "gfx/special/acidBulletA/frame0002" );
      Assets.load( "gfx/special/acidBulletA/frame0003" );
      Assets.load( "gfx/special/acidBulletA/frame0004" );
      Assets.load( "gfx/special/acidBulletA/frame0005" );
      Assets.load( "gfx/special/acidSingle/frame0000" );
      Assets.load( "gfx/special/acidSingle/frame0001" );
      Assets.load( "gfx/special/acidSingle/frame0002" );
      Assets.load( "gfx/special/acidSingle/frame0003" );
      Assets.load( "gfx/special/acidSingle/frame0004" );
      Assets.load( "gfx/special/acidSingle/frame0005" );
      Assets.load( "gfx/special/acidSingle/frame0006" );
      Assets.load( "gfx/special/acidSingle/frame0007" );
      Assets.load( "gfx/special/acidSingle/frame0008" );
      Assets.load( "gfx/special/acidSingle/frame0009" );
      Assets.load( "gfx/special/acidSingle/frame0010" );
      Assets.load( "gfx/special/acidSingle/frame0011" );
      Assets.load( "gfx/special/acidSingle/frame0012" );
      Assets.load( "gfx/special/acidSingle/frame0013" );
      Assets.load( "gfx/special/acidSingle/frame0014" );
      Assets.load( "gfx/special/acidSingle/frame0015" );
      Assets.load( "gfx/special/acidSingle/frame0016" );
      Assets.load( "gfx/special/acidSingle/frame0017" );
      Assets.load( "gfx/special/acidSingle/frame0018" );
      Assets.load( "gfx/special/acidSingle/frame0019" );
      Assets.load( "gfx/special/acidSingle/frame0020" );
      Assets.load( "snd/sfx/sploosh" );
   }

   //---------------------------------------------------------------------------

   @Override
   public final boolean isUnlocked()
   {
      // Scans every tile, skipping empty (null) ones, and returns true at the first tile holding
      // one of the six colored types. A board whose occupied tiles all hold other types gives
      // false, so the power stays locked.
      final Board board = Board.getInstance();

      for( int x = 0; x < Board.boardWidth; ++x )
      {
         for( int y = 0; y < Board.boardHeight; ++y )
         {
            BoardObject obj;
            PieceType t;
            if( ( ( obj = board.getTile( x, y ) ) != null )
               && ( ( ( t = obj.getType() ) == PieceType.RED )
                  || ( t == PieceType.ORANGE )
                  || ( t == PieceType.YELLOW )
                  || ( t == PieceType.GREEN )
                  || ( t == PieceType.BLUE )
                  || ( t == PieceType.VIOLET ) ) )
            {
               return true;
            }
         }
      }

      return false;
   }

   //---------------------------------------------------------------------------

   @Override
   public final PieceType[] getStarColors()
   {
      // The same six colours that isUnlocked() checks for.
      return new PieceType[] {
         PieceType.RED, PieceType.ORANGE, PieceType.YELLOW,
         PieceType.GREEN, PieceType.BLUE, PieceType.VIOLET
      };
   }

   //---------------------------------------------------------------------------

   @Override
   public final void applyEffect()
   {
      // Single-square, free-mode targeting. The targeter is linked back to this power before it is
      // installed.
      target = new Targeter( TargetShape.SINGLE, TargetMode.FREE );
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

      // Aim the gun at the target.
      GunController.getInstance().aimAt( column, row );
   }

   @Override
   public final void cancel()
   {
      super.cancel();
   }

   /**
    * Passes 2 to the special bar's energy reset before the base class exhausts the power.
    */
   @Override
   public final void exhaust()
   {
      SpecialBar.getInstance().resetEnergy( 2 );
      super.exhaust();
   }

   //---------------------------------------------------------------------------

   @Override
   public final void update( final float dt )
   {
      // The base update runs first, so the active flag tested below reflects this frame.
      super.update( dt );

      final GunController gun = GunController.getInstance();

      // All three checks must hold. The null projectile check keeps later frames from firing again
      // while or after the shot flies.
      if( ( active ) && ( gun.isReady() ) && ( projectile == null ) )
      {
         // Play a sound.
         Sound.play(
            Sound.create( "slime", Assets.get( "snd/sfx/slime" ) ) );

         // The muzzle position, barrel angle and target tile center are read in the same frame, so
         // the flight path matches where the gun points now.
         final float[] firePos = gun.getFireDummyPosition();
         final float angle = gun.getBarrelAngle();
         final float[] targetPos = Board.getInstance().getTileCenter(
            targetX, targetY );

         // This is the straight-line distance from the muzzle to the tile center, used below as
         // the projectile's starting hp.
         final float distance =
            Geometry.distance(
               firePos[ 0 ], firePos[ 1 ],
               targetPos[ 0 ], targetPos[ 1 ] );

         // Add the projectile.
         final float bulletVel = 900.0f;

         // The pivot shift below is applied after the texture is set, because it uses the sprite's
         // width.
         projectile = Entity.create( "projectile" );
         projectile.sprite.setTexture(
            Assets.get( "gfx/special/acidBulletA" ) );
         // Shift the pivot forward along the sprite.
         projectile.pivot.offset( 0.4f * projectile.sprite.getWidth(), 0.0f );

         // The projectile starts at the muzzle with depth 32.
         projectile.transform.set(
            firePos[ 0 ], firePos[ 1 ], 32.0f );
         projectile.rotation.setAngle( angle );
         // The velocity is 900 along the barrel angle, for example (900, 0) when the angle is 0.
         projectile.transform.velocity.set(
            bulletVel * (float)Math.cos( angle ),
            bulletVel * (float)Math.sin( angle ) );
         // The hp starts at the distance to the target and is bounded below by zero.
         TweenValue hp = new TweenValue(
            "hp", distance, Curve.create( 0.0f, distance ) );
         // The hp drains by the same 900 the projectile travels, so hp reaches its minimum just as
         // the projectile has covered the distance to the tile center.
         hp.setDelta( -bulletVel );
         projectile.addValue( hp );

         // Add actions.
         projectile.addAction( new Action(
            "hit_square",
            new Event(
               projectile, EventType.GAME, "hp_minimum_value_reached" ),
            new Event( this, EventType.GAME, "hit_square" ),
            Scope.TARGET ) );

         // This and the previous action both fire on the same hp minimum. One forwards
         // "hit_square" to this power (TARGET scope), and this one kills the projectile locally.
         projectile.addAction( new Action(
            "kill",
            new Event(
               projectile, EventType.GAME, "hp_minimum_value_reached" ),
            new Event(
               projectile, EventType.GAME, "kill" ),
            Scope.LOCAL ) );
         Core.currentEntities.addEntity( projectile );

         // Make a particle trail.
         EffectGroup trail = new EffectGroup(
            "acid_splash_psys" );
         // The trail group must be in the entity list before its emitter is added, so it updates
         // together with the projectile.
         Core.currentEntities.addEntity( trail );

         ArrayList<Entity> particles = new ArrayList<Entity>();
         // A template particle for the emitter. It uses the bullet texture at 0.3 scale and is
         // tweened down to zero scale.
         final Entity part = Entity.create( "acid_part" );
         part.transform.set( 0.0f, 0.0f, 30.0f );
         part.sprite.setTexture( Assets.get( "gfx/special/acidBulletA" ) );
         part.rotation.reversed = true;
         part.scale.set( 0.3f, 0.3f );
         part.scale.tweenTo( 0.0f, 0.0f, 1.0f, Easing.CONSTANT );
         part.collidable = true;
         part.autoRemove = true;
         part.persistent = true;
         particles.add( part );
               
         // The emitter draws its particles from the one-entry list built above.
         ParticleEmitter dest = new ParticleEmitter( "gen", particles );
         dest.life.setValue( 0.0f );
         
         dest.stopped = true;
         // 40 is halved to 20 when the particle_amount setting is "low".
         dest.rate = 40.0f;
         if( Core.settings
            .get( "particle_amount" ).equals( "low" ) )
            dest.rate /= 2.0f;
   
         dest.lifeScale = 9999.0f;
         // Particles are thrown at 1500 along the barrel direction, faster than the 900
         // projectile, and spread by an angular spread of 0.125.
         dest.velocity.set(
            1500.0f * 
            (float)Math.cos( gun.getBarrelAngle() ),
            1500.0f *
            (float)Math.sin( gun.getBarrelAngle() ) );
         dest.velocity.friction = 1.0f;
         dest.angularSpread = 0.125f;
         dest.randomness = 0.25f;
   
         // The emitter sits at the muzzle, not on the projectile.
         dest.position.set( firePos[ 0 ], firePos[ 1 ] );
      
         trail.addEffect( dest );
         
         // A constant 2700 push along +y acts on the trail particles.
         trail.addEffect(
            new Wind( "gravity", Vec2.create( 0.0f, 2700.0f ) ) );

         // Pull back the gun.
         gun.pullBack( 8.0f );
      }
   }

   //---------------------------------------------------------------------------

   @Override
   public final void onEvent(
      final Event event )
   {
      // If it's our event...
      if( ( event.source == this )
         && ( event.message.equals( "hit_square" ) ) )
      {
         // Get the board.
         final Board board = Board.getInstance();

         // Intersect.
         final BoardObject target = board.getTile( this.targetX, this.targetY );
         // The world-space tile center positions the splash particles, which live in the global
         // entity list.
         final float[] targetCenter = board.getTileCenter(
            this.targetX, this.targetY );

         // The board-local center positions the burn sprite, which becomes a child of the board
         // below.
         final float[] squareCenter = Board.getTileLocalCenter(
            this.targetX, this.targetY );

         // If we have a target...
         if( target != null )
         {
            // Only a Star is turned colorless. Any other object on the tile still marks the board
            // changed, while an empty tile leaves the flag untouched.
            if( target instanceof Star )
            {
               Star star = (Star)target;
               star.fadeToColorless();
            }

            // Set the board to continue.
            board.boardChanged = true;
         }

         // The splash sound and the effects below play even when the tile is empty.
         Sound.play(
            Sound.create( "sploosh", Assets.get( "snd/sfx/sploosh" ) ) );

         // Acid burn effect.
         final Entity acidSingle = Entity.create( "acid_single" );
         // The burn animation is fetched by folder path, like the bullet.
         acidSingle.sprite.setTexture(
            Assets.get( "gfx/special/acidSingle" ) );
         acidSingle.transform.set( squareCenter[ 0 ], squareCenter[ 1 ], 99.0f );
         // When its animation stops, the burn sprite sends "remove_extra" to the board with itself
         // as data, then kills itself.
         acidSingle.addAction(
            new Action(
               "kill",
               new Event(
                  acidSingle, EventType.GAME, "animation_stop" ),
               new Event[] {
                  new Event(
                     board, EventType.GAME, "remove_extra", acidSingle ),
                  new Event(
                     acidSingle, EventType.GAME, "kill" ),
               },
               Scope.TARGET ) );

         // Being a board child is what makes the local center place the sprite on the tile.
         board.addChild( acidSingle );
         // Also recorded in extraSprites, the board list that the removal event above refers to.
         board.extraSprites.add( acidSingle );

         // Make a particle effect.
         EffectGroup splashEffects = new EffectGroup(
            "acid_splash_psys" );
         // The same particle template as the trail, but used for a burst at the tile.
         Core.currentEntities.addEntity( splashEffects );

         ArrayList<Entity> particles = new ArrayList<Entity>();
         final Entity part = Entity.create( "acid_part" );
         part.transform.set( 0.0f, 0.0f, 30.0f );
         part.sprite.setTexture( Assets.get( "gfx/special/acidBulletA" ) );
         part.rotation.reversed = true;
         part.scale.set( 0.3f, 0.3f );
         part.scale.tweenTo( 0.0f, 0.0f, 1.0f, Easing.CONSTANT );
         part.collidable = true;
         part.autoRemove = true;
         part.persistent = true;
         particles.add( part );
               
         // This emitter reuses the trail's rate, life scale, friction and randomness settings.
         ParticleEmitter dest = new ParticleEmitter( "gen", particles );
         dest.life.setValue( 0.0f );
         
         dest.stopped = true;
         // The rate drops from 40 to 20 on the "low" particle setting.
         dest.rate = 40.0f;
         if( Core.settings
            .get( "particle_amount" ).equals( "low" ) )
            dest.rate /= 2.0f;
   
         dest.lifeScale = 9999.0f;
         // A fixed velocity of 1000 along +x, with spread 1.0 here against 0.125 for the trail,
         // scatters the splash far more widely than the trail.
         dest.velocity.set( 1000.0f, 0.0f );
         dest.velocity.friction = 1.0f;
         dest.angularSpread = 1.0f;
         dest.randomness = 0.25f;
   
         // The burst starts at the tile's world center.
         dest.position.set( targetCenter[ 0 ], targetCenter[ 1 ] );
      
         splashEffects.addEffect( dest );

         // The same 2700 +y wind as the trail.
         splashEffects.addEffect(
            new Wind( "gravity", Vec2.create( 0.0f, 2700.0f ) ) );
         // Cancel the power.
         super.cancel();
      }

      // Keep looking.
      if( !event.isStopped() ) super.onEvent( event );
   }
}

//------------------------------------------------------------------------------
