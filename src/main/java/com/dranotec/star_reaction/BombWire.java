package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.BoundingEntity;
import com.dranotec.core.Collision;
import com.dranotec.core.Color;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.Constraint;
import com.dranotec.core.Core;
import com.dranotec.core.Direction;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.InputManager2;
import com.dranotec.core.LineSegment;
import com.dranotec.core.Point;
import com.dranotec.core.PullMode;
import com.dranotec.core.Scope;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.Side;
import com.dranotec.core.Sound;
import com.dranotec.core.TouchState;
import com.dranotec.core.Vec2;
import com.dranotec.effect.EffectGroup;
import com.dranotec.effect.ParticleEmitter;
import com.dranotec.effect.Wind;

import java.util.ArrayList;

/** Bomb wire entity.
 */
public final class BombWire extends Entity {
	public boolean wireActive;
	
	private Entity startSegment;
	private Entity endSegment;
	private Entity nearEndSegment;
	private float lastMouseY;
	private float lastMouseX;
	
	// Tracks the mouse drag
	private boolean dragging;
	
	// Tracks the mouse drag so we know where it hit
	private ArrayList strokes;
	
	private boolean[] activeFlags;
	
	private float slack;
	
	private boolean armed;
	
	private boolean mirrored;
	
	// Wire grabbing helper
	private Entity helper;
	
	private boolean simulating;
	
	private boolean cut;
	
	// Maximum distance from the wire at which it can be grabbed and followed
	private float cutRadius = 75.0f;
	
	private ArrayList segments;
	private ArrayList extras;
	
	private ArrayList points;
	private ArrayList prevPoints;
	private ArrayList velocities;
	
	private float restDamping = 0.75f;
	private float currentDamping = restDamping;
	private float energyThreshold = 11.00f;
	
	private float timer;
	
	// Seconds the wire has been updated for; 0 during its first frame.
	private float age;
	
	private float segmentSpacing;
	
	private float startY;
	private float endY;
	private float startX;
	private float endX;
	
	private float restLength;
	
	private ArrayList constraints;
	
