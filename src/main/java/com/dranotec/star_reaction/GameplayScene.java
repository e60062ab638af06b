/*
 * Runs one gameplay session as a scene. update prepares the music, colour, panels and level tiles.
 * act drives the opening slide-in, the endless-mode music mix and the one-time endless tutorial
 * spawn. onEvent turns GUI, game and keyboard messages into dialogs, scene changes and board or
 * panel state. Most state lives in the shared singletons (Board, ParboxPanel, SpecialBar,
 * GunController) and in the static GameState, so the scene itself keeps only its countdown and
 * tutorial flags. Retrying builds a new scene, so all of these flags start over.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scene;
import com.dranotec.core.Sound;
import com.dranotec.core.Tween;
import com.dranotec.core.TweenValue;

/**
 * Each instance is single-use: the countdown and tutorial flags are only ever set one way, so
 * replaying a level means constructing a new GameplayScene.
 */
public final class GameplayScene extends Scene {
    public boolean titleCardShown;

    private boolean tutorialStarted;
    private boolean countdownFinished;
    /**
     * Delay before the board and side panels slide in; act counts it down and never refills it.
     * With normalTiming it is 1, otherwise 0.25. For example, act(0.25f) called four times takes 1
     * down to 0 and triggers the slide-in.
     */
    private float countdown;
    /**
     * Makes the endless tutorial run even when the save says it was already shown. The constructor
     * resets it to false, so a scene built for retry_gameplay drops it.
     */
    public boolean forceTutorial;

    public GameplayScene() {
        super("SceneGameplay");

        loaded = false;
        titleCardShown = false;
        tutorialStarted = false;
        countdownFinished = false;
        if (SaveMigration.normalTiming) {
            countdown = 1;
        }
        else {
            countdown = 0.25f;
        }
        forceTutorial = false;
    }

