/*
 * A slider whose handle, from the slider layout, is dragged between x = -250 and 250, mapping to a
 * value from 0 to 1. setValue places the handle from a value. Each drag recomputes the value and
 * reports it in a "change" GUI event, handed to the parent when there is one and dispatched
 * otherwise. The parsers build a slider from a <Slider> data block.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Copyable;
import com.dranotec.core.Curve;
import com.dranotec.core.DataReader;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;

public final class SliderControl extends Entity {
	private float value;
	private StateButton handle;

	private SliderControl(String l) {
		super(l);

		value = .5f;

		loadLayout(Assets.get("dat/slider"));
	}

	@Override
	public final void init() {
		super.init();

		handle = (StateButton) findChild("button");
		// The handle's drags reach the slider as GUI events.
		Event.register(this, EventType.GUI);
		((Flare) handle.getComponent("CButton")).draggable = true;
		// Limits the drag to 500 units and pins y; the formulas in setValue and onEvent depend on
		// this range.
		handle.location.xRange = Curve.of(-250, 250);
		handle.location.yRange = Curve.of(0, 0);
	}

	public final float getValue() {
		return value;
	}

	/**
	 * x = f * 500 - 250, e.g. 0.5 gives 0 and 0.25 gives -125. handle is only set by init, so this
	 * runs init first if it has not run yet.
	 */
	public final void setValue(float f) {
		if (!initialized) init();
		value = f;
		handle.location.setXY((f * 500) - 250, 0);
	}

	@Override
	public final void onEvent(Event e) {
		if (e.type == EventType.GUI
				&& e.source == handle
				&& e.message.equals("drag")) {
			e.stop();
			// Inverse of setValue: x = -250 gives 0, 0 gives 0.5 and 125 gives 0.75.
			value = ((handle.location.getX()) + 250) / 500;
			// With a parent, only the parent's onEvent sees the change.
			if (parent != null) {
				parent.onEvent(new Event(this,
						EventType.GUI, "change",
						Float.valueOf(value)));
			}
			else {
				Event.dispatch(new Event(this,
						EventType.GUI, "change",
						Float.valueOf(value)));
			}
		}
		// Other events, and drags from other sources, reach the base handler unless something
		// stopped them.
		if (!e.isStopped()) {
			super.onEvent(e);
		}
	}

	//[DESERIALIZE_CODE]
	public static SliderControl parse(String source) {
		DataReader reader;
		if (!(reader = new DataReader(source))
				.getHeader().equals("<Slider>")) {
			ErrorReport error;
			(error = ErrorReport
					.fromKey("data_cast_fail"))
					.addDetail(reader.getHeader()
							+ " =/= <Slider>");
			Event.post(null, EventType.ERROR,
					"data_cast_fail", error);
		}

		SliderControl retVal = new
				SliderControl("slider");
		while (reader.hasNext()) {
			String token;
			if ((token = reader.next()).equals("base")) {
				Entity.deserializeInto(reader.next(), retVal);
			}
			else if (token.equals("deserialize_action")) {
				retVal.deserializeAction("<Slider>", reader.next());
			}
		}
		return retVal;
	}

	private static SliderControl
	parseInto(String source, SliderControl retVal) {
		DataReader reader;
		if (!(reader = new DataReader(source))
				.getHeader().equals("<Slider>")) {
			ErrorReport error;
			(error = ErrorReport
					.fromKey("data_cast_fail"))
					.addDetail(reader.getHeader()
							+ " =/= <Slider>");
			Event.post(null, EventType.ERROR,
					"data_cast_fail", error);
		}

		retVal = new SliderControl("slider");
		while (reader.hasNext()) {
			String token;
			if ((token = reader.next()).equals("base")) {
				Entity.deserializeInto(reader.next(), retVal);
			}
			else if (token.equals("deserialize_action")) {
				retVal.deserializeAction("<Slider>", reader.next());
			}
		}
		return retVal;
	}

	private static Entity parseBase(String source) {
		return (Entity) parse(source);
	}

	@Override
	public final Copyable copy() {
		// copyInto fills a fresh slider that carries this name.
		return copyInto((Copyable) (new
				SliderControl(name)));
	}

	@Override
	public final Copyable copyInto(Copyable x) {
		if (x == null) {
			x = new SliderControl(new
					String(name));
		}
		SliderControl retObj = (SliderControl) x;
		// The constructor already built the track and handle from the layout; the copies that
		// super.copyInto appends would double them, so they are dropped.
		int built = retObj.getChildCount();
		super.copyInto(x);
		for (Entity extra : retObj.getChildren().subList(built, retObj.getChildCount())) retObj.removeChild(extra);
		return retObj;
	}
}
