/*
 * Builds the level list for the current game mode, shows a detail panel for whatever the player
 * picks, and handles list actions such as creating or deleting sets and levels. update() assembles
 * the screen: menu music, the header, the back button, and then the content. That content is the
 * sets of GameState.mode, or the unsaved achievements in Awards mode, with locks and masked labels
 * taken from purchase limits. onEnter() and act() make the first selection. onEvent() swaps a
 * single detailPanel in and out of Core.currentEntities and writes the chosen set or level into
 * GameState for the panels and later scenes to read.
 */
package com.dranotec.star_reaction;

import java.util.ArrayList;
import java.util.Iterator;
import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Platform;
import com.dranotec.core.Scene;
import com.dranotec.core.Sound;

public final class LevelSelectScene extends Scene
{
    /**
     * The one detail panel on screen. Each show handler removes it before creating its
     * replacement, and deleting a level set clears it to null.
     */
    private Entity detailPanel;
    /**
     * Found on the screen only after its levels are filled in. onEnter() and the event handlers
     * use it to select, insert and remove entries, so they rely on update() having reached that
     * point.
     */
    private SelectWindow selectWindow;
    /** Set while the entry selection was made during the scene's transition (see act). */
    private boolean entrySelectionPending;

    public LevelSelectScene()
    {
        super("SceneLevelSelect");

        detailPanel = null;
        selectWindow = null;

        loaded = false;
    }