	/** New wire.
	 */
	protected BombWire(int amount, float spacing, final float sw, float sh, final float ew, float eh) {
		super("wire");
		
		armed = false;
		
		// -9999 marks "no stroke recorded yet"; the mouse-move handler checks for it and falls
		// back to the previous mouse state.
		lastMouseX = -9999;
		lastMouseY = -9999;
		
		segments = new ArrayList();
		extras = new ArrayList();
		constraints = new ArrayList();
		
		points = new ArrayList();
		prevPoints = new ArrayList();
		velocities = new ArrayList();
		
		startX = -430;
		startY = sh;
		endX = 430;
		endY = eh;
		
		// The segment count is fixed at 31 whatever count is passed in, and spacing becomes the
		// passed spacing divided by 31.
		amount = 31;
		spacing = spacing / (float)amount;
		restLength = spacing;
		
		mirrored = Geometry.randomBoolean();
		
		float totalLength = 0.0f;
		
		// Create positions via bezier
		float halfX = 200.0f + (float)Math.random()*100;
		float halfY = 100.0f + (float)Math.random()*100;
		// Flipping halfY when the end is higher keeps the bulge of the curve on the same side
		// relative to the two ends.
		if (eh > sh) halfY = -halfY;
		// The curve is split into amount-1 pieces, giving amount points, so the loop below can
		// read points[0] through points[amount-1]. The two control points sit on opposite sides of
		// the centre, which makes an S-shaped wire.
		Collision bezier = new Collision(
			// End points
			new float[] { startX, sh },
			new float[] { endX, eh },
			
			// Control points
			new float[] { 0.0f+halfX, sh+halfY },
			new float[] { 0.0f-halfX, eh-halfY },
			
			// Number of segments to break bezier into
			amount - 1
		);
		for (int i = 0; i < amount; ++i) {
			// Make point/velocity
			float x = bezier.points[i].getX();
			float y = bezier.points[i].getY();
			points.add(new Direction(x, y));
			prevPoints.add(new Direction(x, y));
			velocities.add(new Direction(0.0f, 0.0f));
			if (i > 0) {
				float dist = Geometry.distance(x, y, ((Direction)(points.get(i-1))).getX(), ((Direction)(points.get(i-1))).getY());
				totalLength += dist;
			}
		}
		
		// Must be updated to account for bezier
		restLength = 0.0f;
		
		Entity node;
		for (int i = 0; i < amount; ++i) {
			node = Entity.create("segment");
			node.sprite.setTexture(Assets.load("gfx/stars/bomb_wire"));
			node.sprite.addSprite("glow", Assets.load("gfx/stars/bomb_wire_glow"));
			node.scale.set(restLength, 1.0f);
			// Segments show the wire's tint, as they do again after a glow (see resetAfterMiss).
			node.color.parent = color;
			
			addChild(node);
			segments.add(node);
			
			// When mirrored, the player drags from the last segment towards the first.
			// nearEndSegment is always the neighbour of endSegment, so the drop test covers the
			// last two segments.
			if (mirrored == false) {
				if (i == 0) {
					startSegment = node;
				} else if (i == (amount-1)) {
					endSegment = node;
				} else if (i == (amount-2)) {
					nearEndSegment = node;
				}
			} else {
				if (i == 0) {
					endSegment = node;
				} else if (i == (amount-1)) {
					startSegment = node;
				} else if (i == 1) {
					nearEndSegment = node;
				}
			}
			
			// Make a pull constraint between two segments
			if (i > 0) {
				Constraint con;
				con = new Constraint("wire_constraint", PullMode.PULL,
					Side.BOTH, Side.BOTH, node, (Entity)(segments.get(i-1)));
				con.restLength = 40.0f;
				con.correctionFactor = 1.0f; con.moveFactor = 1.0f;
				constraints.add(con);
			}
		}
		// This divides by the point count, not the gap count, so the rest length is a little
		// shorter than the drawn gaps. For example, a curve 930 long gives 930/31 = 30 against
		// real gaps of 31, which pulls the wire taut once it simulates.
		restLength = totalLength / (float)segments.size();
		
		dragging = false;
		cut = false;
		simulating = false;
		strokes = new ArrayList();
		
		// Register event handlers
		Event.register(this, EventType.MOUSE);
		Event.register(this, EventType.GAME);
		
		helper = null;
		
		wireActive = true;
	}
	
	/** "Cuts" the wire and defuses the bomb.
	 */
	private void cut() {
		Sound.play(Sound.load("snip",
			Assets.load("snd/sfx/snip")));
		
		// Indicate complete
		cut = true;
		simulating = true;
		
		// Remove collision detection
		for (Entity e : (ArrayList<Entity>)segments) {
			e.removeComponent("segment_bb");
		}
		
		// Add cut effects
		EffectGroup eg;
		eg = new EffectGroup("wire_spark_psys");
		
		// Add electric spark effect
		ParticleEmitter pe;
		LightningBeam b;
		b = new LightningBeam("part",
			new Color(1.0f, 0.9f, 0.7f, 1.0f));
		b.inheritsParentTransform = false; b.interactive = false; b.additive = true;
		
		// Particles come out where cut happened
		float cx = ((Entity)(segments.get(segments.size()/2))).location.getAbsolute()[0];
		float cy = ((Entity)(segments.get(segments.size()/2))).location.getAbsolute()[1];
		
		pe = new ParticleEmitter("gen1", b);
		pe.rate = 60.0f;
		pe.stopped = true;
		pe.life.setValue(0.0f);
		pe.lifeScale = 3.0f;
		pe.velocity = Vec2.of(600.0f, 0.0f);
		pe.velocity.variance = 1.0f;
		pe.angularSpread = 1.0f;
		pe.randomness = 0.55f;
		pe.location.set(cx, cy, location.getZ()+1.0f);
		pe.target = (Entity)parent;
		eg.addEffect(pe);
		
		eg.addEffect(
			new Wind("gravity",
				Vec2.of(0.0f, 2400.0f)));
		
		((Entity)parent).addChild(eg);
		
		// Defuse bomb
		parent.onEvent(new Event(this, EventType.GAME, "wire_defuse"));
	}
	
