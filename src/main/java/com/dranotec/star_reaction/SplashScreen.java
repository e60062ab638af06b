/*
 * Plays an animated logo intro and then signals that the game should preload. The constructor
 * builds a background and two pairs of logo halves that start off screen on opposite sides. From
 * there, update and onEvent hand control back and forth through a chain of one-way flags. When the
 * background's red tint reaches 1, the first pair slides to the centre. Its arrival and a set
 * number of animation loops start the second pair. That pair's arrival and loops start a countdown
 * that ends with a game_preload event. While a pair is moving, update leaves a trail of copies
 * behind it each frame.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

public final class SplashScreen extends Entity {

    private Entity backgroundSprite;
    private Entity logo1Sprite;
    private Entity logo2Sprite;
    private Entity spareSprite;
    private Entity spareSprite2;
    private Entity gamesLogo1Sprite;
    private Entity gamesLogo2Sprite;

    /**
     * Public so other scenes can read it; set only when the fade countdown runs out.
     */
    private static boolean pendingStart;

    /** Set once the splash has run, so the next TitleScene builds its menu at once. */
    public static boolean shown = false;

    /**
     * The phase flags below become true in this order: logosCentered, logo1Arrived, gamesStarted,
     * gamesArrived, fadingOut. Each one gates a block in update or onEvent, and nothing sets any
     * of them back to false.
     */
    private boolean logosCentered = false;
    private boolean logo1Arrived = false;
    private int logo1LoopCount = 0;
    /**
     * The logo1 animation must loop this many times before the games logo starts: with 2, the
     * first loop makes the count 1 and the second makes it 2, which meets the limit.
     */
    private int logo1LoopLimit = 2;
    private boolean gamesStarted = false;
    private boolean gamesArrived = false;
    private int gamesLoopCount = 0;
    private int gamesLoopLimit = 2;
    private boolean fadingOut = false;
    /**
     * Countdown in update's delta units: at a delta of 0.016 per frame, 1.6 runs out after 100
     * frames.
     */
    private float fadeTimer = 1.6f;



    public SplashScreen(String tag) {
        super(tag);

        backgroundSprite = Entity.create("bg");
        backgroundSprite.sprite.addDefaultSprite(Assets.load("gfx/utglogo/logo_gradient"));
        // The background starts black, and update holds the logos back until the tint component
        // raises red to 1.
        backgroundSprite.tint.set(0,0,0,1);
        backgroundSprite.tint.redSpeed = backgroundSprite.tint.greenSpeed = backgroundSprite.tint.blueSpeed = 1f;
        backgroundSprite.transform.setPosition(0, 0, -300);
        addChild(backgroundSprite);

        Color endColor = new Color(1f, 0.5f, 0.5f, 1f);
        Easing easing = Easing.EASEOUT;

        // Both halves of each logo slide in from opposite sides of the screen
        logo1Sprite = Entity.create("logo_1");
        logo1Sprite.sprite.addDefaultSprite(Assets.load("gfx/utglogo/untied_static"));
        logo1Sprite.sprite.addSprite("part2",Assets.load("gfx/utglogo/untied"));
        logo1Sprite.tint.set(endColor.red, endColor.green, endColor.blue, endColor.alpha);
        // The halves start 1920 to the left and right of the origin and are both later moved to
        // (0, 0).
        logo1Sprite.transform.setPosition(-1920, -0f);
        logo1Sprite.transform.tween.duration = 1.85f;
        logo1Sprite.transform.tween.easing = easing;
        addChild(logo1Sprite);

        logo2Sprite = Entity.create("logo_2");
        logo2Sprite.sprite.addDefaultSprite(Assets.load("gfx/utglogo/untied_static"));
        logo2Sprite.sprite.addSprite("part2",Assets.load("gfx/utglogo/untied"));
        logo2Sprite.tint.set(endColor.red, endColor.green, endColor.blue, endColor.alpha);
        logo2Sprite.transform.setPosition(1920, -0f);
        logo2Sprite.transform.tween.duration = 1.85f;
        logo2Sprite.transform.tween.easing = easing;
        addChild(logo2Sprite);

        gamesLogo1Sprite = Entity.create("games_logo_1");
        gamesLogo1Sprite.sprite.addDefaultSprite(Assets.load("gfx/utglogo/games_static"));
        gamesLogo1Sprite.sprite.addSprite("part2",Assets.load("gfx/utglogo/games"));
        gamesLogo1Sprite.tint.set(endColor.red, endColor.green, endColor.blue, endColor.alpha);
        gamesLogo1Sprite.transform.setPosition(-1920, 200);
        gamesLogo1Sprite.transform.tween.duration = 1.85f;
        gamesLogo1Sprite.transform.tween.easing = easing;
        addChild(gamesLogo1Sprite);

        gamesLogo2Sprite = Entity.create("games_logo_2");
        gamesLogo2Sprite.sprite.addDefaultSprite(Assets.load("gfx/utglogo/games_static"));
        gamesLogo2Sprite.sprite.addSprite("part2",Assets.load("gfx/utglogo/games"));
        gamesLogo2Sprite.tint.set(endColor.red, endColor.green, endColor.blue, endColor.alpha);
        // Takes its y from the other games half, so both halves sit at y 200.
        gamesLogo2Sprite.transform.setPosition(1920, gamesLogo1Sprite.transform.getY());
        gamesLogo2Sprite.transform.tween.duration = 1.85f;
        gamesLogo2Sprite.transform.tween.easing = easing;
        addChild(gamesLogo2Sprite);

    }

    private static final boolean debugMode = false;

    @Override
    public final void onActivate() {
        // A disposed splash skips both super.onActivate and the event registration, so it never
        // receives the events that drive its later phases.
        if(disposed) {
            return;
        }

        super.onActivate();
        // Registers for GAME, the same type that update uses to dispatch game_preload.
        Event.register(this, EventType.GAME);

    }

    @Override
    public final void update(float delta) {
        super.update(delta);

        // The logosCentered flag makes the move order fire only once, even though red stays at or
        // above 1 on later frames.
        if(backgroundSprite.tint.red >= 1 && !logosCentered) {
            logosCentered = true;
            logo1Sprite.transform.moveTo(0, 0);
            logo2Sprite.transform.moveTo(0, 0);

        }

        // Spawn trailing copies while the logo halves are moving
        if(logosCentered && !logo1Arrived) {

            // One copy of each half is added per frame until logo1 reports arrival, so the number
            // of trail copies grows with frame count. Each copy shows the animated part2 sprite
            // and targets its own x and y with z one lower.
            Entity trail1 = (Entity)logo1Sprite.copy();
            trail1.sprite.showSprite("part2");
            trail1.sprite.animation.reset();
            trail1.transform.animateTo(trail1.transform.getX(), trail1.transform.getY(), trail1.transform.getZ()-1.0f, 0.0f, Easing.CONSTANT);
            trail1.rotation.setAngle(0);
            addChild(trail1);

            Entity trail2 = (Entity)logo2Sprite.copy();
            trail2.sprite.showSprite("part2");
            trail2.sprite.animation.reset();
            trail2.transform.animateTo(trail2.transform.getX(), trail2.transform.getY(), trail2.transform.getZ()-1.0f, 0.0f, Easing.CONSTANT);
            trail2.rotation.setAngle(0);
            addChild(trail2);

        }

        if(gamesStarted && !gamesArrived) {

            Entity trail1 = (Entity)gamesLogo1Sprite.copy();
            trail1.sprite.showSprite("part2");
            trail1.sprite.animation.reset();
            // Unlike the first logo's trails, these copies have their transform reset before their
            // x, y and z are read for the target.
            trail1.transform.reset();
            trail1.transform.animateTo(trail1.transform.getX(), trail1.transform.getY(), trail1.transform.getZ()-1.0f, 0.0f, Easing.CONSTANT);
            trail1.rotation.setAngle(0);
            addChild(trail1);

            Entity trail2 = (Entity)gamesLogo2Sprite.copy();
            trail2.sprite.showSprite("part2");
            trail2.sprite.animation.reset();
            trail2.transform.reset();
            trail2.transform.animateTo(trail2.transform.getX(), trail2.transform.getY(), trail2.transform.getZ()-1.0f, 0.0f, Easing.CONSTANT);
            trail2.rotation.setAngle(0);
            addChild(trail2);

        }

        if(fadingOut) {
            // Once the timer is at or below zero, nothing clears fadingOut, so the flag and the
            // dispatch below are repeated on every later frame.
            fadeTimer -= delta;
            if(fadeTimer <= 0) {
                shown = true;
                Event.dispatch(new Event(this, EventType.GAME, "game_preload"));
            }
        }



    }

    /**
     * Draws the child above its siblings of the same depth, by moving it to the end of the child
     * list.
     */
    private void bringToFront(Entity child) {
        // remove returns false when the entity is not a child, so an outside entity is never
        // appended to the list.
        if (children.remove(child)) {
            children.add(child);
        }
    }

    @Override
    public final void onEvent(Event event) {
        super.onEvent(event);

        // An animation_loop from any other source, such as a trail copy or a second half, moves
        // that source to the end of the child list. The two first halves are skipped here because
        // the blocks below count their loops.
        if(event.source != logo1Sprite && event.source != gamesLogo1Sprite) {

            if(event.message.equals("animation_loop")) {

               bringToFront((Entity)event.source);

            }

        }

        if(event.source == logo1Sprite) {

            if(event.message.equals("reached_target_location")) {

                logo1Arrived = true;
                // Keeps the second half drawn above the first once the first switches to its
                // animated sprite.
                bringToFront(logo2Sprite);
                logo1Sprite.tint.set(1,1,1,1);
                logo1Sprite.sprite.showSprite("part2");
                logo1Sprite.sprite.animation.reset();
                // Looping is what makes this sprite send the animation_loop events that the branch
                // below counts.
                logo1Sprite.sprite.animation.looping = true;


            } else if(event.message.equals("animation_loop")) {

                logo1LoopCount++;
                if(logo1LoopCount >= logo1LoopLimit) {

                    // Going back to the static default sprite ends the animated phase for this
                    // half.
                    logo1Sprite.sprite.showSprite("default");
                    gamesStarted = true;
                    // Both games halves head to the same point, x 640 at the first half's y. Only
                    // the first half's arrival is watched.
                    gamesLogo1Sprite.transform.moveTo(640, gamesLogo1Sprite.transform.getY());
                    gamesLogo2Sprite.transform.moveTo(640, gamesLogo1Sprite.transform.getY());
                }

            }

        }

        if(event.source == gamesLogo1Sprite) {

            if(event.message.equals("reached_target_location")) {

                gamesArrived = true;
                bringToFront(gamesLogo2Sprite);
                gamesLogo1Sprite.tint.set(1,1,1,1);
                gamesLogo1Sprite.sprite.showSprite("part2");
                gamesLogo1Sprite.sprite.animation.reset();
                gamesLogo1Sprite.sprite.animation.looping = true;


            } else if(event.message.equals("animation_loop")) {

                gamesLoopCount++;
                if(gamesLoopCount >= gamesLoopLimit) {

                    // At the limit of 2, the second loop event turns this half static and starts
                    // the fade countdown in update.
                    gamesLogo1Sprite.sprite.showSprite("default");
                    // This starts the countdown in update. After 1.6 units of delta have passed,
                    // game_preload is sent; TitleScene preloads, then fades into a new one.
                    fadingOut = true;
                }

            }
        }
    }

}
