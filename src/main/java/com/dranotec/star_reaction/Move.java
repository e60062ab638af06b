package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.HashMap;

public final class Move {
    public ActionType kind;
    // Other name used by callers (set with kind).
    public final ActionType type;

    public HashMap values;

    public int chain;
    public int stars;
    public int bonus;

    /** The stars, bombs and rocks Board.removeTile took off the board during this move. */
    public int starsDestroyed;
    public int bombsDestroyed;
    public int rocksDestroyed;

    /**
     * Shared by all moves and created on first reset or push; it never holds more than 50 entries.
     */
    public static ArrayList history = null;

    public Move(ActionType kind) {
        this.kind = kind;
        this.type = kind;
        this.values = new HashMap();
        this.chain = 0;
        this.stars = 0;
        this.bonus = 0;
    }

    public static void reset() {
        if (history == null) {
            history = new ArrayList();
        } else {
            history.clear();
        }
    }

    // keeps only the 50 most recent moves
    public static void push(Move m) {
        if (history == null)
            history = new ArrayList();
        // Dropping the oldest entry before adding keeps the size at 50.
        if (history.size() >= 50)
            history.remove(0);
        history.add(m);

        // Runs after the add, so the check already sees the new move.
        Achievements.checkLevelProgress();
    }

    public static void pop() {
        if (history != null && !history.isEmpty()) {
            history.remove(history.size() - 1);
        }
    }

    public static void clear() {
        if (history != null)
            history.clear();
    }

    // number of consecutive CHAIN moves at the end of the history, at least 1
    public static float chainLength() {
        if (history == null) return 1.0f;
        int count = 0;
        for (int i = history.size() - 1; i >= 0; i--) {
            Move m = (Move)(history.get(i));
            if (m.kind != ActionType.CHAIN) break;
            count++;
        }
        // An empty history, or one whose last move is not CHAIN, counts as 1; a history ending in
        // two CHAIN moves gives 2.
        if (count == 0) count = 1;
        return count;
    }
}
