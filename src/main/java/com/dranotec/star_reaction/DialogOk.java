/*
 * Message dialog with a single Ok button and an optional Event to fire when it is dismissed. init,
 * guarded by the initialized flag, finds ok_btn in the dat/dialog_ok layout and styles it;
 * layoutText and setButtonY position the text and button afterwards. Enter, Escape or pressing Ok
 * call dismiss, which disables the button, fades the dialog unless fadeOnClose is false, and
 * dispatches the stored action.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Copyable;
import com.dranotec.core.DataReader;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;

public final class DialogOk extends Dialog {
  /**
   * When false, dismiss leaves the tint as it is, so the dialog stays on screen with its button
   * disabled.
   */
  public boolean fadeOnClose;
  private StateButton okButton;
  /**
   * Event dispatched on dismiss; when null, dismissing only closes the dialog.
   */
  private Event action;

  public DialogOk(String id_) {
    super(id_);
    action = null;
    fadeOnClose = true;

    loadLayout(Assets.get("dat/dialog_ok"));
  }

  @Override
  public void init() {
    if (initialized) return;
    super.init();

    // Set up button and label
    okButton = (StateButton)find("ok_btn");
    ButtonStyle okButtonStyle = new ButtonStyle("default",(Color)Palette.tealAccent.copy(),"Ok","snd/sfx/on","snd/sfx/off");
    okButton.addState(okButtonStyle);
  }

  public void setAction(Event a) {
    action = a;
  }

  public void layoutText(float x, float y) {
    Entity text = find("text");
    // Sets the absolute position of the layout's text child; no offset is added.
    text.transform.setXY(x,y);
  }

  public void setButtonY(float by, float y) {
    // Callers place the button right after adding the dialog, before its first frame, so init
    // (which finds okButton) runs here if it has not run yet.
    if (!initialized) init();
    // x is always reset to 0; y comes from the second argument.
    okButton.transform.setXY(0,y);
  }

  @Override
  public void onAccept() {
    Flare okFlare = (Flare)okButton.getComponent("CButton");
    // Only the button's component is disabled; the keyboard path in onEvent still reaches dismiss.
    okFlare.disable();
  }

  private void dismiss() {
    onAccept();
    if (fadeOnClose) tint.fadeTo(1,1,1,0);
    // The action is dispatched whether or not the dialog fades.
    if (action != null) Event.dispatch(action);
  }

  @Override
  public void onEvent(Event a) {
    // Escape/Enter to dismiss
    if (a.type == EventType.KEYBOARD) {
      // Enter and Escape both act as Ok.
      // On release (as in DialogYesNo), so the key's release does not reach what comes next.
      if ((a.message.equals("enter_up")) || (a.message.equals("escape_up"))) {
        dismiss();
        a.stop();
      }
    }

    // Pressing ok dismisses
    if (a.type == EventType.GUI) {
      if ((a.source == okButton) && (a.message.equals("press"))) {
        dismiss();
        a.stop();
      }
    }
    // Every event, stopped or not, is passed on to Dialog.onEvent.
    super.onEvent(a);
  }

  public static DialogOk loadByName(String id) {
    final String TEXT_TYPE = "<DialogOk>";
    DialogOk dialog = null;
    DataReader d = new DataReader(id);
    // A wrong type only posts data_cast_fail; reading and building the dialog go on regardless.
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogOk("obj");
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

  private static DialogOk parseInto(String id, DialogOk dialog) {
    final String TEXT_TYPE = "<DialogOk>";
    DataReader d = new DataReader(id);
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogOk("obj");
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
    return copyInto(new DialogOk(name));
  }

  @Override
  public Copyable copyInto(Copyable copy) {
    if (copy == null) copy = new DialogOk(new String(name));
    DialogOk that = (DialogOk)copy;
    super.copyInto(copy);
    return that;
  }

  private static Dialog loadNamed(String id) {
    return DialogOk.loadByName(id);
  }
}
