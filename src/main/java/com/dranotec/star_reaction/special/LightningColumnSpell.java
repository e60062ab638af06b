package com.dranotec.star_reaction.special;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Action;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.Curve;
import com.dranotec.core.Geometry;
import com.dranotec.core.Interpolator;
import com.dranotec.core.Easing;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.powers.beam.Lightning;

import java.util.ArrayList;

/**
 * Fires lightning at up to MAX_COLUMNS distinct random columns, one at a time. Each bolt runs from
 * the gun to the top of its column and leaves a target effect there. When that effect runs out,
 * every row of the column is destroyed.
 */
public final class LightningColumnSpell extends SpecialPower {
	// -------------------------------------------------------------------
	// Class members
	// -------------------------------------------------------------------
	private Lightning lightningEffect;		//current lightning effect
	
	/**
	 * Caps both addColumn and update. Once columnCount reaches it, no further column is chosen or
	 * fired.
	 */
	private static final int MAX_COLUMNS = 3; //max number of columns to strike
	private int columnCount;			//number of columns we've hit
	
	private static final float STRIKE_DELAY = 0.15f;	//min time between strikes
	private float delay;				//time delay between strikes
	
	/**
	 * The three column slots start at -1, meaning "not chosen yet", and are filled in order by
	 * addColumn.
	 */
	private int column1;				//number of the first selected column
	private int column2;				//number of the second selected column
	private int column3;				//number of the third selected column
	
	private int column;					//column being targeted
	
	private float timer;				//time between strikes
	
	private Entity gunEffect;			//effect for the gun
	
	
	
	// -------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------
	public LightningColumnSpell() {
		super();
		
		shotsLeft = 1;
		gunEffect = null;
		
		columnCount = 0;
		// -1 is outside the 0..7 range used for random picks, so it can serve as the "unset"
		// marker.
		column = column3 = column2 = column1 = -1;
	}
	
	
	
	// -------------------------------------------------------------------
	// SpecialPower implementation
	// -------------------------------------------------------------------
	/**
	 * Return the name of this special effect.
	 */
	@Override
	public final String getName() {
		return "Lightning Storm";
	}
	
	
	
	/**
	 * Return the icon for this special effect.
	 */
	@Override
	public final String getPowerId() {
		return "endless_violet";
	}
	
	
	
	/**
	 * Return a string that briefly describes this special effect.
	 */
	@Override
	public final String getDescription() {
		return "Supercharged lightning strikes\nthree random columns, entirely\ndecimating their contents.";
	}
	
	
	
	/**
	 * Return the instructions for using this special effect.
	 */
	@Override
	public final String getInstructions() {
		return "Press \"Activate\"!\nNo targeting necessary.";
	}
	
	
	
	/**
	 * Initialize the special effect.
	 */
	@Override
	public final void initialize() {
//pre-load the ripple ball graphic
Assets.preload("gfx/special/rippleball_purple");
		
//pre-load the sound
Assets.preload("snd/sfx/lightning_strike");
		
//pre-load the lightning strike graphic
Assets.preload("gfx/special/lightning_strike_violet");

//pre-load the particle graphic and the crackle sound
Assets.preload("gfx/special/white_particle");
Assets.preload("snd/sfx/electrocrackle2");
		
//pre-load the lightning
Assets.preload("gfx/special/lightning_line_violet");
Assets.preload("gfx/special/beam/violet/beam_start");
Assets.preload("gfx/special/beam/violet/beam_middle");
Assets.preload("gfx/special/beam/violet/beam_end");
	
// Preloads 15 overlay frames, 0 to 14 inclusive. Values below 10 get a leading "0", so i = 3 gives
// "frame0003" and i = 12 gives "frame0012".
for(int i = 0; i <= 14; i++) {
	String s = "";
	
	if(i < 10)
		s = "0";
	
	s += i;
	Assets.preload("gfx/special/electricity_overlay/frame00" + s);
}
	}
	
	
	
	/**
	 * Returns true: this special power can always be used.
	 */
	@Override
	public final boolean isUnlocked() {
		return true;
	}
	
	
	
	/**
	 * Return the piece types that activate this special power.
	 */
	@Override
	public final PieceType[] getStarColors() {
		return new PieceType[] { PieceType.ANY };
	}
	
	
	
	/**
	 * Apply the effect immediately.
	 */
	@Override
	public final void applyEffect() {
		// Targets are chosen at random, so the coordinates passed here are not used by this power.
		use(0, 0);
	}
	
	
	
	/**
	 * Unregister this special effect.
	 */
	@Override
	public final void unregister() {
		super.unregister();
	}
	
	
	
	/**
	 * Use this special effect at the given position.
	 */
	@Override
	public final void use(int column, int row) {
		super.use(column, row);
		
		// Chooses the first column and aims the barrel before update fires anything. Later columns
		// are added from the "fire" handler.
		addColumn();
	}
	
	
	
