/*
 * Starts the desktop build. It records the platform and command-line arguments in Core, then
 * configures a fixed-size LWJGL window with antialiasing, a stencil buffer, vsync and icons.
 * Finally it hands control to StarReactionListener.
 */
package com.dranotec.star_reaction;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.dranotec.core.Core;
import com.dranotec.core.Platform;

/**
 * Build an LWJGL app for the desktop.
 *
 */
public class Main
{
    /*************
     * Main Entry 
     *************
     */
    public static void main( String[] args )
    {
        // Record platform and command-line arguments.
        Core.platform = Platform.DESKTOP;
        // Core.args is rebuilt from scratch, so it holds exactly these arguments in the order
        // given.
        Core.args     = new java.util.ArrayList<String>();
        for( String arg : args ) Core.args.add( arg );
        System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "Star Reaction" );
        // Both properties are set before the LwjglApplication is constructed, so they are in place
        // when the display is created.
        System.setProperty( "org.lwjgl.opengl.Display.enableHighDPI", "true" );
        LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
        cfg.title   = "Star Reaction";
        // Eight multisample samples smooth edges, and an 8-bit stencil buffer is requested.
        cfg.samples = 8;
        cfg.stencil = 8;
        cfg.resizable = false;
        cfg.vSyncEnabled = true;
        // The xx placeholder is swapped for each size. For example, 128 gives
        // gfx/ui/sr_icon128.png, read from internal assets.
        String resource = "gfx/ui/sr_iconxx.png";
        cfg.addIcon( resource.replace( "xx", "128" ), com.badlogic.gdx.Files.FileType.Internal );
        cfg.addIcon( resource.replace( "xx", "32" ), com.badlogic.gdx.Files.FileType.Internal );
        cfg.addIcon( resource.replace( "xx", "16" ), com.badlogic.gdx.Files.FileType.Internal );
        
        // Initial window size.
        cfg.width = 960;
        cfg.height = 540;
        
        // Establish application listener and start the game.
        new LwjglApplication( new StarReactionListener(), cfg );
    }

}

//**********
// End Class
//**********
