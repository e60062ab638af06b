/*
 * Builds a header entity from three child sprites whose images are chosen by the which string: a
 * background, a logo and an overlay. The shop header also shrinks and shifts its logo.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Entity;

public final class HeaderBar extends Entity {

    public HeaderBar(String which) {
        super("header");

        Entity bg = Entity.create("bg");
        bg.sprite.setImage(Assets.load("gfx/ui/header_" + which + "/bgx2"));
        addChild(bg);

        Entity logo = Entity.create("logo");
        logo.sprite.setImage(Assets.load("gfx/ui/" + which + "_new_header"));
        // Only the shop logo is scaled to 0.85 and moved by -10 on both axes.
        if (which.equals("shop")) {
            logo.scale.set(0.85f, 0.85f);
            logo.position.translate(-10.0f, -10.0f);
        }
        addChild(logo);

        Entity overlay = Entity.create("overlay");
        if (which.equals("awards")) {
            overlay.sprite.setImage(Assets.load("gfx/ui/award_select_overlay"));
        } else if (which.equals("shop")) {
            overlay.sprite.setImage(Assets.load("gfx/ui/item_select_overlay"));
        } else {
            // Any which other than awards or shop falls back to the level select overlay.
            overlay.sprite.setImage(Assets.load("gfx/ui/level_select_overlay"));
        }
        // align the overlay with the top-left corner of the background
        overlay.position.set(-bg.sprite.getWidth()/2 + overlay.sprite.getWidth()/2, bg.sprite.getHeight()/2 + overlay.sprite.getHeight()/2);
        addChild(overlay);
    }
}
