package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.dranotec.core.Assets;
import com.dranotec.core.BoundingEntity;
import com.dranotec.core.Color;
import com.dranotec.core.Copyable;
import com.dranotec.core.DataReader;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.Platform;
import com.dranotec.core.Core;
import com.dranotec.core.Sound;
import com.dranotec.core.TextElement;

/*** Implements a button with multiple states (like on/off/disabled) ***/
public class StateButton extends Entity
{
    // static reference for preventing double presses of the button
    static private StateButton activeButton = null;

    // Button state
    private HashMap states;
    private ButtonStyle currentState;
    public boolean toggleable;
    public boolean toggled;
    public List linkedButtons;
    public boolean locked;
    public boolean updating;
    public boolean pressing;
    public boolean returnOnRelease;
    public int animationStyle;
    private float baseTextScale = -1;
    // Set when the button's look must be applied again; the next frame re-selects the current
    // state and clears it.
    public boolean needsRebuild;

    /****************************************************/
    /* Methods                                          */
    /****************************************************/

    /*** Constructor ***/
    public StateButton( String newName )
    {
        // Call super constructor
        super( newName );

        // Generate the built-in states
        states = new HashMap();
        ButtonStyle bTemplate = new
          ButtonStyle( "default", (Color)(Palette.navyShadow.copy()),
                       "TEXT", "snd/sfx/on", "snd/sfx/off" );
        // States are keyed by their style key. A later style with the same key, including one
        // added through addState, replaces the earlier one.
        states.put( bTemplate.key, bTemplate );
        ButtonStyle onStyle = new
          ButtonStyle( "on", (Color)(Palette.blueAccent.copy()),
                       "On", "snd/sfx/on", "snd/sfx/off" );
        states.put( onStyle.key, onStyle );
        ButtonStyle offStyle = new
          ButtonStyle( "off", (Color)(Palette.navyShadow.copy()),
                       "Off", "snd/sfx/on", "snd/sfx/off" );
        states.put( offStyle.key, offStyle );
        ButtonStyle disabledStyle = new
          ButtonStyle( "disabled", (Color)(Palette.charcoal.copy()),
                       "Disabled", null, "snd/sfx/off" );
        states.put( disabledStyle.key, disabledStyle );

        // Set toggle
        toggleable = false;
        // Starts false, matching an initial state that is not "on". Loading "toggle_state" or
        // selecting "on" or "off" sets it.
        toggled = false;

        // Create list
        linkedButtons = new ArrayList();

        // Set locked state
        locked = false;
        // Set only around the parent update call, so that refreshes there do not trigger rollover
        // or press sounds.
        updating = false;
        pressing = false;
        returnOnRelease = true;
        animationStyle = 0;

        // Generate skin
        applyColor( (Color)(Palette.navyShadow.copy()) );
    }

    /*** Dispose of the button ***/
    @Override
    public final void dispose()
    {
        // Dispose as active button if need be
        if ( activeButton == this )
            activeButton = null;

        // Call parent dispose
        super.dispose();
    }

    /*** Update the button ***/
    @Override
    public void update()
    {
        // Check for disposal
        if ( disposed )
            return;

        // Remove flareness of the CButton
        ((Flare)(getComponent( "CButton" ))).interactive = false;

        // Select default
        selectState( "default" );
        // Hover highlight strength for the default state. A rollover raises it to 0.35 and a
        // rollout takes it to 0.
        findChild( "button_over" ).tint.alpha = 0.15f;

        // Grab bounding box
        setSize( findChild( "button_border" ).getWidth(),
                 findChild( "button_border" ).getHeight() );

        // Set the 'updating' flag
        updating = true;

        // Call parent update
        super.update();

        // Unset flag
        updating = false;

        // Set auxiliaries invisble
        findChild( "button_bg" ).visible = false;
        findChild( "button_border" ).visible = false;
        findChild( "button_shine" ).visible = false;

        // Touch input has no hover, so the hover overlay is hidden on Android. The rollover and
        // rollout handlers skip it there as well.
        if ( Core.platform == Platform.ANDROID )
            findChild( "button_over" ).visible = false;

        // Make bounding box invisible
        ((BoundingEntity)(getComponent( "button_bounding_box" ))).getShape().
          visible = false;
    }

    /*** Re-apply the current state when a rebuild was asked for ***/
    @Override
    public void onTick( float dt )
    {
        if ( needsRebuild && ( currentState != null ) )
        {
            needsRebuild = false;
            selectState( currentState.key );
        }
    }

