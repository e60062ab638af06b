package com.dranotec.star_reaction;

import com.dranotec.core.DataReader;
import com.dranotec.core.Entity2;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Storage;

/**
 * Level definition with par scores, goals and saved rankings.
 * 
 *
 */
public final class Level extends Entity2
{
    /* Public Fields */
    // General.
    public int boardSize;
    public Rainbow environment;
    public CompletionStatus status;
    public int bestScore;
    public int parBronze;
    public int parSilver;
    public int parGold;
    public int skipValue;
    
    /** Set once the player skips this level's tutorial; the special bar then stops advancing it.
     * Nothing sets it yet (the tutorial skip, Board.finishTutorial, is the place). */
    public boolean tutorialSkipped;
    
    /** A rule that limits how the level may be played; while one is set, ParboxPanel offers no
     * counting up. No level data or code sets one yet. */
    public String restriction;
    
    // Goals.
    public boolean red;
    public boolean orange;
    public boolean yellow;
    public boolean green;
    public boolean blue;
    public boolean violet;
    
    // Level data.
    public java.util.ArrayList levelData;
    
    // Tips.
    public String tip;
    
    // Sparkle effect selector.
    public int sparkleX;
    public int sparkleY;
    
    // Extra level data.
    public Level extraLevel;
    
    // Parent scope.
    private Level parent;
    
    
    /******************
     * Constructor
     ******************
     */
    public Level( String name )
    {
        super( name );
        
        // General.
        this.boardSize  = 8;
        this.environment  = Rainbow.GREEN;
        this.status  = CompletionStatus.INCOMPLETE;
        // -1 means no score is recorded yet; recordScore replaces it with any score.
        this.bestScore  = -1;
        // Lower scores are better, so the defaults run bronze 3, silver 2, gold 1.
        this.parBronze = 3;
        this.parSilver = 2;
        this.parGold = 1;
        this.skipValue = -1;
        
        // Goals.
        this.violet = false;
        this.blue  = false;
        this.green  = false;
        this.yellow  = false;
        this.orange  = false;
        this.red  = false;
        
        // Holds Ranking entries; save sorts them, so Ranking must be comparable.
        this.levelData = new java.util.ArrayList< Ranking >();
        this.tip = "";
        
        this.sparkleX = -1;
        this.sparkleY = -1;
        this.extraLevel = null;
        this.parent = null;
    }
    
    
    /***********************************
     * Level this one is an extra level of.
     ***********************************
     */
    public final Level getParent( ) { return this.parent; }
    
    
    /****************************
     * Topmost parent level.
     ****************************
     */
    public final Level getRoot( )
    {
        // Parent links are set only when an extra level is loaded, so a new level is its own root.
        Level root = this;
        while ( root.parent != null ) root = root.parent;
        return root;
    }
    
    
    /*****************************
     * Record a score and update the medal status.
     *****************************
     */
    public final void recordScore( int score )
    {
        // Checks run bronze, silver, then gold, so the tightest par met wins: best 2 with pars
        // 3/2/1 gives SILVER, while best 4 leaves the status unchanged.
        if ( this.bestScore == -1 || score < this.bestScore ) this.bestScore = score;
        if ( this.bestScore <= this.parBronze ) this.status = CompletionStatus.BRONZE;
        if ( this.bestScore <= this.parSilver ) this.status = CompletionStatus.SILVER;
        if ( this.bestScore <= this.parGold   ) this.status = CompletionStatus.GOLD;
    }
    
    
    /*****************************************************
     * Convert a packed string datum back into level data.
     *****************************************************
     */
    public final void parseLevelData( String data )
    {
        // Expand cell entries.
        com.dranotec.core.util.Tokenizer entries = new com.dranotec.core.util.Tokenizer( data );
        // Entries are split by |, and each holds column,row,pieceType, e.g. "1,4,8|2,3,8|".
        entries.setDelimiter( "|" );
        while ( entries.hasNext() )
        {
            // Expand[ column, row, pieceType ] properties.
            com.dranotec.core.util.Tokenizer values = new com.dranotec.core.util.Tokenizer( entries.next() );
            values.setDelimiter( "," );
            int column = values.nextInt();
            int row = values.nextInt();
            int pieceType = values.nextInt();
            Ranking cell = new Ranking( column, row, pieceType );
        
            // Entries with piece type 101 carry a directive.
            if ( pieceType == 101 )
            {
                // Only these entries carry a fourth value; all others stop at three.
                cell.directive = values.next();
            }
            
            // Store the cell.
            this.levelData.add( cell );
        }
    }
    
    
    /***********************************
     * Save level data into data document.
     ***********************************
     */
    @Override public final void save( com.dranotec.core.DataWriter writer )
    {
        writer.begin( "Level" );
        
        // General fields.
        writer.write( "board_size", this.boardSize );
        writer.write( "environment", this.environment.toString() );
        writer.write( "completion_status", this.status.toString() );
        writer.write( "best_score", this.bestScore );
        writer.write( "par_bronze", this.parBronze );
        writer.write( "par_silver", this.parSilver );
        writer.write( "par_gold", this.parGold );
        writer.write( "skip_value", this.skipValue );
        writer.write( "red", this.red );
        writer.write( "orange", this.orange );
        writer.write( "yellow", this.yellow );
        writer.write( "green", this.green );
        writer.write( "blue", this.blue );
        writer.write( "violet", this.violet );
        
        // Create level data field.
        String levelData = "";
        // Sorts the stored list in place, so its order changes after a save.
        java.util.Collections.sort( this.levelData );
        for( int i = 0; i < this.levelData.size(); i++ )
        {
            levelData += ( (Ranking)this.levelData.get( i ) ).column;
            levelData += "," + ( (Ranking)this.levelData.get( i ) ).row;
            levelData += "," + ( (Ranking)this.levelData.get( i ) ).pieceType;
            if ( ( (Ranking)this.levelData.get( i ) ).pieceType == 101 && ( (Ranking)this.levelData.get( i ) ).directive != null ) levelData += "," + ( (Ranking)this.levelData.get( i ) ).directive;
            // Every entry ends with |, the last one included; an empty list writes an empty field.
            levelData += "|";
        }
        writer.write( "level_data", levelData );
        
        // Serialize tip if necessary.
        if ( this.tip.length() > 0 ) writer.write( "tip", Storage.encode( this.tip ) );
        
        // Serialize sparkle selector.
        writer.write( "sparkle_x", this.sparkleX );
        writer.write( "sparkle_y", this.sparkleY );
        
        // Serialize extra level.
        if ( this.extraLevel != null )
        {
            // The extra level nests its own Level block under this field, and load reads it back
            // recursively.
            writer.writeKey( "extra_level" );
            this.extraLevel.save( writer );
        }
        
        // Write entity2 field.
        writer.writeKey( "base" );
        // Base entity fields go last, then end closes the Level block begun above.
        super.save( writer );
        writer.end();
    }
    
    
    /*********************************
     * Load a level from a packed string.
     *********************************
     */
    public static Level load( String data )
    {
        // Open the level datum and parse out values. First check tag.
        DataReader reader = new DataReader( data );
        // A wrong header posts an error, but loading still goes on into a new level.
        if ( !reader.getHeader().equals("<Level>") )
        {
            // Report a serialization failure.
            ErrorReport error = ErrorReport.fromKey( "data_cast_fail" );
            error.addDetail( reader.getHeader() + " =/= <Level>" );
            Event.post( null, EventType.ERROR, "data_cast_fail", error );
        }
        
        // Create a base level. From there data will be sorted into it.
        Level level = new Level("level");
        
        // Load values from reader.
        while ( reader.hasNext() )
        {
            // Switch on the tag.
            String tag = reader.next();
            
            // General fields.
            if ( tag.equals( "board_size" ) ) level.boardSize = reader.nextInt();
            else if ( tag.equals( "environment" ) ) level.environment = Rainbow.valueOf( reader.next() );
            else if ( tag.equals( "par_bronze" ) ) level.parBronze = reader.nextInt();
            else if ( tag.equals( "par_silver" ) ) level.parSilver = reader.nextInt();
            else if ( tag.equals( "par_gold" ) ) level.parGold = reader.nextInt();
            else if ( tag.equals( "skip_value" ) ) level.skipValue = reader.nextInt();
            else if ( tag.equals( "red" ) ) level.red = reader.nextBoolean();
            else if ( tag.equals( "orange" ) ) level.orange = reader.nextBoolean();
            else if ( tag.equals( "yellow" ) ) level.yellow = reader.nextBoolean();
            else if ( tag.equals( "green" ) ) level.green = reader.nextBoolean();
            else if ( tag.equals( "blue" ) ) level.blue = reader.nextBoolean();
            else if ( tag.equals( "violet" ) ) level.violet = reader.nextBoolean();
            
            // Setup array list for level data.
            else if ( tag.equals( "level_data" ) ) level.parseLevelData( reader.next() );
            
            // Load optional tip.
            else if ( tag.equals( "tip" ) ) level.tip = Storage.decode( reader.next() );
            
            // Load sparkle selector.
            else if ( tag.equals( "sparkle_x" ) ) level.sparkleX = reader.nextInt();
            else if ( tag.equals( "sparkle_y" ) ) level.sparkleY = reader.nextInt();
            
            // Load extra level if exists.
            else if ( tag.equals( "extra_level" ) ) 
            {
                // The parent link is not saved; it is rebuilt here after the nested load.
                level.extraLevel = Level.load( reader.next() );
                level.extraLevel.parent = level;
            }
            
            // Base entity fields.
            else if ( tag.equals( "base" ) ) Entity2.loadInto( reader.next(), level );
        }
        
        // Return level.
        return level;
    }
    
    
    /**************************
     * Tunnel load for extra level
     **************************
     */
    private static Entity2 loadExtra( String data )
    {
        // Delegates to load; the level it returns has no parent link.
        return Level.load( data );
    }
}

//**********
// End Class
//**********
