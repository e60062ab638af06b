/*
 * Builds a full-screen message banner from child entities: a dimmed backdrop, a pattern scrolling
 * left, a translucent overlay, the text, two border strips and two flash rectangles. The borders
 * are placed just above and below the pattern. The flashes shrink from 1080 tall to the pattern's
 * height and fade out once the banner is activated. Activation also hides every current entity
 * with a lower z than the banner and, off Android, swaps the mouse cursor. Each update wraps the
 * pattern's x back so the scroll never runs off.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Flare;
import com.dranotec.core.Platform;
import com.dranotec.core.TextElement;

import java.util.ArrayList;

public class SpecialMessage extends Entity {
   /**
    * Moved left by its velocity; update keeps its x within one 72-unit tile of zero.
    */
   protected Entity pattern;
   protected Entity overlay;
   protected TextElement text;
   protected Entity flash1;
   protected Entity flash2;

   public SpecialMessage(String text) {
      super("special_message");
      
      Entity background = Entity.create("bg");
      background.texture.set(Assets.get("gfx/pixel"));
      background.color.set(0f, 0f, 0f, 0.75f);
      background.position.set(0f, 0f, -10f);
      background.size.set(1920f, 3240f);
      background.addComponent(Flare.getInstance());
      addChild(background);

      pattern = Entity.create("pattern");
      pattern.texture.set(Assets.get("gfx/ui/special_message_pattern"));
      // Scrolls at 100 units per second to the left; without the wrap in update the tile would
      // leave the screen.
      pattern.position.velocity.set(-100f, 0f);
      addChild(pattern);

      overlay = Entity.create("overlay");
      overlay.texture.set(Assets.get("gfx/ui/overlay_rainbow"));
      overlay.position.set(0f, 0f, 10f);
      overlay.color.alpha = 0.5f;
      addChild(overlay);

      this.text = new TextElement("text", Assets.get("fnt/xolonium"));
      this.text.position.set(0f, 0f, 15f);
      this.text.setText(text);
      addChild(this.text);
      
      Entity borderTop = Entity.create("border_top");
      borderTop.texture.set(Assets.get("gfx/ui/special_message_border"));
      // Offsets by half the pattern height plus half the border height, so the strip's edge meets
      // the pattern's top edge; a 100-high pattern and 8-high border give y = -54.
      borderTop.position.set(0f, -pattern.texture.getHeight() / 2 - borderTop.texture.getHeight() / 2);
      borderTop.size.set(1920f, 1f);
      addChild(borderTop);
      
      Entity borderBottom = Entity.create("border_bottom");
      borderBottom.texture.set(Assets.get("gfx/ui/special_message_border"));
      // Mirrors the top border with a positive offset so the strip sits against the pattern's
      // bottom edge.
      borderBottom.position.set(0f, pattern.texture.getHeight() / 2 + borderBottom.texture.getHeight() / 2);
      borderBottom.size.set(1920f, 1f);
      addChild(borderBottom);

      flash1 = Entity.create("effect1");
      flash1.position.set(0, 0, 99);
      flash1.texture.set(Assets.get("gfx/pixel"));
      // tweenTo in onActivate passes no duration, so this value sets how long the fade-out takes.
      flash1.color.tween.duration = 0.5f;
      flash1.size.set(1920f, 1080f);
      // Shrinks the flash from 1080 to the pattern's height; the 0.5 here matches the color tween
      // duration set above.
      flash1.size.moveTo(1920f, pattern.texture.getHeight(), 0, 0.5f, Easing.EASEOUT);
      addChild(flash1);

      flash2 = Entity.create("effect2");
      flash2.position.set(0, 0, 98);
      flash2.texture.set(Assets.get("gfx/pixel"));
      // Fades in 0.4 against flash1's 0.5 and sits one z step below it at 98, so it ends first
      // beneath the longer flash.
      flash2.color.tween.duration = 0.4f;
      flash2.size.set(1920f, 1080f);
      flash2.size.moveTo(1920f, pattern.texture.getHeight(), 0, 0.4f, Easing.EASEOUT);
      addChild(flash2);
      
      // onActivate hides everything with a lower z than this, so 9997 decides what stays visible.
      position.set(0f, 0f, 9997f);
   }

   @Override
   public void onActivate() {
      // A disposed banner does nothing on activation, so its children are not touched and nothing
      // gets hidden.
      if (disposed) {
         return;
      }

      // Keeps each flash's red, green and blue and tweens only alpha to 0, so the flashes fade out
      // rather than change color.
      flash1.color.tweenTo(flash1.color.red, flash1.color.green, flash1.color.blue, 0f);
      flash2.color.tweenTo(flash2.color.red, flash2.color.green, flash2.color.blue, 0f);

      // hide everything behind this message
      for (Entity e : (ArrayList<Entity>) Core.currentEntities.getEntities()) {
         // Only entities with z below 9997 are hidden; an entity at exactly 999999 is exempt,
         // though that value is already above 9997.
         if (e.position.getZ() < this.position.getZ() && e.position.getZ() != 999999f) {
            e.visible = false;
         }
      }

      // Android gets no cursor change; every other platform switches to the enabled cursor.
      if (Core.platform != Platform.ANDROID) {
         GameState.setMouseCursor(Assets.get("gfx/ui/cursor_enabled"));
      }
      
      // Called last, after the flashes have started fading and the entities behind have been
      // hidden.
      super.onActivate();
   }

   public final void setText(String text) {
      this.text.setText(text);
   }

   @Override
   public void update(float dt) {
      super.update(dt);

      // wrap the scrolling pattern back by one tile
      final float move = 72f;
      // A while loop rather than an if, so a long frame still lands in range: x = -150 becomes
      // -78, then -6, and stops.
      while (pattern.position.getX() < -1 * move) {
         pattern.position.translate(move, 0f);
      }
   }
}