    /***** Button State Methods *****/

    /*** Add a state to the button ***/
    public final void addState( ButtonStyle newStyle )
    {
        // Add state
        states.put( newStyle.key, newStyle );

        // If not in a state, select this
        if ( !( states.containsValue( currentState ) ) )
            selectState( newStyle.key );
    }

    /*** Select a different state ***/
    public final void selectState( String stateKey )
    {
        ButtonStyle newState;

        // Change button appearance as appropriate
        if ( (newState = (ButtonStyle)(states.get( stateKey )) ) != null )
        {
            // Toggling
            if ( newState.key.equals( "on" ) )
                toggled = true;

            else if ( newState.key.equals( "off" ) )
                toggled = false;

            // Disabling
            if ( newState.key.equals( "disabled" ) )
                ((Flare)(getComponent( "CButton" ))).disable();
            else
                ((Flare)(getComponent( "CButton" ))).enable();

            // Update panel
            applyColor( newState.color );

            // Update ranged label's text
            setLabel( newState.label );

            // Save new state
            currentState = newState;
        }
    }

    /*** Remove a state ***/
    private void removeState( String key )
    {
         // Remove state
         states.remove( key );
    }

    /*** Get a state ***/
    public final ButtonStyle getState( String key )
    {
        // Returns null for a key that was never added.
        return (ButtonStyle)(states.get( key ));
    }

    /*** Get the current state ***/
    public final ButtonStyle getCurrentState()
    {
        return currentState;
    }

    /*** Get the current state to edit; the next tick shows the edit ***/
    public final ButtonStyle getStyle()
    {
        needsRebuild = true;
        return currentState;
    }

    /*** Apply the background color ***/
    public final void applyColor( Color color )
    {
        // Change skin coloring
        Entity bg = findChild( "button_bg" );
        // The constructor calls this before any children may be loaded, so a missing background is
        // skipped.
        if ( bg != null )
            bg.tint.setColor( color.red, color.green,
                              color.blue, color.alpha );
    }

    /***** Text Methods *****/

    /*** Set the label of all states simultaneously ***/
    public final void setAllLabels( String newLabel )
    {
        // Only the stored labels change here. The shown text updates on the next selectState.
        Iterator it = states.entrySet().iterator();
        while ( it.hasNext() )
        {
            Map.Entry e = (Map.Entry)(it.next());
            ((ButtonStyle)(e.getValue())).label = newLabel;
        }
    }

    /*** Set the label ***/
    public void setLabel( String newLabel )
    {
        // Locate text entity
        TextElement text =  (TextElement)(findChild( "text" ));
        if ( text != null )
        {
            // Remove visibility of text
            text.visible = false;

            // Update text
            text.setText( newLabel );

            // Make sure text is within bounds
            Entity bg = findChild( "button_bg" );
            // -1 marks that no base scale is recorded yet. The first label records the text's
            // starting scale, and every later label starts again from it, so shrinking never
            // builds up across labels.
            if ( baseTextScale == -1 )
                baseTextScale = text.scale.getScaleX();
            text.scale.setScale( baseTextScale, baseTextScale );
            // Shrinks the text in steps of 0.01 until it fits within 90% of the background width.
            // For example, a 200-wide background allows text up to 180 wide. Unlike applyColor,
            // this relies on button_bg existing.
            while ( text.getWidth() > ( bg.getWidth()*0.9f ) )
                text.scale.scaleBy( -0.01f, -0.01f );
        }
    }

    /***** Overridden Methods */

