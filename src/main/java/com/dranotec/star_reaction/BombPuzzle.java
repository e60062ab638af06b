/*
 * Builds a set of sloped, coloured wires and has them defused one at a time, from the last one
 * built to the first. A "start" game event enables the current wire and "stop" disables it. Each
 * "wire_defuse" that a wire sends fades that wire out and moves on to the next wire. After the
 * last one, a "defuse" event tells the parent's root whether every wire reports wireActive.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Color;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.Scope;

import java.util.ArrayList;
import java.util.Iterator;

public final class BombPuzzle extends Entity
{
	/**
	 * activeIndex is the wire now in play. It counts down from wireCount - 1 and ends at -1 once
	 * all are defused; for example, 3 wires go 2, 1, 0, -1.
	 */
	private int wireCount, activeIndex;
	private ArrayList wires;

	public BombPuzzle(int wireCount)
	{
		super("bombpuzzle");

		this.wireCount = wireCount;
		Color[] colors = new Color[6];
		colors[0] = new Color(1.0f, 0.25f, 1.0f, 1.0f);
		colors[1] = new Color(0.25f, 0.25f, 1.0f, 1.0f);
		colors[2] = new Color(0.25f, 1.0f, 0.25f, 1.0f);
		colors[3] = new Color(1.0f, 1.0f, 0.25f, 1.0f);
		colors[4] = new Color(1.0f, 0.65f, 0.2f, 1.0f);
		colors[5] = new Color(1.0f, 0.25f, 0.25f, 1.0f);

		this.wires = new ArrayList();
		this.activeIndex = wireCount - 1;

		for (int i = 0; i < wireCount; ++i)
		{
			// y1 and y2 lie in [180, 420) and are re-rolled until at least 200 apart, so each wire
			// visibly slopes. Both are re-rolled: no y2 is that far from a y1 between 220 and 400.
			float y1 = 180.0f + Geometry.random()
				* 60 * 4, y2 = y1;
			while (Math.abs(y2 - y1) < 200)
			{
				y1 = 180.0f + Geometry.random() * 60 * 4;
				y2 = 180.0f + Geometry.random()
					* 60 * 4;
			}

			float wireLength = Geometry.distance(-430, y1, 430, y2);
			BombWire wire = new BombWire(30, wireLength, -430, y1, 430,
				y2);
			wire.name = wire.name + i;
			wire.transform.setPosition(0, 0, 999 + i);
			this.addChild(wire);

			// Colours repeat after six wires, so wire 6 takes colour 0. The wire keeps its full
			// colour as a property, while its tint starts at a tenth of it.
			Color c = colors[i % colors.length];
			wire.setProperty("color", c);

			wire.tint.set(c.red * 0.1f,
				c.green * 0.1f, c.blue * 0.1f, 1.0f);
			this.wires.add(wire);
			wire.visible = false;
			wire.onTick(1.0f);

		}
	}

	@Override
	public final void update()
	{
		if (this.disposed)
		{
			return;
		}
		super.update();
	}

	public final void disableCurrentWire()
	{
		// A wire must still be in play: at -1, reached once all are defused or when wireCount is
		// 0, the list lookup throws.
		BombWire wire = (BombWire) this.wires
			.get(this.activeIndex);
		wire.onEvent(new Event(null,
			EventType.GAME, "disable"));
	}

	@Override
	public final void onEvent(Event ev)
	{
		if (ev.type == EventType.GAME)
		{
			if (ev.message.equals("start"))
			{
				// "start" and "stop" both use the active wire.
				if (this.activeIndex >= 0)
				{
					BombWire bw =
						(BombWire) this.wires
							.get(this.activeIndex);
					bw.enable();
				}
				ev.stop();

			}
			else if (ev.message.equals("wire_defuse"))
			{
				BombWire wire = (BombWire) ev.source;
				wire.tint.fadeTo(wire.tint.red,
					wire.tint.green,
					wire.tint.blue,
					0.0f, 2.0f, Easing.CONSTANT);
				// The wire fades to transparent black over 2 s, and the kill action sends "kill"
				// to the wire once it reports reached_target_color.
				wire.tint.fadeTo(0, 0, 0, 0.0f, 2.0f,
					Easing.CONSTANT);
				wire.addAction(new Action("kill",
					new Event(wire,
						EventType.GAME,
						"reached_target_color"),
					new Event(wire,
						EventType.GAME, "kill"),
					Scope.LOCAL));

				this.activeIndex -= 1;
				if (this.activeIndex < 0)
				{
					boolean detonate = true;
					for (Iterator it =
						this.wires.iterator(); it
							.hasNext();)
					{
						BombWire w =
							(BombWire) it.next();
						if (!w.wireActive)
						{
							detonate = false;
						}
					}
					this.parent
						.getRoot()
						.onEvent(
							new Event(this.parent.getRoot(),
								EventType.GAME,
								"defuse",
								Boolean.valueOf(
									detonate)));
				}
				else
				{
					BombWire bw =
						(BombWire) this.wires
							.get(this.activeIndex);
					bw.enable();
				}
				ev.stop();
			}
			else if (ev.message.equals("stop"))
			{
				if (this.activeIndex >= 0)
				{
					BombWire bw =
						(BombWire) this.wires
							.get(this.activeIndex);
					bw.disable();
				}
				ev.stop();
			}
		}

		// Events handled above are stopped, so only the others go on to the base entity.
		if (!ev.isStopped())
		{
			super.onEvent(ev);
		}
	}
}
