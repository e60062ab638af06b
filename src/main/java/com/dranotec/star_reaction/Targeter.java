/*
 * Shows an aiming overlay for a special power and turns where it sits on the board into a target
 * tile and a fire decision. The constructor builds TargeterGraphic brackets in the pattern chosen
 * by the layout, sets the cursor, the hit box and the text children, and limits how far the entity
 * can be dragged. init must then run: it centres the targeter on the board, pops it in, fits the
 * directions text from the power and registers for GAME events. On each cursor press or release,
 * onEvent rounds the position to tile indices, and in FREE mode it snaps to that tile and turns
 * the cannon on or off using hasValidTarget, which tests cells through isValidTarget. A later
 * "use_power" event fires the power at the stored tile, so power must be assigned before init and
 * before any events arrive.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.BoundingEntity;
import com.dranotec.core.CameraGroup;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Platform;
import com.dranotec.core.Shape;
import com.dranotec.core.ShapeType;
import com.dranotec.core.TextElement;
import com.dranotec.star_reaction.special.ChainLightning;
import com.dranotec.star_reaction.special.LightningSwapPower;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Positions are in board units, where one tile spans 118 times the board's x scale. targetX and
 * targetY count tiles from tile (0,0).
 */
public final class Targeter extends Entity {
    /**
     * Its star colours, name and use() decide what counts as a valid target and what firing does.
     * It is null after construction, and fitDirectionsText, hasValidTarget and onEvent all call
     * it.
     */
    public SpecialPower power;
    /** Set by SpecialPower while the targeter waits for an aim (cleared once a shot is fired). */
    public boolean blinking;
    /** Set by VaporizerPower once its shot is under way (the targeter then only steers the beam). */
    public boolean triggered;
    
    /**
     * Fixed at construction; it picks the bracket pattern, the drag ranges and the branch
     * hasValidTarget takes.
     */
    private TargetShape layout;
    /**
     * FREE snaps to tiles and switches the cannon on or off. ENDLESSORANGE drops the movement
     * text, never changes the cursor's visibility, and fires at (0,0).
     */
    private TargetMode mode;
    
    /**
     * The draggable cursor's GUI events carry this targeter as their source, and that is how
     * onEvent tells them apart.
     */
    private Flare cursor = Flare.create();
    /**
     * These indices are rounded but not clamped, so they can be negative or past the board's width
     * or height. The cursor is hidden when that happens.
     */
    private int targetX;
    private int targetY;
    
    private boolean pending;
    
    /** True while the aim cursor is hidden (aimed off the board, or before the targeter shows). */
    private boolean cursorHidden;
    /** False for a display-only targeter (createFake): its cursor takes no input. */
    private boolean inputEnabled = true;
    /** False for a display-only targeter (createFake): its own sprite is not drawn; its brackets
     * are. */
    private boolean drawable = true;
    
    /**
     * Holds TargeterGraphic brackets in insertion order. hasValidTarget walks them for every shape
     * except ROW and COLUMN, and createFake tints each one.
     */
    private ArrayList cells;
    
    /**
     * Starts empty and is filled by fitDirectionsText, which scales it to fit the width of
     * directionsBg.
     */
    private TextElement directionsText;
    private Entity directionsBg;
    
