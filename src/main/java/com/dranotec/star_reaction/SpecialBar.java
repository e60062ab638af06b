/*
 * Builds and runs a side panel of six colored switches, each backed by an energy gauge. Game
 * events fill the gauges, a full gauge enables its switch, and pressing a switch turns that
 * color's power on or off. Slots run from 0 for violet to 5 for red, and that one index is shared
 * by the energy, activated and activationTimes arrays, by the gradient, level and highlight
 * children, and by the per-color activate and deactivate methods. Each change to the set of active
 * colors rebuilds a combined name that picks the icon, the text and the power shown in a sliding
 * dialog and later run by usePower. The game mode limits how many colors may be on at once, and a
 * preview flag skips the energy and board-stability checks.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.BoundingEntity;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Interpolator;
import com.dranotec.core.Platform;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.Sound;

/**
 * The switch fields map to slots as red 5, orange 4, yellow 3, green 2, blue 1 and violet 0.
 * getButtonPosition, enableButton, releaseOldest and refreshButtons all rely on this mapping.
 */
public final class SpecialBar extends Entity {

  private Entity greenButton;
  private Entity yellowButton;
  private Entity blueButton;
  /**
   * Holds the names of the active colors joined by underscores in red-to-violet order, or
   * "support_us" when showPowerDialog replaces it. It is empty when nothing is on. showPowerDialog
   * and usePower read it to pick the power.
   */
  private String activeName;
  /**
   * Set by addEnergy. onTick clears it and refreshes the switches only once the board reports it
   * is stable, so a switch cannot become pressable while the board is still unstable.
   */
  private boolean energyDirty;
  /**
   * Caches the Android owned-products check made in showPowerDialog. Once it is true, the check is
   * not made again.
   */
  public boolean hasEndlessPower;
  private Entity violetButton;
  /**
   * Fill level for each slot, from 0.0 to 1.0. A slot counts as full only at exactly 1.0f, and the
   * clamp in addEnergy produces that value whenever a sum overshoots.
   */
  private float[] energy;
  /**
   * Bars whose height addEnergy and resetEnergy keep matched to each gauge's fill height. They are
   * created inactive.
   */
  private Entity[] levels;
  private boolean pending;
  private Entity orangeButton;
  /**
   * True only inside reset, so that each deactivation hides the dialog instead of showing it again
   * for the powers still on.
   */
  private boolean finishing;
  /**
   * While true, the dialog's appear and disappear sounds are skipped and dialogVisible is left
   * unchanged. This lets several switches be turned off in one step while only the final show or
   * hide makes a sound.
   */
  private boolean silent;
  private PowerDialog powerDialog;
  /**
   * Records whether the dialog is currently out, so its appear and disappear sounds play once for
   * each change rather than on every refresh.
   */
  private boolean dialogVisible;
  private Entity gearLeft;
  private Entity gearRight;
  private Entity redButton;
  /**
   * The fill image for each slot. Its vertical scale equals the slot's energy.
   */
  private Entity[] gradients;
  /**
   * Holds the letters of the last twelve non-preview presses. It starts as twelve dashes, so the
   * easter-egg pattern can match only after at least twelve presses.
   */
  private String sequence;
  /**
   * The glow for each slot, shown only while that slot is full.
   */
  private Entity[] highlights;
  private static SpecialBar instance;
  /**
   * Preview mode. Presses skip the stability and full-energy checks, turning a color on fills its
   * gauge instead of showing the dialog, and onTick keeps the bar from dimming. The constructor
   * runs with this set to false.
   */
  public boolean preview;
  /**
   * Records which slots are currently switched on.
   */
  private boolean[] activated;
  /**
   * Holds Core.elapsedTime at each slot's latest activation. It starts at Float.MAX_VALUE and is
   * not cleared on deactivation, so releaseOldest compares only the entries whose activated flag
   * is set.
   */
  private float[] activationTimes;

  /**
   * Builds the bar lazily on first use. After dispose clears the field, the next call builds a
   * fresh bar with empty gauges.
   */
  public static SpecialBar getInstance() {
    if (instance == null) {
      instance = new SpecialBar();
    }
    return instance;
  }

  /**
   * When true, refreshButtons returns at once and leaves every switch as it is.
   */
  public boolean locked;

