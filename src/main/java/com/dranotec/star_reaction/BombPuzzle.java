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
	private int bombCount, activeIndex;
	private ArrayList bombs;

	public BombPuzzle(int bombCount)
	{
		super("bombpuzzle");

		this.bombCount = bombCount;
		Color[] colors = new Color[6];
		colors[0] = new Color(1.0f, 0.25f, 1.0f, 1.0f);
		colors[1] = new Color(0.25f, 0.25f, 1.0f, 1.0f);
		colors[2] = new Color(0.25f, 1.0f, 0.25f, 1.0f);
		colors[3] = new Color(1.0f, 1.0f, 0.25f, 1.0f);
		colors[4] = new Color(1.0f, 0.65f, 0.2f, 1.0f);
		colors[5] = new Color(1.0f, 0.25f, 0.25f, 1.0f);

		this.bombs = new ArrayList();
		// Wires are enabled from the last index down to 0, so activeIndex starts at the top.
		this.activeIndex = bombCount - 1;

		for (int i = 0; i < bombCount; ++i)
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

			// Wire length between the endpoints. y1 200 and y2 420 give sqrt(860² + 220²) ≈ 887.7.
			float x2 = Geometry.distance(-430, y1, 430, y2);
			BombWire obj1 = new BombWire(30, x2, -430, y1, 430,
				y2);
			obj1.name = obj1.name + i;
			// z of 999 + i keeps later wires stacked above earlier ones.
			obj1.transform.setPosition(0, 0, 999 + i);
			this.addChild(obj1);

			// Colours repeat every six wires. The tint starts at 10% of the colour, and the full
			// colour is kept as a property.
			Color c = colors[i % colors.length];
			obj1.setProperty("color", c);

			obj1.tint.set(c.red * 0.1f,
				c.green * 0.1f, c.blue * 0.1f, 1.0f);
			this.bombs.add(obj1);
			obj1.visible = false;
			obj1.onTick(1.0f);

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

	public final void disableCurrentBomb()
	{
		// Needs activeIndex of at least 0, which no longer holds after the last wire is defused.
		BombWire obj1 = (BombWire) this.bombs
			.get(this.activeIndex);
		obj1.onEvent(new Event(null,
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
						(BombWire) this.bombs
							.get(this.activeIndex);
					bw.enable();
				}
				ev.stop();

			}
			else if (ev.message.equals("wire_defuse"))
			{
				BombWire obj1 = (BombWire) ev.source;
				obj1.tint.fadeTo(obj1.tint.red,
					obj1.tint.green,
					obj1.tint.blue,
					0.0f, 2.0f, Easing.CONSTANT);
				// The wire fades out over 2 s. Its "kill" action fires on reached_target_color.
				obj1.tint.fadeTo(0, 0, 0, 0.0f, 2.0f,
					Easing.CONSTANT);
				obj1.addAction(new Action("kill",
					new Event(obj1,
						EventType.GAME,
						"reached_target_color"),
					new Event(obj1,
						EventType.GAME, "kill"),
					Scope.LOCAL));

				// After index 0 is defused, the root gets "defuse", true only if every wire still
				// reports wireActive.
				this.activeIndex -= 1;
				if (this.activeIndex < 0)
				{
					boolean detonate = true;
					for (Iterator it =
						this.bombs.iterator(); it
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
						(BombWire) this.bombs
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
						(BombWire) this.bombs
							.get(this.activeIndex);
					bw.disable();
				}
				ev.stop();
			}
		}

		if (!ev.isStopped())
		{
			super.onEvent(ev);
		}
	}
}
