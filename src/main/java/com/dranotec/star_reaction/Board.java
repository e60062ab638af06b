/*
 * Runs a match-three board as one shared Entity that owns an 8x8 grid of BoardObject pieces kept
 * in a flat row-major list. Pieces enter through a spawn queue that update drops one per frame,
 * and gravity moves them toward row boardHeight - 1. Once every piece has landed and turnTimer has
 * run out, update gathers groups of three or more same-colored stars by flood fill, removes them,
 * reapplies gravity and, in endless mode, refills the holes. When a step changes nothing,
 * processTurn records the queued move and judges the campaign result against the level's par,
 * while onEvent routes pointer input to the pieces' buttons. Shared flags such as boardChanged,
 * spawning, movePending and initialSpawnDone tie these steps together, so the order in which
 * update tests them matters.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.math.Matrix4;
import com.dranotec.core.Action;
import com.dranotec.core.ActionEnd;
import com.dranotec.core.ConsumeMode;
import com.dranotec.core.Assets;
import com.dranotec.core.CameraGroup;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Geometry;
import com.dranotec.core.InputManager2;
import com.dranotec.core.Log;
import com.dranotec.core.LogLevel;
import com.dranotec.core.Platform;
import com.dranotec.core.Point;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.Sprite;
import com.dranotec.core.TextElement;
import com.dranotec.core.TouchState;
import com.dranotec.core.TweenValue;
import com.dranotec.core.Vec2;
import com.dranotec.core.util.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reached only through getInstance, since the constructor is private; onDispose clears the stored
 * instance so the next getInstance call builds a fresh board. Grid and tile sizes are static and
 * are shared by the instance methods and by the static helpers that work on snapshot lists.
 */
public final class Board extends Entity {
	/** Rebuilds the grid lines, ties, background and (when zoomed) the edit buttons around the
	 * tiles, as buildGrid does; LevelEditScene calls it after moving the board. */
	public final void prepareLayout() { buildGrid(); }

	private static boolean debugOverlay = false;
	/**
	 * Set by showButtons and cleared by hideButtons. While it is true, update runs only the base
	 * Entity update, mouse events are not handled here, and draw scales the pieces by the board's
	 * own scale.
	 */
	public static boolean zoomed = false;

	private static int minMatchSize = 3;

	private static boolean hintShown;

	// gameplay variables
	public static int boardWidth = 8;
	/**
	 * setTheme and buildGrid reset both dimensions to 8. The tile list, the deferred draw array
	 * and every bounds check use them, so a cell's index is y * boardWidth + x.
	 */
	public static int boardHeight = 8;
	/**
	 * Unscaled cell size in board pixels. It is an int, so tileSize / 2 is 59 in integer
	 * arithmetic, and 8 cells span 944.
	 */
	private static int tileSize = 118;

	/** Unscaled local top-left corner of a cell. Cell (2, 3) is (236, 354). */
	public static float[] getTileTopLeft(int x, int y) {
		return new float[] { x * tileSize, y * tileSize };
	}
	/**
	 * setTheme shifts the board to x 100 instead of 70 when this differs from 1, and hideButtons
	 * restores it as the unzoomed scale.
	 */
	private static float boardScale = 1.0f;
	private static float zoomedScale = 0.65f;
	private static final float defaultTileGap = 8f;
	private static final boolean showGrid = true;

	/**
	 * Depth given to grid pieces when they are spawned, dropped, reset or shown in the easter egg
	 * picture.
	 */
	private static int fallbackDepth = -5;
	private static final float minFallSpeed = 1150 / 62.5f;

	// sprites
	private Assets pixelTexture;
	/**
	 * pixelTexture fills the translucent square behind the pieces in draw; tileStyleTexture is
	 * drawn over them and comes from the same theme path that setTheme gives the board_gfx child.
	 */
	private Assets tileStyleTexture;

	// movement vars
	public int moveCount;
	/**
	 * moveCount is compared with the level's parBronze and sets the bomb odds in refill. finished
	 * stops the match search and, in campaign mode, makes processTurn turn the remaining stars
	 * into move bonuses, one per call.
	 */
	public boolean finished;
	/**
	 * Set while the finished-board bonus runs, which keeps processTurn's over-par and board-clear
	 * branches from firing until the last star has been converted.
	 */
	private boolean bonusAwarded;
	/**
	 * Raised once for each star turned into a +2 entity; processTurn clears bonusAwarded only when
	 * no star is left and this is at most zero.
	 */
	public int pendingBonuses;
	/**
	 * Set by queueMove and held until processTurn completes a turn; update calls processTurn only
	 * while it is set, and isBusy reports it.
	 */
	private boolean movePending;
	/**
	 * Move queued by queueMove. removeTile tallies the destroyed stars, rocks and bombs into it,
	 * and processTurn pushes it to Move.history and clears it.
	 */
	private Move pendingAction;
	/**
	 * Piece types processTurn works through in order on each campaign turn; plannedIndex is the
	 * position and returns to 0 once a turn completes.
	 */
	private ArrayList plannedSpawns;
	private int plannedIndex;
	/**
	 * Pause in seconds between a board change and the next match search. The constructor sets 0
	 * for endless, so an endless board is checked as soon as it settles, and 0.5 otherwise.
	 */
	private float turnDelay = 0.5f;
	/**
	 * Counts down in update while a change is pending and is reset to turnDelay after each settled
	 * check.
	 */
	public float turnTimer;

	// the grid of tiles
	private ArrayList tiles;

	/**
	 * Picks the texture folder in setTheme and buildGrid; for a value with no case the folder
	 * prefix stays empty.
	 */
	private static Rainbow theme;

	// board contents
	public boolean boardChanged;
	/**
	 * boardChanged (above) is set by every placeTile and removeTile call and makes update run its
	 * settle-and-match step. gravityApplied limits the early applyGravity call in update to once
	 * per change, and removeTile clears it so a new hole gets filled.
	 */
	private boolean gravityApplied;
	/**
	 * While spawning is set, update drops spawnQueue[spawnCursor] and advances the cursor, and the
	 * settle-and-match step waits.
	 */
	private boolean spawning;
	private ArrayList spawnQueue;
	private int spawnCursor;
	/**
	 * initialSpawnDone marks the first fill of a level as finished; before it, dropped pieces
	 * start 11.5 tiles above their cells and the parbox is held. initialSpawnNotified makes the
	 * done_initial_spawning event and the energy setup run once.
	 */
	private boolean initialSpawnDone;
	private boolean initialSpawnNotified;
	/**
	 * The two mirror each other: startAnimations sets running and clears paused, and
	 * pauseAnimations does the reverse. While running, new pointer input on the cells is ignored,
	 * except for a drag already in progress.
	 */
	private boolean animationsPaused;
	private boolean animationsRunning;
	/**
	 * pendingTutorial keeps update from pausing animations on a settled board; tutorialLocked
	 * holds back gravity, refill and hints; stopped halts the match search, hints and processTurn.
	 * finishTutorial clears the first two.
	 */
	public boolean pendingTutorial;
	public boolean tutorialLocked;
	public boolean stopped;

	// singleton reference
	private static Board instance;

	// story mode difficulty balancing variables
	private boolean firstBombDefused;
	/**
	 * These flags and defusedCount are set by the matching bomb_defused events; refill uses them
	 * to raise the bomb cap and to force the next bomb class.
	 */
	private boolean secondBombDefused;
	private boolean thirdBombDefused;
	private int defusedCount;

	// particle/hint variables
	private boolean sparklesCleared;

	// tutorial variables
	private ArrayList tutorialQueue;
	/**
	 * Tutorial pieces wait in tutorialQueue in drop order, and advanceTutorial makes the first one
	 * activeTutorial. While one is active, update calls refill with a rock cap of 300, which turns
	 * off the random rock roll, and skips the endless hint.
	 */
	public TutorialObject activeTutorial;

	// tile currently dragged by the pointer
	private BoardObject draggedTile;

	// pointer hover tracking and depth-sorted drawing
	private int hoverCol;
	/**
	 * hoverCol and hoverRow hold the cell the pointer was last over, -1 before any; on desktop,
	 * leaving that cell releases its button.
	 */
	private int hoverRow;
	/**
	 * Scratch array with a slot for every cell, holding the pieces above depth 0 that draw renders
	 * after the frame overlay.
	 */
	private BoardObject[] deferredTiles;
	/**
	 * Entities the board updates and draws outside the grid; a remove_extra event takes one out.
	 */
	public ArrayList extraSprites;

	/** Takes a piece off the board's children without emptying its cell. It is disposed, as
	 * removeChild does, unless its destroyOnRemove is off; then it stays alive to be added to the
	 * world list and back (LightningSwapPower). */
	public final void removeSprite(BoardObject piece) {
		if(piece == null || !children.contains(piece)) return;
		if(piece.destroyOnRemove) {
			removeChild(piece);
			return;
		}
		// Unlinking by hand skips removeChild and keeps the piece alive. With its parent cleared,
		// update and draw skip it even while its cell still refers to it.
		children.remove(piece);
		piece.parent = null;
	}

	// layout state, set while the grid is built; nothing reads it back
	private boolean layoutDirty, drawDirty, layoutLocked, drawLocked;

	// set once the first frame has run the one-time steps
	private boolean started;

	// easter eggs
	private boolean easterEggActive;
	/**
	 * While easterEggActive is set, easterEggTimer counts down from easterEggInterval and each
	 * expiry shows the next frame of the picture, so 108 frames take about 27 seconds.
	 */
	private float easterEggTimer;
	private float easterEggInterval = 0.25f;

	/**
	 * Builds the empty grid with one null per cell, so cells can be written with set by index, and
	 * sizes deferredTiles to match. turnDelay is chosen from the game mode at construction time.
	 */
	private Board() {
		super("board");

		active = true;
		visible = true;

		tiles = new ArrayList();
		for(int i = 0; i < boardHeight * boardWidth; i++) tiles.add(null);

		boardChanged = false;
		gravityApplied = false;
		spawning = false;
		spawnQueue = null;
		spawnCursor = 0;

		initialSpawnDone = false;
		initialSpawnNotified = false;
		animationsRunning = false;
		animationsPaused = false;
		pendingTutorial = false;
		tutorialLocked = false;
		stopped = false;

		layoutDirty = false;
		drawDirty = false;

		moveCount = 0;
		finished = false;
		bonusAwarded = false;
		pendingBonuses = 0;
		movePending = false;

		plannedSpawns = new ArrayList();
		plannedSpawns.add(PieceType.BLACKHOLE);
		plannedSpawns.add(PieceType.BOMB1);
		plannedSpawns.add(PieceType.BOMB2);
		plannedSpawns.add(PieceType.BOMB3);

		plannedIndex = 0;

		if(GameState.mode == GameMode.ENDLESS) turnDelay = 0;
		else turnDelay = 0.5f;

		turnTimer = turnDelay;

		thirdBombDefused = false;
		secondBombDefused = false;
		firstBombDefused = false;

		defusedCount = 0;
		sparklesCleared = true;
		tutorialQueue = new ArrayList();
		activeTutorial = null;
		draggedTile = null;

		// -1 marks that no cell is hovered; getTile returns null for it.
		hoverRow = -1;
		hoverCol = -1;
		deferredTiles = new BoardObject[boardHeight * boardWidth];
		extraSprites = new ArrayList();
		easterEggActive = false;
		easterEggTimer = easterEggInterval;
	}

	/**
	 * Creates the board on first use. No further setup happens here: update runs startUp and
	 * onActivate on its first frame.
	 */
	public static Board getInstance() {
		if(instance == null) instance = new Board();
		return instance;
	}

	/**
	 * Switches the board's art to a theme. The board texture path is the theme folder followed by
	 * boardWidth, for example gfx/board/red/8. The old board_gfx child is removed before the
	 * entity of that name is fetched, cleared and added again.
	 */
	public static void setTheme(Rainbow rainbow) {
		theme = rainbow;

		boardWidth = 8;
		boardHeight = 8;

		String s = "";

		switch(theme) {
			case RED    : s = "gfx/board/red/"   ; break;
			case ORANGE : s = "gfx/board/orange/"; break;
			case YELLOW : s = "gfx/board/yellow/"; break;
			case GREEN  : s = "gfx/board/green/" ; break;
			case BLUE   : s = "gfx/board/blue/"  ; break;
			case VIOLET : s = "gfx/board/violet/"; break;
			default     : break;
		}

		String s2 = s + boardWidth;

		Board targets = getInstance();
		// Pivot at the middle of the cell area: (8 + 2) * 118 / 2 - 118 = 472 on both axes, the
		// same as 8 * 118 / 2.
		targets.pivot.setXY((boardWidth + 2) * tileSize / 2f - tileSize, (boardWidth + 2) * tileSize / 2f - tileSize);
		targets.position.setXY(70, 0);

		if(boardScale != 1.0f) targets.position.setXY(100, 0);

		// When zoomed, the 0.8 scale set by showButtons is kept.
		if(!zoomed) targets.scale.setScale(boardScale, boardScale);

		targets.removeChild("board_gfx");

		Entity e = Entity.findEntity("board_gfx");
		e.sprite.clear();
		e.sprite.setTexture(Assets.loadAsset(s2));
		e.position.setXY((boardWidth + 2) * tileSize / 2f - tileSize, (boardWidth + 2) * tileSize / 2f - tileSize);
		targets.addEntity(e);

		targets.pixelTexture    = Assets.loadAsset("gfx/pixel");
		targets.tileStyleTexture = Assets.loadAsset(s2);
	}

