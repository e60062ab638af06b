package com.dranotec.core;

/**
 * The button component (found on its host as "CButton"). It listens to MOUSE events, hit-tests
 * its host and turns the pointer into GUI events whose source is the host: "rollover" and
 * "rollout" when the pointer comes onto or leaves it, "mousedown" / "mousedown_right" /
 * "mousedown_middle", "mouseup" when a left hold ends, "press" (left down then up on the host),
 * "press_right", "mousehold" repeatedly while held, and "drag" while held and moving.
 *
 * Each GUI event goes to the host's handleEvent first; unless the host stopped it or sent it on
 * itself, it is then dispatched to the GUI listeners (the scenes and panels that test the source).
 *
 * The hit area is the host's "button_bounding_box" shape when it has one, else the host's bounds.
 * Only the topmost flare under the pointer takes a mouse event, and it stops the events it used
 * (downs, and the moves and ups of its own hold) unless it is looping.
 */
public final class Flare extends Entity2
{
    private final static String INIT = "<Flare>";

    /** The name hosts look the component up by. */
    private final static String COMPONENT_NAME = "CButton";

    /** Pointer travel, in world units, above which a drag of a draggable flare is not a press. */
    private final static float CLICK_SLOP = 4;

    /** The mouse event the topmost flare under the pointer has taken; flares below ignore it. */
    private static Event claimed;

    /**
     * A marker for hosts that draw their own pointer feedback (StateButton clears it); the flare
     * itself draws nothing and does not read it.
     */
    public boolean interactive;

    /** While held, the host follows the pointer (within its position ranges). */
    public boolean draggable;

    /** The mouse events the flare uses go on to the listeners below it instead of stopping. */
    public boolean looping;

    /** Frames (at 60 per second) between "mousehold" events while the flare is held. */
    public float scale;

    private boolean shown;
    private boolean running;
    private boolean over;
    private boolean held;
    private boolean rightHeld;
    private boolean moved;
    private float holdTimer;

    // Where a left hold started: the pointer in the world and the host's local position.
    private float pointerX;
    private float pointerY;
    private float grabX;
    private float grabY;

    public Flare(String name)
    {
        super(name);
        typeName = "Flare";
        interactive = true;
        draggable = false;
        looping = false;
        scale = 15;
        shown = true;
        running = true;
    }

    public static Flare create()
    {
        return new Flare(COMPONENT_NAME);
    }

    /**
     * @return A new flare; each caller gets its own.
     */
    public static Flare getInstance()
    {
        return create();
    }

    /*************************
     * STATE
     *************************/

    public void enable()
    {
        enabled = true;
        listen();
    }

