/*
 * Implements a one-shot special power that fires four laser beams from the gun at the targeted
 * cell and then clears that cell and its four orthogonal neighbours. The work is split between
 * update and onEvent, which share the inherited targetX and targetY. On the first frame the power
 * is active and the gun is ready, update builds the beams, four moving endpoint entities, a
 * pulsing ring and shake effects. On each later frame it emits particles and re-aims every beam at
 * its endpoint. When the last beam's hp runs out, onEvent removes the tiles and the helper
 * entities and cancels the power.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.Scope;
import com.dranotec.core.TweenValue;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.ShakeEffect;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.powers.beam.Beam;

/**
 * The three fields below stay null until the first ready update, and beams == null is the only
 * check that building has not happened yet.
 */
public final class FractureBeam extends SpecialPower {
	/**
	 * Kept in step with dummies: beams[i] always runs from the fire point to dummies[i].
	 */
	private Beam[] beams;
	/**
	 * One endpoint per arm of the cross: index 0 moves toward lower x, 1 toward higher x, 2 toward
	 * lower y and 3 toward higher y.
	 */
	private Entity[] dummies;
	private Entity centerEffect;
	
	public FractureBeam() {
		super();
		// The power starts with a single shot.
		shotsLeft = 1;
		beams = null;
		dummies = null;
		centerEffect = null;
	}
	
	@Override
	public final String getName() {
		return "Fracture Beam";
	}

	@Override
	public final String getPowerId() {
		return "orange_yellow";
	}

	@Override
	public final String getDescription() {
		return "A laser focuses on a target\nobject, eradicating both\nit and adjacent objects.";
	}

	@Override
	public final String getInstructions() {
		return "Target an area.";
	}

	@Override
	public final void initialize() {
		Assets.preload("gfx/special/beam/yellow/beam_particle");
		Assets.preload("gfx/special/beam/yellow/beam_start");
		Assets.preload("gfx/special/beam/yellow/beam_middle");
		Assets.preload("gfx/special/beam/yellow/beam_end");
		Assets.preload("snd/sfx/laser_loop");
		Assets.preload("gfx/special/ring_particle");
	}

	@Override
	public final boolean isUnlocked() {
		return true;
	}

	@Override
	public final PieceType[] getStarColors() {
		return new PieceType[] { PieceType.NONEMPTY };
	}

	@Override
	public final void applyEffect() {
		// The CROSS shape covers the same five cells that update shakes and onEvent removes.
		target = new Targeter(TargetShape.CROSS, TargetMode.FREE); 
		target.power = this;
		setTargeter(target);
	}

	@Override
	public final void unregister() {
		super.unregister();
	}

	@Override
	public final void use(final int x, final int y) {
		super.use(x, y);
		// update builds nothing until the controller reports isReady(), so the beams appear only
		// after this aim step.
		GunController.getInstance().aimAt(x, y);
	}
	
	@Override
	public final void cancel() {
		super.cancel();
	}
	
	@Override
	public final void exhaust() {
		// Resets energy for bar slots 4 and then 3 before the base class exhausts the power.
		SpecialBar.getInstance().resetEnergy(4);
		SpecialBar.getInstance().resetEnergy(3);
		super.exhaust();
	}
	