  /**
   * Builds the whole panel once: the body and overlay, two gears, six switches stacked 175 units
   * apart, and a gauge, level and glow for each slot. The refreshButtons call made before the
   * gauges are built disables every switch, because all energy starts at zero.
   */
  private SpecialBar() {
    super("SpecialBar");

    dimmable = true;
    // Listening for GAME events is what lets onEvent receive add_energy messages.
    Event.register(this, EventType.GAME);
    // The switches' presses reach the bar as GUI events.
    Event.register(this, EventType.GUI);

    locked = false;
    preview = false;

    // body
    sprite.setTexture(Assets.load("gfx/ui/special_bar/body"));

    // overlay
    Entity overlay = Entity.create("overlay");
    overlay.sprite.setTexture(Assets.load("gfx/ui/special_bar/body_overlay"));
    // A z of 3 places the overlay between the gauges at z 2 and the switches at z 4.
    overlay.position.set(0.0f, 0.0f, 3.0f);
    overlay.active = false;
    overlay.dimmable = true;
    addChild(overlay);

    // size
    setSize(sprite.getWidth(), sprite.getHeight());

    // body control
    addComponent(Flare.create());

    // gears
    gearLeft = Entity.create("gear1");
    gearLeft.sprite.setTexture(Assets.load("gfx/ui/gun/gun_gear"));
    gearLeft.color.set(0.0f, 0.0f, 0.0f, 1.0f);
    // The left gear's center is placed half the gear's height inside one edge of the body, then
    // shifted 5 more units. The right gear copies it and negates y, which mirrors it across the
    // bar's center.
    gearLeft.position.set(-5.0f, (-sprite.getHeight() / 2.0f) + (gearLeft.sprite.getHeight() / 2.0f) - 5.0f, -10.0f);
    addChild(gearLeft);

    // right gear
    gearRight = (Entity)gearLeft.copy();
    gearRight.position.set(gearRight.position.getX(), -gearRight.position.getY(), -10.0f);
    addChild(gearRight);

    // position
    position.set(0.0f, 0.0f, 50.0f);

    // data
    activated = new boolean[6];
    for (int i = 0; i < 6; i++) {
      activated[i] = false;
    }
    energy = new float[6];
    for (int i = 0; i < 6; i++) {
      energy[i] = 0.0f;
    }
    activationTimes = new float[6];
    for (int i = 0; i < 6; i++) {
      activationTimes[i] = Float.MAX_VALUE;
    }
    activeName = "";
    powerDialog = null;
    dialogVisible = false;
    silent = false;
    energyDirty = false;
    finishing = false;

    // red power button
    redButton = Entity.create("red_btn");
    redButton.sprite.setTexture(Assets.load("gfx/ui/special_bar/switch"));
    // Red sits lowest, at y -435. Each later switch adds 175, giving orange -260, yellow -85,
    // green 90, blue 265 and violet 440.
    redButton.position.set(34.0f, -435.0f, 4.0f);
    redButton.rotation.set(-(float)Math.PI / 2.0f);
    // control
    Flare flare = Flare.create();
    // Each switch gets its own Flare. The enable and disable calls later look it up by the name
    // "CButton" and cast it to Flare.
    redButton.addComponent(flare);
    // physical bounds
    BoundingEntity boxB = new BoundingEntity("button_bounding_box");
    // Each switch's bounds come from a 125 by 300 box shape that is created with active set to
    // false.
    Shape boxS = Shape.create(ShapeType.BOX);
    boxS.active = false;
    boxS.scale.set(125.0f, 300.0f);
    boxB.addShape(boxS);
    redButton.addComponent(boxB);
    // finish
    addChild(redButton);

    // orange power button
    orangeButton = Entity.create("orange_btn");
    orangeButton.sprite.setTexture(Assets.load("gfx/ui/special_bar/switch"));
    // Each switch is placed relative to the one before it, so moving red moves the whole column.
    orangeButton.position.set(redButton.position.getX(), redButton.position.getY() + 175.0f, 4.0f);
    orangeButton.rotation.set(-(float)Math.PI / 2.0f);
    // control
    flare = Flare.create();
    orangeButton.addComponent(flare);
    // physical bounds
    boxB = new BoundingEntity("button_bounding_box");
    boxS = Shape.create(ShapeType.BOX);
    boxS.active = false;
    boxS.scale.set(125.0f, 300.0f);
    boxB.addShape(boxS);
    orangeButton.addComponent(boxB);
    // finish
    addChild(orangeButton);

    // yellow power button
    yellowButton = Entity.create("yellow_btn");
    yellowButton.sprite.setTexture(Assets.load("gfx/ui/special_bar/switch"));
    yellowButton.position.set(redButton.position.getX(), orangeButton.position.getY() + 175.0f, 4.0f);
    yellowButton.rotation.set(-(float)Math.PI / 2.0f);
    // control
    flare = Flare.create();
    yellowButton.addComponent(flare);
    // physical bounds
    boxB = new BoundingEntity("button_bounding_box");
    boxS = Shape.create(ShapeType.BOX);
    boxS.active = false;
    boxS.scale.set(125.0f, 300.0f);
    boxB.addShape(boxS);
    yellowButton.addComponent(boxB);
    // finish
    addChild(yellowButton);

    // green power button
    greenButton = Entity.create("green_btn");
    greenButton.sprite.setTexture(Assets.load("gfx/ui/special_bar/switch"));
    greenButton.position.set(redButton.position.getX(), yellowButton.position.getY() + 175.0f, 4.0f);
    greenButton.rotation.set(-(float)Math.PI / 2.0f);
    // control
    flare = Flare.create();
    greenButton.addComponent(flare);
    // physical bounds
    boxB = new BoundingEntity("button_bounding_box");
    boxS = Shape.create(ShapeType.BOX);
    boxS.active = false;
    boxS.scale.set(125.0f, 300.0f);
    boxB.addShape(boxS);
    greenButton.addComponent(boxB);
    // finish
    addChild(greenButton);

    // blue power button
    blueButton = Entity.create("blue_btn");
    blueButton.sprite.setTexture(Assets.load("gfx/ui/special_bar/switch"));
    blueButton.position.set(redButton.position.getX(), greenButton.position.getY() + 175.0f, 4.0f);
    blueButton.rotation.set(-(float)Math.PI / 2.0f);
    // control
    flare = Flare.create();
    blueButton.addComponent(flare);
    // physical bounds
    boxB = new BoundingEntity("button_bounding_box");
    boxS = Shape.create(ShapeType.BOX);
    boxS.active = false;
    boxS.scale.set(125.0f, 300.0f);
    boxB.addShape(boxS);
    blueButton.addComponent(boxB);
    // finish
    addChild(blueButton);

    // violet power button
    violetButton = Entity.create("violet_btn");
    violetButton.sprite.setTexture(Assets.load("gfx/ui/special_bar/switch"));
    violetButton.position.set(redButton.position.getX(), blueButton.position.getY() + 175.0f, 4.0f);
    violetButton.rotation.set(-(float)Math.PI / 2.0f);
    // control
    flare = Flare.create();
    violetButton.addComponent(flare);
    // physical bounds
    boxB = new BoundingEntity("button_bounding_box");
    boxS = Shape.create(ShapeType.BOX);
    boxS.active = false;
    boxS.scale.set(125.0f, 300.0f);
    boxB.addShape(boxS);
    violetButton.addComponent(boxB);
    // finish
    addChild(violetButton);

    // initial button state
    refreshButtons();

    // build gradients
    gradients = new Entity[6];
    levels = new Entity[6];
    highlights = new Entity[6];
    // Here i is the slot index, so gradient 0 lines up with the violet switch and gradient 5 with
    // red.
    for (int i = 0; i < 6; i++) {
      // gradient
      Entity mod = Entity.create("gradient_" + i);
      mod.sprite.setTexture(Assets.load("gfx/ui/special_bar/gradient" + i));
      // starting mask
      if (preview == false) {
        mod.scale.set(1.0f, 0.0f);
      }
      else {
        mod.scale.set(1.0f, 1.0f);
        mod.hidden = true;
      }
      // The pivot is offset by half the texture height, so the y scale that addEnergy sets
      // stretches the gauge from one end.
      mod.pivot.set(0.0f, mod.sprite.getHeight() / 2);
      // position
      int x = -75;
      // The gauge's y is violet's y minus 175 times i plus half the texture height. For i = 5 this
      // is 440 - 875 = -435 plus the half height, which lines up with red.
      float y = violetButton.position.getY() - (175 * i) + (mod.sprite.getHeight() / 2);
      mod.position.set(x, y, 2.0f);
      // FX
      mod.color.tweenTo(1.0f, 1.0f, 1.0f, 0.0f, 1.5f, Easing.CONSTANT);
      mod.color.tween.interpolator = Interpolator.REVERSE;
      // finish
      addChild(mod);
      gradients[i] = mod;

      // level
      mod = Entity.create("level_" + i);
      mod.sprite.setTexture(Assets.load("gfx/pixel"));
      // Width is set to the gauge's texture width and height starts at 0. addEnergy later sets the
      // height to energy times the gauge height.
      mod.scale.set(gradients[i].sprite.getWidth(), 0.0f);
      mod.pivot.set(0.0f, 0.5f);
      mod.position.set(gradients[i].position.getX(), gradients[i].position.getY(), 1.0f);
      mod.active = false;
      addChild(mod);
      levels[i] = mod;

      // highlight
      mod = Entity.create("highlight_" + i);
      mod.sprite.setTexture(Assets.load("gfx/ui/special_bar/letter_glow"));
      // The glow sits at the gauge's y minus half the gauge's height.
      mod.position.set(gradients[i].position.getX(), gradients[i].position.getY() - (float)(gradients[i].sprite.getHeight() / 2), 10.0f);
      mod.hidden = true;
      addChild(mod);
      highlights[i] = mod;
      // Sets the base glow tint for each slot, following the slot order from violet (0) to red
      // (5).
      switch (i) {
        case 0:
          mod.color.set(1.0f, 0.2f, 1.0f, 1.0f);
          break;
        case 1:
          mod.color.set(0.2f, 0.2f, 1.0f, 1.0f);
          break;
        case 2:
          mod.color.set(0.2f, 1.0f, 0.2f, 1.0f);
          break;
        case 3:
          mod.color.set(1.0f, 1.0f, 0.2f, 1.0f);
          break;
        case 4:
          mod.color.set(1.0f, 0.5f, 0.2f, 1.0f);
          break;
        case 5:
          mod.color.set(1.0f, 0.2f, 0.2f, 1.0f);
          break;
        default:
          break;
      }
      mod.color.alpha = 0.5f;
      // The tween target triples each base channel and clamps it at 1.0. Red (1, 0.2, 0.2) becomes
      // (1, 0.6, 0.6), and green (0.2, 1, 0.2) becomes (0.6, 1, 0.6).
      float r = mod.color.red * 3.0f;
      float g = mod.color.green * 3.0f;
      float b = mod.color.blue * 3.0f;
      if (r > 1.0f)
        r = 1.0f;
      if (g > 1.0f)
        g = 1.0f;
      if (b > 1.0f)
        b = 1.0f;
      // For slot 4 the tripled green would be 1.5, which clamps to 1.0. It is set to 0.8 instead,
      // so the orange glow tweens toward (1, 0.8, 0.6).
      if (i == 4)
        g = .8f;
      // Alpha tweens from the 0.5 set above toward 1.0 over 1.5 seconds. The REVERSE interpolator
      // is applied to this tween and to the scale tween below.
      mod.color.tweenTo(r, g, b, 1.0f, 1.5f, Easing.CONSTANT);
      mod.color.tween.interpolator = Interpolator.REVERSE;
      // pulse
      mod.scale.animateTo(0.75f, 0.75f, 0.0f, Easing.CONSTANT);
      // The call above sets the scale to 0.75 with zero duration, and this call grows it back to
      // full size over 1.5 seconds.
      mod.scale.animateTo(1.0f, 1.0f, 1.5f, Easing.CONSTANT);
      mod.scale.tween.interpolator = Interpolator.REVERSE;
    }

    // Twelve characters long, the same length as the easter-egg pattern checked in onEvent.
    sequence = "------------";
    hasEndlessPower = false;
  }