    @Override
    public final void update() {
        // The frame is reset and the Move history is reset before any audio or tiles are set up
        // for the new session.
        Core.requestFrameReset();

        Move.reset();

        Core.mainLayer.visible = false;

        // The three music tracks are stopped first so that the tracks created below under the same
        // names do not overlap with tracks still playing from a previous scene.
        if (Sound.isPlaying("menu_bgm")) {
            Sound.stop("menu_bgm");
        }
        if (Sound.isPlaying("gameplay_bgm")) {
            Sound.stop("gameplay_bgm");
        }
        if (Sound.isPlaying("gameplay_bgm_panic")) {
            Sound.stop("gameplay_bgm_panic");
        }

        Assets.preload("snd/sfx/award_get");
        Assets.preload("snd/sfx/power_dialog_appear");
        Assets.preload("snd/sfx/power_dialog_disappear");
        Assets.preload("snd/sfx/switch");
        Assets.preload("snd/sfx/switch_reverse");
        Assets.preload("snd/sfx/gun_gear");
        Assets.preload("snd/sfx/glass1");
        Assets.preload("snd/sfx/glass2");
        Assets.preload("snd/sfx/star_shatter");
        Assets.preload("snd/sfx/rockCrumble");
        Assets.preload("snd/sfx/rockCrumble2");
        Assets.preload("snd/sfx/snip");
        Assets.preload("snd/sfx/tak");

        if (GameState.mode != GameMode.ENDLESS) {
            Assets.preload("snd/sfx/plus2");
            Assets.preload("snd/sfx/plus2_hit");

            // Outside endless mode, the colour comes from the level's environment and tutorial
            // mode is on. The music file is picked by the colour's index.
            GameState.setCurrentColor(GameState.currentLevel.environment);
            BoardObject.tutorialMode = true;
            Sound s = Sound.create("gameplay_bgm", Assets.loadData("snd/music/" + GameState.currentColor.getIndex()));
            Sound.play(s);
        }
        else {
            Assets.preload("snd/sfx/bling2");
            Assets.preload("snd/sfx/bling3");
            Assets.preload("snd/sfx/bling4");
            Assets.preload("snd/sfx/bling5");
            Assets.preload("snd/sfx/bling6");
            Assets.preload("snd/sfx/bling7");
            Assets.preload("snd/sfx/bling8");
            Assets.preload("snd/sfx/bling9");
            Assets.preload("snd/sfx/panic_full");
            Assets.preload("snd/sfx/panic_empty");

            Assets.preload("gfx/ui/parbox/smoke/frame0000");
            Assets.preload("gfx/ui/parbox/smoke/frame0001");
            Assets.preload("gfx/ui/parbox/smoke/frame0002");
            Assets.preload("gfx/ui/parbox/smoke/frame0003");
            Assets.preload("gfx/ui/parbox/smoke/frame0004");
            Assets.preload("gfx/ui/parbox/smoke/frame0005");
            Assets.preload("gfx/ui/parbox/smoke/frame0006");
            Assets.preload("gfx/ui/parbox/smoke/frame0007");
            Assets.preload("gfx/ui/parbox/smoke/frame0008");
            Assets.preload("gfx/ui/parbox/smoke/frame0009");
            Assets.preload("gfx/ui/parbox/smoke/frame0010");
            Assets.preload("gfx/ui/parbox/smoke/frame0011");
            Assets.preload("gfx/ui/parbox/smoke/frame0012");
            Assets.preload("gfx/ui/parbox/smoke/frame0013");
            Assets.preload("gfx/ui/parbox/smoke/frame0014");
            Assets.preload("gfx/ui/parbox/smoke/frame0015");
            Assets.preload("gfx/ui/parbox/smoke/frame0016");
            Assets.preload("gfx/ui/parbox/smoke/frame0017");
            Assets.preload("gfx/ui/parbox/smoke/frame0018");

            // Endless mode picks a random colour from the Rainbow values that
            // Geometry.randomInt(2, 7) can index, and turns tutorial mode off.
            GameState.setCurrentColor(Rainbow.values()[Geometry.randomInt(2, 7)]);
            BoardObject.tutorialMode = false;

            // Only GREEN and ORANGE get a peace/panic pair. The panic track starts at volume 0 so
            // that act can raise it. For other colours no panic track exists, and act then skips
            // the mix.
            if (GameState.currentColor == Rainbow.GREEN || GameState.currentColor == Rainbow.ORANGE) {
                Sound s = Sound.create("gameplay_bgm", Assets.loadData("snd/music/" + GameState.currentColor.getIndex() + "_peace"));
                Sound.play(s);
                Sound s2 = Sound.create("gameplay_bgm_panic",
                                   Assets.loadData("snd/music/" + GameState.currentColor.getIndex() + "_panic"));
                s2.setVolume(0);
                Sound.play(s2);
            }
            else {
                Sound s = Sound.create("gameplay_bgm", Assets.loadData("snd/music/" + GameState.currentColor.getIndex()));
                Sound.play(s);
            }
        }

        // The chosen colour's name is stored as last_bg and a save is requested every time a
        // session starts.
        Core.getSaveData().put("last_bg", GameState.currentColor.name());
        Core.requestSave();

        Board.getInstance().hideButtons();

        GameState.showBoard();
        GameState.showParboxPanel();
        GameState.showSpecialBarAndGun();


        // A fixed level is spawned only outside endless mode. Each colour flag the level sets adds
        // energy 1 to one SpecialBar slot: red to slot 5, orange to 4, yellow to 3, green to 2,
        // blue to 1 and violet to 0.
        if (GameState.currentLevel != null && GameState.mode != GameMode.ENDLESS) {
            Board b = Board.getInstance();
            b.spawnTiles(GameState.currentLevel.levelData);

            SpecialBar sb = SpecialBar.getInstance();
            if (GameState.currentLevel.red) {
                sb.addEnergy(5, 1);
            }
            if (GameState.currentLevel.orange) {
                sb.addEnergy(4, 1);
            }
            if (GameState.currentLevel.yellow) {
                sb.addEnergy(3, 1);
            }
            if (GameState.currentLevel.green) {
                sb.addEnergy(2, 1);
            }
            if (GameState.currentLevel.blue) {
                sb.addEnergy(1, 1);
            }
            if (GameState.currentLevel.violet) {
                sb.addEnergy(0, 1);
            }
        }

        // The base update runs only after the board, panels and tiles above are in place.
        super.update();

        if (!Core.currentEntities.find("bg").visible) {
            // A statement here, "DialogYesNo.setButtonOffset(-10).visible = false;", names no
            // dialog and cannot compile; what it meant is unknown, so it is left out.
        }
    }

