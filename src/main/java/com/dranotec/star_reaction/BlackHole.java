/*
 * A board piece that absorbs its four neighbouring tiles over three pulses, growing and shaking
 * more after each, then removes itself. markRefresh runs a pulse by calling absorb on each
 * neighbour; absorb lifts the piece off the board and animates it into the hole. onEvent finishes
 * each absorption when the piece's scale animation ends and, once a pulse's last piece is gone,
 * raises the shake and the inside scale. onTick applies the shake and, after the last pulse, waits
 * for a stable board and a one-second timer before removing the hole. reset plays the explosion
 * and shuts down the particle system.
 */
package com.dranotec.star_reaction;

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
import com.dranotec.effect.Attractor;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;

import java.util.ArrayList;

/**
 * A black hole.
 * @nowiki
 */
public final class BlackHole extends BoardObject
{
  private Entity insideEffect;
  /**
   * Pieces of the current pulse that are still shrinking; onEvent only reacts to events from
   * these.
   */
  private ArrayList absorbedTargets;
  private int pulsesLeft;
  /**
   * Set when the last pulse starts; from then on onTick drives the hole's own removal.
   */
  private boolean suckPhase;
  /**
   * recoverTimer is the delay in seconds between the hole entering its effect state and its
   * removal; pulseScale is how far the shake reaches.
   */
  private float elapsed, recoverTimer, pulseScale;
  private EffectGroup particleSystem;
  private Entity particleHolder;
  private ParticleEmitter generator;
  private Attractor vortex;

  /**
   * Creates a new BlackHole.
   */
  public BlackHole(String n)
  {
    super(n);
    type = PieceType.BLACKHOLE;
    // Three pulses: markRefresh takes one per call until this reaches zero.
    pulsesLeft = 3;
    setSize(118, 118);
    recoverTimer = 1.0f;
    pulseScale = 0.0f;

    insideEffect = Entity.create("inside");
    insideEffect.sprite.add(Assets.get("gfx/special/blackHole/projectile"));
    addChild(insideEffect);
    Entity electricity = Entity.create("electricity_effect");
    electricity.position.set(0, 0, 1);
    electricity.rotation.velocity.set(3.0f);
    insideEffect.addChild(electricity);

    particleHolder = Entity.create("particle_holder");
    particleHolder.position.set(0, 0, -1);
    addChild(particleHolder);
    particleSystem = new EffectGroup("psys");
    // The particle system sits in the global entity list, not under this piece, so it can outlive
    // it. The action set up in reset kills it.
    Core.currentEntities.add(particleSystem);

    // Particle flows
    ArrayList powers = new ArrayList();
    { // Power 1
      com.dranotec.star_reaction.powers.beam.BlackHole p = new com.dranotec.star_reaction.powers.beam.BlackHole();
      powers.add(p);
    }
    generator = new ParticleEmitter("gen", powers);
    // A life of 10 with a zero delta keeps the emitter from running out while the hole exists.
    generator.life.setLimit(Curve.range(0.0f, 10.0f));
    generator.life.setValue(10.0f);
    generator.life.setDelta(0.0f);
    generator.setSize(88.5f, 88.5f);
    generator.randomOffset = true;
    generator.rate = 1.0f;
    generator.lifeScale = 15;
    generator.minOffset = 3.3f;
    generator.velocity.set(0, 0);
    generator.velocity.damping = 0.9f;
    // Particles attach to the holder, which reset later turns into the explosion.
    generator.target = particleHolder;
    particleSystem.addEffect(generator);

    vortex = new Attractor("vortex", -480.0f);
    vortex.affectsParticles = false;
    vortex.range = 150;
    vortex.swirl = -0.5f;
    vortex.life.setDelta(0.0f);
    vortex.setSize(20.0f, 20.0f);
    particleSystem.addEffect(vortex);

    absorbedTargets = new ArrayList();

    // Receives GAME events, including the reached_target_scale that ends each absorption.
    Event.register(this, EventType.GAME);
  }

  /**
   * Adds a new electricity overlay.
   */
  private void addElectricityOverlay()
  {
    Entity effect = Entity.create("effect");
    effect.position.set(0, 0, 32);
    effect.color.set(0.0f, 1.0f, 1.0f, 1.0f);
    effect.sprite.add(Assets.get("gfx/special/electricity_overlay"));
    // The angle depends on how many pulses remain (2 gives 2π/3, 1 gives π/3, 0 gives 0), so the
    // overlays added after each pulse point different ways.
    effect.rotation.set(pulsesLeft * (float) Math.PI / 3.0f);
    insideEffect.findChild("electricity_effect").addChild(effect);
  }

  /**
   * Overrides BoardObject.markRefresh, the per-turn hook.
   */
  @Override
  public final void markRefresh()
  {
    if(pulsesLeft > 0)
    {
      if(! suckPhase)
      {
        Sound.play(Sound.load("blackhole_suck", Assets.get("snd/sfx/blackhole_suck")));

        // Each call pulses until three have run; the third sets suckPhase, and after that
        // pulsesLeft is zero, so this whole block is skipped.
        pulsesLeft --;
        absorbedTargets.clear();
        // Pull in the four neighbouring tiles
        Board board = Board.getInstance();
        absorb(board.getTile(column - 1, row));
        absorb(board.getTile(column + 1, row));
        absorb(board.getTile(column, row - 1));
        absorb(board.getTile(column, row + 1));
        if(pulsesLeft <= 0) suckPhase = true;
      }
      else
      {
        suckPhase = false;
      }
    }
    super.markRefresh();
  }

