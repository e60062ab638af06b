/*
 * A timed bomb piece on the board. It counts down once per markRefresh in turn-based play and by
 * itself in endless mode, shows the time on four digit sprites with a pulsing flash and a
 * recurring shake, and explodes when the timer reaches zero. A quick double press lifts the bomb
 * off the board, zooms it up and opens a BombPuzzle inside it. Each animation step is an Action
 * that sends a GAME event back into onEvent: show_inside, load_inside_gfx, embiggen and
 * resume_countdown to open; begin_show_outside, show_outside, unload_inside_gfx and moveback to
 * close. moveback ends in defuse_explode or bomb_explode, and the flags in_play, defusing,
 * defused, time_up and frozen carry state between these handlers and onTick.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.Assets;
import com.dranotec.core.Keyframe;
import com.dranotec.core.Keyframes;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Geometry;
import com.dranotec.core.Interpolator;
import com.dranotec.core.Platform;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TweenValue;
import java.util.ArrayList;

/**
 * Uses the board cell fields and helpers it inherits from BoardObject (row, column, button,
 * swappable, updateBounds) to sit in and return to its cell.
 */
public final class Bomb extends BoardObject {
	private Assets sprite;
	private Assets flash_texture;
	/**
	 * Remaining time, from its start value down to 0; the digits show this value times 100.
	 */
	private TweenValue life_timer;
	/**
	 * Passed to BombPuzzle in load_inside_gfx; 3, 5 or 7 depending on the bomb type.
	 */
	private int puzzle_size;
	/**
	 * Set by the defuse event; moveback then picks defuse_explode over bomb_explode, and onTick
	 * stops pulsing.
	 */
	private boolean defused;
	/**
	 * True from the opening double press until moveback; while it is set, bomb_explosion events
	 * are stopped here and presses are ignored.
	 */
	private boolean in_play;
	/**
	 * True while the open animation runs (press to resume_countdown) and again from defuse on.
	 */
	private boolean defusing;
	private Entity shine;
	private Entity flash;
	/**
	 * Flash pulse rate chosen in onTick from the remaining time; at 0 the flash alpha stays where
	 * it was.
	 */
	private float pulse_speed;
	private float pulse_phase;
	private ArrayList<Entity> digits;
	/**
	 * Origin of the digit row relative to the bomb centre; each of the four digits sits 16 units
	 * further right.
	 */
	private int digit_x;
	private int digit_y;
	private int flash_y;
	/**
	 * Next endless time mark at which a digit copy pops up: 50 for a 60 timer, then lower by 10
	 * after each pop.
	 */
	private int endless_step;
	/**
	 * Latched once the timer reaches 0; it stops the shake and makes onTick jitter the offset.
	 */
	private boolean exploded;
	/**
	 * Holds only the shake timer in onTick, not the countdown.
	 */
	public boolean paused;
	private float shake_timer;
	private float shake_interval;
	/**
	 * Time of a first press that waits for a second one; -1 means there is none.
	 */
	private float last_press_time;
	/**
	 * Cell position stored when the bomb is opened; moveback tweens back to it.
	 */
	private float saved_x;
	private float saved_y;
	
	private Entity inside;
	/**
	 * Set when the timer runs out or in bomb_explode; a time-up close keeps the digits visible.
	 */
	private boolean time_up;
	/**
	 * Endless mode only: read from the defuse event's data; a perfect defuse recolours stars and
	 * pushes a CHAIN move.
	 */
	private boolean perfect;
	/**
	 * Set by the freeze event and not cleared here; it blocks presses and markRefresh countdown
	 * steps.
	 */
	private boolean frozen;
	/** Set by a BlackHole piece when it pulls this bomb in. */
	public boolean absorbed;
	/** The button takes presses only: an endless bomb cannot be dragged (see onActivate). */
	private boolean pressOnly;
	
