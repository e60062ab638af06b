/*
 * A settings panel for the display mode and the particle amount, built from the settings_video
 * layout. init links the three window-size buttons and the two particle buttons into groups and
 * shows the values stored in Core.settings; on Android it hides the display rows and moves the
 * particle row. onEvent writes each press into Core.settings as strings and calls Display.apply
 * for display changes. It answers the two display error messages with a DialogOk and, for a failed
 * resolution, by relighting the stored size.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Copyable;
import com.dranotec.core.DataReader;
import com.dranotec.core.Display;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Platform;
import java.util.ArrayList;

/**
 * Panel for picking video settings.
 */
public final class VideoSettingsPanel extends Entity {
	/**
	 * init fills these by child name; onEvent tells presses apart by comparing the event source
	 * with them.
	 */
	private StateButton fullscreenBtn;
	private StateButton sizeSmallBtn;
	private StateButton sizeMediumBtn;
	private StateButton sizeLargeBtn;
	private StateButton particlesLoBtn;
	private StateButton particlesHiBtn;

	private VideoSettingsPanel(String l) {
		super(l);
		loadLayout(Assets.get("dat/settings_video"));
	}

	@Override
	public final void init() {
		// A second pass would apply the platform offsets below twice.
		if (initialized) {
			return;
		}
		super.init();

		// ERROR carries the display_resolution_low and mac_fullscreen_fail messages handled in
		// onEvent.
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.ERROR);

		fullscreenBtn = (StateButton) findChild("fullscreen_btn");
		fullscreenBtn.toggleable = true;
		sizeSmallBtn = (StateButton) findChild("size_small_btn");
		sizeSmallBtn.toggleable = true;
		sizeSmallBtn.setAllLabels("Small");
		// Each size button starts off, so the checks below turn on at most one of them.
		sizeSmallBtn.selectState("off");
		sizeMediumBtn = (StateButton) findChild("size_medium_btn");
		sizeMediumBtn.toggleable = true;
		sizeMediumBtn.setAllLabels("Medium");
		sizeMediumBtn.selectState("off");
		sizeLargeBtn = (StateButton) findChild("size_large_btn");
		sizeLargeBtn.toggleable = true;
		sizeLargeBtn.setAllLabels("Large");
		sizeLargeBtn.selectState("off");

		ArrayList buttons;
		(buttons = new ArrayList()).add(sizeSmallBtn);
		buttons.add(sizeMediumBtn);
		buttons.add(sizeLargeBtn);

		sizeSmallBtn.linkedButtons = buttons;
		sizeMediumBtn.linkedButtons = buttons;
		sizeLargeBtn.linkedButtons = buttons;

		// Fullscreen clears every size button. In windowed mode one is turned on, and any
		// window_size other than small or medium shows as large.
		if (((String) com.dranotec.core.Core.settings
				.get("fullscreen")).equals("True")) {
			fullscreenBtn.selectState("on");
			sizeSmallBtn.selectState("off");
			sizeMediumBtn.selectState("off");
			sizeLargeBtn.selectState("off");
		}
		else {
			fullscreenBtn.selectState("off");
			if (((String) com.dranotec.core.Core.settings
					.get("window_size")).equals("small")) {
				sizeSmallBtn.selectState("on");
			}
			else if (((String) com.dranotec.core.Core.settings
					.get("window_size")).equals("medium")) {
				sizeMediumBtn.selectState("on");
			}
			else {
				sizeLargeBtn.selectState("on");
			}
		}

		particlesLoBtn = (StateButton) findChild("particles_lo_btn");
		particlesLoBtn.setAllLabels("Low");
		particlesHiBtn = (StateButton) findChild("particles_hi_btn");
		particlesHiBtn.setAllLabels("High");

		ArrayList particleButtons;
		(particleButtons = new ArrayList()).add(particlesLoBtn);
		particleButtons.add(particlesHiBtn);

		particlesLoBtn.linkedButtons = particleButtons;
		particlesHiBtn.linkedButtons = particleButtons;

