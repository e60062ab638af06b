package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;
import com.dranotec.core.TextElement;

/**
 * The level's name, shown on the wipe that leads into a level.
 */
public final class TitleCard extends Entity {
    public TitleCard() {
        super("title_card");
        position.set(0, 0, 10);
        TextElement title = new TextElement("title_text", Assets.load("fnt/xolonium"));
        title.setText(GameState.currentLevel != null ? GameState.currentLevel.name : "Endless");
        title.scale.setScale(0.75f, 0.75f);
        addChild(title);
    }
}
