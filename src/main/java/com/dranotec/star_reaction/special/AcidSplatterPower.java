/*
 * Implements a one-use special power that moves the gun to the first row and then sweeps it at
 * constant speed to the last row. During the sweep it fires one acid shot per row at a colored
 * star, and each landing turns that star colorless. use() locks the board and starts the first gun
 * move, and update() waits for that move to finish, starts the sweep and fires on a timer.
 * fireAcid() aims, launches a projectile and sprays the muzzle, and onEvent() receives each
 * projectile's hit_square event and applies the effect. The inherited targetX and targetY, plus
 * the shot and hit counters, are shared by these steps. cancel() runs once every row's shot has
 * landed and undoes the board locks and the gun move.
 */
package com.dranotec.star_reaction.special;

import com.dranotec.core.Assets;
import com.dranotec.core.Action;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;
import com.dranotec.star_reaction.Board;
import com.dranotec.star_reaction.BoardObject;
import com.dranotec.star_reaction.GunController;
import com.dranotec.star_reaction.PieceType;
import com.dranotec.star_reaction.SpecialBar;
import com.dranotec.star_reaction.SpecialPower;
import com.dranotec.star_reaction.Star;

import java.util.ArrayList;

public final class AcidSplatterPower extends SpecialPower
{
  /**
   * Duration in seconds of the sweep tween in update(): 1 / 0.2 = 5, the same 5 seconds that
   * shotInterval divides among the rows.
   */
  private float speed = 1 / 0.2f;
  
  /**
   * Counts down by frame delta; a shot fires whenever it is at or below zero, after which it is
   * raised by shotInterval.
   */
  private float shotTimer;
  private float shotInterval;
  
  /**
   * False until the gun finishes the move started in use(); update() uses it to switch from
   * waiting to sweeping.
   */
  private boolean sweepStarted;
  
  /**
   * Shots fired so far, capped at Board.boardHeight so each row gets one shot.
   */
  private int shotCount;
  
  /** Shots that have landed; the power ends once every row's shot has. */
  private int hitCount;
  
  public AcidSplatterPower()
  {
    super();
    shotsLeft = 1;
    shotTimer = 0;
    // Spaces the shots so the first fires at the start of the 5-second sweep and the last at its
    // end. With a board 11 rows high, 5 / 10 = 0.5 s gives shots at 0, 0.5, ..., 5.0 s. Keep the
    // 5.0 in step with speed.
    shotInterval = 5.0f / (Board.boardHeight - 1);
    sweepStarted = false;
    shotCount = 0;
  }
  
  public String getName()
  {
    return "Acid Splatter";
  }
  
  public String getPowerId()
  {
    return "endless_green";
  }
  
  public String getDescription()
  {
    return "Corrosive acid is fired at one star in\n" +
           "every row, turning it colorless. (Colorless\n" +
           "stars can be matched with any color.)";
  }
  
  public String getInstructions()
  {
    return "Press \"Activate\"!\nNo targeting necessary.";
  }
  
  public void initialize()
  {
    Assets.preload("snd/sfx/slime");
    Assets.preload("gfx/special/acidBulletA/frame0000");
    Assets.preload("gfx/special/acidBulletA/frame0001");
    Assets.preload("gfx/special/acidBulletA/frame0002");
    Assets.preload("gfx/special/acidBulletA/frame0003");
    Assets.preload("gfx/special/acidBulletA/frame0004");
    Assets.preload("gfx/special/acidBulletA/frame0005");
    Assets.preload("gfx/special/acidSingle/frame0000");
    Assets.preload("gfx/special/acidSingle/frame0001");
    Assets.preload("gfx/special/acidSingle/frame0002");
    Assets.preload("gfx/special/acidSingle/frame0003");
    Assets.preload("gfx/special/acidSingle/frame0004");
    Assets.preload("gfx/special/acidSingle/frame0005");
    Assets.preload("gfx/special/acidSingle/frame0006");
    Assets.preload("gfx/special/acidSingle/frame0007");
    Assets.preload("gfx/special/acidSingle/frame0008");
    Assets.preload("gfx/special/acidSingle/frame0009");
    Assets.preload("gfx/special/acidSingle/frame0010");
    Assets.preload("gfx/special/acidSingle/frame0011");
    Assets.preload("gfx/special/acidSingle/frame0012");
    Assets.preload("gfx/special/acidSingle/frame0013");
    Assets.preload("gfx/special/acidSingle/frame0014");
    Assets.preload("gfx/special/acidSingle/frame0015");
    Assets.preload("gfx/special/acidSingle/frame0016");
    Assets.preload("gfx/special/acidSingle/frame0017");
    Assets.preload("gfx/special/acidSingle/frame0018");
    Assets.preload("gfx/special/acidSingle/frame0019");
    Assets.preload("gfx/special/acidSingle/frame0020");
    Assets.preload("snd/sfx/sploosh");
  }
  
