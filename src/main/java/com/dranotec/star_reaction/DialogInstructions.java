/*
 * Shows one page of instructions with an image, a title and a single button, and can link pages
 * into a chain that is shown one page at a time. The constructor builds the image and title and
 * loads the layout. init, guarded by the initialized flag, styles ok_btn and labels it Next or
 * Play! depending on whether a next page is set at that moment, so chain must be called before
 * init for the label to match. Enter, Escape or pressing the button all call advance, which either
 * ends the chain with a resume_title_card game event or hands over to the next page.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Entity2;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.Easing;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.TextElement;
import java.util.Iterator;

public final class DialogInstructions extends Dialog {
  /**
   * Page shown after this one; when it is null, advance ends the sequence instead of handing over.
   */
  private DialogInstructions next;
  private Entity titleImage;
  private TextElement title;
  private StateButton okButton;

  public DialogInstructions(String id_) {
    super(id_);

    titleImage = Entity.create("image");
    titleImage.transform.translate(0,20);
    addChild(titleImage);

    // Title text
    title = new TextElement("title_text", Assets.get("fnt/xolonium"));
    title.setText(" ");
   	title.pivot.setXY(0.5f, 0.5f);
    // Puts the title near the top edge: with a layer height of 600 and a title height of 40, y is
    // -300 + 20 + 5 = -275. The height is read once here, after the one-space text is set, and
    // setTitle does not move the title again.
    title.transform.setXY(0,-Core.mainLayer.getHeight()/2.f+title.getHeight()/2.f+5);
    addChild(title);

    loadLayout(Assets.get("dat/dialog_instructions"));

    next = null;
  }

  @Override
  public void init() {
    if (initialized) return;
    super.init();

    String label = "Play!";
    if (next != null) label = "Next";

    okButton = (StateButton)find("ok_btn");
    ButtonStyle button = new ButtonStyle("default",(Color)Palette.tealAccent.copy(),label,"snd/sfx/on","snd/sfx/off");
    okButton.addState(button);
  }

  @Override
  public void onAccept() {
    Flare okFlare = (Flare)okButton.getComponent("CButton");
    // Disables the button's CButton component so it cannot be pressed again while this page goes
    // away.
    okFlare.disable();
  }

  private void advance() {
    onAccept();
    if (next == null) {
      // Last page: fade the tint out and tell the game to resume its title card.
      tint.fadeTo(1,1,1,0);
      Event.dispatch(new Event(null, EventType.GAME,"resume_title_card"));
    }
    else {
      tint.tweenTo(1,1,1,0,0,Easing.CONSTANT);
      // This page removes itself once faded. The next page is added either to the current entity
      // list when modal, or under the same parent at 100 above this page's z.
      removeWhenFaded = true;
      if (modal) {
        Core.currentEntities.add(next);
        Core.currentEntities.flush();
      }
      else {
        next.transform.setXYZ(0,0,transform.getZ()+100);
        ((Entity)parent).addChild(next);

        // Flag the next dialog, its children and their components
        next.playIntro = true;
        // Only next, its direct children and their components are flagged; deeper descendants keep
        // their own playIntro value.
        for (Iterator<Entity> it = next.getChildren().iterator(); it.hasNext(); ) {
          Entity e = it.next();
          e.playIntro = true;
          for (Iterator<Entity2> it2 = e.getComponents().iterator(); it2.hasNext(); ) {
            Entity2 e2 = it2.next();
            e2.playIntro = true;
          }
        }
      }
    }
  }

  public void setImage(Assets a) {
    titleImage.sprite.setAsset(a);
  }

  public void setTitle(String titleText) {
    title.setText(titleText);
  }

  // Links this dialog to the given one and walks down its existing chain
  public void chain(DialogInstructions next_) {
    // Example: with this at z 0 and next_ already chained to B, the loop sets this.next to next_
    // at z 10, then B at z 20, marking each as nested, and stops at the first page whose next is
    // null.
    DialogInstructions I = this;
    while (true) {
      I.next      = next_;
      next_.nested = true;
      next_.transform.setXYZ(0,0,I.transform.getZ()+10);
      if (next_.next == null) break;
      I = next_;
      next_ = next_.next;
    }
  }

  private DialogInstructions getNext() {
    return next;
  }

  @Override
  public void onEvent(Event a) {
    if (a.type == EventType.KEYBOARD) {
      // Enter and Escape both advance on key release; stop is called, but super.onEvent still runs
      // for every event.
      if ((a.message.equals("enter_up")) || (a.message.equals("escape_up"))) {
        advance();
        a.stop();
      }
    }

    if (a.type == EventType.GUI) {
      if ((a.source == okButton) && (a.message.equals("press"))) {
        advance();
        a.stop();
      }
    }
    super.onEvent(a);
  }

  public static DialogInstructions loadNamed(String id) {
    final String TEXT_TYPE = "<DialogInstructions>";
    DialogInstructions dialog = null;
    DataReader d = new DataReader(id);
    // A type mismatch only posts a data_cast_fail error; the dialog is still built and read.
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogInstructions("obj");
    while(d.hasNext()) {
      String key = d.next();
      // Keys other than base and deserialize_action are skipped on their own, so the token after
      // them is read as the next key.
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

  private static DialogInstructions parseInto(String id, DialogInstructions dialog) {
    final String TEXT_TYPE = "<DialogInstructions>";
    DataReader d = new DataReader(id);
    if (!d.getType().equals(TEXT_TYPE)) {
      ErrorReport e = ErrorReport.fromKey("data_cast_fail");
      e.addDetail(d.getType()+" =/= "+TEXT_TYPE);
      Event.post(null, EventType.ERROR, "data_cast_fail", e);
    }
    dialog = new DialogInstructions("obj");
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
    return copyInto(new DialogInstructions(name));
  }

  @Override
  public Copyable copyInto(Copyable copy) {
    // The copy starts from its own constructor, so its next is null and a chain is not carried
    // over; only what super.copyInto handles comes across.
    if (copy == null) copy = new DialogInstructions(new String(name));
    DialogInstructions that = (DialogInstructions)copy;
    super.copyInto(copy);
    return that;
  }

  private static Dialog loadGeneric(String id) {
    return DialogInstructions.loadNamed(id);
  }
}
