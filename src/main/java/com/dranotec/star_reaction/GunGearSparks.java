/*
 * Builds a spark effect from two particle emitters that fire in opposite directions from a shared
 * base angle, with one spark sprite and a downward gravity wind in the same effect group. The
 * owner switches emission on and off and sets the spawn rate. Each update re-aims both emitters
 * against this entity's world angle, so the sparks keep their screen direction while the parent
 * turns. Emission starts disabled.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Color;
import com.dranotec.core.Entity;
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;

public final class GunGearSparks extends Entity
{
    private ParticleEmitter
        leftSpawner,
        rightSpawner;

    private LightningBeam
        sparkSprite;

    /**
     * spreadX and spreadY scale the cosine and sine parts of each emitter's velocity; spreadY is
     * negative, so the sine part points the other way on the y axis.
     */
    private float
        baseAngle,

        // parameters
        spreadX,
        spreadY,
        gravityStrength;

    /**
     * creates a set of randomly distributed sparks
     * @param baseAngle absolute rotation of two emitters
     */
    public GunGearSparks (float baseAngle)
    {
        super ("gun_gear_sparks");

        this.baseAngle = baseAngle;

        spreadX = 700;
        spreadY = -300;
        gravityStrength = 2400;
        
        EffectGroup sparkSystem = new EffectGroup ("gun_spark_psys");

        // Both emitters share this sprite, so attachTo's relativeToEmitter change affects both.
        sparkSprite = new LightningBeam ("gun_particle", new Color (1, 0.9f, 0.7f, 1));
        sparkSprite.dirty = true;
        sparkSprite.ignoreDepth = true;
        sparkSprite.relativeToEmitter = true;

        leftSpawner = new ParticleEmitter ("gen1", sparkSprite);
        leftSpawner.rate = 1;
        leftSpawner.life.setDelta (0.f);
        leftSpawner.lifeScale = 3;
        // The initial velocity uses the base angle alone; update replaces it on every frame.
        leftSpawner.velocity = Vec2.of (spreadX * (float) Math.cos (baseAngle), spreadY * (float) Math.sin (baseAngle));
        leftSpawner.velocity.weight = 1;
        leftSpawner.angularSpread = 0.05f;
        leftSpawner.randomness = 0.55f;
        addChild (leftSpawner);
        sparkSystem.addEffect (leftSpawner);

        rightSpawner = new ParticleEmitter ("gen2", sparkSprite);
        rightSpawner.rate = 1;
        rightSpawner.life.setDelta (0.f);
        rightSpawner.lifeScale = 3;
        // Adding π points this emitter exactly opposite the left one.
        rightSpawner.velocity = Vec2.of (spreadX * (float) Math.cos (baseAngle + Math.PI), spreadY * (float) Math.sin (baseAngle + Math.PI));
        rightSpawner.velocity.weight = 1;
        rightSpawner.angularSpread = 0.05f;
        rightSpawner.randomness = 0.55f;
        addChild (rightSpawner);
        sparkSystem.addEffect (rightSpawner);

        // A constant (0, 2400) pull applied through the effect group, so both emitters' sparks
        // fall the same way.
        sparkSystem.addEffect (new Wind ("gravity", Vec2.of (0, gravityStrength)));

        addChild (sparkSystem);

        // Leaves both emitters disabled, so nothing appears until startEmitting is called.
        this.stopEmitting ();
    }

    /**
     * Both emitters target the given entity and the shared sprite stops following its emitter.
     */
    public void attachTo (Entity e)
    {
        leftSpawner.target = e;
        rightSpawner.target = e;

        sparkSprite.relativeToEmitter = false;
    }
    
    public void startEmitting ()
    {
        leftSpawner.enable ();
        rightSpawner.enable ();
    }

    public void stopEmitting ()
    {
        leftSpawner.disable ();
        rightSpawner.disable ();
    }

    public void setSpawnRate (int rate)
    {
        leftSpawner.rate = rate;
        rightSpawner.rate = rate;
    }

    @Override
    public void update (float dt)
    {
        float parentAngle = rotation.getWorldAngle ();

        // Subtracting the world angle cancels the parent's rotation; e.g. base π/4 under a parent
        // at π/4 gives the left emitter (700, 0) and the right one (-700, about 0).
        leftSpawner.velocity = Vec2.of (spreadX * (float) Math.cos (baseAngle - parentAngle), spreadY * (float) Math.sin (baseAngle - parentAngle));
        rightSpawner.velocity =  Vec2.of (spreadX * (float) Math.cos (baseAngle + Math.PI - parentAngle), spreadY * (float) Math.sin (baseAngle + Math.PI - parentAngle));

        super.update (dt);
    }
}
