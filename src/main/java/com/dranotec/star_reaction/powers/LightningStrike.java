/*
 * Implements a special power that fires a red lightning bolt down one board column, clearing stars
 * until a rock stops it. applyEffect installs a column targeter, use() turns the gun barrel toward
 * the chosen column, and update() waits until the gun controller reports ready before spawning the
 * bolt and a glowing orb at each end, just once. The bolt's hp value drains to its minimum, which
 * sends top_done back to this power. handleEvent then clears the column, plays the strike sound
 * and visuals, removes the bolt entities and ends the power. The lightning, gun and top fields
 * carry those entities from update() to handleEvent().
 */
package com.dranotec.star_reaction.powers;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Interpolator;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Curve;
import com.dranotec.core.TweenValue;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Targeter;
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.powers.beam.Lightning;

import java.util.ArrayList;

/**
 * Special Power: Lightning Strike
 * Kills all the stars in a column. Blocked by rocks.
 */
public final class LightningStrike extends SpecialPower {
  
  /**
   * Bolt built in update(); once it is non-null the strike visuals already exist, so update() does
   * not build them again.
   */
  private Lightning lightning;
  /**
   * Spinning orb at the bolt's start near the muzzle, not the GunController; handleEvent removes
   * it from the scene.
   */
  private Entity gun;
  /**
   * Pulsing orb at the bolt's far end; handleEvent reads its X and Z to place the strike sprite
   * before removing it.
   */
  private Entity top;
  
  public LightningStrike() {
    // The power fires a single strike.
    shotsLeft = 1;
    lightning = null;
    gun = null;
    top = null;
  }
  
  
  /*****************************************************************************
   * Interface information.
   */
  
  @Override
  public final String getName() { return "Lightning Strike"; }
  
  @Override
  public final String getPowerId() { return "red_violet"; }
  
  @Override
  public final String getDescription() { return
      "Red-hot lightning strikes a target column,\n" +
      "destroying all stars it hits.\n" +
      "Rocks block the lightning."; }
  
  @Override
  public final String getInstructions() { return "Target a column."; }
  
  @Override
  public final void initialize() {
    Assets.load("gfx/special/rippleball_red");
    Assets.load("snd/sfx/lightning_strike");
    Assets.load("gfx/special/lightning_strike");
    Assets.load("gfx/special/white_particle");
    Assets.load("snd/sfx/electrocrackle2");
    Assets.load("gfx/special/lightning_line_red");
    Assets.load("gfx/special/beam/red/beam_start");
    Assets.load("gfx/special/beam/red/beam_middle");
    Assets.load("gfx/special/beam/red/beam_end");
    // Frame names use a two-digit index, so i = 3 loads frame0003 and i = 12 loads frame0012, 15
    // frames in all.
    for (int i = 0; i <= 14; i++) {
      String prefix = "";
      if (i < 10) { prefix = "0"; }
      String s = prefix + i;
      Assets.load("gfx/special/electricity_overlay_red/frame00" + s);
    }
  }
  
  
  /*****************************************************************************
   * Gameplay.
   */
  
  @Override public final boolean isUnlocked() {
    // Unlocked when some column's first occupied tile, counting from y = 0, is not a rock; the
    // strike in handleEvent walks the column from the same end.
    Board board = Board.getInstance();
    for (int x = 0; x < Board.boardWidth; x++) {
      for (int y = 0; y < Board.boardHeight; y++) {
        BoardObject obj = board.getTile(x, y);
        // Empty tiles are skipped, and a rock as the first occupied tile breaks to the next column
        // because it would block the bolt; a column with a rock at y = 0 and a star at y = 1
        // therefore does not count.
        if (obj == null) { continue; }
        else if (obj.getType() != PieceType.ROCK) {
          return true;
        } else { break; }
      }
    }
    // Every column is either empty or starts with a rock.
    return false;
  }
  
