/*
 * Confirmation dialog with Yes and No buttons, each able to fire its own Event. init, guarded by
 * the initialized flag, finds yes_btn and no_btn in the dat/dialog_yes_no layout, styles them and
 * shifts both by buttonOffset, so setButtonOffset has effect only if called before init runs. The
 * public setters that touch a button call init first when needed, so they work right after
 * construction. Enter and Yes lead to confirmYes, Escape and No to confirmNo; both disable the
 * buttons, fade and dispatch the matching action if one is set.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Copyable;
import com.dranotec.core.DataReader;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Sound;

public final class DialogYesNo extends Dialog {
  /**
   * Applies only to Yes; confirmNo always fades the tint.
   */
  public boolean fadeOnClose;
  private Event yesAction;
  private Event noAction;
  private StateButton yesButton;
  private StateButton noButton;
  /**
   * Vertical shift added to both buttons in init; for example, an offset of 20 moves a button laid
   * out at y 100 to y 120.
   */
  private float buttonOffset;

  public DialogYesNo(String id_) {
    super(id_);
    buttonOffset = 0;
    yesAction = null;
    noAction = null;
    fadeOnClose = true;

    loadLayout(Assets.get("dat/dialog_yes_no"));
  }

  @Override
  public void init() {
    if (initialized) return;
    super.init();

    // Set up buttons and labels
    yesButton = (StateButton)find("yes_btn");
    ButtonStyle yesButtonStyle = new ButtonStyle("default",(Color)Palette.tealAccent.copy(),"Yes","snd/sfx/on","snd/sfx/off");
    yesButton.addState(yesButtonStyle);
    yesButton.transform.translate(0,buttonOffset);

    noButton = (StateButton)find("no_btn");
    ButtonStyle noButtonStyle = new ButtonStyle("default",(Color)Palette.purpleAccent.copy(),"No","snd/sfx/on","snd/sfx/off");
    noButton.addState(noButtonStyle);
    noButton.transform.translate(0,buttonOffset);
  }

  public void setButtonOffset(float bo) {
    // Has no effect on the buttons once init has run, because the offset is applied only there.
    buttonOffset = bo;
  }

  public void setYesAction(Event a) {
    yesAction = a;
  }

  public void setNoAction(Event a) {
    noAction = a;
  }

  /**
   * yesButton is only assigned in init, so this runs init first if it has not run yet.
   */
  public void loadByName(String yt) {
    if (!initialized) init();
    // Changes only the label of the state currently selected on the Yes button.
    yesButton.getCurrentState().label = yt;
  }

  /**
   * Same as above for the No button.
   */
  public void loadNamed(String nt) {
    if (!initialized) init();
    noButton.getCurrentState().label = nt;
  }

  /**
   * Runs init first if it has not run yet. After setting the labels, this reselects the "default"
   * state.
   */
  public void setYesLabels(String ytc) {
    if (!initialized) init();
    yesButton.setAllLabels(ytc);
    yesButton.selectState("default");
  }

  public void setNoLabels(String ntc) {
    if (!initialized) init();
    noButton.setAllLabels(ntc);
    noButton.selectState("default");
  }

  private void setYesColor(Color c) {
    // Unlike the public setters, this does not run init, so yesButton must already be set.
    yesButton.applyColor(c);
  }

  public void setNoColor(Color c) {
    if (!initialized) init();
    noButton.applyColor(c);
  }

  public void spreadButtons(float x) {
    if (!initialized) init();
    // Both buttons keep their current x and move to y 300.
    yesButton.transform.setXY(yesButton.transform.getX(),300);
    noButton.transform.setXY(noButton.transform.getX(),300);
  }

  @Override
  public void onAccept() {
    Flare yesFlare = (Flare)yesButton.getComponent("CButton");
    Flare noFlare = (Flare)noButton.getComponent("CButton");
    yesFlare.disable();
    noFlare.disable();
  }

  private void confirmYes() {
    onAccept();
    if (fadeOnClose) tint.fadeTo(1,1,1,0);
    // The yes action is dispatched even when fadeOnClose leaves the dialog visible.
    if (yesAction != null) Event.dispatch(yesAction);
  }

  private void confirmNo() {
    onAccept();
    tint.fadeTo(1,1,1,0);
    if (noAction != null) Event.dispatch(noAction);
  }

  @Override
  public void onEvent(Event a) {
    // Enter and Escape are yes and no, respectively
    if (a.type == EventType.KEYBOARD) {
      if (a.message.equals("enter_up")) {
        // Keyboard choices play the on or off sound directly before confirming.
        Sound.play(Sound.load("on",Assets.get("snd/sfx/on")));
        confirmYes();
        a.stop();
      }
      else if (a.message.equals("escape_up")) {
        Sound.play(Sound.load("off",Assets.get("snd/sfx/off")));
        confirmNo();
        a.stop();
      }
    }

    // Follow button actions
    if (a.type == EventType.GUI) {
      if ((a.source == yesButton) && (a.message.equals("press"))) {
        confirmYes();
        a.stop();
      }
      else if ((a.source == noButton) && (a.message.equals("press"))) {
        confirmNo();
        a.stop();
      }
    }
    // Dialog.onEvent still receives every event after stop.
    super.onEvent(a);
  }

  public static DialogYesNo load(String id) {
    final String TEXT_TYPE = "<DialogYesNo>";
    DialogYesNo dialog = null;
    DataReader d = new DataReader(id);
    // A wrong type only posts data_cast_fail; base entries then go to Dialog.deserialize and
    // deserialize_action entries to deserializeAction.
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogYesNo("obj");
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

  private static DialogYesNo parseInto(String id, DialogYesNo dialog) {
    final String TEXT_TYPE = "<DialogYesNo>";
    DataReader d = new DataReader(id);
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogYesNo("obj");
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
    return copyInto(new DialogYesNo(name));
  }

  @Override
  public Copyable copyInto(Copyable copy) {
    // The new dialog reloads its layout in the constructor, and its buttons and buttonOffset are
    // set again by its own init and setters.
    if (copy == null) copy = new DialogYesNo(new String(name));
    DialogYesNo that = (DialogYesNo)copy;
    super.copyInto(copy);
    return that;
  }

  private static Dialog loadGeneric(String id) {
    return DialogYesNo.load(id);
  }
}
