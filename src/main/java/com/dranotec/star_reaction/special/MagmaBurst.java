/*
 * Implements a column-targeted power that lobs one lava shot, turns it back down the chosen
 * column, and destroys the column's three bottommost objects in a timed sequence. applyEffect
 * installs a column targeter whose choice becomes targetX. On the first ready frame update
 * launches the projectile and its particle trail. Once the projectile passes the main layer's
 * bottom, it is snapped onto the column and sent back vertically. When its hp runs out it raises
 * hit_square. onEvent then locks the bottom three tiles, plays the splash and starts three timers,
 * and their finish events remove the tiles one by one before the power ends.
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
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Timer;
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
import com.dranotec.star_reaction.TargetMode;
import com.dranotec.star_reaction.TargetShape;
import com.dranotec.star_reaction.Targeter;

import java.util.ArrayList;

public final class MagmaBurst extends SpecialPower {
    /**
     * The single shot. No shown code sets it back to null after it is created, so update launches
     * at most one projectile per instance.
     */
    private Entity projectile;
    /**
     * Ensures the redirect into the column happens only once.
     */
    private boolean fired;
    private boolean finished;
    
    public MagmaBurst() {
        shotsLeft = 1;
        projectile = null;
        fired = false;
    }

    @Override
    public final String getName() {
        return "Magma Burst";
    }
    
	@Override
	public final String getPowerId() {
		return "red_green";
	}
	
    @Override
    public final String getDescription() {
        return "Lava rises in a target\n"
             + "column, destroying the three\n"
             + "bottommost objects.";
    }

	@Override
	public final String getInstructions() {
		return "Target a column.";
	}
    
    @Override
    public final void initialize() {
    	Assets.load("snd/sfx/slime");
        Assets.load("snd/sfx/fireball");
        
    	Assets.load("gfx/special/lavaBullet/frame0000");
        Assets.load("gfx/special/lavaBullet/frame0001");
        Assets.load("gfx/special/lavaBullet/frame0002");
        Assets.load("gfx/special/lavaBullet/frame0003");
        Assets.load("gfx/special/lavaBullet/frame0004");
        Assets.load("gfx/special/lavaBullet/frame0005");
        
        Assets.load("snd/sfx/lava");
        for (int i = 0; i <= 28; i++) {
			String temp = "";
			if (i < 10) {
				temp = "0";
			}
			temp = temp + i;
			Assets.load("gfx/special/lavaSplash/frame00" + temp);
		}        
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
        target = new Targeter(TargetShape.COLUMN, TargetMode.FREE);
        target.power = this;
        addTargeter(target);
    }

    @Override
    public final void unregister() {
        super.unregister();
    }

    @Override
    public final void use(int col, int row) {
        super.use(col, row);
        // Applies zero recoil when the power is used.
        GunController.getInstance().applyRecoil(0.0f);
    }

    @Override
    public final void cancel() {
        super.cancel();
    }

    @Override
    public final void exhaust() {
        SpecialBar.getInstance().resetEnergy(5);
        SpecialBar.getInstance().resetEnergy(2);
        super.exhaust();
    }

    @Override
    public final void update(float dt) {
        super.update(dt);
        if (active) {
            GunController gun = GunController.getInstance();
            if (gun.isReady()) {
                // The first ready frame while active launches the shot, plays both sounds and
                // starts the trail.
                if (projectile == null) {
                    Sound.play(Sound.create("slime", Assets.get("snd/sfx/slime")));
                    Sound.play(Sound.create("fireball", Assets.get("snd/sfx/fireball")));
                    
                    float[] pos = gun.getFireDummyPosition();
                    float angle = gun.getBarrelAngle();
                    
                    Board.getInstance().getTileCenter(
                            targetX, Board.boardHeight - 1);
                    
                    projectile = Entity.create("projectile");
                    projectile.sprite.setAnimation(Assets.get("gfx/special/lavaBullet"));
                    projectile.hitbox.set(projectile.sprite.getWidth() * 0.4f, 0.0f);
                    projectile.position.set(pos[0], pos[1], 32.0f);
                    projectile.rotation.set(angle);
                    projectile.position.velocity.set((float)Math.cos(angle) * 900.0f,
                            (float)Math.sin(angle) * 900.0f);
                    // hp starts at 1900 and falls at 900 per second, so it bottoms out after about
                    // 2.11 s of flight wherever the projectile is. At that point hit_square goes
                    // to this power (no data attached) and the projectile is killed.
                    TweenValue hp = new TweenValue("hp", 1900.0f, 
                            Curve.range(0.0f, 1900.0f));
                    hp.setRate(-900.0f);
                    projectile.addValue(hp);
                    projectile.addAction(new Action("hit_square", 
                            new Event(projectile,
                                      EventType.GAME, 
                                      "hp_minimum_value_reached"),
                            new Event(this,
                                      EventType.GAME,
                                      "hit_square"),
                            Scope.TARGET));
                    projectile.addAction(new Action("kill", 
                            new Event(projectile, 
                                      EventType.GAME, 
                                      "hp_minimum_value_reached"), 
                            new Event(projectile, EventType.GAME, "kill"),
                            Scope.LOCAL));
                    
                    projectile.fullBright = true;
                    
                    Core.currentEntities.add(projectile);

                    
                    
                    // The trail emitter fires along the barrel angle at 650 with 0.98 damping and
                    // a narrow 0.1 spread. Its rate is 40, or 20 on the "low" particle setting,
                    // and a (0, 2700) gravity wind bends the particles.
                    EffectGroup trail = null;
                    trail = new EffectGroup("magma_burst_psys");
                    Core.currentEntities.add(trail);

                    ArrayList liquid = new ArrayList();

                    Entity bullet = null;
                    bullet = Entity.create("acid_part");
                    bullet.sprite.setAnimation(Assets.get("gfx/special/lavaBullet"));

                    bullet.rotation.randomize = true;
                    bullet.scale.set(0.3f, 0.3f);
                    bullet.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
                    bullet.randomFrame = true;
                    bullet.fullBright = true;
                    bullet.additive = true;

                    liquid.add(bullet);

                    ParticleEmitter trailEmitter = null;

                    trailEmitter = new ParticleEmitter("gen", liquid);

                    trailEmitter.life.setValue(0.0f);
                    trailEmitter.stopped = true;
                    trailEmitter.rate = 40.0f;
                    if (Core.settings.get("particle_amount").equals("low")) {
                        trailEmitter.rate /= 2.0f;
                    }
                    trailEmitter.lifeScale = 9999.0f;
                    trailEmitter.velocity.set((float)Math.cos(gun.getBarrelAngle()) * 650.0f, 
                              (float)Math.sin(gun.getBarrelAngle()) * 650.0f);
                    trailEmitter.velocity.damping = 0.98f;
                    trailEmitter.angularSpread = 0.1f;
                    trailEmitter.randomness = 0.2f;
                    trailEmitter.position.set(pos[0], pos[1], 34.0f);
                    
                    trail.addEffect(trailEmitter);

                    trail.addEffect(new Wind("gravity", Vec2.of(0.0f, 2700.0f)));
                    
                    // Pulls the gun back by 8 as part of the firing motion.
                    gun.pullBack(8.0f);
                } else if (!projectile.isDead() && !fired && 
                            projectile.position.getY() < Core.mainLayer.getBottom()) {
                    float[] target = Board.getInstance().getTileCenter(
                            targetX, targetY);
                    // The redirect snaps x to the target tile's center and turns the sprite by π.
                    // It then mirrors the vertical velocity and zeroes the horizontal part, so the
                    // projectile travels straight along the column.
                    projectile.position.set(target[0], projectile.position.getY());
                    projectile.rotation.rotateBy(3.1415927f);
                    
                    projectile.position.velocity.set(0, -projectile.position.velocity.getY());
                    
                    fired = true;
                }
            }
        }
    }

	@Override
	public final void onEvent(Event e) {
		if (e.source == this) {
			if (e.message.equals("hit_square")) {
				Board board = Board.getInstance();
				float[] target = board.getTileCenter(targetX,
						Board.boardHeight - 1);
				float[] local = Board.getTileLocalCenter(targetX,
						Board.boardHeight - 1);
				
				// The splash effect is anchored at the bottom tile, both in world coordinates
				// (target) and in board-local ones (local).
				Sound.play(Sound.create("lava", Assets.get("snd/sfx/lava")));

				// three bottommost objects of the column
				BoardObject obj1 = board.getTile(targetX, Board.boardHeight - 3);
				BoardObject obj2 = board.getTile(targetX, Board.boardHeight - 2);
				BoardObject obj3 = board.getTile(targetX, Board.boardHeight - 1);
				
				// Each of the three tiles, if present, is locked here and later removed by its own
				// timer.
				if (obj1 != null) {
					obj1.lock();
				}
				
				if (obj2 != null) {
					obj2.lock();
				}
				
				if (obj3 != null) {
					obj3.lock();
				}

				// The splash emitter sits at the bottom tile's world center and throws particles
				// at 600 with a wide spread of 1.0. Its rate is 40, or 20 on "low", and it uses
				// the same gravity as the trail.
				EffectGroup splash = null;
				splash = new EffectGroup("acid_splash_psys");
				Core.currentEntities.add(splash);

				ArrayList liquid = new ArrayList();

				Entity bullet = null;
				bullet = Entity.create("acid_part");
				bullet.position.set(0.0f, 0.0f, 30.0f);
				bullet.sprite.setAnimation(Assets.get("gfx/special/lavaBullet"));

				bullet.rotation.randomize = true;
				bullet.scale.set(0.3f, 0.3f);
				bullet.scale.tweenTo(0.0f, 0.0f, 1.0f, Easing.CONSTANT);
				bullet.randomFrame = true;
				bullet.fullBright = true;
				bullet.additive = true;

				liquid.add(bullet);

				ParticleEmitter splashEmitter = null;

				splashEmitter = new ParticleEmitter("gen", liquid);

				splashEmitter.life.setValue(0.0f);
				splashEmitter.stopped = true;
				splashEmitter.rate = 40.0f;
				if (Core.settings.get("particle_amount").equals("low")) {
					splashEmitter.rate /= 2.0f;
				}
				splashEmitter.lifeScale = 9999.0f;
				splashEmitter.velocity.set(600.0f, 0);
				splashEmitter.velocity.damping = 0.98f;
				splashEmitter.angularSpread = 1.0f;
				splashEmitter.randomness = 0.2f;
				splashEmitter.position.set(target[0], target[1]);
				splash.addEffect(splashEmitter);

				splash.addEffect(new Wind("gravity", Vec2.of(0.0f, 2700.0f)));

				// Positioned in board-local coordinates so that the sprite's lower edge lands 59
				// px past the bottom tile's center. When the animation stops, the sprite is
				// dropped from extraSprites and killed.
				Entity cloud = Entity.create("lava_splash");
				cloud.sprite.setAnimation(Assets.get("gfx/special/lavaSplash"));
				cloud.position.set(local[0], local[1]
						- cloud.sprite.getHeight() / 2
						+ 59.0f, -4.0f);
				
				cloud.addAction(new Action("kill", 
						new Event(cloud, EventType.GAME, "animation_stop"),
						new Event[] {
							new Event(board, EventType.GAME, "remove_extra", cloud),
							new Event(cloud, EventType.GAME, "kill")
						},
						Scope.TARGET));
				board.addChild(cloud);
				board.extraSprites.add(cloud);
				
				// The delays are 14, 20 and 26 divided by the splash animation's speed, so
				// removals follow the animation's progress; e.g. a speed of 20 gives 0.7 s, 1.0 s
				// and 1.3 s. Each timer is answered by a "<name>_timer_finish" message handled
				// below.
				Timer timer = null;
				timer = new Timer("board_object_1_kill");
				timer.setDuration(14.0f / cloud.sprite.animation.speed);
				this.addComponent(timer);
				
				timer = new Timer("board_object_2_kill");
				timer.setDuration(20.0f / cloud.sprite.animation.speed);
				this.addComponent(timer);
				
				timer = new Timer("board_object_3_kill");
				timer.setDuration(26.0f / cloud.sprite.animation.speed);
				this.addComponent(timer);
						
				e.stop();
			} else if (e.message.equals("board_object_1_kill_timer_finish")) {
				Board board = Board.getInstance();
				board.removeTile(targetX, Board.boardHeight - 3);
				e.stop();
			} else if (e.message.equals("board_object_2_kill_timer_finish")) {
				Board board = Board.getInstance();
				board.removeTile(targetX, Board.boardHeight - 2);
				e.stop();
			} else if (e.message.equals("board_object_3_kill_timer_finish")) {
				Board board = Board.getInstance();
				board.removeTile(targetX, Board.boardHeight - 1);
				// The last removal marks the board as changed and ends the power through the base
				// cancel.
				board.boardChanged = true;
				
				
				super.cancel();
				
				e.stop();
			}
		}

		// Events not stopped by this class fall through to the base handler.
		if (!e.isStopped()) {
			super.onEvent(e);
		}
	}
}
