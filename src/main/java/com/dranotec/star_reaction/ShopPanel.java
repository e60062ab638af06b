/*
 * Builds the shop panel for one PurchaseData from the award_panel layout. init fits the name and
 * description and shows a red requirement line when the item needs a product the host does not
 * own. It also adds a purchase button with three states. A GAME event named purchased_ plus the
 * SKU marks the item owned, rebuilds its entry in the select window when one is found, and
 * dispatches show_shop_panel.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.TextElement;
import com.dranotec.core.host.Host;

public final class ShopPanel extends Entity {
	private PurchaseData award;
	private StateButton purchaseBtn;

	public ShopPanel(PurchaseData pData) {
		super("award_panel");

		award = pData;

		loadLayout(Assets.get("dat/award_panel"));
	}

	@Override
	public final void init() {
		if (initialized) {
			return;
		}

		super.init();

		System.err.println("INITIALIZING NEW SHOPPANEL: " + award.isOwned());

		TextElement text = (TextElement)
				findChild("award_name_text");
		text.setText(award.getTitle());
		// Shrinks in 0.01 steps until the name is no wider than 954; the description is held to
		// 960.
		while (text.getWidth() > 945 + 9) {
			text.scale.add(-0.01f, -0.01f);
		}

		text = (TextElement) findChild("description_text");
		text.setText(award.getDescription());
		text.lineSpacing += 12;
		while (text.getWidth() > 945 + 15) {
			text.scale.add(-0.01f, -0.01f);
		}
		text.location.offset(0, -150);

		boolean canPurchase = true;

		// The requirement line is only for unowned items with a non-empty required SKU; it stays
		// visible, and purchase is blocked, only while the host's owned products lack that SKU.
		if (!award.getRequireSku().equals("")
				&& !award.isOwned()) {
			text = (TextElement) (findChild("progress_text"));
			text.setText(award.getRequireText());
			text.location.offset(0, -50);
			text.tint.set(0.8f, 0.1f, 0.1f, 1.0f);
			if (!com.dranotec.core.Core.host.getOwnedProducts()
					.contains(award.getRequireSku())) {
				canPurchase = false;
			}
			else {
				text.hidden = true;
			}
		}
		else {
			findChild("progress_text").hidden = true;
		}

		// The button gets default, disabled and purchased states. disabled is chosen when the
		// requirement blocks purchase, and purchased when the item is owned, which is applied
		// later and so wins.
		purchaseBtn = new StateButton("purchase_btn");
		purchaseBtn.loadLayout(Assets.get("dat/button_big"));
		ButtonStyle style;
		style = new ButtonStyle("default",
				(Color) Palette.tealAccent
						.copy(), "Get it!", "snd/sfx/on",
				"snd/sfx/off");
		purchaseBtn.addState(style);
		style = new ButtonStyle("disabled",
				(Color) Palette.charcoal
						.copy(), "Get it!", "snd/sfx/on",
				"snd/sfx/off");
		purchaseBtn.addState(style);
		style = new ButtonStyle("purchased",
				(Color) Palette.charcoal.copy(),
				"Purchased", "snd/sfx/on", "snd/sfx/off");
		purchaseBtn.addState(style);
		purchaseBtn.location.set(0, 350, 1.0f);
		addChild(purchaseBtn);
		if (!canPurchase) {
			purchaseBtn.selectState("disabled");
		}

		Entity check;
		(check = findChild("check")).location.offset(0, -65);
		check.scale.set(0.8f, 0.8f);
		// Owned items get the check sprite, sparkles and a shine, and the button's CButton
		// component is disabled.
		if (award.isOwned()) {
			check.sprite.clear();
			check.sprite.addDefaultSprite(Assets.get("gfx/ui/check"));
			check.attach(new SparkleEmitter(6.0f, 0.5f,
					0.0f));
			ShineEffect effect;
			(effect = new ShineEffect("check"))
					.location.set(0, 0, 1.0f);
			check.addChild(effect);
			purchaseBtn.selectState("purchased");
			((Flare) purchaseBtn.getComponent("CButton"))
					.disable();
		}

		// The GAME registration is what lets the purchase confirmation reach onEvent.
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);
		Event.register(this, EventType.GAME);
	}

	@Override
	public final void onEvent(Event e) {
		if (e.type == EventType.GUI
				&& e.source == purchaseBtn
				&& e.message.equals("press")) {
			String sku = award.getSku();
			// Purchase request arguments are built but not sent.
			Host host = Core.host;
			Object[] args = new Object[] {
					"mode_android_1",
					sku,
					sku.substring(
							sku.lastIndexOf(".") + 1),
					Boolean.valueOf(false)};
			e.stop();
		}
		// The entry in select_window is removed and re-added, wrapping the now-owned data, and
		// then selected by SKU before the panel is asked to show again.
		if (e.type == EventType.GAME
				&& e.message.equals("purchased_"
						+ award.getSku())) {
			award.setOwned(true);
			SelectWindow window;
			if ((window = (SelectWindow)
					(com.dranotec.core.Core.currentEntities
							.find("screen_contents")
							.findChild("select_window")))
					!= null) {
				window.removeTemporary();
				window.removeLevelFor(award);
				Entity2 entity;
				(entity = Entity2.create("obj"))
						.set("p_data", (Object) award);
				window.addLevel(entity);
				window.selectLevel(
						award.getSku(), true);
			}
			Event.dispatch(new Event(this,
					EventType.GUI,
					"show_shop_panel", award));
			e.stop();
		}
	}
}
