/*
 * Tracks one cooldown's progress toward a maximum. Callers advance the public progress field
 * directly, and isComplete compares it against max. A normal cooldown carries a label, a count and
 * its own max. An endless one keeps max at 1.0 and has no label.
 */
package com.dranotec.star_reaction;

public final class Cooldown
{
    /**************
     * Public Fields
     **************
     */
    public float progress;
    
    /***************
     * Private Fields
     ***************
     */
    private int id;
    
    private int count;
    private float max;
    
    private String  name;
    private String  label;
    private boolean endless;
    
    /********************
     * Build normal cooldown
     ********************
     */
    public Cooldown( int id, String name, String label, int count, int max )
    {
        this.id = id;
        this.name = name;
        this.label = label;
        this.count = count;
        this.max = max;
        this.progress = 0.0f;
    }
    
    
    /********************
     * Build endless cooldown
     ********************
     */
    public Cooldown( int id, String name, int max )
    {
        this.id = id;
        this.name = name;
        this.endless = true;
        // The max argument is ignored: an endless cooldown measures progress on a 0 to 1 scale, so
        // 0.5 means half done.
        this.max = 1.0f;
        this.progress = 0.0f;
    }
    
    
    /**************
     * Getters
     **************
     */
    public final int getId()      { return this.id   ; }
    public final String getName()   { return this.name ; }
    public final String getLabel()  { return this.label; }
    public final int getCount()   { return this.count; }
    public final float getMax()     { return this.max  ; }
    public final boolean isComplete( )
    {
        // Completion is a ratio. With max 4, a progress of 3 gives 0.75 and is not complete, while
        // a progress of 4 or more is.
        if ( this.progress/this.max >= 1.0f ) return true;
        else return false;
    }

    public final boolean isEndless( ) { return this.endless; }
}
