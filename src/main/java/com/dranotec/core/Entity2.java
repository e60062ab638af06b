package com.dranotec.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's base object. It is both a key-value store (settings, save data, plain data assets)
 * and a node that can be attached to a parent: it has a name, lifecycle hooks, events, components
 * and actions.
 *
 * The per-frame step is update(float). The first call also runs the one-time steps: update()
 * (loading; sets finished), init() (sets initialized) and onActivate().
 */
public class Entity2 extends Copyable implements Comparable
{
    private final static String INIT = "<Entity2>";

    public String name;
    public String typeName;

    /** The object this one is attached to (the host of a component, the parent of a child). */
    public Entity2 parent;

    /** The object told about events and removal; the host for components. */
    public Entity2 owner;

    public boolean active;
    public boolean visible;
    public boolean disposed;
    public boolean finished;
    public boolean initialized;
    private boolean activated;

    /** Set on an object, its children and their components after it is moved to another layer. */
    public boolean playIntro;

    /** Sent to the owner as a GAME event when this object is removed. */
    public String removeMessage;

    private LinkedHashMap<String, Object> data;
    protected ArrayList components;
    protected ArrayList<Action> actions;
    private float sortValue;

    public Entity2(String name)
    {
        this.name = name;
        typeName = "Entity2";
        parent = null;
        owner = null;
        active = true;
        visible = true;
        disposed = false;
        finished = false;
        initialized = false;
        activated = false;
        data = new LinkedHashMap<String, Object>();
        components = new ArrayList();
        actions = new ArrayList<Action>();
        sortValue = 0;
    }

    public static Entity2 create(String name)
    {
        return new Entity2(name);
    }

    /*************************
     * KEY-VALUE STORE
     *************************/

    public Object get(String key)
    {
        return data.get(key);
    }

    public String getString(String key)
    {
        Object o = data.get(key);
        return o == null ? null : o.toString();
    }

    public boolean has(String key)
    {
        return data.containsKey(key);
    }

    public void put(String key, Object value)
    {
        data.put(key, value);
    }

    public void remove(String key)
    {
        data.remove(key);
    }

    /**
     * @return A copy of the keys, so callers may remove entries while iterating.
     */
    public ArrayList<String> keys()
    {
        return new ArrayList<String>(data.keySet());
    }

    // Other names callers use for the store (kept as delegates).
    public void set(String key, Object value) { put(key, value); }
    public void setProperty(String key, Object value) { put(key, value); }
    public Object getProperty(String key) { return get(key); }
    public boolean hasAttribute(String key) { return has(key); }

    /*************************
     * ORDER
     *************************/

    public float getSortValue()
    {
        return sortValue;
    }

    public void setOrder(float order)
    {
        sortValue = order;
    }

    /**
     * Event listeners are sorted with this and served from the largest down: scenes come last,
     * entities by depth.
     */
    protected float getEventOrder()
    {
        if (this instanceof Scene) return Float.NEGATIVE_INFINITY;
        return sortValue;
    }

    public int compareTo(Object o)
    {
        return Float.compare(getEventOrder(), ((Entity2)o).getEventOrder());
    }

    /*************************
     * LIFECYCLE
     *************************/

    /**
     * The one-time load step.
     */
    public void update()
    {
        finished = true;
    }

    /**
     * Runs the one-time steps that are still due: the load step update() and, once the parts
     * are loaded, init(). Objects run it when they are added to a parent or a scene, so callers
     * can use what init() sets up right away.
     */
    public final void startUp()
    {
        if (!finished) update();
        if (!initialized && !disposed)
        {
            loadParts();
            init();
        }
    }

    /**
     * Runs the load steps of the object's parts before its own init(), so they are ready when it
     * sets them up. The base object has no parts.
     */
    protected void loadParts()
    {
    }

    /**
     * Runs once, on the first frame, after the object's layout exists.
     */
    public void init()
    {
        initialized = true;
    }

    /**
     * Runs once, on the first frame the object is updated in its place.
     */
    public void onActivate()
    {
    }

