package com.dranotec.core;

/**
 * An entity that carries the game from one scene to the next: it lives on the transition layer
 * (depth 999999), the only layer that updates while a scene is in transition, and moves to the
 * next scene with it. Subclasses draw the effect and call switchScenes() when the screen is
 * covered and finish() when the effect is over.
 */
public abstract class SceneTransition extends Entity {
    protected final Scene from;
    protected final Scene to;
    private boolean switched;

    public SceneTransition(Scene from, Scene to) {
        super("transition");
        this.from = from;
        this.to = to;
        persistent = true;
        position.set(0, 0, 999999);
        if (from != null) from.inTransition = true;
    }

    public void add(Entity e) {
        addChild(e);
    }

    /**
     * Makes the next scene current, taking this transition along.
     */
    public void switchScenes() {
        if (switched) return;
        switched = true;
        Core.addScene(to);
        if (from != null) from.inTransition = false;
        to.inTransition = true;
        boolean fresh = !to.isLoaded();
        Core.switchScene(to);
        // A new scene is drawn from now on, under the rest of the transition, while only the
        // transition updates; its entities take their first step now (of no time), so that they
        // are drawn set up. A scene resumed as it was needs none.
        if (fresh && to.layers != null) {
            to.layers.flush();
            for (Object o : to.layers.getEntities()) {
                Entity e = (Entity) o;
                if (e != this && !e.disposed && e.active) e.update(0);
            }
        }
    }

    /**
     * Ends the transition and lets the new scene run.
     */
    public void finish() {
        switchScenes();
        to.inTransition = false;
        persistent = false;
        remove();
    }
}
