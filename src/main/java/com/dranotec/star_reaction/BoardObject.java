package com.dranotec.star_reaction;

import com.dranotec.core.AnchorType;
import com.dranotec.core.Assets;
import com.dranotec.core.BoundingEntity;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Geometry;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.core.Point;
import com.dranotec.core.PullMode;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.Side;
import com.dranotec.core.Sound;

public abstract class BoardObject extends Entity
{
	public static boolean tutorialMode = false;

	protected PieceType type;

	protected FallState state;

	public int column, row;

	public Flare button;

	public boolean highlighted;

	private boolean lockedHorizontal, lockedVertical;

	public Point anchor;

	private BoardObject swapPartner;

	public boolean swappable;

	private int upLimit = 1, downLimit = 1, leftLimit = 1, rightLimit = 1;
	private int baseUpLimit = 1, baseDownLimit = 1,
		baseLeftLimit = 1, baseRightLimit = 1;
	private float dragOffset;

	public boolean needsRefresh;

	private long startTime;

	public int bounceCount;
	private static float lastSoundTime = -1.0f;

	public boolean tutorialLock;

	/** Cleared on a piece that is being pulled off the board (BlackHole): it no longer counts in
	 * matches. Nothing reads it yet. */
	public boolean matchable = true;

	/** Cleared on a piece that is being pulled off the board (BlackHole): it no longer snaps back
	 * to its cell. Nothing reads it yet. */
	public boolean snapping = true;

	/** Marks a piece already taken into a group while Board looks for matches. */
	public boolean visited;

	/** Set by Board.enableTiles and cleared by Board.disableTiles, together with locked. */
	public boolean updateLocked;

	/** Off while an ice block moves the piece between the board and itself; those moves are
	 * silent (detach), so nothing reads it. */
	public boolean notifying = true;

	/** While false, Board.removeSprite takes the piece off the board without disposing it, so it
	 * can be moved through the world list and put back (LightningSwapPower). */
	public boolean destroyOnRemove = true;

	/** Readies a piece that was off the board for placing in a cell: any move, velocity and drag
	 * anchor it still has are dropped. */
	public void beforePlace()
	{
		this.position.reset();
		this.anchor = null;
	}

	/** Settles a piece just placed in a cell: it rests there, its drag bounds are refreshed and
	 * the board manages it again. */
	public void afterPlace()
	{
		this.managed = true;
		setRest();
		updateBounds();
	}
	private float soundPitch;

	protected BoardObject(String n)
	{
		super(n);

		this.state = FallState.FALLING;
		this.needsRefresh = false;
		this.highlighted = false;
		this.swappable = false;
		this.startTime = System.nanoTime();
		this.bounceCount = 0;
		// Each piece gets its own pitch in [1, 1.075) so simultaneous thuds differ.
		this.soundPitch = 1.0f + Geometry.random() * 0.075f;
		this.persistent = true;
	}