	/**
	 * Cancel this special power.
	 */
	@Override
	public final void cancel() {
		super.cancel();
	}
	
	
	
	/**
	 * Exhaust this special power, resetting the special bar's energy.
	 */
	@Override
	public final void exhaust() {
		// The special bar is emptied before the base class exhausts the power.
		SpecialBar.getInstance().resetEnergy(0);
		
		super.exhaust();
	}
	
	
	
	/**
	 * Add another column for lightning to strike.
	 */
	private void addColumn() {
		// Runs once from use and once after each "fire". The call after the third fire must do
		// nothing, leaving column on the last target.
		if(columnCount >= MAX_COLUMNS) return;
		
		// Forces the loop below to draw at least once.
		column = -1;
		
		//choose a random column
		while(column == -1 || column == column1 || column == column2)
			column = Geometry.randomInt(0, 7);
		
		// Fills the first empty slot. The random loop only excludes column1 and column2, which is
		// enough because column3 is always the last pick.
		if(column1 == -1)
			column1 = column;
		else if(column2 == -1)
			column2 = column;
		else if(column3 == -1)
			column3 = column;
		
		//get a reference to the gun
		GunController gun = GunController.getInstance();
		
		//get the gun barrel
		Entity ge = gun.getBarrel();
		
		// Rotation is measured from the gun's pivot, not its muzzle.
		float[] gp = gun.getPivotDummyPosition();
		
		//aim the barrel at the top of the chosen column
		ge.rotation.set(
				-gun.rotation.get() + Geometry.angle(
						gp[0],
						gp[1],
						Board.getInstance().getTileCenter(column, 0)[0],
						Core.mainLayer.getTop()
				)
		);
	}
	
	
	
	/**
	 * Update the special power.
	 */
	@Override
	public final void update(float delta) {
		super.update(delta);
		
		//if this power is active
		if(active) {
			//get a reference to the gun
			GunController gun = GunController.getInstance();
			
			//if it's safe to fire
			if(gun.isReady()) {
				//check that no other lightning strikes are in progress.
				if(lightningEffect == null && columnCount < MAX_COLUMNS) {
					//get the gun position
					float[] gp = gun.getFireDummyPosition();
					// Only the x of the board position is used. The bolt always ends at the top
					// edge of the screen.
					float ga = gun.getAngle();
					
					//position of the last row in the target column
					float[] bp = Board.getInstance().getTileCenter(column, Board.boardHeight-1);
									
					//target
					float[] target = new float[] { bp[0], Core.mainLayer.getTop() };
				
					//make a new beam
					float gx = gp[0] + 15 * (float)Math.cos(ga);
					// Starts the bolt 15 units out along the gun's angle. At angle 0 that is
					// (muzzle x + 15, muzzle y).
					float gy = gp[1] + 15 * (float)Math.sin(ga);
					// Only one bolt exists at a time. The "fire" handler sets this back to null,
					// which lets the next column fire.
					lightningEffect = new Lightning("lightning", "violet");
					// z 30 keeps the bolt beneath the gun effect and target effect, which are both
					// at 31.
					lightningEffect.position.set(0, 0, 30);
					
					//set the endpoints
					lightningEffect.setEndpoints(
							gx, gy,
							target[0], target[1]
					);
					
					//add lifetime to the lightning, it needs its own tweener
					TweenValue loc_life;
					
					//have the hit points run down to the minimum
					(loc_life = new TweenValue("hp", 0.5f, Curve.linear(0, 0.5f))).setRate(-1);
					// hp starts at 0.5 and falls at rate 1. Reaching the minimum raises the event
					// that sends "fire" to this power, so 0.5 sets how long the bolt charges.
					lightningEffect.addValue(loc_life);
					
					//create the action that fires the spell once the lightning is ready
					lightningEffect.addAction(
							new Action(
									"fire",
									
									//wait for the lightning to be ready to fire.
									new Event(
											lightningEffect,
											EventType.GAME,
											"hp_minimum_value_reached"
									),
									
									//tell this power to fire
									new Event(
											this,
											EventType.GAME,
											"fire"
									),
								
									//This action is only assigned to
									//the handler
									Scope.TARGET
							)
					);
					
					//register the spell						
					Core.currentEntities.add(lightningEffect);
					
					//add the gun effect to the ball
					gunEffect = Entity.create("gun_effect");
					gunEffect.position.set(gx, gy, 31);
					gunEffect.scale.set(0.35f, 0.35f);
					gunEffect.sprite.setImage(Assets.get("gfx/special/rippleball_purple"));
					gunEffect.rotation.velocity.set(45);
					
					//another gun effect to simulate glow
					Entity seeker = Entity.create("gun_effect_inside");
					seeker.sprite.setImage(Assets.get("gfx/special/rippleball_purple"));
					seeker.scale.set(.75f, .75f);
					// The inner ball spins twice as fast in the opposite direction: -90 against
					// the outer 45.
					seeker.rotation.velocity.set(-2*gunEffect.rotation.velocity.get());
					gunEffect.addChild(seeker);
					
					//register the gun effect
					Core.currentEntities.add(gunEffect);
					
					//add the target effect
					Entity topEffect = Entity.create("top_effect");
					topEffect.position.set(target[0], target[1], 31);
					topEffect.scale.set(0.1f, 0.1f);
					// The grow tween lasts 2, matching the hp lifetime below, so the effect
					// reaches full size just as it strikes.
					topEffect.scale.tweenTo(1, 1, 2, Easing.CONSTANT);		
					
					//ring around the target effect
					Entity ringEffect = Entity.create("top_effect_a");
					ringEffect.sprite.setImage(Assets.get("gfx/special/rippleball_purple"));
					ringEffect.rotation.velocity.set(45);
					topEffect.addChild(ringEffect);
					
					//another gun effect to simulate glow
					Entity seeker2 = Entity.create("top_effect_inside");
					seeker2.sprite.setImage(Assets.get("gfx/special/rippleball_purple"));
					seeker2.scale.set(.75f, .75f);
					seeker2.rotation.velocity.set(-2*ringEffect.rotation.velocity.get());
					ringEffect.addChild(seeker2);
					
					//scale up the ring
					ringEffect.scale.tweenTo(0.7f, 0.7f, 0.15f, Easing.CONSTANT);
 					// Makes the ring pulse continuously instead of scaling up once.
 					ringEffect.scale.tween.interpolator = Interpolator.REPEAT;
					
					//store the column being targeted
					topEffect.setProperty("target_column", column);

					//add lifetime to the target effect, it needs its own tweener
					TweenValue loc_life2;
					
					//have the hit points run down to the minimum
					(loc_life2 = new TweenValue("hp", 2, Curve.linear(0, 2))).setRate(-1);
					// hp starts at 2 and runs down at rate 1. Reaching the minimum sends "hit"
					// with this effect as data.
					topEffect.addValue(loc_life2);
					
					//create the action that strikes the column once the target effect is ready
					topEffect.addAction(
							new Action(
									"hit",
									
									//wait for the effect to be ready to hit
									new Event(
											topEffect,
											EventType.GAME,
											"hp_minimum_value_reached"
									),
									
									//tell this power which target was hit
									new Event(
											this,
											EventType.GAME,
											"hit",
											topEffect
									),
								
									//This action is only assigned to
									//the handler
									Scope.TARGET
							)
					);
					
					//register the spell						
					Core.currentEntities.add(topEffect);
					
					//increment the number of columns we've hit
					columnCount++;
				}
				
			}
		}
	}
	
	
	