  /**
   * Puts the bar and its current children into screen space so they stay fixed to the camera. Only
   * children that exist when init runs are switched by the loop below.
   */
  @Override
  public void init() {
    // init() may be called again. The guard keeps the camera lock from being reapplied.
    if (initialized) {
      return;
    }
    super.init();

    // lock GUI elements to camera
    screenSpace = true;
    for (Object child : getChildren()) {
      ((Entity)child).screenSpace = true;
    }
  }

  /**
   * Clears the shared instance before disposing, so that getInstance will not return a disposed
   * bar.
   */
  @Override
  public void dispose() {
    instance = null;
    super.dispose();
  }

  /**
   * Moves the bar over 2.5 seconds until its center is half its width inside the main layer's
   * right edge, which leaves the whole bar on screen at the right.
   */
  public void slideIn() {
    // slide into view
    position.moveTo(Core.mainLayer.getRight() - (getWidth() / 2.0f),
            position.getY(), position.getZ(), 2.5f, Easing.EASEOUT);
  }

  /**
   * Disables every switch first so nothing can be pressed while the bar moves a full width past
   * the right edge. Any open dialog is slid away as well.
   */
  public void slideOut() {
    // disable buttons
    disableButtons();
    // slide out of view
    position.moveTo(Core.mainLayer.getRight() + getWidth(), position.getY(), position.getZ(),
            2.5f, Easing.EASEOUT);
    // hide any dialog
    hidePowerDialog();
  }

  /**
   * Enables all six switches without checking energy. refreshButtons is the version that takes
   * energy into account.
   */
  public void enableButtons() {
    Flare flare = (Flare)redButton.getComponent("CButton");
    flare.enable();
    flare = (Flare)orangeButton.getComponent("CButton");
    flare.enable();
    flare = (Flare)yellowButton.getComponent("CButton");
    flare.enable();
    flare = (Flare)greenButton.getComponent("CButton");
    flare.enable();
    flare = (Flare)blueButton.getComponent("CButton");
    flare.enable();
    flare = (Flare)violetButton.getComponent("CButton");
    flare.enable();
  }

  /**
   * Disables all six switches. refreshButtons or enableButtons turns them back on.
   */
  public void disableButtons() {
    Flare flare = (Flare)redButton.getComponent("CButton");
    flare.disable();
    flare = (Flare)orangeButton.getComponent("CButton");
    flare.disable();
    flare = (Flare)yellowButton.getComponent("CButton");
    flare.disable();
    flare = (Flare)greenButton.getComponent("CButton");
    flare.disable();
    flare = (Flare)blueButton.getComponent("CButton");
    flare.disable();
    flare = (Flare)violetButton.getComponent("CButton");
    flare.disable();
  }

  /** World position of a slot's glow, where energy particles fly to. */
  public float[] getHighlightPosition(int slot) {
    // Returns the glow's absolute position. slot must be 0 to 5, or the array access throws.
    return highlights[slot].position.getAbsolute();
  }

  /** World position of a slot's switch (tutorial hints are placed by it). */
  public float[] getButtonPosition(int slot) {
    // Returns null for any slot outside 0 to 5, so callers must check the result.
    switch (slot) {
      case 5:
        return redButton.position.getAbsolute();
      case 4:
        return orangeButton.position.getAbsolute();
      case 3:
        return yellowButton.position.getAbsolute();
      case 2:
        return greenButton.position.getAbsolute();
      case 1:
        return blueButton.position.getAbsolute();
      case 0:
        return violetButton.position.getAbsolute();
      default:
        break;
    }
    // bad parameter
    return null;
  }

  /**
   * Adds to one channel, clamps at 1.0 and redraws its gauge. Button states are not changed here:
   * energyDirty defers that to onTick once the board is stable.
   */
  public void addEnergy(int color, float amount) {
    // Only the upper end is clamped, and negative amounts are not floored at zero. For example,
    // 0.8 + 0.3 = 1.1 is clamped to 1.0, which fills the gauge, sets the level to full height and
    // shows the glow.
    energy[color] += amount;
    if (energy[color] > 1.0f) {
      energy[color] = 1.0f;
    }
    // add energy to the correct channel
    gradients[color].scale.set(1.0f, energy[color]);
    // The level's height is energy times the gauge's texture height. For example, 0.5 on a
    // 200-unit gauge gives 100.
    levels[color].scale.set(levels[color].scale.getScaleX(),
            energy[color] * gradients[color].sprite.getHeight());
    // show highlights if full
    if (energy[color] == 1.0f) {
      // The glow is only shown here. resetEnergy hides it again.
      highlights[color].hidden = false;
    }
    // re-validate everything
    energyDirty = true;
  }