	/**
	 * Loads the art, the timer and the digit offsets for the type, then builds the children: the
	 * hidden inside view, the flash, four digits and, except on Android, a shine overlay.
	 */
	public Bomb(PieceType type) {
		super("bomb");
		this.type = type;
		
		// Bombs can be swapped only outside endless mode.
		boolean endless = GameState.mode == GameMode.ENDLESS;
		if (endless) {
			this.swappable = false;
		} else {
			this.swappable = true;
		}
		frozen = false;
		
		// The default of 30 is kept only for a type outside the three bomb cases.
		float time = 30;
		shake_interval = 10;
		shake_timer = shake_interval;
		Assets shine_texture = null;
		switch (type) {
		case BOMB1:
			sprite = Assets.load("gfx/stars/bomb1");
			if (Core.platform != Platform.ANDROID) {
				shine_texture = Assets.load("gfx/stars/bomb1_alpha");
			}
			digit_x = -24;
			digit_y = -22;
			flash_y = -5;
			puzzle_size = 3;
			if (endless) {
				time = 60;
			} else {
				// Turn-based timers count markRefresh steps: 6, 5 and 4 for the three types.
				time = 6;
			}
			break;
		case BOMB2:
			sprite = Assets.load("gfx/stars/bomb2");
			if (Core.platform != Platform.ANDROID) {
				shine_texture = Assets.load("gfx/stars/bomb2_alpha");
			}
			digit_x = -24;
			digit_y = -18;
			flash_y = 0;
			puzzle_size = 5;
			if (endless) {
				time = 60;
			} else {
				time = 5;
			}
			break;
		case BOMB3:
			sprite = Assets.load("gfx/stars/bomb3");
			if (Core.platform != Platform.ANDROID) {
				shine_texture = Assets.load("gfx/stars/bomb3_alpha");
			}
			digit_x = -24;
			digit_y = -16;
			flash_y = 0;
			puzzle_size = 7;
			if (endless) {
				time = 60;
			} else {
				time = 4;
			}
			break;
		}
		if (endless) {
			// With 60 this gives 50, the first mark that onTick checks.
			endless_step = (int)time - 10;
		}

		sprites.add("default", sprite);
		flash_texture = Assets.load("gfx/stars/bomb_flash");
		
		inside = Entity.create("inside");
		inside.sprites.add("inside", Assets.load("gfx/stars/bomb_inside"));
		inside.hidden = true;
		inside.position.set(0, 0, 1);
		// At scale 0.1 the inside view, once the bomb is zoomed to 9.8958 in embiggen, draws at
		// about 0.99.
		inside.scale.set(0.1f, 0.1f);
		addChild(inside);
		Entity inside_border = Entity.create("inside_border");
		inside_border.sprites.set(Assets.load("gfx/stars/bomb_border"));
		// Depth 999 keeps the border above the puzzle that load_inside_gfx adds to inside.
		inside_border.position.set(0, 0, 999);
		inside.addChild(inside_border);
		
		flash = Entity.create("flash");
		flash.sprites.set(flash_texture);
		flash.position.set(0, flash_y, 100);
		// Starts invisible; onTick drives its alpha with the pulse.
		flash.color.alpha = 0;
		addChild(flash);
		
		// The range 0..time bounds the value; the name matches the
		// "bomb_life_minimum_value_reached" event handled in onEvent.
		life_timer = new TweenValue("bomb_life", time, Curve.range(0, time));
		// Endless timers run down on their own; the others change only through markRefresh.
		if (endless) {
			life_timer.setDelta(-1);
		}
		addValue(life_timer);
		
		pulse_speed = 0;
		pulse_phase = 0;
		
		digits = new ArrayList<Entity>();
		// Four digits hold time × 100; for example 5 shows as 0500.
		for (int i = 0; i < 4; i++) {
			Entity digit = Entity.create("digit"+i);
			digit.sprites.add("0", Assets.load("gfx/ui/digital_numbers/0"));
			digit.sprites.add("1", Assets.load("gfx/ui/digital_numbers/1"));
			digit.sprites.add("2", Assets.load("gfx/ui/digital_numbers/2"));
			digit.sprites.add("3", Assets.load("gfx/ui/digital_numbers/3"));
			digit.sprites.add("4", Assets.load("gfx/ui/digital_numbers/4"));
			digit.sprites.add("5", Assets.load("gfx/ui/digital_numbers/5"));
			digit.sprites.add("6", Assets.load("gfx/ui/digital_numbers/6"));
			digit.sprites.add("7", Assets.load("gfx/ui/digital_numbers/7"));
			digit.sprites.add("8", Assets.load("gfx/ui/digital_numbers/8"));
			digit.sprites.add("9", Assets.load("gfx/ui/digital_numbers/9"));
			digit.sprites.showSprite("0");
			digit.color.set(1, 0, 0, 1);
			digit.scale.set(0.17f, 0.17f);
			digit.position.set(digit_x + i * 16, digit_y, 2);
			digits.add(digit);
			addChild(digit);
		}
		
		exploded = false;
		paused = false;
		in_play = false;
		defusing = false;
		
		last_press_time = -1;
		
		time_up = false;
		perfect = false;
		
		if (Core.platform != Platform.ANDROID) {
			shine = Entity.create("bomb_shine");
			shine.sprites.set(shine_texture);
			shine.color.alpha = 0;
			shine.position.set(0, 0, 20);
			// Alpha goes 0, 1, 0 over 0.55 s; the rollover and rollout events switch the
			// interpolator between REVERSE and NONE.
			Keyframes a = new Keyframes();
			a.add(new Keyframe(new float[] {1, 1, 1, 0}));
			a.add(new Keyframe(new float[] {1, 1, 1, 1}));
			a.add(new Keyframe(new float[] {1, 1, 1, 0}));
			shine.color.tween.addKeyframes(a, 0.55f, Easing.CONSTANT);
			shine.color.tween.play();
			shine.color.tween.interpolator = Interpolator.REVERSE;
			addChild(shine);
		} else {
			shine = null;
		}
	}
	
