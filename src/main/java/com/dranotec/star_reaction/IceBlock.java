package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Curve;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Flare;
import com.dranotec.core.Geometry;
import com.dranotec.core.TweenValue;

/**
 * Ice block that can hold a frozen piece and wears down each turn.
 *
 */
public final class IceBlock extends BoardObject
{
    /***************
     * Private Fields
     ***************
     */
    // Marker for skipping turn.
    private float timer;
    /**
     * When true, the next turn clears this flag instead of wearing the block down.
     */
    private boolean skipTick;
    private int counter;
    
    // Shattering logic.
    public  boolean shattered;
    
    // Stuff that gets frozen.
    private BoardObject heldPiece;

    // Accessors.
    public final boolean isShattered( ) { return this.shattered; }
    public final BoardObject getHeldPiece( ) { return this.heldPiece; }
    
    
    /**************
     * Local Fields
     **************
     */
    private TweenValue health;
    
    
    /**
     * Build a block, freezing the given piece inside it if there is one.
     */
    public IceBlock( BoardObject piece )
    {
        super( "iceblock" );
        this.heldPiece = piece;
        this.type = PieceType.ICE;
        // createObject returns ice undecorated, so the block makes the button it keeps disabled.
        this.button = Flare.create();
        this.attach( this.button );
        this.button.disable();
        // Three health in a 0 to 3 range, so three unskipped turns remove the block.
        this.health = new TweenValue( "hp", 3.0f, Curve.range(0.0f, 3.0f) );
        this.shattered = false;
        this.skipTick = false;
        
        // Shadow.
        Entity entity = Entity.create( "shadow" );
        entity.color.set( 0.0f, 0.0f, 0.0f, 0.65f );
        // Offset 8,8 at z -2 puts the shadow behind both the block and the held piece at z -1.
        entity.position.set( 8.0f, 8.0f, -2.0f );
        this.addChild( entity );
        
        // Block.
        this.graphic.addDefaultSprite( Assets.get( "gfx/special/iceblock" ) );
        // The frames show the damage; markRefresh steps through them, so they are not played.
        this.graphic.current.speed = 0.0f;
        // This sets the shadow's source, not the block's, so the shadow uses the first block
        // frame.
        entity.graphic.addDefaultSprite( Assets.get( "gfx/special/iceblock/frame0000" ) );
        
        // Freeze the given piece.
        if ( piece != null )
        {
            // Remove piece from board.
            if ( piece.getParent() != null && piece.getParent().name.equals("board") )
            {
                // Notifications are off only while the piece leaves the board, and are restored
                // right after.
                piece.notifying = false;
                Board.getInstance().detach( piece );
                piece.button.disable();
                piece.notifying = true;
            }
            
            // Place piece inside the block.
            piece.interactive = false;
            // Stopping its move and dropping its anchor stops the piece moving back toward its old
            // board position.
            piece.position.reset();
            piece.anchor = null;
            piece.position.set( 0.0f, 0.0f, -1.0f );
            this.addChild( piece );
        }
    }
    
    
    public final void shatter( ) 
    { 
        color.set( 210.0f, 170.0f, 255.0f, 1.0f ); 
        this.shattered = true;
    }
    
    
    /************
     * Per turn activity.
     ************
     */
    @Override public final void markRefresh( )
    {   
        // If not shattered, wear the block down.
        if ( !this.shattered )
        {
            // Process skip tick or just reduce health.
            if ( !this.skipTick )
            {
                this.health.decrement(1.0f);
                // Each health point lost advances the block graphic one frame, so the frame index
                // follows the damage taken.
                graphic.current.setFrame( graphic.current.getFrame() + 1 );
                if ( this.health.getValue() <= 0.0f )
                {
                    Board board = Board.getInstance();
                    board.removeTile( this.column, this.row );
                }
            }
            else this.skipTick = !this.skipTick;
        }
        else // Shattered: reset the board's turn timer.
        {
            // A shattered block no longer wears down; instead each turn it resets the board's turn
            // timer.
            Board board = Board.getInstance();
            board.turnTimer = 0.0f;
        }
        
        // Progress turn.
        super.markRefresh();
    }
    
    
    /****************************************
     * Remove the block, putting any held piece on its tile.
     ****************************************
     */
    public final void releasePiece( )
    {
        // Move the held piece from the block back onto the board.
        Board board = Board.getInstance();
        if ( this.heldPiece != null )
        {
            BoardObject next = this.heldPiece;
            // Cleared first, so a second call only removes the tile.
            this.heldPiece = null;
            next.notifying = false;
            this.detach( next );
            next.notifying = true;
            next.interactive = true;
            board.addChild( (Entity)next );
            next.position.tweenTo( this.position.getX(), this.position.getY(), -5.0f, 0.0f, Easing.CONSTANT );
            
            // Drop Held piece back on board.
            board.removeTile( this.column, this.row );
            board.placeTile( next, this.column, this.row );
            next.button.enable();
        }
        else board.removeTile( this.column, this.row );
    }
    
    
    /***********
     * Burst into ice particles.
     ***********
     */
    @Override public final void reset( )
    {
        // Reset held piece.
        if ( this.heldPiece != null ) this.heldPiece.reset();
        
        // Setup particle env according to settings.
        int particleCount = 20;
        // Only "low" lowers the count to 10; any other setting keeps 20.
        String particles = Core.settings.getString( "particle_amount" );
        if ( particles.equals( "low" ) ) particleCount = 10;
        
        // Make some ice cubes.
        float[] pos = this.position.getAbsolute();
        for( int i = 0; i < particleCount; i++ )
        {
            Entity part = Entity.create( "part" );
            
            part.graphic.addDefaultSprite( Assets.get( "gfx/special/iceblock/frame0000" ) );
            part.position.set( pos[0], pos[1], 32.0f );
            
            // x speed within ±13332, y between -13332 and -39996, opposing the +2000 y
            // acceleration set below.
            float xVelocity = Geometry.randomSigned()*13332.0f;
            float yVelocity = -13332.0f - (float)Math.random()*26664.0f;
            float rotation = Geometry.randomSigned()*1111.0f;
            part.position.velocity.setVelocity( xVelocity, yVelocity );
            part.position.velocity.setAcceleration( 0.0f, 2000.0f );
            part.rotation.velocity.set( rotation );
            
            // Random size between 0.25 and 0.35.
            float scale = 0.25f + (float)Math.random()*0.1f;
            part.scale.set( scale, scale );
            
            // Added to the current entities rather than to the block, so the pieces are not its
            // children.
            Core.currentEntities.add( part );
        }
    }
    
    
    /**********
     * Keep the block's button disabled.
     **********
     */
    @Override public final void onTick( float dt )
    {
        // Disabled on every tick, so an enable made elsewhere lasts at most one tick.
        this.button.disable();
        super.onTick( dt );
    }
    
}

//**********
// End Class
//**********