	// show clickable tile buttons over the board
	public final void showButtons() {
		// Turns the board into an editor grid: zoomed is set, the board is drawn at 0.8, and each
		// cell gets a board_btn_x_y entity one tile in size.
		zoomed = true;
		scale.setScale(0.8f, 0.8f);

		for(int i = 0; i < boardHeight; i++) {
			for(int j = 0; j < boardWidth; j++) {
				float[] coords = getTileLocalCenter(j, i);
				Entity e = Entity.findEntity("board_btn_" + j + "_" + i);
				Flare f = Flare.create();
					f.looping = true;
				e.addComponent(f);
				e.setSize(tileSize, tileSize);
				e.interactive = true;
				// Centered on the cell at depth 999, above the pieces at depth -5.
				e.position.setXYZ(coords[0], coords[1], 999);
				// The cell's column and row travel with the button as x and y.
				e.put("x", Integer.valueOf(j));
				e.put("y", Integer.valueOf(i));
				addEntity(e);
				if(getTile(j, i) != null) getTile(j, i).refreshSprite();
			}
		}
	}

	// hide the tile buttons
	public final void hideButtons() {
		// Leaves the editor grid: zoomed is cleared, the scale goes back to boardScale, and every
		// board_btn child is removed by name.
		zoomed = false;
		scale.setScale(boardScale, boardScale);

		for(int i = 0; i < boardHeight; i++) {
			for(int j = 0; j < boardWidth; j++) {
				removeChild("board_btn_" + j + "_" + i);
			}
		}
	}

