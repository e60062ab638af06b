/*
 * Shows the mode select menu over a themed background and, on a first run, walks the player
 * through a chain of dialogs driven by GUI event messages. update() sets the music and adds the
 * menu, and onEnter() opens the welcome dialog while the first_run_done setting is False. Each
 * onEvent() branch removes the entity named dialog, adds the next dialog and stops the event. The
 * colorblind answer writes colorblind_mode, skipping the tour sets tourSkipped, and the last
 * message stores first_run_done as True and saves settings.dat, so later entries skip the
 * walkthrough.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Interpolator;
import com.dranotec.core.Platform;
import com.dranotec.core.Scene;
import com.dranotec.core.Sound;
import com.dranotec.core.Storage;

public final class ModeSelectScene extends Scene
{
    /**
     * The tour frames its dialogs on this menu's buttons. It is set only in update(), so the tour
     * relies on update() having run.
     */
    private ModeSelectMenu modePanels;
    /**
     * Set by the puzzles-or-action answers.
     */
    private boolean preferPuzzles;
    /**
     * Picks the closing text in the tour_done handler, and whether that text is laid out again.
     */
    private boolean tourSkipped;

    public ModeSelectScene()
    {
        super("SceneModeSelect");

        preferPuzzles = true;
        tourSkipped = false;

        modePanels = null;

        loaded = false;
    }

    @Override
    public final void update()
    {
        // Both gameplay tracks and the title track are stopped here. menu_bgm is left running if
        // it already is, as when coming back from level select.
        if (Sound.isPlaying("gameplay_bgm"))
        {
            Sound.stop("gameplay_bgm");
        }

        if (Sound.isPlaying("gameplay_bgm_panic"))
        {
            Sound.stop("gameplay_bgm_panic");
        }

        Sound.stop("title_bgm");

        if (!Sound.isPlaying("menu_bgm"))
        {
            Sound.play(Sound.register("menu_bgm", Assets.load("snd/music/menu")));
        }

        // background
        Core.currentEntities.add(new ThemeBackground("bg", Rainbow.MENU));

        // select panels/styling
        modePanels = new ModeSelectMenu("msm");
        Core.currentEntities.add(modePanels);

        super.update();
    }

    @Override
    public final void onEnter()
    {
        // Only the exact string False starts the walkthrough. The welcome dialog's OK sends
        // first_run_welcome_done.
        if (Core.settings.get("first_run_done").equals("False"))
        {
            DialogOk dialog = new DialogOk("dialog");
            dialog.setText("Hi! Welcome to Star Reaction!");
            dialog.setAction(new Event(null, EventType.GUI, "first_run_welcome_done"));
            Core.currentEntities.add(dialog);
        }
    }

    @Override
    public final void onExit()
    {
    }

    @Override
    public final void onEvent(Event event)
    {
        if (event.type == EventType.GUI)
        {
            if (event.message.equals("first_run_welcome_done_UNUSED")) // UNUSED
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                DialogOk dialog = new DialogOk("dialog");
                dialog.nested = true;
                dialog.setText("Star Reaction is an awesome puzzle game,\n" +
                               "where you match colored stars and\n" +
                               "strategically use special powers!");
                dialog.setAction(new Event(null, EventType.GUI, "first_run_explanation_done"));
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                event.stop();
                return;
            }

            // Each step removes the old dialog and applies the change at once, so it is gone
            // before a new entity named dialog is added. The welcome answer leads straight to the
            // colorblind question.
            if (event.message.equals("first_run_welcome_done"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                DialogOk dialog = new DialogOk("dialog");
                dialog.nested = true;
                dialog.setText("Before we get started,\n" +
                               "I have an important question.");
                dialog.setAction(new Event(null, EventType.GUI, "first_run_ask_second_question"));
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                event.stop();
                return;
            }

            // Offers the puzzles-or-action choice, with Yes labelled Action! and No labelled
            // Puzzles!. Both answers go on to the colorblind question.
            if (event.message.equals("first_run_question_done"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                DialogYesNo dialog = new DialogYesNo("dialog");
                dialog.nested = true;
                dialog.setText("Which do you like more:\n" +
                               "Slower puzzles, or faster action?");
                dialog.setYesAction(new Event(null, EventType.GUI, "first_run_answer_action"));
                dialog.setNoAction(new Event(null, EventType.GUI, "first_run_answer_puzzle"));
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                // style the panel
                dialog.setYesLabels("Action!");
                dialog.setNoLabels("Puzzles!");
                dialog.setNoColor(Palette.tealAccent);

                dialog.spreadButtons(300.0f);

                event.stop();
                return;
            }

            // The answers only set preferPuzzles and dispatch the next question as a new event.
            // That handler then replaces the dialog.
            if (event.message.equals("first_run_answer_action"))
            {
                preferPuzzles = false;

                Event.dispatch(new Event(null, EventType.GUI, "first_run_ask_second_question"));
                event.stop();
                return;
            }

            if (event.message.equals("first_run_answer_puzzle"))
            {
                preferPuzzles = true;

                Event.dispatch(new Event(null, EventType.GUI, "first_run_ask_second_question"));
                event.stop();
                return;
            }

            // Yes leads to the colorblind confirmation and No goes straight to the tour question.
            // The two paths differ only by that extra dialog.
            if (event.message.equals("first_run_ask_second_question"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                DialogYesNo dialog = new DialogYesNo("dialog");
                dialog.nested = true;
                dialog.setText("Color is super important for\n" +
                               "playing Star Reaction.\n" +
                               "Are you colorblind?");
                dialog.setYesAction(new Event(null, EventType.GUI, "first_run_answer_colorblind"));
                dialog.setNoAction(new Event(null, EventType.GUI, "first_run_second_question_done"));
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                dialog.spreadButtons(300.0f);

                event.stop();
                return;
            }

            // user answered in the affirmative
            if (event.message.equals("first_run_answer_colorblind"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                // colorblind_mode is written to settings.dat right away, not together with
                // first_run_done at the end.
                Core.settings.set("colorblind_mode", "True");
                Storage.save("settings.dat", Core.settings);
                DialogOk dialog = new DialogOk("dialog");
                dialog.nested = true;
                dialog.setText("No problem- I turned colorblind mode on\n" +
                               "for you. If you ever want to turn it off,\n" +
                               "you can do so in the settings menu.");
                dialog.setAction(new Event(null, EventType.GUI, "first_run_second_question_done_b"));
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                event.stop();
                return;
            }

            if (event.message.equals("first_run_second_question_done"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                DialogYesNo dialog = new DialogYesNo("dialog");
                dialog.nested = true;
                dialog.setText("Alright! Now, would you like a tour\n" +
                               "before you start?");
                dialog.setYesAction(new Event(null, EventType.GUI, "first_run_tour_start"));
                dialog.setNoAction(new Event(null, EventType.GUI, "first_run_tour_skip"));
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                event.stop();
                return;
            }

            // The same tour question as first_run_second_question_done, with shorter wording,
            // reached after the colorblind confirmation.
            if (event.message.equals("first_run_second_question_done_b"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                DialogYesNo dialog = new DialogYesNo("dialog");
                dialog.nested = true;
                dialog.setText("Now, would you like a tour\n" +
                               "before you start?");
                dialog.setYesAction(new Event(null, EventType.GUI, "first_run_tour_start"));
                dialog.setNoAction(new Event(null, EventType.GUI, "first_run_tour_skip"));
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                event.stop();
                return;
            }

            // Calls onEvent() directly instead of dispatching, so the closing dialog replaces the
            // tour question within this same call. tourSkipped must be set first because that
            // handler reads it.
            if (event.message.equals("first_run_tour_skip"))
            {
                tourSkipped = true;

                onEvent(new Event(null, EventType.GUI, "first_run_tour_done"));
                event.stop();
                return;
            }

            // Builds five FramedDialogs, one for each mode button in the order Classic, Deluxe,
            // Endless, Custom, Awards. Only the first is added to the entities, each later one is
            // chained to the one before, and only the last sends first_run_tour_done on close.
            if (event.message.equals("first_run_tour_start"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();

                FramedDialog prev = null;

                for (int i = 0; i < 5; ++i)
                {
                    String text = "";
                    Entity button = null;
                    // ty and by default to 0 and 350 and change only for Deluxe, Endless and
                    // Custom, moving the text and the button for those three.
                    float ty = 0.0f;
                    float by = 350.0f;

                    switch (i)
                    {
                        case 0:
                            button = modePanels.classicBtn;
                            // The Android text speaks of over 30 free puzzles, the other platforms
                            // of over 60.
                            if (Core.platform == Platform.ANDROID)
                            {
                                text = "This is Classic Mode!\n" +
                                       "Classic Mode is full of fun, strategic puzzles.\n" +
                                       "Solve them with the help of\n" +
                                       "six cool special powers!\n" +
                                       "Over 30 free puzzles await you!";
                            }
                            else
                            {
                                text = "This is Classic Mode!\n" +
                                       "Classic Mode is full of fun, strategic puzzles.\n" +
                                       "Solve them with the help of\n" +
                                       "six cool special powers!\n" +
                                       "Over 60 puzzles await you!";
                            }
                            break;
                        case 1:
                            button = modePanels.deluxeBtn;
                            text = "This is Deluxe Mode!\n" +
                                   "Deluxe Mode includes all-new puzzles,\n" +
                                   "and you can use combo powers!\n" +
                                   "With 21 special powers, think of all\n" +
                                   "the possibilities!";
                            ty = 100.0f;
                            by = 450.0f;
                            break;
                        case 2:
                            button = modePanels.endlessBtn;
                            text = "This is Endless Mode!\n" +
                                   "Endless Mode is fast-paced\n" +
                                   "star-matching action!\n" +
                                   "Defuse bombs, get chain reactions, and use\n" +
                                   "six mega-strong special powers!";
                            ty = -350.0f;
                            by = 0.0f;
                            break;
                        case 3:
                            button = modePanels.customBtn;
                            // The fourth stop describes Custom Mode only when allowSkip is set.
                            // Otherwise the same button is presented as the shop, in line with
                            // LevelSelectScene returning early for Custom without allowSkip.
                            if (SaveMigration.allowSkip)
                            {
                                text = "This is Custom Mode!\n" +
                                       "Custom Mode lets you create puzzles!\n" +
                                       "Make tricky levels, easy levels...\n" +
                                       "or levels with lots of bombs!";
                            }
                            else
                            {
                                text = "This is the Star Shop!\n" +
                                       "Here, you can unlock new levels\n" +
                                       "for Classic Mode and Deluxe Mode,\n" +
                                       "as well as the supercharged special\n" +
                                       "powers in Endless Mode!";
                            }
                            ty = -250.0f;
                            by = 150.0f;
                            break;
                        case 4:
                            button = modePanels.achievementsBtn;
                            text = "Finally, this is the Awards section!\n" +
                                   "Here, you can view all the awards you\n" +
                                   "get while you play.\n" +
                                   "Try and get them all!";
                            break;
                    }

                    // Each dialog is framed on the edges of its mode button, so modePanels must
                    // not be null here.
                    FramedDialog dialog = new FramedDialog("dialog",
                        button.getLeft(), button.getBottom(),
                        button.getRight(), button.getTop());
                    dialog.nested = true;
                    dialog.setTextY(0.0f, ty);
                    dialog.setButtonY(0.0f, by);
                    dialog.setText(text);

                    // add arrows entity
                    Entity arrows = Entity.create("arrows");
                    arrows.sprite.setTexture(Assets.load("gfx/ui/arrows"));
                    arrows.layout.setPosition(button.layout.getX(), button.layout.getY());
                    arrows.scale.setScale(0.75f, 0.75f);
                    // The arrows fade to opaque white over their tween's own duration, with the
                    // REVERSE interpolator set on that tween.
                    arrows.color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, arrows.color.tween.duration, Easing.HERMITE);
                    arrows.color.tween.interpolator = Interpolator.REVERSE;

                    dialog.find("bg").addChild(arrows);
                    arrows.color.parent = null;

                    if (prev != null)
                    {
                        prev.chain(dialog);
                    }
                    else
                    {
                        Core.currentEntities.add(dialog);
                    }

                    if (i == 4)
                    {
                        dialog.setCloseEvent(new Event(null, EventType.GUI, "first_run_tour_done"));
                    }

                    prev = dialog;
                }

                // One applyChanges() after the loop adds the first dialog; the chain holds the
                // rest.
                Core.currentEntities.applyChanges();

                event.stop();
                return;
            }

            if (event.message.equals("first_run_tour_done"))
            {
                Core.currentEntities.remove("dialog");
                Core.currentEntities.applyChanges();
                DialogOk dialog = new DialogOk("dialog");
                dialog.nested = true;
                // Only after a finished tour is the text laid out at y 60. The skip text keeps the
                // default layout.
                if (!tourSkipped)
                {
                    dialog.setText("Alright! That wraps up the tour.\n \n" +
                                   "If you like slower puzzles,\n" +
                                   "I recommend Classic Mode.\n \n" +
                                   "If you like fast-paced puzzles,\n" +
                                   "check out Endless Mode!");
                    dialog.layoutText(0.0f, 60.0f);
                }
                else
                {
                    dialog.setText("Alright! Let's get you started then!\n \n" +
                                   "If you like slower puzzles,\n" +
                                   "I recommend Classic Mode.\n \n" +
                                   "If you like fast-paced puzzles,\n" +
                                   "check out Endless Mode!");
                }
                Core.currentEntities.add(dialog);
                Core.currentEntities.applyChanges();

                dialog.setButtonY(0.0f, 350.0f);

                // first_run_done is set and saved only here. Leaving during any earlier dialog
                // leaves it False, so onEnter() starts the walkthrough again.
                Core.settings.set("first_run_done", "True");
                Storage.save("settings.dat", Core.settings);

                event.stop();

            }
        }
    }
}