    /**
     * The per-frame step.
     */
    public void update(float dt)
    {
        if (disposed) return;
        act(dt);
    }

    /**
     * Runs the one-time steps that are still due, then onTick and the components. Objects that
     * are only acted on (as during a scene transition) start up here too.
     */
    public void act(float dt)
    {
        startUp();
        if (!activated)
        {
            activated = true;
            onActivate();
        }
        if (disposed) return;
        onTick(dt);
        if (disposed || components.isEmpty()) return;
        Object[] list = components.toArray();
        for (int i = 0; i < list.length; i++)
        {
            Entity2 c = (Entity2)list[i];
            if (!c.disposed && c.enabled) c.update(dt);
        }
    }

    public void onTick(float dt)
    {
    }

    public boolean isActive()
    {
        return active && !disposed;
    }

    public boolean isLoaded()
    {
        return finished;
    }

    public void onDispose()
    {
    }

    /**
     * Removes the object from the event system, disposes its components and tells its owner.
     */
    public void dispose()
    {
        if (disposed) return;
        disposed = true;
        onDispose();
        Event.deregister(this);
        Object[] list = components.toArray();
        for (int i = 0; i < list.length; i++)
        {
            ((Entity2)list[i]).dispose();
        }
        components.clear();
        if (owner != null && removeMessage != null)
        {
            owner.handleEvent(new Event(this, EventType.GAME, removeMessage));
        }
    }

    /**
     * Returns pooled resources; the base object holds none.
     */
    public void release()
    {
    }

    /**
     * Detaches the object from its host and disposes it.
     */
    public void remove()
    {
        if (parent != null) parent.removeComponent(this);
        dispose();
    }

    /*************************
     * COMPONENTS
     *************************/

    public void addComponent(Entity2 c)
    {
        if (c == null || components.contains(c)) return;
        c.parent = this;
        c.owner = this;
        components.add(c);
        c.startUp();
    }

    public void attach(Entity2 c)
    {
        addComponent(c);
    }

    public Entity2 getComponent(String name)
    {
        for (int i = 0; i < components.size(); i++)
        {
            Entity2 c = (Entity2)components.get(i);
            if (c.name.equals(name)) return c;
        }
        return null;
    }

    public boolean hasComponent(String name)
    {
        return getComponent(name) != null;
    }

    public void removeComponent(String name)
    {
        Entity2 c = getComponent(name);
        if (c != null) removeComponent(c);
    }

    public void removeComponent(Entity2 c)
    {
        if (components.remove(c))
        {
            c.dispose();
            c.parent = null;
        }
    }

    /**
     * @return The component list itself (raw, so callers may iterate it as any component type).
     */
    public ArrayList getComponents()
    {
        return components;
    }

    public Entity2 getParent()
    {
        return parent;
    }

    public Entity2 getRoot()
    {
        Entity2 e = this;
        while (e.parent != null) e = e.parent;
        return e;
    }

    /*************************
     * ACTIONS AND EVENTS
     *************************/

    public void addAction(Action a)
    {
        actions.add(a);
    }

    public Action getAction(String name)
    {
        for (Action a : actions)
        {
            if (a.name.equals(name)) return a;
        }
        return null;
    }

    public void removeAction(String name)
    {
        Action a = getAction(name);
        if (a != null) actions.remove(a);
    }

    public void clearActions()
    {
        actions.clear();
    }

    /**
     * Fires the actions whose trigger matches the event, in the order they were added, until one
     * stops it.
     */
    protected final void fireActions(Event e, boolean explicitOnly)
    {
        if (actions.isEmpty()) return;
        Action[] list = actions.toArray(new Action[actions.size()]);
        for (int i = 0; i < list.length; i++)
        {
            Action a = list[i];
            if (explicitOnly && a.trigger.source != e.source) continue;
            if (a.matches(e))
            {
                if (a.endMode == ActionEnd.KILL) actions.remove(a);
                else if (a.endMode == ActionEnd.TOGGLE) a.enabled = false;
                a.fire(this);
                if (a.consumeMode == ConsumeMode.CATCH) e.stop();
                if (e.isStopped() || disposed) return;
            }
        }
    }