	/** Sets the "start anchor" for the wire (locks the wire in place so the player
	    can't move it.)
	 */
	private void setStartAnchor(final float x, final float y) {
		// Add a special constraint to fix the wire in place
		startX = x;
		startY = y;
		Entity first = (Entity)(segments.get(0));
		first.location.velocity.set(0.0f, 0.0f);
		Point lp = Point.of(x, y);
		// This is inserted at the front of the constraint list, ahead of the segment pull
		// constraints.
		constraints.add(0, new Constraint("first_constraint", PullMode.EXACT,
			Side.FIRST, Side.FIRST, first, lp));
	}
	
	/** Sets the "end anchor" for the wire (locks the wire in place so the player
	    can't move it.)
	 */
	private void setEndAnchor(final float x, final float y) {
		// Add a special constraint to fix the wire in place
		endX = x;
		endY = y;
		Entity last = (Entity)(segments.get(segments.size()-1));
		last.location.velocity.set(0.0f, 0.0f);
		Point rp = Point.of(x, y);
		constraints.add(0, new Constraint("last_constraint", PullMode.EXACT,
			Side.FIRST, Side.FIRST, last, rp));
	}
	
	/** Creates the helper.
	 */
	private void createHelper() {
		// Pick start node on wire
		float[] pos;
		pos = startSegment.location.getAbsolute();
		
		helper = Entity.create("helper");
		helper.sprite.setTexture(Assets.load("gfx/stars/helper"));
		helper.location.set(pos[0], pos[1], 210.0f);
		helper.scale.set(0.75f, 0.75f);
		
		if (mirrored) {
			helper.rotation.set((float)Math.PI);
		}
		
		// Add it to universe
		Core.currentEntities.add(helper);
	}
	
	/** Sets helper inactive and moves it back to start position.
	 */
	private void resetAfterMiss() {
		armed = false;
		dragging = false;
		
		// Fade helper color to red
		helper.color.tweenTo(1.0f, 0.0f, 0.0f, 1.0f, 0.25f, Easing.CONSTANT);
		
		// Once the color is reached, tween helper back to its start state
		float[] pos = startSegment.location.getAbsolute();
		float rr = 0.0f;
		if (mirrored) {
			rr = (float)Math.PI;
		}
		float r = helper.location.getZ();
		final Action reset = new Action("reset", new Event(helper, EventType.GAME, "reached_target_color"),
			new Event[] {
				new Event(helper, EventType.GAME, "location.tweenTo", new Object[] {
					pos[0], pos[1], r, 1.0f, Easing.CONSTANT
				}),
				new Event(helper, EventType.GAME, "scale.tweenTo", new Object[] {
					0.75f, 0.75f, 1.0f, Easing.CONSTANT
				}),
				new Event(helper, EventType.GAME, "rotation.tweenTo", new Object[] {
					rr, 1.0f, Easing.CONSTANT
				}),
			}, Scope.LOCAL);
		reset.endMode = ActionEnd.KILL;
		helper.addAction(reset);
		// The wire re-arms only when the helper's scale tween reports it reached its target, so a
		// miss keeps the wire unarmed for about a second.
		final Action enablewire = new Action("enablewire", new Event(helper, EventType.GAME, "reached_target_scale"),
			new Event(this, EventType.GAME, "enable"), Scope.TARGET);
		enablewire.endMode = ActionEnd.KILL;
		helper.addAction(enablewire);
		
		wireActive = false;
		for (int i = 0; i < segments.size(); ++i) {
			Entity b = (Entity)(segments.get(i));
			b.color.parent = color;
			b.sprite.showSprite("default");
		}
		
		// Add "plus2" moves feedback
		Sound.play(Sound.load("plus2",
			Assets.load("snd/sfx/plus2")));
		// In non-endless modes the feedback flies to the moves counter and sends moves_increase
		// when it arrives.
		if (GameState.mode != GameMode.ENDLESS) {
			ParboxPanel pp = ParboxPanel.getInstance();
			float[] mp = pp.getMovesCountPosition();
			Entity plus = Entity.create("plus2");
			plus.sprite.setTexture(Assets.load("gfx/ui/plus2"));
			plus.location.set(helper.location.getX(), helper.location.getY(), helper.location.getZ()+1.0f);
			plus.scale.set(0.0f, 0.0f);
			plus.scale.tweenTo(1.0f, 1.0f, 1.5f, Easing.ELASTICOUT);
			plus.addAction(new Action("move_to_parbox",
				new Event(plus, EventType.GAME, "reached_target_scale"),
				new Event(plus, EventType.GAME, "location.tweenTo", new Object[] {
					mp[0], mp[1], plus.location.getZ(), 0.5f, Easing.EASEOUT
				}), Scope.LOCAL));
			plus.addAction(new Action("parbox_increase",
				new Event(plus, EventType.GAME, "reached_target_location"),
				new Event(pp, EventType.GAME, "moves_increase"), Scope.TARGET));
			plus.addAction(new Action("kill",
				new Event(plus, EventType.GAME, "reached_target_location"),
				new Event(plus, EventType.GAME, "kill"), Scope.LOCAL));
			plus.interactive = false;
			plus.inheritsParentTransform = false;
			Core.currentEntities.add(plus);
		}
	}
	