    @Override
    public final void update()
    {
        // Returns before touching music, assets or entities once the scene is disposed.
        if (disposed)
        {
            return;
        }

        if (Sound.isPlaying("gameplay_bgm"))
        {
            Sound.stop("gameplay_bgm");
        }

        // Menu music starts only when it is not already playing, so it carries on without a break
        // from the mode select scene.
        if (!Sound.isPlaying("menu_bgm"))
        {
            Sound.play(Sound.register("menu_bgm", Assets.load("snd/music/menu")));
        }

        Assets.load("dat/level_panel");
        Assets.load("dat/level_set_panel");

        // The edit-mode panel data loads only when instructionsShown is set. The same flag adds
        // the create buttons and picks the editing panel variants further down.
        if (GameState.instructionsShown)
        {
            Assets.load("dat/level_panel_editmode");
            Assets.load("dat/level_set_panel_editmode");
            Assets.load("dat/edit_level_set_panel");
        }

        Entity screen = Entity.create("screen_contents");

        screen.load(Assets.load("dat/custom_screen"));
        Core.currentEntities.add(screen);
        Core.currentEntities.applyChanges();

        // The name labels the header and stays empty for any mode the switch does not list.
        String modeName = "";

        switch (GameState.mode)
        {
            case CLASSIC:
                modeName = "classic";
                break;
            case DELUXE:
                modeName = "deluxe";
                break;
            case ENDLESS:
                modeName = "endless";
                break;
            case CUSTOM:
                modeName = "custom";

                if (!SaveMigration.allowSkip) { return; }

                break;
            case AWARDS:
                modeName = "awards";
                break;
        }

        // The header takes the position of the custom_levels placeholder from the screen data at
        // depth 10, and the placeholder is then removed.
        Entity customLevels = screen.find("custom_levels");
        HeaderBar header = new HeaderBar(modeName);
        header.layout.setPosition
        (
            customLevels.layout.getX(),
            customLevels.layout.getY(),
            10.0f
        );
        screen.addChild(header);
        screen.removeChild(customLevels);

        // style/position the back button
        StateButton backBtn = (StateButton)screen.find("back_btn");
        // The back button's style carries its own sound names. The escape key path in onEvent()
        // plays jingle_down itself.
        backBtn.addState(new ButtonStyle(
            "default",
            (Color)Palette.purpleAccent.copy(),
            "<<",
            "snd/sfx/on",
            "snd/sfx/jingle_down"));
        backBtn.layout.setPosition
        (
            backBtn.layout.getX(),
            backBtn.layout.getY(),
            16.0f
        );

        SelectWindow sw = new SelectWindow("select_window");
        screen.addChild(sw);

        // Filled with the level sets, or in Awards mode replaced by the unsaved achievements. Its
        // size also places the masked buttons below.
        ArrayList data = new ArrayList();
        boolean unlockEarly = false;
        boolean unlockLate = false;

        // assume only free levels are avaliable
        boolean limitEarly = true;
        boolean limitLate = true;

        // but lift those assumptions in Awards hub or custom levels
        if ((GameState.mode == GameMode.CUSTOM) || (GameState.mode == GameMode.AWARDS))
        {
            limitEarly = false;
            limitLate  = false;
        }

        // apply the purchase-based limits
        if (GameState.mode != GameMode.AWARDS)
        {
            ArrayList levelSets = GameState.loadLevelSets(GameState.mode);

            // On Android, Classic always opens its early sets and opens the late ones only with
            // the matching owned product. Deluxe checks one owned product for each range. Endless
            // keeps both limits from the assumption above, and Custom keeps neither. On other
            // platforms both limits are lifted.
            if (Core.platform == Platform.ANDROID)
            {
                if (GameState.mode == GameMode.CLASSIC)
                {
                    limitEarly = false;
                    limitLate  = !Core.host.getOwnedProducts().contains("com.dranotec.star_reaction.classic3060");
                }
                else if (GameState.mode == GameMode.DELUXE)
                {
                    limitEarly = !Core.host.getOwnedProducts().contains("com.dranotec.star_reaction.deluxe0130");
                    limitLate  = !Core.host.getOwnedProducts().contains("com.dranotec.star_reaction.deluxe3060");
                }
            }
            else
            {
                limitEarly = false;
                limitLate  = false;
            }

            // This runs after the platform check, so for Classic and Deluxe the free version wins:
            // Classic is limited on late sets only, and Deluxe on both ranges.
            if (SaveMigration.isFreeVersion)
            {
                if (GameState.mode == GameMode.CLASSIC)
                {
                    limitEarly = false;
                    limitLate  = true;
                }
                else if (GameState.mode == GameMode.DELUXE)
                {
                    limitEarly = true;
                    limitLate  = true;
                }
            }

            // Custom sets keep their stored locks. The other modes rebuild the locks from
            // completion each time the scene is built.
            if (GameState.mode != GameMode.CUSTOM)
            {
                // Needs at least one set, since the first is then unlocked by index 0.
                Iterator iter = levelSets.iterator();

                // lock everything...
                while (iter.hasNext())
                {
                    LevelSet set = (LevelSet)iter.next();
                    set.locked = true;
                }

                // ...except the first
                ((LevelSet)levelSets.get(0)).locked = false;

                // and any set whose predecessor is complete, within the purchase limits
                for (int i = 1; i < levelSets.size(); ++i)
                {
                    LevelSet set = (LevelSet)levelSets.get(i);

                    // The early limit spares tutorial sets, so a tutorial set can unlock even
                    // while limitEarly is set.
                    unlockEarly =
                        (!limitEarly) ||
                        (set.category == Category.TUTORIAL);

                    // Late means one of the last ten sets. With 60 sets, i = 49 leaves 11 and may
                    // unlock, while i = 50 leaves 10 and unlocks only when limitLate is false.
                    unlockLate =
                        (!limitLate) ||
                        ((levelSets.size() - i) >= 11);

                    // A set opens only when both its ranges are allowed and the set before it is
                    // complete, so progress unlocks strictly in list order.
                    if (
                        unlockEarly &&
                        unlockLate &&
                        ((LevelSet)levelSets.get(i-1)).isComplete())
                    {
                        set.locked = false;
                        // Statuses are refreshed only for sets this loop unlocks.
                        set.updateStatuses();
                    }
                }
            }

            // The list is also stored under level_data in the scene, then copied one element at a
            // time into data for the select window.
            put("level_data", levelSets);

            for (int i = 0; i < levelSets.size(); ++i)
            {
                data.add((Entity2)levelSets.get(i));
            }
        }
        else
        {
            data = Achievements.getUnsavedAchievements();
        }

        selectWindow = (SelectWindow)screen.find("select_window");
        selectWindow.addStandardCategories();
        selectWindow.addLevels(data);
        selectWindow.refresh();

        // Masking counts positions from the end of data. limitEarly masks the 11th to 20th from
        // last, and limitLate masks the last ten. With 60 entries that is indices 40 to 49 and 50
        // to 59. It runs after refresh(), so the buttons already exist.
        if (limitEarly)
        {
            for (int i = 11; i <= 20; ++i)
            {
                selectWindow.getLevelButton(data.size() - i).maskText();
            }
        }

        if (limitLate)
        {
            for (int i = 1; i < 11; ++i)
            {
                selectWindow.getLevelButton(data.size() - i).maskText();
            }
        }

        // In edit mode, one create placeholder is inserted for each category from TUTORIAL to
        // INSANE. Each goes in at position 0 with order -9999 and the special property
        // new_level_set_btn, and each insert pushes the earlier ones down.
        if (GameState.instructionsShown)
        {
            for (int i = Category.TUTORIAL.ordinal(); i <= Category.INSANE.ordinal(); ++i)
            {
                LevelSet newLevelSet = new LevelSet("Create new level set");
                newLevelSet.setOrder(-9999.0f);
                newLevelSet.setProperty("special", "new_level_set_btn");
                newLevelSet.category = Category.values()[i];

                selectWindow.insertLevel(0, newLevelSet);
            }
        }

        // The base update runs last, after every entity has been added.
        super.update();
    }