	@Override
	public final void update(final float seconds) {
		super.update(seconds);
		
		GunController controller;
		// The assignment inside the condition runs only when active is true, because &&
		// short-circuits.
		if (active && (controller = GunController.getInstance()).isReady()) {
			if (beams == null) {
				// First ready frame: build the beams, the moving endpoints and the center ring
				Board board = Board.getInstance();

				beams = new Beam[4];

				float[] dummyPos = controller.getFireDummyPosition(); 
				float angle = controller.getAngle();
				float[] pos = board.getTileCenter(targetX, targetY);
				
				// Initial placement is the midpoint between fire point and tile center with their
				// distance as length. For example, (100,500) and (300,500) give location (200,500)
				// and length 200. placeBeam overwrites these values on the next frame.
				float dist = Geometry.distance(dummyPos[0], dummyPos[1], pos[0], pos[1]);
				float x = (pos[0] + dummyPos[0]) / 2.0f;
				float y = (pos[1] + dummyPos[1]) / 2.0f;
				for (int i = 0; i < 4; i++) {
					Beam beam = new Beam("laser", "yellow", "orange"); 
					beam.color.set(1.0f, 1.0f, 1.0f, 1.0f);
					
					beam.pulseScaleX = 1.0f;
					beam.pulseScaleY = 1.5f;
					
					beam.setLength(dist);
					// These z values of 22, 24, 23 and 23 match the dummies with the same index,
					// so each beam sits at its endpoint's depth.
					switch (i) {
					case 0:
						beam.location.set(x, y, 22.0f);
						break;
					case 1:
						beam.location.set(x, y, 24.0f);
						break;
					case 2:
						beam.location.set(x, y, 23.0f);
						break;
					default:
						beam.location.set(x, y, 23.0f);
						break;
						
					}
					beam.rotation.set(angle);

					Core.currentEntities.add(beam);

					// hp starts at 3 with a delta of -1, and reaching the curve minimum of 0
					// raises hp_minimum_value_reached. That event drives both actions below, so it
					// sets the beam's lifetime.
					TweenValue value = new TweenValue("hp", 3.0f, Curve.between(0.0f, 3.0f));
					value.setDelta(-1.0f);
					beam.addValue(value);
					// Only the last beam reports the hit back to this power
					if (i == 3) {
						// Scope.TARGET delivers the hit_square event to this power, where onEvent
						// clears the board.
						beam.addAction(new Action("hit_square", 
								new Event(beam, EventType.GAME, "hp_minimum_value_reached"),
								new Event(this, EventType.GAME, "hit_square"),
								Scope.TARGET));
					}
					// Every beam removes itself at zero hp, so onEvent never has to remove the
					// beams.
					beam.addAction(new Action("kill",
							new Event(beam, EventType.GAME, "hp_minimum_value_reached"),
							new Event(beam, EventType.GAME, "kill"),
							Scope.LOCAL));
					
					Core.currentEntities.add(beam);
					beams[i] = beam;
				}

				dummies = new Entity[4];

				float outX;
				float outY;

				Easing easing = Easing.CONSTANT;
				for (int i = 0; i < 4; i++) {
					Entity entity = Entity.create("dummy" + i);
					switch (i) {
					case 0:
						entity.location.set(pos[0], pos[1], 22.0f);
						// Each arm's outer point lies 118 units from the target tile center along
						// one axis.
						outX = pos[0] - 118.0f; 
						outY = pos[1];
						break;
					case 1:
						entity.location.set(pos[0], pos[1], 24.0f);
						outX = pos[0] + 118.0f; 
						outY = pos[1];
						break;
					case 2:
						entity.location.set(pos[0], pos[1], 23.0f);
						outX = pos[0];
						outY = pos[1] - 118.0f; 
						break;
					default:
						entity.location.set(pos[0], pos[1], 23.0f);
						outX = pos[0];
						outY = pos[1] + 118.0f; 
						break;
						
					}
					// The first outward move lasts 0.5 seconds, and its arrival is caught by
					// moveback, the only movement action enabled at the start.
					entity.location.tweenTo(outX, outY, entity.location.getZ(), 0.5f, easing);

					// Endpoints bounce between the target cell and an offset point
					Action in = new Action("moveback", 
							new Event(entity, EventType.GAME, "reached_target_location"),
							new Event[] { 
								new Event(entity, EventType.GAME, "location.tweenTo", new Object[] { pos[0], pos[1] }),
								new Event(entity, EventType.GAME, "enable_trigger", "moveout"),
								},
								Scope.LOCAL);
					// moveback starts enabled and moveout disabled, and each one enables the other
					// when it fires. Arrivals therefore alternate between returning to the center
					// and going back out.
					in.consumeMode = ConsumeMode.CATCH;
					in.endMode = ActionEnd.TOGGLE;
					entity.addAction(in);
					
					Action out = new Action("moveout", 
							new Event(entity, EventType.GAME, "reached_target_location"),
							new Event[] { 
								new Event(entity, EventType.GAME, "location.tweenTo", new Object[] { outX, outY }),
								new Event(entity, EventType.GAME, "enable_trigger", "moveback"),
							},
							Scope.LOCAL);
					// Being disabled at the start keeps the first arrival, at the outer point,
					// from also triggering a second outward move.
					out.enabled = false;
					out.consumeMode = ConsumeMode.CATCH;
					out.endMode = ActionEnd.TOGGLE;
					entity.addAction(out);
					
					dummies[i] = entity;
					
					Core.currentEntities.add(entity);
				}
				
				centerEffect = Entity.create("center_effect");
				centerEffect.sprite.set(Assets.get("gfx/special/ring_particle"));
				centerEffect.color.set(1.0f, 1.0f, 1.0f, 0.5f);
				centerEffect.location.set(pos[0], pos[1], 21);
				centerEffect.scale.set(0.0f, 0.0f);
				// The ring reaches scale 1 after 0.0001 seconds, so its first reached_target_scale
				// starts the scaleback and scaleout cycle right away.
				centerEffect.scale.tweenTo(1.0f, 1.0f, 0.0001f, Easing.CONSTANT);
				Core.currentEntities.add(centerEffect);

				Action in = new Action("scaleback", 
						new Event(centerEffect, EventType.GAME, "reached_target_scale"),
						new Event[] { 
							new Event(centerEffect, EventType.GAME, "scale.tweenTo", new Object[] { 0.0f, 0.0f }),
							new Event(centerEffect, EventType.GAME, "enable_trigger", "scaleout"),
							},
							Scope.LOCAL);
				in.consumeMode = ConsumeMode.CATCH;
				in.endMode = ActionEnd.TOGGLE;
				centerEffect.addAction(in);
				
				Action out = new Action("scaleout", 
						new Event(centerEffect, EventType.GAME, "reached_target_scale"),
						new Event[] {
							new Event(centerEffect, EventType.GAME, "scale.tweenTo", new Object[] { 1.0f, 1.0f }),
							new Event(centerEffect, EventType.GAME, "enable_trigger", "scaleback"),
						},
						Scope.LOCAL);
				// The ring alternates between scale 0 and scale 1 in the same way as the
				// endpoints.
				out.enabled = false;
				out.consumeMode = ConsumeMode.CATCH;
				out.endMode = ActionEnd.TOGGLE;
				centerEffect.addAction(out);

				// Same five-cell cross that onEvent destroys; cells with no object return null
				// and are skipped.
				BoardObject obj0 = board.getTile(targetX, targetY);
				BoardObject obj1 = board.getTile(targetX - 1, targetY);
				BoardObject obj2 = board.getTile(targetX + 1, targetY);
				BoardObject obj3 = board.getTile(targetX, targetY - 1);
				BoardObject obj4 = board.getTile(targetX, targetY + 1);
				if (obj0 != null) {
					// Each object that exists in the cross gets a cshake effect built with the
					// value 8.
					obj0.addEffect(new ShakeEffect("cshake", 8.0f));
					obj0.setEffect();
				}
				if (obj1 != null) {
					obj1.addEffect(new ShakeEffect("cshake", 8.0f));
					obj1.setEffect();
				}
				if (obj2 != null) {
					obj2.addEffect(new ShakeEffect("cshake", 8.0f));
					obj2.setEffect();
				}
				if (obj3 != null) {
					obj3.addEffect(new ShakeEffect("cshake", 8.0f));
					obj3.setEffect();
				}
				if (obj4 != null) {
					obj4.addEffect(new ShakeEffect("cshake", 8.0f));
					obj4.setEffect();
				}
			} else {
				// The fire point is read again on every frame, so each beam starts from the gun's
				// current position.
				float[] dummyPos = controller.getFireDummyPosition();
				
				// On low particle settings, emit only every other frame
				int amt = 1;
				// The setting is cast to String. On low, even frames such as frame 10 give amt 0,
				// and odd frames such as 11 give amt 1.
				if (((String) Core.settings.get("particle_amount")).equals("low") && Core.getFrameCount() % 2 == 0) {
					amt = 0;
				}

				// Each emitting frame spawns one particle per endpoint, which is four at most.
				for (int i = 0; i < dummies.length; i++) {
					for (int j = 0; j < amt; j++) {
						Entity particle = Entity.create("particle");
						particle.sprite.set(Assets.get("gfx/special/beam/yellow/beam_particle"));
						particle.location.set(dummies[i].location.getX(), dummies[i].location.getY(), dummies[i].location.getZ() - 1.0f);
						// Particles fly in a random direction at speed 2400, with damping of 0.55
						// plus up to 0.15 times Geometry.random().
						float angle = Geometry.random() * 2.0f * (float)Math.PI;
						particle.location.velocity.set(2400.0f * (float)Math.cos(angle), 2400.0f * (float)Math.sin(angle));
						particle.location.velocity.damping = 0.55f + 0.15f * Geometry.random();
						// Each particle shrinks to zero over 1 second, and the kill action below
						// fires when that scale target is reached.
						particle.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.EXPOOUT);
						particle.addAction(new Action("kill", 
								new Event(particle, EventType.GAME, "reached_target_scale"),
								new Event(particle, EventType.GAME, "kill"),
								Scope.LOCAL));
						particle.autoRemove = true;
						particle.collidable = false;
	
						Core.currentEntities.add(particle);
					}

					// Because the dummies keep moving, re-placing the beams on every frame makes
					// them sweep with their endpoints.
					placeBeam(beams[i],
							dummyPos[0], dummyPos[1],
							dummies[i].location.getX(), dummies[i].location.getY());
				}
			}
		}
	}

	// Stretches the beam between the two points
	private static void placeBeam(Beam beam, float ax, float ay, float bx, float by) {
		// Example: points (0,0) and (100,0) give center (50,0), length 100 and the angle
		// Geometry.angle returns for that pair.
		float x = (ax + bx) / 2.0f;
		float y = (ay + by) / 2.0f;
		beam.location.set(x, y);
		beam.rotation.set(Geometry.angle(ax, ay, bx, by));
		beam.setLength(Geometry.distance(ax, ay, bx, by));
	}

	@Override
	public final void onEvent(final Event event) {
		// Only the hit_square event that beam 3 sends with this power as source runs the block.
		if (event.source == this && event.message.equals("hit_square")) {
			Board board = Board.getInstance();
			board.getTileCenter(targetX, targetY);
			// Removes the target cell and its four neighbours, the same five cells shaken in
			// update.
			board.removeTile(targetX, targetY);
			board.removeTile(targetX - 1, targetY);
			board.removeTile(targetX + 1, targetY);
			board.removeTile(targetX, targetY - 1);
			board.removeTile(targetX, targetY + 1);
			board.boardChanged = true;
			// The dummies and the ring are removed here because their toggling actions keep them
			// moving or pulsing with no end of their own.
			for (Entity dummy : dummies) {
				Core.currentEntities.remove(dummy);
			}
			Core.currentEntities.remove(centerEffect);
			// Ends the power once its single hit has landed.
			super.cancel();
		}

		// Every event that is not stopped, hit_square included, still reaches the base class
		// handler.
		if (!event.isStopped()) {
			super.onEvent(event);
		}
	}
}
