package com.dranotec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The top-level entities of a scene, kept in depth order and grouped into camera layers. Adds and
 * removes wait until the next flush, which update() runs every frame, so entities can come and go
 * while the list is being walked.
 */
public final class EntityManager
{
    private static final Comparator<Entity> BY_LAYER_AND_DEPTH = new Comparator<Entity>() {
        public int compare(Entity a, Entity b) {
            if (a.layer != b.layer) return a.layer < b.layer ? -1 : 1;
            return Float.compare(a.position.getZ(), b.position.getZ());
        }
    };

    public Scene scene;

    private ArrayList<Entity> entities;
    private ArrayList<Entity> added;
    private ArrayList<Entity> removed;
    private ArrayList<Entity> orphans;
    private boolean profiling;

    /** @return The entities at exactly the given depth, in drawing order (TitleScene clears its credits texts at depth 100 this way). */
    public ArrayList getEntities(float depth)
    {
        ArrayList<Entity> list = new ArrayList<Entity>();
        for (Entity e : entities)
        {
            if (e.position.getZ() == depth && !removed.contains(e)) list.add(e);
        }
        for (Entity e : added)
        {
            if (e.position.getZ() == depth) list.add(e);
        }
        return list;
    }

    public EntityManager()
    {
        entities = new ArrayList<Entity>();
        added = new ArrayList<Entity>();
        removed = new ArrayList<Entity>();
        orphans = new ArrayList<Entity>();
    }

    /**
     * Adds a top-level entity on the next flush. An entity that was another's child is taken out
     * of that parent.
     */
    public void add(Entity e)
    {
        if (e == null) return;
        if (e.parent instanceof Entity)
        {
            Entity p = (Entity)e.parent;
            p.children.remove(e);
            e.parent = null;
            e.detachTransform();
        }
        if (e.manager != null && e.manager != this)
        {
            e.manager.remove(e);
        }
        e.manager = this;
        e.removed = false;
        removed.remove(e);
        if (!entities.contains(e) && !added.contains(e)) added.add(e);
        e.startUp();
    }

    public void addEntity(Entity e)
    {
        add(e);
    }

    /**
     * Takes the entity out on the next flush. It is disposed a flush later unless it has been
     * added somewhere again by then.
     */
    public void remove(Entity e)
    {
        if (e == null) return;
        if (added.remove(e))
        {
            if (e.manager == this) e.manager = null;
            orphans.add(e);
            return;
        }
        if (entities.contains(e) && !removed.contains(e)) removed.add(e);
    }

    public void remove(String name)
    {
        Entity e = find(name);
        if (e != null) remove(e);
    }

    /**
     * Applies the waiting adds and removes.
     */
    public void flush()
    {
        for (Entity e : orphans)
        {
            if (e.manager == null && e.parent == null && !e.persistent) e.dispose();
        }
        orphans.clear();
        for (Entity e : removed)
        {
            entities.remove(e);
            if (e.manager == this)
            {
                e.manager = null;
                e.removed = true;
                orphans.add(e);
            }
        }
        removed.clear();
        if (!added.isEmpty())
        {
            ArrayList<Entity> list = new ArrayList<Entity>(added);
            added.clear();
            for (Entity e : list)
            {
                if (e.manager == this && !entities.contains(e)) entities.add(e);
            }
            sort();
        }
    }

    public void applyChanges()
    {
        flush();
    }

    /**
     * Orders the entities by layer, then by depth; equal ones keep their order.
     */
    public void sort()
    {
        Collections.sort(entities, BY_LAYER_AND_DEPTH);
    }

    /**
     * Updates every entity once, then applies the changes made meanwhile.
     */
    public void update(float dt)
    {
        flush();
        Entity[] list = entities.toArray(new Entity[entities.size()]);
        for (int i = 0; i < list.length; i++)
        {
            Entity e = list[i];
            if (e.manager == this && !e.disposed && e.active) e.update(dt);
        }
        flush();
    }

    /**
     * @return The entity with the given name, including ones waiting to be added, or null.
     */
    public Entity find(String name)
    {
        for (Entity e : entities)
        {
            if (e.name.equals(name) && !removed.contains(e)) return e;
        }
        for (Entity e : added)
        {
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    /**
     * @return The entity at exactly the given depth, or null.
     */
    public Entity find(float depth)
    {
        for (Entity e : entities)
        {
            if (e.position.getZ() == depth && !removed.contains(e)) return e;
        }
        for (Entity e : added)
        {
            if (e.position.getZ() == depth) return e;
        }
        return null;
    }

    /**
     * @return A copy of the entity list, in drawing order.
     */
    public ArrayList getEntities()
    {
        return new ArrayList<Entity>(entities);
    }

    /**
     * @return The entities to draw, by layer and then depth.
     */
    public List getAll()
    {
        flush();
        ArrayList<Entity> list = new ArrayList<Entity>();
        for (Entity e : entities)
        {
            if (!e.disposed) list.add(e);
        }
        return list;
    }

    /**
     * @return The entities marked persistent, which move on to the next scene.
     */
    public List getPersistent()
    {
        ArrayList<Entity> list = new ArrayList<Entity>();
        for (Entity e : entities)
        {
            if (e.persistent && !e.disposed) list.add(e);
        }
        return list;
    }

    /**
     * Disposes every entity at once.
     */
    public void clear()
    {
        ArrayList<Entity> all = new ArrayList<Entity>(entities);
        all.addAll(added);
        entities.clear();
        added.clear();
        removed.clear();
        for (Entity e : all)
        {
            if (e.manager == this)
            {
                e.manager = null;
                e.dispose();
            }
        }
    }

    /**
     * Disposes the entities and the removed ones that found no new place.
     */
    public void dispose()
    {
        for (Entity e : orphans)
        {
            if (e.manager == null && e.parent == null) e.dispose();
        }
        orphans.clear();
        clear();
    }

    public void toggleProfiling()
    {
        profiling = !profiling;
        Log.log(LogLevel.MAJOR, "Profiling " + (profiling ? "on" : "off") + ": " + entities.size() + " entities.");
    }
}