    /**
     * Stops taking input; a hold ends silently and the pointer counts as gone.
     */
    public void disable()
    {
        enabled = false;
        reset();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void show()
    {
        shown = true;
    }

    /**
     * Hidden, the flare ignores input (the host may still be drawn).
     */
    public void hide()
    {
        shown = false;
        reset();
    }

    public void start()
    {
        running = true;
    }

    /**
     * Stopped, the flare ignores input until started again.
     */
    public void stop()
    {
        running = false;
        reset();
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * @return true while a left hold that began on the host lasts.
     */
    public boolean isPressed()
    {
        return held;
    }

    public boolean isHeld()
    {
        return held;
    }

    /**
     * @return true when the flare takes input: enabled, shown, running, attached to a host that
     *         is active and, for an entity, visible.
     */
    private boolean accepts()
    {
        if (!enabled || !shown || !running || disposed || owner == null || !owner.isActive()) return false;
        // A host outside every scene's entity tree (e.g. a dialog still waiting in a chain, or one
        // already taken out) takes no input.
        Entity2 root = owner.getRoot();
        if (root instanceof Entity && ((Entity)root).manager == null) return false;
        return !(owner instanceof Entity) || ((Entity)owner).isVisible();
    }

    /**
     * Ends a hold without events and sends "rollout" if the pointer was over the host.
     */
    private void reset()
    {
        held = false;
        rightHeld = false;
        setOver(false);
    }

    private void setOver(boolean inside)
    {
        if (inside == over) return;
        over = inside;
        send(inside ? "rollover" : "rollout");
    }

    /*************************
     * ACTIONS
     *************************/

    /**
     * Fires "press" as if the host had been clicked.
     */
    public void activate()
    {
        if (accepts()) send("press");
    }

    /**
     * Tells the flare the pointer has come onto its host (as a caller that hit-tests a grid of
     * hosts itself does): "rollover" unless it is already over.
     */
    public void press()
    {
        if (accepts()) setOver(true);
    }

    /**
     * Tells the flare the pointer has left its host without a click: a hold ends ("mouseup") and
     * "rollout" follows.
     */
    public void release()
    {
        endDrag();
        setOver(false);
    }

    /**
     * Ends a left hold whose release was missed, with "mouseup" and no "press".
     */
    public void endDrag()
    {
        if (!held) return;
        held = false;
        send("mouseup");
    }

    /**
     * Tests the host against the pointer again, for instance after the host was moved, and sends
     * "rollover" or "rollout" if that changed.
     */
    public void refresh()
    {
        TouchState mouse = InputManager2.mouseState;
        if (mouse == null || !accepts()) return;
        setOver(hit(mouse.position.getX(), mouse.position.getY()));
    }

    /*************************
     * INPUT
     *************************/

    private void listen()
    {
        Event.register(this, EventType.MOUSE);
    }

    @Override
    public void onActivate()
    {
        listen();
    }

    /**
     * Mouse events from the dispatcher; other types are ignored.
     */
    @Override
    public void onEvent(Event e)
    {
        if (e.type == EventType.MOUSE) onAction(e);
    }

    /**
     * Handles one MOUSE event whose data is a TouchState. Callers may also hand events over
     * directly; each event is handled once.
     */
    public void onAction(Event e)
    {
        if (e == null || e.type != EventType.MOUSE || !(e.data instanceof TouchState)) return;
        if (e.hasListener(this)) return;
        e.addListener(this);
        if (!accepts())
        {
            reset();
            return;
        }
        TouchState touch = (TouchState)e.data;
        float x = touch.position.getX();
        float y = touch.position.getY();
        String m = e.message;
        boolean inside = claimed != e && hit(x, y);
        boolean used = false;
        if (m.equals("mouse_move") || m.equals("mouse_drag"))
        {
            setOver(inside);
            if (held && m.equals("mouse_drag"))
            {
                drag(x, y);
                used = true;
            }
        }
        else if (m.startsWith("mouse_") && m.endsWith("_down"))
        {
            if (inside)
            {
                char c = m.charAt(6);
                setOver(true);
                if (c == 'l')
                {
                    startHold(x, y);
                    send("mousedown");
                }
                else if (c == 'r')
                {
                    rightHeld = true;
                    send("mousedown_right");
                }
                else if (c == 'm')
                {
                    send("mousedown_middle");
                }
                used = true;
            }
        }
        else if (m.startsWith("mouse_") && m.endsWith("_up"))
        {
            char c = m.charAt(6);
            if (c == 'l' && held)
            {
                held = false;
                send("mouseup");
                if (accepts() && hit(x, y) && !(draggable && moved)) send("press");
                used = true;
            }
            else if (c == 'r' && rightHeld)
            {
                rightHeld = false;
                if (hit(x, y)) send("press_right");
                used = true;
            }
            // Touch screens have no hover, so a lifted finger leaves the host.
            if (Core.platform == Platform.ANDROID) setOver(false);
        }
        if (inside || used) claimed = e;
        if (used && !looping) e.stop();
    }

    private void startHold(float x, float y)
    {
        held = true;
        moved = false;
        holdTimer = 0;
        pointerX = x;
        pointerY = y;
        if (owner instanceof Entity)
        {
            grabX = ((Entity)owner).position.getX();
            grabY = ((Entity)owner).position.getY();
        }
    }

    /**
     * Moves a draggable host by the pointer's travel since the hold began (converted into the
     * parent's scale) and sends "drag".
     */
    private void drag(float x, float y)
    {
        float dx = x - pointerX;
        float dy = y - pointerY;
        if (Math.abs(dx) > CLICK_SLOP || Math.abs(dy) > CLICK_SLOP) moved = true;
        if (draggable && owner instanceof Entity)
        {
            Entity host = (Entity)owner;
            float sx = 1;
            float sy = 1;
            if (host.parent instanceof Entity)
            {
                float[] ps = ((Entity)host.parent).scale.getWorldScale();
                sx = ps[0];
                sy = ps[1];
            }
            if (sx != 0 && sy != 0) host.position.set(grabX + dx / sx, grabY + dy / sy);
        }
        send("drag");
    }

    /**
     * @return true if the world point is on the host: inside its "button_bounding_box" shape
     *         when it has one, else inside its bounds.
     */
    private boolean hit(float x, float y)
    {
        Entity2 box = owner.getComponent("button_bounding_box");
        if (box instanceof BoundingEntity)
        {
            Shape s = ((BoundingEntity)box).getShape();
            if (s != null) return s.containsPoint(x, y);
        }
        if (!(owner instanceof Entity)) return false;
        Entity host = (Entity)owner;
        host.updateBounds();
        if (host.right <= host.left || host.bottom <= host.top) return false;
        return x >= host.left && x <= host.right && y >= host.top && y <= host.bottom;
    }

    /**
     * Repeats "mousehold" every scale frames while held over the host, and notices when the host
     * has moved out from under the pointer.
     */
    @Override
    public void onTick(float dt)
    {
        if (!accepts())
        {
            reset();
            return;
        }
        if (held && over)
        {
            holdTimer += dt * 60;
            if (holdTimer >= scale)
            {
                holdTimer = 0;
                send("mousehold");
            }
        }
        TouchState mouse = InputManager2.mouseState;
        if (over && !held && mouse != null && !hit(mouse.position.getX(), mouse.position.getY()))
        {
            setOver(false);
        }
    }

    /**
     * Sends a GUI event from the host: to the host itself, then, if it neither stopped nor sent
     * it, to the GUI listeners.
     */
    private void send(String message)
    {
        Entity2 host = owner;
        if (host == null || host.disposed) return;
        Event e = new Event(host, EventType.GUI, message);
        host.handleEvent(e);
        if (!e.isStopped() && !e.isThrown()) Event.dispatch(e);
    }

    /**
     * Mouse events reach flares in their host's order, so the topmost host's flare comes first.
     */
    @Override
    protected float getEventOrder()
    {
        return owner == null ? super.getEventOrder() : owner.getEventOrder();
    }

    /*************************
     * DATA
     *************************/

    /**
     * Reads a {@code <Flare>}: name and enabled; other keys go to the store.
     */
    public static Flare parse(String data)
    {
        DataReader dr = new DataReader(data);
        if (!dr.getType().equals(INIT))
        {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= " + INIT);
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        Flare f = create();
        while (dr.hasNext())
        {
            String key = dr.next();
            if (key.equals("name")) f.name = dr.next();
            else if (key.equals("enabled")) f.enabled = dr.nextBoolean();
            else f.put(key, dr.next());
        }
        return f;
    }

    @Override
    public Copyable copy()
    {
        return copyInto(new Flare(name));
    }

    /**
     * Copies the settings; the pointer state starts fresh.
     */
    @Override
    public Copyable copyInto(Copyable base)
    {
        Flare f = (Flare)super.copyInto(base);
        f.interactive = interactive;
        f.draggable = draggable;
        f.looping = looping;
        f.scale = scale;
        f.shown = shown;
        f.running = running;
        return f;
    }
}