  public boolean isUnlocked()
  {
    return true;
  }
  
  public PieceType[] getStarColors()
  {
    return new PieceType[] {PieceType.ANY};
  }
  
  public void applyEffect()
  {
    // No target is needed, so the power is used with a fixed 0,0 cell.
    use(0, 0);
  }
  
  public void unregister()
  {
    super.unregister();
  }
  
  /**
   * Fires one shot at row targetY: it picks a colored star in that row, turns the gun toward it,
   * launches a projectile whose landing is timed rather than detected, and sprays particles from
   * the muzzle. Called by update() once per row; the landing is handled in onEvent().
   */
  private void fireAcid()
  {
    Sound.play(Sound.create("slime", Assets.get("snd/sfx/slime")));
    
    GunController gun = GunController.getInstance();
    Board board = Board.getInstance();
    
    // Random picks retry up to 8 times before falling back to a left-to-right scan, so the loop
    // ends even on a row with no colored star.
    int tries = 0;
    targetX = Geometry.randomInt(0, Board.boardWidth - 1);
    BoardObject square = null;
    square = board.getTile(targetX, targetY);
    // Only the six plain colors count as targets; empty cells and any other PieceType are skipped.
    while (square == null ||
          (square.getType() != PieceType.RED &&
           square.getType() != PieceType.ORANGE &&
           square.getType() != PieceType.YELLOW &&
           square.getType() != PieceType.GREEN &&
           square.getType() != PieceType.BLUE &&
           square.getType() != PieceType.VIOLET))
    {
      targetX = Geometry.randomInt(0, Board.boardWidth - 1);
      square = board.getTile(targetX, targetY);
      ++tries;
      if (tries == 8)
      {
        // Run through the entire set of columns, and pick the first one with a
        // colored square. If none, target one past the last column.
        boolean foundValidColumn = false;
        for (int x = 0; x < Board.boardWidth; ++x)
        {
          square = board.getTile(x, targetY);
          if (square != null &&
             (square.getType() == PieceType.RED ||
              square.getType() == PieceType.ORANGE ||
              square.getType() == PieceType.YELLOW ||
              square.getType() == PieceType.GREEN ||
              square.getType() == PieceType.BLUE ||
              square.getType() == PieceType.VIOLET))
          {
            foundValidColumn = true;
            targetX = x;
            break;
          }
        }
        if (!foundValidColumn)
        {
          targetX = Board.boardWidth;
        }
        break;
      }
    }
    
    // The barrel turns to the chosen star before the shot.
    float[] aim          = board.getTileCenter(targetX, targetY);
    // The angle from the barrel's absolute position to the tile center is set before the fire
    // position and barrel angle are read below, so both are taken after the new aim.
    float[] pivot        = gun.getBarrel().position.getAbsolute();
    gun.setAngle(Geometry.angle(pivot[0], pivot[1], aim[0], aim[1]));
    float[] startPos     = gun.getFireDummyPosition();
    float   startAngle   = gun.getBarrelAngle();
    float[] target       = board.getTileCenter(targetX, targetY);
    // The -900 hp delta below equals the 900 launch speed, so hp runs out about when the
    // projectile has covered this distance. Change both numbers together.
    float   travelDistance = Geometry.distance(startPos[0], startPos[1], target[0], target[1]);
    Entity     projectile   = Entity.create("projectile");
    projectile.sprite.setAnimation(Assets.get("gfx/special/acidBulletA"));
    projectile.pivot.set(projectile.sprite.getWidth() * 0.4f, 0.0f);
    projectile.position.set(startPos[0], startPos[1], 32.0f);
    projectile.rotation.set(startAngle);
    // Moves at 900 units per second along the barrel angle; the landing is not found by collision
    // but by the hp countdown below.
    projectile.position.velocity.set(900.0f * (float)Math.cos(startAngle), 900.0f * (float)Math.sin(startAngle));
    // hp starts at the travel distance and falls by 900 per second. For a distance of 450 it
    // reaches its minimum of 0 after 0.5 s, which triggers both actions below.
    TweenValue hpVal = new TweenValue("hp", travelDistance, Curve.range(0.0f, travelDistance));
    hpVal.setDelta(-900.0f);
    projectile.addValue(hpVal);
    // Forwards the landing to this power as hit_square with the projectile as data, so onEvent()
    // can read board_pos from it.
    projectile.addAction(new Action("hit_square",
                              new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                              new Event(this, EventType.GAME, "hit_square", projectile),
                              Scope.TARGET));
    // The same trigger kills the projectile when it lands.
    projectile.addAction(new Action("kill",
                              new Event(projectile, EventType.GAME, "hp_minimum_value_reached"),
                              new Event(projectile, EventType.GAME, "kill"),
                              Scope.LOCAL));
    Core.currentEntities.add(projectile);
    // Records the targeted cell here, because update() advances targetY right after this call,
    // before the shot lands.
    projectile.setProperty("board_pos", new int[] {targetX, targetY});
    
    // Muzzle spray: each particle shrinks from 0.3 scale to nothing over one second and falls
    // under a 2700 gravity wind.
    EffectGroup splatter = new EffectGroup("acid_splatter_psys");
    Core.currentEntities.add(splatter);
    ArrayList<Entity> particles = new ArrayList<Entity>();
    Entity part;
    part = Entity.create("acid_part");
    part.position.set(0.0f, 0.0f, 30.0f);
    part.sprite.setAnimation(Assets.get("gfx/special/acidBulletA"));
    part.rotation.randomize = true;
    part.scale.set(0.3f, 0.3f);
    part.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
    part.collisionEnabled = false;
    part.noEvents = true;
    part.autoRemove = true;
    particles.add(part);
    ParticleEmitter emitter = new ParticleEmitter("gen", particles);
    emitter.life.setValue(0.0f);
    emitter.stopped = true;
    emitter.rate = 40.0f;
    // The low particle setting halves the emission rate, from 40 to 20.
    if (Core.settings.get("particle_amount").equals("low"))
    {
      emitter.rate /= 2.0f;
    }
    emitter.lifeScale = 9999.0f;
    // The spray leaves along the barrel at 1500 with a narrow 0.125 angular spread, unlike the
    // wider splash in onEvent().
    emitter.velocity.set(1500.0f * (float)Math.cos(gun.getBarrelAngle()), 1500.0f * (float)Math.sin(gun.getBarrelAngle()));
    emitter.velocity.friction = 1.0f;
    emitter.angularSpread = 0.125f;
    emitter.randomness = 0.25f;
    emitter.position.set(startPos[0], startPos[1]);
    splatter.addEffect(emitter);
    splatter.addEffect(new Wind("gravity", Vec2.of(0.0f, 2700.0f)));
    
    gun.pullBack(8.0f);
  }
  
