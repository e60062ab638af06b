/*
 * Shows the three volume sliders of the settings dialog and applies each slider change at once.
 * The layout asset builds the sliders when the screen is constructed. onActivate finds them by
 * name, loads their values from the text settings in Core.settings and shifts every child. onEvent
 * pushes each change to Sound and writes it back as text, and nothing here writes the settings to
 * storage.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Copyable;
import com.dranotec.core.Core;
import com.dranotec.core.DataReader;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Sound;

public final class SettingsAudioScreen extends Entity {

	private SliderControl masterSlider;
	private SliderControl musicSlider;
	private SliderControl sfxSlider;

	// Cast a loosely-written data file to a proper SettingsAudioScreen object
	public static SettingsAudioScreen fromData(String data) {
		// The data is read as key lines, each followed by a value line: base fills the inherited
		// entity fields and deserialize_action goes to deserializeAction, while any other line is
		// skipped on its own. A wrong header only posts a data_cast_fail error event; the object
		// is still built and returned.
		SettingsAudioScreen ret = null;
		DataReader reader = new DataReader(data);

		if (reader.readHeader().equals("<SettingsAudio>") == false) {
			ErrorReport err = ErrorReport.fromKey("data_cast_fail");
			err.addDetail(reader.readHeader() + " =/= <SettingsAudio>");
			Event.post(null, EventType.ERROR, "data_cast_fail", err);
		}

		ret = new SettingsAudioScreen("obj");
		while (reader.hasNext() == true) {
			String line = reader.next();
			if (line.equals("base") == true) {
				Entity.deserializeInto(reader.next(), ret);
			} else if (line.equals("deserialize_action") == true) {
				ret.deserializeAction("<SettingsAudio>", reader.next());
			}
		}

		return ret;
	}

	// Parse SettingsAudioScreen data into a new object; the passed object is not used
	private static SettingsAudioScreen parseInto(String data, SettingsAudioScreen dst) {
		DataReader reader = new DataReader(data);
		if (reader.readHeader().equals("<SettingsAudio>") == false) {
			ErrorReport err = ErrorReport.fromKey("data_cast_fail");
			err.addDetail(reader.readHeader() + " =/= <SettingsAudio>");
			Event.post(null, EventType.ERROR, "data_cast_fail", err);
		}
		SettingsAudioScreen ret = new SettingsAudioScreen("obj");
		while (reader.hasNext() == true) {
			String line = reader.next();
			if (line.equals("base") == true) {
				Entity.deserializeInto(reader.next(), ret);
			} else if (line.equals("deserialize_action") == true) {
				ret.deserializeAction("<SettingsAudio>", reader.next());
			}
		}
		return ret;
	}

	private SettingsAudioScreen(String name) {
		super(name);
		loadLayout(Assets.load("dat/settings_audio"));
	}

	@Override
	public void onActivate() {
		if (disposed == true) {
			return;
		}
		super.onActivate();
		Event.register(this, EventType.GUI);

		masterSlider = (SliderControl) find("master_slider");
		musicSlider  = (SliderControl) find("music_slider");
		sfxSlider    = (SliderControl) find("sfx_slider");

		// The settings hold volumes as text, so each is parsed back to a float; the three slider
		// names must exist in the layout and the three keys in the settings.
		masterSlider.setValue(Float.parseFloat((String) Core.settings.get("master_volume")));
		musicSlider.setValue(Float.parseFloat((String)  Core.settings.get("music_volume")));
		sfxSlider.setValue(Float.parseFloat((String)    Core.settings.get("sfx_volume")));

		for (Entity child: getChildren()) {
			child.position.offset(0.0f, 150.0f);
		}
	}

	@Override
	public void onEvent(Event event) {
		if (event.source == masterSlider && event.message.equals("change") == true) {
			Sound.setMasterVolume(masterSlider.getValue());
			// The value is stored in its string form, which onActivate parses back the next time
			// the screen opens.
			Core.settings.put("master_volume", "" + masterSlider.getValue());
			event.stop();
		} else if (event.source == musicSlider && event.message.equals("change") == true) {
			Sound.setMusicVolume(musicSlider.getValue());
			Core.settings.put("music_volume", "" + musicSlider.getValue());
			event.stop();
		} else if (event.source == sfxSlider && event.message.equals("change") == true) {
			Sound.setSfxVolume(sfxSlider.getValue());
			Core.settings.put("sfx_volume", "" + sfxSlider.getValue());
			event.stop();
		}

		// A change that was stopped is still handed to the base handler.
		super.onEvent(event);
	}

	@Override
	public Copyable copyInto(Copyable dst) {
		Copyable tdst = null;
		if (dst != null) {
			tdst = dst;
		} else {
			tdst = new SettingsAudioScreen(new String(name));
		}
		// The constructor already built the children from the layout; the copies of this screen's
		// children that super.copyInto appends would double them, so they are dropped.
		int built = ((Entity) tdst).getChildCount();
		super.copyInto(tdst);
		for (Entity extra : ((Entity) tdst).getChildren().subList(built, ((Entity) tdst).getChildCount())) ((Entity) tdst).removeChild(extra);
		return tdst;
	}

	@Override
	public Copyable copy() {
		return copyInto(null);
	}

	private static Entity fromDataAsEntity(String data) {
		return fromData(data);
	}
}
