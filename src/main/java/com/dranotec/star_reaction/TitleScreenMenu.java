package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.DataReader;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

/**
 * The title screen's menu: the Play and Quit buttons laid out in dat/title_screen_menu. TitleScene
 * handles their presses.
 */
public final class TitleScreenMenu extends Entity {
	public TitleScreenMenu(String name) {
		super(name);
		load(Assets.get("dat/title_screen_menu"));
	}

	private TitleScreenMenu() {
		super("tsm");
	}

	/**
	 * Gives the buttons their labels and colours once the layout is loaded.
	 */
	@Override
	public void init() {
		if (initialized) return;
		super.init();
		label("play_btn", "Play", Palette.tealAccent);
		label("quit_btn", "Quit", Palette.purpleAccent);
	}

	private void label(String name, String text, Color color) {
		Entity e = findChild(name);
		if (e instanceof StateButton) {
			StateButton b = (StateButton) e;
			b.addState(new ButtonStyle("default", (Color) color.copy(), text, "snd/sfx/on", "snd/sfx/off"));
			b.selectState("default");
		}
	}

	/**
	 * Builds a menu from <TitleScreenMenu> data, whose "base" holds the entity's own data.
	 */
	public static TitleScreenMenu parseMenu(String data) {
		DataReader reader = new DataReader(data);
		if (!reader.getType().equals("<TitleScreenMenu>")) {
			ErrorReport report = ErrorReport.fromKey("data_cast_fail");
			report.addDetail(reader.getType() + " =/= <TitleScreenMenu>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
		TitleScreenMenu menu = new TitleScreenMenu();
		while (reader.hasNext()) {
			String key = reader.next();
			if (key.equals("base")) {
				Entity.deserializeInto(reader.next(), menu);
			}
		}
		return menu;
	}
}
