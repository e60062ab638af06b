/*
 * Builds the settings screen over the menu background. Before doing so, it copies the current
 * settings into Core.defaultSettings so the copy holds them as they were on entry.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.Scene;

public final class SettingsScene extends Scene
{
    /* UI panels */
    private Entity headerPanel;
    private Entity footerPanel;
    private Entity contentPanel;

    public SettingsScene()
    {
        super("SceneSettings");

        loaded = false;
    }

    @Override
    public final void update()
    {
        // back up settings
        Core.defaultSettings = (Entity2)Core.settings.copy();

        // backgrounds
        Core.currentEntities.add(new ThemeBackground("bg", Rainbow.MENU));

        // select panels/styling
        SettingsScreen sm = new SettingsScreen("sm");
        Core.currentEntities.add(sm);

        super.update();
    }

    @Override
    public final void onEnter()
    {
    }

    @Override
    public final void onExit()
    {
    }

    /**
     * Handles no events and passes none on to the base scene.
     */
    @Override
    public final void onEvent(Event event)
    {
    }
}
