package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;

/**
 * Hourglass board piece; removes itself from the board when pressed.
 *
 */
public final class HourglassPiece extends BoardObject
{
    /********************
     * Build with default
     ********************
     */
    public HourglassPiece( )
    {
        super( "hourglass" );
        this.type = PieceType.HOURGLASS; 
        Entity entity;
        
        // Piece
        entity = Entity.create( "temp_gfx" );
        entity.graphic.addDefaultSprite( Assets.get( "gfx/stars/hourGlass" ) );
        entity.scale.set( 0.23f, 0.23f );
        this.addChild( entity );
        
        // Sparkle emitter.
        SparkleEmitter emitter = new SparkleEmitter( 4.0f, 1.0f, 0.0f );
        emitter.scale = 0.25f;
        // The spread matches the piece's drawn width: the graphic width scaled by the same 0.23 as
        // above.
        emitter.spreadWidth = emitter.spreadHeight = entity.graphic.getWidth()*0.23f;
        this.addEffect( emitter );
        
        // Input catcher.
        // The piece makes its own button (createObject leaves it undecorated), so the button
        // exists here to be set up.
        this.button = Flare.create();
        this.attach( this.button );
        this.button.visible = false;
        // The hidden button serves only as a 118 by 118 hit area.
        this.setButtonSize( 118.0f, 118.0f );
    }
    
    
    /**********
     * Override
     **********
     */
    @Override public final void reset() { }
    
    
    /********************
     * Handle basic events
     ********************
     */
    @Override public final void onEvent( Event event )
    {
        // Check for GUI press.
        if ( event.type == EventType.GUI && event.source == this ) 
        {
            // Only the press message from this piece's own button removes it; every other event
            // goes on to the base handler.
            if ( event.message.equals( "press" ) )
            {
                // Remove self from board on press.
                Board board = Board.getInstance();
                // Removal uses the stored column and row, which must match the piece's board slot.
                board.removeTile( this.column, this.row );
            }
        }
        
        // Check remaining events.
        if ( !event.isStopped() ) super.onEvent( event );
    }
}
