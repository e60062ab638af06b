/*
 * Shows a form for renaming the current level set and picking its category, with Save and Cancel
 * buttons, laid out from a data asset. init finds the child widgets, adds a text input, and copies
 * the name and category from GameState.levelSet. The category arrows change only a local copy of
 * the category, so GameState is untouched until a save. Save either dispatches "save_level_set" at
 * once or, if any level has a best score, first asks through a yes/no dialog. The "save_level_set"
 * handler checks the name, erases scores, writes the set and returns to the level set panel, which
 * Cancel also does without saving.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.HAlign;
import com.dranotec.core.Font;
import com.dranotec.core.Storage;
import com.dranotec.core.TextElement;
import com.dranotec.core.TextInput;
import com.dranotec.core.VAlign;
import java.util.ArrayList;

public final class EditLevelSetPanel extends Entity {
    private StateButton okBtn;
    private StateButton cancelBtn;
    private TextInput nameInput;
    private Entity categoryWidget;
    private Entity categoryLeftBtn;
    private Entity categoryRightBtn;
    /**
     * Working copy of the category that the arrow buttons step through; it is written back to
     * GameState.levelSet only on a successful save.
     */
    private Category category;

    public EditLevelSetPanel() {
        super("edit_level_set_panel");
        // init looks up ok_btn, cancel_btn, name_text, category, category_left_btn and
        // category_right_btn by name, so the loaded asset must define all of them.
        load(Assets.load("dat/edit_level_set_panel"));
    }

    @Override
    public final void init() {
        // Guards against a second init adding a second text input, re-adding sprites and
        // registering for events twice.
        if (initialized) return;
        super.init();

        okBtn = (StateButton)this.getChild("ok_btn");
        ButtonStyle okStyle =
            new ButtonStyle(
                "default",
                Palette.tealAccent.toColor(),
                "Save",
                "snd/sfx/on",
                "snd/sfx/jingle_up");
        okBtn.addState(okStyle);

        cancelBtn = (StateButton)this.getChild("cancel_btn");
        ButtonStyle cancelStyle =
            new ButtonStyle(
                "default",
                Palette.purpleAccent.toColor(),
                "Cancel",
                "snd/sfx/on",
                "snd/sfx/jingle_down");
        cancelBtn.addState(cancelStyle);

        TextElement nameText = (TextElement)this.getChild("name_text");
        nameInput = new TextInput(
            "name_input_text",
            Assets.load("fnt/anonymous")
            );
        // Places the input 10 units past the right edge of the name label, on the label's y.
        nameInput.position.setPosition(
            nameText.position.getX() + nameText.getWidth() + 10,
            nameText.position.getY());
        nameInput.setAlign(HAlign.LEFT, VAlign.CENTER);
        // This limit also sets the box width below: 20 glyphs as wide as "X".
        nameInput.maxLength = 20;
        nameInput.useAutosize = false;
        nameInput.setPadding(10, 10, 10, 10);
        // Sized to hold maxLength glyphs as wide as "X", so 20 times that width, and one line
        // high. With useAutosize off, this size stays fixed as text is typed.
        nameInput.setSize(
            (
             (Font)Assets.load("fnt/anonymous").getPage(0)
            ).getTextWidth("X") * nameInput.maxLength,
            (
             (Font)Assets.load("fnt/anonymous").getPage(0)
            ).getLineHeight()
            );
        nameInput.setBackgroundColor(new Color(0, 0, 0, 0.5f));
        // Filled with the current name, so saving without editing it always passes the
        // duplicate-name check in onEvent.
        nameInput.setText(GameState.levelSet.name);
        this.addChild(nameInput);

        /* category */
        category = GameState.levelSet.category;
        categoryWidget = this.getChild("category");
        // Each sprite key here must match a key that showCategory passes to showSprite.
        categoryWidget.sprite.addSprite(
            "tutorial", Assets.load("gfx/ui/category/tutorial_text"));
        categoryWidget.sprite.addSprite(
            "fun", Assets.load("gfx/ui/category/fun_text"));
        categoryWidget.sprite.addSprite(
            "easy", Assets.load("gfx/ui/category/easy_text"));
        categoryWidget.sprite.addSprite(
            "tricky", Assets.load("gfx/ui/category/tricky_text"));
        categoryWidget.sprite.addSprite(
            "hard", Assets.load("gfx/ui/category/hard_text"));
        categoryWidget.sprite.addSprite(
            "insane", Assets.load("gfx/ui/category/insane_text"));
        // Needs only categoryWidget, so it can run before the arrow buttons are looked up.
        showCategory();
        categoryLeftBtn = this.getChild("category_left_btn");
        categoryRightBtn = this.getChild("category_right_btn");
        /* end category */

        Event.register(this, EventType.GUI);
    }

    private void showCategory() {
        // The default branch leaves whatever sprite was shown last.
        switch (category) {
            case TUTORIAL:
                categoryWidget.sprite.showSprite("tutorial");
                break;
            case FUN:
                categoryWidget.sprite.showSprite("fun");
                break;
            case EASY:
                categoryWidget.sprite.showSprite("easy");
                break;
            case TRICKY:
                categoryWidget.sprite.showSprite("tricky");
                break;
            case HARD:
                categoryWidget.sprite.showSprite("hard");
                break;
            case INSANE:
                categoryWidget.sprite.showSprite("insane");
                break;
            default:
                break;
        }
    }

    @Override
    public final void onEvent(Event event) {
        if (event.type == EventType.GUI) {
            if (event.source == okBtn) {
                if (event.message.equals("press")) {
                    // A best score of -1 marks a level with no score; the loop stops at the first
                    // level that has one.
                    boolean hasScores = false;
                    /* determine if we have any scores yet */
                    for (int i = 0; i < GameState.levelSet.getLevelCount(); ++i) {
                        Level level = GameState.levelSet.getLevel(i);
                        if (level.bestScore != -1) {
                            hasScores = true;
                            break;
                        }
                    }

                    if (hasScores) {
                        // The dialog carries the "save_level_set" event as its yes action, so the
                        // save runs only if the player confirms, through the same handler below.
                        DialogYesNo dialog = new DialogYesNo("dialog");
                        dialog.setText("Save: Are you sure?\nScores will be erased.");
                        dialog.setYesAction(
                            new Event(
                                dialog,
                                EventType.GUI,
                                "save_level_set"));
                        Core.currentEntities.add(dialog);
                    }
                    else {
                        // With no scores there is nothing to lose, so the save event is sent at
                        // once, with a null source.
                        Event.dispatch(
                            new Event(
                                null,
                                EventType.GUI,
                                "save_level_set"));
                    }

                    event.stop();
                }
            }
            else if (event.source == cancelBtn) {
                if (event.message.equals("press")) {
                    Event.dispatch(
                        new Event(
                            this,
                            EventType.GUI,
                            "show_level_set_panel",
                            GameState.levelSet));

                    event.stop();
                }
            }
            else if (event.source == categoryLeftBtn) {
                if (event.message.equals("press")) {
                    // Changes only the local copy; the panel shows the new category right away.
                    category = category.previous();
                    showCategory();

                    event.stop();
                }
            }
            else if (event.source == categoryRightBtn) {
                if (event.message.equals("press")) {
                    category = category.next();
                    showCategory();

                    event.stop();
                }
            }

            // Checked apart from the source branches above, so it runs both for the direct
            // dispatch and for the dialog's yes action.
            if (event.message.equals("save_level_set")) {
                Entity panel = Core.currentEntities.find("screen_contents");
                SelectWindow selectWindow =
                    (SelectWindow)panel.getChild("select_window");
                // An unchanged name is always accepted; a changed name only when canSelect returns
                // false for it, otherwise the duplicate-name dialog is shown and nothing is
                // changed.
                if (nameInput.getText().equals(GameState.levelSet.name) ||
                    selectWindow.canSelect(nameInput.getText()) == false) {
                    // A name that fails Storage.isValidName shows the invalid-character dialog
                    // before any file or score is touched.
                    if (Storage.isValidName(nameInput.getText())) {
                        /* delete old level set */
                        GameState.deleteLevelSetFile(GameState.levelSet);

                        /* clear scores */
                        for (int i = 0; i < GameState.levelSet.getLevelCount(); ++i) {
                            Level level = GameState.levelSet.getLevel(i);
                            // Scores are reset on every save, even without a rename, which matches
                            // the warning in the confirmation dialog.
                            level.bestScore = -1;
                        }

                        /* refresh levels */
                        GameState.levelSet.updateStatuses();

                        /* delete scores */
                        Entity2 saveData = Core.getSaveData();
                        // Built from the old name, because the name is replaced only further down;
                        // building it after the rename would leave the old score keys. For
                        // example, renaming "Alpha" to "Beta" removes the keys that contain
                        // "CUSTOM|Alpha|".
                        String prefix = "CUSTOM|" + GameState.levelSet.name + "|";
                        ArrayList<String> keys = saveData.keys();
                        for (String key : keys) {
                            // indexOf matches the prefix anywhere in a key, not only at its start.
                            if (key.indexOf(prefix) != -1) {
                                saveData.remove(key);
                            }
                        }
                        Core.requestSave();

                        /* save data */
                        GameState.levelSet.name = nameInput.getText();
                        // Writes the local category back to the set; the default branch keeps the
                        // set's current category.
                        switch (category) {
                            case TUTORIAL:
                                GameState.levelSet.category = Category.TUTORIAL;
                                break;
                            case FUN:
                                GameState.levelSet.category = Category.FUN;
                                break;
                            case EASY:
                                GameState.levelSet.category = Category.EASY;
                                break;
                            case TRICKY:
                                GameState.levelSet.category = Category.TRICKY;
                                break;
                            case HARD:
                                GameState.levelSet.category = Category.HARD;
                                break;
                            case INSANE:
                                GameState.levelSet.category = Category.INSANE;
                                break;
                            default:
                                break;
                        }
                        // Runs after the new name and category are set, so the set is written
                        // under the new name; the old file was deleted earlier.
                        GameState.saveCurrentLevelSet();

                        // Returns to the level set panel with the updated set as payload, as
                        // Cancel does.
                        Event.dispatch(
                            new Event(
                                this,
                                EventType.GUI,
                                "show_level_set_panel",
                                GameState.levelSet));
                    }
                    else {
                        DialogOk dialog = new DialogOk("dialog");
                        dialog.setText("Error: Invalid character in name.");
                        Core.currentEntities.add(dialog);
                    }
                }
                else {
                    DialogOk dialog = new DialogOk("dialog");
                    dialog.setText("Error: Duplicate name.\nChoose a different name.");
                    Core.currentEntities.add(dialog);
                }

                // Stopped whether the save succeeded or an error dialog was shown.
                event.stop();
            }
        }

        // The base class sees only events that were not handled here.
        if (event.isStopped() == false) {
            super.onEvent(event);
        }
    }
}
