/*
 * Six difficulty tiers, each storing its own position, with next and previous stepping through
 * them and wrapping around at either end.
 */
package com.dranotec.star_reaction;

public enum Category {
	
    TUTORIAL(0), FUN(1), EASY(2), TRICKY(3), HARD(4), INSANE(5);
    private int index;
    
    private Category(int idx) {
        this.index = idx;
    }
    private int getIndex() {
        return this.index;
    }
    public final Category next() {
        // The stored index must equal the ordinal for this lookup to land on the neighbour; INSANE
        // (5) wraps to TUTORIAL (0).
        if (this.index < Category.values().length - 1) {
            return Category.values()[this.index + 1];
        }
        return Category.values()[0];
    }
    public final Category previous() {
        if (this.index > 0) {
            return Category.values()[this.index - 1];
        }
        return Category.values()[Category.values().length - 1];
    }

}