	/** Enables the wire.
	 */
	public void enable() {
		armed = true;
		active = true;
		
		if (helper == null) {
			// Change color back to normal
			color.tweenTo((Color)getProperty("color"), 1.0f, Easing.CONSTANT);
			
			// Create helper
			createHelper();
		}
		
		helper.color.set(1.0f, 1.0f, 1.0f, 1.0f);
		helper.active = true; helper.visible = true;
	}
	
	public void disable() {
		armed = false;
		active = false;
		// This requires the helper to exist, so enable() must have run at least once since the
		// last "disable" game event.
		helper.active = false;
		helper.visible = false;
	}
	
	/** Handle an event.
	 */
	@Override
	public void onEvent(Event e) {
		// While armed, a press on any segment cuts the wire immediately, without a drag.
		if (e.type == EventType.GUI && armed == true) {
			// GUI events
			int im = -1;
			for (int i = 0; i < segments.size(); ++i) {
				if ((Entity)(segments.get(i)) == e.source) {
					im = i;
					break;
				}
			}
			
			if (im != -1) {
				// User clicked wire
				if (e.message.equals("press") == true) {
					cut();
					armed = false;
					Event.deregister(this);
				}
			}
		} else if (e.type == EventType.MOUSE && armed == true) {
			// Mouse events
			if (e.message.equals("mouse_l_down") == true) {
				// Left button was clicked
				// Attempt to grab wire
				
				// Detect if mouse hit start of wire
				boolean hit = false;
				float[] wp = startSegment.location.getAbsolute();
				float h;
				h = Geometry.distance(((TouchState)e.data).position.getX(), ((TouchState)e.data).position.getY(),
					wp[0], wp[1]);
				// A drag can start only within cutRadius (75) of the start segment.
				if (h < cutRadius) hit = true;
				if (hit == true) {
					// Grab wire
					dragging = true;
					lastMouseX = -9999;
					lastMouseY = -9999;
					
					// Change helper scale
					helper.scale.set(1.0f, 1.0f);
					
					// Add collision detection circles
					for (Entity e2 : (ArrayList<Entity>)segments) {
						BoundingEntity bb = new BoundingEntity("segment_bb");
						Shape circle = Shape.create(ShapeType.CIRCLE);
						// The collision circles are 2.5 times the sprite height, which makes a
						// stroke that sweeps past the end easier to count. They exist only while
						// dragging, and the release test below reads them.
						circle.scale.set(e2.sprite.getWidth(), e2.sprite.getHeight()*2.5f);
						bb.addShape(circle);
						e2.addComponent(bb);
					}
					
					// Mark event as handled
					e.stop();
				}
			} else if (e.message.equals("mouse_l_up") == true) {
				// Left button was released
				// Attempt to drop wire
				if (dragging == true) {
					// Detect if mouse is over end
					boolean hit = false;
					float[] wp = endSegment.location.getAbsolute();
					float h;
					h = Geometry.distance(((TouchState)e.data).position.getX(), ((TouchState)e.data).position.getY(),
						wp[0], wp[1]);
					// A release counts as reaching the end within 50, which is tighter than the 75
					// grab radius.
					if (h < 50.0f) hit = true;
					
					// Detect if mouse slid across end of wire
					if (hit == false) {
						Shape endPoint = ((BoundingEntity)(endSegment.getComponent("segment_bb"))).getShape();
						Shape endNearPoint = ((BoundingEntity)(nearEndSegment.getComponent("segment_bb"))).getShape();
						// This catches fast drags whose release point overshoots the end: any
						// recorded stroke crossing the last two segments counts as a hit.
						for (LineSegment ls : (ArrayList<LineSegment>)strokes) {
							if (endPoint.intersects(ls) == true ||
								endNearPoint.intersects(ls) == true) {
								hit = true;
								break;
							}
						}
					}
					
					// Handle hit
					if (hit == true) {
						// Cut wire
						cut();
						// After a cut the wire stops receiving mouse and game events.
						Event.deregister(this);
						e.stop();
					}
					
					// Stop dragging and clear the stroke history
					dragging = false;
					for (LineSegment ls : (ArrayList<LineSegment>)strokes) {
						ls.release();
					}
					strokes.clear();
					
					if (hit == false) {
						resetAfterMiss();
					} else {
						Core.currentEntities.remove(helper);
					}
					
					// Always reset segment color/texture
					if (cut == false) {
						for (int i = 0; i < segments.size(); ++i) {
							Entity b = (Entity)(segments.get(i));
							b.color.parent = color;
							b.sprite.showSprite("default");
							b.removeComponent("segment_bb");
						}
					} else {
						for (int i = 0; i < segments.size(); ++i) {
							Entity b = (Entity)(segments.get(i));
							b.color.parent = color;
							b.sprite.showSprite("default");
						}
					}
					
					e.stop();
				}
			} else if ((e.message.equals("mouse_move") == true ||
						e.message.equals("mouse_drag") == true) == true &&
					dragging == true) {
				// Add location to points
				TouchState lt = InputManager2.getPreviousMouseState();
				float lx = ((TouchState)e.data).position.getX();
				float ly = ((TouchState)e.data).position.getY();
				float d = Geometry.distance(lx, ly, lastMouseX, lastMouseY);
				// A stroke is recorded only after the pointer moves more than 10 units, which
				// limits the number of strokes and the intersection tests on release.
				if (d > 10.0f) {
					float ox = lastMouseX;
					float oy = lastMouseY;
					if (lastMouseX == -9999) {
						ox = lt.position.getX();
						oy = lt.position.getY();
					}
					
					// Add "line" to history
					lastMouseX = lx;
					lastMouseY = ly;
					
					LineSegment ls = LineSegment.create(lx, ly, ox, oy);
					ls.location.set(0.0f, 0.0f, 9999.0f);
					strokes.add(ls);
					
					// Find wire segment nearest to mouse
					float closest = 9999999.0f;
					Entity closestSegment = null;
					int closestID = -1;
					for (int i = 0; i < segments.size(); ++i) {
						Entity b;
						float[] wp;
						float d2;
						b = (Entity)(segments.get(i));
						wp = b.location.getAbsolute();
						d2 = Geometry.distance(wp[0], wp[1], lx, ly);
						if (d2 < closest) {
							closest = d2;
							closestSegment = b;
							closestID = i;
						}
					}
					
					// Make the start segment to the closest segment light up
					int active = 0;
					if (mirrored == false) {
						for (int i = 0; i < segments.size(); ++i) {
							Entity b = (Entity)(segments.get(i));
							if (i <= closestID) {
								b.sprite.showSprite("glow");
								b.color.parent = null;
								++active;
							} else {
								b.sprite.showSprite("default");
								b.color.parent = color;
							}
						}
					} else {
						for (int i = 0; i < segments.size(); ++i) {
							Entity b = (Entity)(segments.get(i));
							if (i >= closestID) {
								b.sprite.showSprite("glow");
								b.color.parent = null;
								++active;
							} else {
								b.sprite.showSprite("default");
								b.color.parent = color;
							}
						}
					}
					
					// If we went too far away from path, reset
					if (closest > cutRadius) {
						// Reset
						resetAfterMiss();
						for (LineSegment ols : (ArrayList<LineSegment>)strokes) {
							ols.release();
						}
						strokes.clear();
						for (Entity ob : (ArrayList<Entity>)segments) {
							ob.removeComponent("segment_bb");
						}
						
						// Fake a mouse up event
						onEvent(new Event(null, EventType.MOUSE, "mouse_l_up", e.data));
					}
					
					float rr = 0.0f;
					if (mirrored == true) {
						rr = (float)Math.PI;
					}
					
					// Move helper to nearest position
					float[] eh = closestSegment.location.getAbsolute();
					float r = helper.location.getZ();
					helper.location.tweenTo(eh[0], eh[1], r, 0.0f, Easing.CONSTANT);
					helper.rotation.animateFromCurrent(closestSegment.rotation.get()+rr, 0.0f, Easing.CONSTANT);
					
					// If all wire segments are active, complete
					if (active >= segments.size()) {
						// Fake a mouse up event
						onEvent(new Event(null, EventType.MOUSE, "mouse_l_up", e.data));
					}
					
					e.stop();
				}
			}
		} else if (e.type == EventType.GAME) {
			// Game events
			if (e.message.equals("enable") == true) {
				enable();
				
				e.stop();
			} else if (e.message.equals("disable") == true ||
					e.message.equals("give_up_pressed") == true) {
				if (helper != null) {
					helper.destroy();
					helper = null;
				}
				armed = false;
				
				e.stop();
			}
		}
		
		// Events already consumed or completed here are not passed to the base class.
		if (e.isStopped() == false) super.onEvent(e);
	}
	
