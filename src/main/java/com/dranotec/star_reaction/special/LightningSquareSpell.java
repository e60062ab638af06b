package com.dranotec.star_reaction.special;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Action;
import com.dranotec.core.Curve;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.FallState;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.ShakeEffect;
import com.dranotec.star_reaction.powers.beam.Lightning;

/**
 * Fires MAX_STRIKES bolts at random occupied squares, at least STRIKE_DELAY apart. Each bolt
 * destroys its square, and the board stays stopped until the power is exhausted.
 */
public final class LightningSquareSpell extends SpecialPower {
	// -------------------------------------------------------------------
	// Class members
	// -------------------------------------------------------------------
	
	
	private static final int MAX_STRIKES = 22; //max number of strikes
	private int strikeCount;			//number of strikes so far
	
	
	/**
	 * Countdown only runs while the gun is ready. The frame that fires does not count down, so the
	 * gap between strikes is never shorter than 0.15.
	 */
	private static final float STRIKE_DELAY = 0.15f;	//min time between strikes
	private float strikeTimer;			//time between strikes
	
	private float delay;				//time delay between strikes
	
	private Entity gunEffect;			//effect for the gun
	
	
	
	// -------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------
	public LightningSquareSpell() {
		super();
		
		shotsLeft = 1;
		gunEffect = null;
		
		strikeCount = 0;
		// A zero timer lets the first strike happen on the first ready update.
		strikeTimer = 0;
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
		return "Lightning randomly strikes the\nboard, obliterating one third\nof the objects on it.";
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
		
		//point the gun at a fixed angle
		GunController.getInstance().setAngle(-0.785398163f);
		
		//lock the board
		Board.getInstance().tutorialLocked = true;
		Board.getInstance().stopped = true;
	}
	
	
	
	/**
	 * Cancel this special power.
	 */
	@Override
	public final void cancel() {
		super.cancel();
	}
	
	
	
	/**
	 * Exhaust this special power, resetting the special bar's energy and
	 * unlocking the board.
	 */
	@Override
	public final void exhaust() {
		SpecialBar.getInstance().resetEnergy(0);
		
		Board.getInstance().tutorialLocked = false;
		Board.getInstance().stopped = false;
		
		super.exhaust();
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
				//strike when the timer has run out
				if(strikeTimer <= 0 && strikeCount < MAX_STRIKES) {
					//reset the strike timer
					strikeTimer = STRIKE_DELAY;
				
					//pick a square on the board
					Board b = Board.getInstance();
					// Starts from the previous target coordinates and redraws random squares until
					// one holds an object that is not in the EFFECT state.
					BoardObject targetObject = b.getTile(targetX, targetY);
					while(
							targetObject == null ||
							targetObject.getState() == FallState.EFFECT
					) {
						targetX = Geometry.randomInt(0, Board.boardWidth-1);
						targetY = Geometry.randomInt(0, Board.boardHeight-1);
						targetObject = b.getTile(targetX, targetY);
					}
					
					//mark the object as targeted
					targetObject.setEffect();
					
					//get the gun position
					float[] gp = gun.getFireDummyPosition();
					float ga = gun.getAngle();
					
					//position of the target square
					float[] bp = Board.getInstance().getTileCenter(targetX, targetY);
									
					//add lightning
					float gx = gp[0] + 30 * (float)Math.cos(ga);
					// Starts the bolt 30 units along the gun's angle. At -π/4 that is about
					// (+21.2, -21.2) from the muzzle.
					float gy = gp[1] + 30 * (float)Math.sin(ga);
					Lightning bolt = new Lightning("lightning", "violet");
					bolt.position.set(0, 0, 30);
					
					//set the endpoints
					bolt.setEndpoints(
							gx, gy,
							bp[0], bp[1]
					);
					
					//add lifetime to the lightning, it needs its own tweener
					TweenValue loc_life;
					
					//have the hit points run down to the minimum
					(loc_life = new TweenValue("hp", 0.5f, Curve.linear(0, 0.5f))).setRate(-1);
					// hp 0.5 falling at rate 1 sets how long each bolt charges before it hits.
					bolt.addValue(loc_life);
					
											
					//create the action that strikes the square once the lightning is ready
					bolt.addAction(
							new Action(
									"hit_square",
									
									//wait for the lightning to be ready to fire.
									new Event(
											bolt,
											EventType.GAME,
											"hp_minimum_value_reached"
									),
									
									
									//tell this power which square was hit
									new Event[]{
											new Event(
													this,
											EventType.GAME,
													"hit_square",
													new int[]{ targetX, targetY, strikeCount }
											),
											//kill the lightning effect
											new Event(
													bolt,
													EventType.GAME,
													"kill"
											)
									},
										
									//This action is only assigned to
									//the handler
									Scope.TARGET
							)
					);
					
					//register the spell						
					Core.currentEntities.add(bolt);
					
					//add an electricity overlay to the target
					Entity e_e = Entity.create("electric_fx");
					e_e.position.set(0, 0, 99);
					e_e.sprite.setImage(Assets.get("gfx/special/electricity_overlay"));
					e_e.rotation.velocity.set(45);
					// A random starting angle keeps overlays on different squares from spinning in
					// step.
					e_e.rotation.set(Geometry.random()*(float)Math.PI);
					targetObject.addChild(e_e);
					
					targetObject.addEffect(new ShakeEffect("cshake", 8.0f));
					
					//add the gun effect once
					if(gunEffect == null) {
						//add the gun effect to the ball
						gunEffect = Entity.create("gun_effect");
						gunEffect.position.set(gx, gy, 31);
						gunEffect.scale.set(0.5f, 0.5f);
						gunEffect.sprite.setImage(Assets.get("gfx/special/rippleball_purple"));
						gunEffect.rotation.velocity.set(45);
						
						//another gun effect to simulate glow
						Entity seeker = Entity.create("gun_effect_inside");
						seeker.sprite.setImage(Assets.get("gfx/special/rippleball_purple"));
						seeker.scale.set(.75f, .75f);
						seeker.rotation.velocity.set(-2*gunEffect.rotation.velocity.get());
						gunEffect.addChild(seeker);
						
						//register the gun effect
						Core.currentEntities.add(gunEffect);
						
					}
					
					//increment the number of strikes
					strikeCount++;
					
				}
				else {
					//count down
					strikeTimer -= delta;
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
			//a lightning bolt reached its square
			if(event.message.equals("hit_square")) {
				int[] sq = (int[])event.data;
				
				Board b = Board.getInstance();
				
				// Each bolt destroys exactly one square.
				b.removeTile(sq[0], sq[1]);
								
				//if this was the last strike, end the spell here.
				if(sq[2] == MAX_STRIKES-1) {
					//kill the gun effect
					Core.currentEntities.remove(gunEffect);
					gunEffect = null;
					
					// Cancel comes after clearing the gun effect, which is the only cleanup this
					// power does on its last strike.
					cancel();
				}
		
				// Stops the event so the base class does not also handle it.
				event.stop();
			}
		}
		
		if(!event.isStopped()) {
			super.onEvent(event);
		}
	}
}