    @Override
    public final void onEnter()
    {
        // Awards mode gets no automatic first selection.
        if (GameState.mode != GameMode.AWARDS)
        {
            selectWindow.selectNextAvailable();
        }
        // A scene in transition gets no events, so the panel the selection asks for would be
        // lost; act() selects again once the transition is over.
        entrySelectionPending = inTransition;
    }

    /**
     * Makes the entry selection again on the first frame after the transition.
     */
    @Override
    public void act(float delta)
    {
        super.act(delta);
        if (entrySelectionPending && !inTransition)
        {
            // The flag is cleared before onEnter() runs again. With the transition over, that call
            // leaves it false, so the repeat happens once.
            entrySelectionPending = false;
            onEnter();
        }
    }

    @Override
    public final void onExit()
    {
        // noop
    }

    private static void exitToModeSelect()
    {
        // Clears any pending level before fading to a new mode select scene.
        GameState.nextLevel = null;
        GameState.fadeInto(new ModeSelectScene());
    }

    @Override
    public final void onEvent(Event event)
    {
        // Escape acts on key release and, unlike the back button path, plays jingle_down here.
        if ((event.type == EventType.KEYBOARD)
            && event.message.equals("escape_up"))
        {
            Sound.play(Sound.register("jingle_down", Assets.load("snd/sfx/jingle_down")));
            exitToModeSelect();
            event.stop();
        }

        if (event.type == EventType.GUI)
        {
            if (event.source.name.equals("back_btn")
                && event.message.equals("press"))
            {
                exitToModeSelect();
                event.stop();
            }

            // show level detail screen
            if (event.message.equals("show_level_set_panel"))
            {
                // Every show handler applies the removal before adding the new panel, so only one
                // detail panel is added at a time.
                Core.currentEntities.remove(detailPanel);
                Core.currentEntities.applyChanges();
                // The payload is {LevelSet, Boolean}, where the Boolean says whether to show the
                // unlock button. The level set editor sends the bare LevelSet (never masked).
                if (event.data instanceof LevelSet) { event.data = new Object[] { event.data, Boolean.FALSE }; }
                Object[] data = (Object[])event.data;
                GameState.levelSet = (LevelSet)data[0];
                boolean showUnlockButton = ((Boolean)data[1]).booleanValue();
                detailPanel = new LevelSetPanel(GameState.instructionsShown, showUnlockButton);
                Core.currentEntities.add(detailPanel);

                // Panels are shifted by a quarter of the main layer's width and 50 on the y axis,
                // plus 13 more outside edit mode. The award panel uses 85 instead.
                detailPanel.layout.translate(Core.mainLayer.getWidth()/4.0f, 50.0f);

                if (!GameState.instructionsShown)
                {
                    detailPanel.layout.translate(0.0f, 13.0f);
                }

                event.stop();
            }

            else if (event.message.equals("show_level_panel"))
            {
                Core.currentEntities.remove(detailPanel);
                Core.currentEntities.applyChanges();
                // The level picked in the list becomes GameState.currentLevel before the
                // LevelPanel is built.
                GameState.currentLevel = (Level)event.data;
                detailPanel = new LevelPanel(GameState.instructionsShown);
                Core.currentEntities.add(detailPanel);

                detailPanel.layout.translate(Core.mainLayer.getWidth()/4.0f, 50.0f);

                if (!GameState.instructionsShown)
                {
                    detailPanel.layout.translate(0.0f, 13.0f);
                }

                event.stop();
            }

            else if (event.message.equals("show_edit_level_set_panel"))
            {
                Core.currentEntities.remove(detailPanel);
                Core.currentEntities.applyChanges();
                detailPanel = new EditLevelSetPanel();
                Core.currentEntities.add(detailPanel);

                detailPanel.layout.translate(Core.mainLayer.getWidth()/4.0f, 50.0f);

                event.stop();
            }

            else if (event.message.equals("show_award_panel"))
            {
                Core.currentEntities.remove(detailPanel);
                Core.currentEntities.applyChanges();
                detailPanel = new AwardPanel((Cooldown)event.data);
                Core.currentEntities.add(detailPanel);

                detailPanel.layout.translate(Core.mainLayer.getWidth()/4.0f, 85.0f);

                event.stop();
            }

            else if (event.message.equals("make_new_level_set"))
            {
                // Takes the first name canSelect() rejects. If New Level Set is taken, the next
                // tries are New Level Set (1), then (2), and so on.
                String name = "New Level Set";
                int suffix = 1;

                while (selectWindow.canSelect(name))
                {
                    name = "New Level Set (" + suffix + ")";
                    ++suffix;
                }

                LevelSet newLevelSet = new LevelSet(name);
                LevelButton sender = (LevelButton)event.source;
                newLevelSet.category = sender.getDifficulty();
                // Starting at -1 gives order 0 to the first set in a category. Otherwise the order
                // is one past the highest sort value among buttons of the same difficulty,
                // truncated to int: values 2 and 5.5 give 6.
                int highestSortValue = -1;

                // find the highest sort value in this category
                Iterator iter = selectWindow.levels.iterator();
                while (iter.hasNext())
                {
                    LevelButton other;
                    if ( ((other = (LevelButton)(iter.next())).getDifficulty() == newLevelSet.category)
                         && (other.getSortValue() > highestSortValue))
                    {
                        highestSortValue = ((int)other.getSortValue());
                    }
                }

                newLevelSet.setOrder(highestSortValue+1);

                // Inserted at position 1, then selected by name and saved as the current set
                // before the editor panel is requested.
                selectWindow.insertLevel(1, newLevelSet);
                selectWindow.selectLevel(name, true);

                GameState.levelSet = newLevelSet;
                GameState.saveCurrentLevelSet();

                // load editor
                Event.dispatch(new Event(event.source, EventType.GUI, "show_edit_level_set_panel"));

                // consume the event
                event.stop();
            }

            else if (event.message.equals("make_new_level"))
            {
                String name = "New Level";
                int suffix = 1;

                // Names are checked as set name, a bar, then level name, so one level name can
                // exist in different sets.
                while (selectWindow.canSelect(GameState.levelSet.name + "|" + name))
                {
                    name = "New Level (" + suffix + ")";
                    ++suffix;
                }

                Level newLevel = new Level(name);
                // The new level is added to the set and made both the current and the next level
                // before the editor scene fades in.
                GameState.levelSet.addLevel(newLevel);

                GameState.currentLevel = newLevel;
                GameState.nextLevel = newLevel;
                GameState.fadeInto(new LevelEditScene());
                event.stop();
            }

            else if (event.message.equals("delete_level_set"))
            {
                // Temporary entries are removed from the window before the deleted set's own
                // entry.
                selectWindow.removeTemporary();
                selectWindow.removeLevelFor((LevelSet)event.data);
                // The deleted set's panel goes too: its buttons would act on the cleared set.
                Core.currentEntities.remove(detailPanel);
                detailPanel = null;
                // The deletions call setQueued() instead of stop().
                event.setQueued();
            }

            else if (event.message.equals("delete_level"))
            {
                selectWindow.removeLevelFor((Level)event.data);
                event.setQueued();
            }
        }

        // Only events that no handler stopped reach the base scene.
        if (!event.isStopped())
        {
            super.onEvent(event);
        }
    }
}