	/** Update components.
	 */
	@Override
	public void update(float e) {
		// Keep full damping early on and while the wire is not simulating
		if (age <= 0.05f) {
			currentDamping = restDamping;
		}
		// Before the cut the points never move, and this pass only lays the sprites along the
		// curve.
		if (simulating == false) {
			currentDamping = restDamping;
		}
		// Damping drops by 0.025 on each low-energy frame. From 0.75 that takes 30 settled frames
		// to reach zero, after which the points and sprites are no longer updated.
		if (currentDamping > 0.0f) {
			float len = restLength;
			
			// Kinematic motion
			float energy = 0.0f;
			if (simulating == true) {
			for (int i = 0; i < points.size(); ++i) {
				Direction p, op, temp;
				op = (Direction)(velocities.get(i));
				
				// This is a Verlet step. The implied velocity (current minus previous) plus the
				// stored acceleration times 0.01 is scaled by 0.97 as friction.
				p = new Direction(0.0f, 0.0f, (byte) 0);
				p.add((Direction)(points.get(i)));
				p.subtract(((Direction)(prevPoints.get(i))).copy());
				temp = op.copy();
				temp.scale(0.010000001f);
				p.add(temp);
				p.scale(0.97f);
				energy += p.length();
				
				// Apply gravity here
				p.scale(1.0f - e);
				// The stored velocities start at zero, so gravity (0, 100) first acts on the frame
				// after the cut starts the simulation.
				op.set(0.0f, 100.0f, 0.0f);
				
				((Direction)(prevPoints.get(i))).set(((Direction)(points.get(i))).getX(),
					((Direction)(points.get(i))).getY(), ((Direction)(points.get(i))).getZ());
				
				// Update point locations
				((Direction)(points.get(i))).add(p);
			}
			
			// This is the mean displacement per point times 10. For example, a threshold of 11
			// means points moving about 1.1 units per frame on average count as settled.
			energy = (energy / (float)segments.size() * 10.0f);
			if (energy <= energyThreshold) {
				currentDamping -= 0.025f;
			} else {
				currentDamping = restDamping;
			}
			
			int cycles = 10;
			// Extra cycles run only on the entity's first frame.
			if (age == 0.0f) {
				// Extra cycles for initial tightening
				cycles = 30;
			}

			// Correct physics constraints
			for (int i = 0; i < cycles; ++i) {
				// Handle start/end point constraint
				// Check for pinning constraint
				if (startX != 999999.0f) {
					((Direction)(points.get(0))).set(startX, startY, 0.0f);
				}
				if (endX != 999999.0f) {
					((Direction)(points.get(points.size()-1))).set(endX, endY, 0.0f);
				}
				
				for (int i2 = 0; i2 < (points.size()-1); ++i2) {
					// Make sure exploded center is not moved
					if (cut == false || i2 != (points.size()/2)) {
						// Handle constraints
						Direction p, ip, v, iv;
						p = (Direction)(points.get(i2));
						v = (Direction)(velocities.get(i2));
						ip = (Direction)(points.get(i2+1));
						iv = (Direction)(velocities.get(i2+1));
						Direction dv = Direction.difference(ip, p);
						float d = dv.length();
						
						// Make sure points stay same distance apart
						float dd;
						dd = d - len;
						// Only stretched links are corrected, so the wire can slacken but not
						// stretch. Each end moves half the excess; for example, d = 40 and len =
						// 30 moves each point 5 towards the other.
						if (dd > 0.0f) {
							dv.normalize();
							dv.scale(dd * 0.5f);
							// Correct points
							p.add(dv);
							ip.subtract(dv);
						}
						
						// Do verlet
						if (age == 0.0f) {
						((Direction)(prevPoints.get(i2))).set(p.getX(),
							p.getY(), p.getZ());
						((Direction)(prevPoints.get(i2+1))).set(ip.getX(),
							ip.getY(), ip.getZ());
						}
					}
				}
			}
			}
			
			// Update wire segments to match points
			float rr;
			Direction s, od, oo;
			for (int i = 0; i < segments.size(); ++i) {
				s = (Direction)(points.get(i));
				
				od = null;
				oo = null;
				
				Entity b = (Entity)(segments.get(i));
				b.location.set(s.getX(), s.getY());
				
				rr = 0.0f;
				
				// After a cut, segment 16 ignores its left neighbour and segment 15 its right one,
				// so no sprite bridges the split.
				if (i > 0 &&
						(cut == false || i != ((segments.size()/2)+1))) {
					od = (Direction)(points.get(i-1));
				}
				if (i < segments.size()-1 &&
						(cut == false || i != ((segments.size()/2)))) {
					oo = (Direction)(points.get(i+1));
				}
				
				float m = 1.0f;
				
				// A middle segment spans two gaps, so 0.6 of that span roughly equals 1.2 of the
				// end segments' single gap. Both overlap their neighbours. For example, with
				// neighbours 60 apart the width is 36.
				if (od != null && oo != null) {
					// Use general dimensions for bezier
					m = Geometry.distance(od.getX(), od.getY(), oo.getX(), oo.getY()) * 0.6f;
					rr = Geometry.angle(od.getX(), od.getY(),
						oo.getX(), oo.getY());
				} else if (od != null) {
					// Use distance between two points
					m = Geometry.distance(od.getX(), od.getY(), s.getX(), s.getY()) * 1.2f;
					rr = Geometry.angle(od.getX(), od.getY(), s.getX(), s.getY());
				} else if (oo != null) {
					// Use distance between two points
					m = Geometry.distance(oo.getX(), oo.getY(), s.getX(), s.getY()) * 1.2f;
					rr = Geometry.angle(s.getX(), s.getY(), oo.getX(), oo.getY());
				}
				
				b.scale.set(m, b.scale.getScaleY());
				
				b.rotation.set(rr);
			}
		}
		
		age += e;
		super.update(e);
	}
}
