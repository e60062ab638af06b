/*
 * Shows an integer on seven digit sprites and counts up or down to each new value. setTargetValue
 * stamps the time and keeps the old target; each update then interpolates from that old target to
 * the new one over two seconds and repaints the digits, then snaps once to the exact target. The
 * digit entities are children of this entity, so they move and draw with it.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Geometry;

import java.util.ArrayList;

public final class ScoreDisplay extends Entity {

    private ArrayList digits;
    private int digitsX = -150;
    private int digitsY = 16;
    /**
     * A float so the two-second tween can hold in-between values; the digits show it rounded.
     */
    private float displayedValue = 0;

    private int targetValue = 0;
    private int previousValue = 0;
    /**
     * The Core.elapsedTime of the last target change; it starts at 0, so while elapsedTime is
     * under 2 the display tweens from 0 to 0.
     */
    private float changeTime = 0;

    public ScoreDisplay(String name) {
        super(name);

        sprite.addDefaultSprite(Assets.load("gfx/ui/parbox/score"));
        setSize(sprite.getWidth(), sprite.getHeight());

        digits = new ArrayList();
        // Seven digits 50 units apart, from x -150 to 150.
        for(int i = 0; i < 7; i++) {
            Entity e = Entity.create("digit" + i);
            e.sprite.addFrame("0", Assets.load("gfx/ui/digital_numbers/0"));
            e.sprite.addFrame("1", Assets.load("gfx/ui/digital_numbers/1"));
            e.sprite.addFrame("2", Assets.load("gfx/ui/digital_numbers/2"));
            e.sprite.addFrame("3", Assets.load("gfx/ui/digital_numbers/3"));
            e.sprite.addFrame("4", Assets.load("gfx/ui/digital_numbers/4"));
            e.sprite.addFrame("5", Assets.load("gfx/ui/digital_numbers/5"));
            e.sprite.addFrame("6", Assets.load("gfx/ui/digital_numbers/6"));
            e.sprite.addFrame("7", Assets.load("gfx/ui/digital_numbers/7"));
            e.sprite.addFrame("8", Assets.load("gfx/ui/digital_numbers/8"));
            e.sprite.addFrame("9", Assets.load("gfx/ui/digital_numbers/9"));

            e.sprite.showSprite("0");
            e.location.moveTo(digitsX + i * 50, digitsY, 0f);
            e.scale.setScale(0.5f, 0.5f);
            e.visible = true;
            digits.add(e);
            addChild(e);
        }
    }

    public final void setTargetValue(int val) {
        changeTime = Core.elapsedTime;
        // The tween restarts from the old target, not from displayedValue: setting 200 halfway
        // through a 0 to 100 count makes the display jump to 100 and then count to 200.
        previousValue = targetValue;
        targetValue = val;
    }

    public final int getTargetValue() {
        return targetValue;
    }

    private void updateDigits() {
        String str = "" + Math.round(displayedValue);
        // Pads on the left with zeros: 42 gives offset 5, so digits 0 to 4 show 0 and digits 5 and
        // 6 show 4 and 2. A string longer than seven characters gives a negative offset and only
        // its last seven characters are shown.
        int offset = digits.size() - str.length();
        for(int i = 0; i < digits.size(); i++) {
            if (i >= offset) {
                ((Entity) digits.get(i)).sprite.showSprite("" + str.charAt(i - offset));
            } else {
                ((Entity) digits.get(i)).sprite.showSprite("0");
            }
        }
    }

    @Override
    public final void update(float dt) {
        // The tween fraction is the elapsed seconds over 2: from 100 to 300, one second after the
        // change gives 0.5 and shows 200.
        if (Core.elapsedTime - changeTime < 2f) {
            displayedValue = Geometry.lerp(previousValue, targetValue, (Core.elapsedTime - changeTime) / 2f);
            updateDigits();
        } else if (displayedValue != targetValue) {
            displayedValue = targetValue;
            updateDigits();
        }

        super.update(dt);
    }
}