	/**
	 * Handle events related to the special power.
	 */
	@Override
	public final void onEvent(Event event) {
		//an event has occurred
		if(event.source == this) {
			//Fire from the gun
			if(event.message.equals("fire")) {
				// The bolt and gun effect are removed together because each firing creates a fresh
				// pair of both.
				Core.currentEntities.remove(lightningEffect);
				Core.currentEntities.remove(gunEffect);
				
				// Processes the pending removals now, before the references are dropped and a new
				// bolt can be built.
				Core.currentEntities.flush();
				
				//prepare for another attack
				lightningEffect = null;
				gunEffect = null;
				
				//add a column
				addColumn();
				
				// Stops the event so the base class does not also handle it.
				event.stop();
			}

			//Hit a target
			else if(event.message.equals("hit")) {
				//get the top target
				Entity tt = (Entity)event.data;
				
				//get the target column
				int tc = (Integer)tt.getProperty("target_column");
				
				//strike the board at the provided column
				Board b = Board.getInstance();
				
				//go down a column, and kill any and all objects in the column
				for(int i=0; i<Board.boardHeight; i++) {
					// Destroys every row of the column, whether or not it is occupied.
					b.removeTile(tc, i);
				}
				
				//play the lightning strike sound
				Sound strike = Sound.create("lightning_strike", Assets.get("snd/sfx/lightning_strike"));
				strike.setVolume((float)0.8);
				Sound.play(strike);
				
				//add visual lightning strike
				Entity strike_e = Entity.create("lightning_bolt");
				strike_e.sprite.setImage(Assets.get("gfx/special/lightning_strike_violet"));
				// This pivot offset lines the strike sprite up under the target effect. The
				// emitters below subtract the same offset.
				strike_e.pivot.set(-30, 490);
				strike_e.scale.set(0, 0);
				// The strike pops in from nothing over 0.15. When the scale tween ends, it fades
				// to transparent and squeezes to (0.1, 0.9) over 0.25.
				strike_e.scale.tweenTo(1f, 1f, 0.15f, Easing.ELASTICOUT);
				
				//fade the strike slightly, then kill it
				Action scale_kill = new Action(
						"scaledown",
						new Event(
								strike_e,
								EventType.GAME,
								"reached_target_scale"
						),
						new Event[]{
								new Event(
										strike_e,
										EventType.GAME,
										"color.tweenTo",
										new Object[]{ 1f, 1f, 1f, 0f, 0.25f, Easing.CONSTANT }
								),
								new Event(
										strike_e,
										EventType.GAME,
										"scale.tweenTo",
										new Object[]{ 0.1f, 0.9f, 0.25f, Easing.EXPOINOUT }
								)
						},
						Scope.LOCAL
				);
				scale_kill.endMode = ActionEnd.KILL;
				strike_e.addAction(scale_kill);
			
				//Kill the entity
				strike_e.addAction(
						new Action(
								"kill",
								
								//wait until the strike has faded
								new Event(
										strike_e,
										EventType.GAME,
										"reached_target_color"
								),
							
								//then kill the strike
								new Event(
										strike_e,
										EventType.GAME,
										"kill"
								),
								
								Scope.LOCAL
						)
				);
				
				//register the lightning strike
				Core.currentEntities.add(strike_e);
				
				//move it over the target
				strike_e.position.set(tt.position.getX(), b.getTileCenter(targetX, Board.boardHeight-1)[1], tt.position.getZ() + 1);
				
				//kill the target effect
				Core.currentEntities.remove(tt);
				
				//add sparks
				EffectGroup effectGroup = new EffectGroup("lightning_strike_psys");
				Core.currentEntities.add(effectGroup);
				
				ParticleEmitter e1;
				
				// One particle list is shared by both emitters.
				ArrayList<Entity> parts = new ArrayList<Entity>();

				//particle
				Entity part = Entity.create("lightning_part");
				part.position.set(0, 0, 30);
				part.sprite.setImage(Assets.get("gfx/special/white_particle"));
				part.scale.set(0.3f, 0.3f);
				part.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
				part.additive = true;
				part.collisionEnabled = false;
				part.autoRemove = true;
				parts.add(part);
				
				//particle
				part = Entity.create("lightning_part");
				part.position.set(0, 0, 30);
				part.sprite.setImage(Assets.get("gfx/special/electricity_overlay"));
				part.scale.set(1, 1);
				part.scale.tweenTo(0, 0, 1, Easing.CONSTANT);
				part.rotation.randomize = true;
				part.additive = true;
				part.collisionEnabled = false;
				part.autoRemove = true;
				parts.add(part);
				
				e1 = new ParticleEmitter("gen", parts);
				e1.life.setValue(0);
				
				//set the rate of the emitter
				//half the rate when the particle amount is set to low
				e1.stopped = true;
				e1.rate = 40;
				if(Core.settings.get("particle_amount").equals("low")) {
					// With low particle settings, 40 becomes 20.
					e1.rate /= 2;
				}
				
				//set particle duration, speed and spread
				e1.lifeScale = 1;
				e1.velocity.set(350, 0);
				e1.velocity.variance = 0.9f;
				e1.angularSpread = 0.125f;
				e1.randomness = 0.75f;
				e1.randomOffset = true;

				//set location
				e1.position.set(strike_e.position.getX() - strike_e.pivot.getX(), strike_e.position.getY() - strike_e.pivot.getY());
				float offset = 30;
				// Emits from a strip 30 wide and as tall as the strike sprite.
				e1.setSize(offset, strike_e.sprite.getHeight());

				effectGroup.addEffect(e1);
				
				//emit sparks in the other direction too
				
				//particle emitters
				ParticleEmitter e2;
				
				e2 = new ParticleEmitter("gen2", parts);
				
				e2.life.setValue(e1.life.getValue());
				e2.stopped = e1.stopped;
				e2.rate = e1.rate;
				e2.lifeScale = e1.lifeScale;
				// Same settings as e1 with the x velocity mirrored (350 becomes -350), so sparks
				// fly to both sides of the bolt.
				e2.velocity.set(-e1.velocity.getX(), e1.velocity.getY());
				e2.velocity.variance = e1.velocity.variance;
				e2.angularSpread = e1.angularSpread;
				e2.randomness = e1.randomness;
				e2.randomOffset = true;

				//set location
				e2.position.set(e1.position.getX(), e1.position.getY());
				offset = 30;
				e2.setSize(offset, strike_e.sprite.getHeight());

				effectGroup.addEffect(e2);
			
				//if we have hit the last column, end the spell here.
				if(tc == column3) {
					cancel();
				}
		
				event.stop();
			}
		}
		
		// Events handled above are stopped, so only unhandled ones reach the base class.
		if(!event.isStopped()) {
			super.onEvent(event);
		}
	}
}
