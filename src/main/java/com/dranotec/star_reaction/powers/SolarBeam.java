/*
 * Implements a special power that burns one targeted tile with a red laser and turns adjacent
 * stars red. applyEffect installs a cross-shaped targeter, use() aims the gun at the chosen tile,
 * and update() waits for the gun controller to be ready, then builds the beam once and on each
 * later ready frame sprays vapor particles outward from the target. The beam's hp drains to its
 * minimum, which both kills the beam and sends hit_square to this power. handleEvent then removes
 * the tile, recolors the four neighbors and ends the power.
 */
package com.dranotec.star_reaction.powers;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Action;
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

/**
 * Special Power: Solar Beam
 * Destroys one piece on the board and heats up the neighbors
 */
public final class SolarBeam extends SpecialPower {
  
  /**
   * Null until the first ready update; once set, update() stops building the beam and emits
   * particles instead.
   */
  private Beam beam;
  
  public SolarBeam() {
    shotsLeft = 1;
    beam = null;
  }
  
  
  /*****************************************************************************
   * Interface information.
   */
  
  @Override
  public final String getName() { return "Solar Beam"; }
  
  @Override
  public final String getPowerId() { return "red_orange"; }
  
  @Override
  public final String getDescription() { return
      "Laser focuses on a target object,\n" +
      "destroying it and heating\n" +
      "adjacent stars to red."; }
  
  @Override
  public final String getInstructions() { return "Target an area."; }
  
  @Override
  public final void initialize() {
    Assets.load("gfx/special/beam/orange/beam_particle");  // Particle
    Assets.load("gfx/special/beam/red/beam_particle");
    Assets.load("gfx/special/beam/red/beam_start");        // Beam texture
    Assets.load("gfx/special/beam/red/beam_middle");
    Assets.load("gfx/special/beam/red/beam_end");
    Assets.load("snd/sfx/laser_loop");                     // Sounds
    Assets.load("snd/sfx/fireSoft");
    Assets.load("gfx/special/ice_vapor");
  }
  
  
  /*****************************************************************************
   * Gameplay.
   */
  
  @Override public final boolean isUnlocked() {
    // Available only while countColorTiles reports at least one tile.
    if (Board.getInstance().countColorTiles() > 0) { return true; }
    else { return false; }
  }
  
  @Override
  public final PieceType[] getStarColors() { return new PieceType[] {
      PieceType.NONEMPTY
  }; }
  
  @Override
  public final void applyEffect() {
    // The cross shape covers the target and the four neighbors handleEvent touches.
    target = new Targeter(TargetShape.CROSS, TargetMode.FREE);
    target.power = this;
    addTargeter(target);
  }
  
  
  /*****************************************************************************
   * Event handling.
   */
  
  @Override
  public final void unregister() {
    super.unregister();
  }
  
  @Override
  public final void use(int x, int y) {
    super.use(x, y);
    GunController gun = GunController.getInstance();
    // aimAt turns the gun; update() waits for isReady before firing.
    gun.aimAt(x, y);
  }
  
  @Override
  public final void cancel() {
    super.cancel();
  }
  
  @Override
  public final void exhaust() {
    // Both energy resets run, in this order, before the superclass exhausts the power.
    SpecialBar.getInstance().resetEnergy(5);
    SpecialBar.getInstance().resetEnergy(4);
    super.exhaust();
  }
  