	public static BoardObject createObject(int t)
	{
		if (t == -1)
		{
			return null;
		}

		BoardObject result = null;
		boolean decorate = true;
		boolean draggable = true;
		if (t >= 0 && t < 6)
		{
			PieceType[] vs = PieceType.values();
			result = new Star(vs[t]);
		}
		else if (t == PieceType.ROCK.getValue())
		{
			result = new Rock();
			decorate = false;
		}
		// values of 700 and above wrap the object given by their
		// last two digits in ice
		else if (t == PieceType.ICE.getValue() || t >=
			700)
		{
			BoardObject inner = null;
			int innerType = t;
			if (t >= 700)
			{
				while (innerType >= 100)
				{
					innerType -= 100;
				}
				inner = createObject(innerType);
			}
			IceBlock ice = new IceBlock(inner);
			if (t >= 800)
			{
				ice.tint.set(210.0f,
					170.0f, 255.0f, 1.0f);
				ice.shattered = true;
			}
			return ice;
		}
		else if (t == PieceType.BOMB.getValue())
		{
			result = new Bomb(PieceType.BOMB1);
			// A disabled Flare makes onEvent ignore presses, so in endless mode these bombs cannot
			// be dragged.
			if (GameState.mode == GameMode.ENDLESS)
				draggable = false;
		}
		else if (t == PieceType.BOMB1.getValue())
		{
			result = new Bomb(PieceType.BOMB1);
			if (GameState.mode == GameMode.ENDLESS)
				draggable = false;
		}
		else if (t == PieceType.BOMB2.getValue())
		{
			result = new Bomb(PieceType.BOMB2);
			if (GameState.mode == GameMode.ENDLESS)
				draggable = false;
		}
		else if (t == PieceType.BOMB3.getValue())
		{
			result = new Bomb(PieceType.BOMB3);
			if (GameState.mode == GameMode.ENDLESS)
				draggable = false;
		}
		else if (t == PieceType.HOURGLASS.getValue())
		{
			result = new HourglassPiece();
			// The hourglass makes its own hidden button with a square hit area.
			decorate = false;
		}
		else if (t == PieceType.COLORLESS.getValue())
		{
			result = new Star(PieceType.COLORLESS);
		}
		// A black hole has no button; each turn it pulls in the pieces beside it.
		else if (t == PieceType.BLACKHOLE.getValue())
		{
			result = new BlackHole("blackhole");
			decorate = false;
		}
		else if (t == PieceType.TUTORIAL.getValue())
		{
			result = new TutorialObject();
			decorate = false;
		}

		if (result == null)
		{
			Log.log(LogLevel.MAJOR,
				"INVALID BOARD OBJECT TYPE: " + t);
		}
		else if (decorate)
		{
			Flare f = Flare.create();
			f.enabled = draggable;
			// The held piece follows the pointer; the drag handler then limits it.
			f.draggable = true;
			result.button = f;
			result.attach(f);
			BoundingEntity bb = new BoundingEntity(
				"button_bounding_box");
			Shape s = Shape.create(ShapeType.CIRCLE);
			s.size.set(118.0f,
				118.0f);
			bb.setShape(s);
			result.attach(bb);
		}

		return result;
	}

	@Override
	public void update()
	{
		if (disposed)
		{
			return;
		}

		super.update();

		if (button != null)
		{
			// Resubscribed on every update while the button exists.
			Event.register(button, EventType.MOUSE);
		}
	}

	public final long getStartTime()
	{
		return this.startTime;
	}

	/**
	 * REST and SWAPPING count as idle. Falling, returning and effect states do not.
	 */
	public boolean isIdle()
	{
		if (this.state == FallState.FALLING
			|| this.state == FallState.MOVINGBACK
			|| this.state == FallState.EFFECT)
		{
			return false;
		}

		return true;
	}

	public final void setFalling()
	{
		this.state = FallState.FALLING;
	}

	public final void setEffect()
	{
		this.state = FallState.EFFECT;
	}

	public final void setRest()
	{
		this.state = FallState.REST;
	}

	/**
	 * Holds the piece for an effect (Geyser, MagmaBurst): it is in the effect state, so the board
	 * waits for it, until unlock.
	 */
	public final void lock()
	{
		setEffect();
	}

	/**
	 * Hands a locked piece back to the board: it falls into the cell it now holds.
	 */
	public final void unlock()
	{
		setFalling();
	}