		// Any particle_amount other than "low" shows as high.
		if (((String) com.dranotec.core.Core.settings
				.get("particle_amount")).equals("low")) {
			particlesLoBtn.selectState("on");
			particlesHiBtn.selectState("off");
		}
		else {
			particlesLoBtn.selectState("off");
			particlesHiBtn.selectState("on");
		}

		// On Android the fullscreen and size controls and their labels are hidden, and the
		// particle label and buttons are shifted by -200 and -250 in y.
		if (com.dranotec.core.Core.platform == Platform.ANDROID) {
			fullscreenBtn.hidden = true;
			sizeSmallBtn.hidden = true;
			sizeMediumBtn.hidden = true;
			sizeLargeBtn.hidden = true;
			findChild("fullscreen_text").hidden = true;
			findChild("window_size_text").hidden = true;
			findChild("particles_text").location.offset(0.0f, -200.0f);
			particlesLoBtn.location.offset(0.0f, -250.0f);
			particlesHiBtn.location.offset(0.0f, -250.0f);
		}
		else {
			// Elsewhere every child, including the buttons just set up, is shifted 17 in y.
			for (Entity child : getChildren()) {
				child.location.offset(0.0f, 17.0f);
			}
		}
	}

	@Override
	public final void onEvent(Event e) {
		if (e.type == EventType.GUI) {
			if (e.source == fullscreenBtn
					&& e.message.equals("press")) {
				// With toggled set, fullscreen is stored and the sizes cleared; otherwise "False"
				// is stored and the button for the stored window_size is turned on again.
				if (fullscreenBtn.toggled) {
					com.dranotec.core.Core.settings
							.set("fullscreen", (Object) "True");
					sizeSmallBtn.selectState("off");
					sizeMediumBtn.selectState("off");
					sizeLargeBtn.selectState("off");
				}
				else {
					com.dranotec.core.Core.settings
							.set("fullscreen", (Object) "False");
					if (((String) com.dranotec.core.Core.settings
							.get("window_size")).equals("small")) {
						sizeSmallBtn.selectState("on");
					}
					else if (((String) com.dranotec.core.Core.settings
							.get("window_size")).equals("medium")) {
						sizeMediumBtn.selectState("on");
					}
					else {
						sizeLargeBtn.selectState("on");
					}
				}
				Display.apply();
				e.stop();
			}
			else if (e.source == sizeSmallBtn
					&& e.message.equals("press")) {
				com.dranotec.core.Core.settings
						.set("fullscreen", (Object) "False");
				com.dranotec.core.Core.settings
						.set("window_size", (Object) "small");
				fullscreenBtn.selectState("off");
				Display.apply();
				e.stop();
			}
			else if (e.source == sizeMediumBtn
					&& e.message.equals("press")) {
				com.dranotec.core.Core.settings
						.set("fullscreen", (Object) "False");
				com.dranotec.core.Core.settings
						.set("window_size", (Object) "medium");
				fullscreenBtn.selectState("off");
				Display.apply();
				e.stop();
			}
			else if (e.source == sizeLargeBtn
					&& e.message.equals("press")) {
				com.dranotec.core.Core.settings
						.set("fullscreen", (Object) "False");
				com.dranotec.core.Core.settings
						.set("window_size", (Object) "large");
				fullscreenBtn.selectState("off");
				Display.apply();
				e.stop();
			}
			else if (e.source == particlesLoBtn && e.message
					.equals("press")) {
				// Only stored; AwardPopup reads particle_amount each time it launches stars.
				com.dranotec.core.Core.settings
						.set("particle_amount", (Object) "low");
				e.stop();
			}
			else if (e.source == particlesHiBtn
					&& e.message.equals("press")) {
				com.dranotec.core.Core.settings
						.set("particle_amount", (Object) "high");
				e.stop();
			}
		}
		else if (e.type == EventType.ERROR) {
			// The size buttons are cleared and the stored window_size relit; if that value is not
			// small, medium or large, none is relit.
			if (e.message.equals("display_resolution_low")) {
				DialogOk dialog;
				(dialog = new DialogOk("dialog"))
						.setText("Couldn't set resolution.");
				com.dranotec.core.Core.currentEntities.add(dialog);
				sizeSmallBtn.selectState("off");
				sizeMediumBtn.selectState("off");
				sizeLargeBtn.selectState("off");
				if (com.dranotec.core.Core.settings
						.get("window_size").equals("small")) {
					sizeSmallBtn.selectState("on");
				}
				else if (com.dranotec.core.Core.settings
						.get("window_size").equals("medium")) {
					sizeMediumBtn.selectState("on");
				}
				else if (com.dranotec.core.Core.settings
						.get("window_size").equals("large")) {
					sizeLargeBtn.selectState("on");
				}

				e.stop();
			}
			else if (e.message.equals("mac_fullscreen_fail")) {
				DialogOk dialog;
				(dialog = new DialogOk("dialog"))
						.setText("Hey there!\n \nCurrently, there's a bug in LWJGL where going fullscreen on a Mac\nwill cause graphical issues due to the retina display.\nThis is out of our control, but we'll update\nwhen LWJGL issues a fix.\n \nSorry about that! <3");
				com.dranotec.core.Core.currentEntities.add(dialog);
				com.dranotec.core.Core.currentEntities.flush();
				// The dialog's button is moved to y = 300 after the dialog has been added and the
				// entity list flushed.
				dialog.setButtonY(0, 300f);
				e.stop();
			}
		}

		// Every event, stopped or not, still reaches super.onEvent.
		super.onEvent(e);
	}

	//[DESERIALIZE_CODE]
	public static VideoSettingsPanel parse(String source) {
		DataReader reader;
		if (!(reader = new DataReader(source))
				.getHeader().equals("<SettingsVideo>")) {
			ErrorReport error;
			(error = ErrorReport
					.fromKey("data_cast_fail"))
					.addDetail(reader.getHeader()
							+ " =/= <SettingsVideo>");
			Event.post(null, EventType.ERROR,
					"data_cast_fail", error);
		}

		VideoSettingsPanel retVal =
				new VideoSettingsPanel("obj");
		while (reader.hasNext()) {
			String token;
			if ((token = reader.next()).equals("base")) {
				Entity.deserializeInto(reader.next(), retVal);
			}
			else if (token.equals("deserialize_action")) {
				retVal.deserializeAction("<SettingsVideo>", reader.next());
			}
		}
		return retVal;
	}

	private static VideoSettingsPanel
	parseInto(String source, VideoSettingsPanel retVal) {
		DataReader reader;
		if (!(reader = new DataReader(source))
				.getHeader().equals("<SettingsVideo>")) {
			ErrorReport error;
			(error = ErrorReport
					.fromKey("data_cast_fail"))
					.addDetail(reader.getHeader()
							+ " =/= <SettingsVideo>");
			Event.post(null, EventType.ERROR,
					"data_cast_fail", error);
		}

		retVal = new VideoSettingsPanel("obj");
		while (reader.hasNext()) {
			String token;
			if ((token = reader.next()).equals("base")) {
				Entity.deserializeInto(reader.next(), retVal);
			}
			else if (token.equals("deserialize_action")) {
				retVal.deserializeAction("<SettingsVideo>", reader.next());
			}
		}
		return retVal;
	}

	private static Entity parseBase(String source) {
		return (Entity) parse(source);
	}

	@Override
	public final Copyable copy() {
		// Passing null makes copyInto build the target panel, with this panel's name.
		return copyInto((Copyable) null);
	}

	@Override
	public final Copyable copyInto(Copyable retVal) {
		if (retVal == null) {
			retVal = new VideoSettingsPanel(new String(name));
		}
		// The constructor already built the children from the layout; the copies of this panel's
		// children (already moved by its init) that super.copyInto appends would double them, so
		// they are dropped.
		int built = ((Entity) retVal).getChildCount();
		super.copyInto(retVal);
		for (Entity extra : ((Entity) retVal).getChildren().subList(built, ((Entity) retVal).getChildCount())) ((Entity) retVal).removeChild(extra);
		return retVal;
	}
}