	@Override
	public final void onActivate() {
		if (disposed) {
			return;
		}
		
		super.onActivate();
		Event.register(this, EventType.GAME);
		// BoardObject.createObject turns an endless bomb's button off so it cannot be dragged;
		// the button still has to take the double press that opens the bomb, so it is turned
		// back on here and onEvent keeps its other pointer events from the drag handling.
		if (button != null && !button.enabled) {
			button.enabled = true;
			button.draggable = false;
			pressOnly = true;
		}
	}
	
	@Override
	public final void reset() {
		Sound.play(Sound.load("explosion", Assets.load("snd/sfx/explosion1")));
		
		float[] pos = this.position.getAbsolute();
		Entity explosion = Entity.create("explosion");
		explosion.sprites.set(Assets.load("gfx/special/explosion"));
		// Drawn one step above the bomb's parent so it is not hidden by the board (one step above
		// the bomb itself once the bomb is off the board).
		explosion.position.set(pos[0], pos[1], (parent instanceof Entity ? ((Entity)parent).position.getAbsolute()[2] : pos[2]) + 1);
		// Random rotation scaled by π, so repeated explosions do not look the same.
		explosion.rotation.set(Geometry.random() * (float)Math.PI);
		explosion.addAction(new Action("kill",
				new Event(explosion, EventType.GAME, "animation_stop"),
				new Event(explosion, EventType.GAME, "kill"),
				Scope.LOCAL));
		Core.currentEntities.add(explosion);
		
		// In endless mode a bomb reset with time left counts as defused. The score target rises by
		// diffuse_size × 3000; a type value of 12 gives 2, so 6000 points and a "bomb_defused_2"
		// event to the Board.
		if (GameState.mode == GameMode.ENDLESS && life_timer.getValue() > 0) {
			int diffuse_size = type.getValue() - 10;
			int score_diff = diffuse_size * 3000;
			ParboxPanel.getInstance().scoreMeter.setTargetValue(ParboxPanel.getInstance().scoreMeter.getTargetValue() + score_diff);
			Board.getInstance().onEvent(new Event(this, EventType.GAME, "bomb_defused_" + diffuse_size));
		}
	}
	
	@Override
	public final void markRefresh() {
		super.markRefresh();
		if (GameState.mode == GameMode.ENDLESS) {
			return;
		}
		if (frozen) {
			return;
		}
		life_timer.decrement(1);
		showDigitEffect();
	}
	
	public final boolean isInPlay() {
		return in_play;
	}
	public final boolean isDefusing() {
		return defusing;
	}
	
	private void updateDigits() {
		// Time × 100 as text, right-aligned into the four digits with leading zeros: 4.5 becomes
		// "450", the offset is 1, and the row shows 0, 4, 5, 0.
		String time = ""+Math.round(life_timer.getValue()*100);
		int digit_offset = digits.size() - time.length();
		for (int i = 0; i < digits.size(); i++) {
			if (i >= digit_offset) {
				digits.get(i).sprites.showSprite(""+time.charAt(i - digit_offset));
			} else {
				digits.get(i).sprites.showSprite("0");
			}
		}
	}
	
	private void showDigitEffect() {
		// Pops a detached copy of the digit row above the bomb that grows and fades.
		float old_time = life_timer.getValue();
		if (GameState.mode == GameMode.ENDLESS) {
			// In endless mode the timer is briefly set to the step value so the popped-up copy
			// shows a round number such as 50.00, not the live time; the end of this method restores it.
			life_timer.setValue(endless_step);
		}
		
		updateDigits();
		float[] pos = this.position.getAbsolute();
		Entity effect = Entity.create("digit_effect");
		effect.scale.set(0.17f, 0.17f);
		// Placed at the bomb's absolute position plus digit_y, at depth 35, so it is drawn
		// independently of the bomb.
		effect.position.set(pos[0], pos[1] + digit_y, 35);
		for (Entity digit : digits) {
			Entity new_digit = (Entity) digit.copy();
			// 5.882353 is 1 / 0.17. The copy gets scale 1 inside a parent scaled 0.17, so its x is
			// scaled up to keep the original spacing when it first appears.
			new_digit.position.set(new_digit.position.getX() * 5.882353f, 0);
			new_digit.scale.set(1, 1);
			// Switches to the basic number art that has the same name as the digit's current
			// sprite.
			new_digit.sprites.add("this_one", Assets.load("gfx/ui/digital_numbers_basic/" + new_digit.sprites.current.name));
			new_digit.sprites.showSprite("this_one");
			effect.addChild(new_digit);
		}
		// Grows to 0.8 with an elastic ease while fading out over 1.5 s; reaching the target
		// colour kills it.
		effect.scale.tweenTo(0.8f, 0.8f, 1.5f, Easing.ELASTICOUT);
		effect.color.tweenTo(1, 1, 1, 0, 1.5f, Easing.EASEIN);
		effect.addAction(new Action("kill",
				new Event(effect, EventType.GAME, "reached_target_color"),
				new Event(effect, EventType.GAME, "kill"),
				Scope.LOCAL));
		
		Core.currentEntities.add(effect);
		
		if (GameState.mode == GameMode.ENDLESS) {
			life_timer.setValue(old_time);
			updateDigits();
		}
	}
	