    /**
     * The entry point for every event that reaches this object: its actions fire first, then the
     * built-in messages are handled, then onEvent.
     */
    public void handleEvent(Event e)
    {
        if (disposed) return;
        fireActions(e, false);
        if (e.isStopped() || disposed) return;
        if (e.source == this && e.type == EventType.GAME && handleCommand(e)) return;
        onEvent(e);
    }

    /**
     * Handles the messages every object understands when they come from itself: "kill" and
     * "destroy" remove it, "enable_trigger" re-arms the action named in the data. A "kill" or
     * "destroy" that carries data is a request for the object's own handler (the board's
     * "destroy" names the tile to remove), so it goes on to onEvent.
     *
     * @return true if the event was handled.
     */
    protected boolean handleCommand(Event e)
    {
        if ((e.message.equals("kill") || e.message.equals("destroy")) && e.data == null)
        {
            e.stop();
            remove();
            return true;
        }
        if (e.message.equals("enable_trigger"))
        {
            Action a = getAction((String)e.data);
            if (a != null) a.enabled = true;
            e.stop();
            return true;
        }
        return false;
    }

    public void onEvent(Event e)
    {
    }

    public String getName()
    {
        return name;
    }

    public String describe()
    {
        return typeName + " " + name + " (" + getClass().getSimpleName() + ")";
    }

    @Override
    public String toString()
    {
        return describe();
    }

    /*************************
     * DATA
     *************************/

    /**
     * Writes the name and the store. Values are written as text, so numbers come back as
     * Strings.
     */
    public void save(DataWriter dw)
    {
        dw.begin("Entity2");
        dw.write("name", name);
        for (Map.Entry<String, Object> entry : data.entrySet())
        {
            Object v = entry.getValue();
            if (v instanceof String || v instanceof Number || v instanceof Boolean)
            {
                dw.write(entry.getKey(), v.toString());
            }
        }
        dw.end();
    }

    public void serialize(DataWriter dw)
    {
        save(dw);
    }

    /**
     * Reads data written by save() into an existing object.
     */
    public static void loadInto(String text, Entity2 target)
    {
        DataReader dr = new DataReader(text);
        if (!dr.getType().equals(INIT))
        {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= " + INIT);
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        while (dr.hasNext())
        {
            String key = dr.next();
            String value = dr.next();
            if (key.equals("name")) target.name = value;
            else target.put(key, value);
        }
    }

    public static void deserializeInto(String text, Entity2 target)
    {
        loadInto(text, target);
    }

    public static Entity2 parse(String text)
    {
        Entity2 e = new Entity2("");
        loadInto(text, e);
        return e;
    }

    /*************************
     * COPY
     *************************/

    @Override
    public Copyable copy()
    {
        return copyInto(new Entity2(name));
    }

    /**
     * Copies the name, flags, store, components and actions. Stored values that can copy
     * themselves are copied deeply.
     */
    @Override
    public Copyable copyInto(Copyable base)
    {
        Entity2 e = (Entity2)base;
        e.name = name;
        e.enabled = enabled;
        e.active = active;
        e.visible = visible;
        e.sortValue = sortValue;
        e.removeMessage = removeMessage;
        e.data.clear();
        for (Iterator<Map.Entry<String, Object>> i = data.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry<String, Object> entry = i.next();
            Object v = entry.getValue();
            if (v instanceof Copyable) v = ((Copyable)v).copy();
            e.data.put(entry.getKey(), v);
        }
        for (int i = 0; i < components.size(); i++)
        {
            // Only components that know how to copy themselves are carried over.
            Entity2 c = (Entity2)components.get(i);
            Copyable cc = c.copy();
            if (cc.getClass() == c.getClass()) e.addComponent((Entity2)cc);
        }
        for (Action a : actions)
        {
            e.actions.add(a.copyFor(this, e));
        }
        return e;
    }
}
