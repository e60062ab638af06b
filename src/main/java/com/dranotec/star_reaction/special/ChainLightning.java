/*
 * Lets the player pick up to three board pieces one at a time, then fires a chain of orange
 * lightning that removes them all. Each use() call stores the next coordinate pair, leaves a fake
 * targeter as a marker and installs a fresh single-tile targeter through applyEffect, until
 * shotsLeft reaches 0; then the gun aims at the first pick and the markers go. On the next
 * update() with the power active and the gun ready, bolts link the gun to the first, second and
 * third targets, and each picked piece gets an electric overlay and a shake. When the primary
 * bolt's hp reaches its minimum, the resulting hit_square event clears the effects and removes the
 * chosen tiles.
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
import com.dranotec.core.TweenValue;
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
import java.util.Iterator;

/**
 * Three-shot special power; each coordinate pair stays -1 until use() fills it, in the order
 * first, second, third.
 */
public final class ChainLightning extends SpecialPower {
    
    // board coordinates of the chosen targets; -1 while not chosen yet
    private int firstTargetX;
    private int firstTargetY;
    private int secondTargetX;
    private int secondTargetY;
    private int thirdTargetX;
    private int thirdTargetY;
    
    /**
     * Fake targeters left on the board as markers for targets already picked; a raw list that
     * holds Targeter objects and is emptied when the last target is chosen.
     */
    private ArrayList chainEffects;
    
    
    /**
     * Glow at the gun muzzle, created when the bolts fire; removed and set back to null on
     * hit_square.
     */
    private Entity gunEffect;
    /**
     * Bolt from the gun to the first target; once it is non-null, the firing block in update() no
     * longer runs.
     */
    private Lightning primaryBolt;
    /**
     * Bolts from the first to the second target and from the second to the third; they stay null
     * when those targets were never chosen.
     */
    private Lightning secondBolt;
    private Lightning thirdBolt;
    
    /**
     * Set on the first firing frame so the bolts and effects are built only once.
     */
    private boolean hasFired = false;
    
    private float spareFloat;
    
    /**
     * Starts with three shots and all six coordinates at -1, the value that getInstructions, use,
     * update and onEvent test to see which targets exist.
     */
    public ChainLightning() {
        shotsLeft = 3;
        thirdBolt = null;
        secondBolt = null;
        primaryBolt = null;
        gunEffect = null;
        thirdTargetY = -1;
        thirdTargetX = -1;
        secondTargetY = -1;
        secondTargetX = -1;
        firstTargetY = -1;
        firstTargetX = -1;
        chainEffects = new ArrayList();
    }
    
    @Override
    public final String getName() {
        return "Chain Lightning";
    }
    
    @Override
    public final String getPowerId() {
        return "orange_violet";
    }
    
    @Override
    public final String getDescription() {
        return "Powerful bolts of lightning\nzap three target stars,\nobliterating them.";
    }
    
    @Override
    public final String getInstructions() {
        // Only the X coordinates are tested: use() always sets X and Y together, so X == -1 means
        // the whole pair is unset.
        if (firstTargetX == -1) {
            return "Target a star or bomb.";
        } else if (secondTargetX == -1) {
            return "Target a second star or bomb.";
        } else {
            return "Target a third star or bomb.";
        }
    }
    
    @Override
    public final void initialize() {
        // Preloads the sprites and the sound used when firing, plus the 15 overlay frames
        // frame0000 to frame0014.
        Assets.load("gfx/special/rippleball_orange");
        Assets.load("snd/sfx/electrocrackle2");
        Assets.load("gfx/special/lightning_line_orange");
        Assets.load("gfx/special/beam/orange/beam_start");
        Assets.load("gfx/special/beam/orange/beam_middle");
        Assets.load("gfx/special/beam/orange/beam_end");
        for (int i = 0; i <= 14; i++) {
            String n = "";
            // Pads single digits to two: i = 7 gives "07" and the name frame0007, while i = 12
            // gives frame0012.
            if (i < 10) {
                n = "0";
            }
            n = n + i;
            Assets.load("gfx/special/electricity_overlay_orange/frame00" + n);
        }
    }
    
