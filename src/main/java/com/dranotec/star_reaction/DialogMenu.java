/*
 * In-game pause menu with four buttons: Settings, Retry, Quit and Return. init, guarded by the
 * initialized flag, finds each button in the dat/dialog_menu layout, gives it a colored style,
 * then relabels Quit and Retry from GameState. onEvent turns Escape and Return into hideMenu,
 * Settings into a fade to a new SettingsScene, and Retry and Quit into game events for the game
 * scene to handle. hideMenu calls onAccept to disable all four buttons before fading, then
 * re-enables the targeter.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Sound;

public final class DialogMenu extends Dialog {
  private StateButton settingsButton;
  private StateButton retryButton;
  private StateButton quitButton;
  private StateButton returnButton;

  public DialogMenu(String id_) {
    super(id_);

    loadLayout(Assets.get("dat/dialog_menu"));
  }

  @Override
  public void init() {
    if (initialized) return;
    super.init();

    // Set up buttons and labels
    settingsButton = (StateButton)find("settings_btn");
    ButtonStyle SettingsButtonStyle = new ButtonStyle("default",(Color)Palette.tealAccent.copy(),"Settings","snd/sfx/on","snd/sfx/off");
    settingsButton.addState(SettingsButtonStyle);

    retryButton = (StateButton)find("retry_btn");
    ButtonStyle retryButtonStyle = new ButtonStyle("default",(Color)Palette.indigoMid.copy(),"Retry","snd/sfx/on","snd/sfx/off");
    retryButton.addState(retryButtonStyle);

    quitButton = (StateButton)find("quit_btn");
    ButtonStyle quitButtonStyle = new ButtonStyle("default",(Color)Palette.purpleAccent.copy(),"Quit","snd/sfx/on","snd/sfx/off");
    quitButton.addState(quitButtonStyle);

    returnButton = (StateButton)find("return_btn");
    ButtonStyle returnButtonStyle = new ButtonStyle("default",(Color)Palette.tealAccent.copy(),"Return","snd/sfx/on","snd/sfx/off");
    returnButton.addState(returnButtonStyle);

    // Change the menu text if instructions were shown
    if (GameState.instructionsShown) {
      // These run after the styles are added, so they replace labels already on the buttons: with
      // instructionsShown Quit reads Quit to editor, and in endless mode Retry reads Restart.
      quitButton.getStyle().set("default",(Color)Palette.purpleAccent.copy(),"Quit to editor","snd/sfx/on","snd/sfx/off");
    }
    // Change the menu text if we're in endless mode
    if (GameState.mode == GameMode.ENDLESS) {
      retryButton.getStyle().set("default",(Color)Palette.indigoMid.copy(),"Restart","snd/sfx/on","snd/sfx/off");
    }
  }

  /**
   * Does nothing, so calls to setText leave this menu unchanged.
   */
  @Override
  public void setText(String text) {}

  @Override
  public void onAccept() {
    // Disables the CButton component of each of the four buttons so no press registers while the
    // menu fades.
    Flare settingsButtonFlare = (Flare)settingsButton.getComponent("CButton");
    Flare retryFlare = (Flare)retryButton.getComponent("CButton");
    Flare quitFlare = (Flare)quitButton.getComponent("CButton");
    Flare quitOkFlare = (Flare)returnButton.getComponent("CButton");
    settingsButtonFlare.disable();
    retryFlare.disable();
    quitFlare.disable();
    quitOkFlare.disable();
  }

  private void hideMenu() {
    onAccept();
    tint.fadeTo(1,1,1,0);
    // Re-enables the entity named targeter if the current entities hold one; find is called once
    // for the check and again for the assignment.
    if (Core.currentEntities.find("targeter") != null) Core.currentEntities.find("targeter").enabled = true;
  }

  @Override
  public void onEvent(Event a) {
    // Escape to close
    if ((a.type == EventType.KEYBOARD) && (a.message.equals("escape_up"))) {
      // Escape plays the off sound directly, then hides the menu the same way Return does.
      Sound.play(Sound.load("off",Assets.get("snd/sfx/off")));
      hideMenu();
      a.stop();
    }

    // Settings button sets up the settings scene
    if (a.type == EventType.GUI) {
      if ((a.source == settingsButton) && (a.message.equals("press"))) {
        // The current scene stops updating before a new SettingsScene is handed to
        // GameState.fadeInto.
        Core.getCurrentScene().updating = false;
        SettingsScene settingsScene = new SettingsScene();
        GameState.fadeInto(settingsScene);

        a.stop();
      }
      else if ((a.source == retryButton) && (a.message.equals("press"))) {
        // Pass along to game scene
        Event.dispatch(new Event(this, EventType.GAME, "attempt_retry_gameplay"));
        a.stop();
      }
      else if ((a.source == quitButton) && (a.message.equals("press"))) {
        // Pass along to game scene
        Event.dispatch(new Event(this, EventType.GAME, "attempt_quit_gameplay"));
        a.stop();
      }
      else if ((a.source == returnButton) && (a.message.equals("press"))) {
        // Hide self
        hideMenu();
        a.stop();
      }
    }
    // Events reach Dialog.onEvent even after stop is called.
    super.onEvent(a);
  }

  public static DialogMenu loadByName(String id) {
    final String TEXT_TYPE = "<DialogMenu>";
    DialogMenu dialog = null;
    DataReader d = new DataReader(id);
    // A wrong type only posts data_cast_fail; base entries then go to Dialog.deserialize and
    // deserialize_action entries to deserializeAction, as in the other dialogs.
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogMenu("obj");
    while(d.hasNext()) {
      String key = d.next();
      if (key.equals("base")) {
        String in = d.next();
        Dialog.deserialize(in, dialog);
      }
      else if (key.equals("deserialize_action")) {
        dialog.deserializeAction(TEXT_TYPE, d.next());
      }
    }
    return dialog;
  }

  private static DialogMenu parseInto(String id, DialogMenu dialog) {
    final String TEXT_TYPE = "<DialogMenu>";
    DataReader d = new DataReader(id);
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogMenu("obj");
    while(d.hasNext()) {
      String key = d.next();
      if (key.equals("base")) {
        String in = d.next();
        Dialog.deserialize(in, dialog);
      }
      else if (key.equals("deserialize_action")) {
        dialog.deserializeAction(TEXT_TYPE, d.next());
      }
    }
    return dialog;
  }

  @Override
  public Copyable copy() {
    return copyInto(new DialogMenu(name));
  }

  @Override
  public Copyable copyInto(Copyable copy) {
    // A new DialogMenu reloads its layout in the constructor; the copy's buttons are looked up
    // again when its own init runs.
    if (copy == null) copy = new DialogMenu(new String(name));
    DialogMenu that = (DialogMenu)copy;
    super.copyInto(copy);
    return that;
  }

  private static Dialog loadNamed(String id) {
    return DialogMenu.loadByName(id);
  }
}