	public final void applyDragLimits()
	{
		if (this.anchor == null)
		{
			return;
		}

		// Until an axis is locked, the piece is held within a third of a cell (118 / 3) of its
		// anchor. With PULL and FIRST, only the translate path runs.
		if (!this.lockedHorizontal && !this.lockedVertical)
		{
			// pull the piece back toward its anchor once it strays too far
			float dist, mindist = 39.333332f;
			Point otherTarget = this.anchor;
			AnchorType btype = AnchorType.POINT;
			PullMode mode = PullMode.PULL;
			Side affected = Side.FIRST;
			Side axes = Side.NONE;
			Entity anchorObject = null, piece = this;

			if (piece != null && btype != AnchorType.OBJECT)
			{
				if (btype == AnchorType.OBJECT)
				{
					dist = Geometry.distance(
							piece.transform.getX(),
							piece.transform.getY(),
							anchorObject.transform.getX(),
							anchorObject.transform.getY());
				}
				else
				{
					dist = Geometry.distance(
						piece.transform.getX(),
						piece.transform.getY(),
						otherTarget.getX(),
						otherTarget.getY());
				}
				// Avoids dividing by zero when computing scale.
				if (dist == 0)
				{
					dist = 1;
				}

				boolean overdone = false;
				float factor = 0.0f;
				if (mode == PullMode.PUSH)
				{
					overdone = dist < mindist;
					factor = 1.0f;
				}
				else if (mode == PullMode.PULL)
				{
					overdone = dist > mindist;
					factor = 1.0f;
				}
				else if (mode == PullMode.EXACT)
				{
					overdone = true;
					factor = 1.0f;
				}

				if (overdone)
				{
					float dxx = 0;
					float dyy = 0;
					if (btype == AnchorType.OBJECT)
					{
						dxx = piece.transform.getX()
							- anchorObject.transform.getX();
						dyy = piece.transform.getY()
							- anchorObject.transform.getY();
					}
					else
					{
						dxx = piece.transform.getX()
							- otherTarget.getX();
						dyy = piece.transform.getY()
							- otherTarget.getY();
					}
					// Moves the piece back to exactly mindist from the anchor. At dist 100, scale
					// is 0.607, so 60.7 of the 100 is undone.
					float scale = (dist - mindist)
						/ dist;
					dxx *= scale * factor;
					dyy *= scale * factor;
					if (axes != Side.FIRST
						&& axes != Side.BOTH)
					{
						if (Math.abs(Math.round(dxx)) != 0)
						{
							if (affected == Side.BOTH)
							{
								piece.transform.translate(
									-dxx / 2.0f,
									0.0f, 0.0f);
								anchorObject.transform.translate(
									dxx / 2.0f,
									0.0f, 0.0f);
							}
							else if (affected == Side.FIRST)
							{
								piece.transform.translate(
									-dxx, 0f, 0f);
							}
							else if (affected == Side.SECOND)
							{
								anchorObject.transform.translate(
									dxx, 0f, 0f);
							}
						}
						if (Math.abs(Math.round(dyy)) != 0)
						{
							if (affected == Side.BOTH)
							{
								piece.transform.translate(
									0.0f,
									-dyy / 2.0f,
									0.0f);
								anchorObject.transform.translate(
									0.0f,
									dyy / 2.0f,
									0.0f);
							}
							else if (affected == Side.FIRST)
							{
								piece.transform.translate(
									0f, -dyy, 0f);
							}
							else if (affected == Side.SECOND)
							{
								anchorObject.transform.translate(
									0f, dyy, 0f);
							}
						}
					}
					else
					{
						if (Math.abs(Math.round(dxx)) != 0)
						{
							piece.transform.velocity.add(-0.1f
								* dxx, 0f);
							if (axes == Side.BOTH)
							{
								anchorObject.transform.velocity
									.add(0.1f
										* dxx,
										0f);
							}
							else
							{
								piece.transform.velocity.add(
									-0.1f * dxx,
									0f);
							}
						}
						if (Math.abs(Math.round(dyy)) != 0)
						{
							piece.transform.velocity.add(0f,
								-0.1f * dyy);
							if (axes == Side.BOTH)
							{
								anchorObject.transform.velocity
									.add(0f,
										0.1f
											* dyy);
							}
							else
							{
								piece.transform.velocity.add(0f,
									-0.1f * dyy);
							}
						}
					}
				}
			}
		}

		// A locked axis snaps back to the anchor coordinate. The free axis is clamped to limit *
		// 118, so a limit of 0 pins that direction.
		if (this.lockedHorizontal)
		{
			this.transform.moveTo(this.anchor.getX(),
				this.transform.getY(), this.transform.getZ(), 0, Easing.CONSTANT);

		}
		if (this.lockedVertical)
		{
			this.transform.moveTo(this.transform.getX(),
				this.anchor.getY(), this.transform.getZ(), 0, Easing.CONSTANT);
		}
		if (this.transform.getX() - this.anchor.getX() < -this.leftLimit
			* 118)
		{
			this.transform.moveTo(this.anchor.getX()
				- this.leftLimit * 118, this.transform.getY(),
				this.transform.getZ(), 0, Easing.CONSTANT);
		}
		if (this.transform.getX() - this.anchor.getX() > this.rightLimit
			* 118)
		{
			this.transform.moveTo(this.anchor.getX()
				+ this.rightLimit * 118, this.transform.getY(),
				this.transform.getZ(), 0, Easing.CONSTANT);
		}
		if (this.transform.getY() - this.anchor.getY() < -this.upLimit
			* 118)
		{
			this.transform.moveTo(this.transform.getX(),
				this.anchor.getY() - this.upLimit
					* 118, this.transform.getZ(), 0, Easing.CONSTANT);
		}
		if (this.transform.getY() - this.anchor.getY() > this.downLimit
			* 118)
		{
			this.transform.moveTo(this.transform.getX(),
				this.anchor.getY() + this.downLimit
					* 118, this.transform.getZ(), 0, Easing.CONSTANT);
		}
	}

