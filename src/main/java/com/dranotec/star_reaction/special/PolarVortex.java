/*
 * Implements a special power that fires an ice projectile at a target tile, freezes every piece in
 * the diamond of cells within two steps of it, and removes them all a few seconds later. update
 * drives a small state machine on two fields. While projectile is null and frozen is false, it
 * fires once, with a muzzle burst and a looping flight sound. While projectile is set, it emits
 * two swaying particle trails each frame. When the projectile's hp runs out, a hit_square event
 * reaches onEvent, which sets frozen, clears projectile and ices the diamond. It also spawns an
 * impact burst and, through createVortex, a swirling vortex. After that, update counts freezeTimer
 * down and sends itself "finish", which removes the vortex and every tile in the diamond and
 * cancels the power.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.ConsumeMode;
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
import com.dranotec.effect.Attractor;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.Bomb;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.powers.beam.BlackHole;

import java.util.ArrayList;

public final class PolarVortex extends SpecialPower {

	/**
	 * Set while the shot is in flight and cleared on impact. Together with frozen, it selects the
	 * branch update takes.
	 */
	private Entity projectile;
	/**
	 * vortexGen and vortexEffect are filled by createVortex. The finish handler removes them by
	 * the group name "vortex_psys", not through these fields.
	 */
	private ParticleEmitter vortexGen;
	private Attractor vortexEffect;
    /**
     * Seconds between impact and finish. It is only counted down while frozen is true and the gun
     * is ready.
     */
    private float freezeTimer;
    private boolean frozen;
    /**
     * Starts at 0, so the first in-flight frame flips both signs at once, to -1 and +1.
     */
    private float swayTimer;
    
    /**
     * The two signs always stay opposite, so the two trail anchors mirror each other about the
     * flight line.
     */
    private float effect1Sign, effect2Sign;
    
    public PolarVortex() {
        this.shotsLeft = 1;
        this.projectile=null;
        this.freezeTimer=4;
        this.frozen=false;
        this.effect1Sign=1;
        this.effect2Sign=-1;
        this.swayTimer=0;
    }
	
	@Override
	public final String getName() {
		return "Polar Vortex";
	}
	
	@Override
	public final String getPowerId() {
		return "endless_blue";
	}
	
	@Override
	public final String getDescription() {
		return "A polar vortex appears in a target\narea, freezing and destroying\nobjects inside it.";
	}
	
	@Override
	public final String getInstructions() {
		return "Target an area.";
	}
	
    @Override
    public final void initialize() {
        Assets.load("snd/sfx/freeze_shoot");
        Assets.load("gfx/special/snowball");
        Assets.load("gfx/special/iceChunks/iceChunks1");
        Assets.load("gfx/special/iceChunks/iceChunks2");
        Assets.load("gfx/special/iceChunks/iceChunks3");
        Assets.load("snd/sfx/endless_blue_fly");
        Assets.load("gfx/special/iceProjectile/frame0000");
        Assets.load("gfx/special/iceProjectile/frame0001");
        Assets.load("gfx/special/iceProjectile/frame0002");
        Assets.load("gfx/special/iceProjectile/frame0003");
        Assets.load("gfx/special/iceProjectile/frame0004");
        Assets.load("gfx/special/iceProjectile/frame0005");
        Assets.load("snd/sfx/polar_vortex");
        Assets.load("gfx/special/ice_cloud");
        Assets.load("snd/sfx/icesound");
        Assets.load("gfx/special/iceblock");
    }
	
	@Override
	public final boolean isUnlocked() {
	    // Always available, unlike powers that need an empty square.
	    return true;
	}
	
	@Override
	public final PieceType[] getStarColors() {
        PieceType[] starColors={PieceType.ANY};
        return starColors;
	}
	
    @Override
    public final void applyEffect() {
        // The DIAMOND shape matches the 13-cell diamond that onEvent walks around the target.
        this.target=new Targeter(TargetShape.DIAMOND, TargetMode.FREE);
        this.target.power=this;
        this.startTargeting(this.target);
    }
    
    @Override
    public final void unregister() {
        super.unregister();
    }
    
    @Override
    public final void use(int x, int y) {
        super.use(x, y);
        
        GunController gun=GunController.getInstance();
        gun.aimAt(x, y);
    }
    
    @Override
    public final void cancel() {
		super.cancel();
    }
    
    @Override
    public final void exhaust() {
        // Only energy index 1 is reset before the base exhaust.
        SpecialBar.getInstance().resetEnergy(1);
        super.exhaust();
    }

    @Override
    public final void update(float delta) {
        super.update(delta);
        
        if(this.active) {
            GunController gun=GunController.getInstance();
            if(gun.isReady()) {
                // Counts the delay after impact. At 60 frames per second, the 4 seconds last about
                // 240 frames before "finish" is sent straight to onEvent.
                if(this.frozen) {
                    this.freezeTimer-=delta;
                    if(this.freezeTimer<=0) this.onEvent(new Event(this, EventType.GAME, "finish"));
                }
                // After impact, frozen stays true, so this branch fires only once per instance.
                if(this.projectile==null&&!this.frozen) {
                    Sound s;
                    s=Sound.create("freeze_shoot", Assets.get("snd/sfx/freeze_shoot"));
                    s.setVolume(0.75f);
                    Sound.play(s);

                    float[] barrelPos=gun.getFireDummyPosition();
                    float angle=gun.getBarrelAngle();
                    
                    Board board=Board.getInstance();
                    float[] target=board.getTileCenter(this.targetX, this.targetY);
                    // Flight time is distance divided by 300. For example, 600 units gives 2
                    // seconds until hp reaches its minimum and hit_square fires.
                    float distance=Geometry.distance(barrelPos[0], barrelPos[1], target[0], target[1]);
                    
                    float velocity=300;
                    
                    this.projectile=Entity.create("projectile");
                    this.projectile.position.setPosition(barrelPos[0], barrelPos[1], 32);
                    this.projectile.rotation.setAngle(angle);
                    this.projectile.position.velocity.set(velocity*(float)Math.cos(angle), velocity*(float)Math.sin(angle));
                    
                    // the projectile's "hp" runs down with the distance travelled and fires hit_square at zero
                    TweenValue tv=new TweenValue("hp", distance, Curve.create(0, distance));
                    tv.setDelta(-velocity);
                    this.projectile.addValue(tv);
                    this.projectile.addAction(new Action("hit_square", new Event(this.projectile, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square"), Scope.TARGET));
                    this.projectile.addAction(new Action("kill", new Event(this.projectile,EventType.GAME, "hp_minimum_value_reached"), new Event(this.projectile,EventType.GAME, "kill"), Scope.LOCAL));
                    Core.currentEntities.add(this.projectile);
                    
                    // A spinning snowball sprite added as a child, so it travels with the
                    // projectile.
                    Entity shine=Entity.create("shine");
        			shine.sprite.setTexture(Assets.get("gfx/special/snowball"));
        			shine.scale.setScale(0.5f,0.5f);
        			shine.rotation.velocity.set(20);
        			shine.color.setColor(235,235,235,1.0f);
                    
                    this.projectile.addChild(shine);
                    
                    // effect1 and effect2 are empty anchors on layers +1 and -1. The in-flight
                    // branch moves them each frame and emits trail particles from them.
                    Entity effect1=Entity.create("effect1");
                    effect1.position.setPosition(0,0,1);
                    this.projectile.addChild(effect1);
                    
                    Entity effect2=Entity.create("effect2");
                    effect2.position.setPosition(0,0,-1);
                    this.projectile.addChild(effect2);
                    
                    // Muzzle burst: the emitter picks from three ice-chunk templates that shrink
                    // to nothing over 2 seconds and are removed when done.
                    EffectGroup psys=new EffectGroup("freeze_psys");
        		    Core.currentEntities.add(psys);
        		    
        		    ArrayList<Entity> list=new ArrayList<Entity>();

        		    for(int i=1; i<=3; i++) {
                        Entity p=Entity.create("freeze_part");
                        p.position.setPosition(0, 0, 30);
                        p.sprite.setTexture(Assets.get("gfx/special/iceChunks/iceChunks"+i));
                        p.rotation.flipped=true;
                        p.scale.setScale(0.3f,0.3f);
                        p.scale.tweenTo(0, 0, 2, Easing.CONSTANT);
                        p.additive=true;
                        p.fadeOnEnd=true;
                        p.removeWhenDone=true;
                    
                        list.add(p);
        		    }
        		    
        		    ParticleEmitter gen=new ParticleEmitter("gen", list);
        		    gen.life.setValue(0);
        		    gen.stopped=true;
        		    gen.rate=40;
        		    // The low particle setting halves the rate, from 40 to 20.
        		    if(Core.settings.getString("particle_amount").equals("low")) gen.rate/=2;
        		    gen.lifeScale=9999;
        		    // Chunks are shot at speed 1000 along the barrel angle, so they spray in the
        		    // firing direction.
        		    gen.velocity.set(1000*(float)Math.cos(gun.getBarrelAngle()), 1000*(float)Math.sin(gun.getBarrelAngle()));
        		    gen.velocity.damping=1.0f;
        		    gen.randomness=0.25f;
        		    gen.angularSpread=0.125f;
        	        gen.position.setPosition(barrelPos[0], barrelPos[1]);
        	        psys.addEffect(gen);
                    
        		    // A constant (0, 2700) push is applied to the burst, made up of 1500 times
        		    // 1.8.
        		    Wind wind=new Wind("gravity", Vec2.of(0.0f, 1500.0f*1.8f));
                    psys.addEffect(wind);
                    
                    gun.pullBack(10);
                    
                    Sound flying;
                    flying=Sound.create("freeze_fly", Assets.get("snd/sfx/endless_blue_fly"));
                    // Loops until the impact handler stops it by the name "freeze_fly".
                    flying.loop=true;
                    Sound.play(flying);
                } else if(this.projectile!=null) {
                    // The sway uses the projectile's age times 3, so one full sway takes about
                    // 2.09 seconds (2π/3), with an offset of up to ±100.
                    float sine=(float)Math.sin(this.projectile.getAge()*3);
                    
                    // every second the two trails swap sides
                    this.swayTimer-=delta;
                    if(this.swayTimer<=0) {
                        // Adding 1 instead of setting 1 keeps the leftover time, so the flips stay
                        // on a one-second grid even when frames are uneven.
                        this.swayTimer+=1;
                        this.effect1Sign=-this.effect1Sign;
                        this.effect2Sign=-this.effect2Sign;
                    }
                    
                    Entity effect;
                    effect=this.projectile.getChild("effect1");
                    // Only the y offset changes. Because the sign flips while the sine keeps
                    // running, each anchor jumps to its mirror position once per second.
                    effect.position.setPosition(effect.position.getX(), 100*sine*this.effect1Sign);
                    effect=this.projectile.getChild("effect2");
                    effect.position.setPosition(effect.position.getX(), 100*sine*this.effect2Sign);

                    for(int i=1; i<=2; i++) {
                        float[] pos=this.projectile.getChild("effect"+i).position.getPosition();
                        float layer=this.projectile.getChild("effect"+i).position.getZ();
                        // Each anchor emits 2 particles per frame (1 on the low setting), so 4 or
                        // 2 per frame in total.
                        int particles=2;
                        if(Core.settings.getString("particle_amount").equals("low")) particles=1;
                        for(int j=0; j<particles; j++) {
                            Entity particle=Entity.create("ice_particle"+j);
                            particle.position.setPosition(pos[0]+Geometry.random()*20, pos[1]+Geometry.random()*20, layer+32.0f);
                            particle.position.velocity.add(0, 50);
                            particle.position.velocity.damping=0.85f;
                            particle.rotation.setFrom(this.projectile.rotation);
                            particle.sprite.setTexture(Assets.get("gfx/special/iceProjectile"));
                            particle.scale.setScale(0.0f, 0.0f);
                            // The particle grows from zero to 1.5 scale and fades in to full alpha
                            // over 0.2 seconds.
                            particle.scale.tweenTo(1.5f, 1.5f, 0.2f, Easing.CONSTANT);
                            particle.color.setColor(0.92f, 0.92f, 0.92f, 0.0f);
                            particle.color.tweenTo(0.92f, 0.92f, 0.92f, 1.0f, 0.2f, Easing.CONSTANT);
                            // When the fade-in reaches its colour, this action tweens alpha back
                            // to 0 over 0.75 seconds. The kill action below listens for the same
                            // reached_target_color message.
                            Action action=new Action("fadeout", new Event(particle, EventType.GAME, "reached_target_color"), new Event(particle, EventType.GAME, "color.tweenTo", new Object[] {0.92f,0.92f,0.92f,0.0f, 0.75f, Easing.CONSTANT}), Scope.LOCAL);
                            action.consumeMode=ConsumeMode.CATCH;
                            action.endMode=ActionEnd.TOGGLE;
                            particle.addAction(action);
                            particle.addAction(new Action("kill", new Event(particle,EventType.GAME, "reached_target_color"), new Event(particle,EventType.GAME, "kill"), Scope.TARGET));
                            particle.removeWhenDone=true;
                            particle.collidable=false;
                            Core.currentEntities.add(particle);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds the "vortex_psys" group at (x, y). It holds an emitter of ice-cloud particles over a
     * 590 by 590 area and an Attractor with strength -3000, range 150 and swirl 8.5 that does not
     * act on particles. The finish handler removes this group by name.
     */
    private void createVortex(float x, float y) {
        Sound s;
        s=Sound.create("polar_vortex", Assets.get("snd/sfx/polar_vortex"));
        s.setVolume(0.75f);
        Sound.play(s);
        
        EffectGroup vortex_psys=new EffectGroup("vortex_psys");
        Core.currentEntities.add(vortex_psys);
        
        ArrayList<Entity> vortex_list=new ArrayList<Entity>();
        
        // This is the BlackHole type imported from the powers.beam package, not the one in this
        // package. It is used as the particle template with its sprite replaced by the ice cloud.
        BlackHole bh=new BlackHole();
        bh.dimmed=false;
        bh.sprite.clear();
        bh.sprite.setTexture(Assets.get("gfx/special/ice_cloud"));
        bh.position.setPosition(0, 0, 32);
        vortex_list.add(bh);
        
        this.vortexGen=new ParticleEmitter("vortex_gen", vortex_list);
        this.vortexGen.life.setLimit(Curve.create(0, 10));
        this.vortexGen.life.setValue(10);
        // With delta 0, the life value stays at 10 instead of running down, so the emitter keeps
        // going until the group is removed.
        this.vortexGen.life.setDelta(0);
        this.vortexGen.setSize(590, 590);
        this.vortexGen.randomOffset=true;
        this.vortexGen.minOffset=1;
        this.vortexGen.rate=30;
        this.vortexGen.lifeScale=5;
        this.vortexGen.velocity.set(0, 0);
        this.vortexGen.velocity.damping=0.9f;
        this.vortexGen.position.setPosition(x, y);
        vortex_psys.addEffect(this.vortexGen);
        
        this.vortexEffect=new Attractor("vortex", -3000);
		this.vortexEffect.affectsParticles=false;
		this.vortexEffect.range=150;
		this.vortexEffect.swirl=8.5f;
		// The attractor's life is held the same way, so it lasts until finish removes the group.
		this.vortexEffect.life.setDelta(0);
		this.vortexEffect.setSize(20, 20);
		this.vortexEffect.position.setPosition(x, y);
        vortex_psys.addEffect(this.vortexEffect);
    }
	
	@Override
	public final void onEvent(Event e) {
		if(e.source==this) {
			if(e.message.equals("hit_square")) {
			    // Guards against a second hit_square: it does nothing except get stopped below.
			    if(!this.frozen) {
			        // Clearing projectile and setting frozen moves update from the trail branch to
			        // the countdown branch.
			        this.projectile=null;
	                 this.frozen=true;
		                
			         Sound s=Sound.create("icesound", Assets.get("snd/sfx/icesound"));
			         Sound.play(s);
		                
			         Sound.stop("freeze_fly");
			             
			        Board board=Board.getInstance();
			         float[] center=board.getTileCenter(this.targetX, this.targetY);
			         // walk the 5x5 square around the target, skipping the cells outside the diamond
			         for(int x=this.targetX-2; x<=this.targetX+2; x++) {
			        	 for(int y=this.targetY-2; y<=this.targetY+2; y++) {			            
			                 // Keeps cells within Manhattan distance 2 of the target. For a target
			                 // of (4,4): column 2 keeps only y=4, column 3 keeps y=3 to 5, and
			                 // column 4 keeps y=2 to 6, giving 1+3+5+3+1 = 13 cells.
			                 if(!((x==this.targetX-2||x==this.targetX+2)&&y!=this.targetY)&&
						       !((x==this.targetX-1||x==this.targetX+1)&&(y==this.targetY-2||y==this.targetY+2))) {
			                     BoardObject b=board.getTile(x, y);
				                if(b!=null) {
				                	b.setRest();
					            	// A Bomb gets a freeze event, and the code expects it to
					            	// already carry an "ice" child, whose alpha it resets. Other
					            	// pieces get a new transparent "ice" child. In both cases the
					            	// tween below has a child to act on.
					            	if(b instanceof Bomb) {
					            		b.onEvent(new Event(this, EventType.GAME, "freeze"));
				    		            b.getChild("ice").color.alpha=0;
				    		        } else {
				    		            Entity c=Entity.create("ice");
				    		            c.sprite.setTexture(Assets.get("gfx/special/iceblock"));
				    		            c.position.setPosition(0, 0, 999);
				    		            c.color.alpha=0;
				    		            b.addChild(c);
				    		        }
				    		        // The ice fades in to alpha 0.75 over 2 seconds plus a random
				    		        // part, so the pieces frost at staggered times.
				    		        b.getChild("ice").color.tweenTo(1,1,1,0.75f, 2+Geometry.random(), Easing.CONSTANT);
				    		    }
				    		}
				    	}
				    }
		    
			         // The impact burst reuses the muzzle-burst chunks at a larger scale (0.5).
			         // They are shot at 1200 along negative y from the target centre with a wider
			         // spread of 0.4.
			         EffectGroup psys=new EffectGroup("freeze_hit_psys");
				    Core.currentEntities.add(psys);
				    
				    ArrayList<Entity> list=new ArrayList<Entity>();

					for(int i=1; i<=3; i++) {
		                Entity p=Entity.create("freeze_part");
		                p.position.setPosition(0, 0, 33);
		                p.sprite.setTexture(Assets.get("gfx/special/iceChunks/iceChunks"+i));
		                p.rotation.flipped=true;
		                p.scale.setScale(0.5f,0.5f);
		                p.scale.tweenTo(0, 0, 2, Easing.CONSTANT);
		                p.additive=true;
		                p.fadeOnEnd=true;
		                p.removeWhenDone=true;
		            
		                list.add(p);
					}
					
					ParticleEmitter gen=new ParticleEmitter("gen", list);
					gen.life.setValue(0);
					gen.stopped=true;
					gen.rate=40;
					if(Core.settings.getString("particle_amount").equals("low")) gen.rate/=2;
					gen.lifeScale=9999;
					gen.velocity.set(0,-1200);
					gen.velocity.damping=1.0f;
					gen.angularSpread=0.4f;
					gen.randomness=0.25f;
			        gen.position.setPosition(center[0], center[1]);
			        psys.addEffect(gen);
			        
					Wind wind=new Wind("gravity", Vec2.of(0.0f, 1500.0f*1.8f));
		            psys.addEffect(wind);
		            
		            this.createVortex(center[0],center[1]);
                }
                // Stopped, so hit_square is not passed on to SpecialPower.onEvent.
                e.stop();
            } else if(e.message.equals("finish")) {
                Board board=Board.getInstance();
                // Removes the vortex group that createVortex added, found by its name.
                Core.currentEntities.remove("vortex_psys");
                for(int x=this.targetX-2; x<=this.targetX+2; x++) {
                    for(int y=this.targetY-2; y<=this.targetY+2; y++) {
                        // Uses the same 13-cell diamond test as the freeze step. Every tile in it
                        // is removed, whether or not a piece was found there at impact.
                        if(!((x==this.targetX-2||x==this.targetX+2)&&y!=this.targetY)&&!((x==this.targetX-1||x==this.targetX+1)&&(y==this.targetY-2||y==this.targetY+2))) {
                        	board.removeTile(x, y);
                        }
                    }
                }
                board.boardChanged=true;
                // Both handled messages are stopped below, so neither reaches the base handler.
                this.cancel();
                e.stop();
            }
		}
		if(!e.isStopped()) super.onEvent(e);
	}
}