  /**
   * Locks the board and starts a 1.5 s vertical move that lines the gun's fire position up with
   * row 0. update() waits for this move to end before starting the sweep.
   */
  public void use(int x, int y)
  {
    super.use(x, y);
    
    Board.getInstance().stopped = true;
    Board.getInstance().tutorialLocked = true;
    GunController gun = GunController.getInstance();
    float[] gunPos = Board.getInstance().getTileCenter(0, 0);
    float[] firePos = gun.getFireDummyPosition();
    // Only the y offset is applied; x and z stay put.
    float diff = gunPos[1] - firePos[1];
    gun.position.tweenBy(0.0f, diff, 0.0f, 1.5f, Easing.HERMITE);
  }
  
  /**
   * Undoes use() by clearing both board locks and returning the gun to half the main layer height
   * minus 350 over 0.25 s, before the base cancel runs. update() calls this once all hits have
   * landed.
   */
  public void cancel()
  {
    Board.getInstance().stopped = false;
    Board.getInstance().tutorialLocked = false;
    GunController gun = GunController.getInstance();
    gun.position.moveTo(gun.position.getX(), Core.mainLayer.getHeight() / 2 - 350.0f, gun.position.getZ(), 0.25f, Easing.HERMITE);
	super.cancel();
  }
  
  public void exhaust()
  {
    // Resets the special bar's energy before the base class exhausts the power.
    SpecialBar.getInstance().resetEnergy(2);
    super.exhaust();
  }
  
