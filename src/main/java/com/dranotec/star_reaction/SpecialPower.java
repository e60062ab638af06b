/*
 * Base for every special power: subclasses supply metadata, initialize and applyEffect. init runs
 * them in that order, registers for GAME events and freezes the ParboxPanel. use spends a shot: on
 * the first endless-mode use it records that in save data and queues a support dialog. It then
 * queues a USE_POWER move carrying the power id, stores the target coordinates and locks the
 * targeter. cancel either re-arms targeting while shots remain or calls exhaust, which unfreezes
 * the panel, resets the bar and barrel, counts a move and removes the power. The static helpers
 * build a fresh power from a string id to read its data.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.star_reaction.special.AcidBurstPower;
import com.dranotec.star_reaction.special.AcidSplatterPower;
import com.dranotec.star_reaction.special.BlackHole;
import com.dranotec.star_reaction.special.BluePower;
import com.dranotec.star_reaction.special.ChainLightning;
import com.dranotec.star_reaction.special.ChemicalReaction;
import com.dranotec.star_reaction.special.Desaturate;
import com.dranotec.star_reaction.special.DesaturationRay;
import com.dranotec.star_reaction.special.DuplitronPower;
import com.dranotec.star_reaction.special.ElectroAcidSkill;
import com.dranotec.star_reaction.special.EruptionPower;
import com.dranotec.star_reaction.special.FlareWeapon;
import com.dranotec.star_reaction.special.FractureBeam;
import com.dranotec.star_reaction.special.FreezeBeam;
import com.dranotec.star_reaction.special.GatlingBarrage;
import com.dranotec.star_reaction.special.GatlingGun;
import com.dranotec.star_reaction.special.Geyser;
import com.dranotec.star_reaction.special.HeatRayPower;
import com.dranotec.star_reaction.special.IceBurstPower;
import com.dranotec.star_reaction.special.LaserBeamSkill;
import com.dranotec.star_reaction.special.LightningColumnSpell;
import com.dranotec.star_reaction.powers.LightningStrike;
import com.dranotec.star_reaction.special.LightningSwapPower;
import com.dranotec.star_reaction.special.MagmaBurst;
import com.dranotec.star_reaction.special.PolarVortex;
import com.dranotec.star_reaction.powers.SolarBeam;
import com.dranotec.star_reaction.special.SupportUsPower;
import com.dranotec.star_reaction.special.VaporizerPower;

public abstract class SpecialPower extends Entity {
   public int count;

   /**
    * Starts at 1; use decrements it, and cancel checks it to choose between re-arming and exhaust.
    */
   public int shotsLeft = 1;

   /**
    * May be null; init, use and cancel each check it before touching it.
    */
   protected Targeter target;
   protected int targetX = 0;
   protected int targetY = 0;
   /**
    * Set true by use and false at the start of cancel; isActive reports it.
    */
   protected boolean active = false;
   
   public SpecialPower() {
      super("special_power");

      position.set(0f, 0f, 99f);
   }
   
   public final boolean isActive() {
      return active;
   }

   public abstract void initialize();
   
   @Override
   public final void init() {
      super.init();
      // Runs after the engine's init and before applyEffect, so subclass setup is in place when
      // the effect is applied.
      initialize();

      Event.register(this, EventType.GAME);

      // Both flags are set so the panel halts while the power is in progress; exhaust clears both
      // again.
      ParboxPanel.getInstance().stopped = true;
      ParboxPanel.getInstance().paused = true;

      applyEffect();

      if (target != null) {
         target.fitDirectionsText();
      }
   }

   public abstract void applyEffect();

   /**
    * Shows the targeter: it becomes a child of the power (cancel() removes it again).
    */
   public void addTargeter(Targeter t) {
      addChild(t);
   }

   // Other names used by callers.
   public void setTargeter(Targeter t) { addTargeter(t); }
   public void setTarget(Targeter t) { addTargeter(t); }
   public void startTargeting(Targeter t) { addTargeter(t); }
   public void attachTargeter(Targeter t) { addTargeter(t); }

   /**
    * Only drops the power from the entity list, without the panel, bar, barrel and move-count
    * reset that exhaust does.
    */
   public void unregister() {
      Core.currentEntities.remove(this);
   }

   public void use(int x, int y) {
      // the first special power used in endless mode is free; offer the shop afterwards
      if (!SaveMigration.allowSkip && GameState.mode == GameMode.ENDLESS || SaveMigration.isFreeVersion) {
         Entity2 saveData = Core.getSaveData();
         // A player who owns the endless power never sees the dialog; otherwise the flag must
         // still read "False".
         if (saveData.getString("used_endless_power").equals("False") && !SpecialBar.getInstance().hasEndlessPower) {
            // Written as "True" and saved at once, so the free-use dialog appears at most once.
            saveData.put("used_endless_power", (Object) "True");
            Core.requestSave();

            String message = "Hey there! Glad you're enjoying Star Reaction.\nNormally, you'd have to buy the ability to use\n"
                  + "special powers in Endless Mode, but we'll let you\n" + "use this one for FREE!\n \n"
                  + "We're indie game devs- please support us so we\n" + "can keep making awesome games!\n \n"
                  + "Want to visit the Star Shop now?";

            // The free version replaces the whole message but keeps the same yes action below.
            if (SaveMigration.isFreeVersion) {
               message = "Hey there! Glad you're enjoying the Star Reaction demo!\nNormally, you'd have to buy the full game to use\n"
                     + "special powers in Endless Mode, but we'll let you\n" + "use this one for FREE!\n \n"
                     + "We're indie game devs- please support us so we\n" + "can keep making awesome games!\n \n"
                     + "Want to visit our website now?";
            }

            DialogYesNo dialog = new DialogYesNo("dialog_support_us");
            dialog.setText(message);
            dialog.setButtonOffset(230f);
            dialog.setYesAction(new Event(null, EventType.GUI, "goto_shop"));
            // The dialog is only added to the entities; use does not wait for an answer and goes
            // on to fire the power.
            Core.currentEntities.add(dialog);
         }
      }

      // With the default of one shot, a second call after a successful use logs this error and
      // fires nothing.
      if (shotsLeft <= 0) {
         Log.log(LogLevel.MAJOR, "ERROR: Special power should be out of shots, but start was called!!");
         return;
      }

      Move powerEvent = new Move(ActionType.USE_POWER);
      // The board receives the power id before the shot is consumed.
      powerEvent.values.put("power_id", getPowerId());
      Board.getInstance().queueMove(powerEvent);
      
      shotsLeft--;
      targetX = x;
      targetY = y;
      active = true;

      if (target != null) {
         // Locks the targeter and stops its blinking while the shot is in flight; cancel undoes
         // both.
         target.locked = true;
         target.blinking = false;
      }
   }

   public void cancel() {
      active = false;
      // Shots remain: the targeter is removed, the effect reapplied and the targeter unlocked and
      // blinking again, all only when a targeter exists.
      if (shotsLeft > 0) {
         if (target != null) {
            removeChild(target);

            applyEffect();

            target.fitDirectionsText();
            target.locked = false;
            target.blinking = true;
         }
         // Outside endless mode the tutorial advances on every cancel that leaves shots, even
         // without a targeter.
         if (GameState.mode != GameMode.ENDLESS) {
            Board.getInstance().advanceTutorial();
         }
      } else {
         // No shots left: cancel turns into a full exhaust, which removes the power.
         exhaust();
      }
   }

   public void exhaust() {
      ParboxPanel.getInstance().stopped = false;
      ParboxPanel.getInstance().paused = false;
      SpecialBar.getInstance().reset();

      GunController gc = GunController.getInstance();
      gc.resetBarrel();

      // Using a power counts as one board move.
      Board.getInstance().moveCount++;

      // Removed last, after the panel, bar and barrel have been reset.
      Core.currentEntities.remove(this);
   }

   /**
    * The metadata slots: getName() is the display name, getPowerId() the power id ("red",
    * "red_orange", "endless_red", ...; use() sends it as "power_id"), getDescription() the
    * description text and getInstructions() the instructions the targeter shows.
    */
   public abstract String getName();
   public abstract String getPowerId();
   public abstract String getDescription();
   public abstract String getInstructions();
   /** True while the power can be used now; SpecialBar locks the Activate button otherwise. */
   public abstract boolean isUnlocked();
   /**
    * Star colors tied to this power, supplied by each subclass.
    */
   public abstract PieceType[] getStarColors();
   
   /**
    * Builds a whole new power just to read its name; an unknown id gives "".
    */
   public static String getNameById(String id) {
      SpecialPower p = createPower(id);
      if (p != null) {
         return p.getName();
      }
      return "";
   }
   
   /**
    * Prefixes only, with no check: "a.png" becomes "gfx/ui/special_icons/a.png".
    */
   public static String getIconPath(String iconPath) {
      return "gfx/ui/special_icons/" + iconPath;
   }

   public static String getDescriptionById(String id) {
      SpecialPower p = createPower(id);
      if (p != null) {
         return p.getDescription();
      }
      return "";
   }
   
   public static String getInstructionsById(String id) {
      SpecialPower p = createPower(id);
      if (p != null) {
         return p.getInstructions();
      }
      return "";
   }
   
   /**
    * An unknown id counts as locked and returns false.
    */
   public static boolean isUnlockedById(String id) {
      SpecialPower p = createPower(id);
      if (p != null) {
         return p.isUnlocked();
      }
      return false;
   }

   private static Entity lookupPower(String id) {
      return createPower(id);
   }
   
   /**
    * Six base colors choose their class by game mode; fifteen two-color ids and "support_us" map
    * to one class each. Pair ids follow the order red, orange, yellow, green, blue, violet, so
    * "orange_red" returns null like any unknown id. A null id throws, since equals is called on
    * it.
    */
   public static SpecialPower createPower(String id) {
      if (id.equals("red")) {
         // The mode is read at call time, so "red" gives FlareWeapon outside endless and
         // EruptionPower in endless.
         if (GameState.mode != GameMode.ENDLESS) {
            return new FlareWeapon();
         } else {
            return new EruptionPower();
         }
      } else if (id.equals("orange")) {
         if (GameState.mode != GameMode.ENDLESS) {
            return new LaserBeamSkill();
         } else {
            return new VaporizerPower();
         }
      } else if (id.equals("yellow")) {
         if (GameState.mode != GameMode.ENDLESS) {
            return new GatlingGun();
         } else {
            return new GatlingBarrage();
         }
      } else if (id.equals("green")) {
         if (GameState.mode != GameMode.ENDLESS) {
            return new Desaturate();
         } else {
            return new AcidSplatterPower();
         }
      } else if (id.equals("blue")) {
         if (GameState.mode != GameMode.ENDLESS) {
            return new BluePower();
         } else {
            return new PolarVortex();
         }
      } else if (id.equals("violet")) {
         if (GameState.mode != GameMode.ENDLESS) {
            return new LightningSwapPower();
         } else {
            return new LightningColumnSpell();
         }
      } else if (id.equals("red_orange")) {
         return new SolarBeam();
      } else if (id.equals("red_yellow")) {
         return new HeatRayPower();
      } else if (id.equals("red_green")) {
         return new MagmaBurst();
      } else if (id.equals("red_blue")) {
         return new Geyser();
      } else if (id.equals("red_violet")) {
         return new LightningStrike();
      } else if (id.equals("orange_yellow")) {
         return new FractureBeam();
      } else if (id.equals("orange_green")) {
         return new DesaturationRay();
      } else if (id.equals("orange_blue")) {
         return new FreezeBeam();
      } else if (id.equals("orange_violet")) {
         return new ChainLightning();
      } else if (id.equals("yellow_green")) {
         return new AcidBurstPower();
      } else if (id.equals("yellow_blue")) {
         return new IceBurstPower();
      } else if (id.equals("yellow_violet")) {
         return new DuplitronPower();
      } else if (id.equals("green_blue")) {
         return new ChemicalReaction();
      } else if (id.equals("green_violet")) {
         return new ElectroAcidSkill();
      } else if (id.equals("blue_violet")) {
         return new BlackHole();
      } else if (id.equals("support_us")) {
         return new SupportUsPower();
      }
      return null;
   }
}
