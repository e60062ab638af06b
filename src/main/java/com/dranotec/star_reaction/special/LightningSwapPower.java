/*
 * Swaps two stars anywhere on the board using two shots. Each use records a tile and aims the gun;
 * once the gun is ready, update fires a Lightning bolt at the tile and gives the star there a
 * shake and a looping electric overlay. When the bolt's hp runs out, onEvent receives hit_square.
 * After the first hit, a fake Targeter marks the tile and the power resets for the second pick.
 * After the second hit, both stars are lifted off the board into the world entity list and tweened
 * to each other's tile while a second bolt joins them; the finish event then places them back on
 * the board in swapped cells.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.ShakeEffect;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.powers.beam.Lightning;

public final class LightningSwapPower extends SpecialPower
{
	/**
	 * Bolt from the gun to the current target. It is non-null from firing until hit_square, and
	 * update fires only while both it and beamB are null.
	 */
	private Lightning beamA;
	/**
	 * Bolt joining the two stars while they travel; update re-aims it at both star positions every
	 * frame until finish removes it.
	 */
	private Lightning beamB;

	private float lightningAngle;

	/**
	 * Ripple effect at the barrel tip, removed together with beamA on each hit.
	 */
	private Entity gunEffect;

	/**
	 * This is -1 until the first target is chosen. getInstructions, getSwapPair and use all branch on
	 * firstX alone.
	 */
	private int firstX;
	private int firstY;

	/**
	 * Second pick, set by use once firstX is taken; it is read only when the stars are swapped.
	 */
	private int secondX;
	private int secondY;

	/**
	 * Objects at the two picks, fetched on the second hit; finish is scheduled only when both are
	 * Star instances.
	 */
	private BoardObject firstStar;
	private BoardObject secondStar;

	/**
	 * Fake marker left on the first pick; use removes it from the world list on the second pick.
	 */
	private Targeter swapTarget;

	public LightningSwapPower()
	{
		// Two shots, one per star; onEvent treats shotsLeft 0 as the second hit.
		this.shotsLeft		= 2;
		this.beamA			= null;
		this.beamB			= null;

		this.gunEffect	= null;

		this.firstX		= -1;
		this.firstY		= -1;

		this.secondX	= -1;
		this.secondY	= -1;

		this.firstStar	= null;
		this.secondStar	= null;

		this.swapTarget	= null;
	}

	// First chosen target, or null if none is chosen yet.
	public final int[] getSwapPair()
	{
		int[] output = null;

		// A new array is built on each call, so callers can't change firstX and firstY through it.
		if(this.firstX != -1)
		{
			output = new int[2];
			output[0] = this.firstX;
			output[1] = this.firstY;
		}

		return(output);
	}

	@Override
	public final String getName()
	{
		return("Lightning Swap");
	}

	@Override
	public final String getPowerId()
	{
		return("violet");
	}

	@Override
	public final String getDescription()
	{
		return("Lightning charges two target stars,\nswapping them from anywhere.");
	}

	@Override
	public final String getInstructions()
	{
		if(this.firstX == -1)
		{
			return("Target a star.");
		}
		else
		{
			return("Target a second star.");
		}
	}

	@Override
	public final void initialize()
	{
		// Preload.
		Assets.preload("gfx/special/rippleball_purple");
		Assets.preload("snd/sfx/electrocrackle2");
		Assets.preload("gfx/special/lightning_line_violet");
		Assets.preload("gfx/special/beam/violet/beam_start");
		Assets.preload("gfx/special/beam/violet/beam_middle");
		Assets.preload("gfx/special/beam/violet/beam_end");

		// Electricity animation.
		for(int d = 0; d <= 14; d++)
		{
			// Pads d to two digits, so d = 3 loads frame0003 and d = 14 loads frame0014, for 15
			// frames in all.
			String suffix = "";
			if(d < 10)
			{
				suffix = "0";
			}
			suffix += d;
			Assets.preload("gfx/special/electricity_overlay/frame00" + suffix);
		}
	}

	@Override
	public final boolean isUnlocked()
	{
		boolean available = false;

		Board board = Board.getInstance();
		int count = board.countColorTiles();

		// A count of 2 or more is needed; a count of 1 makes the power unavailable.
		if(count > 1)
		{
			available = true;
		}

		return(available);
	}

	@Override
	public final PieceType[] getStarColors()
	{
		return(new PieceType[]
			{
				PieceType.RED,
				PieceType.ORANGE,
				PieceType.YELLOW,
				PieceType.GREEN,
				PieceType.BLUE,
				PieceType.VIOLET,
				PieceType.COLORLESS
			}
		);
	}

	@Override
	public final void applyEffect()
	{
		// Pick a target.
		this.target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
		this.target.power = this;
		addChild(this.target);
	}

	@Override
	public final void unregister()
	{
		super.unregister();
	}

	@Override
	public final void use(
		int x,
		int y
	)
	{
		super.use(x, y);

		GunController.getInstance().aimAt(x, y);

		// The first use fills firstX and firstY; every later use overwrites the second pair.
		if(this.firstX == -1)
		{
			// Set first location.
			this.firstX = x;
			this.firstY = y;
		}
		else
		{
			// Set second location.
			this.secondX = x;
			this.secondY = y;

			// Remove other targeter.
			Core.currentEntities.remove(this.swapTarget);
		}
	}

	@Override
	public final void cancel()
	{
		super.cancel();
	}

	// Clean up after power.
	@Override
	public final void exhaust()
	{
		// Empties energy slot 0 of the special bar before the base class cleanup.
		SpecialBar.getInstance().resetEnergy(0);

		super.exhaust();
	}

	@Override
	public final void update(float delta)
	{
		super.update(delta);

		if(this.active)
		{
			GunController gun	= GunController.getInstance();
			if(gun.isReady())
			{
				// Fires once per pick: beamA stays set until hit_square clears it, and beamB is
				// set only during the swap.
				if(this.beamA == null && this.beamB == null)
				{
					float[] fire_pos	= gun.getFireDummyPosition();
					float angle			= gun.getBarrelAngle();
					float[] end			= Board.getInstance().getTileCenter(this.targetX, this.targetY);

					BoardObject star = Board.getInstance().getTile(this.targetX, this.targetY);

					// Create beam.
					float beam_x = fire_pos[0] + 15f * (float)Math.cos(angle);
					float beam_y = fire_pos[1] + 15f * (float)Math.sin(angle);
					// beam_x and beam_y lie 15 units past the fire point along the barrel angle;
					// angle 0 gives fire_pos x + 15 with the same y. Both beamA and gunEffect
					// start there.
					this.beamA = new Lightning("lightning", "violet");
					this.beamA.position.set(0.0f, 0.0f, 30.0f);
					this.beamA.setEndpoints(beam_x, beam_y, end[0], end[1]);
					// hp starts at 1.5 and counts down; on reaching its minimum the bolt sends
					// hit_square to this power.
					TweenValue tv = new TweenValue("hp", 1.5f, Curve.linear(0.0f, 1.5f));
					tv.setDelta(-1.0f);
					this.beamA.addValue(tv);
					this.beamA.addAction(
						new Action(
							"hit_square",
							new Event(
								this.beamA,
								EventType.GAME,
								"hp_minimum_value_reached"
							),
							new Event(
								this,
								EventType.GAME,
								"hit_square"
							),
							Scope.TARGET
						)
					);
					Core.currentEntities.add(this.beamA);

					// Effects around star.
					Entity fx = Entity.create("electric_fx");
					fx.position.set(0.0f, 0.0f, 99.0f);
					fx.sprite.setAnimation(Assets.get("gfx/special/electricity_overlay"));
					// The overlay loops until finish turns looping off.
					fx.sprite.animation.looping = true;
					// Spins while the bolt travels. hit_square stops the spin and switches to a
					// random jump on each animation loop.
					fx.rotation.velocity.set(45.0f);
					fx.rotation.set(Geometry.random() * (float)Math.PI);
					star.addChild(fx);

					// Add shake effect.
					star.addValue(new ShakeEffect("cshake", 8.0f));
					star.updateAttachments();
					// The board waits for the star until afterPlace settles it after the swap, so
					// the move is judged on the swapped board.
					star.setEffect();

					// Effect at barrel.
					this.gunEffect = Entity.create("gun_effect");
					this.gunEffect.position.set(beam_x, beam_y, 31.0f);
					this.gunEffect.scale.set(0.35f, 0.35f);
					this.gunEffect.sprite.setAnimation(Assets.get("gfx/special/rippleball_purple"));
					this.gunEffect.rotation.velocity.set(45.0f);
					Entity gfx = Entity.create("gun_effect_inside");
					gfx.sprite.setAnimation(Assets.get("gfx/special/rippleball_purple"));
					gfx.scale.set(0.75f, 0.75f);
					// The inner ripple spins at twice the outer speed in the opposite direction:
					// 45 outside gives -90 inside.
					gfx.rotation.velocity.set(-2.0f * this.gunEffect.rotation.velocity.get());
					this.gunEffect.addChild(gfx);
					Core.currentEntities.add(this.gunEffect);
				}
			}

			if(this.beamB != null)
			{
				// Recomputed every frame because both stars are moving under their tweens, so the
				// bolt follows them from firstStar to secondStar.
				this.beamB.setEndpoints(
					this.firstStar.position.getX(),
					this.firstStar.position.getY(),
					this.secondStar.position.getX(),
					this.secondStar.position.getY()
				);
			}
		}
	}

	// Callback for completed actions.
	@Override
	public final void onEvent(
		Event	event
	)
	{
		if(event.source == this)
		{
			if(event.message.equals("hit_square"))
			{
				// Each hit clears beamA and gunEffect first, so update's firing check passes again
				// for the next pick.
				Core.currentEntities.remove(this.beamA);
				this.beamA = null;

				Core.currentEntities.remove(this.gunEffect);
				this.gunEffect = null;

				// Settle the effects on the hit star.
				Board board			= Board.getInstance();
				BoardObject hit		= board.getTile(this.targetX, this.targetY);

				if(hit != null && hit instanceof Star)
				{
					// Kill shake.
					ShakeEffect shake = (ShakeEffect)hit.getComponent("cshake");
					// resetOffset runs before the component is removed, so the star isn't left at
					// a shaken offset.
					shake.resetOffset();
					hit.removeComponent("cshake");

					Entity fx = hit.getChild("electric_fx");
					fx.rotation.velocity.set(0.0f);

					// From here each animation_loop sends rotate_fx to this power, and
					// animation_stop kills the overlay once its looping is turned off.
					fx.addAction(
						new Action(
							"rotate",
							new Event(
								fx,
								EventType.GAME,
								"animation_loop"
							),
							new Event(
								this,
								EventType.GAME,
								"rotate_fx",
								fx
							),
							Scope.TARGET
						)
					);
					fx.addAction(
						new Action(
							"kill",
							new Event(
								fx,
								EventType.GAME,
								"animation_stop"
							),
							new Event(
								fx,
								EventType.GAME,
								"kill"
							),
							Scope.LOCAL
						)
					);
					hit.addChild(fx);
					hit.updateAttachments();
				}

				// Both targets hit: swap the stars.
				if(this.shotsLeft == 0)
				{
					// Get first object.
					this.firstStar	= board.getTile(this.firstX, this.firstY);

					// Get second object.
					this.secondStar	= board.getTile(this.secondX, this.secondY);

					// Tile centers.
					float[] pos_a	= board.getTileCenter(this.firstX, this.firstY);
					// These are world tile centres for the lift-off; finish uses board-local
					// centres because the stars go back under the board.
					float[] pos_b	= board.getTileCenter(this.secondX, this.secondY);

					// Link the two.
					if(this.firstStar != null && this.secondStar != null)
					{
						if(this.firstStar instanceof Star && this.secondStar instanceof Star)
						{
							if(this.firstStar.position.tween != null)
							{
								this.firstStar.position.tween.stop();
								this.firstStar.position.tween = null;
							}
							if(this.firstStar.position.tween != null)
							{
								this.firstStar.position.tween.stop();
								this.firstStar.position.tween = null;
							}
							if(this.secondStar.position.tween != null)
							{
								this.secondStar.position.tween.stop();
								this.secondStar.position.tween = null;
							}
							if(this.secondStar.position.tween != null)
							{
								this.secondStar.position.tween.stop();
								this.secondStar.position.tween = null;
							}

							// With destroyOnRemove off, removeSprite only detaches the star from
							// the board, so it can be added to the world list.
							this.firstStar.destroyOnRemove = false;
							board.removeSprite(this.firstStar);
							// Its cell bounds are board-local and would hold it in the world list;
							// afterPlace sets them again.
							this.firstStar.position.xRange = null;
							this.firstStar.position.yRange = null;
							// A zero-duration moveTo snaps the star to its world tile centre, with
							// the first star at z 31 and the second at z 30.
							this.firstStar.position.moveTo(pos_a[0], pos_a[1], 31.0f, 0.0f, Easing.CONSTANT);
							this.firstStar.managed = false;
							Core.currentEntities.add(this.firstStar);

							this.secondStar.destroyOnRemove = false;
							board.removeSprite(this.secondStar);
							this.secondStar.position.xRange = null;
							this.secondStar.position.yRange = null;
							this.secondStar.position.moveTo(pos_b[0], pos_b[1], 30.0f, 0.0f, Easing.CONSTANT);
							this.secondStar.managed = false;
							Core.currentEntities.add(this.secondStar);
							Core.currentEntities.flush();

							// Animate.
							this.firstStar.position.moveTo(pos_b[0], pos_b[1], this.firstStar.position.getZ(), 2.0f, Easing.CONSTANT);
							// Both stars travel for 2.0 with constant easing; finish listens only
							// on secondStar.
							this.secondStar.position.moveTo(pos_a[0], pos_a[1], this.secondStar.position.getZ(), 2.0f, Easing.CONSTANT);

							// Finish once the second star arrives.
							Action finish = new Action(
								"finish",
								new Event(
									this.secondStar,
									EventType.GAME,
									"reached_target_location"
								),
								new Event(
									this,
									EventType.GAME,
									"finish"
								),
								Scope.TARGET
							);
							finish.endMode = ActionEnd.KILL;
							this.secondStar.addAction(finish);

							// Draw a lightning bolt.
							this.beamB	= new Lightning("star_lightning", "violet");
							this.beamB.position.set(0.0f, 0.0f, 32.0f);
							Core.currentEntities.add(this.beamB);

							// Set state.
							board.boardChanged = true;
						}
					}
					// Unless both are stars nothing moves: the overlays end and the power with them.
					if(!(this.firstStar instanceof Star && this.secondStar instanceof Star))
					{
						// Reached when either pick is empty or not a Star. Overlays on any star
						// pick stop looping so their kill action ends them, and the power cancels
						// without moving anything.
						for(BoardObject o : new BoardObject[] { this.firstStar, this.secondStar })
						{
							if(o instanceof Star && o.getChild("electric_fx") != null)
							{
								o.getChild("electric_fx").sprite.animation.looping = false;
							}
						}
						super.cancel();
					}
				}
				else
				{
					// Mark the first target.
					this.swapTarget = Targeter.createFake();
					// The fake marker copies the live Targeter's position one unit lower in z.
					this.swapTarget.position.set(
						this.target.position.getX(),
						this.target.position.getY(),
						this.target.position.getZ() - 1.0f
					);
					Core.currentEntities.add(this.swapTarget);

					// Reset.
					super.cancel();
				}

				// Stopping the event keeps hit_square from reaching the base class; the rotate_fx
				// and finish branches do the same.
				event.stop();
			}
			else if(event.message.equals("rotate_fx"))
			{
				Entity fx = (Entity)event.data;
				// Each loop of the overlay animation gives it a new random angle, a random value
				// scaled by π.
				fx.rotation.set(Geometry.random() * (float)Math.PI);

				event.stop();
			}
			else if(event.message.equals("finish"))
			{
				Board board	= Board.getInstance();

				// Swap the stars.
				float[] pos_b	= Board.getTileLocalCenter(this.firstX, this.firstY);
				// pos_a holds the second cell's board-local centre and is firstStar's destination;
				// pos_b is the first cell's centre and is secondStar's.
				float[] pos_a	= Board.getTileLocalCenter(this.secondX, this.secondY);

				// Kill star effects.
				Entity electricA = this.firstStar.getChild("electric_fx");
				// With looping off, the next animation_stop fires the kill action added on hit.
				electricA.sprite.animation.looping = false;
				Entity electricB = this.secondStar.getChild("electric_fx");
				electricB.sprite.animation.looping = false;

				// Kill the lightning bolt.
				Core.currentEntities.remove(this.beamB);
				this.beamB = null;
				this.secondStar.destroyOnRemove = false;
				this.firstStar.destroyOnRemove = false;
				Core.currentEntities.remove(this.firstStar);
				Core.currentEntities.remove(this.secondStar);
				// The removals are flushed while destroyOnRemove is still false, so the stars
				// leave the world list intact. Only then is it set back to true, before they
				// rejoin the board.
				Core.currentEntities.flush();
				this.firstStar.destroyOnRemove = true;
				this.secondStar.destroyOnRemove = true;
				board.addChild((Entity)this.firstStar);
				board.addChild((Entity)this.secondStar);

				// Move the stars to each other's tile.
				this.firstStar.position.moveTo(pos_a[0], pos_a[1], -5.0f, 0.0f, Easing.CONSTANT);
				// Zero-duration moves snap each star to its new cell's board-local centre at z -5
				// before placement.
				this.secondStar.position.moveTo(pos_b[0], pos_b[1], -5.0f, 0.0f, Easing.CONSTANT);

				// beforePlace, placeTile and afterPlace run in that order for both stars, with
				// firstStar going into the second cell and secondStar into the first.
				this.firstStar.beforePlace();
				this.secondStar.beforePlace();

				board.placeTile(this.firstStar, this.secondX, this.secondY);
				board.placeTile(this.secondStar, this.firstX, this.firstY);

				this.firstStar.afterPlace();
				this.secondStar.afterPlace();

				// Kill power.
				super.cancel();

				event.stop();
			}
		}

		if(event.isStopped() == false)
		{
			super.onEvent(event);
		}
	}
}
