/*
 * Runs a one-shot heat ray. Once the player picks a tile through a Targeter, update waits for the
 * gun to be ready, fires a Beam from the gun to that tile and places a lava drip animation on it.
 * The beam's hp counts down, and when it reaches its minimum the beam sends hit_square back to
 * onEvent. onEvent removes the object in the target tile and clears laserBeam. Clearing laserBeam
 * starts the second phase in update: it walks the rows after the target row in the same column,
 * one per burnInterval, turns each Star there red, and cancels the power after the last row.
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
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.powers.beam.Beam;

public final class HeatRayPower extends SpecialPower
{
	/**
	 * Non-null only from firing until hit_square arrives; update uses it together with targetIndex
	 * to tell which phase it is in.
	 */
	private Beam	laserBeam;
	/**
	 * -1 until the beam fires, then the next row to burn in the target column.
	 */
	private int		targetIndex;
	/**
	 * Seconds left until the next row burns. It starts at one interval, so the first row burns
	 * 0.075 s after the beam's hit clears laserBeam.
	 */
	private float	burnTimer;
	private float	burnInterval;
	private int		burnedCount;

	public HeatRayPower()
	{
		this.burnTimer		= 0.075f;
		this.burnInterval	= 0.075f;
		this.shotsLeft		= 1;
		this.laserBeam		= null;
		this.targetIndex	= -1;
		this.burnedCount	= 0;
	}

	@Override
	public final String getName()
	{
		return("Heat Ray");
	}

	@Override
	public final String getPowerId()
	{
		return("red_yellow");
	}

	@Override
	public final String getDescription()
	{
		return("Laser focuses on a target object,\ndestroying it and heating\nstars below to red.");
	}

	@Override
	public final String getInstructions()
	{
		return("Target any object.");
	}

	@Override
	public final void initialize()
	{
		// Preload.
		Assets.preload("gfx/special/beam/red/beam_particle");
		Assets.preload("gfx/special/beam/yellow/beam_start");
		Assets.preload("gfx/special/beam/yellow/beam_middle");
		Assets.preload("gfx/special/beam/yellow/beam_end");
		Assets.preload("snd/sfx/laser_loop");

		// Drip animation.
		for(int d = 0; d <= 34; d++)
		{
			// Zero-pads d to two digits, so d = 7 loads frame0007 and d = 34 loads frame0034, for
			// 35 frames in all.
			String suffix = "";
			if(d < 10)
			{
				suffix = "0";
			}
			suffix += d;
			Assets.preload("gfx/special/lavaDrip/frame00" + suffix);
		}
	}

	@Override
	public final boolean isUnlocked()
	{
		return(true);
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
				PieceType.COLORLESS,
				PieceType.ROCK,
				PieceType.BOMB1,
				PieceType.BOMB2,
				PieceType.BOMB3,
				PieceType.BLACKHOLE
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
		// Empties energy slots 5 and 3 of the special bar, then lets the base class finish the
		// cleanup.
		SpecialBar.getInstance().resetEnergy(5);
		SpecialBar.getInstance().resetEnergy(3);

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
				// Firing phase: it runs once per power instance, because targetIndex is set below
				// and nothing in this class sets it back to -1.
				if(this.laserBeam == null && this.targetIndex == -1)
				{
					Board board = Board.getInstance();
					float[] fire_pos	= gun.getFireDummyPosition();
					float angle			= gun.getBarrelAngle();
					float[] end			= board.getTileCenter(this.targetX, this.targetY);

					// Tile center local to the board, for the lava drip.
					float[] reference	= Board.getTileLocalCenter(this.targetX, this.targetY);

					// Set up beam.
					float len = Geometry.distance(fire_pos[0], fire_pos[1], end[0], end[1]);

					// Use this to track burns so far.
					this.targetIndex	= this.targetY + 1;

					// Create the beam halfway between gun and target.
					float beam_x	= (end[0] + fire_pos[0]) / 2.0f;
					float beam_y	= (end[1] + fire_pos[1]) / 2.0f;
					// The Beam is positioned by its centre. With the gun at (100, 600) and the
					// tile at (300, 200), the beam sits at (200, 400), is about 447 long and is
					// turned by the barrel angle.
					this.laserBeam	= new Beam("laser", "yellow", "red");
					this.laserBeam.pulseSpeed		= 1500.0f;
					this.laserBeam.pulseInterval	= 0.15f;
					this.laserBeam.pulseScaleX		= 2.0f;
					this.laserBeam.color.set(1.0f, 0.5f, 0.0f, 1.0f);
					this.laserBeam.setLength(len);
					this.laserBeam.position.set(beam_x, beam_y, 32.0f);
					this.laserBeam.rotation.set(angle);
					Core.currentEntities.add(this.laserBeam);
					Core.currentEntities.flush();

					// Turn up the laser loop.
					Sound.get("laser_loop").setVolume(0.5f);

					// Add damage effect.
					TweenValue tv = new TweenValue("hp", 2.9f, Curve.linear(0.0f, 2.9f));
					// hp starts at 2.9 and the negative delta counts it down. Reaching the minimum
					// triggers both actions below: hit_square to this power and kill on the beam
					// itself.
					tv.setDelta(-1.0f);
					this.laserBeam.addValue(tv);
					this.laserBeam.addAction(
						new Action(
							"hit_square",
							new Event(
								this.laserBeam,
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

					// Kill the beam when its hp runs out.
					this.laserBeam.addAction(
						new Action(
							"kill",
							new Event(
								this.laserBeam,
								EventType.GAME,
								"hp_minimum_value_reached"
							),
							new Event(
								this.laserBeam,
								EventType.GAME,
								"kill"
							),
							Scope.LOCAL
						)
					);
					Core.currentEntities.add(this.laserBeam);

					// Play sound.
					Sound.play(
						Sound.create("fire_soft", Assets.get("snd/sfx/fireSoft"))
					);

					// Lay down the lava.
					Entity drip = Entity.create("lava");
					drip.sprite.setAnimation(Assets.get("gfx/special/lavaDrip"));
					// Uses board-local coordinates because the drip is a child of the board; y is
					// the tile centre plus half the sprite height minus 59, and z is -4.
					drip.position.set(
						reference[0],
						reference[1] + drip.sprite.getHeight() / 2 - 59.0f,
						-4f
					);
					board.addChild(drip);
					// The drip is also recorded in extraSprites. The kill action below sends
					// remove_extra to the board with the drip, so that entry is dropped when the
					// animation stops.
					board.extraSprites.add(drip);

					// Kill the drip when done.
					drip.addAction(
						new Action(
							"kill",
							new Event(
								drip,
								EventType.GAME,
								"animation_stop"
							),
							new Event[]
							{
								new Event(
									board,
									EventType.GAME,
									"remove_extra",
									drip
								),
								
								new Event(
									drip,
									EventType.GAME,
									"kill"
								)
							},
							Scope.TARGET
						)
					);
				}

				// Burn tiles one at a time.
				if(this.targetIndex != -1 && this.laserBeam == null)
				{
					// Phase two starts only after onEvent clears laserBeam. Leftover time carries
					// over: with delta 0.1 the timer goes from 0.075 to -0.025 to 0.05. At most
					// one row burns per frame.
					this.burnTimer -= delta;
					if(this.burnTimer <= 0.0f)
					{
						this.burnTimer += this.burnInterval;
						
						// Burn the tile.
						BoardObject hit	= Board.getInstance().getTile(this.targetX, this.targetIndex);
						// Only stars change colour. Empty tiles and other board objects are
						// skipped, but the index, the sound and the count still advance.
						if((hit != null) && (hit instanceof Star))
						{
							((Star)hit).changeColorTo(PieceType.RED);
						}

						// Next one.
						this.targetIndex++;

						// Play sound.
						Sound s = Sound.create("lava", Assets.get("snd/sfx/fireball"));
						s.setVolume(0.75f);
						Sound.play(s);

						this.burnedCount++;
					}

					// Done yet?
					if(this.targetIndex == Board.boardHeight)
					{
						// The column is done once the index passes the last row. For a target on
						// the last row, targetIndex starts at boardHeight, so the power ends on
						// the first burn-phase frame where no burn is due.
						super.cancel();
					}
				}
			}
		}
	}

	// Callback for completed actions.
	@Override
	public final void onEvent(
		Event	event
	)
	{
		// Only hit_square from this power's own beam action is handled here. Every event that
		// isn't stopped, including this one, still reaches the base class.
		if(event.source == this)
		{
			if(event.message.equals("hit_square") == true)
			{
				// Delete stone where blast hit.
				Board board			= Board.getInstance();
				BoardObject hit		= board.getTile(this.targetX, this.targetY);

				board.getTileCenter(this.targetX, this.targetY);

				// An empty target tile is allowed: nothing is removed and boardChanged is left as
				// it was, but the beam is still cleared, so the burn phase starts.
				if(hit != null)
				{
					// Remove this tile.
					board.removeTile(this.targetX, this.targetY);
					board.boardChanged = true;
				}

				// Remove beam.
				this.laserBeam	= null;
			}
		}

		if(event.isStopped() == false)
		{
			super.onEvent(event);
		}
	}
}