  @Override
  public final PieceType[] getStarColors() { return new PieceType[] {
      PieceType.NONEMPTY
  }; }
  
  @Override
  public final void applyEffect() {
    // target is the inherited targeter field; it is linked back to this power before being
    // registered.
    target = new Targeter(TargetShape.COLUMN, TargetMode.FREE);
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
    // This local gun shadows the gun field, which stays untouched here.
    GunController gun = GunController.getInstance();
    Entity barrel = gun.getBarrel();
    float[] pivot = gun.getPivotDummyPosition();
    // Only the x of the chosen column's center is used; the aim point's y is the main layer's
    // bottom, the same point the bolt ends at in update().
    float[] target = Board.getInstance().getTileCenter(x, 0);
    float cache = gun.rotation.getAngle();
    float rotation = Geometry.angle(pivot[0], pivot[1], target[0], Core.mainLayer.getBottom());
    // The gun's own angle is subtracted, so the barrel's angle is set relative to the gun's
    // current rotation.
    barrel.rotation.setAngle(rotation - cache);
  }
  
  @Override
  public final void cancel() {
    super.cancel();
  }
  
  @Override
  public final void exhaust() {
    // Both energy resets run, in this order, before the superclass exhausts the power.
    SpecialBar.getInstance().resetEnergy(5);
    SpecialBar.getInstance().resetEnergy(0);
    super.exhaust();
  }
  
