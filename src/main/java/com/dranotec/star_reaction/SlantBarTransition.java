package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;
import com.dranotec.core.Scene;
import com.dranotec.core.SceneTransition;

import java.util.ArrayList;

/**
 * Covers a scene change with 25 slanted bars that start one after another, darkening over the old
 * scene, then, after the swap, restoring in the same order.
 */
public final class SlantBarTransition extends SceneTransition {
   private ArrayList bars;

   private int barIndex;

   private float progressThreshold;

   private float barInset;

   private boolean expanding;

   /** The level's title card, shown over the bars from the swap on; may be null. */
   private TitleCard card;

   /**
    * barWidth becomes the rate each bar's color channels change by; percent is the red level a
    * bar must pass before the next bar starts.
    */
   private SlantBarTransition(Scene from, Scene to, float barWidth, 
                             float percent) {
      super(from, to);

      barInset = barWidth;
      progressThreshold = percent;
      expanding = true;
      barIndex = 0;
      bars = new ArrayList();

      // create the slant bars
      for (int i = 0; i < 25; ++i) {
         Entity bar = Entity.create("slant_bar" + i);

         bar.graphic.setImage(Assets.get("gfx/ui/slant_bar2"));
         // Bars sit 120 apart, from -1440 (i = 0) to 1440 (i = 24).
         bar.position.set(-1440 + i*120, 0);

         // A negative speed makes the channels fall; the rate is kept in barInset so it can be
         // reversed after the swap.
         bar.color.redSpeed = bar.color.greenSpeed = bar.color.blueSpeed = -barWidth;

         bar.hidden = true;
         bar.active = false;

         add(bar);
         
         bars.add(bar);
      }

      // start first bar
      ((Entity)bars.get(0)).active = true;
      ((Entity)bars.get(0)).hidden = false;
   }

   /**
    * As above, with a title card (may be null) that is hidden until the scenes are swapped and
    * then shown over the bars until the transition ends.
    */
   public SlantBarTransition(Scene from, Scene to, float barWidth, float percent, TitleCard card) {
      this(from, to, barWidth, percent);
      this.card = card;
      if (card != null) {
         card.hidden = true;
         add(card);
      }
   }

   @Override
   public final void act(float delta) {
      super.act(delta);

      if (expanding) {
         // toggle bars if needed
         if (barIndex < bars.size() &&
             ((Entity)bars.get(barIndex)).color.red <= progressThreshold) {
            // The next bar starts while the current one is still fading, so bars overlap.
            ++barIndex;

            if (barIndex < bars.size()) {
               ((Entity)bars.get(barIndex)).hidden = false;
               ((Entity)bars.get(barIndex)).active = true;
            }
         }

         // swap scenes once the last bar is done
         if (((Entity)bars.get(bars.size()-1)).color.red <= 0) {
            switchScenes();
            if (card != null) {
               card.hidden = false;
            }
            expanding = false;
            // The second pass restarts at bar 0 with a positive speed.
            barIndex = 0;

            ((Entity)bars.get(0)).color.redSpeed =
               ((Entity)bars.get(0)).color.greenSpeed =
               ((Entity)bars.get(0)).color.blueSpeed = barInset;
         }
      }
      else {
         // toggle bars if needed
         if (barIndex < bars.size() && 
             ((Entity)bars.get(barIndex)).color.red >= 1.0f - progressThreshold) {
            ((Entity)bars.get(barIndex)).hidden = true;

            // On the way back, a bar is hidden once its red level reaches 1 - progressThreshold.
            ++barIndex;

            if (barIndex < bars.size()) {
               ((Entity)bars.get(barIndex)).active = true;

               ((Entity)bars.get(barIndex)).color.redSpeed =
                  ((Entity)bars.get(barIndex)).color.greenSpeed =
                  ((Entity)bars.get(barIndex)).color.blueSpeed = barInset;
            }
         }

         // finish when the last bar is done
         if (((Entity)bars.get(bars.size()-1)).color.red >= 1.0f) {
            finish();
         }
      }
   }
}