    @Override
    public final void onEnter() { }
    @Override
    public final void onExit() { }

    @Override
    public final void act(float f) {
        // While inTransition is true the countdown is held. The countdownFinished flag makes the
        // slide-in and button setup happen exactly once per scene.
        super.act(f);

        if (!inTransition) {
            if (countdown > 0) {
                countdown -= f;
            }
            if (countdown <= 0 && !countdownFinished) {
                countdownFinished = true;
                Board.getInstance().slideIn();
                ParboxPanel.getInstance().addSkipTutorialButton();
                GunController.getInstance().slideIn();
                SpecialBar.getInstance().slideIn();
                SpecialBar.getInstance().disableButtons();
            }
        }

        if (GameState.mode == GameMode.ENDLESS) {
            Sound bgm = Sound.get("gameplay_bgm");
            Sound bgm_panic = Sound.get("gameplay_bgm_panic");
            if (bgm != null && bgm_panic != null) {
                ParboxPanel pp = ParboxPanel.getInstance();
                // pvr and ttr are the panic and time meters as fractions of their maximums. While
                // the panic meter is fully opaque, the main track plays at 1 - pvr*ttr; for
                // example, pvr 0.5 and ttr 0.8 give volume 0.6.
                float pvr = pp.panicMeter.getValue() / pp.panicMeter.getMaxValue();
                float ttr = pp.timeMeter.getValue() / pp.timeMeter.getMaxValue();
                if (pp.panicMeter.color.alpha == 1) {
                    bgm.setVolume(1 - pvr * ttr);
                    // When panic is almost empty (below 0.03) and the panic track is still at full
                    // volume, the panic track fades to pvr over 0.5 with hermite easing. Otherwise
                    // it snaps to pvr, but only once any running fade has finished, so the fade is
                    // not cut off.
                    if (pvr < 0.03f && bgm_panic.getVolume() == 1) {
                        bgm_panic.fade(pvr, 0.5f, Easing.HERMITE);
                    }
                    else {
                        Tween t = bgm_panic.getTween();
                        if (t.isFinished()) {
                            bgm_panic.setVolume(pvr);
                        }
                    }
                }
                else {
                    // While the panic meter is not fully opaque, the main track follows only the
                    // time fraction and the panic track stays at full volume.
                    bgm.setVolume(1 - ttr);
                    bgm_panic.setVolume(1);
                }
            }

            Board b;
            // The endless board is filled once, after the board reports that it is empty, stable,
            // idle and has a container, but before the initial spawn is done. tutorialStarted then
            // blocks any repeat.
            if (!tutorialStarted) {
                if (!(b = Board.getInstance()).isInitialSpawnDone() && b.hasNoRegularTiles() &&
                        b.isStable() && !b.isBusy() &&
                        b.getContainer() != null) {
                    // If endless_tutorial_shown is exactly True and the tutorial is not forced,
                    // the board is simply refilled. Any other stored value, or forceTutorial,
                    // spawns the fixed tutorial layout instead.
                    if (Core.getSaveData().get("endless_tutorial_shown").equals("True") && !forceTutorial) {
                        b.refill(64, 5);
                    }
                    else {
                        Level l = new Level("endless");
                        l.parseLevelData("0,7,5|1,7,2|2,7,4|3,7,1|4,7,3|5,7,3|6,7,1|7,7,5|0,6,2|1,6,1|2,6,2|3,6,0|" +
                                         "4,6,1|5,6,6|6,6,3|7,6,2|0,5,1|1,5,3|2,5,6|3,5,1|4,5,5|5,5,0|6,5,2|7,5,3|0,4,1|" +
                                         "1,4,4|2,4,0|3,4,5|4,4,2|5,4,5|6,4,1|7,4,5|0,3,4|1,3,1|2,3,11|3,3,0|4,3,1|5,3,4|" +
                                         "6,3,2|7,3,3|0,2,4|1,2,0|2,2,3|3,2,0|4,2,4|5,2,6|6,2,4|7,2,3|0,1,5|1,1,4|2,1,3|" +
                                         "3,1,5|4,1,1|5,1,1|6,1,2|7,1,0|0,0,2|1,0,0|2,0,5|3,0,4|4,0,2|5,0,3|6,0,1|7,0,5|" +
                                         "5,4,101,This%SP%is%SP%a%SP%star!*/*You%SP%can%SP%move%SP%stars.*/*True|" +
                                         "5,4,101,Three%SP%stars%BR%make%SP%a%SP%match!*/*In%SP%Endless%SP%Mode%COMMA%%SP%every%BR%move%SP%must%SP%make%SP%a%SP%match.*/*True|" +
                                         "5,4,101,Try%SP%moving%SP%it%SP%left!*/*x*/*False*/*left|" +
                                         "0,1,101,SPECIALBAR*/*Did%SP%you%SP%see%SP%that?!*/*That's%SP%\"special%SP%energy.\"*/*True|" +
                                         "0,1,101,SPECIALBAR*/*Each%SP%match%SP%gives%BR%energy%SP%for%SP%that%SP%color.*/*When%SP%it's%SP%full%COMMA%%SP%you%SP%can%BR%use%SP%a%SP%special%SP%power!*/*True|" +
                                         "5,2,101,Now%COMMA%%SP%this%SP%is%SP%a%SP%rock.*/*You%SP%can't%SP%move%SP%rocks!*/*True|" +
                                         "0,0,101,TIMEMETER*/*This%SP%is%SP%the%BR%time%SP%meter!*/*x*/*True|" +
                                         "0,0,101,TIMEMETER*/*If%SP%you%SP%run%SP%out%BR%of%SP%time...*/*It's%SP%game%SP%over!*/*True|" +
                                         "0,0,101,TIMEMETER*/*You%SP%can%SP%gain%SP%time%BR%by%SP%making%SP%matches.*/*Chain%SP%reactions%SP%give%BR%even%SP%more%SP%time!*/*True|" +
                                         "0,0,101,PANICMETER*/*This%SP%is%SP%the%BR%panic%SP%meter!*/*It%SP%fills%SP%while%SP%you're%BR%not%SP%making%SP%matches.*/*True|" +
                                         "0,0,101,PANICMETER*/*If%SP%it%SP%fills%SP%up...*/*You%SP%can't%SP%gain%SP%time%BR%until%SP%it's%SP%empty!*/*True|" +
                                         "2,4,101,This%SP%is%SP%a%SP%bomb.*/*Bombs%SP%are%SP%dangerous!*/*True|" +
                                         "2,4,101,Bombs%SP%count%SP%down%SP%in%BR%real%SP%time!*/*They%SP%also%SP%tick%SP%faster%BR%as%SP%time%SP%passes.*/*True|" +
                                         "2,4,101,If%SP%a%SP%bomb%SP%explodes...*/*It's%SP%game%SP%over!*/*True|" +
                                         "2,4,101,Special%SP%powers%SP%are%SP%best%BR%at%SP%destroying%SP%bombs.*/*You%SP%can%SP%also%SP%defuse%BR%them%SP%yourself!*/*True|" +
                                         "2,4,101,To%SP%start%SP%defusing%COMMA%%BR%double-click%SP%the%SP%bomb!*/*A%SP%perfect%SP%defuse%BR%gives%SP%a%SP%bonus.*/*False*/*none|" +
                                         "2,4,101,ABSOLUTEPOS*/*70*/*-200*/*This%SP%is%SP%the%SP%inside%BR%of%SP%a%SP%bomb!*/*To%SP%defuse%SP%it%COMMA%%SP%trace%BR%along%SP%each%SP%wire.*/*True|" +
                                         "2,4,101,ABSOLUTEPOS*/*70*/*-200*/*If%SP%you%SP%stray%SP%too%SP%far...*/*Valuable%SP%time%SP%will%BR%be%SP%wasted!*/*True|" +
                                         "2,4,101,ABSOLUTEPOS*/*70*/*-200*/*You%SP%have%SP%to%SP%be%SP%careful%BR%with%SP%your%SP%time!*/*Okay?*/*True|" +
                                         "2,4,101,ABSOLUTEPOS*/*70*/*-200*/*Huh?%BR%What%SP%do%SP%you%SP%mean%COMMA%*/*\"No%SP%time%SP%for%SP%that?\"*/*True|" +
                                         "2,4,101,ABSOLUTEPOS*/*70*/*-200*/*Oh%COMMA%%SP%right.%SP%The%SP%bomb!%BR%Better%SP%defuse%SP%it!*/*Trace%SP%across%SP%all%BR%the%SP%wires.*/*False|");

                        // The sparkle position (5, 4) is set on the tutorial level before its
                        // tiles are spawned.
                        l.sparkleX = 5;
                        l.sparkleY = 4;

                        b.spawnTiles(l.levelData);
                    }
                    tutorialStarted = true;
                }
            }
        }
    }

