package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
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