  @Override
  public final void update(float delta) {
    super.update(delta);
    if (active) {
      GunController gun = GunController.getInstance();
      if (gun.isReady()) {
        if (beam == null) {
          Sound.play(Sound.create("fireSoft", Assets.get("snd/sfx/fireSoft")));
          float[] fire = gun.getFireDummyPosition();
          float rotation = gun.getBarrelAngle();
          float[] target = Board.getInstance().getTileCenter(targetX, targetY);
          // The beam has the full muzzle-to-tile length and sits at the midpoint, so rotated to
          // the barrel angle it spans from the fire point to the tile center.
          float length = Geometry.distance(fire[0], fire[1], target[0], target[1]);
          float mx = (target[0] + fire[0]) / 2;
          float my = (target[1] + fire[1]) / 2;
          beam = new Beam("laser", "red", "orange");
          beam.pulseSpeed = 500;
          beam.pulseInterval = 0.25f;
          beam.pulseScaleX = 2.0f;
          beam.setLength(length);
          beam.position.setPosition(mx, my, 32);
          beam.rotation.setAngle(rotation);
          // hp starts at 2 and falls with delta -1 to 0; both actions below fire on that same
          // minimum event, one forwarding hit_square to this power and one killing the beam.
          TweenValue hp = new TweenValue("hp", 2, Curve.range(0, 2));
          hp.setDelta(-1);
          beam.addValue(hp);
          beam.addAction(new Action("hit_square",
              new Event(beam, EventType.GAME, "hp_minimum_value_reached"),
              new Event(this, EventType.GAME, "hit_square"),
              Scope.TARGET));
          beam.addAction(new Action("kill",
              new Event(beam, EventType.GAME, "hp_minimum_value_reached"),
              new Event(beam, EventType.GAME, "kill"),
              Scope.LOCAL));
          Core.currentEntities.add(beam);
          Core.currentEntities.sort();
          Sound.get("laser_loop").setVolume(0.5f);
        } else {
          float[] target = Board.getInstance().getTileCenter(targetX, targetY);
          // 12 particles per frame, or 4 on the low setting; i % 4 cycles the directions -x, +x,
          // -y, +y, so 12 gives three per side and 4 gives one.
          int particles = 12;
          if (((String) Core.settings.get("particle_amount")).equals("low")) { particles = 4; }
          for (int i = 0; i < particles; i++) {
            float size = 118;
            float gx = 0;
            float gy = 0;
            if (i % 4 == 0) {
              gx = -1;
              gy = 0;
            } else if (i % 4 == 1) {
              gx = 1;
              gy = 0;
            } else if (i % 4 == 2) {
              gx = 0;
              gy = -1;
            } else {
              gx = 0;
              gy = 1;
            }
            Entity p = Entity.create("particle");
            p.sprite.setTexture(Assets.get("gfx/special/ice_vapor"));
            p.color.setColor(1, 0.6f, 0.5f, 1);
            // Fades to alpha 0 over 0.65 while shifting to a deeper red; the kill action removes
            // the particle when that color is reached.
            p.color.tweenTo(0.9f, 0.3f, 0, 0, 0.65f, Easing.CONSTANT);
            // The random offset runs across the direction of motion: a particle moving in x is
            // spread in y by up to half of the 118 size and vice versa, so particles leave from
            // the edges of a square around the tile center.
            p.position.setPosition(
              target[0] + Geometry.randomSigned() * size / 2 * gy,
              target[1] + Geometry.randomSigned() * size / 2 * gx,
              31
            );
            p.position.velocity.setVelocity(gx * 300, gy * 300);
            p.position.velocity.friction = 0.98f;
            p.rotation.setAngle(Geometry.randomSigned() * 3);
            // Random scale between 0.75 and 1.0.
            float scale = 0.75f + (float) Math.random() * 0.25f;
            p.scale.setScale(scale, scale);
            p.addAction(new Action(
              "kill",
              new Event(p, EventType.GAME, "reached_target_color"),
              new Event(p, EventType.GAME, "kill"),
              Scope.LOCAL
            ));
            p.fadeOut = true;
            p.collidable = false;
            Core.currentEntities.add(p);
          }
        }
      }
    }
  }
  
  
  @Override
  public final void handleEvent(Event e) {
    // Nothing here stops the event, so hit_square also passes on to the superclass handler.
    if (e.source == this) {
      
      //-----------------------------------------------------------------------
      // Laser hits target
      //
      if (e.message.equals("hit_square")) {
        Board board = Board.getInstance();
        
        // Destroy square
        BoardObject obj = board.getTile(targetX, targetY);
        board.getTileCenter(targetX, targetY);
        // The target tile may be empty; boardChanged is raised only when a tile was removed.
        if (obj != null) {
          board.removeTile(targetX, targetY);
          board.boardChanged = true;
        }
          
        // Light neighbors, if any
        BoardObject west = board.getTile(targetX - 1, targetY);
        BoardObject east = board.getTile(targetX + 1, targetY);
        BoardObject north = board.getTile(targetX, targetY - 1);
        BoardObject south = board.getTile(targetX, targetY + 1);
        // Only Star neighbors change color; rocks and other objects stay as they are.
        if (west != null && west instanceof Star) {
          ((Star) west).changeColorTo(PieceType.RED);
        }
        if (east != null && east instanceof Star) {
          ((Star) east).changeColorTo(PieceType.RED);
        }
        if (north != null && north instanceof Star) {
          ((Star) north).changeColorTo(PieceType.RED);
        }
        if (south != null && south instanceof Star) {
          ((Star) south).changeColorTo(PieceType.RED);
        }
        
        // All over and done with
        super.cancel();
        
      }
      
    }
    
    // Cascade event up chain of command
    if (!e.isStopped()) { super.handleEvent(e); }
  }

  
}