  /**
   * Runs only while active. The first phase waits for the gun to stop moving; the second fires on
   * a timer and ends the power.
   */
  public void update(float delta)
  {
    super.update(delta);
    
    if (active)
    {
      final GunController gun = GunController.getInstance();
      
      // Sweep the gun across the rows, firing one shot per row.
      if (!sweepStarted)
      {
        // Idle means the tween from use() has finished, so the sweep starts from row 0's height.
        if (gun.position.isIdle())
        {
          // Tweens by the y gap to the last row over speed seconds at a constant rate, so the gun
          // passes each row about when its shot fires.
          float[] startPos = Board.getInstance().getTileCenter(0, Board.boardHeight - 1);
          float[] gunPos = gun.getFireDummyPosition();
          float yDiff = startPos[1] - gunPos[1];
          gun.position.tweenBy(0.0f, yDiff, 0.0f, speed, Easing.CONSTANT);
          sweepStarted = true;
        }
      }
      else
      {
        // Ends once the last row's shot has landed, so no hit is lost with the power.
        if (hitCount == Board.boardHeight)
        {
          cancel();
        }
        // The first shot fires on the update after the sweep starts, since shotTimer begins at 0.
        if (shotTimer <= 0.0f && shotCount < Board.boardHeight)
        {
          // Adding the interval rather than resetting carries any overshoot forward, so the
          // cadence does not drift with frame length.
          shotTimer += shotInterval;
          fireAcid();
          ++shotCount;
          // Moves to the next row, which the next fireAcid() call reads.
          ++targetY;
        }
        shotTimer -= delta;
      }
    }
  }
  
  /**
   * Handles the hit_square events this power sends itself through each projectile's action. Every
   * other event, and this one unless stopped, goes on to the base class.
   */
  public void onEvent(Event event)
  {
	if (event.source == this && event.message.equals("hit_square"))
	{
	  // Counted before any tile checks, so a shot whose cell is empty still counts toward the
	  // hitCount that ends the power in update().
	  ++hitCount;
	  Board board = Board.getInstance();
	  // The cell that fireAcid() stored on the projectile at launch.
	  int[] bPos = (int[])((Entity)event.data).getProperty("board_pos");
      BoardObject square = board.getTile(bPos[0], bPos[1]);
      float[] world = board.getTileCenter(bPos[0], bPos[1]);
      float[] topLeft = Board.getTileTopLeft(bPos[0], bPos[1]);
      
	  // Only Stars fade; other board objects get the splash below but keep their color.
	  if (square != null && square instanceof Star)
	  {
	    ((Star)square).fadeToColorless();
	    // Marks the board as changed after the recolor.
	    board.boardChanged = true;
	    Sound.play(Sound.create("sploosh", Assets.get("snd/sfx/sploosh")));
	  }
	  
      if (square != null)
      {
        Entity singleAcid = Entity.create("acid_single");
        singleAcid.sprite.setAnimation(Assets.get("gfx/special/acidSingle"));
        singleAcid.position.set(topLeft[0], topLeft[1], 99.0f);
        // When the splash animation stops, the board is told to drop it from its extra sprites and
        // the entity is killed.
        singleAcid.addAction(new Action("kill",
                                new Event(singleAcid, EventType.GAME, "animation_stop"),
                                new Event[] {new Event(board, EventType.GAME, "remove_extra", singleAcid),
                                             new Event(singleAcid, EventType.GAME, "kill")},
                                Scope.TARGET));
        // Added both as a board child and to extraSprites; the remove_extra event above undoes the
        // latter.
        board.addChild(singleAcid);
        board.extraSprites.add(singleAcid);
      
        EffectGroup splatter = new EffectGroup("acid_splatter_psys");
        Core.currentEntities.add(splatter);
        ArrayList<Entity> particles = new ArrayList<Entity>();
        Entity part;
        part = Entity.create("acid_part");
        part.position.set(0.0f, 0.0f, 30.0f);
        part.sprite.setAnimation(Assets.get("gfx/special/acidBulletA"));
        part.rotation.randomize = true;
        part.scale.set(0.3f, 0.3f);
        part.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
        part.collisionEnabled = false;
        part.noEvents = true;
        part.autoRemove = true;
        particles.add(part);
        ParticleEmitter emitter = new ParticleEmitter("gen", particles);
        emitter.life.setValue(0.0f);
        emitter.stopped = true;
        emitter.rate = 40.0f;
        if (Core.settings.get("particle_amount").equals("low"))
        {
          emitter.rate /= 2.0f;
        }
        emitter.lifeScale = 9999.0f;
        // This burst starts at the tile center and spreads 1.0 around a 1000 rightward velocity,
        // much wider than the muzzle spray.
        emitter.velocity.set(1000.0f, 0.0f);
        emitter.velocity.friction = 1.0f;
        emitter.angularSpread = 1.0f;
        emitter.randomness = 0.25f;
        emitter.position.set(world[0], world[1]);
        splatter.addEffect(emitter);
        splatter.addEffect(new Wind("gravity", Vec2.of(0.0f, 2700.0f)));
      }
    }
	
	if (!event.isStopped())
    {
      super.onEvent(event);
    }
  }
}
