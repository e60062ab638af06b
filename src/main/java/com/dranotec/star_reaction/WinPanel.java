/*
 * Shows the end-of-run score on top of SpecialMessage, then offers Play again and Quit. The
 * buttons start hidden and disabled. After 3.5 seconds, update runs a one-time reveal: white
 * flashes, the overlay is swapped for a second overlay, and the score, a quip for that score and
 * an updated "endless" best score in the save data appear. A further 2.5 seconds later, the panel
 * moves up to y -300, and when the move ends the buttons fade in and are enabled. Button presses
 * are handled as in the lose panel: a new GameplayScene, or a "quit_gameplay" event.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TextElement;

public final class WinPanel extends SpecialMessage {
    private float delayTimer;
    /**
     * Second wait, counted down only after the reveal frame.
     */
    private float fadeTimer;
    private boolean revealed;
    private boolean fadeStarted;
    private boolean buttonsShown;
    private StateButton retryBtn;
    private StateButton quitBtn;
    /**
     * Has the over-par texture and takes the original overlay's place when the score is revealed.
     */
    private Entity overlay2;

    public WinPanel(String name) {
        super(name);

        // The original overlay shows during the first delay; the reveal hides it.
        overlay.visible = true;

        overlay2 = Entity.create("overlay2");
        overlay2.position.setPosition(0, 0, 10);
        overlay2.sprite.setTexture(Assets.load("gfx/ui/overlay_over_par"));
        overlay2.tint.alpha = 0.75f;
        this.addChild(overlay2);

        flash1.tint.setColor(80, 0, 120, 1);
        flash2.tint.setColor(80, 0, 120, 1);

        delayTimer = 3.5f;
        fadeTimer = 2.5f;
        revealed = fadeStarted = false;

        retryBtn = new StateButton("retry_btn");
        retryBtn.load(Assets.load("dat/button_big"));
        ButtonStyle retryStyle =
            new ButtonStyle(
                "default",
                Palette.tealAccent.toColor(),
                "Play again!",
                "snd/sfx/on",
                "snd/sfx/jingle_up");
        retryBtn.addState(retryStyle);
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
        retryBtn.tint.alpha = 0;
        // Invisible and in the "disabled" state until update finishes the panel's move, so early
        // presses do nothing visible.
        retryBtn.selectState("disabled");
        quitBtn.tint.alpha = 0;
        quitBtn.selectState("disabled");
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
        super.onEvent(event);
    }

    @Override
    public final void update(float delta) {
        // The three stages run in order, one per branch: the first wait, one reveal frame, the
        // second wait, then the move and the buttons. The reveal frame does not count down
        // fadeTimer.
        if (delayTimer > 0) {
            delayTimer -= delta;
        }
        else if (revealed == false) {
            revealed = true;

            // Each flash is set to opaque white and then faded to zero alpha.
            flash1.tint.setColor(1, 1, 1, 1);
            flash1.size.set(1920, 1080);
            // Bounds are recomputed while the flash is 1920x1080, before its height is narrowed to
            // the pattern sprite's height.
            flash1.updateBounds();
            flash1.size.set(1920, pattern.sprite.getHeight());
            flash1.tint.fadeTo(1, 1, 1, 0);
            flash2.tint.setColor(1, 1, 1, 1);
            flash2.size.set(1920, 1080);
            flash2.updateBounds();
            flash2.size.set(1920, pattern.sprite.getHeight());
            flash2.tint.fadeTo(1, 1, 1, 0);

            overlay2.visible = true;
            overlay.visible = false;

            // Reads the score meter's target value, not the value it is currently animating.
            int score = ParboxPanel.getInstance().scoreMeter.getTargetValue();

            this.setText("Score: " + score);

            TextElement quipElement = new TextElement(
                "quip_text",
                Assets.load("fnt/xolonium")
            );
            // Newlines in the quip become spaces, so it stays on one line under the score.
            quipElement.setText(
                Messages.messageForScore(score).replace("\n", " ")
            );
            quipElement.scale.set(0.5f, 0.5f);
            quipElement.position.setPosition(0, 75, 99);
            this.addChild(quipElement);

            /* update save */
            Entity2 saveData = Core.getSaveData();
            // The best endless score is stored as a string. A missing key, or a score above the
            // stored one, replaces it: with "1200" stored, a score of 1500 is saved and a score of
            // 1000 is not.
            if (!saveData.has("endless")
                || (score > Integer.parseInt((String)saveData.get("endless")))) {
                saveData.put("endless", (Object)String.valueOf(score));
                Core.requestSave();
            }
        }
        else if (fadeTimer > 0) {
            fadeTimer -= delta;
        }
        else {
            // fadeStarted makes sure the move is started once.
            if (!fadeStarted) {
                fadeStarted = true;
                position.tween.duration = 1;
                position.moveTo(0, -300);
            }
            if (fadeStarted && position.isIdle() && !buttonsShown) {
                buttonsShown = true;
                retryBtn.tint.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
                // Buttons are enabled on the same frame they start to fade in.
                retryBtn.selectState("default");
                quitBtn.tint.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
                quitBtn.selectState("default");
            }
        }

        super.update(delta);
    }
}
