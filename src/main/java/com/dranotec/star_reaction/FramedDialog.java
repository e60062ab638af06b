/*
 * Dialog that covers the screen with black bars except for a rectangular window, and shows a
 * message text and an OK button. Dialogs of this kind can be chained so that they show one after
 * another. The constructor builds four bars around the window (x1, y1)-(x2, y2) under a full-layer
 * child named bg, which Dialog's activation looks up. Enter, Escape or pressing OK calls dismiss.
 * Dismiss fires the button, hides this dialog, shows the next one in the chain if there is one,
 * then dispatches an optional close event.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Assets;
import com.dranotec.core.Color;
import com.dranotec.core.Core;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Entity2;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Flare;
import com.dranotec.core.TextElement;
import java.util.Iterator;

public final class FramedDialog extends Dialog {
	
	private float reservedA, reservedB, reservedC, reservedD;
	private StateButton okButton;
	private TextElement messageText; 
	private FramedDialog nextDialog; 
	private Event closeEvent; 

	public FramedDialog(
	String name, float x1, float y1, float x2, float y2) {
		super(name);
		
		Entity background;
		background = Entity.create("bg");
		background.setSize(
			Core.mainLayer.getWidth(), Core.mainLayer.getHeight());
		background.attach(Flare.getInstance());
		super.addChild(background);

		Entity top;
		top = Entity.create("top");
		top.sprite.setTexture(Assets.load("gfx/pixel"));
		top.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		top.scale.setScale(
			Core.mainLayer.getWidth(), y1 - Core.mainLayer.getTop());
		top.position.setPosition(0.0f, 
			Core.mainLayer.getTop() + top.scale.getScaleY() / 2.0f);
		background.addChild(top);
		
		Entity bottom;
		bottom = Entity.create("bottom");
		bottom.sprite.setTexture(Assets.load("gfx/pixel"));
		bottom.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		bottom.scale.setScale(
			Core.mainLayer.getWidth(), Core.mainLayer.getBottom() - y2);
		bottom.position.setPosition(0.0f,
			Core.mainLayer.getBottom() - bottom.scale.getScaleY() / 2.0f);
		background.addChild(bottom);
		
		Entity left;
		left = Entity.create("left");
		left.sprite.setTexture(Assets.load("gfx/pixel"));
		left.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The side bars fill only the band between y1 and y2, centred on its midpoint, so they
		// meet the top and bottom bars without overlapping them.
		left.scale.setScale(x1 - Core.mainLayer.getLeft(), y2 - y1);
		left.position.setPosition(
			Core.mainLayer.getLeft() + left.scale.getScaleX() / 2.0f, 
			(y1 + y2) / 2.0f);
		background.addChild(left);
		
		Entity right;
		right = Entity.create("right");
		right.sprite.setTexture(Assets.load("gfx/pixel"));
		right.color.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The right bar copies the left bar's height and centre y rather than computing them
		// again.
		right.scale.setScale(
			Core.mainLayer.getRight() - x2, left.scale.getScaleY());
		right.position.setPosition(
			Core.mainLayer.getRight() - right.scale.getScaleX() / 2.0f,
			left.position.getY());
		background.addChild(right);
		
		this.okButton = new StateButton("ok_btn");
		this.okButton.loadLayout(Assets.load("dat/button"));
		
		ButtonStyle okStyle;
		okStyle = new ButtonStyle("default",
			(Color) Palette.tealAccent.copy(), "OK",
			"snd/sfx/on", "snd/sfx/off");
		this.okButton.addState(okStyle);		
		this.okButton.position.setPosition(0.0f, 350.0f, 1.0f);
		super.addChild(this.okButton);
		
		this.messageText = new TextElement("text", Assets.load("fnt/xolonium"));
		// The font is drawn at 96 px: at 0.6 the five lines of a tour step stay on screen and
		// clear of the framed button.
		setTextScale(0.6f);
		super.addChild(this.messageText);
		
		this.closeEvent = null;
	}
	
	/**
	 * Only y is applied; the text stays at x 0.
	 */
	public final void setTextY(float x, float y) {
		this.messageText.position.setPosition(0.0f, y);
	}
	
	private void setTextScale(float scale) {
		this.messageText.scale.setScale(scale, scale);
	}
	
	public final void setButtonY(float x, float y) {
		this.okButton.position.setPosition(0.0f, y);
	}
	
	/**
	 * Activates the Flare component stored on the OK button under CButton; dismiss calls this on
	 * every way of closing.
	 */
	@Override
	public final void onAccept() {
		((Flare)this.okButton.getComponent("CButton")).activate();
	}
	
	public final void setCloseEvent(Event closeEvent) {
		this.closeEvent = closeEvent;
	}
	
	private void dismiss() {
		this.onAccept();
		if (this.nextDialog == null) {
			// With no next dialog, alpha drops to 0 at once, and Dialog.onTick removes this dialog
			// on a later tick once alpha is 0 and no fade is running.
			super.color.set(1.0f, 1.0f, 1.0f, 0.0f);
		}
		else {
			// A zero-length fade to alpha 0. removeWhenFaded lets Dialog.onTick remove the dialog
			// even while its parent is hidden.
			super.color.fadeTo(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, Easing.CONSTANT);
			super.removeWhenFaded = true;
			// Under a non-modal parent, the next dialog becomes a sibling 100 above. playIntro is set
			// on it, its direct children and their components; deeper levels are left as they are.
			if (!super.modal) {
				this.nextDialog.position.setPosition(0.0f,
					0.0f, super.position.getDepth() + 100.0f);
				((Entity)super.parent).addChild(this.nextDialog);
				this.nextDialog.playIntro = true;
				Iterator children = this.nextDialog.getChildren().iterator();
				while (children.hasNext()) {
					Entity child = (Entity) children.next();
					child.playIntro = true;
					Iterator components = child.getComponents().iterator();
					while (components.hasNext()) {
						Entity2 component = (Entity2) components.next();
						component.playIntro = true;
					}
				}
			}
			else {
				// A modal dialog's successor joins the scene's entity list directly, and the list
				// is sorted again after the add.
				Core.currentEntities.add(this.nextDialog);
				Core.currentEntities.sort();
			}
		}
		// The close event is sent on every dismissal, whether or not a next dialog follows.
		if (this.closeEvent != null) {
			Event.dispatch(this.closeEvent);
		}
	}
	
	/**
	 * Links dialog after this one and walks any chain it already carries, marking each link nested
	 * and placing it 10 above its predecessor in depth. With this at 10000 and dialog A already
	 * chained to B, A gets 10010 and B gets 10020. Nested dialogs fade in only their contents on
	 * activation.
	 */
	public final void chain(FramedDialog dialog) {
		FramedDialog current, next;
		current = this;
		next = dialog;
		while (true) {
			current.nextDialog = next;
			next.nested = true;
			next.position.setPosition(0.0f, 0.0f, 
				current.position.getDepth() + 10.0f);
			if (next.getNextDialog() == null) break;
			
			current = next;
			next = next.getNextDialog();
		}
	}
	
	private FramedDialog getNextDialog() {
		return this.nextDialog;
	}
	
	@Override
	public final void onEvent(Event e) {
		// Key-up of Enter or Escape and a press on the OK button all dismiss the dialog; the event
		// is stopped but still passed to Dialog's handler.
		if (e.type == EventType.KEYBOARD) {
			if (e.message.equals("enter_up") 
			|| e.message.equals("escape_up")) {
				this.dismiss();
				e.stop();
			}
		}
		if (e.type == EventType.GUI) {
			if (e.source == this.okButton 
			&& e.message.equals("press")) {
				this.dismiss();
				e.stop();
			}
		}
		super.onEvent(e);
	}
}