    @Override
    public final boolean isUnlocked() {
        // Usable only while the board holds at least one colour tile or bomb; use() reads the same
        // two counts to cap the number of shots.
        Board board = Board.getInstance();
        if (board.countColorTiles() <= 0 && board.countBombs() <= 0) {
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public final PieceType[] getStarColors() {
        // Lists the six colours, colorless and the three bomb types, matching the "star or bomb"
        // wording of getInstructions.
        return new PieceType[]{
            PieceType.RED, PieceType.ORANGE, PieceType.YELLOW, PieceType.GREEN, PieceType.BLUE, PieceType.VIOLET, PieceType.COLORLESS, PieceType.BOMB1, PieceType.BOMB2, PieceType.BOMB3
        };
    }
    
    @Override
    public final void applyEffect() {
        // Each targeter covers a single tile; use() calls this again after every pick except the
        // last, so each shot gets a fresh targeter.
        target = new Targeter( TargetShape.SINGLE, TargetMode.FREE );
        target.power = this;
        setTarget(target);
    }
    
    @Override
    public final void unregister() {
        super.unregister();
    }
    
    /**
     * Returns a new two-element array {x, y}, which is {-1, -1} until that target is picked.
     */
    public final int[] getFirstTarget() {
        return new int[]{ firstTargetX, firstTargetY };
    }
    
    public final int[] getSecondTarget() {
        return new int[]{ secondTargetX, secondTargetY };
    }
    
    @Override
    public final void use(int column, int row) {
        super.use(column, row);
        // Picks fill the first, second and third pairs in order; any later call overwrites the
        // third pair.
        if (firstTargetX == -1) {
            // Only on the first pick, the shots are capped when fewer than three pieces can be
            // targeted: 2 pieces set shotsLeft to 1, so another targeter is installed, while 1
            // piece sets it to 0 and goes straight to the firing branch below with only the first
            // target.
            int numTargetable = Board.getInstance().countColorTiles() + Board.getInstance().countBombs();
            if (numTargetable < 3) {
                shotsLeft = numTargetable - 1;
            }
            
            firstTargetX = column;
            firstTargetY = row;
        } else if (secondTargetX == -1) {
            secondTargetX = column;
            secondTargetY = row;
        } else {
            thirdTargetX = column;
            thirdTargetY = row;
        }
        
        
        // With no shots left, the gun turns toward the first pick, where the primary bolt ends,
        // and the markers are taken out of the scene, leaving chainEffects empty.
        if (shotsLeft == 0) {
            GunController.getInstance().aimAt(firstTargetX, firstTargetY);
            for (Iterator i = chainEffects.iterator(); i.hasNext(); ) {
                Targeter chainEffect = (Targeter)i.next();
                Core.currentEntities.remove(chainEffect);
            }
            chainEffects.clear();
        } else {
            // keep the previous target from disappearing
            Targeter chainEffect = Targeter.createFake();
            // The marker copies the current targeter's position one unit lower in z, so it stays
            // where the player clicked after that targeter is removed.
            chainEffect.position.set(target.position.getX(), target.position.getY(), target.position.getZ()-1);
            Core.currentEntities.add(chainEffect);
            chainEffects.add(chainEffect);
            // The used targeter goes, as in cancel(): the marker stands in for it, and only the
            // new targeter answers the next shot.
            removeChild(target);
            applyEffect();
        }
    }
    
    @Override
    public final void cancel() {
        super.cancel();
    }
    
    @Override
    public final void exhaust() {
        // Resets SpecialBar energy slots 4 and 0, then runs the base exhaust.
        SpecialBar.getInstance().resetEnergy(4);
        SpecialBar.getInstance().resetEnergy(0);
        super.exhaust();
    }
    
    
    @Override
    public final void update(float delta) {
        super.update(delta);
        
        // once the power is active and the gun is ready
        GunController gun;
        // gun is assigned inside the condition, so it is only fetched when active is true.
        if (active && (gun = GunController.getInstance()).isReady()) {
            
            // Fires once all shots are used; primaryBolt is non-null after firing, so this block
            // runs on a single frame.
            if (shotsLeft <= 0 && primaryBolt == null) {
                if (!hasFired) {
                    hasFired = true;
                    // frame 1: gun prepares to fire
                    // calculate gun properties
                    float[]  gunPos = gun.getFireDummyPosition();
                    float gunAngle = gun.getBarrelAngle();
                    // The second and third positions and pieces stay null when their X is -1, and
                    // each later step checks for null before using them.
                    float[] targetPos = Board.getInstance().getTileCenter(firstTargetX, firstTargetY);
                    float[] secondTargetPos = null;
                    float[] thirdTargetPos = null;
                    
                    BoardObject firstTarget = Board.getInstance().getTile(firstTargetX, firstTargetY);
                    
                    BoardObject secondTarget = null;
                    BoardObject thirdTarget = null;
                    if (secondTargetX != -1) {
                        secondTargetPos = Board.getInstance().getTileCenter(secondTargetX, secondTargetY);
                        secondTarget = Board.getInstance().getTile(secondTargetX, secondTargetY);
                    }
                    if (thirdTargetX != -1) {
                        thirdTargetPos = Board.getInstance().getTileCenter(thirdTargetX, thirdTargetY);
                        thirdTarget = Board.getInstance().getTile(thirdTargetX, thirdTargetY);
                    }
                    
                    // The bolt starts 15 units out along the barrel: at angle 0 that is (gunX +
                    // 15, gunY), and at angle pi/2 it is (gunX, gunY + 15).
                    float boltX = gunPos[0] + 15*(float)Math.cos(gunAngle);
                    float boltY = gunPos[1] + 15*(float)Math.sin(gunAngle);
                    
                    // create the bolts and set up alpha animations
                    primaryBolt = new Lightning("lightning1", "orange");
                    // The bolt entity sits at the origin at depth 30 and takes its shape from the
                    // absolute endpoints set next.
                    primaryBolt.position.set(0, 0, 30);
                    primaryBolt.setEndpoints(boltX, boltY, targetPos[0], targetPos[1]);
                    
                    // lower the bolt's HP gradually
                    TweenValue hpTween;
                    // hp starts at 3 with a delta of -1, over a curve from 0 to 3.
                    hpTween = new TweenValue("hp", 3f, Curve.create(0, 3));
                    hpTween.setDelta(-1f);
                    // Only the primary bolt gets the hit_square action below, with the first
                    // target's centre as data, so its hp alone decides when every tile is removed;
                    // the other bolts' tweens trigger nothing in this class.
                    primaryBolt.addValue(hpTween);
                    
                    // tell ourselves that we hit the square once the bolt's HP runs out
                    primaryBolt.addAction(new Action("hit_square", new Event(primaryBolt, EventType.GAME, "hp_minimum_value_reached"), new Event(this, EventType.GAME, "hit_square", targetPos), Scope.TARGET));
                    
                    // add the bolt to FX
                    Core.currentEntities.add(primaryBolt);
                    
                    if (secondTargetPos != null) {
                        // Chains from the first target's centre to the second; the third bolt
                        // below needs both positions and starts at the second target.
                        secondBolt = new Lightning("lightning2", "orange");
                        secondBolt.position.set(0, 0, 30);
                        secondBolt.setEndpoints(targetPos[0], targetPos[1], secondTargetPos[0], secondTargetPos[1]);
                        
                        // lower the bolt's HP gradually
                        hpTween = new TweenValue("hp", 3f, Curve.create(0, 3));
                        hpTween.setDelta(-1f);
                        secondBolt.addValue(hpTween);
                        
                        Core.currentEntities.add(secondBolt);
                    }
                    
                    if (secondTargetPos != null && thirdTargetPos != null) {
                        thirdBolt = new Lightning("lightning3", "orange");
                        thirdBolt.position.set(0, 0, 30);
                        thirdBolt.setEndpoints(secondTargetPos[0], secondTargetPos[1], thirdTargetPos[0], thirdTargetPos[1]);
                        
                        // lower the bolt's HP gradually
                        hpTween = new TweenValue("hp", 3f, Curve.create(0, 3));
                        hpTween.setDelta(-1f);
                        thirdBolt.addValue(hpTween);
                        Core.currentEntities.add(thirdBolt);
                    }
                    
                    // add effects to all our targets
                    Entity electricFx = Entity.create("electric_fx");
                    // Depth 99 is above the 30 of the bolts and the 31 of the gun effect.
                    electricFx.position.set(0, 0, 99);
                    electricFx.sprite.setTexture(Assets.get("gfx/special/electricity_overlay_orange"));
                    
                    electricFx.rotation.velocity.set(45);

                    // The start angle is Geometry.random() scaled by pi, and the overlay spins at
                    // 45.
                    electricFx.rotation.set(Geometry.random()*(float)Math.PI);
                    // The overlay itself goes to the first target, and copies go to the second and
                    // third only when those pieces exist.
                    firstTarget.addChild(electricFx);
                    if (secondTarget != null) {
                        secondTarget.addChild((Entity)electricFx.copy());
                    }
                    if (thirdTarget != null) {
                        thirdTarget.addChild((Entity)electricFx.copy());
                    }
                    
                    // Each chosen piece gets its own ShakeEffect named cshake with value 8,
                    // followed by setEffect on that piece.
                    firstTarget.addEffect(new com.dranotec.star_reaction.ShakeEffect("cshake", 8));
                    firstTarget.setEffect();
                    
                    if (secondTarget != null) {
                        secondTarget.addEffect(new com.dranotec.star_reaction.ShakeEffect("cshake", 8));
                        secondTarget.setEffect();
                    }
                    if (thirdTarget != null) {
                        thirdTarget.addEffect(new com.dranotec.star_reaction.ShakeEffect("cshake", 8));
                        thirdTarget.setEffect();
                    }
                    
                    gunEffect = Entity.create("gun_effect");
                    // Placed at the bolt start point at depth 31, just above the bolts, scaled to
                    // 0.35 and spinning at 45.
                    gunEffect.position.set(boltX, boltY, 31);
                    gunEffect.scale.set(0.35f, 0.35f);
                    gunEffect.sprite.setTexture(Assets.get("gfx/special/rippleball_orange"));
                    gunEffect.rotation.velocity.set(45);
                    
                    Entity gunInside = Entity.create("gun_effect_inside");
                    gunInside.sprite.setTexture(Assets.get("gfx/special/rippleball_orange"));
                    gunInside.scale.set(0.75f, 0.75f);
                    // The inner sprite spins at -2 times the outer speed: 45 becomes -90.
                    gunInside.rotation.velocity.set(-2 * gunEffect.rotation.velocity.get());
                    gunEffect.addChild(gunInside);
                    
                    Core.currentEntities.add(gunEffect);
                } else {
                    onEvent(new Event(this, EventType.GAME, "hit_square"));   
                }
            }
        }
    }
    
    @Override
    public final void onEvent(Event event) {
        // Only events this power sent to itself are handled here; all others fall through to
        // super.onEvent.
        if (event.source == this) {
            if (event.message.equals("hit_square")) {
                // Takes every bolt and the gun effect out of the scene; the second and third bolts
                // exist only when those targets were chosen.
                Core.currentEntities.remove(primaryBolt);
                if (secondBolt != null) {
                    Core.currentEntities.remove(secondBolt);
                }
                
                if (thirdBolt != null) {
                    Core.currentEntities.remove(thirdBolt);
                }
                
                Core.currentEntities.remove(gunEffect);
                gunEffect = null;
                
                Board board = Board.getInstance();
                // Removes each chosen tile; pairs still at -1 are skipped, so a one-target chain
                // removes only the first.
                board.removeTile(firstTargetX, firstTargetY);
                if (secondTargetX != -1) {
                    board.removeTile(secondTargetX, secondTargetY);
                }
                if (thirdTargetX != -1) {
                    board.removeTile(thirdTargetX, thirdTargetY);
                }
                
                // After the base cancel, stopping the event makes the check below skip
                // super.onEvent.
                super.cancel();
                event.stop();
            } else if (event.message.equals("rotate_fx")) {
                // rotate_fx carries an overlay Entity in event.data and gives it a new random
                // angle, computed the same way as in update().
                Entity fx = (Entity)event.data;
                fx.rotation.set(Geometry.random()*(float)Math.PI);
                event.stop();
            }
        }
        
        if (! event.isStopped()) {
            super.onEvent(event);
        }
    }
}
