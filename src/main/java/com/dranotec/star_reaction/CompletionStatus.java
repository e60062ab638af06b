/*
 * Lists a level's completion tiers, from locked through the bronze, silver and gold medals.
 */
package com.dranotec.star_reaction;

public enum CompletionStatus 
{
    /* Values. */
    LOCKED,
    INCOMPLETE,
    BRONZE,
    SILVER,
    GOLD;
    
    /***************
     * Static Methods
     ***************
     */
    private static CompletionStatus parse( String code )
    {
        // valueOf throws IllegalArgumentException when the code names no constant.
        return CompletionStatus.valueOf( CompletionStatus.class, code );
    }
}
