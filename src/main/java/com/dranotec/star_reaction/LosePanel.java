/*
 * Shows the end-of-level failure message on top of SpecialMessage, with a retinted overlay and
 * flashes and two buttons: Retry, labelled "Play Again" in endless mode, and Quit. init hides the
 * buttons, fades the gameplay music and plays the fail sound. update waits 2.5 seconds, then moves
 * the panel up to y -300 over one second, and fades the buttons in once that move is idle. Retry
 * fades into a new GameplayScene. Quit dispatches a GAME "quit_gameplay" event.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Easing;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Sound;

public final class LosePanel extends SpecialMessage {
    /**
     * Seconds left before the panel starts moving; counted down in update.
     */
    private float delayTimer;
    private boolean fadeStarted;
    private boolean buttonsShown;
    private StateButton retryBtn;
    private StateButton quitBtn;

    public LosePanel(String name) {
        super(name);

        // Clears the inherited overlay sprite before giving it the over-par texture at 75% alpha.
        overlay.sprite.clear();
        overlay.sprite.setTexture(Assets.load("gfx/ui/overlay_over_par"));
        overlay.tint.alpha = 0.75f;

        flash1.tint.setColor(40, 0, 60, 1);
        flash2.tint.setColor(40, 0, 60, 1);

        delayTimer = 2.5f;
        fadeStarted = false;

        String retryLabel = "Retry";
        if (GameState.mode == GameMode.ENDLESS) {
            retryLabel = "Play Again";
        }

        retryBtn = new StateButton("retry_btn");
        retryBtn.load(Assets.load("dat/button_big"));
        ButtonStyle retryStyle =
            new ButtonStyle(
                "default",
                Palette.tealAccent.toColor(),
                retryLabel,
                "snd/sfx/on",
                "snd/sfx/jingle_up");
        retryBtn.addState(retryStyle);
        // The two buttons sit 250 units apart below the message, at y 350 and y 600.
        retryBtn.position.setPosition(0, 350, 1);
        addChild(retryBtn);

        quitBtn = new StateButton("quit_btn");
        quitBtn.load(Assets.load("dat/button_big"));
        ButtonStyle quitStyle =
            new ButtonStyle(
                "default",
                Palette.purpleAccent.toColor(),
                "Quit",
                "snd/sfx/on",
                "snd/sfx/jingle_down");
        quitBtn.addState(quitStyle);
        quitBtn.position.setPosition(0, 600, 1);
        addChild(quitBtn);
    }

    @Override
    public final void init() {
        if (initialized) return;
        super.init();
        Event.register(this, EventType.GUI);
        // Both buttons start invisible with their CButton flares hidden; update reveals them only
        // after the panel stops moving.
        retryBtn.tint.alpha = 0;
        ((Flare)retryBtn.getComponent("CButton")).hide();
        quitBtn.tint.alpha = 0;
        ((Flare)quitBtn.getComponent("CButton")).hide();

        Sound gameplayBgm = Sound.find("gameplay_bgm");
        gameplayBgm.fade(0, 1, Easing.CONSTANT);

        Sound levelFailSound =
            Sound.load("level_fail", Assets.load("snd/sfx/level_fail"));
        levelFailSound.setVolume(0.6f);
        Sound.play(levelFailSound);
    }

    @Override
    public final void onEvent(Event event) {
        if (event.type == EventType.GUI) {
            if (event.source == retryBtn) {
                if (event.message.equals("press")) {
                    GameState.fadeInto(
                        new GameplayScene()
                    );
                    event.stop();
                }
            }
            else if (event.source == quitBtn) {
                if (event.message.equals("press")) {
                    Event.dispatch(
                        new Event(
                            this,
                            EventType.GAME,
                            "quit_gameplay"
                        )
                    );
                    event.stop();
                }
            }
        }
        // The base class is called for every event, including ones stopped above.
        super.onEvent(event);
    }

    @Override
    public final void update(float delta) {
        // With a 2.5 second delay and 1/60 second frames, the move starts after about 150 frames,
        // and the buttons finish fading in about 1.5 seconds later.
        if (delayTimer > 0) {
            delayTimer -= delta;
        }
        else {
            if (!fadeStarted) {
                // fadeStarted makes sure moveTo is issued once, not every frame of the move.
                fadeStarted = true;
                position.tween.duration = 1;
                position.moveTo(0, -300);
            }
            if (fadeStarted && position.isIdle() && !buttonsShown) {
                // buttonsShown keeps the tweens and flare show calls to a single frame.
                buttonsShown = true;
                retryBtn.tint.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
                ((Flare)retryBtn.getComponent("CButton")).show();
                quitBtn.tint.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
                ((Flare)quitBtn.getComponent("CButton")).show();
            }
        }

        super.update(delta);
    }
}
