package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;

/**
 * One cell of a Targeter overlay: a 118-unit board cell with a bracket line on each flagged side.
 * The first two flags mark the -y and +y sides, the last two the -x and +x sides.
 */
public final class TargeterGraphic extends Entity {
    /** Column offset of this cell from the target tile. */
    public int columnOffset;
    /** Row offset of this cell from the target tile. */
    public int rowOffset;

    private static final float CELL = 118;
    private static final float LINE = 8;

    public TargeterGraphic(boolean top, boolean bottom, boolean left, boolean right) {
        super("targeter_graphic");
        Entity fill = Entity.create("cell");
        fill.sprite.setTexture(Assets.load("gfx/pixel"));
        fill.setSize(CELL, CELL);
        fill.color.set(1, 1, 1, 0.15f);
        addChild(fill);
        if (top) addEdge(0, -(CELL - LINE) / 2, CELL, LINE);
        if (bottom) addEdge(0, (CELL - LINE) / 2, CELL, LINE);
        if (left) addEdge(-(CELL - LINE) / 2, 0, LINE, CELL);
        if (right) addEdge((CELL - LINE) / 2, 0, LINE, CELL);
    }

    /**
     * Colours the cell's fill and bracket lines (the first pick of a two-target power is marked in
     * green); the fill keeps its faint alpha.
     */
    public void tint(float r, float g, float b) {
        for (Entity part : getChildren()) part.color.set(r, g, b, part.color.alpha);
    }

    private void addEdge(float x, float y, float w, float h) {
        Entity edge = Entity.create("edge");
        edge.sprite.setTexture(Assets.load("gfx/pixel"));
        edge.setSize(w, h);
        edge.position.set(x, y, 1);
        addChild(edge);
    }
}