    /*** Overridden event checker ***/
    @Override
    public void onEvent( Event event )
    {
        // If entity is firing, do some extra handling
        if ( event.source == this )
        {
            // Check for rolling
            if ( event.message.equals( "rollover" ) )
            {
                if ( Core.platform != Platform.ANDROID )
                {
                    // Set over color
                    findChild( "button_over" ).tint.
                    tweenTo( 1, 1, 1, 0.35f );

                    // If applicable, play the current state's appropriate
                    // rollover sound
                    if ( ( currentState.rolloverSound != null ) && !locked &&
                         !updating && !pressing )
                    {
                        Sound rSound =
                          Sound.create( "sfx_rollover",
                                        Assets.soundPath( currentState.rolloverSound ) );
                           // Rollover sounds play at half volume. Press sounds are created without
                           // a volume change.
                           rSound.volume = 0.5f;
                           Sound.play( rSound );
                    }
                }

                // If already locked, stop event
                if ( locked )
                    event.stop();

                // Fire event
                Event.dispatch( event );
            }

            // Check for rollout
            else if ( event.message.equals( "rollout" ) )
            {
                // Set back to normal
                if ( Core.platform != Platform.ANDROID )
                    findChild( "button_over" ).tint.
                    tweenTo( 1, 1, 1, 0 );

                // If already locked, stop event
                if ( locked )
                    event.stop();

                // Fire event
                Event.dispatch( event );
            }

            // Capture presses
            else if ( event.message.equals( "press" ) && !event.isThrown() )
            {
                // If another button is already handling a press, ignore
                if ( activeButton != null )
                {
                    // activeButton is shared by every StateButton, so only one button can be
                    // mid-press at a time. Any other press is swallowed until that one clears.
                    event.stop();
                    return;
                }

                // If already pressing, ignore
                if ( !pressing )
                {
                    // Animate
                    if ( !locked )
                    {
                        // Default style: squash the button, bounce it
                        // down and return to not pushed state
                        if ( animationStyle == 0 )
                        {
                            // Animate scale
                            scale.tweenTo( 0.5f, 1, 0, Easing.CONSTANT );
                            // The zero-duration tween snaps the scale, and the 0.6 elastic tween
                            // brings it back to 1,1. When that second tween ends it raises
                            // reached_target_scale, which finishes a returnOnRelease press.
                            scale.tweenTo( 1, 1, 0.6f, Easing.ELASTICOUT );

                            // For vertical animation, move down then back
                            offset.moveTo( 0, getHeight()/3, 0, 0, Easing.CONSTANT );
                            // Drops the button by a third of its height instantly, then springs
                            // back over 0.6. For example, a 60-high button drops 20.
                            offset.moveTo( 0, 0, 0, 0.6f, Easing.ELASTICOUT );
                        }

                        // Text piston type button
                        else if ( animationStyle == 1 )
                        {
                            // Set text visible
                            findChild( "text" ).visible = true;
                            // Tweening scale to 1,1 over 0.6 still ends in reached_target_scale,
                            // so this style finishes its press on the same schedule as style 0.
                            scale.tweenTo( 1, 1, 0.6f, Easing.CONSTANT );
                            // Shifts the text right by a tenth of the button width, for example 20
                            // for a 200-wide button, then springs it back.
                            findChild( "text" ).offset.moveTo( getWidth()/10, 0, 0, 0, Easing.CONSTANT );
                            findChild( "text" ).offset.moveTo( 0, 0, 0, 0.6f, Easing.ELASTICOUT );
                        }

                        // For the up arrow, animation, move arrow up and away
                        else if ( animationStyle == 2 )
                        {
                            scale.tweenTo( 1, 1, 0.6f, Easing.CONSTANT );
                            Entity arrow = findChild( "arrow" );
                            // Moves the arrow up by its own height, then springs it back over 0.6.
                            // Style 3 below is the same with the direction reversed.
                            arrow.offset.moveTo( 0, -arrow.getHeight(), 0, 0, Easing.CONSTANT );
                            arrow.offset.moveTo( 0, 0, 0, 0.6f, Easing.ELASTICOUT );
                        }

                        // For the down arrow, animation, move arrow down and away
                        else if ( animationStyle == 3 )
                        {
                            scale.tweenTo( 1, 1, 0.6f, Easing.CONSTANT );
                            Entity arrow = findChild( "arrow" );
                            arrow.offset.moveTo( 0, arrow.getHeight(), 0, 0, Easing.CONSTANT );
                            arrow.offset.moveTo( 0, 0, 0, 0.6f, Easing.ELASTICOUT );
                        }

                        // Set pressed state
                        pressing = true;
                        // Only an unlocked press claims activeButton and sets pressing. A locked
                        // press fires straight away below.
                        activeButton = this;
                    }

                    // If a press sound exists, play it now
                    if ( ( currentState.pressSound != null ) && !locked &&
                         !updating )
                    {
                        Sound.play( Sound.create
                                    ( "sfx_press",
                                      Assets.soundPath( currentState.pressSound ) ) );
                    }

                    // If button isn't to wait for its animation, or is locked,
                    // immediately perform action
                    if ( !returnOnRelease || locked )
                    {
                        // Unset press state
                        pressing = false;
                        // The press flags are cleared before firePress so the "press" event is
                        // dispatched with this button no longer active.
                        activeButton = null;

                        // Perform action
                        firePress();
                    }
                }
                // Press events from this button are always stopped here, so the parent onEvent
                // never handles them.
                event.stop();
            }

            // Capture tween end
            else if ( event.message.equals( "reached_target_scale" ) )
            {
                // If animation just ended, clear press status, and
                // make text not visible
                if ( pressing )
                {
                    // pressing is set only by an unlocked press, so this is the end of that
                    // press's animation and not some other scale tween.
                    pressing = false;
                    Entity text;
                    if ( ( text = findChild( "text" ) ) != null )
                        text.visible = false;

                    // Perform action
                    if ( returnOnRelease )
                    {
                        // Unset press state
                        activeButton = null;

                        // Perform action
                        firePress();
                    }

                    // Stop event
                    event.stop();
                }
            }

            else if ( event.message.equals( "reached_target_location" ) )
            {
                // If movement just ended while active, clear active status
                if ( ( activeButton == this ) && position.isIdle() )
                    activeButton = null;
            }
        }

        // Call super
        if ( !event.isStopped() )
            super.onEvent( event );
    }