	public final boolean isTimeUp() {
		return time_up;
	}
	
	/**
	 * Marks the bomb with a named state, held as an empty component of that name until it is
	 * removed: "tutorial_freeze" keeps the countdown stopped when the bomb is opened (Board takes
	 * it off when the tutorial ends).
	 */
	public final void setState(String state) {
		// Adding only when the component is absent keeps repeated calls from stacking duplicates.
		if (!hasComponent(state)) {
			addComponent(new Entity2(state));
		}
	}
	
	@Override
	public final void onEvent(Event event) {
		if (event.type != EventType.GAME) {
			// Among non-GAME events only GUI ones matter, and none while the bomb is frozen.
			if (event.type == EventType.GUI && !frozen) {
				if (event.source == this && event.message.equals("press")) {
					if (!in_play) {
						// a second press within 0.25 s opens the bomb
						if (Core.elapsedTime - last_press_time < 0.25f) {
							// check for tutorials 
							Board board = Board.getInstance();
							// During a tutorial a bomb flagged no_defuse swallows the double
							// press.
							if (board.activeTutorial != null && hasFlag("no_defuse")) {
								event.stop();
								return;
							}
							
							removeComponent("CSparkle");
							// Clears the pair so the next press after the bomb returns starts a
							// new one.
							last_press_time = -1;
							if (shine != null) shine.hidden = true;
							defusing = true;
							in_play = true;
							button.enabled = false;
							// The countdown pauses for the zoom animation and starts again in
							// resume_countdown, unless tutorial_freeze is set.
							life_timer.running = false;
							board.startAnimations();
							board.pendingTutorial = true;
							board.disableTiles();
							saved_x = position.getX();
							saved_y = position.getY();
							if (position.tween != null) position.tween.stop();
							position.tween = null;
							if (position.tween != null) position.tween.stop();
							position.tween = null;
							// The cell limits (BoardObject.updateBounds, tutorial pins) would hold the
							// bomb to board coordinates once it is top-level; "moveback" sets them
							// again.
							position.xRange = null;
							position.yRange = null;
							float[] pos = this.position.getAbsolute();
							// A zero-length tween moves the bomb to its absolute board position at
							// depth 99 before it becomes a top-level entity, so it stays in place
							// on screen.
							position.tweenTo(pos[0], pos[1], 99, 0, Easing.CONSTANT);
							active = false;
							Core.currentEntities.add(this);
							// Back on once it has left the board (the panel is moved the same way
							// in "embiggen"); an inactive entity is neither updated nor sent events.
							active = true;
							// Then it glides to the board's position over 0.5 s; arrival fires
							// show_inside.
							position.tweenTo(board.position.getX(), board.position.getY(), 99, 0.5f, Easing.EASEOUT);
							addAction(new Action("show_inside",
									new Event(this, EventType.GAME, "reached_target_location"),
									new Event(this, EventType.GAME, "show_inside"),
									Scope.LOCAL));
						} else {
							last_press_time = Core.elapsedTime;
						}
					}
				} else if (event.source == this && event.message.equals("rollover")) {
					if (shine != null) {
						shine.color.tween.interpolator = Interpolator.REVERSE;
						shine.color.tween.play();
					}
				} else if (event.source == this && event.message.equals("rollout")) {
					if (shine != null) {
						shine.color.tween.interpolator = Interpolator.NONE;
					}
				}
			}
		}
		if (event.type == EventType.GAME) {
			if (event.message.equals("start")
					|| event.message.equals("stop")) {
				// Passes start and stop on to the BombPuzzle that load_inside_gfx created.
				BombPuzzle puzzle = (BombPuzzle)inside.getChild("bombpuzzle");
				puzzle.onEvent(event);
			}
			if (event.message.equals("give_up_pressed")) {
				// Giving up while open fades the bomb out over 0.25 s, drops its pending chain
				// actions, and fades and kills the "bomb_bg" backdrop made in embiggen.
				if (in_play) {
					color.tweenTo(1, 1, 1, 0, 0.25f, Easing.CONSTANT);
					enabled = false;
					clearActions();
					Entity bg = Core.currentEntities.find("bomb_bg");
					if (bg != null) {
						bg.color.tweenTo(0, 0, 0, 0, 0.25f, Easing.CONSTANT);
						bg.removeComponent("CButton");
						bg.addAction(new Action("kill",
								new Event(bg, EventType.GAME, "reached_target_color"),
								new Event(bg, EventType.GAME, "kill"),
								Scope.LOCAL));
					}
					event.stop();
				}
			} else if (event.message.equals("freeze")) {
				// A frozen bomb stops counting and ignores presses; an ice block is drawn on top,
				// and onTick fades the flash.
				frozen = true;
				life_timer.running = false;
				Entity ice = Entity.create("ice");
				ice.sprites.set(Assets.load("gfx/special/iceblock"));
				ice.color.alpha = 0.75f;
				ice.position.set(0, 0, 999);
				addChild(ice);
			}
			// While the bomb is open, any bomb_explosion, its own time-up close or a tutorial skip
			// disables the puzzle's current wire. Stopping the event keeps it from reaching
			// BoardObject and the dispatch beyond, but the checks below in this method still run.
			if (event.type == EventType.GAME && in_play && (event.message.equals("bomb_explosion") || (event.source == this && time_up && event.message.equals("begin_show_outside")) || event.message.equals("skip_tutorial"))) {
				BombPuzzle puzzle = (BombPuzzle)inside.getChild("bombpuzzle");
				if (puzzle != null) puzzle.disableCurrentWire();
				event.stop();
				if (event.message.equals("skip_tutorial")) {
					// A tutorial skip also removes the backdrop, like giving up, but leaves the
					// bomb visible.
					enabled = false;
					clearActions();
					Entity bg = Core.currentEntities.find("bomb_bg");
					if (bg != null) {
						bg.color.tweenTo(0, 0, 0, 0, 0.25f, Easing.CONSTANT);
						bg.removeComponent("CButton");
						bg.addAction(new Action("kill",
								new Event(bg, EventType.GAME, "reached_target_color"),
								new Event(bg, EventType.GAME, "kill"),
								Scope.LOCAL));
					}
					event.stop();
				}
			}
			if (event.source == this) {
				if (event.message.equals("bomb_life_minimum_value_reached")) {
					// On the board, a time-up explodes at once. When the bomb is open, the close
					// sequence runs first, and moveback then leads to bomb_explode because defused
					// is false.
					time_up = true;
					if (!in_play) {
						Event.dispatch(new Event(this, EventType.GAME, "bomb_explosion"));
					} else {
						onEvent(new Event(this, EventType.GAME, "begin_show_outside"));
					}
					
					event.stop();
				} else if (event.message.equals("show_inside")) {
					// Each trigger action fires once, so each handler removes the action that
					// fired it.
					removeAction("show_inside");
					Entity outside = Entity.create("outside");
					// A cover sprite named after the bomb art plus "_outside" grows to 1.5, then
					// slides toward (-200, -200) and fades. Reaching its scale loads the inside;
					// the end of the fade starts embiggen.
					outside.sprites.set(Assets.load(sprite.getPath() + "_outside"));
					outside.position.set(0, 0, 1000);
					outside.scale.tweenTo(1.5f, 1.5f, 0.5f, Easing.EASEOUT);
					Action move_and_fade = new Action("move_and_fade",
							new Event(outside, EventType.GAME, "reached_target_scale"),
							new Event[] {
								new Event(outside, EventType.GAME, "location.tweenTo", new Object[] {-200f, -200f, 1000f, 0.5f, Easing.EASEOUT}),
								new Event(outside, EventType.GAME, "color.tweenTo", new Object[] {0f, 0f, 0f, 0f, 0.5f, Easing.EASEOUT}),
							},
							Scope.LOCAL);
					move_and_fade.endMode = ActionEnd.KILL;
					outside.addAction(move_and_fade);
					addChild(outside);
					addAction(new Action("load_inside_gfx",
							new Event(outside, EventType.GAME, "reached_target_scale"),
							new Event(this, EventType.GAME, "load_inside_gfx"),
							Scope.LOCAL));
					addAction(new Action("embiggen",
							new Event(outside, EventType.GAME, "reached_target_color"),
							new Event(this, EventType.GAME, "embiggen"),
							Scope.LOCAL));
					
					event.stop();
				} else if (event.message.equals("begin_show_outside")) {
					// Starts closing: the backdrop fades and is killed, the bomb scales back to 1,
					// and show_outside follows.
					Entity bg = Core.currentEntities.find("bomb_bg");
					bg.color.tweenTo(0, 0, 0, 0, 0.5f, Easing.EASEOUT);
					bg.addAction(new Action("kill",
							new Event(bg, EventType.GAME, "reached_target_color"),
							new Event(bg, EventType.GAME, "kill"),
							Scope.LOCAL));
					scale.tweenTo(1, 1, 0.5f, Easing.CONSTANT);
					addAction(new Action("show_outside",
							new Event(this, EventType.GAME, "reached_target_scale"),
							new Event(this, EventType.GAME, "show_outside"),
							Scope.LOCAL));
					ParboxPanel panel = ParboxPanel.getInstance();
					// The panel goes back to depth 0 from the 99 that embiggen gave it. It is
					// taken out of the entity list and put back, with flushes and while inactive,
					// the same way as in embiggen.
					panel.active = false;
					Core.currentEntities.remove(panel);
					Core.currentEntities.flush();
					panel.position.tweenTo(panel.position.getX(), panel.position.getY(), 0, 0, Easing.CONSTANT);
					Core.currentEntities.add(panel);
					Core.currentEntities.flush();
					panel.active = true;
					event.stop();
				} else if (event.message.equals("show_outside")) {
					removeAction("show_outside");
					Entity outside = getChild("outside");
					// The cover comes back to the centre and turns opaque; once its colour is
					// reached it scales back to 1, which triggers unload_inside_gfx.
					outside.position.tweenTo(0, 0, 1000, 0.5f, Easing.EASEOUT);
					outside.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.EASEOUT);
					Action a = new Action("scaledown",
							new Event(outside, EventType.GAME, "reached_target_color"),
							new Event(outside, EventType.GAME, "scale.tweenTo", new Object[] {1f, 1f, 0.5f, Easing.EASEOUT}),
							Scope.LOCAL);
					a.endMode = ActionEnd.KILL;
					outside.addAction(a);
					addAction(new Action("unload_inside_gfx",
							new Event(outside, EventType.GAME, "reached_target_scale"),
							new Event(this, EventType.GAME, "unload_inside_gfx"),
							Scope.LOCAL));
					event.stop();
				} else if (event.message.equals("load_inside_gfx")) {
					removeAction("load_inside_gfx");
					// Hides the bomb art, shows the inside, dims the digits and moves them and the
					// flash for the open view, then builds the puzzle of puzzle_size.
					sprites.showSprite(null);
					inside.hidden = false;
					for (Entity digit : digits) {
						digit.color.alpha = 0.5f;
						digit.position.set(digit.position.getX(), -21);
					}
					flash.position.set(0, -5);
					BombPuzzle puzzle = new BombPuzzle(puzzle_size);
					inside.addChild(puzzle);
					event.stop();
				} else if (event.message.equals("unload_inside_gfx")) {
					removeAction("unload_inside_gfx");
					removeChild("outside");
					// A defused bomb's digits are hidden; after a time-up they stay visible.
					if (!time_up) {
						for (Entity digit : digits) {
							digit.hidden = true;
						}
					}
					sprites.showSprite("default");
					inside.hidden = true;
					for (Entity digit : digits) {
						digit.color.alpha = 1;
						digit.position.set(digit.position.getX(), digit_y);
					}
					flash.position.set(0, flash_y);
					onEvent(new Event(this, EventType.GAME, "moveback"));
					event.stop();
				} else if (event.message.equals("moveback")) {
					active = false;
					// Re-parents the bomb to the Board while it is inactive, then restores its
					// cell bounds.
					Core.currentEntities.remove(this);
					Core.currentEntities.flush();
					Board board = Board.getInstance();
					board.addChild((Entity) this);
					active = true;
					updateBounds();
					// Back on the board it is no longer zoomed in, so its own "bomb_explosion"
					// goes on to GameplayScene.
					in_play = false;
					// A zero-length tween first puts it at the board centre at depth 300, where it
					// was shown, then it glides home over 1 s. Arrival fires defuse_explode or
					// bomb_explode, depending on defused.
					position.tweenTo(board.getWidth() / 2, board.getHeight() / 2, 300, 0, Easing.CONSTANT);
					position.tweenTo(saved_x, saved_y, position.getZ(), 1, Easing.EASEOUT);
					if (defused) {
						addAction(new Action("defuse_explode",
								new Event(this, EventType.GAME, "reached_target_location"),
								new Event(this, EventType.GAME, "defuse_explode"),
								Scope.LOCAL));
					} else {
						addAction(new Action("bomb_explode",
								new Event(this, EventType.GAME, "reached_target_location"),
								new Event(this, EventType.GAME, "bomb_explode"),
								Scope.LOCAL));
					}
					event.stop();
				} else if (event.message.equals("embiggen")) {
					removeAction("embiggen");
					// Runs after the cover has faded: a 1920×1080 black backdrop fades to 0.75
					// alpha at depth 98, just under the bomb's 99.
					Entity bg = Entity.create("bomb_bg");
					bg.sprites.set(Assets.load("gfx/pixel"));
					bg.color.set(0, 0, 0, 0);
					bg.color.tweenTo(0, 0, 0, 0.75f, 0.5f, Easing.EASEOUT);
					bg.scale.set(1920, 1080);
					bg.position.set(0, 0, 98);
					bg.addComponent(Flare.getInstance());
					Core.currentEntities.add(bg);
					// Zooms the bomb over 0.5 s; reaching the scale fires resume_countdown, and
					// the panel is lifted to depth 99 alongside it.
					scale.tweenTo(9.8958f, 9.8958f, 0.5f, Easing.EASEOUT);
					addAction(new Action("resume_countdown",
							new Event(this, EventType.GAME, "reached_target_scale"),
							new Event(this, EventType.GAME, "resume_countdown"),
							Scope.LOCAL));
					ParboxPanel panel = ParboxPanel.getInstance();
					panel.active = false;
					Core.currentEntities.remove(panel);
					Core.currentEntities.flush();
					panel.position.tweenTo(panel.position.getX(), panel.position.getY(), 99, 0, Easing.CONSTANT);
					Core.currentEntities.add(panel);
					Core.currentEntities.flush();
					panel.active = true;
					event.stop();
				} else if (event.message.equals("resume_countdown")) {
					removeAction("resume_countdown");
					// A tutorial_freeze state set through setState keeps the timer stopped.
					if (!hasComponent("tutorial_freeze")) life_timer.running = true;
					Entity puzzle = inside.getChild("bombpuzzle");
					puzzle.onEvent(new Event(null, EventType.GAME, "start"));
					defusing = false;
					Board board = Board.getInstance();
					if (board.activeTutorial != null) {
						board.advanceTutorial();
					}
					event.stop();
				} else if (event.message.equals("defuse")) {
					defused = true;
					// Delta 0 stops the timer changing before the close sequence starts.
					life_timer.setDelta(0);
					onEvent(new Event(this, EventType.GAME, "begin_show_outside"));
					defusing = true;
					if (GameState.mode == GameMode.ENDLESS) {
						// The event's data is read as a boolean only in endless mode.
						perfect = (boolean)event.data;
						if (perfect) {
							Entity perfect_defuse = Entity.create("perfect_defuse");
							perfect_defuse.sprites.set(Assets.load("gfx/ui/perfect_defuse"));
							// Starts at the bomb's x, one sprite height above the top of the main
							// layer, and pops in over 2 s.
							perfect_defuse.position.set(position.getX(), Core.mainLayer.getTop() + perfect_defuse.sprites.getHeight());
							perfect_defuse.scale.set(0, 0);
							perfect_defuse.scale.tweenTo(1, 1, 2, Easing.ELASTICOUT);
							// The first reached scale (end of the pop-in) starts a 0.5 s shrink to
							// 0 and enables the kill action. With CATCH and TOGGLE this action
							// does not fire again when the shrink ends; the kill action handles
							// that.
							Action a = new Action("scaledown",
									new Event(perfect_defuse, EventType.GAME, "reached_target_scale"),
									new Event[] {
										new Event(perfect_defuse, EventType.GAME, "scale.tweenTo", new Object[] {0f, 0f, 0.5f, Easing.CONSTANT}),
										new Event(perfect_defuse, EventType.GAME, "enable_trigger", "kill"),
									},
									Scope.LOCAL);
							a.consumeMode = ConsumeMode.CATCH;
							a.endMode = ActionEnd.TOGGLE;
							perfect_defuse.addAction(a);
							a = new Action("kill",
									new Event(perfect_defuse, EventType.GAME, "reached_target_scale"),
									new Event(perfect_defuse, EventType.GAME, "kill"),
									Scope.LOCAL);
							a.enabled = false;
							perfect_defuse.addAction(a);
							Core.currentEntities.add(perfect_defuse);
						}
					}
					event.stop();
				} else if (event.message.equals("defuse_explode")) {
					removeAction("defuse_explode");
					// Drops the bomb to depth -5 before it is removed from the board.
					position.tweenTo(position.getX(), position.getY(), -5, 0, Easing.CONSTANT);
					Board board = Board.getInstance();
					if (GameState.mode != GameMode.ENDLESS) {
						// Turn-based defuse clears the eight neighbours; the bomb's own cell is
						// removed below, after enableTiles.
						for (int i = column - 1; i <= column + 1; i++) {
							for (int j = row - 1; j <= row + 1; j++) {
								if (i == column && j == row) continue;
								board.removeTile(i, j);
							}
						}
						// In turn-based play the defuse counts as a move and queues
						// BOMB_EXPLODE_NORMAL.
						board.moveCount++;
						board.queueMove(new Move(ActionType.BOMB_EXPLODE_NORMAL));
					} else {
						if (perfect) {
							// Picks a random colour between the VIOLET and RED values for all the
							// stars it hits.
							PieceType color = PieceType.values()[Geometry.randomInt(PieceType.VIOLET.getValue(), PieceType.RED.getValue())];
							int diffuse_size = type.getValue() - 10;
							// diffuse_size 1 gives a plus shape of radius 1 (cells off both the
							// bomb's row and column are skipped); 2 gives a 3×3 square and 3 a 5×5
							// square. Stars take the colour, rocks are removed and empty cells are
							// skipped.
							boolean star_only = diffuse_size == 1;
							if (diffuse_size == 2) diffuse_size = 1;
							if (diffuse_size == 3) diffuse_size = 2;
							for (int i = column - diffuse_size; i <= column + diffuse_size; i++) {
								for (int j = row - diffuse_size; j <= row + diffuse_size; j++) {
									if (star_only && (i != column && j != row)) continue;
									BoardObject obj = board.getTile(i, j);
									if (obj == null) continue;
									if (obj instanceof Star) {
										((Star)obj).changeColorTo(color);
									} else if (obj instanceof Rock) {
										board.removeTile(i, j);
									}
								}
							}
						}
					}
					// Runs in both modes: lifts the tutorial hold, turns the tiles back on,
					// removes the bomb's own cell and records the defuse.
					board.pendingTutorial = false;
					board.enableTiles();
					board.removeTile(column, row);
					Move.push(new Move(ActionType.BOMB_DEFUSE));
					if (GameState.mode == GameMode.ENDLESS && perfect) {
						Move.push(new Move(ActionType.CHAIN));
					}
					event.stop();
				} else if (event.message.equals("bomb_explode")) {
					// Arrival back at the cell for a bomb that was not defused. in_play is false
					// by now, so the bomb_explosion it dispatches is not stopped here.
					clearActions();
					position.tweenTo(position.getX(), position.getY(), -5, 0, Easing.CONSTANT);
					time_up = true;
					Event.dispatch(new Event(this, EventType.GAME, "bomb_explosion"));
					event.stop();
				}
			}
		}
		