  /**
   * Empties a slot's gauge, level and glow. It does not touch the switch or set energyDirty, so
   * the switch stays as it is until something calls refreshButtons.
   */
  public void resetEnergy(int color) {
    energy[color] = 0.0f;
    // clear energy from the correct channel
    gradients[color].scale.set(1.0f, 0.0f);
    levels[color].scale.set(levels[color].scale.getScaleX(), 0.0f);
    highlights[color].hidden = true;
  }

  /**
   * The comparison is exact, so only a value that reached or was clamped to 1.0f counts as full.
   */
  public boolean isFull(int color) {
    if (energy[color] == 1.0f) {
      return true;
    }
    return false;
  }

  public boolean isActivated(int color) {
    return activated[color];
  }

  /**
   * Finds the active slot with the smallest activation time and turns it off. Ties go to the lower
   * slot index because the comparison is strict. If no slot is active, oldestIndex stays 0 and
   * deactivateViolet returns at once because violet is off.
   */
  private void releaseOldest() {
    float oldest = Float.MAX_VALUE;
    int oldestIndex = 0;
    // get the oldest special mode
    for (int i = 0; i < 6; i++) {
      if (activated[i]) {
        if (activationTimes[i] < oldest) {
          oldest = activationTimes[i];
          oldestIndex = i;
        }
      }
    }
    // kill off the oldest power mode
    switch (oldestIndex) {
      // Maps the chosen slot back to its color's deactivate method.
      case 5:
        deactivateRed();
        break;
      case 4:
        deactivateOrange();
        break;
      case 3:
        deactivateYellow();
        break;
      case 2:
        deactivateGreen();
        break;
      case 1:
        deactivateBlue();
        break;
      case 0:
        deactivateViolet();
        break;
    }
  }