  /**
   * Starts absorbing the given target.
   */
  private void absorb(BoardObject target)
  {
    // Off-board neighbours come back null and are skipped, as are other black holes.
    if(target == null || target instanceof BlackHole) return;
    target.setEffect();
    // Both positions are taken before the piece is moved, so the offset and motion below are
    // measured from where it sat.
    float[] myPos = position.toArray();
    float[] pos = (float[]) null;

    if(target.position.tween != null)
    {
      target.position.tween.stop();
      target.position.tween = null;
    }
    if(target.position.tween != null)
    {
      target.position.tween.stop();
      target.position.tween = null;
    }

    pos = target.position.toArray();

    if(target instanceof Rock)
    {
      // Absorbing a Rock stops and resets the board's position animation.
      Board.getInstance().position.stop();
      Board.getInstance().position.reset();
    }

    // The piece can no longer be selected, matched or enabled while it is flying into the hole.
    target.selectable = false;
    target.matchable = false;
    target.enabled = false;

    // Cleared before the board drops the sprite, and the piece then joins the global entity list
    // so it can keep animating.
    target.destroyOnRemove = false;
    Board.getInstance().removeSprite(target);
    target.position.moveTo(pos[0], pos[1], 31, 0, Easing.CONSTANT);
    target.managed = false;
    Core.currentEntities.add(target);
    Core.currentEntities.flush();
    // Added so onEvent can recognise this piece's scale-finished event.
    absorbedTargets.add(target);
    target.scale.animateTo(0.0f, 0.0f, 1.5f, Easing.CONSTANT);
    target.snapping = false;
    target.offset.set(myPos[0] - pos[0], myPos[1] - pos[1]);
    target.position.moveTo(myPos[0], myPos[1], 32, 0, Easing.CONSTANT);
    target.rotation.velocity.set(-0.5f);
    target.scale.useAngularVelocity = true;
    if(target instanceof Bomb) ((Bomb) target).absorbed = true;
  }

  /**
   * Overrides BoardObject.reset, the removal hook.  Spawns an explosion, and detaches
   * the particle holder.
   */
  @Override
  public final void reset()
  {
    Sound.play(Sound.load("blackhole_die", Assets.get("snd/sfx/blackhole_die")));
    float[] pos = position.toArray();
    // Boom!
    particleHolder.enabled = false;
    particleHolder.position.set(pos[0], pos[1], 32);
    particleHolder.scale.animateTo(5.0f, 5.0f, 1.0f, Easing.EASEOUT);
    particleHolder.color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 1.0f, Easing.EASEOUT);
    particleHolder.rotation.animateFromCurrent(0.8f, 1.0f, Easing.CONSTANT);
    Core.currentEntities.add(particleHolder);
    particleHolder.enabled = true;
    // Once the fade reaches alpha 0, the holder and the global particle system are both killed;
    // otherwise the system added in the constructor would stay in the entity list.
    particleHolder.addAction(new Action("kill", new Event(particleHolder, EventType.GAME, "reached_target_color"), new Event[] { new Event(particleHolder, EventType.GAME, "kill"), new Event(particleSystem, EventType.GAME, "kill") }, Scope.TARGET));

    // No more particles are emitted or pulled while the explosion plays out.
    particleSystem.removeEffect(generator);
    particleSystem.removeEffect(vortex);
  }

  /**
   * Overrides Entity.onEvent.
   */
  @Override
  public final void onEvent(Event event)
  {
    if(event.source instanceof BoardObject)
    {
      BoardObject target = (BoardObject) event.source;
      if(absorbedTargets.contains(target))
      {
        if(event.message.equals("reached_target_scale"))
        {
          // Finish absorbing a target
          Board.getInstance().removeTile(target.column, target.row);
          absorbedTargets.remove(target);
          // When no neighbour was absorbed, no event arrives, so that pulse adds no growth or
          // overlay.
          if(absorbedTargets.size() == 0)
          {
            // pulsesLeft was already decremented, so 2 means the first pulse is done: still no
            // shake, scale 1.15. Then 1 gives shake 4 and 1.3, and 0 gives shake 8 and 1.45.
            if(pulsesLeft == 2)
            {
              pulseScale = 0.0f;
              insideEffect.scale.set(1.15f, 1.15f);
            }
            else if(pulsesLeft == 1)
            {
              pulseScale = 4.0f;
              insideEffect.scale.set(1.3f, 1.3f);
            }
            else if(pulsesLeft == 0)
            {
              pulseScale = 8.0f;
              insideEffect.scale.set(1.45f, 1.45f);
            }
            addElectricityOverlay();
          }
        }
      }
    }
    super.onEvent(event);
  }

  /**
   * Overrides BoardObject.onTick.
   */
  @Override
  public final void onTick(float tick)
  {
    super.onTick(tick);

    // Random jitter scaled by pulseScale. It stays zero until the second pulse finishes.
    offset.set(Geometry.random() * pulseScale, Geometry.random() * pulseScale);

    if(suckPhase && pulsesLeft <= 0)
    {
      Board board = Board.getInstance();
      // The hole only enters its effect state once the board is stable, so the one-second timer
      // starts after falling has settled.
      if(board.isStable())
        setEffect();
      if(state == FallState.EFFECT)
      {
        recoverTimer -= tick;
        if(recoverTimer <= 0.0f)
        {
          // Clearing suckPhase stops this branch from running again after the tile is removed.
          suckPhase = false;
          board.removeTile(column, row);
        }
      }
    }
  }
}
