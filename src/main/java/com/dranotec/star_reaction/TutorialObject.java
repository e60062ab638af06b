/*
 * Shows a scripted tutorial hint on the board: two text lines on backgrounds, a targeter graphic
 * and an optional continue button. The constructor takes the text and graphic parts from a
 * single-cell free Targeter. parseDirective reads a directive string to choose HUD anchoring,
 * targeter shape, alignment, the two texts, and either a continue button or a movement limit;
 * update and begin then act on those choices. update lays the parts out, and begin shows the hint,
 * limits the piece underneath and puts the board and special bar into tutorial mode. A press of
 * the continue button goes to the board as "process_tutorial", and reset leaves tutorial mode and
 * removes the object from the world list.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Platform;
import com.dranotec.core.Storage;
import com.dranotec.core.TextElement;
import com.dranotec.core.TweenValue;
import com.dranotec.core.util.Tokenizer;

import java.util.Iterator;

public final class TutorialObject extends BoardObject {
   private Entity bottomBackground, topBackground;
   private TextElement bottomText, topText;
   private StateButton continueButton;
   /**
    * Width of the top text's background graphic, taken in the constructor; parseDirective shrinks
    * both texts until they fit 50 units inside it.
    */
   private float textMaxWidth;
   private String alignment;

   private int pendingStep;
   /**
    * HUD anchors read in update. MOVES can combine with one other keyword, while MEDAL through
    * SPECIALBAR exclude each other and the shape and alignment keywords.
    */
   private boolean showMoves, showMedal, showCount, showTimeMeter, showPanicMeter, showSpecialBar;
   /**
    * Shape from SQUARE3, CROSS or COLUMN; null keeps the single-cell parts from the constructor.
    */
   private TargetShape targeterShape;
   /**
    * Position from ABSOLUTEPOS; -9999 in absoluteX means none was given, which is what begin
    * tests.
    */
   private float absoluteX, absoluteY;
   /**
    * Direction in which begin lets the piece under the hint be dragged: left, right, up, down or
    * none; empty sets no limit.
    */
   private String movementLimit;

   /**
    * Button labels, used in turn for each continue button made.
    */
   private static String replyPhrases[] = {
      "Okay!", "Got it!", "Right-o!",
      "Yeah!", "Roger!", "Yep!",
      "Gotcha!", "Okie dokie!",
      "Sure thing!", "Absolutely!",
      "Right!"
   };
   /**
    * Shared by every tutorial object, so the labels keep cycling from one hint to the next;
    * parseDirective wraps it to 0 after the last of the 11 phrases.
    */
   private static int replyIndex = 0;

   /**
    * Lays the hint out from what parseDirective set, adding offsets to the parts' current
    * positions rather than setting them, so HUD, special-bar and alignment shifts add up. For
    * example, MOVES with ALIGNLEFT moves the texts by +550 and then -470 in x, 80 in all. It ends
    * by registering for GUI events, which onEvent needs in order to see the continue button's
    * press.
    */
   @Override
   public void update() {
      if (disposed) return;
      super.update();

      // pull the continue button up when the bottom text is hidden
      if (bottomText.hidden && continueButton != null) {
         continueButton.position.add(0, -80);
      }

      // attached to a HUD element?
      if (showMoves || showMedal || showCount || showTimeMeter || showPanicMeter) {
         // The outer test names exactly the flags the inner branches handle, so pos is set on
         // every path that reaches pos[0]; showSpecialBar is handled separately below.
         float pos[] = null;

         if (showMoves || showMedal || showCount) {
            pos = ParboxPanel.getInstance().getChild("give_up_btn").position.getAbsolute();
         }
         else if (showTimeMeter) {
            pos = ParboxPanel.getInstance().timeMeter.position.getAbsolute();
         }
         else if (showPanicMeter) {
            pos = ParboxPanel.getInstance().panicMeter.position.getAbsolute();
         }

         // swap out targeter graphic
         removeChild("targeter_graphic");

         // The long targeter graphic replaces the previous one and gets the same 0.25, 1, 1 tint
         // as the other targeter parts.
         Entity targeterGraphic = Entity.create("targeter_graphic");

         targeterGraphic.graphic.setImage(Assets.get("gfx/ui/long_targeter"));
         targeterGraphic.color.set(0.25f, 1.0f, 1.0f, 1.0f);

         addChild(targeterGraphic);

         // format it all
         float xPos = pos[0], yPos = pos[1];

         // y is reduced by 325 for MOVES and 245 for MEDAL, while COUNT and the meters keep the
         // anchor's height. An anchor at y 600 with MOVES puts the hint at y 275.
         if (showMoves) {
            yPos -= 325;
         }
         else if (showMedal) {
            yPos -= 245;
         }

         position.set(xPos, yPos);

         // The texts sit 550 along x from the anchor, with the top pair 70 in +y and the bottom
         // pair and button 70 in -y.
         topBackground.position.add(550, 70);
         topText.position.add(550, 70);

         bottomBackground.position.add(550, -70);
         bottomText.position.add(550, -70);

         if (continueButton != null) continueButton.position.add(550, -70);
      }

      // Are we attached to the special bar?
      if (showSpecialBar) {
         // Anchors to the special-bar button of this object's row, 15 further along x, and moves
         // the parts 470 back in x.
         float pos[] = SpecialBar.getInstance().getButtonPosition(row);

         position.set(pos[0] + 15, pos[1]);

         topBackground.position.add(-470, 70);
         topText.position.add(-470, 70);

         bottomBackground.position.add(-470, -70);
         bottomText.position.add(-470, -70);

         // On row 0 with a continue button, the texts and button move a further 110 in -y.
         if (row == 0 && continueButton != null) {
            topBackground.position.add(0, -110);
            topText.position.add(0, -110);

            bottomBackground.position.add(0, -110);
            bottomText.position.add(0, -110);
         }

         if (continueButton != null) {
            continueButton.position.add(-470, -70);

            if (row == 0) {
               continueButton.position.add(0, -110);
            }
         }
      }

      // Put the text on the left side?
      if (alignment.equals("left")) {
         // Alignment shifts add to any HUD or special-bar shift above; the default "center"
         // matches no branch and leaves the parts where they are.
         topBackground.position.add(-470, 70);
         topText.position.add(-470, 70);

         bottomBackground.position.add(-470, -70);
         bottomText.position.add(-470, -70);

         if (continueButton != null) {
            continueButton.position.add(-470, -70);
         }
      }
      // Put the text on the right side?
      else if (alignment.equals("right")) {
         topBackground.position.add(470, 70);
         topText.position.add(470, 70);

         bottomBackground.position.add(470, -70);
         bottomText.position.add(470, -70);

         if (continueButton != null) {
            continueButton.position.add(470, -70);
         }
      }
      // Put the text on the top?
      else if (alignment.equals("top")) {
         // With a button the offset is 300, so the top pair moves by 70 - 300 = -230 and the
         // bottom pair and button by -370; without a button the moves are -130 and -270.
         float yOffset = 200;

         if (continueButton != null) yOffset += 100;

         topBackground.position.add(0, 70 - yOffset);
         topText.position.add(0, 70 - yOffset);

         bottomBackground.position.add(0, -70 - yOffset);
         bottomText.position.add(0, -70 - yOffset);

         if (continueButton != null) continueButton.position.add(0, -70 - yOffset);
      }
      // Put the text on the bottom?
      else if (alignment.equals("bottom")) {
         topBackground.position.add(0, 270);
         topText.position.add(0, 270);

         bottomBackground.position.add(0, 130);
         bottomText.position.add(0, 130);

         if (continueButton != null) continueButton.position.add(0, 130);
      }

      // Update targeter type, if needed
      if (targeterShape != null) {
         // A fresh Targeter of the parsed shape supplies the layout. The texts and backgrounds
         // only take the positions of its matching parts, since the constructor's entities stay in
         // use, and its other parts are tinted and adopted as children.
         removeChild("targeter_graphic");

         com.dranotec.star_reaction.Targeter targeter =
            new com.dranotec.star_reaction.Targeter(targeterShape, TargetMode.FREE);

         for (Iterator it = targeter.getChildren().iterator(); it.hasNext(); ) {
            Entity entity = (Entity)it.next();
            entity.managed = false;

            targeter.detach(entity);

            if (entity.name.equals("directions_text")) {
               topText.position.set(entity.position.getX(), entity.position.getY());
            }
            else if (entity.name.equals("movement_text")) {
               bottomText.position.set(entity.position.getX(), entity.position.getY());
            }
            else if (entity.name.equals("movement_text_bg")) {
               bottomBackground.position.set(entity.position.getX(), entity.position.getY());
            }
            else if (entity.name.equals("directions_text_bg")) {
               topBackground.position.set(entity.position.getX(), entity.position.getY());
            }
            else {
               entity.color.set(0.25f, 1.0f, 1.0f, 1.0f);
               addChild(entity);
            }
         }

         // place the continue button below the bottom text
         if (continueButton != null) {
            // This is set, not added, so it overrides every shift above: x becomes 0 and y is 120
            // past the bottom background's y.
            continueButton.position.set(0, bottomBackground.position.getY() + 80 + 40);
         }
      }

      // hide other children
      for (Iterator it = getChildren().iterator(); it.hasNext(); ) {
         Entity child = (Entity)it.next();

         // Only active is cleared, and hidden flags are left as set; StateButton children, such as
         // the continue button, and the targeter graphic stay active.
         if (child instanceof StateButton || child.name.equals("targeter_graphic")) continue;

         child.active = false;
      }

      Event.register(this, EventType.GUI);
   }

   public void parseDirective(String directive) {
      // Read in the description
      directive = Storage.resolve(directive);
      // The substitutions run on the resolved text, so placeholders that come from Storage.resolve
      // are replaced too.
      directive = directive.replace("%COMMA%", ",");
      // The endless tutorial (GameplayScene) writes a space as %SP% and a line break as %BR%.
      directive = directive.replace("%SP%", " ").replace("%BR%", "\n");

      Tokenizer st =
         new Tokenizer(directive, "*/*");
      String currToken;

      // Check to see how much UI we need
      currToken = st.next();

      // Every keyword branch reads the next token, so when no keyword matches, the first token is
      // taken as the top text.
      if (currToken.equals("MOVES")) {
         showMoves = true;

         currToken = st.next();
      }

      if (currToken.equals("MEDAL")) {
         showMedal = true;

         currToken = st.next();
      }
      else if (currToken.equals("COUNT")) {
         this.showCount = true;

         currToken = st.next();
      }
      else if (currToken.equals("TIMEMETER")) {
         this.showTimeMeter = true;

         currToken = st.next();
      }
      else if (currToken.equals("PANICMETER")) {
         this.showPanicMeter = true;

         currToken = st.next();
      }
      else if (currToken.equals("SPECIALBAR")) {
         this.showSpecialBar = true;

         currToken = st.next();

         // NOUPDATE is read and skipped; it has no effect here.
         if (currToken.equals("NOUPDATE")) currToken = st.next();
      }
      else if (currToken.equals("ABSOLUTEPOS")) {
         // The two numbers follow the keyword as their own tokens, before the top text.
         absoluteX = st.nextFloat();
         absoluteY = st.nextFloat();

         currToken = st.next();
      }
      // Pick the targeter type
      else if (currToken.equals("SQUARE3")) {
         targeterShape = TargetShape.SQUARE3;

         currToken = st.next();
      }
      else if (currToken.equals("CROSS")) {
         targeterShape = TargetShape.CROSS;

         currToken = st.next();
      }
      else if (currToken.equals("COLUMN")) {
         targeterShape = TargetShape.COLUMN;

         currToken = st.next();
      }
      // Read in the alignment of the text
      else if (currToken.equals("ALIGNLEFT")) {
         alignment = "left";

         currToken = st.next();
      }
      else if (currToken.equals("ALIGNRIGHT")) {
         alignment = "right";

         currToken = st.next();
      }
      else if (currToken.equals("ALIGNTOP")) {
         alignment = "top";

         currToken = st.next();
      }
      else if (currToken.equals("ALIGNBOTTOM")) {
         alignment = "bottom";

         currToken = st.next();
      }

      // Set the top string
      if (Core.platform == Platform.ANDROID) {
         // Only the two texts get this wording change; button labels are left as they are.
         currToken = currToken.replace("click", "tap");
         currToken = currToken.replace("Click", "Tap");
      }
      topText.scale.set(0.45f, 0.45f);
      topText.setText(currToken);

      // Starts at scale 0.45 and shrinks in steps of 0.01 until the drawn width is at most
      // textMaxWidth - 50. A 1200-wide text against a 500-wide background needs 8 steps, to 0.37
      // (444 wide).
      while (topText.getTextWidth() * topText.scale.getScaleX() > textMaxWidth - 50) {
         topText.scale.add(-0.01f, -0.01f);
      }

      // A top text of exactly "x" hides the text and its background; the bottom text follows the
      // same rule.
      if (currToken.equals("x")) {
         topText.hidden = true;
         topBackground.hidden = true;
      }

      // Set the bottom string
      String bottomToken = st.next();

      if (Core.platform == Platform.ANDROID) {
         bottomToken = bottomToken.replace("click", "tap");
         bottomToken = bottomToken.replace("Click", "Tap");
      }
      bottomText.scale.set(0.45f, 0.45f);
      bottomText.setText(bottomToken);

      while (bottomText.getTextWidth() * bottomText.scale.getScaleX() > textMaxWidth - 50) {
         bottomText.scale.add(-0.01f, -0.01f);
      }

      if (bottomToken.equals("x")) {
         bottomText.hidden = true;
         bottomBackground.hidden = true;
      }

      // Check to see if we need a continue button
      if (st.next().equals("True")) {
         // Create a button
         continueButton = new StateButton("continue_btn");
         continueButton.load(Assets.get("dat/button"));

         // Set up the button style and add it
         ButtonStyle style =
            new ButtonStyle("default", (Color)(Palette.tealAccent.copy()),
                            replyPhrases[replyIndex++],"snd/sfx/on","snd/sfx/off");

         // These top texts are matched after the Android change, and they replace the cycling
         // label with a fixed one on a red button; the index still advances.
         if (currToken.equals("You have to make\nyour moves count!") ||
             currToken.equals("You have to be careful\nwith your time!")) {
            style.label = "No time\nfor that!";
            style.color.set(0.75f, 0.2f, 0.2f, 1.0f);
         }
         else if (currToken.equals("...and Freeze,")) {
            style.label = "Enough\nalready!";
            style.color.set(0.75f, 0.2f, 0.2f, 1.0f);
         }
         else if (currToken.equals("Huh?\nWhat do you mean,")) {
            style.label = "...";
            style.color.set(0.75f, 0.2f, 0.2f, 1.0f);
         }

         continueButton.addState(style);

         // Send it
         continueButton.position.setPosition(0, 225, 1);
         
         addChild(continueButton);

         // Checked after the post-increment, so the index is 0 to 10 whenever a label is read.
         if (replyIndex >= replyPhrases.length) replyIndex = 0;
      }
      else if (st.hasNext()) {
         // A token after a flag other than "True" is the movement limit; begin acts only on left,
         // right, up, down and none.
         movementLimit = st.next();
      }
   }

   /**
    * Builds the hint hidden and inactive from the parts of a single-cell free Targeter, keeping
    * its texts under the names top_text and bottom_text; nothing shows until begin.
    */
   public TutorialObject() {
      super("tutorial_object");
      active = false;
      // Not drawn until begin() brings it in.
      hidden = true;
      
      type = PieceType.TUTORIAL;
      state = FallState.EFFECT;

      topText = bottomText = null;
      continueButton = null;
      alignment = "center";

      // get first free targeter parts
      TargetShape shape = TargetShape.SINGLE;

      com.dranotec.star_reaction.Targeter targeter =
         new com.dranotec.star_reaction.Targeter(shape, TargetMode.FREE);

      for (Iterator it = targeter.getChildren().iterator(); it.hasNext(); ) {
         Entity entity = (Entity)it.next();
         // Each part is unmanaged and detached from the temporary Targeter before it is added here
         // as a child.
         entity.managed = false;

         targeter.detach(entity);

         if (entity.name.equals("directions_text")) {
            topText = (TextElement)entity;
            entity.name = "top_text";
         }
         else if (entity.name.equals("movement_text")) {
            bottomText = (TextElement)entity;
            entity.name = "bottom_text";
         }
         else if (entity.name.equals("movement_text_bg")) {
            bottomBackground = entity;
         }
         else if (entity.name.equals("directions_text_bg")) {
            topBackground = entity;
            // This background's width bounds both texts in parseDirective.
            textMaxWidth = entity.graphic.getWidth();
         }
         else {
            entity.color.set(0.25f, 1.0f, 1.0f, 1.0f);
         }

         addChild(entity);
      }

      // default other children to off
      showMoves = showMedal = showCount = showTimeMeter = showPanicMeter = showSpecialBar = false;
      targeterShape = null;

      movementLimit = "";
      // -9999 is the marker for no absolute position, which begin tests.
      absoluteY = absoluteX = -9999;
   }

   /**
    * The entry animation, positioning and piece setup sit inside the hidden test, so they run on
    * the first call only; later calls redo only the board and special-bar state below.
    */
   public void begin() {
      active = true;

      if (hidden) {
         hidden = false;
         
         // Move tutorial sprite in
         scale.tweenTo(0,0,0,Easing.CONSTANT);
         // Snaps the scale to 0 at once, then springs it to full size over 0.6 with an elastic
         // ease.
         scale.tweenTo(1,1,0.6f,Easing.ELASTICOUT);

         if (absoluteX != -9999) position.setPosition(absoluteX, absoluteY, 9999);
         // The world list is put in depth order only as entities are added, so it is sorted again
         // to draw the hint above the opened bomb.
         if (absoluteX != -9999) Core.currentEntities.sort();

         if (position.getX() == -650) {
            getChild("targeter_graphic").position.add(-50,0);
         }

         // Piece under the tutorial
         BoardObject p = Board.getInstance().getTile(column,row);

         // The ranges clamp the piece's position: for "left", x may run from -9999 to its current
         // x while y is pinned, so it can only be dragged one way. Each direction also sets
         // no_defuse, while none pins both axes and clears it. Any other value only adds
         // has_tutorial_limits.
         if (movementLimit.length() > 0 && p != null) {
            p.addFlag("has_tutorial_limits");

            if (movementLimit.equals("left")) {
               p.addFlag("no_defuse");
               p.position.xRange = Curve.between(-9999, p.position.getX());
               p.position.yRange = Curve.between(p.position.getY(),p.position.getY());
            }
            else if (movementLimit.equals("right")) {
               p.addFlag("no_defuse");
               p.position.xRange = Curve.between(p.position.getX(), 9999);
               p.position.yRange = Curve.between(p.position.getY(),p.position.getY());
            }
            else if (movementLimit.equals("up")) {
               p.addFlag("no_defuse");
               p.position.xRange = Curve.between(p.position.getX(), p.position.getX());
               p.position.yRange = Curve.between(-9999, p.position.getY());
            }
            else if (movementLimit.equals("down")) {
               p.addFlag("no_defuse");
               p.position.xRange = Curve.between(p.position.getX(), p.position.getX());
               p.position.yRange = Curve.between(p.position.getY(), 9999);
            }
            else if (movementLimit.equals("none")) {
               p.removeFlag("no_defuse");
               p.position.xRange = Curve.between(p.position.getX(), p.position.getX());
               p.position.yRange = Curve.between(p.position.getY(),p.position.getY());
            }
         }
         // A bomb in play is stopped while a continue button must be pressed, and started when the
         // hint waits for a move instead.
         if (p instanceof Bomb && ((Bomb)p).isInPlay()) {
            if (continueButton != null) {
               p.onEvent(new Event(null,EventType.GAME,"stop"));
            }
            else {
               p.onEvent(new Event(null,EventType.GAME,"start"));

               // In endless mode the bomb_life tween of the bomb at tile (2, 4) starts running,
               // this object runs a color tween and the HUD buttons are refreshed.
               if (GameState.mode == GameMode.ENDLESS) {
                  ((TweenValue)((Bomb)Board.getInstance().getTile(2,4)).getComponent("bomb_life")).running = true;
                  color.tweenTo(1,1,1,0,8,Easing.EASEIN);
                  ParboxPanel.getInstance().updateButtons();
               }
            }
         }
      }

      // Mark the tutorial as pending on the board
      Board.getInstance().pendingTutorial = true;
      // Animations pause for every hint and restart when the hint waits on a button or the special
      // bar; otherwise the board hides effects other than those of the tile under the hint.
      Board.getInstance().pauseAnimations();
      if (continueButton != null || showSpecialBar) {
         Board.getInstance().startAnimations();
      }
      else {
         Board.getInstance().hideOtherEffects(Board.getInstance().getTile(column,row));
      }

      // The bar is locked either way. Only a special-bar hint with no button then enables its
      // row's button, and every other hint disables the buttons.
      if (showSpecialBar && continueButton == null) {
         SpecialBar.getInstance().locked = true;
         SpecialBar.getInstance().enableButton(row);
      }
      else {
         SpecialBar.getInstance().locked = true;
         SpecialBar.getInstance().disableButtons();
      }
   }

   /**
    * Tells whether the hint has been laid out and begun, so that the tutorial may be finished.
    */
   public boolean isDone() {
      return finished && active;
   }

   @Override
   public void reset() {
      // Undoes begin's pending flag and bar lock, and drops the hint from the world list.
      Board.getInstance().pendingTutorial = false;
      SpecialBar.getInstance().locked = false;

      Core.currentEntities.remove(this);
   }

   @Override
   public void onEvent(Event e) {
      // Process tutorial on button pressed
      if (e.type == EventType.GUI && continueButton != null &&
          e.source == continueButton && e.message.equals("press")) {
         // The board carries out the step, and stopping the event keeps it from reaching the base
         // handler.
         Board.getInstance().onEvent(new Event(null,EventType.GAME,"process_tutorial"));
         e.stop();
      }

      // Events already stopped, here or by an earlier handler, go no further.
      if (e.isStopped()) return;

      super.onEvent(e);
   }
}
