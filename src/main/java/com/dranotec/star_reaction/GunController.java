/*
 * Builds and drives a single shared gun: an arm that swings in from off-screen, and a barrel hung
 * at the arm's end that turns toward board tiles. The barrel carries decorative gears, two spark
 * emitters, a glow and a looping power-spark sprite as its children. Callers turn the barrel with
 * aimAt, resetBarrel, applyRecoil or setAngle, and pullBack adds a short recoil. Each update
 * compares the barrel's angle with the one saved on the previous frame, and that difference spins
 * the gears, sets the spark rate and paces the gear sound. Pressing the barrel hides the power
 * effects and dispatches a use_power GAME event.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Geometry;
import com.dranotec.core.Point;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;

public final class GunController extends Entity
{
    /**
     * The barrel angle saved by pullBack while the barrel was at rest, reused when a recoil lands
     * in the middle of a turn.
     */
    private float restAngle = 0;

    /**
     * Set by getInstance and cleared by dispose.
     */
    private static GunController instance;

    // Other names used by callers.
    public boolean isReady () { return isAimed (); }
    public float getAngle () { return getBarrelAngle (); }

    /** Turns the barrel at once so that it points at the given world angle (LightningSquareSpell
     * fires its bolts at -π/4). The arm keeps its own angle. */
    public void setAngle (float angle)
    {
        barrel.rotation.setAngle (angle - rotation.getAngle ());
    }

    private Entity
        barrel,
        pivot;

    private Entity
        leftGear,
        rightGear,
        smallGear;

    private GunGearSparks
        leftSparks,
        rightSparks;

    private Entity
        fireDummy,
        pivotDummy;

    private float
        gearTravel = 0;

    /**
     * prevBarrelAngle holds the barrel's local angle from the end of the previous update, the base
     * for each frame's turn distance.
     */
    private float
        reserveAngle,
        prevBarrelAngle;

    private Point
        spareHandle;

    private Entity
        powerSparks;

    private Flare
        glow;

    private float
        offsetX,
        offsetY,
        offsetZ,
        speedX,
        speedY,
        speedZ;

    /**
     * Becomes true once update snaps the barrel to π/4 during the arm's first swing in; nothing in
     * this class clears it, so the snap happens once per instance.
     */
    private boolean
        kicked;

    /**
     * Lazily creates the gun, so the first call runs the constructor, which reads Core.mainLayer's
     * height.
     */
    public static GunController getInstance ()
    {
        if (instance == null)
        {
            instance = new GunController ();
        }
        return instance;
    }

    private GunController ()
    {
        super ("gun");
        // Starts parked to the left at -π with a 0.75 s ease-out, so the first rotation tween
        // swings the arm up.
        draggable = false;

        // rotatable pivot
        position.set (0, 0, 33);
        sprite.setTexture (Assets.load ("gfx/ui/gun/gun_arm"));
        // Moves the arm's origin to its far end, -700/6 ≈ -116.7 units, so it rotates about that
        // end.
        offset.set (0, -700f  / 6f);
        rotation.set (-3.1415927f);
        rotation.tween.duration = 0.75f;
        rotation.tween.easing = Easing.EASEOUT;

        // rotatable barrel
        barrel = Entity.create ("barrel");
        barrel.sprite.setTexture (Assets.load ("gfx/ui/gun/gun_body"));
        // The barrel turns about its middle, where the pivot sprite sits; it hangs at the arm's far
        // end (the arm's children are placed from its offset origin, its bottom end).
        barrel.offset.set (0, 0);
        barrel.position.set (0, -700f / 6f);
        // The barrel starts pointing straight down (-π/2); update later snaps it to π/4 once the
        // arm is mostly raised.
        barrel.rotation.set (-1.5707964f);
        barrel.rotation.tween.duration = 0.85f;
        barrel.rotation.tween.easing = Easing.EASEOUT;
        addChild (barrel);

        // glow
        glow = Flare.create ();
        glow.hide ();
        barrel.addComponent (glow);

        // dummy firing point
        fireDummy = Entity.create ("dummy_fire_obj");
        // The firing point sits at half the barrel width toward the muzzle, with a large z so it
        // sorts in front; getFireDummyPosition reports its absolute position.
        fireDummy.position.set (barrel.sprite.getWidth () / 2, -110f / 30f, 999f);
        fireDummy.interactive = false;
        fireDummy.hidden = true;
        barrel.addChild (fireDummy);
        
        // dummy pivot point
        pivotDummy = Entity.create ("dummy_pivot_obj");
        // The pivot dummy sits a quarter-ish of the barrel width behind the centre, and
        // getPivotDummyPosition reports its absolute position.
        pivotDummy.position.set (-barrel.sprite.getWidth () / 4.6f, -110f / 30f, 999f);
        pivotDummy.interactive = false;
        pivotDummy.hidden = true;
        barrel.addChild (pivotDummy);
        
        // pivot sprite
        pivot = Entity.create ("pivot");
        pivot.sprite.setTexture (Assets.load ("gfx/ui/gun/gun_pivot"));
        pivot.position.set (0, 0);
        pivot.position.set (barrel.offset.getX () + 250f / 150f, barrel.offset.getY () + 500f / 150f, 100f);
        pivot.interactive = false;
        barrel.addChild (pivot);

        // gears
        leftGear = Entity.create ("gear1");
        leftGear.sprite.setTexture (Assets.load ("gfx/ui/gun/gun_gear"));
        leftGear.tint.set (50, 50, 50, 1f);
        leftGear.position.set (-104f, -50f, -2);
        leftGear.scale.set (0.6f, 0.6f);
        leftGear.interactive = false;
        barrel.addChild (leftGear);

        rightGear = Entity.create ("gear2");
        rightGear.sprite.setTexture (Assets.load ("gfx/ui/gun/gun_gear"));
        rightGear.tint.set (70, 70, 70, 1f);
        rightGear.position.set (-190f / 1.5f, 425f / 15f, -2);
        rightGear.scale.set (0.6f, 0.6f);
        rightGear.interactive = false;
        barrel.addChild (rightGear);

        smallGear = Entity.create ("gear3");
        smallGear.sprite.setTexture (Assets.load ("gfx/ui/gun/gun_gear"));
        smallGear.tint.set (35, 35, 35, 1f);
        smallGear.position.set (-220f / 3f, 1000.f / 15.f,  -2);
        smallGear.scale.set (0.3f, 0.3f);
        smallGear.interactive = false;
        barrel.addChild (smallGear);

        // friction spark emitters
        leftSparks = new GunGearSparks (-0.7853982f);
        leftSparks.position.set (leftGear.position.getX () - 110 / 6.f, leftGear.position.getY () + 240.f / 6, 900);
        barrel.addChild (leftSparks);

        rightSparks = new GunGearSparks (0.7853982f);
        rightSparks.position.set (smallGear.position.getX () - 90.f / 6, smallGear.position.getY () - 60.f / 6, -33.f);
        barrel.addChild (rightSparks);

        // angle distance tracker
        prevBarrelAngle = barrel.rotation.get ();

        // The world's origin is the screen centre: 350 above the bottom edge.
        position.set (0, Core.mainLayer.getHeight () / 2 - 350f);
        position.tween.duration = 1.75f;
        position.tween.easing = Easing.EASEOUT;

        spareHandle = null;
        powerSparks = null;

        kicked = false;

        // A press on the barrel reaches the gun as a GUI event.
        Event.register (this, EventType.GUI);
    }

    /**
     * After the base refresh, the gun and its direct children are marked dirty; a disposed gun is
     * left untouched.
     */
    @Override
    public void refresh ()
    {
        if (disposed)
        {
            return;
        }
        super.refresh ();
        dirty = true;
        for (Entity e : getChildren ())
        {
            e.dirty = true;
        }
    }

    @Override
    public void dispose ()
    {
        // Clearing the static reference lets the next getInstance build a new gun instead of
        // returning the disposed one.
        super.dispose ();
        GunController.instance = null;
    }

    /**
     * Turns the barrel toward the centre of tile (col, row): it takes the angle from the barrel's
     * absolute position to that centre, subtracts a small correction, adds π/4 and eases there
     * over 0.85 s.
     */
    public void aimAt (int col, int row)
    {
        Board board = Board.getInstance ();

        // target
        float tcoord [] = board.getTileCenter (col, row);

        float
            tx = tcoord [0],
            ty = tcoord [1];

        // current barrel pos
        float bcoord [] = barrel.position.getAbsolute ();

        float
            bx = bcoord [0],
            by = bcoord [1];

        // angle diff
        float diff = 0.03926991f;

        if (col == 0 && row >= 3)
        {
            diff = 0.09817477f;
        }
        if (col == 1 && row >= 3)
        {
            diff = 0.07853982f;
        }
        if (col == 2 && row >= 3)
        {
            diff = 0.06283186f;
        }
        if (col == 3 && row >= 3)
        {
            diff = 0.05235988f;
        }

        // rotate
        float tangle = Geometry.angle (bx, by, tx, ty) - diff;
        barrel.rotation.animateFromCurrent (0.7853982f + tangle, 0.85f, Easing.EASEOUT);
    }

    public void applyRecoil (float roff)
    {
        // Eases the barrel to the arm's current angle minus roff.
        barrel.rotation.animateFromCurrent (rotation.get () - roff, 0.85f, Easing.EASEOUT);
    }

    public void resetBarrel ()
    {
        // π/4 is the rest pose: isAimed treats it as not aimed, and update's one-time snap puts
        // the barrel there.
        barrel.rotation.animateFromCurrent (0.7853982f, 0.85f, Easing.EASEOUT);
    }

    public float getBarrelAngle ()
    {
        return barrel.rotation.getWorldAngle ();
    }

    private float [] getBarrelPosition ()
    {
        return barrel.position.getAbsolute ();
    }

    public Entity getBarrel ()
    {
        return barrel;
    }

    public float [] getPivotDummyPosition ()
    {
        return pivotDummy.position.getAbsolute ();
    }

    private boolean isAligned ()
    {
        // True only when both angles equal their exact float values: the arm at -π/4 and the
        // barrel at π/4.
        return rotation.get () == -0.7853982f && barrel.rotation.get () == 0.7853982f;
    }

    public boolean isAimed ()
    {
        // Aimed means a finished turn to any angle other than the π/4 rest pose, so after
        // resetBarrel this stays false.
        return barrel.rotation.isAtRest () && barrel.rotation.get () != 0.7853982f;
    }

    public float [] getFireDummyPosition ()
    {
        return fireDummy.position.getAbsolute ();
    }

    /**
     * Kicks the barrel offset out by dist at once, then eases it back over 0.15 s; the arm and
     * barrel angles get the same snap-and-ease with dangle = dist·3/360, e.g. dist 30 gives 0.25
     * rad.
     */
    public void pullBack (float dist)
    {
        barrel.offset.animateTo (barrel.offset.getX () + dist, 0, 0, 0, Easing.CONSTANT);
        barrel.offset.animateTo (0, 0, 0, 0.15f, Easing.EASEOUT);

        float dangle = dist * 3.f / 360.f;

        rotation.animateFromCurrent (-0.7853982f + dangle, 0, Easing.CONSTANT);
        rotation.animateFromCurrent (-0.7853982f, 0.15f, Easing.EASEOUT);

        // A barrel still mid-turn is not at its target, so the angle saved at its last rest is
        // used instead; a barrel at rest refreshes that saved value.
        float resetAngle = barrel.rotation.get ();
        if (!barrel.rotation.isAtRest ())
        {
            resetAngle = restAngle;
        }
        else
        {
            restAngle = resetAngle;
        }

        // The barrel turns by -dangle while the arm turns by +dangle, and both return over the
        // same 0.15 s.
        barrel.rotation.animateFromCurrent (resetAngle - dangle, 0, Easing.CONSTANT);
        barrel.rotation.animateFromCurrent (resetAngle, 0.15f, Easing.EASEOUT);
    }

    public void slideIn ()
    {
        // align to screen width: the barrel sticks out to the left of the special bar
        position.set (Core.mainLayer.getWidth () / 2 - 95, position.getY ());
        // Over this 1.5 s swing toward -π/4, update's kick condition becomes true.
        rotation.animateFromCurrent (-0.7853982f, 1.5f, Easing.EASEOUT);
    }
    
    public void slideOut ()
    {
        // align to screen width
        position.set (Core.mainLayer.getWidth () / 2 + 500, position.getY ());
        rotation.animateFromCurrent (-3.1415927f, 0.75f, Easing.EASEOUT);
        barrel.rotation.animateFromCurrent (-1.5707964f, 0.85f, Easing.EASEOUT);
    }

    public void activatePower ()
    {
        showPowerSparks ();
        glow.show ();
    }

    public void deactivatePower ()
    {
        hidePowerSparks ();
        glow.hide ();
    }

    private void showPowerSparks ()
    {
        // Only one power-spark sprite exists at a time, so repeated calls do nothing.
        if (powerSparks != null)
        {
            return;
        }

        powerSparks = Entity.create ("power_sparks");
        // Not persistent, and looping until hidePowerSparks asks it to end.
        powerSparks.persistent = false;
        powerSparks.sprite.setTexture (Assets.load ("gfx/special/gunSparks"));
        powerSparks.position.set (85f, -52.5f, 100.f);
        powerSparks.sprite.animation.looping = true;

        barrel.addChild (powerSparks);
    }

    private void hidePowerSparks ()
    {
        if (powerSparks == null)
        {
            return;
        }
        
        // The sprite is killed when its current animation loop ends rather than at once, and the
        // reference is dropped now, so a following showPowerSparks creates a new sprite while the
        // old one finishes.
        powerSparks.addAction (new Action ("kill",
            new Event (powerSparks, EventType.GAME, "animation_loop"),
            new Event (powerSparks, EventType.GAME, "kill"),
            Scope.LOCAL));

        powerSparks = null;
    }

    @Override
    public void update (float dt)
    {
        // Threshold is -π + (π - π/4)·0.75 ≈ -1.374 rad, i.e. once the arm has covered 75% of the
        // swing from -π to -π/4 and the barrel is at rest, the barrel snaps to π/4 once.
        if (!kicked && rotation.get () >= -3.1415927f + ((Math.abs (-3.1415927f) - Math.abs (-0.7853982f)) * 0.75f) && barrel.rotation.isAtRest ())
        {
            barrel.rotation.set (0.7853982f);
            kicked = true;
        }
        if (barrel.rotation.isAtRest ())
        {
            leftSparks.stopEmitting ();
            rightSparks.stopEmitting ();
        }
        else
        {
            float lastAngle = barrel.rotation.get ();
            // The barrel's local turn since the previous frame; its sign sets which way each gear
            // spins.
            float dist =  (lastAngle - prevBarrelAngle);

            // gear spin derived from the barrel's rotation since the last frame
            float windAngle = dist * 4.5f;

            leftGear.rotation.rotateBy (-windAngle);
            rightGear.rotation.rotateBy (windAngle);
            smallGear.rotation.rotateBy (-windAngle);

            // Example: a turn of 0.02 rad gives windAngle 0.09 and rate 22, capped to 20 when
            // particle_amount is low; 90 is the ceiling otherwise.
            int newRate = (int) (Math.abs (windAngle) * 250);
            if (newRate > 90)
            {
                newRate = 90;
            }
            if (Core.settings.getString ("particle_amount").equals ("low") && newRate > 20)
            {
                newRate = 20;
            }
            leftSparks.setSpawnRate (newRate);
            rightSparks.setSpawnRate (newRate);

            // Sparks appear only when windAngle exceeds 0.01, i.e. the barrel turned more than
            // about 0.0022 rad this frame.
            if (Math.abs (windAngle) > 0.01f)
            {
                leftSparks.startEmitting ();
                rightSparks.startEmitting ();
            }
            else
            {
                leftSparks.stopEmitting ();
                rightSparks.stopEmitting ();
            }

            // gearTravel accumulates the gears' spin in radians. The sound plays roughly
            // every 0.75 rad of spin.
            if (gearTravel >= 0.75f)
            {
                // On the frame the sound plays, that frame's spin is not added, so the count
                // carries only the remainder above 0.75.
                gearTravel -= 0.75f;

                // play gear sounds
                Sound.play (Sound.load ("gun_gear", Assets.load ("snd/sfx/gun_gear")));
            }
            else
            {
                gearTravel += (Math.abs (windAngle));
            }
        }
        // Saved on every frame, including frames at rest, so the next distance covers only one
        // frame.
        prevBarrelAngle = barrel.rotation.get ();

        super.update (dt);
    }

    @Override
    public void handleEvent (Event ev)
    {
        if (ev.type == EventType.GAME)
        {
            // show_sparks and remove_sparks toggle only the power sparks and leave the glow as it
            // is.
            if (ev.message.equals ("show_sparks"))
            {
                showPowerSparks ();
                ev.stop ();
            }

            if (ev.message.equals ("remove_sparks"))
            {
                hidePowerSparks ();
                ev.stop ();
            }
        }

        if (ev.type == EventType.GUI)
        {
            // Only a press whose source is the barrel itself counts; presses on other children do
            // not trigger use_power.
            if (ev.source == barrel && ev.message.equals ("press"))
            {
                glow.hide ();
                hidePowerSparks ();

                // dispatch use_power
                Event.dispatch (new Event (this,
                    EventType.GAME,
                    "use_power"));

                // interrupt
                ev.stop ();
            }
        }

        // Every event is still passed to the base handler, including ones stopped above.
        super.handleEvent (ev);
    }
}
