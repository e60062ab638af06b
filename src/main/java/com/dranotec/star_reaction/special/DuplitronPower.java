/*
 * Copies a chosen star into a chosen empty square in two targeting steps. The first use records
 * the star, and update fires a lightning bolt at it that reports "hit_square" after 1.5 s. That
 * leaves the star shocked and places a marker where it was targeted. The second use records the
 * empty square. On the next "hit_square", a new star of the same type is placed there invisibly
 * and faded in behind a white flash, and "finish" tidies up and cancels the power. Which step is
 * running is read from shotsLeft together with the -1 sentinels in firstColumn.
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

public final class DuplitronPower extends SpecialPower {
	/**
	 * Non-null while a gun-to-target bolt is live. update fires only while this and
	 * starLightningFx are both null.
	 */
	private Lightning lightningFx;
	private Lightning starLightningFx;
	/**
	 * Glow shown at the muzzle while a bolt is in flight; removed on "hit_square".
	 */
	private Entity gunEffect;
	
	private float unusedTimer;
	
	private int firstColumn;
	private int firstRow;
	private int secondColumn;
	private int secondRow;
	
	/**
	 * Looked up only once shotsLeft is 0; "finish" reads both.
	 */
	private BoardObject firstStar;
	private BoardObject secondStar;
	
	/**
	 * Fake targeter that keeps the first target visible while the second is picked; removed by the
	 * second use.
	 */
	private Targeter targetMarker;
	
	public DuplitronPower() {
		super();
		
		shotsLeft = 2;
		
		lightningFx = null;
		starLightningFx = null;
		gunEffect = null;
		
		// -1 means not yet chosen; getInstructions and use test firstColumn against it.
		secondRow = -1;
		secondColumn = -1;
		firstRow = -1;
		firstColumn = -1;
		
		firstStar = null;
		secondStar = null;
		
		targetMarker = null;
	}
	
	@Override
	public final String getName() {
		return "Duplitron";
	}

	@Override
	public final String getPowerId() {
		return "yellow_violet";
	}

	@Override
	public final String getDescription() {
		return "Quantum forces shock a target\n"+
					"star, causing a double to appear\n"+
					"in a target empty space.";
	}

	@Override
	public final String getInstructions() {
		if (firstColumn == -1) {
			return "Target a star.";
		}
		return "Target an empty square.";
	}

	@Override
	public final void initialize() {
		Assets.preload("gfx/special/rippleball_yellow");
		Assets.preload("snd/sfx/electrocrackle2");
		Assets.preload("gfx/special/lightning_line_yellow");
		Assets.preload("gfx/special/beam/yellow/beam_start");
		Assets.preload("gfx/special/beam/yellow/beam_middle");
		Assets.preload("gfx/special/beam/yellow/beam_end");
		
		// Produces frame0000 through frame0014. For example, i = 7 is padded to "07", giving
		// "frame0007".
		for (int i = 0; i <= 14; i++) {
			String index = "";
			if (i < 10) index += "0";
			index += i;
			
			Assets.preload("gfx/special/electricity_overlay_yellow/frame00"+index);
		}
	}



	@Override
	public final boolean isUnlocked() {
		// Usable only when the board has both a colored tile to copy and an empty tile to copy
		// into.
		if (Board.getInstance().countColorTiles() > 0 && Board.getInstance().countEmpty() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final PieceType[] getStarColors() {
		// With both shots remaining, the first target must be a colored or colorless star; after
		// that, only an empty square can be targeted.
		if (shotsLeft == 2) {
			return new PieceType[]{PieceType.RED,
						 PieceType.ORANGE,
						 PieceType.YELLOW,
						 PieceType.GREEN,
						 PieceType.BLUE,
						 PieceType.VIOLET,
						 PieceType.COLORLESS};
		}
		return new PieceType[]{PieceType.EMPTY};
	}

	@Override
	public final void applyEffect() {
		// A single free-moving targeter serves both steps; use receives its chosen tile each time.
		target = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
		target.power = this;
		addChild(target);
	}

	@Override
	public final void unregister() {
		super.unregister();
	}

	@Override
	public final void use(int x, int y) {
		super.use(x, y);
		
		// The -1 sentinel tells the first pick from the second. Only the first pick turns the gun
		// toward the target.
		if (firstColumn == -1) {
			firstColumn = x;
			firstRow = y;
			
			GunController.getInstance().aimAt(x, y);
		} else {
			secondColumn = x;
			secondRow = y;
			
			Core.currentEntities.remove(targetMarker);
		}
	}

	@Override
	public final void cancel() {
		super.cancel();
	}

	@Override
	public final void exhaust() {
		SpecialBar.getInstance().resetEnergy(3);
		SpecialBar.getInstance().resetEnergy(0);
		super.exhaust();
	}
	
	@Override
	public final void update(float delta) {
		super.update(delta);
		
		if (active) {
			GunController gun = GunController.getInstance();
			if (gun.isReady()
				&& lightningFx == null
				&& starLightningFx == null) {
				// While shots remain, a bolt is fired at the current target. With none left, the
				// finishing step runs at once without a bolt.
				if (shotsLeft != 0) {
					float[] gunPoint = gun.getFireDummyPosition();
					float gunAngle = gun.getBarrelAngle();
					
					float[] targetPoint = Board.getInstance().getTileCenter(targetX, targetY);
					// The target tile gets an electricity overlay and a shake, so it must be an
					// object that can hold children and components.
					BoardObject tile = Board.getInstance().getTile(targetX, targetY);
					// The bolt starts 15 units ahead of the fire dummy, along the barrel angle.
					float x = gunPoint[0]+(15*(float)Math.cos(gunAngle));
					float y = gunPoint[1]+(15*(float)Math.sin(gunAngle));
					
					lightningFx = new Lightning("lightning", "yellow");
					lightningFx.transform.setPosition(0,0,30);
					lightningFx.setEndpoints(x,y,targetPoint[0],targetPoint[1]);
					TweenValue life = new TweenValue("hp", 1.5f, Curve.range(0,1.5f));
					// Starts at 1.5 and loses 1 per second, so "hit_square" fires about 1.5 s
					// after the bolt appears.
					life.setDelta(-1);
					lightningFx.addComponent(life);
					lightningFx.addAction(new Action(
							"hit_square",
							new Event(lightningFx, EventType.GAME, "hp_minimum_value_reached"),
							new Event(this, EventType.GAME, "hit_square"),
							Scope.TARGET));
					Core.currentEntities.add(lightningFx);
					
					Entity electric_bit = Entity.create("electric_fx");
					electric_bit.transform.setPosition(0,0,99);
					electric_bit.sprite.setAnimation(
							Assets.get("gfx/special/electricity_overlay_yellow"));
					electric_bit.rotation.velocity.set(45);
					electric_bit.rotation.setAngle((float)Math.PI*Geometry.random());
					tile.addChild(electric_bit);
					
					ShakeEffect shake = new ShakeEffect("cshake", 8);
					tile.addComponent(shake);
					
					tile.refresh();
					
					gunEffect = Entity.create("gun_effect");
					gunEffect.transform.setPosition(x,y,31);
					gunEffect.scale.set(0.35f,0.35f);
					gunEffect.sprite.setAnimation(
							Assets.get("gfx/special/rippleball_yellow"));
					gunEffect.rotation.velocity.set(45);
					
					Entity gunEffectInside = Entity.create("gun_effect_inside");
					gunEffectInside.sprite.setAnimation(
							Assets.get("gfx/special/rippleball_yellow"));
					gunEffectInside.scale.set(0.75f,0.75f);
					// The inner ring spins at twice the outer speed, in the opposite direction.
					gunEffectInside.rotation.velocity.set(-2*gunEffect.rotation.velocity.get());
					gunEffect.addChild(gunEffectInside);
					
					Core.currentEntities.add(gunEffect);
				} else {
					handleEvent(new Event(this, EventType.GAME, "hit_square"));
				}
			}
		}
	}

	@Override
	public final void handleEvent(Event e) {
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				
				// The bolt and muzzle glow are removed first, so update can fire again once the
				// gun is ready.
				Core.currentEntities.remove(lightningFx);
				lightningFx = null;
				
				Core.currentEntities.remove(gunEffect);
				gunEffect = null;
				
				Board board = Board.getInstance();
				
				BoardObject tile = board.getTile(targetX, targetY);
				// shotsLeft equal to 1 is handled as the first target having been hit.
				if (shotsLeft == 1) {
					// First target hit: keep the shock effect running on the star
					if (tile != null && tile instanceof Star) {
						
						// The continuous shake is replaced by a static overlay that jumps to a
						// random angle each time its animation loops, and is killed when the
						// animation stops.
						ShakeEffect shake = (ShakeEffect) tile.getComponent("cshake");
						shake.resetOffset();
						tile.removeComponent("cshake");
						
						Entity electricFx = tile.getChild("electric_fx");
						
						electricFx.rotation.velocity.set(0);
						
						Action rotateFx = new Action(
								"rotate",
								new Event(electricFx, EventType.GAME, "animation_loop"),
								new Event(this, EventType.GAME, "rotate_fx",electricFx),
								Scope.TARGET);
						electricFx.addAction(rotateFx);
						
						Action killFx = new Action(
								"kill",
								new Event(electricFx, EventType.GAME, "animation_stop"),
								new Event(electricFx, EventType.GAME, "kill"),
								Scope.LOCAL
								);
						electricFx.addAction(killFx);
						
						tile.addChild(electricFx);
						
						tile.refresh();
					}
					
					// The marker is drawn one z step below the live targeter, at its current
					// position.
					targetMarker = Targeter.createFake();
					targetMarker.transform.setPosition(target.transform.getX(),
										target.transform.getY(),
										target.transform.getZ()-1);
					Core.currentEntities.add(targetMarker);
				}
				
				if (shotsLeft == 0) {
					firstStar = board.getTile(firstColumn, firstRow);
					secondStar = board.getTile(secondColumn, secondRow);
					
					float[] firstStarPos = board.getTileCenter(firstColumn, firstRow);
					float[] secondStarPos = board.getTileCenter(secondColumn, secondRow);
					float[] localTargetPos = Board.getTileLocalCenter(secondColumn, secondRow);
					
					// Cancels when the first pick is not a star or the second square is occupied.
					// In either case the copy below is skipped.
					if (!(firstStar instanceof Star) || secondStar != null) {
						super.cancel();
					}
					if (firstStar != null && secondStar == null) {
						if (firstStar instanceof Star) {
							starLightningFx = new Lightning("star_lightning", "yellow");
							starLightningFx.transform.setPosition(0,0,32);
							
							starLightningFx.setEndpoints(firstStarPos[0],
									firstStarPos[1],
									secondStarPos[0],
									secondStarPos[1]);
							
							Core.currentEntities.add(starLightningFx);
							
							// The copy is built from the first star's type value. It is placed in
							// the board's tile grid first and then positioned at the local center,
							// fully transparent.
							secondStar = BoardObject.createObject(firstStar.getType().getValue());
							board.placeTile(secondStar, secondColumn, secondRow);
							
							secondStar.transform.setPosition(localTargetPos[0], localTargetPos[1], -5);
							secondStar.tint.set(1,1,1,0);
							secondStar.refresh();
							board.addChild((Entity) secondStar);
							
							// The board stays tutorial-locked until "finish" releases it.
							board.tutorialLocked = true;
							
							Entity newStarEffect = Entity.create("star_effect");
							if (Core.settings.get("smile_mode").equals("False")) {
								newStarEffect.sprite.setAnimation(Assets.get("gfx/stars/star_white"));
							} else {
								newStarEffect.sprite.setAnimation(
										Assets.get("gfx/stars/sm/shine"));
							}
							newStarEffect.transform.setPosition(secondStarPos[0], secondStarPos[1], 33);
							newStarEffect.scale.set(0,0);
							// The flash grows from 0 to full scale. On reaching it, the flash
							// fades out while the new star fades in to full alpha, and the color
							// target being reached triggers "finish".
							newStarEffect.scale.tweenTo(1,1,2,Easing.CONSTANT);
							Action showStarAction = new Action(
					        		"show_star",
				        			new Event(newStarEffect, EventType.GAME, "reached_target_scale"),
				        			new Event[] {
				        				new Event(newStarEffect, EventType.GAME, "color.tweenTo",
				        						new Object[] {1f, 1f, 1f, 0.0f, 0.5f, Easing.CONSTANT}),
				        				new Event(secondStar, EventType.GAME, "color.tweenTo",
				        						new Object[] {1f, 1f, 1f, 1f, 0.0f, Easing.CONSTANT})
				        			},
				        			Scope.TARGET
				        			);
							newStarEffect.addAction(showStarAction);
							
							Action finishAction = new Action(
					        		"finish",
				        			new Event(newStarEffect, EventType.GAME, "reached_target_color"),
				        			new Event[] {
				        				new Event(this, EventType.GAME, "finish"),
				        				new Event(newStarEffect, EventType.GAME, "kill")
				        			},
				        			Scope.TARGET
				        			);
							newStarEffect.addAction(finishAction);
							
							Core.currentEntities.add(newStarEffect);
						}
					}
				} else {
					// Any shotsLeft other than 0, including the 1 handled above, ends in the base
					// cancel here.
					super.cancel();
				}
				e.stop();
			} else if (e.message.equals("rotate_fx")) {
				Entity electricFx;
				
				electricFx = (Entity) e.data;
				electricFx.rotation.setAngle((float)Math.PI*Geometry.random());
				
				e.stop();
			} else if (e.message.equals("finish")) {
				Board board = Board.getInstance();
				
				// The first star's electricity overlay is hidden, not killed; its own kill action
				// handles removal when the animation stops.
				Entity electricFx = firstStar.getChild("electric_fx");
				electricFx.hidden = true;
				
				Core.currentEntities.remove(starLightningFx);
				
				// Both the original and the copy are set to rest before the board is marked
				// changed and the power is cancelled.
				firstStar.setRest();
				secondStar.setRest();
				
				board.tutorialLocked = false;
				board.boardChanged = true;
				
				super.cancel();
				
				e.stop();
			}
		}
		
		if (!e.isStopped()) {
			super.handleEvent(e);
		}
	}
}
