/*
 * An end-of-level score panel. Once the panel has come to rest left of x = 0, it tweens the shown
 * score from 0 up to the board's move count over 2 seconds with ease-out, copying the value into
 * the best score on a first play. When counting ends it may add a pulsing "New record!" label,
 * then counts down a hold timer before setting the flag that isFinished reports.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Scope;
import com.dranotec.core.TextElement;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.Tween;

public final class LevelStatsPanel extends Entity {

    private TextElement levelNameText;
    private TextElement bestScoreText;
    private TextElement yourScoreText;
    private TextElement newRecordText;
    /**
     * Rounded tween value shown in the score text.
     */
    private int displayedScore;
    private boolean countingDone;
    /**
     * Seconds to hold once counting ends: 2.5 by default, and 1.5 when instructions were shown or
     * when no record was set.
     */
    private float displayTimer;
    private float elapsed;
    private boolean finished;
    private boolean started;
    /**
     * Set when the stored best score is -1, meaning the level had no earlier result.
     */
    private boolean firstPlay;
    private Tween scoreTween;

    public LevelStatsPanel() {
        super("level_stats");
        this.displayedScore = 0;
        this.displayTimer = 2.5f;
        this.countingDone = false;
        this.finished = false;
        this.started = false;
        this.firstPlay = false;
        this.scoreTween = new Tween();
        this.scoreTween.easing = Easing.EASEOUT;
        this.scoreTween.duration = 2.0f;
        super.loadLayout(Assets.get("dat/level_statistics"));
    }

    @Override
    public final void init() {
        if (this.initialized) {
            return;
        }
        super.init();
        (this.levelNameText = (TextElement) super.findChild("level_name_text"))
                .setText(GameState.levelSet.name
                + " - " + GameState.currentLevel.name);
        // Shrinks the name in 0.01 scale steps until it is no wider than 65% of the main layer.
        while (this.levelNameText.getWidth() > 0.65f * Core.mainLayer.getWidth()) {
            this.levelNameText.scale.add(-0.01f, -0.01f);
        }
        this.bestScoreText = (TextElement) super.findChild("best_score_value_text");
        this.bestScoreText.setText(GameState.currentLevel.bestScore + "");
        // Stored -1 is shown as 0.
        if (GameState.currentLevel.bestScore == -1) {
            this.bestScoreText.setText("0");
            this.firstPlay = true;
        }
        (this.yourScoreText = (TextElement) super.findChild("your_score_value_text"))
                .setText("0");
        // With instructions shown, the best score is hidden, the hold is shorter and the record
        // check below is skipped.
        if (GameState.instructionsShown) {
            this.bestScoreText.hidden = true;
            super.findChild("best_score_text").hidden = true;
            this.displayTimer = 1.5f;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    @Override
    public final void update(final float n) {
        super.update(n);
        // Counting starts once, after the panel sits left of 0 and its position is idle; started
        // stops the tween from restarting.
        if (this.position.getX() < 0.0f && this.position.isIdle()
                && !this.started) {
            this.started = true;
            this.scoreTween.start(new float[]{0.0f},
                    new float[]{Board.getInstance().moveCount});
        }
        if (this.started) {
            if (!this.countingDone) {
                final float[] values;
                // Counting ends on the first frame where the rounded value equals moveCount; for
                // 12 moves that is when the eased value first rounds to 12.
                this.displayedScore = Math.round((values = this.scoreTween.update(n))[0]);
                if (this.displayedScore == Board.getInstance().moveCount) {
                    this.countingDone = true;
                }
                this.yourScoreText.setText(this.displayedScore + "");
                if (this.firstPlay) {
                    this.bestScoreText.setText(this.displayedScore + "");
                }
                if (this.countingDone && !GameState.instructionsShown) {
                    // Fewer moves is better here: with a best of 15, a score of 15 or more gives
                    // no label and a 1.5 s hold, while 12 shows "New record!". A first play always
                    // shows the label.
                    if (this.displayedScore >= GameState.currentLevel.bestScore
                            && !this.firstPlay) {
                        if (this.displayedScore >= GameState.currentLevel.bestScore) {
                            this.displayTimer = 1.5f;
                        }
                    } else {
                        this.newRecordText = new TextElement("new_record_text", Assets.get("fnt/xolonium"));
                        this.newRecordText.setText("New record!");
                        // Placed 355 units right of the score, plus 45 more for scores of two or
                        // more digits.
                        this.newRecordText.position.set(this.yourScoreText.position.getX() + 355.0f,
                                this.yourScoreText.position.getY());
                        if (this.displayedScore >= 10) {
                            this.newRecordText.position.translate(45.0f, 0.0f);
                        }
                        // The label starts at scale 0.5, receives a 0.5 s constant tween setting
                        // and is then set to 0.7.
                        this.newRecordText.scale.set(0.5f, 0.5f);
                        this.newRecordText.scale.tween.duration = 0.5f;
                        this.newRecordText.scale.tween.easing = Easing.CONSTANT;
                        this.newRecordText.scale.set(0.7f, 0.7f);
                        final Action action3;
                        (action3 = new Action("scaledown", new Event(this.newRecordText,
                                EventType.GAME, "reached_target_scale"),
                                new Event[]{new Event(this.newRecordText,
                            EventType.GAME, "scale.tweenTo", new Object[]{
                            new Float(0.5f), new Float(0.5f)}),
                            new Event(this.newRecordText,
                            EventType.GAME, "enable_trigger", "scaleup")},
                                Scope.LOCAL)).consumeMode =
                                ConsumeMode.CATCH;
                        action3.endMode = ActionEnd.TOGGLE;
                        this.newRecordText.addAction(action3);
                        final Action action4;
                        (action4 =
                                new Action("scaleup",
                                new Event(this.newRecordText, EventType.GAME,
                                "reached_target_scale"),
                                new Event[]{new Event(this.newRecordText,
                            EventType.GAME, "scale.tweenTo", new Object[]{
                            new Float(0.7f), new Float(0.7f)}),
                            new Event(this.newRecordText,
                            EventType.GAME, "enable_trigger", "scaledown")},
                                Scope.LOCAL)).enabled =
                                false;
                        action4.consumeMode = ConsumeMode.CATCH;
                        action4.endMode = ActionEnd.TOGGLE;
                        this.newRecordText.addAction(action4);
                        super.addChild(this.newRecordText);
                    }
                }
            }
            // The timer is reduced by the frame time each update, and finished becomes true on the
            // first update that finds it at or below zero.
            if (this.countingDone && !this.finished) {
                if (this.displayTimer <= 0.0f) {
                    this.finished = true;
                } else {
                    this.displayTimer -= n;
                }
            }
        }
        // Checked every frame, this clamps the label's scale to between 0.5 and 0.7.
        if (this.newRecordText != null) {
            if (this.newRecordText.scale.getScaleX() > 0.7f) {
                this.newRecordText.scale.set(0.7f, 0.7f);
            }
            if (this.newRecordText.scale.getScaleX() < 0.5f) {
                this.newRecordText.scale.set(0.5f, 0.5f);
            }
        }
    }
}
