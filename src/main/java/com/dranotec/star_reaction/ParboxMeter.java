package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import java.util.Iterator;

/** A horizontal meter whose bar fills from 0 up to a maximum value.
 *
 *  The value can change on its own at a constant rate; reaching the maximum
 *  or zero sends a "meter_full" or "meter_empty" game event.
 */
public final class ParboxMeter extends Entity {
    private Entity body;        // meter-specific body sprite
    private Entity background;  // meter background
    private Entity bar;         // the bar, color as desired

	private float pixelWidth;
	private float pixelHeight;

    private float value;
    private float maxValue;

    public float rate; // negative values would make this 'shrink' instead

    public boolean paused;

    public ParboxMeter(String name) {
        super(name);

        this.value = 0.0f;
        this.maxValue = 1.0f;

        this.rate = 0.0f;
        this.paused = false;

        body = Entity.create("body");
        addChild(body);

        background = Entity.create("bg");

        background.sprite.setImage(Assets.load("gfx/ui/parbox/meter_bg"));
        background.position.set(0, 0, -2);
        addChild(background);

        bar = Entity.create("bar");
        bar.sprite.setImage(Assets.load("gfx/pixel"));
        // a single pixel stretched to the bar size, anchored at its left edge
        bar.position.set(-177, 15, -1);
        // The x scale is the bar width in pixels, so the bar starts empty.
        bar.scale.set(0, 40);
        bar.pivot.set(-0.5f, 0);
        addChild(bar);
    }

    @Override
    public final void act(float dt) {
        if (disposed) return;
        // Children run their own update before they are flagged invalid below.
        super.act(dt);

        // mark every child as not valid
        Iterator iterator = getChildren().iterator();
        while (iterator.hasNext()) {
            Entity e = (Entity) iterator.next();
            e.boundsDirty = true;
        }
    }

    public final void setBodySprite(Assets asset) {
        body.sprite.setImage(asset);
    }

    // the alpha argument is ignored; the bar is always opaque
    public final void setBarColor(float r, float g, float b, float a) {
        bar.color.set(r, g, b, 1.0f);
    }

    public final void setMaxValue(float max) {
        maxValue = max;
        // Reapplying the current value clamps it to the new maximum, which may send meter_full.
        setValue(value);
        bar.scale.set(value / maxValue * 354.0f, 40);
    }

    public final float getMaxValue() {
        return maxValue;
    }

    public final void setValue(float value) {
        // Out-of-range values are clamped to between 0 and maxValue.
        if (value > maxValue) value = maxValue;
        if (value < 0) value = 0;
        // Events only fire on a change, so a meter held at its maximum does not resend meter_full.
        if (this.value == value) return;
        this.value = value;
        // For example, a value of 0.5 with a maximum of 1 gives a 177-pixel bar.
        bar.scale.set(value / maxValue * 354.0f, 40);

        Event ev;
        if (value == maxValue) {
            ev = new Event(this, EventType.GAME, "meter_full");
            // A parent that is not removed gets the event directly, and the event is then also
            // dispatched globally.
            if (parent != null && !((Entity) parent).removed) {
                parent.handleEvent(ev);
            }
            Event.dispatch(ev);
        } else if (value == 0.0f) {
            ev = new Event(this, EventType.GAME, "meter_empty");
            if (parent != null && !((Entity) parent).removed) {
                parent.handleEvent(ev);
            }
            Event.dispatch(ev);
        }
    }

    public final float getValue() {
        return value;
    }

    @Override
    public final void update(float dt) {
        if (!paused && rate != 0.0f) {
            // rate is a fraction of the maximum per unit of dt; a rate of 0.25 with a maximum of 4
            // and dt 0.5 adds 0.5.
            float v = value + rate * maxValue * dt;

            setValue(v);
        }

        super.update(dt);
    }
}