    /**
     * Create a new targeter entity.
     * @param layout the shape of the targeter
     * @param mode the targeting mode
     */
    public Targeter(TargetShape layout, TargetMode mode) {
        super("targeter");
        cursor.visible = true;
        // The cursor drags the targeter over the board, within the position ranges set below.
        cursor.draggable = true;
        addComponent(cursor);
        // The cursor's hit area: a box that follows the targeter's size; init offsets it.
        BoundingEntity box = new BoundingEntity("button_bounding_box");
        box.setShape(Shape.create(ShapeType.BOX));
        box.autoRefresh = true;
        addComponent(box);
        
        // z 99 keeps the targeter one step below the text backgrounds (100) and the text (101)
        // placed later.
        position.setPosition(0, 0, 99);
        
        this.power = null;
        
        this.layout = layout;
        this.mode = mode;
        
        // The entity itself takes no selection or clicks; input reaches it only through the cursor
        // component.
        selectable = false;
        interactive = false;
        cursorHidden = true;
        
        Board board = Board.getInstance();
        //allowed x range
        position.xRange = Curve.of(board.getLeft()+1, board.getRight()-1);
        position.yRange = Curve.of(board.getBottom()+1, board.getTop()-1);
        
        cells = new ArrayList();
        // Bracket spacing scales with the board: at scale 0.5 the brackets sit 59 units apart. The
        // setSize calls use unscaled literals instead, for example 354 = 3 × 118 and 590 = 5 ×
        // 118.
        float size = 118 * Board.getInstance().scale.getScaleX();
        // columnOffset and rowOffset on each bracket are its offset from the target tile, and
        // hasValidTarget adds them to targetX/targetY. The four flags follow the SQUARE3 pattern:
        // the first two mark the -y and +y ends, the last two mark the -x and +x ends.
        if (layout == TargetShape.SINGLE) {
            // One bracket with all four ends closed, left at its default offsets, so only the
            // target tile itself is tested.
            setSize(size, size);
            TargeterGraphic bracket = new TargeterGraphic(true, true, true, true);
            addChild(bracket);
            cells.add(bracket);
        }
        else if (layout == TargetShape.CROSS) {
            // A plus shape three tiles across. The centre bracket is open on every side, and each
            // arm closes the three sides that face away from the centre.
            setSize(354, 354);
            TargeterGraphic bracket = new TargeterGraphic(false, false, false, false);
            addChild(bracket);
            cells.add(bracket);
            
            // The left arm at (-1,0) closes its -y, +y and -x ends and leaves +x open toward the
            // centre.
            bracket = new TargeterGraphic(true, true, true, false);
            bracket.position.setPosition(-size, 0);
            bracket.columnOffset = -1;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, false, true);
            bracket.position.setPosition(size, 0);
            bracket.columnOffset = 1;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, false, true, true);
            bracket.position.setPosition(0, -size);
            bracket.columnOffset = 0;
            bracket.rowOffset = -1;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(false, true, true, true);
            bracket.position.setPosition(0, size);
            bracket.columnOffset = 0;
            bracket.rowOffset = 1;
            addChild(bracket);
            cells.add(bracket);
        }
        else if (layout == TargetShape.CROSSBIG) {
            // A plus shape whose arms reach two tiles. The inner arm cells close only the two
            // sides along the arm, and the tip cells close three sides.
            setSize(590, 590);
            TargeterGraphic bracket = new TargeterGraphic(false, false, false, false);
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, true, false, false);
            bracket.position.setPosition(-size, 0);
            bracket.columnOffset = -1;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, false, false);
            bracket.position.setPosition(size, 0);
            bracket.columnOffset = 1;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(false, false, true, true);
            bracket.position.setPosition(0, -size);
            bracket.columnOffset = 0;
            bracket.rowOffset = -1;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(false, false, true, true);
            bracket.position.setPosition(0, size);
            bracket.columnOffset = 0;
            bracket.rowOffset = 1;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, true, true, false);
            bracket.position.setPosition(-size*2, 0);
            bracket.columnOffset = -2;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, false, true);
            bracket.position.setPosition(size*2, 0);
            bracket.columnOffset = 2;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, false, true, true);
            bracket.position.setPosition(0, -size*2);
            bracket.columnOffset = 0;
            bracket.rowOffset = -2;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(false, true, true, true);
            bracket.position.setPosition(0, size*2);
            bracket.columnOffset = 0;
            bracket.rowOffset = 2;
            addChild(bracket);
            cells.add(bracket);
        }
        else if (layout == TargetShape.XBIG) {
            // Nine cells on both diagonals out to distance 2. Every bracket is fully closed,
            // because none of them shares an edge with another.
            setSize(590, 590);
            TargeterGraphic bracket = new TargeterGraphic(true, true, true, true);
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(-size, -size);
            bracket.columnOffset = -1;
            bracket.rowOffset = -1;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(size, -size);
            bracket.columnOffset = 1;
            bracket.rowOffset = -1;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(size, size);
            bracket.columnOffset = 1;
            bracket.rowOffset = 1;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(-size, size);
            bracket.columnOffset = -1;
            bracket.rowOffset = 1;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(-size*2, -size*2);
            bracket.columnOffset = -2;
            bracket.rowOffset = -2;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(size*2, -size*2);
            bracket.columnOffset = 2;
            bracket.rowOffset = -2;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(size*2, size*2);
            bracket.columnOffset = 2;
            bracket.rowOffset = 2;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, true, true);
            bracket.position.setPosition(-size*2, size*2);
            bracket.columnOffset = -2;
            bracket.rowOffset = 2;
            addChild(bracket);
            cells.add(bracket);
        }
        else if (layout == TargetShape.DIAMOND) {
            // Thirteen cells, where |dx| + |dy| ≤ 2. The centre and the inner plus are open, the
            // diagonal cells close their two outward sides, and the four tips close three sides.
            setSize(590, 590);
            TargeterGraphic bracket = new TargeterGraphic(false, false, false, false);
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, false, true, false);
            bracket.position.setPosition(-size, -size);
            bracket.columnOffset = -1;
            bracket.rowOffset = -1;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, false, false, true);
            bracket.position.setPosition(size, -size);
            bracket.columnOffset = 1;
            bracket.rowOffset = -1;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(false, true, false, true);
            bracket.position.setPosition(size, size);
            bracket.columnOffset = 1;
            bracket.rowOffset = 1;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(false, true, true, false);
            bracket.position.setPosition(-size, size);
            bracket.columnOffset = -1;
            bracket.rowOffset = 1;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(false, false, false, false);
            bracket.position.setPosition(0, -size);
            bracket.columnOffset = 0;
            bracket.rowOffset = -1;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(false, false, false, false);
            bracket.position.setPosition(0, size);
            bracket.columnOffset = 0;
            bracket.rowOffset = 1;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(false, false, false, false);
            bracket.position.setPosition(-size, 0);
            bracket.columnOffset = -1;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(false, false, false, false);
            bracket.position.setPosition(size, 0);
            bracket.columnOffset = 1;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, false, true, true);
            bracket.position.setPosition(0, -size*2);
            bracket.columnOffset = 0;
            bracket.rowOffset = -2;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(false, true, true, true);
            bracket.position.setPosition(0, size*2);
            bracket.columnOffset = 0;
            bracket.rowOffset = 2;
            addChild(bracket);
            cells.add(bracket);
            
            bracket = new TargeterGraphic(true, true, true, false);
            bracket.position.setPosition(-size*2, 0);
            bracket.columnOffset = -2;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
            bracket = new TargeterGraphic(true, true, false, true);
            bracket.position.setPosition(size*2, 0);
            bracket.columnOffset = 2;
            bracket.rowOffset = 0;
            addChild(bracket);
            cells.add(bracket);
        }
        else if (layout == TargetShape.ROW) {
            setSize(118*Board.boardHeight, 118);
            // One bracket per board column. The first closes its -x end, the last closes its +x
            // end, and the ones between close only top and bottom.
            for (int x = 0; x < Board.boardWidth; x++) {
                TargeterGraphic bracket;
                if (x == 0)
                    bracket = new TargeterGraphic(true, true, true, false);
                else if (x == Board.boardWidth-1)
                    bracket = new TargeterGraphic(true, true, false, true);
                else
                    bracket = new TargeterGraphic(true, true, false, false);
                // Brackets start at local x 0 and run rightwards; the negative offset below moves
                // the whole row back to centre.
                bracket.position.setPosition(x * size, 0);
                // Integer division centres the offsets: a width of 7 gives offsets -3 through 3.
                bracket.columnOffset = -Board.boardWidth/2+x;
                bracket.rowOffset = 0;
                addChild(bracket);
                cells.add(bracket);
            }
            // Truncated to int. With size 118 and boardHeight 7 this is 413 - 59 = 354.
            // Children are placed at position + offset, so the offset is negative: the row of
            // brackets (0 to 7 tiles) is centred on the targeter.
            offset.setPosition(-(int) ((size*Board.boardHeight)/2f-size/2), 0);
            
            // The x range shrinks to one value, the board's rounded centre x plus 0.5 (640.2 gives
            // 640.5), so a ROW targeter can only move vertically and always covers the whole row.
            position.xRange = Curve.of(
                Math.round(Board.getInstance().position.getX())+0.5f,
                Math.round(Board.getInstance().position.getX())+0.5f);
        }
        else if (layout == TargetShape.COLUMN) {
            setSize(118, 118*Board.boardHeight);
            // These brackets are not added to cells. hasValidTarget handles COLUMN by scanning the
            // whole column at targetX instead.
            for (int y = 0; y < Board.boardHeight; y++) {
                TargeterGraphic bracket;
                if (y == 0)
                    bracket = new TargeterGraphic(true, false, true, true);
                else if (y == Board.boardHeight-1)
                    bracket = new TargeterGraphic(false, true, true, true);
                else
                    bracket = new TargeterGraphic(false, false, true, true);
                bracket.position.setPosition(0, y * size);
                bracket.columnOffset = 0;
                // Like ROW: on a 7-tall board this gives rowOffset -3 through 3.
                bracket.rowOffset = -Board.boardHeight/2+y;
                addChild(bracket);
            }
            // Negative like ROW's, so the column of brackets is centred on the targeter.
            offset.setPosition(0, -(int) ((size*Board.boardHeight)/2f-size/2));
            
            // y is fixed at the board's rounded centre y plus 0.5, so a COLUMN targeter only moves
            // horizontally.
            position.yRange = Curve.of(
                Math.round(Board.getInstance().position.getY())+0.5f,
                Math.round(Board.getInstance().position.getY())+0.5f);
        }
        else if (layout == TargetShape.SQUARE3) {
            setSize(118*3, 118*3);
            TargeterGraphic bracket;
            boolean endA = false;
            boolean endB = false;
            boolean endC = false;
            boolean endD = false;
            // The flags close only the outer edges of the 3×3 block. For example, fx = -1 and fy =
            // 1 give (false, true, true, false), which closes the +y and -x sides of that corner.
            for (int fx = -1; fx < 2; fx++) {
                //set sides appropriately
                if (fx == -1) {
                    endC = true;
                    endD = false;
                }
                else if (fx == 0) {
                    endC = false;
                    endD = false;
                }
                else if (fx == 1) {
                    endC = false;
                    endD = true;
                }
                for (int fy = -1; fy < 2; fy++) {
                    //set top/bottom appropriately
                    if (fy == -1) {
                        endA = true;
                        endB = false;
                    }
                    else if (fy == 0) {
                        endA = false;
                        endB = false;
                    }
                    else if (fy == 1) {
                        endA = false;
                        endB = true;
                    }
                    bracket = new TargeterGraphic(endA, endB, endC, endD);
                    bracket.position.setPosition(fx*size, fy*size);
                    bracket.columnOffset = fx;
                    bracket.rowOffset = fy;
                    addChild(bracket);
                    cells.add(bracket);
                }
            }
        }
        else if (layout == TargetShape.SQUARE5R) {
            // A 5×5 block of 25 cells, each bracket fully closed.
            setSize(590, 590);
            for (int fx = -2; fx <= 2; fx++) {
                for (int fy = -2; fy <= 2; fy++) {
                    TargeterGraphic bracket = new TargeterGraphic(true, true, true, true);
                    bracket.position.setPosition(fx*size, fy*size);
                    bracket.columnOffset = fx;
                    bracket.rowOffset = fy;
                    addChild(bracket);
                    cells.add(bracket);
                }
            }
        }
        
        if (layout == TargetShape.COLUMN3) {}
        
        directionsBg = Entity.create("directions_text_bg");
        directionsBg.sprite.setTexture(Assets.load("gfx/ui/targeter_directions_bg"));
        // Sits 15 units past the targeter's -y edge, clear of the brackets. The -offset.getX()
        // term works against ROW's negative offset on the x axis.
        directionsBg.position.setPosition(-offset.getX(), offset.getY()+(-getHeight()/2.0f-directionsBg.getHeight()/2.0f-15), 100);
        addChild(directionsBg);
        
        // The copy is renamed so that removeChild can drop the movement background by name without
        // touching the directions background.
        Entity movementBg = (Entity) directionsBg.copy();
        movementBg.name = "movement_text_bg";
        // Mirrors the directions background, 15 units past the +y edge, at the same x.
        movementBg.position.setPosition(directionsBg.position.getX(), offset.getY()+(getHeight()/2.0f+movementBg.getHeight()/2.0f+15), 100);
        addChild(movementBg);
        
        if (layout == TargetShape.COLUMN) {
            // For COLUMN, fixed local y values replace the height-based positions computed above.
            directionsBg.position.setPosition(offset.getX(), -59, 100);
            movementBg.position.setPosition(offset.getX(), 885, 100);
        }
        
        // Created without text; init calls fitDirectionsText while the text is still empty.
        directionsText = new TextElement("directions_text", Assets.load("fnt/xolonium"));
        directionsText.position.setPosition(directionsBg.position.getX(), directionsBg.position.getY(), 101);
        directionsText.scale.setScale(1, 1);
        addChild(directionsText);
        
        TextElement movementText = new TextElement("movement_text", Assets.load("fnt/xolonium"));
        movementText.position.setPosition(movementBg.position.getX(), movementBg.position.getY(), 101);
        movementText.scale.setScale(0.35f, 0.35f);
        // Moved 18 units along its y axis within the background, on top of the 0.35 scale.
        movementText.yOffset += 18;
        // The wording follows the platform: Android asks the player to tap, other platforms to
        // click.
        if (Core.platform != Platform.ANDROID) {
            movementText.setText("Click and drag to target.\n" +
                "To fire, click the cannon!");
        }
        else {
            movementText.setText("Tap and drag to target.\n" +
                "To fire, tap the cannon!");
        }
        
        addChild(movementText);
    }
    
    /**
     * A display-only targeter: input is off and the cursor is shown. The four text children are
     * removed by name before init, and the entity itself is not drawn.
     */
    public static Targeter createFake() {
        Targeter rtn
            = new Targeter(TargetShape.SINGLE, TargetMode.FREE);
        // Must be set before init, which disables the cursor when input is off.
        rtn.inputEnabled = false;
        // Once renamed, init returns right after the cursor step. A fake therefore skips
        // fitDirectionsText, centring, the hit-box offset and event registration, so it needs no
        // power and receives no GAME events.
        rtn.name = "fake_targeter";
        rtn.cursorHidden = false;
        
        // These names match the children built in the constructor, so all four text children are
        // removed.
        rtn.removeChild("directions_text");
        rtn.removeChild("directions_text_bg");
        rtn.removeChild("movement_text");
        rtn.removeChild("movement_text_bg");
        
        rtn.init();
        
        // Set after init, so only drawing is affected, not setup.
        rtn.drawable = false;
        // The entity colour and each bracket get the same green tint.
        rtn.color.setColor(0.25f, 1.0f, 0.25f, 1.0f);
        for (Object cell : rtn.cells) ((TargeterGraphic) cell).tint(0.25f, 1.0f, 0.25f);
        
        return rtn;
    }
    
    @Override
    public final void init() {
        // A disposed targeter is left untouched, so re-registering it for events cannot happen.
        if (disposed) return;
        super.init();
        if (!inputEnabled) cursor.disable();
        if (name.equals("fake_targeter")) return;
        // Fits only while the text is still empty, so a later init keeps the fitted scale. This is
        // also the point where power must already be set.
        if (directionsText.getText().equals("")) fitDirectionsText();
        //begin effect
        Board board = Board.getInstance();
        float[] boardCenter = board.position.toArray();
        // Every real targeter starts over the board's centre, whatever position it had before.
        position.setPosition(boardCenter[0], boardCenter[1]);
        cursorHidden = false;
        // Scales up from nothing to full size with elastic easing, so the overlay pops in.
        scale.setScale(0.0f, 0.0f);
        scale.tweenTo(1.0f, 1.0f, 1.0f, Easing.ELASTICOUT);
        
        //if endless no movement text
        if (mode == TargetMode.ENDLESSORANGE) {
            removeChild("movement_text");
            removeChild("movement_text_bg");
        }
        
        // A component "button_bounding_box" that is a BoundingEntity must exist by now, or the
        // cast or the call fails. The offset is divided by the board's unscaled pixel size, so 354
        // on a 7-wide board gives about -0.43.
        BoundingEntity bounding
            = (BoundingEntity) getComponent("button_bounding_box");
        bounding.getBoundingShape().offset.setPosition(
            -offset.getX()/(118*Board.boardWidth),
            -offset.getY()/(118*Board.boardHeight)
        );
        
        // Without this registration the "use_power" GAME event never reaches onEvent and the power
        // is never fired.
        Event.register(this, EventType.GAME);
    }
    
    /**
     * A display-only targeter does not draw its own sprite.
     */
    @Override
    protected void drawSprite(CameraGroup cam) {
        if (drawable) super.drawSprite(cam);
    }
    
    private static void noop() {
        
    }
    
    @Override
    public final void update(float delta) {
        super.update(delta);
    }
    
    /**
     * Starts from scale 0.45 and lowers it by 0.01 until the scaled width fits within the
     * background width minus 50. Example: background 500 and text width 1200 give a limit of 450.
     * At 0.45 the text measures 540; the loop stops near 0.37, where it measures 444.
     */
    public final void fitDirectionsText() {
        directionsText.scale.setScale(0.45f, 0.45f);
        directionsText.setText(power.getInstructions());
        //shrink the text until it fits the background
        while (directionsText.getWidth()*directionsText.scale.getScaleX()
               > directionsBg.sprite.getWidth()-50)
        {
            directionsText.scale.add(-0.01f, -0.01f);
        }
    }
    
    /**
     * Tests one cell. Coordinates may lie off the board and are passed straight to getTile. colors
     * must have at least one entry.
     */
    private boolean isValidTarget(PieceType[] colors, int x, int y) {
        Board board = Board.getInstance();
        
        // While a tutorial is active, only the tutorial's column and row count, and every colour
        // and power check is skipped.
        if (board.activeTutorial != null) {
            if (x == board.activeTutorial.column
                &&  y == board.activeTutorial.row)
            {
                return true;
            }
            else return false;
        }
        
        BoardObject tile = board.getTile(x, y);
        // A match is only noted here: a tile a multi-pick power has already chosen is refused
        // below (a second pick of it would aim at the same place).
        boolean valid = false;
        // NONEMPTY accepts any occupied cell. A null tile counts as empty here.
        if (tile != null && colors[0] == PieceType.NONEMPTY)
            valid = true;
        // For a list of specific colours, an empty cell is valid only if EMPTY is in the list;
        // otherwise the tile's type must be in it. ANY never reaches this point, because
        // hasValidTarget returns true first.
        if (colors[0] != PieceType.ANY && colors[0] != PieceType.NONEMPTY) {
            if (tile == null) {
                for (PieceType color : colors) {
                    if (color == PieceType.EMPTY) valid = true;
                }
            }
            else {
                for (PieceType color : colors) {
                    if (color == tile.type) valid = true;
                }
            }
        }
        
        int[] tmpPos = null;
        // The power's name decides the cast, so a power named "Lightning Swap" must be a
        // LightningSwapPower. A null pair means nothing has been picked yet, and the check is
        // skipped.
        if (power.getName().equals("Lightning Swap")
            && ((tmpPos = ((LightningSwapPower)power).getSwapPair()) != null)
            && (tmpPos[0] == x)
            && (tmpPos[1] == y))
        {
            return false;
        }
        
        if (power.getName().equals("Chain Lightning")) {
            if (((tmpPos = ((ChainLightning)power).getFirstTarget()) != null)
                && (tmpPos[0] == x)
                && (tmpPos[1] == y))
            {
                return false;
            }
            if (((tmpPos = ((ChainLightning)power).getSecondTarget()) != null)
                && (tmpPos[0] == x)
                && (tmpPos[1] == y))
            {
                return false;
            }
        }
        
        return valid;
    }
    
    private boolean hasValidTarget() {
        //check if pointing to a valid location
        //based on the piece type of the selected location
        PieceType[] colors = power.getStarColors();
        // ANY accepts every position, including off-board ones, before the layout is looked at.
        if (colors[0] == PieceType.ANY) return true;
        
        // ROW is valid if any column in the target row passes.
        if (layout == TargetShape.ROW) {
            for (int x = 0; x < Board.boardWidth; x++) {
                if (isValidTarget(colors, x, targetY)) { return true; }
            }
            return false;
        }
        else if (layout == TargetShape.COLUMN) {
            // Lightning Strike ignores the colour list. It scans down the column from row 0, skips
            // empty cells, fails at the first ROCK and succeeds at the first other piece. For
            // example, empty, then ROCK, then red gives false.
            if (power.getName().equals("Lightning Strike")) {
                Board board = Board.getInstance();
                for (int y = 0 ; y < Board.boardHeight; y++) {
                    BoardObject tile;
                    if ((tile = board.getTile(targetX, y)) == null) continue;
                    else if (tile.type == PieceType.ROCK) { break; }
                    else { return true; }
                }
                return false;
            }
            
            // Other COLUMN powers are valid if any row in the target column passes.
            for (int y = 0; y < Board.boardHeight; y++) {
                if (isValidTarget(colors, targetX, y)) { return true; }
            }
            return false;
        }
        else {
            // Every other shape tests each bracket cell at the target plus its offset
            // (columnOffset, rowOffset), and one valid cell is enough. Offsets can point off the
            // board near the edges, and those coordinates are passed on unchanged.
            Iterator iter = cells.iterator();
            while(iter.hasNext()) {
                TargeterGraphic cell = (TargeterGraphic) iter.next();
                int fx = targetX+cell.columnOffset;
                int fy = targetY+cell.rowOffset;
                if (isValidTarget(colors, fx, fy)) { return true; }
            }
            return false;
        }
    }
    
    @Override
    public final void onEvent(Event event) {
        if (event.type == EventType.GAME
           && event.message.equals("use_power"))
        {
            // Fires at the tile stored by the most recent snap; no validity check is made here.
            // Stopping the event keeps it from Entity.onEvent.
            power.use(targetX, targetY);
            event.stop();
        }
        
        if (event.type == EventType.GUI && event.source == this) {
            // A drag ends with "mouseup" and no "press"; either one snaps the targeter.
            if (event.message.equals("press") || event.message.equals("mouseup")) {
                Board board = Board.getInstance();
                // Rounds the offset from tile (0,0)'s centre to whole tiles. Example: size 59,
                // origin x 100 and position 250 give 150 / 59 ≈ 2.54, so targetX is 3, snapX is
                // 277 and the tween goes to 277.5. Position 60 gives about -0.68, so targetX is
                // -1, which is off the board.
                float size = 118 * board.scale.getScaleX();
                float[] origin = board.getTileCenter(0, 0);
                float relativeX = origin[0];
                float relativeY = origin[1];
                float offsetX = position.getX() - relativeX;
                float offsetY = position.getY() - relativeY;
                targetX = Math.round(offsetX / size);
                targetY = Math.round(offsetY / size);
                //snap position
                float snapX = relativeX + targetX * size;
                float snapY = relativeY + targetY * size;
                // Only FREE snaps and updates the cannon. Other modes keep the dragged position
                // but still update targetX and targetY.
                if (mode == TargetMode.FREE) {
                    // Uses the same rounded-plus-0.5 form as the ROW and COLUMN ranges, and glides
                    // there in 0.2.
                    position.tweenTo(Math.round(snapX)+0.5f, Math.round(snapY)+0.5f,
                        position.getZ(), 0.2f, Easing.EASEOUT);
                    // The cannon's state follows the latest snap, so moving onto an invalid cell
                    // turns it off until a valid snap.
                    boolean valid = hasValidTarget();
                    //if not pointing at something valid, disable cannon
                    if (valid) GunController.getInstance().activatePower();
                    else GunController.getInstance().deactivatePower();
                }
                
                //show cursor if inside bounds
                if (mode != TargetMode.ENDLESSORANGE)
                    if ((targetX >= 0 && targetX < Board.boardWidth)
                        && (targetY >= 0 && targetY < Board.boardHeight))
                    {
                        cursorHidden = false;
                        cursor.show();
                    }
                    else {
                        cursorHidden = true;
                        cursor.hide();
                    }
    
                event.stop();
            }
            // In ENDLESSORANGE the first drag starts the power at (0,0). The isActive check stops
            // later drag events from calling use again while it runs.
            if (event.message.equals("drag")
                && mode == TargetMode.ENDLESSORANGE && !power.isActive())
            {
                power.use(0, 0);
            }
            // This branch tests only the single tile at targetX and targetY, not every bracket,
            // and it has no tutorial or NONEMPTY case. It fires directly when the test passes.
            if (event.message.equals("pressDERP")) {
                event.stop();
                // A hidden cursor means the last snap landed off the board, so nothing is fired.
                if (!cursorHidden) {
                    if (mode != TargetMode.ENDLESSORANGE) {
                        BoardObject tile = Board.getInstance().getTile(targetX, targetY);
                        boolean valid = false;
                        PieceType[] colors = power.getStarColors();
                        if (colors[0] != PieceType.ANY) {
                            if (tile == null) {
                                for (PieceType color : colors)
                                    if (color == PieceType.EMPTY) valid = true;
                            }
                            else {
                                for (PieceType color : colors)
                                    if (color == tile.type) valid = true;
                            }
                        }
                        else
                            valid = true;
                        
                        int[] tmpPos = null;
                        if (power.getName().equals("Lightning Swap")
                            && ((tmpPos = ((LightningSwapPower)power).getSwapPair()) != null)
                            && (tmpPos[0] == targetX)
                            && (tmpPos[1] == targetY))
                        {
                            valid = false;
                        }
                        
                        if (power.getName().equals("Chain Lightning")) {
                            if (((tmpPos = ((ChainLightning)power).getFirstTarget()) != null)
                                && (tmpPos[0] == targetX)
                                && (tmpPos[1] == targetY))
                            {
                                valid = false;
                            }
                            if (((tmpPos = ((ChainLightning)power).getSecondTarget()) != null)
                                && (tmpPos[0] == targetX)
                                && (tmpPos[1] == targetY))
                            {
                                valid = false;
                            }
                        }
                        
                        if (valid) power.use(targetX, targetY);
                    }
                    else {
                        // ENDLESSORANGE fires at (0,0), whatever tile is under the cursor.
                        power.use(0, 0);
                    }
                }
            }
        }
        // Drags and any other event not stopped above go on to Entity's handler.
        if (!event.isStopped()) super.onEvent(event);
    }
}