	// rebuild the grid lines, ties and background around the tiles
	private void buildGrid() {
		// Lays the frame out in unscaled local coordinates with an identity transform, then
		// restores the pivot, position and scale. Only pieces still in the grid survive as
		// children.
		layoutLocked = true;
		drawLocked = true;

		boardWidth = 8;
		boardHeight = 8;

		// If the list does not hold exactly 64 cells, a new one is built and each old piece is
		// placed again at its own column and row; placeTile drops any piece whose coordinates fall
		// outside the grid.
		if(tiles.size() != boardWidth * boardHeight) {
			ArrayList old = tiles;
			ArrayList list = new ArrayList();
			for(int i = 0; i < boardWidth * boardHeight; i++) list.add(null);
			tiles = list;

			for(int i = 0; i < old.size(); i++) {
				if(old.get(i) != null)
					placeTile((BoardObject)old.get(i), ((BoardObject)old.get(i)).column, ((BoardObject)old.get(i)).row);
			}
		}

		// Every child that is not a grid piece (old lines, ties, background, buttons) is removed
		// so the rebuild does not stack copies; the pieces are marked dirty.
		for(Entity child : getChildren()) {
			if(!tiles.contains(child)) {
				removeChild(child);
				continue;
			}

			((BoardObject)child).dirty = true;
		}

		String s = "";

		switch(theme) {
			case RED    : s = "gfx/board/red/"   ; break;
			case ORANGE : s = "gfx/board/orange/"; break;
			case YELLOW : s = "gfx/board/yellow/"; break;
			case GREEN  : s = "gfx/board/green/" ; break;
			case BLUE   : s = "gfx/board/blue/"  ; break;
			case VIOLET : s = "gfx/board/violet/"; break;
			default     : break;
		}

		position.setXY(0, 0);
		pivot.setXY(0, 0);
		scale.setScale(1, 1);

		// Each cell adds the horizontal line along its top edge and the vertical line along its
		// left edge; the outer rows and columns add the closing lines and the end caps one cell
		// beyond.
		for(int y = 0; y < boardHeight; y++) {
			for(int x = 0; x < boardWidth; x++) {
				// While zoomed, the editor buttons are recreated here as in showButtons.
				if(zoomed) {
					Entity btn = Entity.findEntity("board_btn_" + x + "_" + y);
					btn.addComponent(Flare.create());
					btn.setSize(tileSize, tileSize);
					btn.interactive = true;
					float[] coords = getTileLocalCenter(x, y);
					btn.position.setXYZ(coords[0], coords[1], 999);
					btn.put("x", Integer.valueOf(x));
					btn.put("y", Integer.valueOf(y));
					addEntity(btn);
				}

				Entity horiz = Entity.findEntity("horiz_" + x + "_" + y);
				if(horiz == null) System.err.println("WTF");
				horiz.sprite.setTexture(Assets.loadAsset(s + "horizontal_full"));
				// Shifted by half the sprite width so the line starts at the cell's left edge, x *
				// tileSize.
				horiz.position.setXYZ(x * tileSize + horiz.sprite.getWidth() / 2, y * tileSize, 0);
				addEntity(horiz);

				Entity vert = Entity.findEntity("vert_" + x + "_" + y);
				vert.sprite.setTexture(Assets.loadAsset(s + "vertical_full"));
				// Vertical lines use depth -1 and horizontal lines depth 0; ties use 20.
				vert.position.setXYZ(x * tileSize, y * tileSize + vert.sprite.getHeight() / 2, -1);
				addEntity(vert);

				// First column: a horizontal_left cap one cell to the left of the row's line.
				if(x == 0) {
					Entity left = Entity.findEntity("horiz_" + (x - 1) + "_" + y);
					left.sprite.setTexture(Assets.loadAsset(s + "horizontal_left"));
					left.position.setXYZ((x - 1) * tileSize + left.sprite.getWidth() / 2, y * tileSize, 0);
					addEntity(left);

					if(y == boardHeight - 1) {
						Entity leftBottom = Entity.findEntity("horiz_" + (x - 1) + "_" + y);
						leftBottom.sprite.setTexture(Assets.loadAsset(s + "horizontal_left"));
						leftBottom.position.setXYZ((x - 1) * tileSize + leftBottom.sprite.getWidth() / 2, (y + 1) * tileSize, 0);
						addEntity(leftBottom);
					}
				}

				// Last column: the right border line at x + 1 and a horizontal_right cap beside
				// it.
				if(x == boardWidth - 1) {
					Entity rightVert = Entity.findEntity("vert_" + (x + 1) + "_" + y);
					rightVert.sprite.setTexture(Assets.loadAsset(s + "vertical_full"));
					rightVert.position.setXYZ((x + 1) * tileSize, y * tileSize + rightVert.sprite.getHeight() / 2, -1);
					addEntity(rightVert);

					Entity right = Entity.findEntity("horiz_" + (x + 1) + "_" + y);
					right.sprite.setTexture(Assets.loadAsset(s + "horizontal_right"));
					right.position.setXYZ((x + 1) * tileSize + right.sprite.getWidth() / 2, y * tileSize, 0);
					addEntity(right);

					if(y == boardHeight - 1) {
						Entity rightBottom = Entity.findEntity("horiz_" + (x + 1) + "_" + (y + 1));
						rightBottom.sprite.setTexture(Assets.loadAsset(s + "horizontal_right"));
						rightBottom.position.setXYZ((x + 1) * tileSize + rightBottom.sprite.getWidth() / 2, (y + 1) * tileSize, 0);
						addEntity(rightBottom);
					}
				}

				// First row: vertical_top caps one cell above the first vertical lines.
				if(y == 0) {
					Entity top = Entity.findEntity("vert_" + x + "_" + (y - 1));
					top.sprite.setTexture(Assets.loadAsset(s + "vertical_top"));
					top.position.setXYZ(x * tileSize, (y - 1) * tileSize + top.sprite.getHeight() / 2, -1);
					addEntity(top);

					if(x == boardWidth - 1) {
						Entity topRight = Entity.findEntity("vert_" + (x + 1) + "_" + (y - 1));
						topRight.sprite.setTexture(Assets.loadAsset(s + "vertical_top"));
						topRight.position.setXYZ((x + 1) * tileSize, (y - 1) * tileSize + topRight.sprite.getHeight() / 2, -1);
						addEntity(topRight);
					}
				}

				// Last row: the bottom border line at y + 1 and vertical_bottom caps below it.
				if(y == boardHeight - 1) {
					Entity bottomHoriz = Entity.findEntity("horiz_" + x + "_" + (y + 1));
					bottomHoriz.sprite.setTexture(Assets.loadAsset(s + "horizontal_full"));
					bottomHoriz.position.setXYZ(x * tileSize + bottomHoriz.sprite.getWidth() / 2, (y + 1) * tileSize, 0);
					addEntity(bottomHoriz);

					Entity bottom = Entity.findEntity("vert_" + x + "_" + (y + 1));
					bottom.sprite.setTexture(Assets.loadAsset(s + "vertical_bottom"));
					bottom.position.setXYZ(x * tileSize, (y + 1) * tileSize + bottom.sprite.getHeight() / 2, -1);
					addEntity(bottom);

					if(x == boardWidth - 1) {
						Entity bottomRight = Entity.findEntity("vert_" + (x + 1) + "_" + (y + 1));
						bottomRight.sprite.setTexture(Assets.loadAsset(s + "vertical_bottom"));
						bottomRight.position.setXYZ((x + 1) * tileSize, (y + 1) * tileSize + bottomRight.sprite.getHeight() / 2, -1);
						addEntity(bottomRight);
					}
				}

				// A tie sits on each grid corner in a random variant: (int)(random * 3) is 0 to 2,
				// so tie1 to tie3. With the extras for the right column, the bottom row and the
				// corner below, an 8x8 board gets 9 * 9 = 81 ties.
				Entity tie = Entity.findEntity("tie_" + x + "_" + y);
				tie.sprite.setTexture(Assets.loadAsset(s + "tie" + ((int)((float)Math.random() * 3.0f) + 1)));
				tie.position.setXYZ(x * tileSize, y * tileSize, 20);
				addEntity(tie);

				if(x == boardWidth - 1) {
					Entity tieRight = Entity.findEntity("tie_" + (x + 1) + "_" + y);
					tieRight.sprite.setTexture(Assets.loadAsset(s + "tie" + ((int)((float)Math.random() * 3.0f) + 1)));
					tieRight.position.setXYZ((x + 1) * tileSize, y * tileSize, 20);
					addEntity(tieRight);
				}

				if(y == boardHeight - 1) {
					Entity tieBottom = Entity.findEntity("tie_" + x + "_" + (y + 1));
					tieBottom.sprite.setTexture(Assets.loadAsset(s + "tie" + ((int)((float)Math.random() * 3.0f) + 1)));
					tieBottom.position.setXYZ(x * tileSize, (y + 1) * tileSize, 20);
					addEntity(tieBottom);
				}

				if(x == boardWidth - 1 && y == boardHeight - 1) {
					Entity tieCorner = Entity.findEntity("tie_" + (x + 1) + "_" + (y + 1));
					tieCorner.sprite.setTexture(Assets.loadAsset(s + "tie" + ((int)((float)Math.random() * 3.0f) + 1)));
					tieCorner.position.setXYZ((x + 1) * tileSize, (y + 1) * tileSize, 20);
					addEntity(tieCorner);
				}
			}
		}

		scale.setScale(boardScale, boardScale);
		scale.setScale(1, 1);
		// The same 472 as in setTheme, written with 118 for tileSize.
		pivot.setXY(118.0f * (boardWidth + 2.0f) / 2.0f - 118.0f, 118.0f * (boardWidth + 2.0f) / 2.0f - 118.0f);

		// A one-pixel texture stretched to the cell area (944 by 944), centered on the pivot at
		// depth -999, in half-transparent black.
		Entity bg = Entity.findEntity("bg");
		bg.sprite.setTexture(Assets.loadAsset("gfx/ui/pixel"));
		bg.scale.setScale(boardWidth * tileSize, boardHeight * tileSize);
		bg.position.setXYZ(pivot.getX(), pivot.getY(), -999);
		bg.color.set(0, 0, 0, 0.5f);
		addEntity(bg);

		position.setXY(70, 0);

		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null) tile.dirty = false;
		}

		// Shrinks boards wider than 8 columns: a width of 16 would give 1 / (16 / 8) = 0.5 on both
		// axes.
		if(boardWidth > 8 || boardHeight > 8) scale.setScale(1.0f / (boardWidth / 8.0f), 1.0f / (boardWidth / 8.0f));

		// The editor view keeps its 0.8 factor on top of the scale set above.
		if(zoomed) scale.setScale(scale.getScaleX() * 0.8f, scale.getScaleY() * 0.8f);
	}

	/**
	 * Lists the nine grid texture paths of a theme (three horizontal, three vertical, three ties)
	 * in the folder that buildGrid and setTheme use.
	 */
	private static ArrayList getGridTexturePaths(Rainbow rainbow) {
		ArrayList list = new ArrayList();
		String s = "";

		switch(rainbow) {
			case RED    : s = "gfx/board/red/"   ; break;
			case ORANGE : s = "gfx/board/orange/"; break;
			case YELLOW : s = "gfx/board/yellow/"; break;
			case GREEN  : s = "gfx/board/green/" ; break;
			case BLUE   : s = "gfx/board/blue/"  ; break;
			case VIOLET : s = "gfx/board/violet/"; break;
			default     : break;
		}

		list.add(s + "horizontal_full");
		list.add(s + "horizontal_left");
		list.add(s + "horizontal_right");
		list.add(s + "vertical_full");
		list.add(s + "vertical_top");
		list.add(s + "vertical_bottom");
		list.add(s + "tie1");
		list.add(s + "tie2");
		list.add(s + "tie3");
		return list;
	}

	/**
	 * Does nothing once the board is disposed. Registers the board for mouse events, which onEvent
	 * then routes to the pieces' buttons; update calls this on its first frame.
	 */
	@Override
	public final void onActivate() {
		if(disposed) return;

		super.onActivate();
		Event.register(this, EventType.MOUSE);
	}

	/**
	 * Clearing the static instance lets getInstance build a new board after this one is disposed.
	 */
	@Override
	public final void onDispose() { super.onDispose(); instance = null; }

	/**
	 * Scaled size of the cell area; at scale 1 it is 8 * 118 = 944.
	 */
	@Override
	public final float getWidth()  { return boardWidth  * tileSize * scale.getScaleX(); }
	@Override
	public final float getHeight() { return boardHeight * tileSize * scale.getScaleY(); }
	/**
	 * The edges treat position as the board's center: with x at 70 and a width of 944, left is
	 * -402 and right is 542.
	 */
	@Override
	public final float getLeft()   { return position.toArray()[0] - getWidth()  / 2; }
	@Override
	public final float getRight()  { return position.toArray()[0] + getWidth()  / 2; }
	@Override
	public final float getBottom() { return position.toArray()[1] - getHeight() / 2; }
	@Override
	public final float getTop()    { return position.toArray()[1] + getHeight() / 2; }

	/**
	 * World center of a cell, treating position as the center of the scaled grid. At scale 1 with
	 * position (70, 0), column 2 gives 70 - 472 + 59 + 236 = -107 in x.
	 */
	public final float[] getTileCenter(int x, int y) {
		float tileSize2 = tileSize * scale.getScaleX();
		float originX = position.getX() - tileSize2 * boardWidth  / 2 + tileSize2 / 2;
		float originY = position.getY() - tileSize2 * boardHeight / 2 + tileSize2 / 2;
		return new float[] { originX + x * tileSize2, originY + y * tileSize2 };
	}

	/**
	 * Unscaled local center of a cell, in the coordinates the pieces move in: cell (2, 3) is (295,
	 * 413).
	 */
	public static float[] getTileLocalCenter(int x, int y) {
		return new float[] { x * tileSize + tileSize / 2, y * tileSize + tileSize / 2 };
	}

	/**
	 * Cells live in tiles as a row-major list, so (3, 2) is index 2 * 8 + 3 = 19. Coordinates out
	 * of range give null, the same as an empty cell.
	 */
	public final BoardObject getTile(int x, int y) {
		if(x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) return null;
		return (BoardObject)tiles.get(y * boardWidth + x);
	}

	/**
	 * getTile against another list, used on the snapshots that refill and the match search work
	 * with.
	 */
	private static BoardObject getTileIn(ArrayList tiles, int x, int y) {
		if(x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) return null;
		return (BoardObject)tiles.get(y * boardWidth + x);
	}

	/**
	 * Writes a cell and sets boardChanged so update runs the settle-and-match step; coordinates
	 * out of range are ignored. A placed piece takes the cell as its column and row, while the
	 * previous occupant stays a child with its old coordinates; null just empties the cell.
	 */
	public final void placeTile(BoardObject tile, int x, int y) {
		if(x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) return;
		tiles.set(y * boardWidth + x, tile);
		boardChanged = true;

		if(tile != null) {
			tile.column = x;
			tile.row = y;
		}
	}

	/**
	 * placeTile for a snapshot: boardChanged is not set, but the piece's column and row are
	 * updated, which suits the new pieces that refill puts here.
	 */
	private static void setTileIn(ArrayList tiles, BoardObject tile, int x, int y) {
		if(x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) return;
		tiles.set(y * boardWidth + x, tile);

		if(tile != null) {
			tile.column = x;
			tile.row = y;
		}
	}

	/**
	 * Writes only the slot and leaves the piece's column and row alone, so findSwappablePairs can
	 * try a swap on its copy without moving the real pieces' coordinates.
	 */
	private static void putTile(ArrayList tiles, BoardObject tile, int x, int y) {
		if(x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) return;
		tiles.set(y * boardWidth + x, tile);
	}

	/**
	 * Describes the board as Rankings, bottom row first and left to right within each row. An ice
	 * block holding a piece is recorded as 700 plus the held piece's type value, or 800 plus it
	 * once shattered: a held value of 3 gives 703, or 803.
	 */
	public final ArrayList getSpawnPlan() {
		ArrayList temp = new ArrayList();

		for(int y = boardHeight - 1; y >= 0; y--) {
			for(int x = 0; x < boardWidth; x++) {
				BoardObject tile = getTile(x, y);
				if(tile == null) continue;

				int type = tile.getType().getValue();

				if(type == PieceType.ICE.getValue() && ((IceBlock)tile).getHeldPiece() != null)
					type = (((IceBlock)tile).isShattered() ? 800 : 700) + ((IceBlock)tile).getHeldPiece().getType().getValue();

				temp.add(new Ranking(x, y, type));
			}
		}

		return temp;
	}

	/**
	 * Non-null pieces in cell index order, in a new list.
	 */
	public final ArrayList getTileList() {
		ArrayList temp = new ArrayList();

		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject o = (BoardObject)itr.next();
			if(o != null) temp.add(o);
		}

		return temp;
	}

	/**
	 * Set once the first fill of the level is in place, either by placeTiles or when update has
	 * dropped the last queued piece.
	 */
	public final boolean isInitialSpawnDone() { return initialSpawnDone; }
	/** No queued tiles are being dropped; true on the empty board before the first spawn, where
	 * GameplayScene starts the endless board. */
	public final boolean isStable() { return !spawning; }
	/** A move is waiting to be processed or the tiles are still animating (GameplayScene starts
	 * the endless tutorial only when neither holds). */
	public final boolean isBusy() { return movePending || animationsRunning; }

	/**
	 * Starts a queued drop. Any earlier queue is cleared, and update then drops one piece per
	 * frame from the cursor.
	 */
	public final void spawnTiles(ArrayList objects) {
		if(objects.size() == 0) {
			Log.log(LogLevel.MAJOR, "Warning: attempt to spawn zero board objects!");
			return;
		}

		if(spawnQueue != null) spawnQueue.clear();

		spawning = true;
		spawnCursor = 0;

		// Accepts either Rankings, holding the piece type, column, row and an optional tutorial
		// directive, or ready BoardObjects. The element kind is taken from the first entry only. An
		// empty list is logged and ignored.
		if(objects.get(0) instanceof Ranking) {
			spawnQueue = new ArrayList();

			// Each Ranking becomes a new piece carrying its column and row; it enters the grid
			// only when update drops it.
			for(int i = 0; i < objects.size(); i++) {
				Ranking r = (Ranking)objects.get(i);
				BoardObject piece = BoardObject.createObject(r.pieceType);
					piece.column = r.column;
					piece.row = r.row;
				// A non-null directive needs a TutorialObject piece, or the cast throws.
				if(r.directive != null) ((TutorialObject)piece).parseDirective(r.directive);
				spawnQueue.add(piece);
			}

			return;
		}

		// A list of pieces becomes the queue itself rather than a copy, and update clears it after
		// the last drop.
		if(objects.get(0) instanceof BoardObject) spawnQueue = objects;
	}

	/**
	 * Fills the board at once instead of through the queue. Rankings are created by spawnTile and
	 * then snapped to their cell centers by resetPositions, since spawnTile starts them far above
	 * the board; pieces are positioned by dropTile. The level's target cell then gets the hint
	 * sparkle, and the first fill counts as done.
	 */
	public final void placeTiles(ArrayList tiles) {
		if(tiles.size() == 0) return;

		if(tiles.get(0) instanceof Ranking) {
			for(int i = 0; i < tiles.size(); i++) {
				Ranking r = (Ranking)tiles.get(i);
				spawnTile(r.pieceType, r.column, r.row);
			}

			resetPositions();
		}
		else if(tiles.get(0) instanceof BoardObject) for(int i = 0; i < tiles.size(); i++) dropTile((BoardObject)tiles.get(i));

		// getTile returns null off the grid, so a sparkle cell that is off the board or empty gets
		// no sparkle.
		BoardObject tile = getTile(GameState.currentLevel.sparkleX, GameState.currentLevel.sparkleY);

		if(tile != null) {
			SparkleEmitter sd = new SparkleEmitter(12, 0.7f, 1.2f);
				// The sparkle starts after 2.5 to 3 seconds and spreads 88.5 pixels each way.
				sd.delay = 2.5f + (float)Math.random() * 0.5f;
				sd.spreadHeight = 177 / 2f * 1.0f;
				sd.spreadWidth  = 177 / 2f * 1.0f;
				sd.scale = 0.45f;
			tile.addComponent(sd);
			tile.highlighted = true;
			sparklesCleared = false;
		}

		initialSpawnDone = true;
	}

	/**
	 * Creates a piece of the given type at (x, y) and adds it as a child; a type that yields null
	 * is skipped.
	 */
	private void spawnTile(int type, int x, int y) {
		BoardObject newTile = BoardObject.createObject(type);
		if(newTile == null) return;
		placeTile(newTile, x, y);

		// During the first fill every row starts 11.5 tiles above its cell: row 7 starts at -472
		// with its center at 885, and row 0 at -1298 with its center at 59, a gap of 1357 in both,
		// so the pieces fall as one block.
		if(!initialSpawnDone) newTile.position.setXYZ(x * tileSize + tileSize / 2f, -tileSize * (11 - y), fallbackDepth);
		else {
			BoardObject tile = getTile(x, y + 1);
			float spawnY = 0;

			// Later, the piece starts half a tile above the center of the piece below and takes on
			// that piece's vertical speed, so a column keeps falling together; with nothing below,
			// it starts at y 0.
			if(tile != null) {
				spawnY = tile.position.getY() - tileSize / 2f;
				newTile.position.velocity.setVelocity(0, tile.position.velocity.getY());
			}

			newTile.position.setXYZ(x * tileSize + tileSize / 2f, spawnY, fallbackDepth);
		}

		addEntity((Entity)newTile);
	}

	/**
	 * Puts one queued piece into play. Ordinary pieces are placed in their cell and added as
	 * children; tutorial pieces stay out of the grid and go to the world list and the tutorial
	 * queue.
	 */
	private void dropTile(BoardObject tile) {
		if(tile == null) {
			Log.log(LogLevel.MAJOR, "WARNING: ATTEMPT TO SPAWN NULL BOARD OBJECT!");
			return;
		}

		if(tile.getType() != PieceType.TUTORIAL) {
			placeTile(tile, tile.column, tile.row);
			// First fill: 11.5 tiles above the cell, as in spawnTile. Later drops start 3.5 tiles
			// above: row 7 at 472 against its center at 885, row 0 at -354 against 59.
			if(!initialSpawnDone) tile.position.setXYZ(tile.column * tileSize + tileSize / 2f, -tileSize * (11 - tile.row), fallbackDepth);
			else tile.position.setXYZ(tile.column * tileSize + tileSize / 2f, -tileSize * (3 - tile.row), fallbackDepth);
			addEntity((Entity)tile);
			return;
		}

		// Tutorial pieces take the cell's world center at depth 99, since they are not children of
		// the board.
		float[] coords = getTileCenter(tile.column, tile.row);
		tile.position.setXYZ(coords[0], coords[1], 99);
		tile.dirty = true;
		tutorialQueue.add(((TutorialObject)tile));
		// A top-level hint stays with its level: a persistent one would follow into the next scene.
		tile.persistent = false;
		Core.currentEntities.add(tile);
	}

	/**
	 * Plans emptyTiles new pieces on a copy of the grid, avoiding ready-made matches where it can
	 * and optionally adding a bomb or rocks, then queues them through spawnTiles. maxRocks caps
	 * the rocks on the whole board, existing ones included.
	 */
	public final void refill(int emptyTiles, int maxRocks) {
		if(emptyTiles <= 0) return;

		boolean boardFull = false;
		int rocks = countRocks();
		int bombs = countBombs();
		boolean bombQueued = false;
		int maxBomb = 1, minBomb = 1;

		// determine if bomb will be spawned
		if(moveCount > 10) {
			// After 10 moves the bomb cap grows with defusals: with the second bomb defused and 10
			// defusals, maxBomb is 3 and minBomb is 1, and randomInt then draws this refill's cap
			// from that range.
			if(secondBombDefused && defusedCount >= 5 ) maxBomb++;
			if(secondBombDefused && defusedCount >= 9 ) maxBomb++;

			if(secondBombDefused && defusedCount >= 12) minBomb++;
			if(secondBombDefused && defusedCount >= 15) minBomb++;

			if(thirdBombDefused  && defusedCount >= 18) maxBomb++;
			if(thirdBombDefused  && defusedCount >= 23) maxBomb++;

			maxBomb = Geometry.randomInt(minBomb, maxBomb);

			// Chance of a bomb in this refill: 0.05 plus 0.002 per move past 10, so 30 moves give
			// 0.09, and the 0.2 cap is reached at 85 moves.
			float odds = 0.05f + (moveCount - 10) / 500f;
			if(odds > 0.2f) odds = 0.2f;

			// A bomb class not yet defused is forced once its move threshold (15, 27, 39) is
			// reached, as long as the board holds fewer bombs than the cap.
			if(moveCount >= 15 && !firstBombDefused) odds = 1.0f;
			if(moveCount >= 27 && !secondBombDefused) odds = 1.0f;
			if(moveCount >= 39 && !thirdBombDefused) odds = 1.0f;

			if((float)Math.random() <= odds && bombs < maxBomb)
				bombQueued = true;
		}

		// don't immediately refill bombs after they are defused or explode
		if(Move.history != null && Move.history.size() > 0) {
			// If the latest entry in Move.history is a defusal or a normal explosion, this refill
			// adds no bomb.
			ActionType lastMove = ((Move)Move.history.get(Move.history.size() - 1)).kind;
			if(lastMove == ActionType.BOMB_DEFUSE || lastMove == ActionType.BOMB_EXPLODE_NORMAL) bombQueued = false;
		}

		ArrayList newTiles = new ArrayList();
		// saved is the working grid that receives each planned piece, so later ones see earlier
		// ones; original keeps the grid as it was, so the recoloring below touches only new stars.
		// Both copy references, not pieces.
		ArrayList saved = new ArrayList(tiles);
		ArrayList original = new ArrayList(tiles);
		// One tile is planned per pass; a full board ends the refill (boardFull below). An empty
		// board is filled as well: GameplayScene starts Endless with refill(64, 5).
		boolean matchUnavoidable = false;

		// build new block for each needed tile
		for(int i = 0; i < emptyTiles; i++) {
			// A maxRocks of 300 turns off the random 15% rock roll. The fallback further down
			// can still turn a tile into a rock while rocks stays below maxRocks.
			boolean rockSpawned = false;
			boolean bombSpawned = false;

			// randomly spawn a rock while below the limit
			if(maxRocks != 300 && rocks < maxRocks && (float)Math.random() <= 0.15f) {
				// rocks counts the board's rocks plus those planned here, so the cap holds across
				// the loop.
				rocks++;
				rockSpawned = true;
			}

			// find the lowest free cell, starting from a random column
			int x = Geometry.randomInt(0, boardWidth - 1);
			// Starts at the bottom row of a random column and moves up until a cell in saved is
			// empty, which after gravity is just above the column's stack. A full column moves the
			// search to the next column, wrapping after the last one.
			int y = boardHeight - 1;
			int startX = x;

			while(getTileIn(saved, x, y) != null) {
				if(--y >= 0) continue;

				if(++x == startX) {
					boardFull = true;
					break;
				}

				y = boardHeight - 1;
				if(x > boardWidth - 1) x = 0;
			}

			if(boardFull) break;

			// Types 0..5 are the six star colors and 6 is a rock. The same numbering is
			// checked again in update and draw.
			int type = Geometry.randomInt(0, 5);
			if(rockSpawned) type = 6;

			if(bombQueued && bombs < maxBomb) {
				// bombClass is 0, 1 or 2 depending on defusedCount and the first defusal;
				// randomInt(1, bombClass) picks the bomb number, and the forced cases then
				// override it. The type is that number plus 10, so bomb 2 is type 12.
				int bombClass = 0;
				if(defusedCount >= 3) bombClass++;
				if(defusedCount >= 5 && firstBombDefused) bombClass++;
				int fired = Geometry.randomInt(1, bombClass);

				// force the next bomb type if it has not been defused yet
				if(moveCount >= 27 && !secondBombDefused && firstBombDefused) fired = 2;
				if(moveCount >= 39 && !thirdBombDefused && secondBombDefused) fired = 3;

				type = fired + 10;
				bombs++;
				bombSpawned = true;
			}

			int typeCopy = type;

			// basic matching-avoidance
			while(true) {
				// Cycles through the six colors starting from the random one and keeps the first
				// color that leaves `saved` with no group of three. Rocks and bombs skip the
				// test.
				BoardObject tile = BoardObject.createObject(type);
				setTileIn(saved, tile, x, y);

				if(rockSpawned || bombSpawned) {
					newTiles.add(tile);
					break;
				}

				// The test covers the whole working grid, so any group of three, not only one
				// through this cell, rejects the color.
				if(findMatchGroups(saved, 3).size() <= 0) {
					newTiles.add(tile);
					break;
				}

				// Next color, wrapping from 5 to 0; coming back to the first color means all six
				// were tried.
				if(++type > 5) type = 0;
				if(type != typeCopy) continue;

				// All six colors made a match. The tile keeps its match when the hole limit is
				// reached, or on a 75% roll with no tutorial running. Otherwise it becomes a
				// rock.
				if(rocks >= maxRocks || (!((float)Math.random() < 0.25f) && activeTutorial == null)) {
					matchUnavoidable = true;
					newTiles.add(tile);
					break;
				}

				// The loop runs once more with type 6; the rock skips the match test and is added.
				type = 6;
				rockSpawned = true;
				rocks++;
			}
		}

		// if no swap can make a match, recolor a nearby star to create one
		if(!matchUnavoidable && findSwappablePairs(saved, 3).size() == 0) {
			// Runs only when no swap on the working grid makes a group of three. j is the group
			// size asked of findSwappablePairs: one pass with 2, one with 1, and then the loop
			// ends whether or not a fix was found.
			int j = 2;
			boolean found = false;

			while(!found) {
				ArrayList pairs = findSwappablePairs(saved, j);

				for(int i = 0; i < pairs.size(); i++) {
					Majority maj = (Majority)pairs.get(i);
					// Math.round(random * 3) picks the first diagonal: 0 and 3 come up a sixth of
					// the time each, 1 and 2 a third each. k then walks the four diagonals of the
					// pair's owner from there: up-left, up-right, down-right, down-left.
					int k = Math.round((float)Math.random() * 3.0f);
					int startK = k;
					int coordX = 0;
					int coordY = 0;

					do {
						if(k == 0) {
							coordX = maj.owner.column - 1;
							coordY = maj.owner.row - 1;
						}
						else if(k == 1) {
							coordX = maj.owner.column + 1;
							coordY = maj.owner.row - 1;
						}
						else if(k == 2) {
							coordX = maj.owner.column + 1;
							coordY = maj.owner.row + 1;
						}
						else if(k == 3) {
							coordX = maj.owner.column - 1;
							coordY = maj.owner.row + 1;
						}

						BoardObject tile = getTileIn(saved, coordX, coordY);

						// Only stars created in this refill are recolored, to the pair's kind. A
						// recolor that makes a ready group is undone; one that makes a swap of
						// three possible ends the search.
						if(tile != null && tile instanceof Star && !original.contains(tile)) {
							PieceType oldType = tile.type;
							((Star)tile).setColor(maj.kind);

							if(findMatchGroups(saved, 3).size() > 0) ((Star)tile).setColor(oldType);
							else if(findSwappablePairs(saved, 3).size() > 0) { found = true; break; }
						}

						k++;
						if(k > 3) k = 0;
					} while(k != startK);

					if(found) break;
				}

				if(j <= 1) break;
				j--;
			}
		}

		// New pieces fade in from alpha 0 to 1 over half a second.
		for(Iterator itr = newTiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			tile.color.set(1, 1, 1, 0);
			tile.color.tweenTo(1, 1, 1, 1, 0.5f, Easing.CONSTANT);
		}

		// The pieces carry the columns and rows that setTileIn gave them, and dropTile places them
		// there as update drops one per frame.
		spawnTiles(newTiles);
	}

	/**
	 * True when the board rests at y 0, no piece is falling, moving back or playing an effect, and
	 * every star (ordinals 0 to 5 and 15, cast to Star) is ready. An empty board counts as
	 * settled.
	 */
	public final boolean isSettled() {
		if(position.getY() != 0) return false;

		for(int i = 0; i < tiles.size(); i++) {
			BoardObject tile = (BoardObject)tiles.get(i);

			if(tile != null) {
				if(tile.state == FallState.FALLING || tile.state == FallState.MOVINGBACK || tile.state == FallState.EFFECT) return false;
				int type = tile.type.ordinal();
				if(type <= 5 || type == 15) {
					if(!((Star)tile).ready) return false;
				}
			}
		}

		return true;
	}

	/**
	 * True when no Star is left, an empty board included; processTurn treats that as the level
	 * being cleared.
	 */
	public final boolean hasNoRegularTiles() {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null && tile instanceof Star) return false;
		}
		return true;
	}

	private boolean isEmpty() {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null) return false;
		}

		return true;
	}

	private static boolean isAllNull(ArrayList list) {
		for(Iterator itr = list.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null) return false;
		}

		return true;
	}

	/**
	 * The counts below scan every cell by class: Star, Rock or Bomb, or null for countEmpty.
	 */
	public final int countColorTiles() {
		int count = 0;
		int n = tiles.size();

		for(int i = 0; i < n; i++) {
			BoardObject tile = (BoardObject)tiles.get(i);
			if(tile != null && tile instanceof Star) count++;
		}

		return count;
	}

	public final int countRocks() {
		int count = 0;
		int n = tiles.size();

		for(int i = 0; i < n; i++) {
			BoardObject tile = (BoardObject)tiles.get(i);
			if(tile != null && tile instanceof Rock) count++;
		}

		return count;
	}

	public final int countBombs() {
		int count = 0;
		int n = tiles.size();

		for(int i = 0; i < n; i++) {
			BoardObject tile = (BoardObject)tiles.get(i);
			if(tile != null && tile instanceof Bomb) count++;
		}

		return count;
	}

	public final int countEmpty() {
		int count = 0;
		int n = tiles.size();

		for(int i = 0; i < n; i++) {
			BoardObject tile = (BoardObject)tiles.get(i);
			if(tile == null) count++;
		}

		return count;
	}

	/**
	 * Removes the piece at (x, y): its kind is tallied into the pending move, it is reset, its
	 * cell is emptied and it is removed as a child. Clearing gravityApplied lets update pull
	 * pieces into the new hole; an empty cell is ignored.
	 */
	public final void removeTile(int x, int y) {
		BoardObject tile = getTile(x, y);
		if(tile == null) return;

		if(pendingAction != null) {
			if(tile  instanceof Star)   pendingAction.starsDestroyed++;
			else if(tile instanceof Rock) pendingAction.rocksDestroyed++;
			else if(tile instanceof Bomb) pendingAction.bombsDestroyed++;
		}

		tile.reset();
		placeTile(null, tile.column, tile.row);
		removeChild((Entity)tile);
		boardChanged = true;
		gravityApplied = false;
	}

	/**
	 * Empties every cell, resetting and removing each piece at once.
	 */
	private void clearAll() {
		for(int i = 0; i < tiles.size(); i++) {
			if(tiles.get(i) != null) {
				((BoardObject)tiles.get(i)).reset();
				removeChild((Entity)tiles.get(i));
			}

			tiles.set(i, null);
		}
	}

	/**
	 * Fades each piece out over 0.5 seconds with its button hidden and kills it when that color is
	 * reached. Cells are emptied at once, while the pieces stay children until they are killed.
	 */
	private void killAll() {
		for(int i = 0; i < tiles.size(); i++) {
			BoardObject tile = (BoardObject)tiles.get(i);

			if(tile != null) {
				tile.color.tweenTo(1, 1, 1, 0, 0.5f, Easing.CONSTANT);
				if(tile.button != null) tile.button.hide();
				tile.addAction(new Action("kill",
				new Event(tile, EventType.GAME, "reached_target_color"),
				new Event(tile, EventType.GAME, "kill"), Scope.LOCAL));
			}

			tiles.set(i, null);
		}
	}

	/**
	 * Every piece in a group of three or more on the live grid.
	 */
	public final ArrayList findGroups() {
		return findMatchGroups(tiles, 3);
	}

	/**
	 * Collects every piece in a 4-connected group of at least minSize, where a group is stars of
	 * one color plus colorless stars. Each star starts a fill; one already taken by an earlier
	 * fill returns only itself, so each group is gathered once, and contains keeps repeats out.
	 * Example: reds at (0,0), (1,0) and (2,0) are found from (0,0), and the fill from (1,0) then
	 * adds nothing.
	 */
	private ArrayList findMatchGroups(ArrayList from, int minSize) {
		ArrayList matches = new ArrayList();

		// visited lives on the pieces, so it is cleared on every cell before the search.
		for(int i = 0; i < boardWidth * boardHeight; i++) {
			BoardObject tile = (BoardObject)from.get(i);
			if(tile != null) tile.visited = false;
		}

		for(int y = 0; y < boardHeight; y++) {
			for(int x = 0; x < boardWidth; x++) {
				BoardObject tile = getTileIn(from, x, y);
				if(tile == null  || !(tile instanceof Star)) continue;

				ArrayList temp = new ArrayList();
				tile.visited = true;
				floodFill(from, tile.type, temp, x, y);

				if(temp.size() >= minSize)
					for(Iterator itr = temp.iterator(); itr.hasNext();) {
						BoardObject tile2 = (BoardObject)itr.next();
						if(!matches.contains(tile2)) matches.add(tile2);
					}

				// cleanup wild tiles
				for(int i = 0; i < temp.size(); i++) {
					// Colorless stars are released after each fill so they can also join a
					// neighboring group of another color: in R R C B B, the C counts toward both
					// the reds and the blues.
					BoardObject tile2 = (BoardObject)temp.get(i);
					if(tile2.type == PieceType.COLORLESS) tile2.visited = false;
				}
			}
		}

		return matches;
	}

	/**
	 * Recursive 4-neighbor fill from (x, y). The first cell is taken as it is; after that a cell
	 * joins if it is unvisited and of the same type or colorless, while a fill started from a
	 * colorless star takes only colorless stars. The recursion depth is bounded by the 64 cells.
	 */
	private ArrayList floodFill(ArrayList from, PieceType type, ArrayList matches, int x, int y){
		if(matches.size() == 0) {
			BoardObject tile = getTileIn(from, x, y);
			matches.add(tile);
			tile.visited = true;
		}
		else {
			BoardObject tile = getTileIn(from, x, y);

			if(tile == null || tile.visited) return matches;

			if(type != PieceType.COLORLESS) {
				if(tile.type != type && tile.type != PieceType.COLORLESS) return matches;
				tile.visited = true;
				matches.add(tile);
			}
			else if(type == PieceType.COLORLESS && tile.type == PieceType.COLORLESS) {
				tile.visited = true;
				matches.add(tile);
			}
			else return matches;
		}

		if(x > 0) floodFill(from, type, matches, x - 1, y);
		if(x < boardWidth - 1) floodFill(from, type, matches, x + 1, y);
		if(y > 0) floodFill(from, type, matches, x, y - 1);
		if(y < boardHeight - 1) floodFill(from, type, matches, x, y + 1);
		return matches;
	}

	/**
	 * Lists swaps of two different-colored neighboring stars, to the right and below, after which
	 * the copied grid holds a group of at least boardFill. Each hit is a Majority of the two
	 * pieces and the groups found, and the swap is undone before the next try.
	 */
	private ArrayList findSwappablePairs(ArrayList from, int boardFill) {
		ArrayList pairs = new ArrayList();
		ArrayList linked = new ArrayList();
		// Swaps are tried on a copy of the list, and putTile leaves the pieces' own column and row
		// unchanged; the visited flags on the real pieces are still rewritten by each search.
		from = new ArrayList(from);
		ArrayList currentGroups = findMatchGroups(from, boardFill);

		// iterate across board and consider swapping each tile
		for(int y = 0; y < boardHeight; y++) {
			for(int x = 0; x < boardWidth; x++) {
				BoardObject tile = getTileIn(from, x, y);
				if(tile == null  || !(tile instanceof Star)) continue;

				BoardObject tile2;

				// try swapping with tile to the right
				if(x < boardWidth - 1) {
					tile2 = getTileIn(from, x + 1, y);

					if(tile2 != null && tile2.type != tile.type && (tile2 instanceof Star)) {
						putTile(from, tile, x + 1, y);
						putTile(from, tile2, x, y);

						ArrayList newGroups = findMatchGroups(from, boardFill);
						newGroups.remove(currentGroups);

						if(newGroups.size() > 0) {
							if(!linked.contains(tile )) linked.add(tile);
							if(!linked.contains(tile2)) linked.add(tile2);
							pairs.add(new Majority(tile, tile2, newGroups));
						}

						putTile(from, tile, x, y);
						putTile(from, tile2, x + 1, y);
					}
				}

				// try swapping with tile below
				if(y < boardHeight - 1) {
					tile2 = getTileIn(from, x, y + 1);

					if(tile2 != null && tile2.type != tile.type && (tile2 instanceof Star)) {
						putTile(from, tile, x, y + 1);
						putTile(from, tile2, x, y);

						ArrayList newGroups = findMatchGroups(from, boardFill);
						newGroups.remove(currentGroups);

						if(newGroups.size() > 0) {
							if(!linked.contains(tile )) linked.add(tile);
							if(!linked.contains(tile2)) linked.add(tile2);
							pairs.add(new Majority(tile, tile2, newGroups));
						}

						putTile(from, tile, x, y);
						putTile(from, tile2, x, y + 1);
					}
				}
			}
		}

		return pairs;
	}

	/**
	 * Removes the matched pieces. Outside endless mode, each color with three or more pieces in
	 * the list first makes every piece of that color emit a beam; colorless stars count toward no
	 * color, so two reds joined by a colorless star emit nothing.
	 */
	private void removeMatched(ArrayList matches) {
		int y = 0, o = 0, r = 0, g = 0, b = 0, v = 0;

		for(Iterator itr = matches.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();

			// continue moves the iterator loop on; only the six colors are counted.
			switch(tile.getType()) {
				case RED      : r++; continue;
				case ORANGE   : o++; continue;
				case YELLOW   : y++; continue;
				case GREEN    : g++; continue;
				case BLUE     : b++; continue;
				case VIOLET   : v++; continue;
				default       : continue;
			}
		}

		// Endless Mode has no beam effects
		if(GameState.mode != GameMode.ENDLESS) {
			SpecialBar.getInstance();

			if(r >= 3) {
				for(Iterator itr = matches.iterator(); itr.hasNext();) {
					BoardObject tile = (BoardObject)itr.next();
					if(tile.getType() == PieceType.RED) ((Star)tile).emitBeam(1);
				}
			}

			if(o >= 3) {
				for(Iterator itr = matches.iterator(); itr.hasNext();) {
					BoardObject tile = (BoardObject)itr.next();
					if(tile.getType() == PieceType.ORANGE) ((Star)tile).emitBeam(1);
				}
			}

			if(y >= 3) {
				for(Iterator itr = matches.iterator(); itr.hasNext();) {
					BoardObject tile = (BoardObject)itr.next();
					if(tile.getType() == PieceType.YELLOW) ((Star)tile).emitBeam(1);
				}
			}

			if(g >= 3) {
				for(Iterator itr = matches.iterator(); itr.hasNext();) {
					BoardObject tile = (BoardObject)itr.next();
					if(tile.getType() == PieceType.GREEN) ((Star)tile).emitBeam(1);
				}
			}

			if(b >= 3) {
				for(Iterator itr = matches.iterator(); itr.hasNext();) {
					BoardObject tile = (BoardObject)itr.next();
					if(tile.getType() == PieceType.BLUE) ((Star)tile).emitBeam(1);
				}
			}

			if(v >= 3) {
				for(Iterator itr = matches.iterator(); itr.hasNext();) {
					BoardObject tile = (BoardObject)itr.next();
					if(tile.getType() == PieceType.VIOLET) ((Star)tile).emitBeam(1);
				}
			}
		}

		// Removal goes through removeTile, so the pending move tallies the pieces and gravity is
		// rearmed.
		for(Iterator itr = matches.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			removeTile(tile.column, tile.row);
		}
	}

	/**
	 * Clears the hint sparkles and highlights of every tile except keep (the piece being handled),
	 * so that only it stands out.
	 */
	public final void hideOtherEffects(Entity keep) {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();

			if(tile != null && tile != keep) {
				tile.removeComponent("CSparkle");
				tile.highlighted = false;
			}
		}
	}

	/**
	 * Removes every piece's sparkle and highlight and records that none are shown, so update stops
	 * clearing them on each change.
	 */
	public final void clearSparkles() {
		int n = tiles.size();
		for(int i = 0; i < n; i++) {
			BoardObject tile = (BoardObject)tiles.get(i);

			if(tile != null) {
				tile.removeComponent("CSparkle");
				tile.highlighted = false;
			}
		}

		sparklesCleared = true;
	}

	/**
	 * Endless only, and only when the game_hints setting reads exactly True: existing sparkles go,
	 * then the owner of one random matching swap gets a sparkle that starts after 5.5 to 6
	 * seconds.
	 */
	public final void showHint() {
		// If hints are turned off, don't do anything
		if(!Core.settings.getString("game_hints").equals("True")) return;

		clearSparkles();

		// currently no hints in campaign
		if(GameState.mode != GameMode.ENDLESS) return;

		// find swaps that would create a match
		ArrayList choices = findSwappablePairs(tiles, 3);

		// pick a random swap
		int index = Geometry.randomInt(0, choices.size() - 1);

		if(index >= 0) {
			// Add sparkles to the star if there isn't already one
			for(int i = index; i < index + 1; i++) {
				Majority m = (Majority)choices.get(i);
				BoardObject tile = m.owner;

				if(!tile.hasComponent("CSparkle")) {
					SparkleEmitter sd = new SparkleEmitter(12, 0.7f, 1.5f);
						sd.delay = 5.5f + Geometry.randomFloat() * 0.5f;
						sd.spreadHeight = 177 / 2f * 1.0f;
						sd.spreadWidth  = 177 / 2f * 1.0f;
						sd.scale = 0.45f;
					tile.addComponent(sd);
					tile.highlighted = true;
				}
			}
		}

		sparklesCleared = false;
	}

	/**
	 * Applies the colorblind and smile settings, each on when it reads exactly True, to every
	 * Star's skin.
	 */
	public final void applyAccessibility() {
		boolean cb = Core.settings.getString("colorblind_mode").equals("True");
		boolean smile = Core.settings.getString("smile_mode").equals("True");

		for(int i = 0; i < tiles.size(); i++) {
			BoardObject tile = (BoardObject)tiles.get(i);

			if(tile instanceof Star) {
				Star star = (Star)tile;
				star.updateSkin(cb, smile);
			}
		}
	}

	/**
	 * Ends the current tutorial step with reset and starts the next queued one, first in first
	 * out; with an empty queue only the current step ends.
	 */
	public final void advanceTutorial() {
		if(activeTutorial != null) {
			activeTutorial.reset();
			activeTutorial = null;
		}

		if(tutorialQueue.size() == 0) return;

		TutorialObject tutorial = (TutorialObject)tutorialQueue.get(0);
		tutorialQueue.remove(0);

		tutorial.begin();
		activeTutorial = tutorial;
	}

	/**
	 * Ends the tutorial for good, unless a bomb is being defused; in that case it returns without
	 * changes and can be called again.
	 */
	public final void finishTutorial() {
		// wait while a bomb is being defused
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();

			if(tile != null && tile instanceof Bomb && ((Bomb)tile).isDefusing()) return;
		}

		// Unlocks the special bar and destroys the queued and active tutorial pieces.
		SpecialBar.getInstance().locked = false;

		for(Iterator itr = tutorialQueue.iterator(); itr.hasNext();) {
			Entity t = (Entity)itr.next();
			t.destroy();
		}

		tutorialQueue.clear();

		if(activeTutorial != null) {
			activeTutorial.destroy();
			activeTutorial = null;
		}

		boolean bombStarted = false;
		Bomb firstBomb = null;

		if(GameState.mode == GameMode.ENDLESS) {
			Core.getSaveData().put("endless_tutorial_shown", (Object)"True");
			Core.requestSave();
		}

		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();

			if(tile == null) continue;

			// Bombs lose their tutorial hold: the bomb_life tween stops and the freeze is removed,
			// and a bomb in play gets a start event. firstBomb ends up as the last such bomb in
			// cell order.
			if(tile instanceof Bomb) {
				((TweenValue)((Bomb)tile).getComponent("bomb_life")).running = false;
				tile.removeComponent("tutorial_freeze");
				if(((Bomb)tile).isInPlay()) {
					tile.onEvent(new Event(null, EventType.GAME, "start"));
					bombStarted = true;
					firstBomb = (Bomb)tile;
				}
			}

			// Pieces limited for the tutorial get their bounds recomputed and lose the flag.
			if(tile.hasFlag("has_tutorial_limits")) {
				tile.updateBounds();
				tile.removeFlag("has_tutorial_limits");
			}
		}

		// With no bomb started, the board goes idle and shows its buttons.
		if(!bombStarted) {
			pendingTutorial = false;
			pauseAnimations();
		}

		tutorialLocked = false;

		ParboxPanel.getInstance().updateButtons();
		ParboxPanel.getInstance().stopped = false;
		ParboxPanel.getInstance().paused = false;

		// campaign: restore the move count and move on to the next level
		if(GameState.mode != GameMode.ENDLESS) {
			// Campaign: the move count jumps to the level's skipValue, the started bomb is told
			// the tutorial was skipped, the pieces are enabled, and showTryYourselfPrompt moves on
			// to the next part.
			moveCount = GameState.currentLevel.skipValue;
			if(bombStarted) firstBomb.onEvent(new Event(null, EventType.GAME, "skip_tutorial"));
			pendingTutorial = false;
			pauseAnimations();
			enableTiles();
			showTryYourselfPrompt();
		}

		// Clearing these flags drops any turn the tutorial left pending.
		boardChanged = false;
		gravityApplied = false;
		movePending = false;
	}

	/**
	 * Moves each piece toward row boardHeight - 1 over the empty cells directly below it and marks
	 * it falling; update then animates it into its new cell. Example: a piece at (2, 3) with (2,
	 * 4) and (2, 5) empty and (2, 6) filled lands in row 5. After each move the scan restarts by
	 * recursion, so once that returns, the outer loops find nothing more to move.
	 */
	private void applyGravity() {
		for(int y = 0; y < boardHeight - 1; y++) {
			for(int x = 0; x < boardWidth; x++) {
				BoardObject tile = getTile(x, y);

				if(tile == null) continue;

				int iy = y + 1;
				if(iy <= boardHeight - 1) {
					while(getTile(x, iy) == null) {
						tile.row++;

						if(++iy >= boardHeight) break;
					}
				}

				// A piece with no empty cell below keeps its row and is skipped.
				if(y == tile.row) continue;
				tile.setFalling();
				placeTile(null, x, y);
				placeTile(tile, x, tile.row);
				applyGravity();
			}
		}
	}

	/**
	 * Snaps every piece to its cell center at depth -5, with no animation.
	 */
	public final void resetPositions() {
		for(int y = 0; y < boardHeight; y++) {
			for(int x = 0; x < boardWidth; x++) {
				BoardObject tile = getTile(x, y);
				if(tile == null) continue;
				tile.position.setXYZ(x * tileSize + tileSize / 2, y * tileSize + tileSize / 2, fallbackDepth);
			}
		}
	}

	/**
	 * Hides the button of every piece except tile.
	 */
	public final void queueTileSpawn(BoardObject tile) {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject other = (BoardObject)itr.next();

			if(other != null && other != tile && other.button != null)
				other.button.hide();
		}
	}

	/**
	 * Marks the board as animating: idle, enabled buttons are hidden, and a piece still swapping
	 * is sent back to its cell. onEvent ignores new presses until pauseAnimations runs.
	 */
	public final void startAnimations() {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();

			if(tile != null && tile.button != null && !tile.button.isHeld() && tile.button.isEnabled()) {
				tile.button.hide();
				if(tile.getState() != FallState.EFFECT && tile.getState() == FallState.SWAPPING) tile.startMovingBack();
			}
		}

		animationsRunning = true;
		animationsPaused = false;
	}

	/**
	 * Shows every piece's button again and marks the board idle.
	 */
	public final void pauseAnimations() {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null && tile.button != null) tile.button.show();
		}

		animationsRunning = false;
		animationsPaused = true;
	}

	/**
	 * Clears locked on every piece except bombs whose time is up.
	 */
	public final void clearFrozen() {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null && (!(tile instanceof Bomb) || !((Bomb)tile).isTimeUp())) tile.locked = false;
		}
	}

	/**
	 * Clears locked and updateLocked on every piece that is not a bomb; enableTiles sets both on
	 * every piece, bombs included.
	 */
	public final void disableTiles() {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null && !(tile instanceof Bomb)) {
				tile.locked = false;
				tile.updateLocked = false;
			}
		}
	}

	public final void enableTiles() {
		for(Iterator itr = tiles.iterator(); itr.hasNext();) {
			BoardObject tile = (BoardObject)itr.next();
			if(tile != null) {
				tile.locked = true;
				tile.updateLocked = true;
			}
		}
	}

	/**
	 * Moves the campaign to the level's next part: the pieces fade and are killed as in killAll,
	 * the level becomes extraLevel, its theme is set and its pieces are queued, and a bouncing
	 * text appears. Clearing initialSpawnDone and initialSpawnNotified makes the new fill hold the
	 * parbox and announce itself.
	 */
	private void showTryYourselfPrompt() {
		initialSpawnDone = false;
		initialSpawnNotified = false;
		Board targets = this;

		for(int i = 0; i < targets.tiles.size(); i++) {
			BoardObject tile = (BoardObject)targets.tiles.get(i);

			if(tile != null) {
				tile.color.tweenTo(1, 1, 1, 0, 0.5f, Easing.CONSTANT);
				if(tile.button != null) tile.button.hide();

				tile.addAction(new Action("kill",
					new Event(tile, EventType.GAME, "reached_target_color"),
					new Event(tile, EventType.GAME, "kill"), Scope.LOCAL));
			}

			targets.tiles.set(i, null);
		}

		// Advance the level
		GameState.currentLevel = GameState.currentLevel.extraLevel;

		Board.setTheme(GameState.currentLevel.environment);
		// The new level's pieces drop in as the first ones did, once the board rests.
		spawnTiles(GameState.currentLevel.levelData);

		Entity textHolder = Entity.findEntity("text_holder");
			textHolder.scale.setScale(0, 0);
			textHolder.scale.animateTo(1f, 1f, 1.5f, Easing.ELASTICOUT);
			// Placed 120 above the main layer's bottom, at the board's x.
			textHolder.position.setXY(position.getX(), Core.mainLayer.getBottom() + 120);
			textHolder.addComponent(new RotatingSprite("CRotationTeaser", 0.05f, 2, Easing.HERMITE));
		Core.currentEntities.add(textHolder);

		TextElement te = new TextElement("try_yourself_text", Assets.loadAsset("fnt/xolonium"));
			te.setText("Try it yourself!");
			te.position.setXYZ(0, 0, -1);
		textHolder.addEntity(te);

		ParboxPanel.getInstance().updateButtons();
	}

	/**
	 * Closes a running chain with CHAIN_END before the new move, so each player move follows the
	 * previous move's chain in Move.history. processTurn records the move once the board settles.
	 */
	public final void queueMove(Move action) {
		if(Move.history.size() > 0 && ((Move)Move.history.get(Move.history.size() - 1)).kind == ActionType.CHAIN)
			Move.push(new Move(ActionType.CHAIN_END));

		pendingAction = action;
		movePending = true;
	}

	/**
	 * Completes a move once the board has settled with no new change: it records the move, runs
	 * one campaign step of the planned piece types, advances the tutorial and judges the level. An
	 * early return with boardChanged set leaves movePending on, so update calls this again after
	 * the next settle.
	 */
	public final void processTurn() {
		boolean boardClear;

		while(true) {
			if(pendingAction != null) {
				Log.log(LogLevel.VERBOSE, "Registered move " + pendingAction.kind);
				Move.push(pendingAction);
				pendingAction = null;
			}

			boardClear = hasNoRegularTiles();

			// A cleared, finished or stopped board skips the planned-piece step.
			if(finished || stopped || boardClear) break;

			if(GameState.mode != GameMode.ENDLESS) {
				ArrayList copy = new ArrayList(tiles);
				int n = copy.size();

				// Picks the piece of the planned type with the earliest start time that is not
				// flagged needsRefresh. Example: with BOMB1 pieces started at 4 and 9 and neither
				// flagged, the one at 4 is marked.
				if(plannedIndex < plannedSpawns.size()) {
					BoardObject next = null;
					long t = Long.MAX_VALUE;

					for(int i = 0; i < n; i++) {
						BoardObject tile = (BoardObject)copy.get(i);
						if(tile == null || tile.needsRefresh || ((PieceType)plannedSpawns.get(plannedIndex)).getValue() != tile.getType().getValue() || tile.getStartTime() >= t)
							continue;

						next = tile;
						t = tile.getStartTime();
					}

					// One piece is marked per call; returning keeps plannedIndex, so the next call
					// starts with the same type.
					if(next != null) {
						boardChanged = true;
						next.markRefresh();
						return;
					}
				}

				// No candidate: move on to the next type, and after the last one clear every
				// needsRefresh flag.
				plannedIndex++;

				if(plannedIndex < plannedSpawns.size()) continue;

				for(int i = 0; i < copy.size(); i++) {
					BoardObject tile = (BoardObject)copy.get(i);
					if(tile != null) tile.needsRefresh = false;
				}
			}

			if(initialSpawnNotified) advanceTutorial();

			break;
		}

		// The turn is over: no move is pending, and the next turn starts from the first planned
		// type.
		movePending = false;
		plannedIndex = 0;

		if(GameState.mode != GameMode.ENDLESS) {
			// Board cleared: within par the level is complete (the root level's complete screen)
			// or continues with its next part; otherwise the player loses. With parBronze 5,
			// clearing on move 5 wins.
			if(boardClear && !bonusAwarded) {
				if(GameState.currentLevel.extraLevel == null) GameState.showSpecialBarAndGun();

				if(moveCount <= GameState.currentLevel.parBronze) {
					if(GameState.currentLevel.extraLevel == null) {
						GameState.currentLevel = GameState.currentLevel.getRoot();

						LevelCompleteScreen screen = new LevelCompleteScreen();
							Core.currentEntities.add(screen);
							return;
					}

					showTryYourselfPrompt();
					return;
				}

				LosePanel lose = new LosePanel("Over par.");
				Core.currentEntities.add(lose);
				return;
			}

			// Reaching parBronze without a clear loses: with parBronze 5, a fifth move that leaves
			// stars ends the level.
			if(moveCount >= GameState.currentLevel.parBronze && !bonusAwarded) {
				// If we haven't cleared the level and we're out of moves, show a losing panel
				GameState.showSpecialBarAndGun();
				LosePanel lose = new LosePanel("Over par.");
				Core.currentEntities.add(lose);
				return;
			}

			// Bonus phase: each call turns the first star found, scanning columns from left to
			// right and each column from top to bottom, into a +2 that flies to the parbox's move
			// counter, then removes the star. movePending and boardChanged stay set, so the next
			// settle calls this again.
			if(finished) {
				bonusAwarded = true;
				movePending = true;
				boardChanged = true;

				boolean foundStar = false;

				for(int x = 0; x < boardWidth; x++) {
					for(int y = 0; y < boardHeight; y++) {
						BoardObject tile = getTile(x, y);

						if(tile != null && (tile instanceof Star)) {
							pendingBonuses++;

							ParboxPanel parbox = ParboxPanel.getInstance();
							float[] startCoords = tile.position.getAbsolute();
							float[] endCoords = parbox.getMovesCountPosition();
							Sound.play(Sound.create("plus2", Assets.loadAsset("snd/sfx/plus2")));
							Entity e = Entity.findEntity("plus2");
								e.sprite.setTexture(Assets.loadAsset("gfx/ui/plus2"));
								e.position.setXYZ(startCoords[0], startCoords[1], parbox.position.getZ() + 1);
								e.scale.setScale(0, 0);
								e.scale.animateTo(1, 1, 1, Easing.ELASTICOUT);
								e.addAction(new Action("move_to_parbox",
									new Event(e, EventType.GAME, "reached_target_scale"),
									new Event(e, EventType.GAME, "location.tweenTo",
										new Object[] { Float.valueOf(endCoords[0]), Float.valueOf(endCoords[1]), Float.valueOf(e.position.getZ()), Float.valueOf(0.5f), Easing.EASEOUT }), Scope.LOCAL));
								e.addAction(new Action("parbox_increase",
									new Event(e, EventType.GAME, "reached_target_location"),
									new Event(parbox, EventType.GAME, "moves_increase"), Scope.TARGET));
								e.addAction(new Action("kill",
									new Event(e, EventType.GAME, "reached_target_location"),
									new Event(e, EventType.GAME, "kill"), Scope.LOCAL));
								e.autoRemove = false;
								e.updateEnabled = true;
							Core.currentEntities.add(e);

							foundStar = true;
							removeTile(x, y);
							break;
						}
					}

					if(foundStar) break;
				}

				// With no star left and no bonus outstanding, bonusAwarded is cleared, so the next
				// call takes the board-clear branch.
				if(!foundStar && pendingBonuses <= 0) {
					bonusAwarded = false;
					movePending = true;
					boardChanged = true;
				}
			}
		}
	}

	/**
	 * Game events update bomb progress, remove pieces, advance the tutorial and start the easter
	 * egg; mouse events, ignored while zoomed, go to the pieces' buttons. Events not stopped go on
	 * to the base handler.
	 */
	@Override
	public final void onEvent(Event event) {
		if(event.type == EventType.GAME) {
			// In the endless tutorial the first defusal also marks the tutorial as shown, saves,
			// and moves to the next step.
			if(event.message.equals("bomb_defused_1")) {
				if(activeTutorial != null && GameState.mode == GameMode.ENDLESS) {
					Core.getSaveData().put("endless_tutorial_shown", (Object)"True");
					Core.requestSave();

					advanceTutorial();
					ParboxPanel.getInstance().stopped = false;
					ParboxPanel.getInstance().paused = false;
				}

				defusedCount++;
				firstBombDefused = true;
				event.stop();
			}
			else if(event.message.equals("bomb_defused_2")) {
				defusedCount++;
				secondBombDefused = true;
				event.stop();
			}
			else if(event.message.equals("bomb_defused_3")) {
				defusedCount++;
				thirdBombDefused = true;
				event.stop();
			}
			else if(event.message.equals("destroy")) {
				// The data is an int pair {x, y} naming the cell to empty.
				int[] pair = (int[])event.data;
				removeTile(pair[0], pair[1]);
				event.stop();
			}
			else if(event.message.equals("process_tutorial")) {
				advanceTutorial();
				event.stop();
			}
			else if(event.message.equals("remove_extra")) {
				extraSprites.remove(event.data);
				event.stop();
			}
			else if(event.message.equals("board_ee")) {
				// Plays the picture: the current cells are backed up in contents_bak and emptied
				// without removing the pieces as children, so update can put them back as they
				// were.
				easterEggActive = true;
				Core.getSaveData().put("board_ee_found", (Object)"True");
				Move.push(new Move(ActionType.MISC));
				Core.requestSave();

				if(GameState.mode == GameMode.ENDLESS) ParboxPanel.getInstance().paused = true;

				// Save the contents so we can put them back after the EE
				put("contents_bak", new ArrayList(tiles));

				// Clear the board of potential stray objects
				for(int i = 0; i < tiles.size(); i++) tiles.set(i, null);

				// Load the easter egg board file
				ArrayList board = new ArrayList();
				// The picture file holds eight lines, line0 to line7, of numbers split by
				// underscores, appended one after another. update reads them as rows 116 values
				// apart, so the last frame, index 107, needs 115 values per row.
				Entity2 e = (Entity2)Assets.loadAsset("dat/board_ee").get(0);

				for(int i = 0; i < 8; i++) {
					Tokenizer tok = new Tokenizer((String)e.get("line" + i), "_");
					while(tok.hasNext()) board.add(Integer.valueOf(tok.nextInt()));
				}

				put("array", board);		// store the board in a member var
				put("index", Integer.valueOf(0));	// starting position in easter egg
				event.setQueued();
			}
		}
		else if(event.type == EventType.MOUSE && !zoomed) {
			// An event that already carries this board as a listener has been handled.
			if(event.hasListener(this)) return;

			// While a piece is dragged, every pointer event goes to its button wherever the
			// pointer is; the drag ends when the pointer is up.
			if(draggedTile != null) {
				event.addListener(this);
				draggedTile.button.onAction(event);

				if(!((TouchState)event.data).down) draggedTile = null;
			}
			else {
				if(animationsRunning) return;

				TouchState touch = (TouchState)event.data;
				float mouseX = touch.position.getX();
				float mouseY = touch.position.getY();
				// Board-local pointer position: position minus pivot is the top-left corner of the
				// cells. With position (70, 0) and pivot (472, 472), that corner is (-402, -472).
				float dx = mouseX - (position.getX() - pivot.getX());
				float dy = mouseY - (position.getY() - pivot.getY());

				if(dx >= 0 && dy >= 0 && dx < boardWidth * tileSize && dy < boardHeight * tileSize) {
					// The offset is truncated before dividing: 250.7 gives column 250 / 118 = 2.
					int col = (int)dx / tileSize;
					int row = (int)dy / tileSize;
					boolean inTile = false;

					// On desktop, moving to another cell releases the previous cell's button, and
					// a new cell is pressed once; on Android neither happens.
					if(Core.platform != Platform.ANDROID) {
						if(col == hoverCol && row == hoverRow) {
							inTile = true;
						}
						else {
							BoardObject tile = getTile(hoverCol, hoverRow);

							if(tile != null && tile.button != null) tile.button.release();
						}
					}

					hoverCol = col;
					hoverRow = row;

					BoardObject tile = getTile(col, row);

					if(tile != null && tile.button != null && tile.button.isEnabled()) {
						event.addListener(this);

						if(Core.platform != Platform.ANDROID && !inTile) tile.button.press();

						tile.button.onAction(event);

						// A press that leaves the button held starts a drag.
						if(tile.button.isHeld()) draggedTile = tile;
					}
				}
			}
		}

		if(!event.isStopped()) super.onEvent(event);
	}

	@Override
	public final void update(float delta) {
		// The base update (which would also move every tile) runs only while zoomed, so the
		// one-time steps (load, init, onActivate with its mouse listener) run here on the first
		// frame, and the components (a bomb explosion) every frame.
		if(!started) { started = true; startUp(); onActivate(); }
		if(!zoomed) for(Object c : getComponents().toArray()) if(!((Entity2)c).disposed && ((Entity2)c).enabled) ((Entity2)c).update(delta);

		// While zoomed, only the base update runs. No matching, spawning or falling happens then.
		if(zoomed) {
			super.update(delta);
			return;
		}

		// Runs once the queue is empty after a change: gravity first, then the wait, then the
		// match step.
		if(boardChanged && !spawning) {
			// Sparkles go as soon as the board changes, unless the tutorial holds them.
			if(!sparklesCleared && !stopped && !tutorialLocked) clearSparkles();
			if(!finished && !tutorialLocked && !gravityApplied) { applyGravity(); gravityApplied = true; }

			// After the wait the step repeats each frame until isSettled holds; turnTimer stays at
			// or below zero meanwhile.
			if(turnTimer <= 0f) {
				if(isSettled()) {
					turnTimer = turnDelay;
					boardChanged = false;
					gravityApplied = false;

					ArrayList matches;
					float centerX = 0, centerY = 0;

					// If we're not finished or stopped, search for matches
					if(!finished && !stopped) matches = findGroups();
					else matches = new ArrayList();

					int n = matches.size();

					// If in endless mode and matches have been made, create a chain move
					if(GameState.mode == GameMode.ENDLESS && matches.size() > 0) {
						// Each cascade that removes pieces in endless mode adds one CHAIN entry to
						// Move.history.
						Move.push(new Move(ActionType.CHAIN));

						for(int i = 0; i < n; i++) {
							BoardObject t = (BoardObject)matches.get(i);
							centerX += t.position.getX();
							centerY += t.position.getY();
						}

						// Center of the matched pieces in board coordinates: three pieces at local
						// x 59, 177 and 295 average 177, which with position 70 gives 70 - 472 +
						// 177 = -225.
						centerX = position.getX() - boardWidth  * tileSize / 2f + centerX / n;
						centerY = position.getY() - boardHeight * tileSize / 2f + centerY / n;
					}

					// Removal and the gravity after it set boardChanged again, so the step repeats
					// once the pieces land.
					if(n > 0) removeMatched(matches);
					if(!finished && !tutorialLocked) applyGravity();

					// In endless mode, refill the board unless the tutorial holds it
					if(GameState.mode == GameMode.ENDLESS && !tutorialLocked) {
						// Refill counts the holes left after gravity, which sit at the top of
						// their columns; with a tutorial active, the rock cap of 300 turns off the
						// random rocks.
						int empties = countEmpty();

						// no random rocks while a tutorial is active
						if(activeTutorial == null) refill(empties, 8);
						else refill(empties, 300);
					}

					if(!finished && !stopped && !tutorialLocked) {
						if(GameState.mode == GameMode.ENDLESS && activeTutorial == null)
							showHint();
						else if(moveCount <= 1) clearSparkles();
					}

					// If no more tiles have been spawned, proceed in game
					if(!boardChanged) {
						// Nothing changed in this step, so the cascade is over and a pending move
						// can be completed.
						if(movePending && !stopped) processTurn();
					}
					// Otherwise, show the chain multiplier
					else if(n > 0) {
						// Shows the chain multiplier from a chain of 2 up, capped at 9: a chain of
						// 3 plays bling3 and shows multiplier/3 at the matched pieces' center.
						int ratio = (int)Move.chainLength();
						if(ratio > 1) {
							if(ratio > 9) ratio = 9;
							Sound.play(Sound.create("bling", Assets.loadAsset("snd/sfx/bling" + ratio)));
							Entity e = Entity.findEntity("multiplier");
								e.sprite.setTexture(Assets.loadAsset("gfx/ui/multiplier/" + ratio));
								e.position.setXYZ(centerX, centerY, 900);
								e.scale.setScale(0, 0);
								e.position.tweenTo(0, -30, 0, 2f, Easing.CONSTANT);
								e.scale.animateTo(1, 1, 1, Easing.ELASTICOUT);
								// The kill action starts disabled, so reaching scale 1 does not
								// remove the entity; scaledown shrinks it to 0 in 0.1 seconds and
								// enables kill, which fires on the next reached_target_scale.
								Action act = new Action("scaledown",
									new Event(e, EventType.GAME, "reached_target_scale"),
									new Event[] {
										new Event(e, EventType.GAME, "scale.tweenTo",
											new Object[] { Float.valueOf(0f), Float.valueOf(0f), Float.valueOf(0.1f), Easing.CONSTANT }),
										new Event(e, EventType.GAME, "enable_trigger", "kill")}, Scope.LOCAL);
									act.endMode = ActionEnd.KILL;
									act.consumeMode = ConsumeMode.CATCH;
								e.addAction(act);
								act = new Action("kill",
									new Event(e, EventType.GAME, "reached_target_scale"),
									new Event(e, EventType.GAME, "kill"), Scope.LOCAL);
									act.enabled = false;
								e.addAction(act);
							Core.currentEntities.add(e);
						}
					}
				}
			}
			else {
				// Only on the first frame of the wait, while turnTimer still equals turnDelay: on
				// a campaign level with no next part, a cleared or over-par board brings up the
				// special bar and gun.
				if(GameState.mode != GameMode.ENDLESS && turnTimer == turnDelay && (hasNoRegularTiles() || moveCount >= GameState.currentLevel.parBronze)
				&& GameState.currentLevel.extraLevel == null)
					GameState.showSpecialBarAndGun();

				turnTimer -= delta;
			}
		}

		// Unsettled board: animations start if idle, and again each frame while spawning or while
		// the board is off y 0.
		if(!isSettled()) {
			if(!animationsRunning || spawning || position.getY() != 0) startAnimations();
		}
		// If the initial spawning is done
		else {
			// First settle after the first fill: announce it once, reset the six special-bar
			// energies and give one to each color the level enables (red at index 5 down to violet
			// at 0), then start the tutorial.
			if(initialSpawnDone && !initialSpawnNotified) {
				initialSpawnNotified = true;
				Event.dispatch(new Event(this, EventType.GAME, "done_initial_spawning"));
				if(GameState.mode != GameMode.ENDLESS
				&& GameState.currentLevel.levelData != null) {
					for(int i = 0; i < 6; i++) SpecialBar.getInstance().resetEnergy(i);

					SpecialBar bar = SpecialBar.getInstance();
					if(GameState.currentLevel.red) bar.addEnergy(5, 1);
					if(GameState.currentLevel.orange) bar.addEnergy(4, 1);
					if(GameState.currentLevel.yellow) bar.addEnergy(3, 1);
					if(GameState.currentLevel.green) bar.addEnergy(2, 1);
					if(GameState.currentLevel.blue) bar.addEnergy(1, 1);
					if(GameState.currentLevel.violet) bar.addEnergy(0, 1);
				}

				advanceTutorial();
			}

			// An idle, settled board with no move or tutorial pending shows its buttons again.
			if(!movePending && !pendingTutorial && !animationsPaused) pauseAnimations();
		}

		// easter egg processing
		if(easterEggActive) {
			// The picture scrolls one column per 0.25-second frame: each frame removes all current
			// pieces and spawns the 8x8 window starting at column index.
			easterEggTimer -= delta;

			if(easterEggTimer < 0) {
				easterEggTimer = easterEggInterval;
				ArrayList newBoard = (ArrayList)get("array");
				int index = ((Integer)get("index")).intValue();

				for(int i = 0; i < 64; i++) {
					BoardObject tile = (BoardObject)tiles.get(i);
					if(tile != null) removeChild((Entity)tile);
					tiles.set(i, null);
				}

				// After 108 frames the backed-up pieces go back into their cells; they were never
				// removed as children.
				if(index >= 108) {
					easterEggActive = false;
					ArrayList temp = (ArrayList)get("contents_bak");

					for(int i = 0; i < 64; i++) tiles.set(i, (BoardObject)temp.get(i));

					pauseAnimations();
					if(GameState.mode == GameMode.ENDLESS) ParboxPanel.getInstance().paused = false;
				}
				else {
					for(int i = index; i < index + 8; i++) {
						for(int j = 0; j < 8; j++) {
							// Row j of the picture starts at j * 116. A stored 0 leaves the cell
							// empty, and a stored 7 (type 6 after the -1) becomes type 15.
							int val = ((Integer)newBoard.get(j * 116 + i)).intValue() - 1;

							if(val != -1) {
								if(val == 6) val = 15;

								int x = i - index;
								int y = j;
								spawnTile(val, x, y);
								BoardObject tile = getTile(x, y);
								if(tile != null) {
									tile.refreshSprite();
									float[] coords = getTileLocalCenter(x, y);
									// A zero-duration moveTo snaps the new piece to its cell
									// instead of letting it fall from where spawnTile put it.
									tile.position.moveTo(coords[0], coords[1], fallbackDepth, 0, Easing.CONSTANT);
								}
							}
						}
					}

					put("index", Integer.valueOf(index + 1));
					// The picture is only shown: its stars are not matched, dropped or refilled.
					boardChanged = false;
				}
			}
		}

		// First fill: the parbox is held, and a queued piece drops only while the board rests
		// within 2 pixels of y 0 with its position idle, so slideIn lands first.
		if(!initialSpawnDone) {
			ParboxPanel parbox = ParboxPanel.getInstance();
			parbox.stopped = true;
			parbox.paused = true;

			if(spawning && Math.abs(position.getY()) < 2 && position.isIdle()) {
				if(spawnCursor < spawnQueue.size()) {
					dropTile((BoardObject)spawnQueue.get(spawnCursor));
					spawnCursor++;
				}

				// Last piece dropped: the queue ends, boardChanged is cleared so the fill does not
				// start a match step, and the hint or the level's target sparkle appears.
				if(spawnCursor >= spawnQueue.size()) {
					spawning = false;
					spawnCursor = 0;
					boardChanged = false;

					if(GameState.mode == GameMode.ENDLESS) {
						if(tutorialQueue.size() == 0) showHint();
					}
					// highlight the level's target tile
					else {
						BoardObject tile = getTile(GameState.currentLevel.sparkleX, GameState.currentLevel.sparkleY);

						if(tile != null) {
							SparkleEmitter sd = new SparkleEmitter(12, 0.7f, 1.2f);
								sd.delay = 2.5f + (float)Math.random() * 0.5f;
								sd.spreadHeight = 177 / 2f * 1.0f;
								sd.spreadWidth  = 177 / 2f * 1.0f;
								sd.scale = 0.45f;
							tile.addComponent(sd);
							tile.highlighted = true;
							sparklesCleared = false;
						}
					}

					initialSpawnDone = true;
					spawnQueue.clear();
					parbox.stopped = false;
					parbox.paused = false;
				}
			}
		}
		// after the initial spawning, drop queued tiles one per frame
		else if(spawning) {
			// Later drops need no resting board: one piece per frame until the queue is used up.
			if(spawnCursor < spawnQueue.size()) {
				dropTile((BoardObject)spawnQueue.get(spawnCursor));
				spawnCursor++;
			}

			if(spawnCursor >= spawnQueue.size()) {
				spawning = false;
				spawnCursor = 0;
				spawnQueue.clear();
			}
		}

		// Desktop cursor: the disabled cursor shows over the board while a move is pending, pieces
		// are spawning or the board is not settled.
		if(Core.platform != Platform.ANDROID && !GameState.levelLoaded) {
			Point mouse = InputManager2.getMouseState().position;
			float mx = mouse.getX();
			float my = mouse.getY();
			if(mx > getLeft() && mx < getRight() && my > getBottom() && my < getTop() && (movePending || spawning || !isSettled()))
				GameState.setMouseCursor(Assets.loadAsset("gfx/ui/cursor_disabled"));
			else GameState.setMouseCursor(Assets.loadAsset("gfx/ui/cursor_enabled"));
		}

		float m = extraSprites.size();
		if(m > 0) {
			// Updated from a copy, since an update can lead to remove_extra taking an entry out of
			// the list.
			ArrayList temp = new ArrayList(extraSprites);

			for(int i = 0; i < m; i++) ((Entity)temp.get(i)).update(delta);
		}

		// The board's own position, moved by slideIn, advances here only until the first fill is
		// done.
		if(!initialSpawnDone) position.update(delta);

		// 1 off Android, where stars at rest update their shine and draw it.
		int mouseHoldable = Core.platform != Platform.ANDROID ? 1 : 0;
		float tileCount = tiles.size();

		// Update all child BoardObjects
		for(int i = 0; i < tileCount; i++) {
			// Plain tiles (star colors, rock or type 15, at most two children, not
			// highlighted, not changing color) are moved here instead of through tile.update.
			BoardObject tile = (BoardObject)tiles.get(i);

			if(tile == null) continue;

			int ordinal = tile.type.ordinal();
			FallState state = tile.state;
			int x = tile.column;
			int y = tile.row;

			// target cell center of a falling tile
			float centerX = 0, centerY = 0;
			Point pos = tile.position;
			Vec2 velocity = pos.velocity;

			// A falling piece's target is its cell center: column 2, row 5 gives (295, 649).
			if(state == FallState.FALLING) { centerX = x * tileSize + tileSize / 2; centerY = y * tileSize + tileSize / 2; }

			// A swapping or held button ends its drag once the mouse is up.
			if(tile.button != null && (state == FallState.SWAPPING || tile.button.isHeld())) {
				TouchState mouse = InputManager2.getMouseState();
				if(!mouse.down) tile.button.endDrag();
			}

			if(tile.getParent() != this) continue;

			int count = tile.getChildCount();

			if(state != FallState.EFFECT && (ordinal <= 6 || ordinal == 15) && count <= 2 && !tile.highlighted
			&& (ordinal > 5 && ordinal != 15 || ((Star)tile).colorState != ColorState.CHANGING_COLOR)) {
				if(state != FallState.EFFECT) {
					// Settle any tiles that have landed on the ground
					if(state == FallState.FALLING) {
						// Falling pieces accelerate at 2000 pixels per second squared toward
						// higher y. Crossing the cell center while moving down bounces the piece
						// back at a quarter of its speed, snapped to the center: about 800 becomes
						// 200, then 50, then 12.5, and the fourth landing comes to rest.
						tile.anchor = null;
						tile.offset.set(0, tile.offset.getY());
						velocity.setAcceleration(0, 2000);

						if(pos.getY() >= centerY && velocity.getY() > 0) {
							velocity.setVelocity(0, -velocity.getY() * 0.25f);
							pos.setXY(centerX, centerY);
							tile.playThudSound();
							tile.bounceCount++;

							if(tile.bounceCount > 3) {
								tile.bounceCount = 0;
								velocity.setAcceleration(0, 0);
								velocity.setVelocity(0, 0);
								pos.setXY(centerX, centerY);
								tile.state = FallState.REST;
								tile.updateBounds();
							}
						}
					}

					// update held tile with mouse position
					if(tile.button != null && tile.button.isHeld()) tile.applyDragLimits();

					if(state == FallState.MOVINGBACK) {
						float centerX2 = (x + 0.5f) * tileSize;
						float centerY2 = (y + 0.5f) * tileSize;

						// the spring set by startMovingBack pulls the tile back to its cell
						pos.springTo(centerX2, centerY2, delta);

						// snap back once within a pixel of the cell center
						if(Geometry.distance(pos.getX(), pos.getY(), centerX2, centerY2) <= 1) {
							tile.state = FallState.REST;
							tile.anchor = null;
							pos.moveTo(centerX2, centerY2, tile.position.getZ(), 0, Easing.CONSTANT);
							velocity.setVelocity(0, 0);
							// On arrival, the active tutorial step is begun again.
							if(activeTutorial != null) activeTutorial.begin();
						}
					}
				}

				// update tiles which need it
				if(state != FallState.REST) {
					// Pieces at rest skip position updates; on desktop a resting star only updates
					// its shine.
					pos.update(delta);
					if(state == FallState.EFFECT) { tile.rotation.update(delta); tile.scale.update(delta); }
					if(tile.color.alpha != 1) tile.color.update(delta);

					// update components of tiles playing an effect
					if(state == FallState.EFFECT && count > 0) {
						for(Entity child : (ArrayList<Entity>)tile.getComponents()) child.update(delta);
					}
				}
				else if((ordinal <= 5 || ordinal == 15) && mouseHoldable != 0) ((Star)tile).shine.update(delta);

				// snap a landed tile to its cell
				if(state == FallState.FALLING && pos.getY() >= centerY && velocity.getY() > 0) pos.setXY(centerX, centerY);
			}
			else {
				// Any other piece runs its full update.
				tile.update(delta);
			}
		}
	}

	@Override
	public final void draw(CameraGroup camera) {
		// The background square is 944 * s on each side, drawn at the board position with
		// pixelTexture in half-transparent black.
		float bgX = position.getX();
		float bgY = position.getY();
		float s = 1;
		if(zoomed) s = scale.getScaleX();

		float pivotX = pivot.getX();
		float pivotY = pivot.getY();

		float r = boardWidth * tileSize * s;
		Sprite.drawRegion(pixelTexture, bgX, bgY, 0, r, r, 0, 0, new float[]{0,0,0,0.5f});

		// Every draw below is given world coordinates (tile plus position minus pivot, and the
		// entities' own world positions), so the renderer matrix stays as it is.
		camera.viewport.begin();
		int mouseHoldable = Core.platform != Platform.ANDROID ? 1 : 0;
		float spriteOffsetX = -pivotX + position.getX();
		float spriteOffsetY = pivotY  - position.getY();
		float n = tiles.size();
		float[] whiteColor = new float[]{1, 1, 1, 1.0f};
		// One color array is reused for every translucent piece, with only its alpha changing.
		float[] alphaColor = new float[]{1, 1, 1, 1.0f};
		int deferredCount = 0;

		for(int i = 0; i < n; i++) {
			BoardObject tile = (BoardObject)tiles.get(i);

			// The dragged piece is skipped here and drawn after the others, so it stays on top.
			if(tile == null || tile == draggedTile) continue;
			// As in update, tiles reparented elsewhere (stars a power swaps through the world
			// list) are drawn by their new parent.
			if(tile.getParent() != this) continue;

			int ordinal = tile.type.ordinal();

			// Stars that are changing color skip both branches and draw themselves.
			if(ordinal > 5 && ordinal != 15 || ((Star)tile).colorState != ColorState.CHANGING_COLOR) {
				int count = tile.getChildCount();

				// draw plain tiles directly
				if((ordinal <= 6 || ordinal == 15) && tile.state != FallState.EFFECT && count <= 2 && !tile.highlighted) {
					// The zoomed (editor) board is drawn at its scale s about its position, like its
					// background and frame; s is 1 otherwise.
					float spriteX = (tile.position.getX() - pivotX) * s + position.getX();
					// Column 2 at local x 295, with pivot 472, s 1 and position 70, lands at -107,
					// the same x that getTileCenter gives.
					float spriteY = (tile.position.getY() - pivotY) * s + position.getY();
					float spriteR = tile.rotation.getAngle();
					float spritePivotX = tile.pivot.getX();
					float spritePivotY = tile.pivot.getY();

					if(tile.color.alpha != 1) {
						alphaColor[3] = tile.color.alpha;
						Sprite.drawRegion(tile.sprite.region.getTexture(), spriteX, spriteY, spriteR, s, s, spritePivotX, spritePivotY, alphaColor);
					}
					else Sprite.drawRegion(tile.sprite.region.getTexture(), spriteX, spriteY, spriteR, s, s, spritePivotX, spritePivotY, whiteColor);

					// A rock (ordinal 6) is not a Star and has no shine.
					if(mouseHoldable != 0 && ordinal != 6) {
						Entity shine = ((Star)tile).shine;
						alphaColor[3] = shine.color.alpha;
						if(shine.color.alpha != 0)
							Sprite.drawRegion(shine.sprite.region.getTexture(), spriteX, spriteY, 0, s, s, spritePivotX, spritePivotY, alphaColor);
					}

					if(tile.state == FallState.EFFECT && count > 0) {
						for(Entity entity : (ArrayList<Entity>)tile.getComponents()) entity.draw(camera);
					}

					continue;
				}

				if(tile.getParent() != this) continue;
				// Other pieces above depth 0 wait until after the frame overlay, and the rest draw
				// now; deferredTiles has a slot for every cell.
				if(tile.position.getZ() > 0) { deferredTiles[deferredCount++] = tile; continue; }
			}

			tile.draw(camera);
		}

		if(draggedTile != null) draggedTile.draw(camera);

		// Extra sprites draw above the pieces and under the frame.
		for(Entity entity : (ArrayList<Entity>)extraSprites) entity.draw(camera);

		// The theme's frame texture goes over the pieces at the board position and scale s.
		Sprite.drawRegion(tileStyleTexture, bgX, bgY, 0, s, s, 0, 0, whiteColor);

		// Deferred pieces draw last, over the frame.
		for(int i = 0; i < deferredCount; i++)
			deferredTiles[i].draw(camera);

		camera.viewport.end();
	}

	/**
	 * Starts the board three heights away (-2832 in y at scale 1) and moves it to y 0 over 4
	 * seconds; queued pieces wait for it to land.
	 */
	public final void slideIn() {
		position.setXY(position.getX(), -getHeight() * 3);
		queueLanding();
		position.moveTo(position.getX(), 0, position.getZ(), 4, Easing.EASEOUT);
	}

	/**
	 * Sends the spawn queue back to its first tile, so the queued tiles drop once the board has
	 * landed (update drops them only while the board rests at y 0).
	 */
	private void queueLanding() {
		spawnCursor = 0;
	}

	/**
	 * Moves the board three heights toward negative y over 2 seconds.
	 */
	public final void slideOut() {
		position.moveTo(position.getX(), -getHeight() * 3, position.getZ(), 2, Easing.EASEOUT);
	}
}