    @Override
    public final void onEvent(Event e) {
        // In the full version, the current scene stops updating and the game fades into the shop.
        // In the free version, the host opens the store page and the dialog menu is shown. Either
        // way the event is stopped.
        if (e.type == EventType.GUI && e.message.equals("goto_shop")) {
            if (!SaveMigration.isFreeVersion) {
                Core.getCurrentScene().updating = false;
                GameState.fadeInto(new ShopScene());
            }
            else {
                Core.host.openUrl("http://studio.example/StarReaction");
                GameState.showDialogMenu();
            }
            e.stop();
        }

        if (e.type == EventType.GAME) {
            if (e.message.equals("done_initial_spawning")) {
                // When the initial spawn finishes and the endless tutorial applies, the tutorial
                // bomb is frozen and the ParboxPanel is both stopped and paused, so no time passes
                // while the player reads.
                if (GameState.mode == GameMode.ENDLESS && 
                        (Core.getSaveData().get("endless_tutorial_shown").equals("False") || forceTutorial)) {
                    Board b = Board.getInstance();
                    // This cast has no check and relies on the tutorial layout placing a bomb at
                    // (2, 3). During the tutorial the bomb is frozen, its life countdown is paused,

                    // and ParboxPanel is stopped and paused.
                    Bomb b2 = (Bomb) b.getTile(2, 3);
                    b2.addComponent(new Entity2("tutorial_freeze"));
                    ((TweenValue) b2.getComponent("bomb_life")).running = false;

                    ParboxPanel.getInstance().stopped = true;
                    ParboxPanel.getInstance().paused = true;
                }

                // Button setup is not done here but dispatched as enable_buttons, which this same
                // method handles in its next branch.
                Event.dispatch(new Event(null, EventType.GAME, "enable_buttons"));
                return;
            }
            else if (e.message.equals("enable_buttons")) {
                // This check treats any value other than True as "tutorial not shown". The branch
                // above reacts only to an exact False, so the two can disagree on other stored
                // values.
                if (GameState.mode == GameMode.ENDLESS &&
                        (!Core.getSaveData().get("endless_tutorial_shown").equals("True") || forceTutorial)) {
                    ParboxPanel.getInstance().enableTutorialButtons();
                }
                else {
                    ParboxPanel.getInstance().updateButtons();
                }
                SpecialBar.getInstance().refreshButtons();
                return;
            }
            else if (e.message.equals("show_pause_menu")) {
                GameState.showDialogMenu();
                return;
            }
            else if (e.message.equals("attempt_quit_gameplay")) {
                // The yes action dispatches quit_gameplay from the dialog, which this method
                // handles further down. The dialog is flushed into the current entities before
                // loadByName is called on it.
                DialogYesNo yesno = new DialogYesNo("dialog");
                yesno.fadeOnClose = false;
                yesno.setText("Quit: Are you sure?");
                yesno.setYesAction(new Event(yesno, EventType.GAME, "quit_gameplay"));
                Core.currentEntities.add(yesno);
                Core.currentEntities.flush();
                yesno.loadByName("snd/sfx/jingle_down");
                e.stop();
                return;
            }
            else if (e.message.equals("attempt_retry_gameplay")) {
                DialogYesNo yesno = new DialogYesNo("dialog");
                yesno.fadeOnClose = false;
                yesno.setText("Retry: Are you sure?");
                yesno.setYesAction(new Event(yesno, EventType.GAME, "retry_gameplay"));
                Core.currentEntities.add(yesno);
                Core.currentEntities.flush();
                yesno.loadByName("snd/sfx/jingle_up");
                e.stop();
                return;
            }
            else if (e.message.equals("retry_gameplay")) {
                // The Move history is cleared before a brand-new scene is faded in. The new scene
                // restarts the countdown and the tutorial flags.
                Move.clear();
                GameState.fadeInto(new GameplayScene());
                e.stop();
                return;
            }
            else if (e.message.equals("quit_gameplay")) {
                Move.clear();

                // CLASSIC and DELUXE return to level select and ENDLESS returns to mode select.
                // CUSTOM returns to the level editor once instructions have been shown, and to
                // level select otherwise. Any other mode changes no scene, but the event is still
                // stopped.
                if (GameState.mode == GameMode.CLASSIC) {
                    GameState.fadeInto(new LevelSelectScene());
                }
                else if (GameState.mode == GameMode.DELUXE) {
                    GameState.fadeInto(new LevelSelectScene());
                }
                else if (GameState.mode == GameMode.ENDLESS) {
                    GameState.fadeInto(new ModeSelectScene());
                }
                else if (GameState.mode == GameMode.CUSTOM) {
                    if (!GameState.instructionsShown) {
                        GameState.fadeInto(new LevelSelectScene());
                    }
                    else {
                        GameState.fadeInto(new LevelEditScene());
                    }
                }
                e.stop();
                return;
            }
            else if (e.message.equals("give_up")) {
                // The board is marked finished before processTurn, so that turn runs as the final
                // one. give_up_pressed is dispatched only after the special buttons and power
                // dialog are shut.
                ParboxPanel.getInstance().resetButtonStates();
                Board b = Board.getInstance();
                b.startAnimations();
                b.finished = true;
                b.processTurn();
                SpecialBar.getInstance().disableButtons();
                SpecialBar.getInstance().hidePowerDialog();
                Event.dispatch(new Event(null, EventType.GAME, "give_up_pressed"));
                return;
            }
            else if (e.message.equals("bomb_explosion")) {
                Board b = Board.getInstance();
                // On explosion the board gets a BombExplosion, the panel pauses, the special power
                // entity is removed, and frozen tiles are cleared. The board is also flagged with
                // pendingTutorial.
                b.addComponent(new BombExplosion(2.0f, 5.5f, 5.0f));

                ParboxPanel.getInstance().resetButtonStates();
                ParboxPanel.getInstance().paused = true;
                SpecialBar.getInstance().disableButtons();
                SpecialBar.getInstance().hidePowerDialog();
                Core.currentEntities.remove("special_power");
                Board.getInstance().startAnimations();
                Board.getInstance().pendingTutorial = true;
                Board.getInstance().clearFrozen();

                return;
            }
            else if (e.message.equals("gameover_bomb")) {
                // A bomb game over is recorded as a BOMB_EXPLODE move. Endless mode ends with a
                // WinPanel, while other modes end with a LosePanel; both are titled "Game over!".
                Move.push(new Move(ActionType.BOMB_EXPLODE));

                if (GameState.mode == GameMode.ENDLESS) {
                    WinPanel wp = new WinPanel("Game over!");
                    Core.currentEntities.add(wp);
                }
                else {
                    LosePanel lp = new LosePanel("Game over!");
                    Core.currentEntities.add(lp);
                }

                return;
            }
            else if (e.message.equals("purchased_com.dranotec.star_reaction.fullgame")) {
                GameState.thankSupporter();
                e.stop();
                return;
            }
        }
        else if (e.type == EventType.KEYBOARD) {
            // Both the escape and F10 key releases open the dialog menu and stop the event.
            if (e.message.equals("escape_up") || e.message.equals("f10_up")) {
                GameState.showDialogMenu();
                e.stop();
            }
        }
    }
}
