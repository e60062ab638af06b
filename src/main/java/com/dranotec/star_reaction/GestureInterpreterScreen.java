/*
 * Turns mouse presses, drags and releases over a 960 by 720 panel into step-wise scrollUp and
 * scrollDown calls on the target SelectWindow. A press inside the panel is held back and opens a
 * gesture. onEvent feeds drag and release positions to applyScroll, while update counts hold time
 * and decays the scroll momentum. A gesture that ends before 120 units of movement or 0.25 seconds
 * of holding re-dispatches its press as a new mouse_l_down event.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Polygon;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.TouchState;

public final class GestureInterpreterScreen extends Entity {

	private Polygon panel;

	private boolean gestureActive;
	private float holdTime;
	private float pendingOffset;
	private boolean thresholdCrossed;
	private float startX;
	private float lastY;
	private float scrollAccumulator;

	private SelectWindow target;
	private boolean replaying;

	public GestureInterpreterScreen(SelectWindow target) {
		super("gesture_interpreter");

		this.target = target;

		panel = (Polygon)Shape.create(ShapeType.BOX);
		panel.size.set(960.0f, 720.0f);
		addChild(panel);

		gestureActive     = false;
		holdTime          = 0.0f;
		thresholdCrossed  = false;
		lastY             = 0.0f;
		startX            = 0.0f;
		replaying         = false;
		scrollAccumulator = 0.0f;
	}

	@Override
	public void onActivate() {
		if (disposed == true) {
			return;
		}
		super.onActivate();

		locked = true;
		Event.register(this, EventType.MOUSE);
	}

	/**
	 * Moves at most one step per call: from a press at y 100, a drag to 250 scrolls up once and
	 * sets lastY to 250, and so does a drag to 400. Once the threshold is crossed, only a live
	 * call may scroll, so a release then changes nothing. During a gesture each step adds or
	 * subtracts 120 from the momentum.
	 */
	private void applyScroll(float y, boolean live) {
		if (thresholdCrossed == true && live == false) {
			return;
		}

		if (thresholdCrossed == false) {
			if (Math.abs(y - lastY) >= 120.0f) {
				thresholdCrossed = true;
			}
		}

		if (thresholdCrossed == true && Math.abs(y - lastY) >= 120.0f) {
			if (y > lastY) {
				lastY = y;
				target.scrollUp();
				if (gestureActive == true) {
					scrollAccumulator += 120.0f;
				}
			} else {
				lastY = y;
				target.scrollDown();
				if (gestureActive == true) {
					scrollAccumulator -= 120.0f;
				}
			}
		}
	}

	@Override
	public void onEvent(Event event) {
		if (event.type == EventType.MOUSE) {
			TouchState touch = (TouchState)event.data;

			if (event.message.indexOf("_down") != -1) {
				// Ignore synthetic press generated during replay re-fire
				if (replaying == true) {
					return;
				}
				holdTime         = 0.0f;
				thresholdCrossed = false;
				startX           = touch.position.getX();
				lastY            = touch.position.getY();

				if (panel.contains(startX, lastY) == true) {
					gestureActive = true;
					event.stop();
				}
			} else if (event.message.equals("mouse_drag") == true) {
				if (gestureActive == true) {
					float x = touch.position.getX();
					float y = touch.position.getY();
					applyScroll(y, true);
					event.stop();
				}
			} else if (event.message.indexOf("_up") != -1) {
				if (gestureActive == true) {
					float x = touch.position.getX();
					float y = touch.position.getY();
					applyScroll(y, false);

					if (thresholdCrossed == true) {
						event.stop();
					} else {
						// The flag covers only the dispatch call, so this screen's own _down
						// branch skips the replayed press instead of starting a new gesture.
						replaying = true;
						Event replayEvent = new Event(null, EventType.MOUSE, "mouse_l_down", touch);
						Event.dispatch(replayEvent);
						replaying = false;
					}
					holdTime         = 0.0f;
					thresholdCrossed = false;
					gestureActive    = false;
				}
			}
		}

		if (event.isStopped() == false) {
			super.onEvent(event);
		}
	}

	@Override
	public void update(float delta) {
		super.update(delta);

		// Let leftover scroll momentum decay
		scrollAccumulator *= 0.9f;

		if (gestureActive == true) {
			holdTime += delta;
			if (holdTime >= 0.25f) {
				thresholdCrossed = true;
			}
		} else if (Math.abs(scrollAccumulator) >= 120.0f) {
			// Replay the remaining momentum as a scroll measured from zero
			lastY = 0.0f;
			// If 240 is left at release, it decays to 216, 194.4 and so on, giving six more upward
			// steps before it falls below 120.
			float y = lastY + scrollAccumulator;
			applyScroll(y, true);
		}
	}
}