  /**
   * Turns red on. Classic and endless modes first turn every other color off. Deluxe mode releases
   * the oldest power when two are already on, so at most two stay active. Outside preview it
   * rebuilds activeName and shows the dialog; in preview it fills red's gauge. It then plays the
   * switch sound and, while a tutorial is running, hides the hint.
   */
  public void activateRed() {
    // clear alternative modes
    silent = true;
    // only one power at a time in classic and endless modes
    if (GameState.mode == GameMode.CLASSIC || GameState.mode == GameMode.ENDLESS) {
      // Each deactivate call returns at once when its color is already off, so calling all five
      // affects only the colors that are on. silent keeps their dialog updates quiet.
      deactivateOrange();
      deactivateYellow();
      deactivateGreen();
      deactivateBlue();
      deactivateViolet();
    }
    else if (GameState.mode == GameMode.DELUXE) {
      // Counts the active slots before red is set. With 2 already on, releasing the oldest leaves
      // red as the second.
      int count = 0;
      for (int i = 0; i < 6; i++) {
        if (activated[i]) {
          count++;
        }
      }
      if (count >= 2) {
        releaseOldest();
      }
    }
    // silent is cleared before red's own showPowerDialog, so that call may play the appear sound.
    silent = false;
    // pop the switch out
    redButton.sprite.animation.speed = 60.0f;
    // A positive speed plays the switch animation forward. Deactivation plays it at -60.
    redButton.sprite.animation.play();
    // register activation
    activated[5] = true;
    // releaseOldest uses this timestamp in deluxe mode.
    activationTimes[5] = Core.elapsedTime;
    // dialog
    if (preview == false) {
      // buildActiveName must run before showPowerDialog, which reads activeName for the icon, the
      // text and the power lookup.
      buildActiveName();
      showPowerDialog();
    }
    else {
      // In preview the gauge is filled instead, so the panel shows which colors are on without
      // opening a dialog.
      addEnergy(5, 1.0f);
    }
    // sound
    Sound switchSound = Sound.create("switch",
            Assets.load("snd/sfx/switch"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);

    // tutorial
    Board board = Board.getInstance();
    if (board.activeTutorial != null) {
      board.activeTutorial.hidden = true;
      // In a deluxe tutorial, red's switch is disabled once it has been turned on.
      if (GameState.mode == GameMode.DELUXE) {
        Flare flare = (Flare)redButton.getComponent("CButton");
        flare.disable();
        // The count stops at 2. A count below 2 means red is the only power on, so the tutorial
        // advances without waiting for a second power, unless the level's tutorial was skipped.
        int active = 0;
        for (int i = 0; i < 6; i++) {
          if (activated[i]) {
            active++;
          }
          if (active == 2) {
            break;
          }
        }
        if (active < 2) {
          // advance without another power
          if (!GameState.currentLevel.tutorialSkipped) {
            board.advanceTutorial();
          }
        }
      }
    }
  }

  /**
   * Turns red off, or returns at once if it was already off, so callers may call it without
   * checking. Outside preview it rebuilds activeName, then updates the dialog for the colors still
   * on or hides it when none remain. In preview it empties red's gauge.
   */
  private void deactivateRed() {
    if (!activated[5]) {
      return;
    }

    // pop the switch in
    redButton.sprite.animation.speed = -60.0f;
    redButton.sprite.animation.play();
    // register de-activation
    activated[5] = false;
    // dialog
    if (preview == false) {
      buildActiveName();
      // finishing is set only by reset, which takes the hide branch even when other colors are
      // still on.
      if (activeName.length() > 0 && finishing == false) {
        showPowerDialog();
      }
      else {
        hidePowerDialog();
      }
    }
    else {
      resetEnergy(5);
    }
    // sound
    Sound switchSound = Sound.create("switch_reverse",
            Assets.load("snd/sfx/switch_reverse"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);
  }

  /**
   * Same as activateRed, for orange (slot 4).
   */
  public void activateOrange() {
    // clear alternative modes
    silent = true;
    // only one power at a time in classic and endless modes
    if (GameState.mode == GameMode.CLASSIC || GameState.mode == GameMode.ENDLESS) {
      deactivateRed();
      deactivateYellow();
      deactivateGreen();
      deactivateBlue();
      deactivateViolet();
    }
    else if (GameState.mode == GameMode.DELUXE) {
      int count = 0;
      for (int i = 0; i < 6; i++) {
        if (activated[i]) {
          count++;
        }
      }
      if (count >= 2) {
        releaseOldest();
      }
    }
    silent = false;
    // pop the switch out
    orangeButton.sprite.animation.speed = 60.0f;
    orangeButton.sprite.animation.play();
    // register activation
    activated[4] = true;
    activationTimes[4] = Core.elapsedTime;
    // dialog
    if (preview == false) {
      buildActiveName();
      showPowerDialog();
    }
    else {
      addEnergy(4, 1.0f);
    }
    // sound
    Sound switchSound = Sound.create("switch",
            Assets.load("snd/sfx/switch"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);

    // tutorial
    Board board = Board.getInstance();
    if (board.activeTutorial != null) {
      board.activeTutorial.hidden = true;
      if (GameState.mode == GameMode.DELUXE) {
        Flare flare = (Flare)orangeButton.getComponent("CButton");
        flare.disable();
        int active = 0;
        for (int i = 0; i < 6; i++) {
          if (activated[i]) {
            active++;
          }
          if (active == 2) {
            break;
          }
        }
        if (active < 2) {
          // advance without another power
          if (!GameState.currentLevel.tutorialSkipped) {
            board.advanceTutorial();
          }
        }
      }
    }
  }

  /**
   * Same as deactivateRed, for orange (slot 4).
   */
  private void deactivateOrange() {
    if (!activated[4]) {
      return;
    }

    // pop the switch in
    orangeButton.sprite.animation.speed = -60.0f;
    orangeButton.sprite.animation.play();
    activated[4] = false;
    // dialog
    if (preview == false) {
      buildActiveName();
      if (activeName.length() > 0 && finishing == false) {
        showPowerDialog();
      }
      else {
        hidePowerDialog();
      }
    }
    else {
      resetEnergy(4);
    }
    // sound
    Sound switchSound = Sound.create("switch_reverse",
            Assets.load("snd/sfx/switch_reverse"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);
  }

  /**
   * Same as activateRed, for yellow (slot 3).
   */
  public void activateYellow() {
    // clear alternative modes
    silent = true;
    // only one power at a time in classic and endless modes
    if (GameState.mode == GameMode.CLASSIC || GameState.mode == GameMode.ENDLESS) {
      deactivateRed();
      deactivateOrange();
      deactivateGreen();
      deactivateBlue();
      deactivateViolet();
    }
    else if (GameState.mode == GameMode.DELUXE) {
      int count = 0;
      for (int i = 0; i < 6; i++) {
        if (activated[i]) {
          count++;
        }
      }
      if (count >= 2) {
        releaseOldest();
      }
    }
    silent = false;
    // pop the switch out
    yellowButton.sprite.animation.speed = 60.0f;
    yellowButton.sprite.animation.play();
    // register activation
    activated[3] = true;
    activationTimes[3] = Core.elapsedTime;
    // dialog
    if (preview == false) {
      buildActiveName();
      showPowerDialog();
    }
    else {
      addEnergy(3, 1.0f);
    }
    // sound
    Sound switchSound = Sound.create("switch",
            Assets.load("snd/sfx/switch"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);

    // tutorial
    Board board = Board.getInstance();
    if (board.activeTutorial != null) {
      board.activeTutorial.hidden = true;
      if (GameState.mode == GameMode.DELUXE) {
        Flare flare = (Flare)yellowButton.getComponent("CButton");
        flare.disable();
        int active = 0;
        for (int i = 0; i < 6; i++) {
          if (activated[i]) {
            active++;
          }
          if (active == 2) {
            break;
          }
        }
        if (active < 2) {
          // advance without another power
          if (!GameState.currentLevel.tutorialSkipped) {
            board.advanceTutorial();
          }
        }
      }
    }
  }

  /**
   * Same as deactivateRed, for yellow (slot 3).
   */
  private void deactivateYellow() {
    if (!activated[3]) {
      return;
    }

    // pop the switch in
    yellowButton.sprite.animation.speed = -60.0f;
    yellowButton.sprite.animation.play();
    activated[3] = false;
    // dialog
    if (preview == false) {
      buildActiveName();
      if (activeName.length() > 0 && finishing == false) {
        showPowerDialog();
      }
      else {
        hidePowerDialog();
      }
    }
    else {
      resetEnergy(3);
    }
    // sound
    Sound switchSound = Sound.create("switch_reverse",
            Assets.load("snd/sfx/switch_reverse"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);
  }

  /**
   * Same as activateRed, for green (slot 2).
   */
  public void activateGreen() {
    // clear alternative modes
    silent = true;
    // only one power at a time in classic and endless modes
    if (GameState.mode == GameMode.CLASSIC || GameState.mode == GameMode.ENDLESS) {
      deactivateRed();
      deactivateOrange();
      deactivateYellow();
      deactivateBlue();
      deactivateViolet();
    }
    else if (GameState.mode == GameMode.DELUXE) {
      int count = 0;
      for (int i = 0; i < 6; i++) {
        if (activated[i]) {
          count++;
        }
      }
      if (count >= 2) {
        releaseOldest();
      }
    }
    silent = false;
    // pop the switch out
    greenButton.sprite.animation.speed = 60.0f;
    greenButton.sprite.animation.play();
    // register activation
    activated[2] = true;
    activationTimes[2] = Core.elapsedTime;
    // dialog
    if (preview == false) {
      buildActiveName();
      showPowerDialog();
    }
    else {
      addEnergy(2, 1.0f);
    }
    // sound
    Sound switchSound = Sound.create("switch",
            Assets.load("snd/sfx/switch"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);

    // tutorial
    Board board = Board.getInstance();
    if (board.activeTutorial != null) {
      board.activeTutorial.hidden = true;
      if (GameState.mode == GameMode.DELUXE) {
        Flare flare = (Flare)greenButton.getComponent("CButton");
        flare.disable();
        int active = 0;
        for (int i = 0; i < 6; i++) {
          if (activated[i]) {
            active++;
          }
          if (active == 2) {
            break;
          }
        }
        if (active < 2) {
          // advance without another power
          if (!GameState.currentLevel.tutorialSkipped) {
            board.advanceTutorial();
          }
        }
      }
    }
  }

  /**
   * Same as deactivateRed, for green (slot 2).
   */
  private void deactivateGreen() {
    if (!activated[2]) {
      return;
    }

    // pop the switch in
    greenButton.sprite.animation.speed = -60.0f;
    greenButton.sprite.animation.play();
    // register de-activation
    activated[2] = false;
    // dialog
    if (preview == false) {
      buildActiveName();
      if (activeName.length() > 0 && finishing == false) {
        showPowerDialog();
      }
      else {
        hidePowerDialog();
      }
    }
    else {
      resetEnergy(2);
    }
    // sound
    Sound switchSound = Sound.create("switch_reverse",
            Assets.load("snd/sfx/switch_reverse"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);
  }

  /**
   * Same as activateRed, for blue (slot 1).
   */
  public void activateBlue() {
    // clear alternative modes
    silent = true;
    // only one power at a time in classic and endless modes
    if (GameState.mode == GameMode.CLASSIC || GameState.mode == GameMode.ENDLESS) {
      deactivateRed();
      deactivateOrange();
      deactivateYellow();
      deactivateGreen();
      deactivateViolet();
    }
    else if (GameState.mode == GameMode.DELUXE) {
      int count = 0;
      for (int i = 0; i < 6; i++) {
        if (activated[i]) {
          count++;
        }
      }
      if (count >= 2) {
        releaseOldest();
      }
    }
    silent = false;
    // pop the switch out
    blueButton.sprite.animation.speed = 60.0f;
    blueButton.sprite.animation.play();
    // register activation
    activated[1] = true;
    activationTimes[1] = Core.elapsedTime;
    // dialog
    if (preview == false) {
      buildActiveName();
      showPowerDialog();
    }
    else {
      addEnergy(1, 1.0f);
    }
    // sound
    Sound switchSound = Sound.create("switch",
            Assets.load("snd/sfx/switch"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);

    // tutorial
    Board board = Board.getInstance();
    if (board.activeTutorial != null) {
      board.activeTutorial.hidden = true;
      if (GameState.mode == GameMode.DELUXE) {
        Flare flare = (Flare)blueButton.getComponent("CButton");
        flare.disable();
        int active = 0;
        for (int i = 0; i < 6; i++) {
          if (activated[i]) {
            active++;
          }
          if (active == 2) {
            break;
          }
        }
        if (active < 2) {
          // advance without another power
          if (!GameState.currentLevel.tutorialSkipped) {
            board.advanceTutorial();
          }
        }
      }
    }
  }

  /**
   * Same as deactivateRed, for blue (slot 1).
   */
  private void deactivateBlue() {
    if (!activated[1]) {
      return;
    }

    // pop the switch in
    blueButton.sprite.animation.speed = -60.0f;
    blueButton.sprite.animation.play();
    // register de-activation
    activated[1] = false;
    // dialog
    if (preview == false) {
      buildActiveName();
      if (activeName.length() > 0 && finishing == false) {
        showPowerDialog();
      }
      else {
        hidePowerDialog();
      }
    }
    else {
      resetEnergy(1);
    }
    // sound
    Sound switchSound = Sound.create("switch_reverse",
            Assets.load("snd/sfx/switch_reverse"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);
  }

  /**
   * Same as activateRed, for violet (slot 0).
   */
  public void activateViolet() {
    // clear alternative modes
    silent = true;
    // only one power at a time in classic and endless modes
    if (GameState.mode == GameMode.CLASSIC || GameState.mode == GameMode.ENDLESS) {
      deactivateRed();
      deactivateOrange();
      deactivateYellow();
      deactivateGreen();
      deactivateBlue();
    }
    else if (GameState.mode == GameMode.DELUXE) {
      int count = 0;
      for (int i = 0; i < 6; i++) {
        if (activated[i]) {
          count++;
        }
      }
      if (count >= 2) {
        releaseOldest();
      }
    }
    silent = false;
    // pop the switch out
    violetButton.sprite.animation.speed = 60.0f;
    violetButton.sprite.animation.play();
    // register activation
    activated[0] = true;
    activationTimes[0] = Core.elapsedTime;
    // dialog
    if (preview == false) {
      buildActiveName();
      showPowerDialog();
    }
    else {
      addEnergy(0, 1.0f);
    }
    // sound
    Sound switchSound = Sound.create("switch",
            Assets.load("snd/sfx/switch"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);

    // tutorial
    Board board = Board.getInstance();
    if (board.activeTutorial != null) {
      board.activeTutorial.hidden = true;
      if (GameState.mode == GameMode.DELUXE) {
        Flare flare = (Flare)violetButton.getComponent("CButton");
        flare.disable();
        int active = 0;
        for (int i = 0; i < 6; i++) {
          if (activated[i]) {
            active++;
          }
          if (active == 2) {
            break;
          }
        }
        if (active < 2) {
          // advance without another power
          if (!GameState.currentLevel.tutorialSkipped) {
            board.advanceTutorial();
          }
        }
      }
    }
  }

  /**
   * Same as deactivateRed, for violet (slot 0).
   */
  private void deactivateViolet() {
    if (!activated[0]) {
      return;
    }

    // pop the switch in
    violetButton.sprite.animation.speed = -60.0f;
    violetButton.sprite.animation.play();
    // register de-activation
    activated[0] = false;
    // dialog
    if (preview == false) {
      buildActiveName();
      if (activeName.length() > 0 && finishing == false) {
        showPowerDialog();
      }
      else {
        hidePowerDialog();
      }
    }
    else {
      resetEnergy(0);
    }

    // sound
    Sound switchSound = Sound.create("switch_reverse",
            Assets.load("snd/sfx/switch_reverse"));
    switchSound.setVolume(0.4f);
    Sound.play(switchSound);
  }

  /**
   * Outside preview, each switch is enabled exactly when its slot's energy is 1.0f and disabled
   * otherwise. This also disables a switch whose gauge has been emptied, even if its power is
   * still on. In preview all six are enabled.
   */
  public void refreshButtons() {
    // While locked, button states are frozen, including the deferred refresh from onTick.
    if (locked) {
      return;
    }
    if (!preview) {
      if (energy[5] == 1.0f) {
        ((Flare)redButton.getComponent("CButton")).enable();
      }
      else {
        ((Flare)redButton.getComponent("CButton")).disable();
      }

      if (energy[4] == 1.0f) {
        ((Flare)orangeButton.getComponent("CButton")).enable();
      }
      else {
        ((Flare)orangeButton.getComponent("CButton")).disable();
      }

      if (energy[3] == 1.0f) {
        ((Flare)yellowButton.getComponent("CButton")).enable();
      }
      else {
        ((Flare)yellowButton.getComponent("CButton")).disable();
      }

      if (energy[2] == 1.0f) {
        ((Flare)greenButton.getComponent("CButton")).enable();
      }
      else {
        ((Flare)greenButton.getComponent("CButton")).disable();
      }

      if (energy[1] == 1.0f) {
        ((Flare)blueButton.getComponent("CButton")).enable();
      }
      else {
        ((Flare)blueButton.getComponent("CButton")).disable();
      }

      if (energy[0] == 1.0f) {
        ((Flare)violetButton.getComponent("CButton")).enable();
      }
      else {
        ((Flare)violetButton.getComponent("CButton")).disable();
      }
    }
    else {
      enableButtons();
    }
  }

  /**
   * Enables one switch by slot without checking energy. Slots outside 0 to 5 are ignored.
   */
  public void enableButton(int color) {
    switch (color) {
      case 5:
        ((Flare)redButton.getComponent("CButton")).enable();
        break;
      case 4:
        ((Flare)orangeButton.getComponent("CButton")).enable();
        break;
      case 3:
        ((Flare)yellowButton.getComponent("CButton")).enable();
        break;
      case 2:
        ((Flare)greenButton.getComponent("CButton")).enable();
        break;
      case 1:
        ((Flare)blueButton.getComponent("CButton")).enable();
        break;
      case 0:
        ((Flare)violetButton.getComponent("CButton")).enable();
        break;
    }
  }

  /**
   * Joins the active colors from red (slot 5) down to violet (slot 0). For example, red and green
   * on gives "red_green". The fixed order means a pair always yields the same name, whichever
   * color was turned on first.
   */
  private void buildActiveName() {
    // build the combined power name
    activeName = "";
    if (activated[5]) {
      activeName += "red_";
    }
    if (activated[4]) {
      activeName += "orange_";
    }
    if (activated[3]) {
      activeName += "yellow_";
    }
    if (activated[2]) {
      activeName += "green_";
    }
    if (activated[1]) {
      activeName += "blue_";
    }
    if (activated[0]) {
      activeName += "violet_";
    }
    // clean off the trailing underscore
    if (activeName.length() > 0) {
      // Removes the final underscore. With nothing active, the name stays empty.
      activeName = activeName.substring(0, activeName.length() - 1);
    }
  }

  /**
   * Brings the power dialog in and fills it from activeName. The icon path comes from the name,
   * and the power name and description come from SpecialPower.createPower, with empty text when
   * that returns null. In endless mode it may first replace activeName with "support_us". It also
   * locks or unlocks the dialog's activate button based on the power and the deluxe tutorial
   * state.
   */
  private void showPowerDialog() {
    Board.getInstance().startAnimations();

    // hidePowerDialog clears this flag again.
    Board.getInstance().pendingTutorial = true;

    if (GameState.mode == GameMode.ENDLESS && Core.platform == Platform.ANDROID) {
      // The owned-products query runs only while hasEndlessPower is still false.
      if (!hasEndlessPower) {
        hasEndlessPower = Core.host.getOwnedProducts().contains("com.dranotec.star_reaction.endlesspowers");
      }
      // On Android in endless mode, once the save data records a used power, players without the
      // owned product and without SaveMigration.allowSkip see "support_us" instead of the combined
      // name.
      if (!SaveMigration.allowSkip &&
              Core.getSaveData().get("used_endless_power").equals("True") && !hasEndlessPower) {
        activeName = "support_us";
      }
    }
    // Saves from the free version get the same replacement on any platform once that save flag is
    // set.
    if (GameState.mode == GameMode.ENDLESS && SaveMigration.isFreeVersion &&
            Core.getSaveData().get("used_endless_power").equals("True")) {
      activeName = "support_us";
    }

    // build if needed
    if (powerDialog == null) {
      // The dialog is created on the first show and kept as a child afterward. Until then,
      // hidePowerDialog returns early.
      powerDialog = new PowerDialog();
      // The dialog starts at x equal to half its width, the same place hidePowerDialog slides it
      // back to.
      powerDialog.position.set(powerDialog.getWidth() / 2.0f, 0.0f, -100.0f);
      addChild(powerDialog);
    }
    // make visible
    if (!dialogVisible && !silent) {
      // Only a change from hidden to shown plays the sound. Repeat calls while the dialog is out,
      // and calls made while silent, only move and refresh it.
      dialogVisible = true;
      Sound appearSound = Sound.create("power_dialog_appear",
              Assets.load("snd/sfx/power_dialog_appear"));
      appearSound.setVolume(0.4f);
      Sound.play(appearSound);
    }
    // flash icon in
    powerDialog.position.moveTo(-497.5f - getWidth() / 2.0f,
            powerDialog.position.getY(), powerDialog.position.getZ(), 0.9f, Easing.EXPOOUT);
    // update dialog data
    powerDialog.setIcon("gfx/ui/special_icons/" + activeName);
    // A new power is created for each field read here and again below. A null result leaves the
    // name and description empty.
    SpecialPower thePower = SpecialPower.createPower(activeName);
    powerDialog.setPowerName(thePower == null ? "" : thePower.getName());
    thePower = SpecialPower.createPower(activeName);
    powerDialog.setDescription(thePower == null ? "" : thePower.getDescription());
    thePower = SpecialPower.createPower(activeName);
    if (thePower != null) {
      thePower.getInstructions();
    }
    // data, frame
    float expandTime = 1.9f;
    // The dialog's gears and the bar's gears animate over the same 1.9 seconds. The left gear
    // animates to +3 and the right to -3, and hidePowerDialog swaps the signs.
    powerDialog.animateGears(expandTime);
    // gears
    gearLeft.rotation.animateTo(3.0f, expandTime, Easing.EXPOOUT);
    gearRight.rotation.animateTo(-3.0f, expandTime, Easing.EXPOOUT);

    // show the dialog
    powerDialog.activate();
    powerDialog.hidden = false;
    powerDialog.active = true;
    // Its buttons take input only while it is visible (it turns that off once it has slid away).
    powerDialog.visible = true;

    // lock the buttons during classic tutorials
    if (GameState.mode == GameMode.CLASSIC &&
            Board.getInstance().activeTutorial != null) {
      // In classic tutorials every switch is disabled while the dialog is open.
      disableButtons();
    }
    // Locks the activate button when no power exists for activeName or the power is not unlocked,
    // and unlocks it otherwise.
    if (!((thePower = SpecialPower.createPower(activeName)) != null && thePower.isUnlocked())) {
      powerDialog.lockActivateButton();
    }
    else {
      powerDialog.unlockActivateButton();
    }
    // In deluxe tutorials that are not skipped, the button stays locked until two powers are on,
    // which overrides an unlock from just above.
    if (GameState.mode == GameMode.DELUXE &&
            Board.getInstance().activeTutorial != null &&
            !GameState.currentLevel.tutorialSkipped) {
      int active = 0;
      for (int i = 0; i < 6; i++) {
        if (activated[i]) {
          active++;
        }
        if (active == 2) {
          break;
        }
      }
      if (active < 2) {
        powerDialog.lockActivateButton();
      }
    }
  }

  /**
   * Slides the dialog back to its starting x and collapses it. pendingTutorial is cleared even
   * when no dialog has been built yet.
   */
  public void hidePowerDialog() {
    Board.getInstance().pendingTutorial = false;

    if (powerDialog == null) {
      return;
    }
    // slide icon out
    powerDialog.position.moveTo(powerDialog.getWidth() / 2.0f,
            powerDialog.position.getY(), powerDialog.position.getZ(), 0.9f, Easing.EXPOOUT);
    // collapse frame
    float collapseTime = 1.9f;
    powerDialog.animateGears(collapseTime);
    // make invisible
    if (dialogVisible && !silent) {
      // Mirrors showPowerDialog: only a change from shown to hidden, outside silent mode, clears
      // dialogVisible and plays the sound.
      dialogVisible = false;
      Sound disappearSound = Sound.create("power_dialog_disappear",
              Assets.load("snd/sfx/power_dialog_disappear"));
      disappearSound.setVolume(0.4f);
      Sound.play(disappearSound);
    }
    // gears
    if (powerDialog.isActivated()) {
      // The bar's gears turn back only when the dialog reports itself as activated.
      gearLeft.rotation.animateTo(-3.0f, collapseTime, Easing.EXPOOUT);
      gearRight.rotation.animateTo(3.0f, collapseTime, Easing.EXPOOUT);
    }
    powerDialog.deactivate();
  }

  /**
   * Runs the power named by activeName. It disables all switches, adds the power entity to
   * Core.currentEntities and dismisses the dialog. dialogVisible is cleared afterward, even if
   * silent kept hidePowerDialog from clearing it. When activeName is "support_us", a GUI
   * "goto_shop" event is dispatched at the end.
   */
  public void usePower() {
    // disable all buttons
    ((Flare)redButton.getComponent("CButton")).disable();
    ((Flare)orangeButton.getComponent("CButton")).disable();
    ((Flare)yellowButton.getComponent("CButton")).disable();
    ((Flare)greenButton.getComponent("CButton")).disable();
    ((Flare)blueButton.getComponent("CButton")).disable();
    ((Flare)violetButton.getComponent("CButton")).disable();

    // load the power system and run it
    SpecialPower executionPower = SpecialPower.createPower(activeName);
    Core.currentEntities.add(executionPower);
    // dismiss the panel
    hidePowerDialog();
    // mark the dialog as hidden
    dialogVisible = false;
    // advance the tutorial
    Board.getInstance().advanceTutorial();
    // Set after hidePowerDialog, which cleared it, and after the tutorial has advanced.
    Board.getInstance().pendingTutorial = true;

    // The check uses activeName after the power has already been added and the dialog dismissed.
    if (activeName.equals("support_us")) {
      Event.dispatch(new Event(null, EventType.GUI, "goto_shop"));
    }
  }

  /**
   * Turns every color off with finishing and silent set, so the dialog is neither reshown in
   * between nor heard. The switch_reverse sound still plays for each color that was on. It then
   * hides the dialog once, refreshes the switches from energy, and removes "special_power" from
   * the core entity list.
   */
  public void reset() {
    // bulk deactivate everything
    finishing = true;
    silent = true;
    deactivateRed();
    deactivateOrange();
    deactivateYellow();
    deactivateGreen();
    deactivateBlue();
    deactivateViolet();
    // silent is cleared before hidePowerDialog so the disappear sound can play once if the dialog
    // was out.
    silent = false;
    finishing = false;
    // remove the power dialog
    hidePowerDialog();

    // Switch states follow the current energy again. This does nothing while locked is set.
    refreshButtons();

    // remove any in-progress powers
    Core.currentEntities.remove("special_power");
  }

  /**
   * Handles switch presses and add_energy messages, then passes any event that was not stopped to
   * the base handler. Presses are ignored in the classic level "Match 'em" of the set "The
   * Basics". Otherwise a press toggles its color when the board is stable and the slot is full,
   * and in preview it always toggles.
   */
  @Override
  public void onEvent(Event e) {
    // Set only by a counted, non-preview press. The easter-egg check runs only when this is set,
    // so the pattern is tested once per press.
    boolean pressed = false;
    // buttons are ignored in the first classic tutorial level
    if (GameState.mode != GameMode.CLASSIC || GameState.levelSet == null || !GameState.levelSet.name.equals("The Basics")
            || GameState.currentLevel == null || !GameState.currentLevel.name.equals("Match 'em")) {
      if (e.source == redButton) {
        if (e.message.equals("press")) {
          // Preview skips both the stability check and the full-energy check.
          if ((Board.getInstance().isStable() || preview) && (energy[5] == 1.0f || preview)) {
            if (activated[5]) {
              deactivateRed();
            }
            else {
              activateRed();
            }
            if (!preview) {
              // Drops the oldest letter and adds this color's letter, keeping the length at
              // twelve.
              sequence = sequence.substring(1, sequence.length()) + "R";
              pressed = true;
            }
          }
        }

      }
      else if (e.source == orangeButton) {
        if (e.message.equals("press")) {
          if ((Board.getInstance().isStable() || preview) && (energy[4] == 1.0f || preview)) {
            if (activated[4]) {
              deactivateOrange();
            }
            else {
              activateOrange();
            }
            if (!preview) {
              sequence = sequence.substring(1, sequence.length()) + "O";
              pressed = true;
            }
          }
        }
      }
      else if (e.source == yellowButton) {
        if (e.message.equals("press")) {
          if ((Board.getInstance().isStable() || preview) && (energy[3] == 1.0f || preview)) {
            if (activated[3]) {
              deactivateYellow();
            }
            else {
              activateYellow();
            }
            if (!preview) {
              sequence = sequence.substring(1, sequence.length()) + "Y";
              pressed = true;
            }
          }
        }
      }
      else if (e.source == greenButton) {
        if (e.message.equals("press")) {
          if ((Board.getInstance().isStable() || preview) && (energy[2] == 1.0f || preview)) {
            if (activated[2]) {
              deactivateGreen();
            }
            else {
              activateGreen();
            }
            if (!preview) {
              sequence = sequence.substring(1, sequence.length()) + "G";
              pressed = true;
            }
          }
        }
      }
      else if (e.source == blueButton) {
        if (e.message.equals("press")) {
          if ((Board.getInstance().isStable() || preview) && (energy[1] == 1.0f || preview)) {
            if (activated[1]) {
              deactivateBlue();
            }
            else {
              activateBlue();
            }
            if (!preview) {
              sequence = sequence.substring(1, sequence.length()) + "B";
              pressed = true;
            }
          }
        }
      }
      else if (e.source == violetButton) {
        if (e.message.equals("press")) {
          if ((Board.getInstance().isStable() || preview) && (energy[0] == 1.0f || preview)) {
            if (activated[0]) {
              deactivateViolet();
            }
            else {
              activateViolet();
            }
            if (!preview) {
              sequence = sequence.substring(1, sequence.length()) + "V";
              pressed = true;
            }
          }
        }
      }
      // The pattern runs red to violet and back again. After the board handles "board_ee", reset
      // turns every color off.
      if (pressed && sequence.equals("ROYGBVVBGYOR")) {
        // easter egg
        Board board = Board.getInstance();
        board.onEvent(new Event(null, EventType.GAME, "board_ee"));
        reset();
      }
    }

    if (e.type == EventType.GAME) {
      if (e.message.equals("add_energy")) {
        // add_energy data is an Object array holding the slot as an Integer and the amount as a
        // Float. Any other layout fails these casts.
        Object[] data = (Object[])e.data;
        // The event is stopped after the energy is added, so super.onEvent does not also receive
        // it.
        addEnergy((Integer)data[0], (Float)data[1]);
        // done
        e.stop();
      }
    }

    // pass on to the default handler
    if (!e.isStopped()) {
      super.onEvent(e);
    }
  }

  /**
   * Outside preview, applies a deferred switch refresh once the board is stable. In preview it
   * keeps the bar and its overlay undimmed on every tick. The base tick runs last in both cases.
   */
  @Override
  public void onTick(float dt) {
    if (!preview) {
      // While the board stays unstable the flag stays set, and the check repeats on each tick.
      if (energyDirty && Board.getInstance().isStable()) {
        energyDirty = false;
        refreshButtons();
      }
    }
    else {
      // never dim in preview
      dimmable = false;
      // Finds the overlay by the name "overlay" given to it in the constructor.
      findChild("overlay").dimmable = false;
    }

    super.onTick(dt);
  }
}
