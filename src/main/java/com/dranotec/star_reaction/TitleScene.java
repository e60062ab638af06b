/*
 * Runs the title screen: on first entry it shows a splash, and a delayed_init event later builds
 * the menu, music, background, buttons and version text; later entries build them at once, and the
 * first menu build in the process also checks for updates. The credits run as a chain of events:
 * the credits button slides the logo and menu away, the logo's arrival fires dim_bg, the dimmed
 * background fires the first credits_advance, each line's exit fires the next, the last fires
 * undim_bg, and the restored colour fires credits_finish, which slides the menu back. Keyboard and
 * GUI input are ignored until the menu exists.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Flare;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.Core;
import com.dranotec.core.Display;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.HAlign;
import com.dranotec.core.MouseCursor;
import com.dranotec.core.Platform;
import com.dranotec.core.Scene;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Storage;
import com.dranotec.core.TextElement;
import com.dranotec.core.VAlign;
import com.dranotec.core.util.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;

public final class TitleScene extends Scene {

    /**
     * Static, so it outlives the fresh TitleScene made on game_preload; the update check therefore
     * runs only on the first menu build in the process.
     */
    private static boolean initialized = false;
    private Entity titleRoot;
    /**
     * False until initMenu runs; onEvent drops keyboard and GUI input while it is false, so
     * nothing can trigger menu actions while the splash is up.
     */
    private boolean menuActive;

    /**
     * Index of the next credit line; the credits button resets it to 0, and credits_advance reads
     * it and then increments it.
     */
    private int creditIndex;
    /**
     * Null until the first dim_bg; once set, the lists below are kept and reused on later viewings
     * instead of being read again.
     */
    private Assets creditsData;
    /**
     * The seven lists are parallel: dim_bg appends one value to each per credit line, so one index
     * names the same line in all of them.
     */
    private ArrayList creditLines;
    private ArrayList creditBottomLines;
    private ArrayList creditYOffsets;
    private ArrayList creditBottomYOffsets;
    /**
     * Holds null for lines without an image so the indices stay aligned.
     */
    private ArrayList creditImages;
    private ArrayList creditImageYOffsets;
    private ArrayList creditImageScales;

    public TitleScene() {
        super("SceneTitle");
        pendingStart = true;
        loaded = false;
        menuActive = false;
    }

    @Override
    public final void onEnter() {
        Display.refresh();

        // Before the splash has been shown only the splash is added; the menu waits for a
        // delayed_init event.
        if (!SplashScreen.shown) {
            SplashScreen splash = new SplashScreen("utglogo");
            Core.currentEntities.add(splash);
        } else {
            initMenu();
        }
    }

    @Override
    public final void onExit() {
    }

    private void initMenu() {
        menuActive = true;

        // The find check keeps a second cursor from being added when the title is entered again.
        if (Core.platform == Platform.DESKTOP && Core.currentEntities.find("mouse_cursor") == null) {
            MouseCursor cursor = new MouseCursor();
            cursor.sprite.addDefaultSprite(Assets.load("gfx/ui/cursor_enabled"));
            // The sprite is drawn centred, so this offset puts its top-left corner on the pointer.
            cursor.offset.moveTo(cursor.getWidth()/2, cursor.getHeight()/2);
            Core.currentEntities.add(cursor);
        }

        // stop menu BGM
        Sound.stop("menu_bgm");

        // title BGM
        if (!Sound.isPlaying("title_bgm"))
            Sound.play(Sound.load("title_bgm", Assets.load("snd/music/4_unused")));

        // background
        if (!Core.getSaveData().has("last_bg"))
            Core.currentEntities.add(new ThemeBackground("bg", Rainbow.TITLE));
        else
            Core.currentEntities.add(new ThemeBackground("bg", Rainbow.valueOf((String) Core.getSaveData().get("last_bg"))));

        // header
        Core.currentEntities.add(new LogoScreen("logo"));

        // menu
        TitleScreenMenu menu = new TitleScreenMenu("tsm");
        Core.currentEntities.add(menu);
        Core.currentEntities.sort();

        // credits
        if (!SaveMigration.allowSkip) {
            // Offered only when SaveMigration.allowSkip is false.
            StateButton creditsButton = new StateButton("credits_btn");
            creditsButton.load(Assets.load("dat/button"));
            creditsButton.setAllLabels("Credits");

            creditsButton.getState("default").define("default", Palette.charcoal.toColor(), "Credits");
            // The location is the button centre, so adding half the size plus 20 leaves a 20-unit
            // margin: with the left edge at -960 and a width of 200, x becomes -840.
            creditsButton.location.moveTo(Core.mainLayer.getLeft() + creditsButton.getWidth()/2 + 20,
                    Core.mainLayer.getBottom() + creditsButton.getHeight()/2 + 20, 10);
            Core.currentEntities.add(creditsButton);
        }

        // version
        TextElement versionText = new TextElement("version", Assets.load("fnt/xolonium"));
        // Free builds get " DEMO" after the version.
        versionText.setText("Version " + Storage.version.get() + (SaveMigration.isFreeVersion ? " DEMO" : ""));
            versionText.setAlign(HAlign.LEFT, VAlign.BOTTOM);
        versionText.location.moveTo(-Core.mainLayer.getWidth()/2, Core.mainLayer.getHeight()/2);

        // Android draws the version text at a third of full size, other platforms at a quarter.
        if (Core.platform == Platform.ANDROID) versionText.scale.setScale(0.333f, 0.333f);
        else versionText.scale.setScale(0.25f, 0.25f);

        Core.currentEntities.add(versionText);

        if (!initialized) {
            initialized = true;

            // With dirtyUpdate set, no check is made and an update NETWORK event is dispatched at
            // once; otherwise, if the check finds an update, a yes/no dialog appears whose yes
            // action sends that same event.
            if (!Core.dirtyUpdate) {
                // check for updates
                Core.updateDeferred = false;
                Core.deferUpdate = true;

                Core.checkForUpdates();

                if (Core.updateDetected) {
                    Core.deferUpdate = false;
                    DialogYesNo updateDialog = new DialogYesNo("update_dialog");
                    updateDialog.fadeOnClose = false;
                    updateDialog.setText("An update is available!\nUpdate now?");
                    updateDialog.setYesAction(new Event(updateDialog, EventType.NETWORK, "update"));
                    Core.currentEntities.add(updateDialog);
                    Core.currentEntities.sort();
                    updateDialog.loadByName("snd/sfx/jingle_up");
                    updateDialog.loadNamed("snd/sfx/jingle_down");
                }
            } else {
                Core.handleEvent(new Event(null, EventType.NETWORK, "update"));
            }
        }
    }

    @Override
    public final void onEvent(Event e) {
        // update failed
        if (e.type == EventType.ERROR) {
            if (e.message.equals("update_fail")) {
                // The update dialog is removed before the error dialog is added, so only the error
                // shows.
                Core.currentEntities.remove("update_dialog");
                DialogOk errorDialog = new DialogOk("dialog");
                errorDialog.setText("We ran into a problem while updating, sorry!\n" +
                        "Try running the updater manually,\n" +
                        "try again later, or check\n" +
                        "the Star Reaction website.");
                Core.currentEntities.add(errorDialog);
                e.stop();
            }
        }
        // delayed title screen init
        if (e.type == EventType.GAME) {
            if (e.message.equals("delayed_init")) {
                initMenu();
                e.stop();
            } else if (e.message.equals("update")) {
                // ignored here
            } else if (e.message.equals("game_preload")) {
                // Loads save data, achievements, the packed atlases and the explosion graphics
                // before fading into a fresh TitleScene, so this loading is done before the new
                // scene takes over.
                Core.getSaveData();
                Achievements.initialize();

                Assets.load("gfx/ui/ui_packed.txt");
                Assets.load("gfx/stars/stars_packed.txt");
                Assets.load("gfx/ui/gameplay_stuff_packed.txt");
                Assets.load("gfx/special/explosion");

                GameState.fadeInto(new TitleScene());
            } else if (e.message.equals("dim_bg")) {
                // The title music fades and the version text's alpha tweens to 0 for the length of
                // the credits.
                Sound.get("title_bgm").fade(0, 1, Easing.CONSTANT);
                Core.currentEntities.find("version").tint.tweenTo(1, 1, 1, 0, 1, Easing.CONSTANT);

                // load
                if (creditsData == null) {
                    // create arraylists
                    creditLines = new ArrayList();
                    creditBottomLines = new ArrayList();
                    creditYOffsets = new ArrayList();
                    creditBottomYOffsets = new ArrayList();
                    creditImages = new ArrayList();
                    creditImageYOffsets = new ArrayList();
                    creditImageScales = new ArrayList();

                    // read
                    creditsData = Assets.load("dat/accols");
                    // Credit lines are stored as line0, line1 and so on on the first entity, and
                    // reading stops at the first missing key.
                    Entity2 credData = (Entity2) creditsData.get(0);
                    int i = 0;
                    while(true) {
                        String data = (String) credData.get("line" + i);
                        if (data == null) break;

                        // Each line is top text, bottom text, then optional tag:value pairs:
                        // "A|B|y_mod:20|img_scale:0.5" gives yOffset 20 and scale 0.5, with the
                        // other values at their defaults 0, 0, no image and 0. Unknown tags are
                        // ignored.
                        Tokenizer tk = new Tokenizer(data, "|");

                        String cline = Storage.clean(tk.next());
                        String bline = Storage.clean(tk.next());

                        float yOffset = 0;
                        float byOffset = 0;
                        String imageName = null;
                        float imageYOffset = 0;
                        float imageScale = 1;
                        while (tk.hasNext()) {
                            Tokenizer tagTokens = new Tokenizer(tk.next(), ":");
                            String tag = tagTokens.next();
                            if (tag.equals("y_mod")) {
                                yOffset = tagTokens.nextFloat();
                            } else if (tag.equals("bottom_offset")) {
                                byOffset = tagTokens.nextFloat();
                            } else if (tag.equals("img")) {
                                imageName = tagTokens.next();
                            } else if (tag.equals("img_offset")) {
                                imageYOffset = tagTokens.nextFloat();
                            } else if (tag.equals("img_scale")) {
                                imageScale = tagTokens.nextFloat();
                            }
                        }

                        // All seven lists get one value here, even when a line has no tags, which
                        // keeps them the same length.
                        creditLines.add(cline);
                        creditBottomLines.add(bline);
                        creditYOffsets.add(yOffset);
                        creditBottomYOffsets.add(byOffset);
                        if (imageName == null) creditImages.add(null);
                        else creditImages.add(Assets.load(imageName));
                        creditImageYOffsets.add(imageYOffset);
                        creditImageScales.add(imageScale);

                        i++;
                    }
                }

                // The background dims to half grey, and its action sends credits_advance only when
                // it reports reached_target_color, so the first line appears after the dim has
                // finished.
                Entity bg = Core.currentEntities.find("bg");
                bg.visible = true;
                bg.tint.tweenTo(0.5f, 0.5f, 0.5f, 1, 1, Easing.CONSTANT);
                bg.addAction(new Action("credits_advance",
                        new Event(bg, EventType.GAME, "reached_target_color"),
                        new Event(this, EventType.GAME, "credits_advance"),
                        Scope.TARGET));
                e.stop();
            } else if (e.message.equals("undim_bg")) {
                // Mirrors dim_bg: the credits music fades, the version text's alpha returns to 1,
                // the background goes back to full colour, and reaching that colour sends
                // credits_finish.
                Sound.get("credits_bgm").fade(0, 1, Easing.CONSTANT);
                Core.currentEntities.find("version").tint.tweenTo(1, 1, 1, 1, 1, Easing.CONSTANT);

                Entity bg = Core.currentEntities.find("bg");
                bg.visible = true;
                bg.tint.tweenTo(1f, 1f, 1f, 1, 1, Easing.CONSTANT);
                bg.addAction(new Action("credits_finish",
                        new Event(bg, EventType.GAME, "reached_target_color"),
                        new Event(this, EventType.GAME, "credits_finish"),
                        Scope.TARGET));
                e.stop();
            } else if (e.message.equals("credits_finish")) {
                // The title music fades back in and the credits music stops.
                Sound.get("title_bgm").fade(1, 1, Easing.CONSTANT);
                Sound.stop("credits_bgm");
                // clear out credits
                for (Entity aToClear : (ArrayList<Entity>) Core.currentEntities.getEntities(100)) {
                    Core.currentEntities.remove(aToClear);
                }
                // move logo and menu back in
                Entity logo = Core.currentEntities.find("logo");
                // A zero-length tween first snaps each entity to y 1920, then a two-second EXPOOUT
                // tween brings it to the origin, so both slide in from the same side wherever they
                // were left.
                logo.location.tweenTo(0, 1920f, 0, 0, Easing.CONSTANT);
                logo.location.tweenTo(0, 0, 0, 2f, Easing.EXPOOUT);
                Entity tsm = Core.currentEntities.find("tsm");
                tsm.location.tweenTo(0, 1920f, 0, 0, Easing.CONSTANT);
                tsm.location.tweenTo(0, 0, 0, 2f, Easing.EXPOOUT);
                // enable buttons
                Iterator it = tsm.getChildren().iterator();
                while(it.hasNext()) {
                    Entity ch = (Entity) it.next();
                    if (ch instanceof StateButton)
                        ((Flare) ch.getComponent("CButton")).enable();
                }
                e.stop();
            } else if (e.message.equals("credits_advance")) {
                // advance
                String cline = (String) creditLines.get(creditIndex);
                String bline = (String) creditBottomLines.get(creditIndex);
                float yOffset = (Float) creditYOffsets.get(creditIndex);
                float byOffset = (Float) creditBottomYOffsets.get(creditIndex);
                Assets img = (Assets) creditImages.get(creditIndex);
                float imgYOffset = (Float) creditImageYOffsets.get(creditIndex);
                float imgScale = (Float) creditImageScales.get(creditIndex);

                if (creditIndex == 0) Sound.play(Sound.load("credits_bgm", Assets.load("snd/music/4")));

                // After this, creditIndex counts the lines shown so far, which the check below
                // uses to spot the last line.
                creditIndex++;

                // cline
                TextElement topText = new TextElement("credits_top_text", Assets.load("fnt/xolonium"));
                topText.setText(cline);
                // Shrinks in 0.01 steps until the text fits 80% of the layer: with a 1920-wide
                // layer the limit is 1536. The loop relies on getWidth including the current
                // scale.
                while(topText.getWidth() > Core.mainLayer.getWidth() * 0.8f) {
                    topText.scale.scaleBy(-0.01f, -0.01f);
                }
                // The top text slides from x -1920 to the centre; on arrival its tween_out action
                // sends it on to x 1920 with EXPOIN, out the opposite side.
                topText.location.moveTo(-1920f, -100f, 100f);
                topText.location.tweenTo(0f, -100f, 100f, 2f, Easing.EXPOOUT);
                topText.addAction(new Action("tween_out",
                        new Event(topText, EventType.GAME, "reached_target_location"),
                        new Event(topText, EventType.GAME, "location.tweenTo", new Object[]{Float.valueOf(1920f), Float.valueOf(-100f), Float.valueOf(100f), Float.valueOf(2f), Easing.EXPOIN}),
                        Scope.LOCAL));
                topText.addFlag("credits");
                Core.currentEntities.add(topText);
                // bline
                TextElement bottomText = new TextElement("credits_bottom_text", Assets.load("fnt/xolonium"));
                bottomText.setText(bline);
                while(bottomText.getWidth() > Core.mainLayer.getWidth() * 0.8f) {
                    bottomText.scale.scaleBy(-0.01f, -0.01f);
                }
                // The bottom text enters from x 1920 at height yOffset plus 100 plus byOffset:
                // y_mod 20 with bottom_offset -10 gives 110.
                bottomText.location.moveTo(1920f, yOffset + 100f + byOffset, 100f);
                bottomText.location.tweenTo(0f, yOffset + 100f + byOffset, 100f, 2f, Easing.EXPOOUT);
                bottomText.addFlag("credits");
                // Added as a child so it travels with the bottom text, placed imgYOffset from it
                // at the given scale.
                if (img != null) {
                    Entity imgEntity = Entity.create("img");
                    imgEntity.sprite.addDefaultSprite(img);
                    imgEntity.location.moveTo(0, imgYOffset);
                    imgEntity.scale.setScale(imgScale, imgScale);
                    bottomText.addChild(imgEntity);
                }
                // With three lines, showing index 2 makes creditIndex 3, which is not below 3, so
                // the last bottom text leads to undim_bg rather than another credits_advance.
                if (creditIndex < creditLines.size()) {
                    // On reaching the centre, the exit action tweens the bottom text to x -1920
                    // and enables the trigger named advance, the action added next, which sends
                    // credits_advance to this scene on a reached_target_location.
                    Action exit = new Action("tween_out",
                            new Event(bottomText, EventType.GAME, "reached_target_location"),
                            new Event[]{
                                new Event(bottomText, EventType.GAME, "location.tweenTo",
                                    new Object[]{Float.valueOf(-1920f), Float.valueOf(yOffset + 100f + byOffset), Float.valueOf(100f), Float.valueOf(2f), Easing.EXPOIN}),
                                new Event(bottomText, EventType.GAME, "enable_trigger", "advance")
                            },
                            Scope.LOCAL);
                    exit.consumeMode = ConsumeMode.CATCH;
                    bottomText.addAction(exit);
                    bottomText.addAction(new Action("advance",
                            new Event(bottomText, EventType.GAME, "reached_target_location"),
                            new Event(this, EventType.GAME, "credits_advance"),
                            Scope.TARGET));
                } else {
                    // Same exit as above, but the trigger it enables is finish, which sends
                    // undim_bg to end the credits.
                    Action exit = new Action("tween_out",
                            new Event(bottomText, EventType.GAME, "reached_target_location"),
                            new Event[]{
                                new Event(bottomText, EventType.GAME, "location.tweenTo",
                                    new Object[]{Float.valueOf(-1920f), Float.valueOf(yOffset + 100f + byOffset), Float.valueOf(100f), Float.valueOf(2f), Easing.EXPOIN}),
                                new Event(bottomText, EventType.GAME, "enable_trigger", "finish")
                            },
                            Scope.LOCAL);
                    exit.consumeMode = ConsumeMode.CATCH;
                    bottomText.addAction(exit);
                    bottomText.addAction(new Action("finish",
                            new Event(bottomText, EventType.GAME, "reached_target_location"),
                            new Event(this, EventType.GAME, "undim_bg"),
                            Scope.TARGET));
                }
                Core.currentEntities.add(bottomText);
            }
        }

        // GAME and ERROR events above are handled even before the menu exists; keyboard and GUI
        // events below are not.
        if (!menuActive) return;

        // keyboard
        if (e.type == EventType.KEYBOARD) {
            if (e.message.equals("escape_up")) {
                Sound.play(Sound.load("jingle_down", Assets.load("snd/sfx/jingle_down")));
                Core.engineShutdown();
                e.stop();
                return;
            }
            // Enter goes to mode selection like the play button, but with a jingle.
            if (e.message.equals("enter_up")) {
                Sound.play(Sound.load("jingle_up", Assets.load("snd/sfx/jingle_up")));
                GameState.fadeInto(new ModeSelectScene());
                e.stop();
            }
        }

        // gui
        if (e.type == EventType.GUI) {
            // play button
            if (e.source.name.equals("play_btn") && e.message.equals("press")) {
                GameState.fadeInto(new ModeSelectScene());
                e.stop();
            }
            // quit button
            else if (e.source.name.equals("quit_btn") && e.message.equals("press")) {
                Core.engineShutdown();
                e.stop();
            }
            // credits button
            else if (e.source.name.equals("credits_btn") && e.message.equals("press")) {
                // Every viewing restarts from the first line.
                creditIndex = 0;
                // exit title
                Entity logo = Core.currentEntities.find("logo");
                // The logo leaves to y -1920 over two seconds, and its arrival sends dim_bg, which
                // starts the credit chain.
                logo.location.moveTo(0, -1920f, 0, 2f, Easing.EXPOIN);
                logo.addAction(new Action("dim_bg",
                        new Event(logo, EventType.GAME, "reached_target_location"),
                        new Event(this, EventType.GAME, "dim_bg"),
                        Scope.TARGET));
                Entity tsm = Core.currentEntities.find("tsm");
                tsm.location.moveTo(0, -1920f, 0, 2f, Easing.EXPOIN);
                // disable buttons
                Iterator it = tsm.getChildren().iterator();
                while(it.hasNext()) {
                    Entity ch = (Entity) it.next();
                    if (ch instanceof StateButton)
                        ((Flare) ch.getComponent("CButton")).disable();
                }
                e.stop();
            }
        }
    }
}