	public final void updateBounds()
	{
		// Both axes are clamped to the centres of the first and last cells, taken from boardWidth
		// and boardHeight. Width 8 gives 59 to 885.
		float w = Board.boardWidth
			* 118;
		float h = Board.boardHeight
			* 118;
		if (this.transform.xRange == null)
		{
			this.transform.xRange = Curve.create(
				59.0f, w - 59.0f);
		}
		else
		{
			this.transform.xRange.minimum =
				59.0f;
			this.transform.xRange.maximum = w - 59.0f;
		}
		if (this.transform.yRange == null)
		{
			this.transform.yRange = Curve.create(
				59.0f, h - 59.0f);
		}
		else
		{
			this.transform.yRange.minimum = 59.0f;
			this.transform.yRange.maximum = h - 59.0f;
		}
	}

	protected void playThudSound()
	{
		// lastSoundTime is static, so all pieces together play at most one thud per
		// Core.elapsedTime value.
		if (BoardObject.lastSoundTime == Core.elapsedTime)
		{
			return;
		}
		// Set before the volume check, so a silent bounce still claims this frame for every piece.
		BoardObject.lastSoundTime = Core.elapsedTime;

		// Volume falls with each bounce: bounce 0 gives 4/3, capped to 1; bounce 1 gives 1; bounce
		// 2 gives 0.667; bounce 3 gives 0.333.
		float volume = (4.0f - this.bounceCount) / 3.0f;
		if (volume > 1.0f)
		{
			volume = 1.0f;
		}
		// Bounces quieter than full volume sound only while the menu is pressed.
		if (volume < 1.0f
			&& !ParboxPanel.getInstance()
				.isMenuPressed())
		{
			return;
		}

		Sound tak = Sound.create("tak", Assets
			.get("snd/sfx/tak"));
		tak.pitch = this.soundPitch;
		tak.setVolume(volume);
		Sound.play(tak);
	}

	public void markRefresh()
	{
		this.needsRefresh = true;
	}

	/**
	 * Reloads the piece's look from the current settings (a new theme, colourblind or smile
	 * mode). Only stars change their skin; other pieces keep theirs.
	 */
	public void refreshSprite()
	{
	}

	/**
	 * Makes the button's hit area a w by h box around the piece, in place of the round one that
	 * createObject gives.
	 */
	public final void setButtonSize(float w, float h)
	{
		BoundingEntity bb = (BoundingEntity) getComponent("button_bounding_box");
		if (bb == null)
		{
			bb = new BoundingEntity("button_bounding_box");
			attach(bb);
		}
		Shape s = Shape.create(ShapeType.BOX);
		s.size.set(w, h);
		bb.setShape(s);
	}

	public final void startMovingBack()
	{
		this.transform.spring.stiffness = 0.1f;
		this.state = FallState.MOVINGBACK;
	}

	/**
	 * Gets the falling state of this object.
	 */
	public final FallState getState()
	{
		return this.state;
	}

	/**
	 * Gets the piece type of this object.
	 */
	public final PieceType getType()
	{
		return this.type;
	}

	public abstract void reset();

