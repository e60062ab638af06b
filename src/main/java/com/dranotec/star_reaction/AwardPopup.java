/*
 * Shows an award banner that slides in, launches a burst of star particles and plays a sound, then
 * slides back out and removes itself. A static flag and a static queue show popups one at a time.
 * init plays the popup at once when none is playing and queues it otherwise. update counts down
 * from playAward, then clears the flag and starts the oldest queued popup. playAward adds an
 * action that starts the exit tween on the first arrival event, and onEvent removes the stars and
 * the popup when a later arrival lands at a negative y.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.Action;
import com.dranotec.core.Assets;
import com.dranotec.core.Easing;
import com.dranotec.core.Entity;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Geometry;
import com.dranotec.core.HAlign;
import com.dranotec.core.Scope;
import com.dranotec.core.Sound;
import com.dranotec.core.TextElement;
import com.dranotec.core.VAlign;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class AwardPopup extends Entity {
	/**
	 * Popups waiting for the one on screen; the first constructor call creates the queue, and
	 * update polls it oldest first.
	 */
	private static Queue waitQueue;
	/**
	 * Shared by every popup: true from playAward until that popup's countdown runs out.
	 */
	private static boolean playing;

	private boolean started;
	private float startDelay;
	/**
	 * Seconds after playAward before the next queued popup may start; it equals the 1.3 s slide-in
	 * tween, so the handoff comes as this popup arrives.
	 */
	private float countdown;

	private TextElement titleText;
	private TextElement descriptionText;

	private ArrayList particles;
	private boolean finished;

	public AwardPopup(String l) {
		super(l);
		if (waitQueue == null) {
			waitQueue = new LinkedList();
		}
		sprite.addDefaultSprite(Assets.get("gfx/ui/award2"));
		ShineEffect shine;
		(shine = new ShineEffect("check"))
				.location.set(-320, -55, 1.0f);
		shine.scale.set(0.28f, 0.28f);
		addChild(shine);

		titleText = new TextElement("text",
				Assets.get("fnt/xolonium"));
		titleText.location.setXY(70, -27);
		titleText.scale.set(0.5f, 0.5f);
		addChild(titleText);
		descriptionText =
				new TextElement("description_text",
						Assets.get("fnt/xolonium"));
		descriptionText.location.setXY(70, 80);
		descriptionText.scale.set(0.5f, 0.5f);
		descriptionText.setAlignment(HAlign.CENTER, VAlign.CENTER);
		descriptionText.lineSpacing += 12;
		addChild(descriptionText);

		titleText.setText("TEXT");
		descriptionText.setText("TEXT");

		finished = false;
		started = false;
		countdown = 1.3f;
		particles = new ArrayList();
	}

	@Override
	public final void init() {
		if (initialized) {
			return;
		}
		super.init();
		// A zero-length tween parks the popup at y = main layer height / 2 + sprite height / 2,
		// the point the slide-in in playAward starts from.
		location.tweenTo(0, com.dranotec.core.Core.
				mainLayer.getHeight() / 2.0f
				+ sprite.getHeight() / 2, 9998.5f, 0,
				Easing.CONSTANT);
		if (!playing) {
			playAward();
		}
		else {
			waitQueue.add(this);
		}
		Event.register(this, EventType.GAME);
	}

	public final void setTitle(String s) {
		titleText.setText(s);
		// Shrinks by 0.01 per axis from the starting 0.5 until the title is no wider than 550; the
		// description limit below is 630.
		while (titleText.getWidth() > 400 + 150) {
			titleText.scale.add(-0.01f, -0.01f);
		}
	}

	public final void setDescription(String s) {
		descriptionText.setText(s);
		while (descriptionText.getWidth() > 450 + 180) {
			descriptionText.scale.add(-0.01f, -0.01f);
		}
	}

	public static void resetQueue() {
	}

	private void playAward() {
		started = true;
		playing = true;
		location.tweenTo(0, 0, 9998.5f, 1.3f, Easing.EXPOOUT);
		// On reached_target_location this tweens to the negation of the y read while the action is
		// built, before the slide-in has advanced, so the popup leaves on the side opposite to
		// where it came in.
		addAction(new Action("hide", new Event(
				this, EventType.GAME,
				"reached_target_location"),
				new Event(this, EventType.GAME,
						"location.tweenTo",
						new Object[] {Float.
								valueOf(0.0f),
								Float.valueOf(
										-location.getY()),
								Float.valueOf(
										9998.5f),
								Float.valueOf(1.3f),
								Easing.EXPOIN}),
				Scope.LOCAL));

		// 60 stars, or 30 when particle_amount is "low".
		int particleCount = 60;
		if (com.dranotec.core.Core.settings.get(
				"particle_amount").equals("low")) {
			particleCount /= 2;
		}

		Entity layer = com.dranotec.core.Core
				.currentEntities.find(9998.6f);
		// The first popup makes the layer its stars fly in, just above the popups' depth.
		if (layer == null) {
			layer = Entity.create("award_layer");
			layer.position.set(0, 0, 9998.6f);
			com.dranotec.core.Core.currentEntities.add(layer);
		}

		int i = 0;
		Entity particle;
		while (i < particleCount) {
			particle = Entity.create(
					(new StringBuilder()).append(
							"particle").append(i)
							.toString());
			particle.sprite.addDefaultSprite(Assets.get(
					"gfx/ui/award_star"));
			// Each star starts at a random x across the popup's width and within 40 units of y
			// minus half the sprite height.
			particle.location.set(
					Geometry.randomSigned() *
							sprite.getWidth() / 2.0f,
					location.getY()
					- sprite.getHeight() / 2
					+ Geometry.randomSigned()
					* 40.0f, 9998.6f);
			// A vertical speed of -700 to -800 against an acceleration of +750 means that a star
			// launched at -750, for example, climbs for one second before turning back.
			particle.location.velocity.setVelocity(
					Geometry.randomSigned() * 175.0f,
					-700.0f - ((float)
							Math.random() *
							100.0f));
			particle.location.velocity.setAcceleration(
					0.0f, 750.0f);
			particle.rotation.velocity.set(
					Geometry.randomSigned() * 9.0f);
			particle.moves = true;
			particle.interactive = false;
			particle.disposeOffscreen = true;

			layer.addChild(particle);
			particles.add(particle);
			i++;
		}
		Sound award;
		(award = Sound.create("award_get",
				Assets.get("snd/sfx/award_get")))
				.setVolume(0.6f);
		Sound.play(award);
	}

	@Override
	public final void update(float dt) {
		super.update(dt);
		if (!started) {
			return;
		}
		// The finished flag limits this to one handoff; afterwards the else branch just keeps
		// counting down.
		if (!finished && countdown <= 0.0f) {
			finished = true;
			playing = false;
			if (waitQueue.size() > 0) {
				((AwardPopup) waitQueue.poll())
						.playAward();
			}
		}
		else {
			countdown -= dt;
		}
	}

	@Override
	public final void onEvent(Event e) {
		// The slide-in ends at y = 0, which fails the y < 0 test, so only a later arrival at a
		// negative y, such as the exit tween's, removes the stars and the popup.
		if (e.type == EventType.GAME
				&& e.source == this
				&& e.message.equals(
						"reached_target_location")
				&& location.getY() < 0) {
			for (Iterator iter = particles
					.iterator(); iter
					.hasNext();) {
				Entity p = (Entity) iter.next();
				com.dranotec.core.Core
						.currentEntities
						.remove(p);
			}
			remove();
			// Stopping the event keeps the removed popup's event out of super.onEvent below.
			e.stop();
		}
		if (!e.isStopped()) {
			super.onEvent(e);
		}
	}
}