		// For a press-only bomb its own GUI events stop here, so BoardObject's drag handling never
		// sees them.
		if (pressOnly && event.type == EventType.GUI && event.source == this) {
			event.stop();
		}
		if (!event.isStopped()) {
			super.onEvent(event);
		}
	}
	
	@Override
	public final void onTick(float time) {
		super.onTick(time);
		// When defused or frozen, the flash fades to 0 over 0.5 s once its current tween is idle.
		if (defused || frozen) {
			if (flash.color.alpha != 0 && flash.color.isIdle()) {
				flash.color.tweenTo(1, 1, 1, 0, 0.5f, Easing.CONSTANT);
			}
		} else {
			updateDigits();
			float timer = life_timer.getValue();
			// Turn-based timers of 4 to 6 pulse at 0.37 from the start and at 0.7 below 1; an
			// endless 60 timer stays still until it drops below 20.
			if (timer < 1) {
				if (pulse_speed != 0.7f) {
					pulse_speed = 0.7f;
				}
			} else if (timer < 10) {
				if (pulse_speed != 0.37f) {
					pulse_speed = 0.37f;
				}
			} else if (timer < 15) {
				if (pulse_speed != 0.21f) {
					pulse_speed = 0.21f;
				}
			} else if (timer < 20) {
				pulse_speed = 0.11f;
			} else {
				pulse_speed = 0;
			}
			
			if (pulse_speed != 0) {
				// Each tick adds speed × time × 50 to the phase; 0.37 at 1/60 s adds about 0.31
				// radians. Alpha swings between 0 and 0.5.
				pulse_phase += pulse_speed * time * 50;
				flash.color.alpha = 0.5f * (0.5f + (float)Math.sin(pulse_phase) * 0.5f);
			}
			
			if (GameState.mode == GameMode.ENDLESS) {
				// Pops the digit copy at 50, 40 and so on, but not while the bomb is open; at most
				// one pop per tick.
				if (!in_play && timer <= endless_step) {
					showDigitEffect();
					endless_step -= 10;
				}
			}
			
			// Board.zoomed and paused hold only the shake timer.
			if (!exploded && !Board.zoomed && !paused) {
				shake_timer -= time;
				if (shake_timer <= 0) {
					// Later checks override earlier ones, so the lowest matching threshold wins:
					// an endless timer of 25 gives 2.5. When nothing matches, the previous
					// interval stays, starting at 10.
					if (GameState.mode == GameMode.ENDLESS) {
						if (timer <= 40) shake_interval = 5;
						if (timer <= 30) shake_interval = 2.5f;
						if (timer <= 20) shake_interval = 1;
						if (timer <= 10) shake_interval = 0.5f;
					} else {
						if (timer <= 4) shake_interval = 5;
						if (timer <= 3) shake_interval = 2.5f;
						if (timer <= 2) shake_interval = 1;
						if (timer <= 1) shake_interval = 0.5f;
					}
					shake_timer = shake_interval;
					float shake_strength = 8;
					if (in_play) {
						// While zoomed in, the strength is divided by the bomb's scale; 8 / 9.8958
						// ≈ 0.81.
						shake_strength = 8 / scale.getScaleX();
					}
					// Replacing any earlier timeshake keeps shakes from stacking; each lasts while
					// its hp counts 0.25 down and is killed at its minimum.
					removeComponent("timeshake");
					ShakeEffect shake = new ShakeEffect("timeshake", shake_strength);
					TweenValue hp = new TweenValue("hp", 0.25f, Curve.range(0, 0.25f));
					hp.setDelta(-1);
					shake.addComponent(hp);
					shake.addAction(new Action("kill",
							new Event(shake, EventType.GAME, "hp_minimum_value_reached"),
							new Event(shake, EventType.GAME, "kill"),
							Scope.LOCAL));
					addComponent(shake);
					Sound.play(Sound.load("timer", Assets.load("snd/sfx/timer")));
				}
			}
		}
		
		// Checked on each onTick call, also while defused or frozen; once set, exploded stays set
		// and the offset jitters by random amounts scaled by 8.
		if (life_timer.getValue() <= 0) {
			exploded = true;
		}
		if (exploded) {
			offset.set(Geometry.random() * 8, Geometry.random() * 8, 0);
		}
	}
}
