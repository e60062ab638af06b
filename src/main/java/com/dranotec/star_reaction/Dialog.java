package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Copyable;
import com.dranotec.core.DataReader;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Sound;
import com.dranotec.core.TextElement;
import java.util.ArrayList;

/**
 * Modal-style dialog: a child named "bg" stays as the backdrop, and all other children scale and
 * fade in together as one contents entity.
 */
public class Dialog extends Entity {
	
	private Entity background; 
	public boolean nested; 
	protected Entity contents;
	/**
	 * Set when the dialog hands over to the next one of its chain: it is then removed as soon as it
	 * has faded out, even while its parent is hidden.
	 */
	protected boolean removeWhenFaded;
	/**
	 * True for a top-level dialog (in the scene's entity list, not another entity's child), found
	 * when it activates. A modal dialog hides the other entities while it is open.
	 */
	protected boolean modal;
	
	public Dialog(String name) {
		super(name);

		// find the first free depth slot above other dialogs
		float depth;
		// Takes the first free depth from 10000 upward in steps of 10, so stacked dialogs sit 10
		// apart. onDispose relies on this: 10000 is the bottom dialog, and each other dialog's
		// predecessor sits 10 below it.
		depth = 10000.0f;
		while (Core.currentEntities.find(depth) != null) {
			depth += 10.0f;
		}
		super.position.setPosition(0.0f, 0.0f, depth);
		super.color.tween.duration = 0.5f;
		
		this.nested = false;
	}
	
	@Override
	public void onActivate() {
		if (super.disposed) {
			return;
		}
		
		Sound.pauseAll();
		
		// A child named "bg" must exist by now.
		this.background = super.findChild("bg");
		this.background.color.alpha = 0.85f;
		
		this.contents = Entity.create("dialog_contents");
		ArrayList<Entity> children;
		// Iterates over a copy, because the loop moves children out of this entity.
		children = new ArrayList<Entity>(super.children);
		for (Entity child : children) {
			if (!child.name.equals("bg")) {
				this.contents.addChild(child);
			}
		}
		super.addChild(this.contents);
		
		this.contents.scale.setScale(0.0f, 0.0f);
		this.contents.scale.animateTo(1.0f, 1.0f, 1.0f, Easing.ELASTICOUT);

		// A nested dialog fades in only its contents, so the shared backdrop does not fade in
		// again.
		if (!this.nested) {
			super.color.alpha = 0.0f;
			super.color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, Easing.CONSTANT);
		}
		else {
			this.contents.color.alpha = 0.0f;
			this.contents.color.fadeTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f, Easing.CONSTANT);
		}
		
		GameState.setMouseCursor(Assets.load("gfx/ui/cursor_enabled"));
		
		Event.register(this, EventType.GUI);
		Event.register(this, EventType.KEYBOARD);
		
		super.onActivate();
		
		this.modal = super.parent == null;
		if (this.modal) {
			float depth;
			depth = super.position.getDepth();
			for (Entity dialog : (ArrayList<Entity>) Core.currentEntities.getEntities()) {
				float altdepth;
				altdepth = dialog.position.getDepth();
				// Hides every entity except this dialog and those at the two fixed depths listed.
				if (altdepth != depth && altdepth != 999999.0f
				&& altdepth != 10000000000.0f) {
					dialog.visible = false;
				}
			}
		}
	}

	@Override
	public final void onDispose() {
		if (this.modal) {
			// The bottom dialog restores sound and all visibility. A higher one only
			// reshows the dialog 10 below it.
			if (super.position.getDepth() == 10000.0f) {
				Sound.resumeAll();
				for (Entity d : (ArrayList<Entity>) Core.currentEntities.getEntities()) {
					d.visible = true;
				}
			}
			else {
				Entity dialog;
				dialog = Core.currentEntities.find(
					super.position.getDepth() - 10.0f);
				if (dialog != null) {
					dialog.visible = true;
				}
			}
			// The dialog at this depth is this one; a dialog added meanwhile may share the depth.
			Core.currentEntities.remove(this);
		}
		
		super.onDispose();
	}
	
	public void setText(String text) {
		TextElement t = null;
		if ((t = (TextElement) super.findChild("text")) == null 
		&& this.contents != null) {
			t = (TextElement) this.contents.findChild("text");
		}
		if (t != null) {
			t.wrapWidth = 100.0f;
			t.setText(text);
			// shrink the text until it fits on screen
			while (t.getWidth() > 1900.0f) {
				t.scale.scaleBy(-0.01f, -0.01f);
			}
		}
	}
	
	public void onAccept() {
	}
		
	@Override
	public final void onTick(float dt) {
		super.onTick(dt);
		// Removed once fully transparent with no fade running, and only while the parent (if any)
		// is visible or the dialog was handed over to the next one.
		if (super.color.alpha <= 0.0f && super.color.isTweenFinished()
		&& (super.parent == null || super.parent.visible || this.removeWhenFaded)) {
			super.remove();
		}
	}
	
	private static Dialog loadByName(String fileName) {
		return deserialize(fileName, null);
	}

	public static Dialog deserialize(String name, Dialog o) {
		DataReader reader;
		reader = new DataReader(name);
		
		// A type mismatch posts an error, but reading still goes on.
		if (!reader.getType().equals("<Dialog>")) {
			ErrorReport report;
			report = ErrorReport.fromKey("data_cast_fail");
			report.addDetail(reader.getType() + " =/= <Dialog>");
			Event.post(null, EventType.ERROR, "data_cast_fail", report);
		}
		
		Dialog dialog;
		if (o == null) dialog = new Dialog("obj");
		else dialog = o;
		
		// "base" and "deserialize_action" each read the next value. Any other key is skipped.
		while (reader.hasNext()) {
			String s;
			s = reader.next();
			
			if (s.equals("base")) {
				Entity.deserializeInto(reader.next(), dialog);
			}
			
			else if (s.equals("deserialize_action")) {
				dialog.deserializeAction("<Dialog>", reader.next());
			}
		}
		
		return dialog;
	}
	
	@Override
	public Copyable copy() {
		return copyInto(new Dialog(this.name));
	}
	
	@Override
	public Copyable copyInto(Copyable o) {
		Dialog r;
		if (o == null) r = new Dialog(new String(this.name));
		else r = (Dialog) o;
		super.copyInto(r);
		return r;
	}

	private static Entity loadNamed(String fileName) {
		return Dialog.deserialize(fileName, null);
	}
}