	@Override
	public void onEvent(Event ev)
	{
		// Already-stopped events are ignored, including for super.onEvent.
		if (ev.isStopped())
		{
			return;
		}

		if (ev.type == EventType.GUI && ev.source == this)
		{
			ev.stop();
			Flare cb = this.button;
			if (cb.enabled)
			{
				if (ev.message.equals("mousedown"))
				{
					Board.getInstance()
						.hideOtherEffects(this);
					this.state = FallState.SWAPPING;
					// A z of -4, against the -5 used for anchors, sets the held piece apart while
					// dragging. Mouseup restores -5.
					this.transform.moveTo(
						this.transform.getX(),
						this.transform.getY(), -4.0f, 0, Easing.CONSTANT);
					if (this.anchor == null)
					{
						this.anchor = Point
							.create(this.transform.getX(),
								this.transform.getY(),
								-5.0f);
					}
				}
				else if (ev.message.equals("mouseup"))
				{
					Board board = Board.getInstance();
					this.lockedVertical = false;
					this.lockedHorizontal = false;

					this.anchor = null;
					this.transform.moveTo(
						this.transform.getX(),
						this.transform.getY(),
						-5.0f, 0.0f,
						Easing.CONSTANT);

					boolean swap = true;
					if (this.swapPartner == null
						&& !BoardObject.tutorialMode)
					{
						swap = false;
					}

					if (this.swapPartner != null)
					{
						this.swapPartner.state =
							FallState.MOVINGBACK;
						int c2 = this.swapPartner.column;
						int r2 = this.swapPartner.row;
						board.placeTile(
							this.swapPartner,
							this.column, this.row);
						board.placeTile(this, c2, r2);

						// With no group formed, the second pair of placeTile calls swaps the tiles
						// back, and the move is not counted.
						if (!BoardObject.tutorialMode
							&& board.findGroups()
								.size() == 0)
						{
							swap = false;
							this.swapPartner.transform
								.moveTo(this.swapPartner.anchor);
							c2 = this.swapPartner.column;
							r2 = this.swapPartner.row;
							board.placeTile(
								this.swapPartner,
								this.column, this.row);
							board.placeTile(this, c2, r2);

							this.state =
								FallState.MOVINGBACK;
							this.swapPartner.state =
								FallState.MOVINGBACK;
						}
					}
					else if (BoardObject.tutorialMode)
					{
						// Truncates rather than floors. The piece moves into the cell under it
						// unless that cell is its own or lies above its row.
						int x = (int) (this.transform.getX() / 118.0f);
						int y =
							(int) (this.transform.getY() / 118.0f);
						if (y < this.row)
						{
							swap = false;
						}
						if (x == this.column
							&& y == this.row)
						{
							swap = false;
						}

						if (swap)
						{
							board.placeTile(null,
								this.column, this.row);
							board.placeTile(this, x, y);
						}
					}
					this.state = FallState.MOVINGBACK;
					if (swap)
					{
						if (board.activeTutorial != null
							&& this
								.hasFlag("has_tutorial_limits"))
						{
							updateBounds();
							this.removeFlag(
								"has_tutorial_limits");
						}
						// moveCount and the STAR_SWAP action change only when a swap stands;
						// otherwise boardChanged is cleared.
						board.moveCount += 1;
						board.queueMove(new
						Move(ActionType.STAR_SWAP));
					}
					else
					{
						board.boardChanged = false;
					}

					// Glides to the cell centre over 0.15 s. Column 2 gives (2 + 0.5) * 118 = 295.
					this.transform
						.moveTo((this.column + 0.5f)
							* 118.0f,
							(this.row + 0.5f)
								* 118.0f, this.transform
								.getZ(), 0.15f,
							Easing.CONSTANT);
					this.anchor = Point.create((this.column + 0.5f)
						* 118.0f,
						(this.row + 0.5f) * 118.0f,
						-5.0f);
					this.swapPartner = null;
				}
				else if (ev.message.equals("drag"))
				{
					if (this.anchor == null)
					{
						return;
					}
					float x, y, drag;

					Board board = Board.getInstance();
					// Spring stiffness 0 stops the spring from pulling against the drag.
					// startMovingBack restores 0.1.
					this.transform.spring.stiffness = 0.0f;
					drag = Geometry.distance(this.transform.getX(),
						this.transform.getY(), this.anchor.getX(),
						this.anchor.getY());
					float lockThreshold = 59.0f;
					float snapThreshold = 19.666666f;
					// Past half a cell, an axis is locked if the piece stays within a sixth of a
					// cell (19.67) of the anchor along it. Nearer the anchor, locks are cleared.
					if (drag >= lockThreshold)
					{
						if (Math.abs(this.transform.getX()
							- this.anchor.getX()) < snapThreshold)
						{
							this.lockedHorizontal =
								true;
						}
						if (Math.abs(this.transform.getY()
							- this.anchor.getY()) < snapThreshold)
						{
							this.lockedVertical =
								true;
						}
					}
					else
					{
						this.lockedVertical = false;
						this.lockedHorizontal = false;
					}
					// If both or neither axis locked, the larger displacement decides. Mostly
					// horizontal motion locks vertical, and the reverse.
					if ((this.lockedHorizontal && this.lockedVertical)
						|| (!this.lockedHorizontal
							&& !this.lockedVertical
							&& drag >= lockThreshold))
					{
						this.lockedVertical = false;
						this.lockedHorizontal = false;
						float xx =
							Math.abs(this.transform.getX()
								- this.anchor.getX());
						float yy =
							Math.abs(this.transform.getY()
								- this.anchor.getY());
						if (xx > yy)
						{
							this.lockedVertical = true;
						}
						else
						{
							this.lockedHorizontal = true;
						}
					}
					// Limits restart from the base values on every drag event. A direction is then
					// zeroed where the neighbouring cell holds a piece that is not swappable.
					this.leftLimit = this.baseLeftLimit;
					this.rightLimit = this.baseRightLimit;
					this.upLimit = this.baseUpLimit;
					this.downLimit = this.baseDownLimit;
					BoardObject bo;
					if (this.column > 0)
					{
						bo = board.getTile(this.column - 1, this.row);
						if (bo != null)
						{
							if (!bo.swappable)
							{
								this.leftLimit = 0;
							}
						}
					}
					if (this.column < Board.boardWidth - 1)
					{
						bo = board.getTile(this.column + 1, this.row);
						if (bo != null)
						{
							if (!bo.swappable)
							{
								this.rightLimit = 0;
							}
						}
					}
					if (this.row > 0)
					{
						bo = board.getTile(this.column, this.row - 1);
						if (bo != null)
						{
							if (!bo.swappable)
							{
								this.upLimit = 0;
							}
						}
					}
					if (this.row < Board.boardHeight - 1)
					{
						bo = board.getTile(this.column, this.row + 1);
						if (bo != null)
						{
							if (!bo.swappable)
							{
								this.downLimit = 0;
							}
						}
					}

					this.applyDragLimits();
					BoardObject o = null;
					// The cell under the piece centre becomes the swap target. Over its own cell,
					// any current partner is sent back and released.
					x = (float) Math.floor(this.transform.getX() / 118.0f);
					y = (float) Math.floor(this.transform.getY() / 118.0f);
					o = board.getTile((int) x, (int) y);
					if (o != null)
					{
						if (o == this)
						{
							// move back to
							// previous center
							if (this.swapPartner != null)
							{
								if (this.swapPartner.anchor != null)
								{
									swapPartner.transform
										.moveTo(this.swapPartner.anchor);
								}
								else
								{
									x = (this.swapPartner.column + 0.5f)
										* 118.0f;
									y = (this.swapPartner.row + 0.5f)
										* 118.0f;
									swapPartner.transform.setPosition(x, y);
								}
								this.swapPartner.state = FallState.MOVINGBACK;
								this.swapPartner.button.refresh();
								this.swapPartner = null;
							}
						}
						else
						{
							// Only one partner at a time. The previous one returns to its anchor
							// before the new one is moved over 0.15 s to this piece's anchor; one
							// whose anchor is cleared (it has settled or is falling) is left as it is.
							if (this.swapPartner != null
								&& this.swapPartner != o && this.swapPartner.anchor != null)
							{
								this.swapPartner.transform
									.moveTo(this.swapPartner.anchor);
								this.swapPartner.state = FallState.MOVINGBACK;
								this.swapPartner.button.refresh();
							}

							if (o.anchor == null)
							{
								o.anchor = Point
									.create(o.transform.getX(),
										o.transform.getY(),
										-5.0f);
							}
							o.transform.moveTo(this.anchor, 0.15f,
								Easing.CONSTANT);
							this.swapPartner = o;
							this.swapPartner.state = FallState.SWAPPING;
							this.swapPartner.button.refresh();
						}
					}
				}
			}
		}
		if (ev.type == EventType.GAME && ev.source == this)
		{
			if (ev.message.equals("reached_target_location"))
			{
				if (this.state == FallState.MOVINGBACK)
				{
					this.state = FallState.REST;
					this.anchor = null;
					this.transform.spring.stiffness = 0.0f;
					this.transform.velocity.setVelocity(0, 0);
					if (Board.getInstance().activeTutorial != null)
					{
						Board.getInstance()
							.activeTutorial.begin();
					}
				}
			}
		}

		super.onEvent(ev);
	}