    /*** Fire a button press ***/
    private void firePress()
    {
        // Toggle if need be
        if ( toggleable )
        {
            // Flips toggled, then selects the matching state. selectState sets toggled to the same
            // value again, so the flag and the shown state stay in step.
            toggled = !toggled;
            if ( toggled )
                selectState( "on" );
            else
                selectState( "off" );
        }

        // If buttons to update, go ahead and handle that
        if ( linkedButtons.size() > 0 )
        {
            // Manually traverse list of linked buttons and
            // unpress them
            Iterator it = linkedButtons.iterator();
            while ( it.hasNext() )
            {
                StateButton nextButton = (StateButton)(it.next());
                // Linked buttons are only recoloured to the inactive colour. Their states and
                // toggled flags are left unchanged.
                nextButton.applyColor
                  ((Color)(Palette.navyShadow.copy()));
            }

            // Activate this button
            applyColor( (Color)(Palette.blueAccent.copy()) );
        }

        // Fire event
        Event.dispatch( new Event( this, EventType.GUI, "press" ) );
    }

    // Clear active status
    final public void clearActive()
    {
        // Clear active
        if ( activeButton == this )
            activeButton = null;
    }

    /*** Static load method ***/
    static public StateButton load( String assetName )
    {
        // Call other load
        return StateButton.loadInto( assetName, null );
    }

    /*** Static load method ***/
    static public StateButton loadInto( String assetName,
                                      StateButton bOut )
    {
        // Acquire asset data
        DataReader data = new DataReader( assetName );
        // A type mismatch posts an error event but parsing still goes on.
        if ( !data.getType().equals( "<SRButton>" ) )
        {
            // Throw error if cast is fail
            ErrorReport msg = ErrorReport.fromKey
              ( "data_cast_fail" );
            msg.addDetail( data.getType() + " =/= <SRButton>" );
            Event.post( null, EventType.ERROR, "data_cast_fail", msg );
        }

        // Create new object if need be
        if ( bOut == null )
            bOut = new StateButton( "button" );

        // Parse out data
        while ( data.hasNext() )
        {
            // Grab key
            String key = data.next();
            // Keys are read in file order, so a later "base" entry can overwrite values set by
            // earlier keys.
            if ( key.equals( "is_toggleable" ) )
                bOut.toggleable = data.nextBoolean();

            // Toggle state
            else if ( key.equals( "toggle_state" ) )
                bOut.toggled = data.nextBoolean();

            // Load base button data
            else if ( key.equals( "base" ) )
            {
                // Load data
                Entity.deserializeInto( data.next(), bOut );
            }

            else if ( key.equals( "deserialize_action" ) )
                bOut.deserializeAction( "<SRButton>", data.next() );
        }

        return bOut;
    }

    /*** Copy method ***/
    @Override
    public Copyable copy()
    {
        return copyInto( new StateButton( name ) );
    }

    /*** Copy into method ***/
    @Override
    public Copyable copyInto( Copyable template )
    {
        // Create default object if need be
        if ( template == null )
            template = new StateButton( new String( name ) );
        // Only the Entity part is copied. States, flags and links come from the fresh constructor.
        StateButton cTemp = (StateButton)template;
        super.copyInto( cTemp );
        return cTemp;
    }

    /*** Static creation method ***/
    static private Entity createFrom( String assetName )
    {
        return StateButton.loadInto( assetName, null );
    }
}
