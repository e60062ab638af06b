/*
 * Shows one award in a panel whose layout is loaded in the constructor. init fills in the name,
 * progress and description from that award, shrinks each text until it fits, and marks completed
 * awards with a sparkling check. init depends on the children the loaded layout provides, and the
 * initialized guard makes repeat calls do nothing.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TextElement;

/**
 * Displays a single award.
 * @nowiki
 */
public final class AwardPanel extends Entity
{
  /**
   * Set once by the constructor and only read in init.
   */
  private Cooldown award;

  /**
   * Constructs a new AwardPanel.
   */
  public AwardPanel(Cooldown cD)
  {
    super("award_panel");
    award = cD;
    // Supplies the named children (award_name_text, progress_text, description_text, check) that
    // init looks up.
    load(Assets.get("dat/award_panel"));
  }

  /**
   * Overrides Entity.init.
   */
  @Override
  public final void init()
  {
    // Without this guard a second call would add another sparkle emitter and shine, and register
    // for events again.
    if(initialized) return;
    super.init();

    TextElement nameText = (TextElement) findChild("award_name_text");
    nameText.setText(award.getName());
    // Shrink the text until it fits
    while(nameText.getWidth() > 954.0f) nameText.scale.add(-0.01f, -0.01f);

    // Progress shows only for multi-step awards that are not yet done, and both values are
    // truncated by the casts: progress 3.7 of max 10 shows "Progress: 3 / 10".
    if(award.getMax() != 1.0f && ! award.isComplete())
      ((TextElement) findChild("progress_text")).setText("Progress: " + (int) award.progress + " / " + (int) award.getMax());
    else
      findChild("progress_text").hidden = true;

    TextElement descriptionText = (TextElement) findChild("description_text");
    descriptionText.setText(award.getLabel());
    descriptionText.lineSpacing += 12.0f;
    // Shrink the text until it fits the panel
    while(descriptionText.getWidth() > 740.0f)
      descriptionText.scale.add(-0.01f, -0.01f);

    // Award id 555 always gets its own sprite in the check slot, complete or not; any other award
    // changes the check only once complete.
    if(award.getId() != 555)
    {
      if(award.isComplete()) // Unlocked
      {
        Entity check = findChild("check");
        check.sprite.clear();
        check.sprite.add(Assets.get("gfx/ui/check"));
        SparkleEmitter sparks = new SparkleEmitter(6.0f, 0.5f, 0.0f);
        check.attach(sparks);
        ShineEffect shine = new ShineEffect("check");
        shine.position.set(0, 0, 1);
        check.addChild(shine);
      }
    }
    else
    {
      Entity check = findChild("check");
      check.sprite.clear();
      check.sprite.add(Assets.get("gfx/special/gaia"));
    }

    Event.register(this, EventType.GUI);
    Event.register(this, EventType.KEYBOARD);
  }
}
