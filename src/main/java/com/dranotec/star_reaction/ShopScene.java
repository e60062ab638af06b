/*
 * Builds the shop screen from the custom_screen layout, putting a header in the title slot and
 * styling the back button, and fills a SelectWindow with purchase records read from numbered
 * assets and completed from the host store. update builds the screen and stores selectWindow,
 * which onEnter then uses to pick an entry; act repeats that pick once a scene transition ends.
 * onEvent handles going back by key or button and swaps in one ShopPanel for the item the GUI asks
 * to show.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Core;
import com.dranotec.core.Entity2;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Log;
import com.dranotec.core.Scene;
import com.dranotec.core.Sound;

import java.util.ArrayList;

public final class ShopScene extends Scene {

    /**
     * Holds the one panel on screen; onEvent removes the previous one before adding a new one.
     */
    private Entity shopPanel = null;
    private SelectWindow selectWindow = null;
    /** Set while the entry selection was made during the scene's transition (see act). */
    private boolean entrySelectionPending;

    public ShopScene() {
        super("SceneShop");
        loaded = false;
    }

    @Override
    public final void update() {
        if (disposed) return;

        Entity screen = Entity.create("screen_contents");
        screen.loadLayout(Assets.load("dat/custom_screen"));
        Core.currentEntities.add(screen);
        Core.currentEntities.sort();

        // title
        Entity customLevels = screen.find("custom_levels");
        HeaderBar headerBar = new HeaderBar("shop");
        // The header takes the placeholder's position at depth 10, and the placeholder is then
        // removed from the screen.
        headerBar.location.moveTo(customLevels.location.getX(), customLevels.location.getY(), 10f);
        screen.addChild(headerBar);
        screen.removeChild(customLevels);

        // back button
        StateButton backButton = (StateButton) screen.find("back_btn");
        backButton.addState(new ButtonStyle("default", Palette.purpleAccent.toColor(),
                "<<", "snd/sfx/on", "snd/sfx/jingle_down"));
        backButton.location.moveTo(backButton.location.getX(), backButton.location.getY(), 16f);

        // select window
        screen.addChild(new SelectWindow("select_window"));

        // pdata
        ArrayList list = new ArrayList();
        // Records are read as p0, p1 and so on, and the loop stops at the first empty asset, so a
        // gap in the numbering hides every later record. Each entry's order is its index.
        for(int i = 0; ; i++) {
            Assets pdataAssets = Assets.load("dat/p_data/p" + i);
            if (pdataAssets.isEmpty()) break;

            Entity2 entry = Entity2.create("obj");
            entry.setOrder(i);

            PurchaseData pdata = (PurchaseData) pdataAssets.get(0);
            pdata.getSku();
            // Field 2 always replaces the detail; fields 3 and 4 fill the title and description
            // only where the record left them empty.
            String[] skuFields = Core.host.readFields();
            // process as purchase
            try {
                // detail
                pdata.setDetail(skuFields[2]);
                // title
                if (pdata.getTitle().equals("")) pdata.setTitle(skuFields[3]);
                // description
                if (pdata.getDescription().equals("")) pdata.setDescription(skuFields[4]);
            } catch (Exception e) {
                // Any failure, such as fewer than five fields, is logged and the entry is still
                // added with whatever was set before it.
                Log.log("Malformed purchase data!");
            }
            // Ownership comes from matching the record's SKU against the host's list of owned
            // products.
            pdata.setOwned(Core.host.getOwnedProducts().contains(pdata.getSku()));

            entry.put("p_data", pdata);

            list.add(entry);
        }

        // onEnter dereferences selectWindow, which is assigned only here, so update must run
        // before onEnter.
        selectWindow = (SelectWindow) screen.find("select_window");
        selectWindow.addClassicCategories();
        selectWindow.addLevels(list);
        selectWindow.refresh();

        super.update();
    }

    @Override
    public final void onEnter() {
        // In awards mode no entry is preselected.
        if (GameState.mode != GameMode.AWARDS)
            selectWindow.selectNextAvailable();
        // A scene in transition gets no events, so the panel the selection asks for would be
        // lost; act() selects again once the transition is over.
        entrySelectionPending = inTransition;
    }

    /**
     * Makes the entry selection again on the first frame after the transition.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (entrySelectionPending && !inTransition) {
            entrySelectionPending = false;
            onEnter();
        }
    }

    @Override
    public final void onExit() {
    }

    /**
     * Picks the destination from Core.currentSceneName: the existing gameplay scene is looked up
     * and resumed with updating set, the mode select name gets a new ModeSelectScene, and any
     * other name falls back to level selection.
     */
    private static void goBack() {
        if (Core.currentSceneName.equals("SceneGameplay")) {
            Scene s = Core.findScene(Core.currentSceneName);
            s.updating = true;
            GameState.fadeInto(s);
        } else if (Core.currentSceneName.equals("SceneModeSelect"))
            GameState.fadeInto(new ModeSelectScene());
        else
            GameState.fadeInto(new LevelSelectScene());
    }

    @Override
    public final void onEvent(Event e) {
        if (e.type == EventType.KEYBOARD) {
            if (e.message.equals("escape_up")) {
                Sound.play(Sound.load("jingle_down", Assets.load("snd/sfx/jingle_down")));
                goBack();
                e.stop();
            }
        }
        if (e.type == EventType.GUI) {
            if (e.source.name.equals("back_btn") && e.message.equals("press")) {
                goBack();
                e.stop();
            }
            if (e.message.equals("show_shop_panel")) {
                // The old panel is removed before the new one is added, so repeated requests never
                // stack panels.
                Core.currentEntities.remove(shopPanel);
                Core.currentEntities.sort();
                shopPanel = new ShopPanel((PurchaseData) e.data);
                Core.currentEntities.add(shopPanel);
                // With a 1920-wide layer the panel is shifted 480 on x and 50 on y.
                shopPanel.location.translate(Core.mainLayer.getWidth() / 4f, 50f);
                e.stop();
            }
        }

        // Events stopped above are not passed on to the base scene.
        if (!e.isStopped()) super.onEvent(e);
    }
}
