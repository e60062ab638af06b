package com.dranotec.core;

/**
 * A snapshot of the mouse (or the first touch): where it is in the world and on the screen, the
 * total wheel scroll, and which buttons are down. It is the payload of every MOUSE event.
 *
 * position is the same Point as worldPosition, and down is true while any button is down. Both
 * are set by the constructor, so states made through it or through copy() are always in step.
 */
public final class TouchState
{
    /** The pointer in world units, as seen through the main layer's camera. */
    public Point worldPosition;

    /** The same object as worldPosition, under the name the game uses. */
    public Point position;

    /** The pointer in screen pixels (y grows downward). */
    public Point screenPosition;

    /** The wheel movement added up so far; positive is towards the user. */
    public float scroll;

    public boolean leftDown;
    public boolean middleDown;
    public boolean rightDown;

    /** True while any of the three buttons is down. */
    public boolean down;

    /**
     * The state keeps its own copies of the two points, so states never share them.
     */
    public TouchState(Point worldPos, Point screenPos, float scroll, boolean left, boolean middle, boolean right)
    {
        worldPosition = Point.obtain(worldPos.getX(), worldPos.getY());
        position = worldPosition;
        screenPosition = Point.obtain(screenPos.getX(), screenPos.getY());
        this.scroll = scroll;
        leftDown = left;
        middleDown = middle;
        rightDown = right;
        down = left || middle || right;
    }

    /**
     * @return A state with the same values and its own points.
     */
    public TouchState copy()
    {
        return new TouchState(worldPosition, screenPosition, scroll, leftDown, middleDown, rightDown);
    }
}