	@Override
	public void onTick(float elapsed)
	{
		if (this.state != FallState.EFFECT)
		{
			boolean falling = this.state == FallState.FALLING;
			if (falling)
			{
				this.anchor = null;
				this.transform.spring.stiffness = 0.0f;
				this.transform.velocity.setAcceleration(0f, 2000f);
				// On reaching its row centre while moving down, the piece rebounds at a quarter of
				// its speed. Falling at 800 rebounds at 200, then 50, and so on.
				if (this.transform.getY() >= this.row * 118
					+ 59
					&& this.transform.velocity.getY() > 0)
				{
					if (this.transform.velocity.getY() > 0)
					{
						this.transform.velocity
							.setVelocity(0, -this.transform.velocity
								.getY() * 0.25f);
						this.transform
							.setPosition(this.column
								* 118
								+ 59,
								this.row
									* 118
									+ 59);
						this.playThudSound();
						this.bounceCount += 1;
						// The fourth landing ends the fall: motion stops, the piece rests at the
						// cell centre and its bounds are set.
						if (this.bounceCount > 3)
						{
							this.bounceCount = 0;
							this.transform.velocity.setAcceleration(0, 0);
							this.transform.velocity.setVelocity(0, 0);
							this.transform
								.setPosition(this.column
									* 118
									+ 59,
									this.row
										* 118
										+ 59);
							this.state = FallState.REST;
							updateBounds();
						}
					}
				}
			}

			if (this.button != null)
			{
				if (this.button.isPressed())
				{
					this.applyDragLimits();
				}
			}

			if (this.state == FallState.MOVINGBACK)
			{
				float endx =
					(this.column + 0.5f)
						* 118.0f;
				float endy =
					(this.row + 0.5f)
						* 118.0f;

				// The spring set by startMovingBack pulls the piece back to the cell centre.
				this.transform.springTo(endx, endy, elapsed);

				float dist =
					Geometry.distance(this.transform.getX(), this.transform.getY(), endx,
						endy);
				// MOVINGBACK ends in REST once within 1 unit of the cell centre, as it also does
				// on reached_target_location.
				if (dist <= 1.0f)
				{
					this.state = FallState.REST;
					this.anchor = null;
					this.transform.moveTo(endx, endy, this.transform.getZ(), 0,
						Easing.CONSTANT);
					this.transform.velocity.setVelocity(0, 0);
					if (Board.getInstance().activeTutorial != null)
					{
						Board.getInstance()
							.activeTutorial.begin();
					}
				}
			}
		}

		super.onTick(elapsed);

		// clamp if near bottom
		if (this.state == FallState.FALLING)
		{
			if (this.transform.getY() >= this.row * 118
				+ 59
				&& this.transform.velocity.getY() > 0)
			{
				this.transform
					.setPosition(this.column * 118
						+ 59,
						this.row * 118
							+ 59);
			}
		}
	}
}