  @Override
  public final void update(float delta) {
    super.update(delta);
    if (active) {
      GunController controller = GunController.getInstance();
      if (controller.isReady()) {
        // The null check limits the setup to one pass; on later ready frames nothing happens here.
        if (lightning == null) {
          float[] fire = controller.getFireDummyPosition();
          float rotation = controller.getBarrelAngle();
          // The top-row tile center supplies only the bolt's end x; its end y is the main layer's
          // bottom.
          float[] target = Board.getInstance().getTileCenter(targetX, Board.boardHeight - 1);
          float[] end = {target[0], Core.mainLayer.getBottom()};
          // The bolt starts 15 units beyond the fire point along the barrel angle; Math.cos and
          // Math.sin take that angle in radians.
          float bx = fire[0] + 15 * (float) Math.cos(rotation);
          float by = fire[1] + 15 * (float) Math.sin(rotation);
          lightning = new Lightning("lightning", "red");
          lightning.position.setPosition(0, 0, 30);
          lightning.setEndpoints(bx, by, end[0], end[1]);
          // hp starts at 2 and falls with delta -1 within the 0 to 2 range; at 0 the action below
          // forwards top_done to this power, so the bolt stays up for as long as that countdown
          // lasts.
          TweenValue hp = new TweenValue("hp", 2, Curve.range(0, 2));
          hp.setDelta(-1);
          lightning.addValue(hp);
          lightning.addAction(new Action("top_done",
            new Event(lightning, EventType.GAME, "hp_minimum_value_reached"),
            new Event(this, EventType.GAME, "top_done"),
            Scope.TARGET
          ));
          Core.currentEntities.add(lightning);
          gun = Entity.create("gun_effect");
          // z 31 draws the orbs above the bolt at z 30.
          gun.position.setPosition(bx, by, 31);
          gun.scale.setScale(0.35f, 0.35f);
          gun.sprite.setTexture(Assets.get("gfx/special/rippleball_red"));
          gun.rotation.velocity.set(45);
          Entity inside = Entity.create("gun_effect_inside");
          inside.sprite.setTexture(Assets.get("gfx/special/rippleball_red"));
          inside.scale.setScale(0.75f, 0.75f);
          // The inner orb spins at twice the outer speed in the opposite direction, -90 against
          // 45.
          inside.rotation.velocity.set(-2 * gun.rotation.velocity.get());
          gun.addEntity(inside);
          Core.currentEntities.add(gun);
          top = Entity.create("top_effect");
          top.position.setPosition(end[0], end[1], 31);
          top.scale.setScale(0.35f, 0.35f);
          top.sprite.setTexture(Assets.get("gfx/special/rippleball_red"));
          top.rotation.velocity.set(45);
          inside = Entity.create("top_effect_inside");
          inside.sprite.setTexture(Assets.get("gfx/special/rippleball_red"));
          inside.scale.setScale(0.75f, 0.75f);
          inside.rotation.velocity.set(-2 * top.rotation.velocity.get());
          top.addEntity(inside);
          // With REPEAT the end orb keeps replaying its 0.35 to 0.7 scale tween every 0.15.
          top.scale.tweenTo(0.7f, 0.7f, 0.15f, Easing.CONSTANT);
          top.scale.tween.interpolator = Interpolator.REPEAT;
          Core.currentEntities.add(top);
        }
        
      }
    }
  }
  
  
  @Override
  public final void handleEvent(Event e) {
    // Only events this power raised itself, such as top_done from the bolt's action, are handled
    // here.
    if (e.source == this) {
      
      //-----------------------------------------------------------------------
      // Lightning hits target
      //
      if (e.message.equals("top_done")) {
        
        Board board = Board.getInstance();
        // last keeps only the final tile read, so after a full walk it is the top-row tile; it is
        // null whenever that tile is empty, even if stars lower down were removed.
        BoardObject last = null;
        board.getTileCenter(targetX, Board.boardHeight - 1);
        float effectY = 0;
        // Walks the column from y = 0: empty tiles are skipped, each non-rock piece is removed,
        // and the first rock stops the walk. effectY ends on the last removed piece's absolute y,
        // or 118 less than the rock's y when a rock stops it.
        for (int y = 0; y < Board.boardHeight; y++) {
          last = board.getTile(targetX, y);
          if (last == null) { continue; }
          else if (last.getType() == PieceType.ROCK) {
            effectY = last.position.getAbsolute()[1] - 118;
            board.getTileCenter(targetX, y);
            break;
          } else {
            effectY = last.position.getAbsolute()[1];
            board.removeTile(targetX, y);
          }
        }
        Sound s = Sound.create("lightning_strike", Assets.get("snd/sfx/lightning_strike"));
        s.setVolume(0.8f);
        Sound.play(s);
        Entity effect = Entity.create("lightning_bolt");
        effect.sprite.setTexture(Assets.get("gfx/special/lightning_strike"));
        // The offset plus the 0 to 1 elastic pop over 0.15 form the bolt sprite striking the
        // column.
        effect.offset.set(-30, 490);
        effect.scale.setScale(0, 0);
        effect.scale.tweenTo(1, 1, 0.15f, Easing.ELASTICOUT);
        // When the pop reaches full scale, the sprite fades to alpha 0 and squeezes to 0.1 by 0.9
        // over 0.25; the kill action below removes it once that fade reaches its target color.
        Action aDownscale = new Action(
            "scaledown",
            new Event(effect, EventType.GAME, "reached_target_scale"),
            new Event[] {
                new Event(effect, EventType.GAME, "color.tweenTo",
                    new Object[] {1.0f, 1.0f, 1.0f, 0.0f, 0.25f, Easing.CONSTANT}),
                new Event(effect, EventType.GAME, "scale.tweenTo",
                    new Object[] {0.1f, 0.9f, 0.25f, Easing.EXPOINOUT})
            },
            Scope.LOCAL
        );
        aDownscale.endMode = ActionEnd.KILL;
        effect.addAction(aDownscale);
        effect.addAction(new Action(
            "kill",
            new Event(effect, EventType.GAME, "reached_target_color"),
            new Event(effect, EventType.GAME, "kill"),
            Scope.LOCAL
        ));
        Core.currentEntities.add(effect);
        
        // If a tile was read last, the sprite goes to effectY; otherwise it goes to the top row's
        // center, one z layer above the end orb.
        if (last != null) {
          effect.position.setXY(top.position.getX(), effectY);
        } else {
          float offset = board.getTileCenter(targetX, Board.boardHeight - 1)[1];
          effect.position.setPosition(
              top.position.getX(),
              offset,
              top.position.getZ() + 1);
        }
        
        // The bolt and both orbs leave the scene now that the strike sprite replaces them.
        Core.currentEntities.remove(lightning);
        Core.currentEntities.remove(gun);
        Core.currentEntities.remove(top);
        
        EffectGroup group = new EffectGroup("lightning_strike_psys");
        Core.currentEntities.add(group);
        
        // Two template particles, a white spark and the red electricity overlay, are shared by
        // both emitters.
        ArrayList<Entity> effects = new ArrayList<Entity>();
        Entity leEffect = Entity.create("lightning_part");
        leEffect.position.setPosition(0, 0, 30);
        leEffect.sprite.setTexture(Assets.get("gfx/special/white_particle"));
        leEffect.scale.setScale(0.3f, 0.3f);
        leEffect.scale.tweenTo(0, 0, 1.0f, Easing.CONSTANT);
        leEffect.additive = true;
        leEffect.ignoreDepth = true;
        leEffect.fadeOut = true;
        effects.add(leEffect);
        leEffect = Entity.create("lightning_part");
        leEffect.position.setPosition(0, 0, 30);
        leEffect.sprite.setTexture(Assets.get("gfx/special/electricity_overlay_red"));
        leEffect.scale.setScale(1.0f, 1.0f);
        leEffect.scale.tweenTo(0, 0, 1.0f, Easing.CONSTANT);
        leEffect.rotation.fixed = true;
        leEffect.additive = true;
        leEffect.ignoreDepth = true;
        leEffect.fadeOut = true;
        effects.add(leEffect);
        
        ParticleEmitter gen = new ParticleEmitter("gen", effects);
        gen.life.setValue(0);
        gen.stopped = true;
        gen.rate = 40;
        // The low particle setting halves the rate from 40 to 20.
        if (Core.settings.get("particle_amount").equals("low")) { gen.rate /= 2; }
        gen.lifeScale = 1;
        gen.velocity.setVelocity(350, 0);
        gen.velocity.friction = 0.9f;
        gen.angularSpread = 0.125f;
        gen.randomness = 0.75f;
        gen.randomOffset = true;
        // The emitters sit at the sprite position minus its offset of (-30, 490), that is 30 more
        // in x and 490 less in y, and span 30 wide by the sprite's height.
        gen.position.setPosition(
            effect.position.getX() - effect.offset.getX(),
            effect.position.getY() - effect.offset.getY());
        gen.setSize(30, effect.sprite.getHeight());
        group.addEffect(gen);
        
        // gen2 copies gen's settings but mirrors the x velocity to -350, so sparks fly out to both
        // sides of the bolt.
        ParticleEmitter gen2 = new ParticleEmitter("gen2", effects);
        gen2.life.setValue(gen.life.getValue());
        gen2.stopped = gen.stopped;
        gen2.rate = gen.rate;
        gen2.lifeScale = gen.lifeScale;
        gen2.velocity.setVelocity(-gen.velocity.getX(), gen.velocity.getY());
        gen2.velocity.friction = gen.velocity.friction;
        gen2.angularSpread = gen.angularSpread;
        gen2.randomness = gen.randomness;
        gen2.randomOffset = true;
        gen2.position.setPosition(gen.position.getX(), gen.position.getY());
        gen2.setSize(30, effect.sprite.getHeight());
        group.addEffect(gen2);
        
        // All over and done with
        super.cancel();
        
        // This needs to stop here, not cascade!
        e.stop();
        
      }
      
    }
    
    // Cascade event up chain of command
    if (!e.isStopped()) { super.handleEvent(e); }
  }

  
}
