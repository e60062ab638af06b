/*
 * A menu card for the level set held in GameState, built in one of three modes: play, edit (with
 * edit and delete buttons) or demo (which promotes buying the game instead). init gives the
 * buttons their styles, fills and shrinks the texts, swaps the layout's placeholder medal for a
 * MedalPanel matching the set's status, and then registers for GUI and keyboard events.
 * handleEvent sends play presses and Enter to activate, turns an edit press into a dispatched
 * event, and opens a yes/no dialog for delete. The dialog's yes event returns as
 * "delete_level_set", which wipes scores, save keys and the set's file, then clears the GameState
 * selection.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Platform;
import com.dranotec.core.Sound;
import com.dranotec.core.TextElement;
import java.util.ArrayList;
import java.util.Iterator;

public final class LevelSetPanel extends Entity {

    /**
     * Chooses the layout asset and which buttons exist; the play button is only wired when this is
     * false.
     */
    private boolean editMode;
    private StateButton playButton;
    private StateButton editButton;
    private StateButton deleteButton;
    /**
     * In demo mode the card advertises a purchase, yet init still reads GameState.levelSet for its
     * level count and medal.
     */
    private boolean demo;

    public LevelSetPanel(final boolean editMode, final boolean demo) {
        super("level_set_panel");
        this.editMode = editMode;
        this.demo = demo;
        // Every child name looked up in init must exist in the layout chosen here.
        if (!editMode) {
            super.loadLayout(Assets.get("dat/level_set_panel"));
        } else {
            super.loadLayout(Assets.get("dat/level_set_panel_editmode"));
        }
    }

    @Override
    public final void init() {
        // Guard against a second init adding duplicate button states and registering for events
        // twice.
        if (this.initialized) {
            return;
        }
        super.init();
        if (!this.demo) {
            if (!this.editMode) {
                (this.playButton = (StateButton) super.findChild("play_btn")).addState(
                        new ButtonStyle("default", Palette.tealAccent.get(),
                        "Play", "snd/sfx/on", "snd/sfx/jingle_up"));
                this.playButton.addState(new ButtonStyle("disabled",
                        Palette.charcoal.get(), "Locked", "snd/sfx/on",
                        "snd/sfx/off"));
                // The disabled state is chosen only when init runs; a set unlocked later keeps
                // this look until the panel is rebuilt.
                if (GameState.levelSet.locked) {
                    this.playButton.selectState("disabled");
                }
                // In play mode these stay null, so the edit and delete branches in handleEvent can
                // only match the play button.
                this.deleteButton = null;
                this.editButton = null;
            } else {
                (this.editButton = (StateButton) super.findChild("edit_btn")).addState(
                        new ButtonStyle("default", Palette.indigoMid
                        .get(), "Edit", "snd/sfx/on", "snd/sfx/off"));
                (this.deleteButton = (StateButton) super.findChild("delete_btn")).addState(
                        new ButtonStyle("default", Palette.purpleAccent
                        .get(), "Delete", "snd/sfx/on", "snd/sfx/off"));
            }
        } else {
            // In demo mode the play button gets a single default state whose label depends on the
            // platform.
            this.playButton = (StateButton) super.findChild("play_btn");
            if (Core.platform == Platform.ANDROID) {
                this.playButton.addState(new ButtonStyle("default",
                        Palette.tealAccent.get(), "Star Shop",
                        "snd/sfx/on", "snd/sfx/jingle_up"));
            } else {
                this.playButton.addState(new ButtonStyle("default",
                        Palette.tealAccent.get(), "Get it!", "snd/sfx/on",
                        "snd/sfx/jingle_up"));
            }
        }
        Entity child = super.findChild("level_set_name_text");
        if (!this.demo) {
            ((TextElement) child).setText(GameState.levelSet.name);
        } else {
            ((TextElement) child).setText("Locked!");
        }
        // Shrinks the name in 0.01 scale steps until it fits the 780-unit panel (740 units wide).
        while (((TextElement) child).getWidth() > 740.0f) {
            ((TextElement) child).scale.add(-0.01f, -0.01f);
        }
        // Counts levels that hold a medal, meaning neither LOCKED nor INCOMPLETE; with two gold
        // levels out of five, the text reads "2 out of 5 levels complete".
        int n = 0;
        for (int i = 0; i < GameState.levelSet.getLevelCount(); ++i) {
            final CompletionStatus status;
            if ((status = GameState.levelSet.getLevel(i).status) != CompletionStatus.LOCKED
                    && status != CompletionStatus.INCOMPLETE) {
                ++n;
            }
        }
        if (!this.demo) {
            ((TextElement) super.findChild("progress_text")).setText(n + " out of "
                    + GameState.levelSet.getLevelCount() + " levels complete");
            if (GameState.levelSet.getStatus() == CompletionStatus.LOCKED) {
                ((TextElement) super.findChild("sub_text")).setText("Beat the previous levels to\naccess this level set!");
            }
        } else {
            // Demo text is enlarged, moved down 25 units and given 40 more units of wrap width,
            // then shrunk back in 0.01 steps until it is no wider than 740.
            if (Core.platform == Platform.ANDROID) {
                ((TextElement) super.findChild("sub_text")).setText("You can purchase these level sets\nin the Star Shop!");
            } else {
                ((TextElement) super.findChild("sub_text")).setText("You can play these level sets and\nmore by purchasing the full game!");
            }
            ((TextElement) super.findChild("sub_text")).scale.add(0.08f, 0.08f);
            ((TextElement) super.findChild("sub_text")).position.translate(0.0f, 25.0f);
            ((TextElement) super.findChild("sub_text")).wrapWidth += 40;
            // The enlarged purchase text is shrunk back until it fits the panel.
            while (((TextElement) super.findChild("sub_text")).getWidth() > 740.0f) {
                ((TextElement) super.findChild("sub_text")).scale.add(-0.01f, -0.01f);
            }
            ((TextElement) super.findChild("progress_text")).setText("");
            // The placeholder moves before its coordinates are copied below, so the replacement
            // medal takes the shifted spot.
            super.findChild("medal").position.translate(0.0f, 60.0f);
        }
        // The placeholder's position is copied and the placeholder is replaced by a MedalPanel; a
        // LOCKED status falls to default and keeps the placeholder.
        child = super.findChild("medal");
        final float b = child.position.getX();
        final float c = child.position.getY();
        final float d = child.position.getZ();
        MedalPanel medalPanel = null;
        switch (GameState.levelSet.getStatus()) {
            case INCOMPLETE: {
                this.removeChild(child);
                medalPanel = new MedalPanel("medal", MedalType.EMPTY);
                break;
            }
            case BRONZE: {
                this.removeChild(child);
                medalPanel = new MedalPanel("medal", MedalType.BRONZE);
                break;
            }
            case SILVER: {
                this.removeChild(child);
                medalPanel = new MedalPanel("medal", MedalType.SILVER);
                break;
            }
            case GOLD: {
                this.removeChild(child);
                medalPanel = new MedalPanel("medal", MedalType.GOLD);
                break;
            }
            default:
                break;
        }
        if (medalPanel != null) {
            medalPanel.position.set(b, c, d);
            super.addChild(medalPanel);
        }
        // Registration comes last, once every child the handlers use is in place.
        Event.register(this, EventType.GUI);
        Event.register(this, EventType.KEYBOARD);
    }

    // starts the first unfinished level, or opens the shop / purchase page in the demo
    private void activate() {
        if (!this.demo) {
            final LevelSet levelSet;
            // An empty or locked set does nothing.
            if ((levelSet = GameState.levelSet).getLevelCount() == 0 || levelSet.locked) {
                return;
            }
            // The first level is the fallback and the first INCOMPLETE level wins. Statuses [GOLD,
            // INCOMPLETE, LOCKED] start the second level, and a fully medalled set replays the
            // first.
            for (int i = 0; i < levelSet.getLevelCount(); ++i) {
                final Level level = levelSet.getLevel(i);
                if (i == 0) {
                    GameState.currentLevel = level;
                }
                if (level.status == CompletionStatus.INCOMPLETE) {
                    GameState.currentLevel = level;
                    break;
                }
            }
            GameState.fadeInto(new GameplayScene());
        } else {
            // Demo: Android opens the in-game shop, and other platforms open the store page in the
            // host.
            if (Core.platform == Platform.ANDROID) {
                GameState.fadeInto(new ShopScene());
            } else {
                Core.host.openUrl("http://studio.example/StarReaction");
            }
        }
    }

    @Override
    public final void handleEvent(final Event event) {
        if (event.type == EventType.KEYBOARD) {
            // Enter release works in play and demo modes alike, playing the jingle before
            // activating; edit mode ignores it.
            if (event.message.equals("enter_up") && !this.editMode) {
                Sound.play(Sound.load("jingle_up", Assets
                        .get("snd/sfx/jingle_up")));
                this.activate();
                event.stop();
            }
        }
        if (event.type == EventType.GUI) {
            // Each branch also checks the mode, so a button press only acts in the mode that
            // created that button.
            if (event.source == this.playButton && !this.editMode) {
                if (event.message.equals("press")) {
                    this.activate();
                    event.stop();
                }
            } else if (event.source == this.editButton && this.editMode) {
                if (event.message.equals("press")) {
                    Event.dispatch(new Event(this, EventType.GUI,
                            "show_edit_level_set_panel"));
                    event.stop();
                }
            } else if (event.source == this.deleteButton && this.editMode
                    && event.message.equals("press")) {
                final DialogYesNo dialogYesNo;
                (dialogYesNo = new DialogYesNo("dialog")).fadeOnClose = true;
                dialogYesNo.setText("Delete: Are you sure?");
                dialogYesNo
                        .setYesAction(new Event(dialogYesNo, EventType.GUI,
                        "delete_level_set", GameState.levelSet));
                Core.currentEntities.add(dialogYesNo);
                event.stop();
            }
            // This check does not look at the event source, so any "delete_level_set" GUI event
            // reaching this panel runs the deletion.
            if (event.message.equals("delete_level_set")) {
                for (int i = 0; i < GameState.levelSet.getLevelCount(); ++i) {
                    // A best score of -1 is what LevelStatsPanel treats as never played, so each
                    // level's record is reset before statuses are recomputed.
                    GameState.levelSet.getLevel(i).bestScore = -1;
                }
                GameState.levelSet.updateStatuses();
                final Entity2 saveData = Core.getSaveData();
                // Matched as a substring with a closing bar, so for a set "Moon" the key
                // "CUSTOM|Moon|3" is removed while "CUSTOM|Moonlight|3" is kept.
                final String string = "CUSTOM|" + GameState.levelSet.name + "|";
                final ArrayList keys;
                for (Iterator<String> iterator = (keys = saveData.keys()).iterator(); iterator
                        .hasNext();) {
                    final String s2;
                    if ((s2 = iterator.next()).indexOf(string) != -1) {
                        saveData.remove(s2);
                    }
                }
                Core.requestSave();
                // The file to delete comes from the event's data, not from GameState.levelSet.
                GameState.deleteLevelSetFile((LevelSet) event.data);
                // Clears the current, selected and next level references so nothing points at the
                // deleted set.
                GameState.levelSet = null;
                GameState.currentLevel = null;
                GameState.nextLevel = null;
                event.setQueued();
            }
        }
        // Any event not stopped above passes to the base Entity handling.
        if (!event.isStopped()) {
            super.handleEvent(event);
        }
    }
}
