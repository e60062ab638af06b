package com.dranotec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * A visual scene-graph node: a position (z is the depth), rotation, scale, size, a sprite holder,
 * a colour, child entities, components and actions. Children are placed relative to their parent.
 * A Scene's EntityManager updates and draws the top-level entities.
 */
public class Entity extends Entity2
{
    private final static String INIT = "<Entity>";

    private static final Comparator<Entity> BY_DEPTH = new Comparator<Entity>() {
        public int compare(Entity a, Entity b) {
            return Float.compare(a.position.getZ(), b.position.getZ());
        }
    };

    /** The position relative to the parent; x and y in world units, z the depth. */
    public final Point position;
    // Other names the code uses for the position (the same object).
    public final Point transform;
    public final Point location;
    public final Point camera;
    public final Point geometry;
    public final Point layout;

    public final Rotation rotation;
    public final Scale scale;

    /** Width and height in x and y; when set, the sprite is stretched to it. */
    public final Point size;

    /** A drawing offset of the sprite, used for shakes. */
    public final Point offset;

    /** The point, relative to the position, that the entity turns and scales around. */
    public final Point pivot;

    public final GraphicsHolder sprite;
    // Other names the code uses for the sprite holder (the same object).
    public final GraphicsHolder graphic;
    public final GraphicsHolder sprites;
    public final GraphicsHolder texture;

    public final Color color;
    // The colour under its other name (the same object).
    public final Color tint;

    /** The child entities only; components are kept apart. */
    public ArrayList children;

    /** The camera layer the entity is drawn through (Core.getLayer). */
    public int layer;

    public boolean hidden;
    public boolean persistent;
    public boolean removed;
    public boolean destroyed;
    public boolean dirty;
    public boolean locked;
    public boolean frozen;
    public boolean suspended;
    public boolean interactive;
    public boolean collidable;
    public boolean collisionEnabled;
    public boolean registered;
    public boolean alwaysCollide;
    public boolean updateEnabled;
    public boolean drawEnabled;
    public boolean screenSpace;
    public boolean topmost;
    public boolean additive;
    public boolean followsParent;
    public boolean inUse;
    public boolean updatable;
    public boolean sortable = true; // false: left out of the depth sort of its entity list (the parbox panel); nothing reads it yet.
    public boolean closing; // true: closed along with its panel (ParboxPanel.close sets it on itself and its children); nothing reads it yet.

    // Flags set on particles and effect pieces.
    public boolean selectable = true; // false: not to be picked by the pointer (targeter overlays, pieces being pulled into a black hole); nothing reads it yet.
    public boolean draggable; // true: the pointer may drag it around (the gun sets false); nothing reads it yet.
    public boolean dimmable; // true: darkened along with the scene when the scene is dimmed (special bar and its overlay); nothing reads it yet.
    public boolean fadeOnEnd; // true: fades out as its life ends (ice chunks).
    public boolean ignoreDepth; // true: drawn without depth sorting, over the effect it belongs to (lightning sparks).
    public boolean noEvents; // true: takes no part in events (acid particles).
    public boolean autoRotate; // true: turns to face the way it moves (acid particles).
    public boolean usesPhysics; // true: moved by physics forces such as the gravity of an effect group (acid particles).
    public boolean isParticle; // true: a short-lived particle of an effect (acid and ice particles).
    public boolean inheritsParentTransform = true; // false: a spawned copy no longer follows the entity that made it (ice trail particles).
    public boolean transparent; // true: drawn see-through (lava particles).
    public boolean killOnOffscreen; // true: removed once it has left the screen (lava and laser particles).
    public boolean ghost; // true: passes through everything, neither colliding nor taking input (acid trail drops).
    public boolean managed = true; // false: taken off its parent (board, targeter) and kept updating through the world list (swapped stars, absorbed pieces).
    public boolean disposeOffscreen; // true: removed once it has left the screen (award popup stars).
    public boolean template; // true: a template that emitters copy, not a live particle itself (medal sparkles).
    public boolean randomOrientation; // true: each copy is emitted facing a random way (ice chunks).
    public boolean relativeToEmitter; // true: moves with the emitter that made it (ice chunks).
    public final Point hitbox = new Point(0, 0, 0); // collision box size, x = width and y = height (lava shot); nothing reads it yet.
    public boolean randomFrame; // true: each copy starts its animation at a random frame (lava drops).
    public boolean fullBright; // true: drawn at full brightness, not shaded by the scene (lava shots and drops).
    public boolean expired; // true: removed once its colour or scale tween has finished (beam vapour particles).
    public boolean fadeOut; // true: removed once its colour has faded out (vapour, acid and lightning particles).
    public boolean autoRemove; // true: removed once it has shrunk or faded to nothing (acid particles, sparks).
    public boolean rotates; // true: turned by its rotation velocity (star fragments).
    public boolean moves; // true: moved by its position velocity and acceleration (star fragments).
    public boolean shadowed = true; // false: casts no shadow (laser sparks).
    public boolean removeWhenDone; // true: removed once its tweens and animation have finished (sparks, acid drops).
    public boolean lit = true; // false: drawn at full brightness, not shaded by the scene (cloud particles, gun flashes).
    public boolean culled; // true: scrolled out of its list's view, so not drawn (SelectWindow rows and headers).
    public boolean xFlip; // true: drawn mirrored left to right (level button pieces).
    public boolean yFlip; // true: drawn mirrored top to bottom (level button pieces).
    public boolean repeat = true; // false: its sprite animation plays once instead of looping (level button icon and label); nothing reads it yet.
    public boolean immutable; // true: its layout is complete and is not to be changed (set at the end of LevelButton.init); nothing reads it yet.

    // Bounds, recomputed by updateBounds().
    public boolean boundsDirty;
    public float boundsWidth;
    public float boundsHeight;
    public float left;
    public float right;
    public float top;
    public float bottom;

    /** The EntityManager holding this entity at the top level, if any. */
    EntityManager manager;

    /** @return The object holding this entity: its parent, else the scene whose entity list holds
     *         it, else null. */
    public Entity2 getContainer()
    {
        if (parent != null) return parent;
        return manager != null ? manager.scene : null;
    }

    private final Transform link;
    private HashSet<String> flags;

    /** Takes a child out of this entity without disposing it, so that it can be added somewhere
     * else (removeChild disposes the child). */
    public void detach(Entity2 e)
    {
        if (e == null || !children.remove(e)) return;
        ((Entity)e).link.attachTo(null);
        e.parent = null;
    }

    /** Refreshes the cached world rotation, scale and bounds of the entity and its children after
     * children or components were attached to it. */
    public void updateAttachments()
    {
        link.markDirty(TransformField.ROTATION);
        link.markDirty(TransformField.SCALE);
    }

    /** Reads an action written as data (the value of a "deserialize_action" key) and adds it.
     * The data is {@code <Action>} with name, trigger (a nested {@code <Event>}), response (a
     * nested {@code <Event>}; repeatable), scope (LOCAL, TARGET or GLOBAL), end_mode (NONE, TOGGLE
     * or KILL), consume_mode (PASS or CATCH), repeats and enabled. An event source may name this
     * entity or one of its children or components; a trigger without a source matches any source,
     * a response without one comes from this entity. typeTag is the header of the data that held
     * the action; it is named in the error posted for data that is not an action.
     */
    public void deserializeAction(String typeTag, String data)
    {
        DataReader dr = new DataReader(data);
        if (!dr.getType().equals("<Action>"))
        {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= <Action> (in " + typeTag + ")");
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
            return;
        }
        String actionName = "";
        Event trigger = null;
        ArrayList<Event> responses = new ArrayList<Event>();
        Scope scope = Scope.LOCAL;
        ActionEnd end = ActionEnd.NONE;
        ConsumeMode consume = ConsumeMode.PASS;
        int repeats = -1;
        boolean enabled = true;
        while (dr.hasNext())
        {
            String key = dr.next();
            if (key.equals("name")) actionName = dr.next();
            else if (key.equals("trigger")) trigger = resolveActionEvent(Event.parse(dr.next()), true);
            else if (key.equals("response")) responses.add(resolveActionEvent(Event.parse(dr.next()), false));
            else if (key.equals("scope")) scope = Scope.valueOf(dr.next());
            else if (key.equals("end_mode")) end = ActionEnd.valueOf(dr.next());
            else if (key.equals("consume_mode")) consume = ConsumeMode.valueOf(dr.next());
            else if (key.equals("repeats")) repeats = dr.nextInt();
            else if (key.equals("enabled")) enabled = dr.nextBoolean();
            else dr.next();
        }
        if (trigger == null) return;
        Action a = new Action(actionName, trigger, responses.toArray(new Event[responses.size()]), scope);
        a.endMode = end;
        a.consumeMode = consume;
        a.repeats = repeats;
        a.enabled = enabled;
        addAction(a);
    }

    /**
     * Replaces the stand-in source of a parsed event (an object carrying only the name) with this
     * entity, or with its child or component of that name; an unknown name keeps the stand-in.
     */
    private Event resolveActionEvent(Event e, boolean trigger)
    {
        String n = e.source == null ? "" : e.source.name;
        Entity2 source = e.source;
        if (n.equals("")) source = trigger ? null : this;
        else if (n.equals(name)) source = this;
        else if (findChild(n) != null) source = findChild(n);
        else if (getComponent(n) != null) source = getComponent(n);
        return new Event(source, e.type, e.message, e.data);
    }

    /** The game time (Core.elapsedTime) at which the entity was created; a particle copy is created when emitted. */
    private final float createdAt = Core.elapsedTime;

    /** Marks the cached state stale after the entity's looks or attachments changed: it is flagged
     * dirty, and its world angle, world scale and bounds (and its children's) are recomputed on
     * next use. */
    public void refresh()
    {
        dirty = true;
        link.markDirty(TransformField.ROTATION);
        link.markDirty(TransformField.SCALE);
    }

    /**
     * @return The seconds of game time since the entity was created.
     */
    public float getAge()
    {
        return Core.elapsedTime - createdAt;
    }

    /**
     * @return true once the entity has been taken out of its scene or disposed (e.g. by a "kill").
     */
    public boolean isDead()
    {
        return removed || disposed;
    }

    public Entity(String name)
    {
        super(name);
        typeName = "Entity";
        link = new Transform(this);
        position = new Point(0, 0, 0);
        position.entity = this;
        transform = position;
        location = position;
        camera = position;
        geometry = position;
        layout = position;
        rotation = Rotation.obtain(0);
        rotation.owner = link;
        rotation.tween = new Tween();
        scale = Scale.obtain(1, 1);
        scale.owner = link;
        scale.tween = new Tween();
        size = new Point(0, 0, 0);
        offset = new Point(0, 0, 0);
        pivot = new Point(0, 0, 0);
        sprite = new GraphicsHolder();
        graphic = sprite;
        sprites = sprite;
        texture = sprite;
        color = new Color(1, 1, 1, 1);
        color.entity = this;
        tint = color;
        children = new ArrayList();
        flags = new HashSet<String>();
        layer = 0;
        interactive = true;
        collidable = true;
        collisionEnabled = true;
        updateEnabled = true;
        drawEnabled = true;
        updatable = true;
        sprite.attachToStage(this);
    }

    public static Entity create(String name)
    {
        return new Entity(name);
    }

    public static Entity findEntity(String name)
    {
        return create(name);
    }

    /*************************
     * CHILDREN
     *************************/

    /**
     * Adds a child entity; any other object is attached as a component.
     */
    public void addChild(Entity2 e)
    {
        if (e == null) return;
        if (!(e instanceof Entity))
        {
            addComponent(e);
            return;
        }
        Entity child = (Entity)e;
        if (child.parent instanceof Entity && child.parent != this)
        {
            ((Entity)child.parent).children.remove(child);
        }
        else if (child.manager != null)
        {
            child.manager.remove(child);
            child.manager.flush();
        }
        if (!children.contains(child)) children.add(child);
        child.parent = this;
        child.removed = false;
        child.link.attachTo(this);
        child.startUp();
    }

    public void addEntity(Entity2 e)
    {
        addChild(e);
    }

    /**
     * Attaches a component (a value, a timer or an effect).
     */
    public void addValue(Entity2 c)
    {
        addComponent(c);
    }

    public void addEffect(Entity2 c)
    {
        addComponent(c);
    }

    public void removeChild(Entity2 e)
    {
        if (children.remove(e))
        {
            ((Entity)e).link.attachTo(null);
            e.parent = null;
            ((Entity)e).dispose();
        }
        else if (e != null && !(e instanceof Entity))
        {
            removeComponent(e);
        }
    }

    public void removeChild(String name)
    {
        Entity e = findChild(name);
        if (e != null) removeChild(e);
    }

    /**
     * @return The first child with the given name, or null.
     */
    public Entity findChild(String name)
    {
        for (int i = 0; i < children.size(); i++)
        {
            Entity e = (Entity)children.get(i);
            if (e.name.equals(name)) return e;
        }
        return null;
    }

    public Entity find(String name)
    {
        return findChild(name);
    }

    public Entity getChild(String name)
    {
        return findChild(name);
    }

    public ArrayList<Entity> getChildren()
    {
        return new ArrayList<Entity>(children);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public Scene getScene()
    {
        Entity2 root = getRoot();
        if (root instanceof Entity && ((Entity)root).manager != null) return ((Entity)root).manager.scene;
        return Core.getCurrentScene();
    }

    /*************************
     * FLAGS
     *************************/

    public boolean hasFlag(String flag)
    {
        return flags.contains(flag);
    }

    public void addFlag(String flag)
    {
        flags.add(flag);
    }

    public void removeFlag(String flag)
    {
        flags.remove(flag);
    }

    /*************************
     * SIZE AND BOUNDS
     *************************/

    public void setSize(float w, float h)
    {
        size.set(w, h);
        boundsDirty = true;
    }

    /**
     * @return The width before scaling: the set size, else the current sprite's.
     */
    public float computeWidth()
    {
        return size.getX() != 0 ? size.getX() : sprite.getWidth();
    }

    public float computeHeight()
    {
        return size.getY() != 0 ? size.getY() : sprite.getHeight();
    }

    public float getWidth()
    {
        return Math.abs(computeWidth() * scale.getScaleX());
    }

    public float getHeight()
    {
        return Math.abs(computeHeight() * scale.getScaleY());
    }

    public float width()
    {
        return getWidth();
    }

    /**
     * @return The larger of width and height.
     */
    public float getSize()
    {
        return Math.max(getWidth(), getHeight());
    }

    /**
     * Recomputes the bounding box in world units around the world position.
     */
    public void updateBounds()
    {
        float[] p = position.getAbsolute();
        float[] s = scale.getWorldScale();
        boundsWidth = Math.abs(computeWidth() * s[0]);
        boundsHeight = Math.abs(computeHeight() * s[1]);
        left = p[0] - boundsWidth / 2;
        right = p[0] + boundsWidth / 2;
        top = p[1] - boundsHeight / 2;
        bottom = p[1] + boundsHeight / 2;
        boundsDirty = false;
    }

    public float getLeft()
    {
        updateBounds();
        return left;
    }

    public float getRight()
    {
        updateBounds();
        return right;
    }

    public float getTop()
    {
        updateBounds();
        return top;
    }

    public float getBottom()
    {
        updateBounds();
        return bottom;
    }

    /**
     * Tells whether the entity takes part in events: it is active and not removed, and it belongs
     * to the current scene. An entity outside every scene (such as the template a layout asset
     * keeps) or in a scene kept in the background (such as the gameplay under the settings)
     * takes no input.
     */
    @Override
    public boolean isActive()
    {
        if (!super.isActive() || removed) return false;
        Entity2 root = getRoot();
        if (!(root instanceof Entity)) return true;
        EntityManager m = ((Entity)root).manager;
        if (m == null) return false;
        return m.scene == null || Core.getCurrentScene() == null || m.scene == Core.getCurrentScene();
    }

    public boolean isVisible()
    {
        if (!visible || hidden || disposed) return false;
        if (parent instanceof Entity) return ((Entity)parent).isVisible();
        return true;
    }

    /*************************
     * UPDATE
     *************************/

    /**
     * Moves, tweens and animates the entity, then updates its components and children.
     */
    @Override
    public void act(float dt)
    {
        if (!updateEnabled) return;
        position.update(dt);
        rotation.update(dt);
        scale.update(dt);
        size.update(dt);
        offset.update(dt);
        color.update(dt);
        sprite.update(dt);
        if (disposed) return;
        super.act(dt);
        if (disposed || removeIfDone()) return;
        if (children.isEmpty()) return;
        Object[] list = children.toArray();
        for (int i = 0; i < list.length; i++)
        {
            Entity child = (Entity)list[i];
            if (child.parent == this && !child.disposed && child.active) child.update(dt);
        }
    }

    /**
     * Removes a particle whose flags say it is spent: off the screen (killOnOffscreen,
     * disposeOffscreen), or faded or shrunk to nothing once its tweens have ended (fadeOut,
     * fadeOnEnd, expired, autoRemove, removeWhenDone).
     *
     * @return true if it was removed.
     */
    private boolean removeIfDone()
    {
        boolean spent = false;
        if ((killOnOffscreen || disposeOffscreen) && Core.mainLayer != null)
        {
            updateBounds();
            float margin = 200;
            spent = right < Core.mainLayer.getLeft() - margin || left > Core.mainLayer.getRight() + margin
                || bottom < Core.mainLayer.getBottom() - margin || top > Core.mainLayer.getTop() + margin;
        }
        if (!spent && (fadeOut || fadeOnEnd || expired || autoRemove || removeWhenDone) && color.isTweenFinished())
        {
            spent = color.alpha <= 0 || (scale.getScaleX() == 0 && scale.getScaleY() == 0);
        }
        if (spent) remove();
        return spent;
    }

    /**
     * Runs the children's load steps (update()), deepest first, before this entity's init().
     */
    @Override
    protected void loadParts()
    {
        Object[] list = children.toArray();
        for (int i = 0; i < list.length; i++)
        {
            Entity child = (Entity)list[i];
            child.loadParts();
            if (!child.finished && !child.disposed) child.update();
        }
    }

    /*************************
     * DRAW
     *************************/

    /**
     * Draws the entity unless it is hidden. (The visible flag is what VisibilityListener and the
     * input components test; it does not stop drawing.)
     */
    public void draw(CameraGroup cam)
    {
        if (hidden || culled || !drawEnabled || disposed) return;
        render(cam);
    }

    /**
     * Draws the children behind the entity (negative depth), its sprite, then the other children.
     */
    public void render(CameraGroup cam)
    {
        ArrayList<Entity> list = new ArrayList<Entity>(children);
        Collections.sort(list, BY_DEPTH);
        int i = 0;
        for (; i < list.size() && list.get(i).position.getZ() < 0; i++)
        {
            list.get(i).draw(cam);
        }
        drawSprite(cam);
        for (; i < list.size(); i++)
        {
            list.get(i).draw(cam);
        }
    }

    /**
     * Draws the current sprite at the world position, angle and scale, in the entity's colour.
     */
    protected void drawSprite(CameraGroup cam)
    {
        if (sprite.currentSprite == null) return;
        float[] p = position.getAbsolute();
        float[] s = scale.getWorldScale();
        if (pivot.getX() != 0 || pivot.getY() != 0)
        {
            // The sprite's centre sits at the local origin, which lies the pivot away from the
            // position.
            float a = rotation.getWorldAngle();
            float px = -pivot.getX() * s[0];
            float py = -pivot.getY() * s[1];
            p[0] += px * (float)Math.cos(a) - py * (float)Math.sin(a);
            p[1] += px * (float)Math.sin(a) + py * (float)Math.cos(a);
        }
        float w = computeWidth();
        float h = computeHeight();
        float fw = sprite.getWidth() == 0 ? 1 : w / sprite.getWidth();
        float fh = sprite.getHeight() == 0 ? 1 : h / sprite.getHeight();
        if (xFlip) fw = -fw;
        if (yFlip) fh = -fh;
        float[] ctm = new float[] {
            p[0], p[1], rotation.getWorldAngle(), s[0] * fw, s[1] * fh,
            offset.getX(), offset.getY(),
            color.red, color.green, color.blue, getWorldAlpha(), additive ? 1 : 0
        };
        sprite.draw(cam == null ? null : cam.viewport, ctm, 1);
    }

    /**
     * @return The alpha multiplied through the parents, so fading a parent fades its children.
     */
    public float getWorldAlpha()
    {
        float a = color.alpha;
        if (parent instanceof Entity) a *= ((Entity)parent).getWorldAlpha();
        return a;
    }

    /*************************
     * EVENTS
     *************************/

    /**
     * Besides the base messages, an entity understands "color.tweenTo", "location.tweenTo"
     * (also "position.tweenTo"), "scale.tweenTo" and "rotation.tweenTo" with their values in an
     * Object[]; the time and easing may be left out to use the component's presets.
     */
    @Override
    protected boolean handleCommand(Event e)
    {
        if (super.handleCommand(e)) return true;
        if (!e.message.endsWith(".tweenTo") || !(e.data instanceof Object[])) return false;
        Object[] v = (Object[])e.data;
        String field = e.message.substring(0, e.message.indexOf('.'));
        if (field.equals("color") || field.equals("tint"))
        {
            if (v.length >= 6) color.tweenTo(f(v[0]), f(v[1]), f(v[2]), f(v[3]), f(v[4]), (Easing)v[5]);
            else color.tweenTo(f(v[0]), f(v[1]), f(v[2]), f(v[3]));
        }
        else if (field.equals("location") || field.equals("position") || field.equals("transform"))
        {
            if (v.length >= 5) position.moveTo(f(v[0]), f(v[1]), f(v[2]), f(v[3]), (Easing)v[4]);
            else if (v.length == 3) position.moveTo(f(v[0]), f(v[1]), f(v[2]));
            else position.moveTo(f(v[0]), f(v[1]));
        }
        else if (field.equals("scale"))
        {
            if (v.length >= 4) scale.animateTo(f(v[0]), f(v[1]), f(v[2]), (Easing)v[3]);
            else scale.setScale(f(v[0]), f(v[1]));
        }
        else if (field.equals("rotation"))
        {
            if (v.length >= 3) rotation.animateFromCurrent(f(v[0]), f(v[1]), (Easing)v[2]);
            else rotation.setAngle(f(v[0]));
        }
        else return false;
        e.stop();
        return true;
    }

    private static float f(Object o)
    {
        return ((Number)o).floatValue();
    }

    /**
     * GAME events an entity raises about itself (arrivals, animation ends, timers) go on to its
     * parent as well.
     */
    @Override
    public void handleEvent(Event e)
    {
        super.handleEvent(e);
        if (!e.isStopped() && e.source == this && e.type == EventType.GAME && parent instanceof Entity
            && !parent.disposed)
        {
            parent.handleEvent(e);
        }
    }

    /*************************
     * REMOVAL
     *************************/

    /**
     * Takes the entity out of its parent or its EntityManager and disposes it.
     */
    @Override
    public void remove()
    {
        if (parent instanceof Entity)
        {
            ((Entity)parent).removeChild(this);
        }
        else if (manager != null)
        {
            manager.remove(this);
        }
        else if (parent != null)
        {
            super.remove();
        }
        else
        {
            dispose();
        }
    }

    public void destroy()
    {
        remove();
    }

    @Override
    public void dispose()
    {
        if (disposed) return;
        removed = true;
        destroyed = true;
        super.dispose();
        Object[] list = children.toArray();
        for (int i = 0; i < list.length; i++)
        {
            ((Entity)list[i]).dispose();
        }
    }

    /**
     * Restores the entity's transform and colour to their defaults.
     */
    public void reset()
    {
        position.reset();
        rotation.setAngle(0);
        scale.setScale(1, 1);
        color.set(1, 1, 1, 1);
    }

    /*************************
     * LAYOUT DATA
     *************************/

    /**
     * Builds this entity from a layout asset: the asset's entity lends its sprite, size and
     * colour, and a copy of each of its children is added.
     */
    public void load(Assets assets)
    {
        if (assets == null || assets.isEmpty() || !(assets.get(0) instanceof Entity)) return;
        Entity source = (Entity)assets.get(0);
        source.copyLooks(this);
        for (int i = 0; i < source.children.size(); i++)
        {
            addChild((Entity)((Entity)source.children.get(i)).copy());
        }
        for (int i = 0; i < source.components.size(); i++)
        {
            Copyable c = ((Entity2)source.components.get(i)).copy();
            if (c instanceof Entity2) addComponent((Entity2)c);
        }
    }

    public void loadLayout(Assets assets)
    {
        load(assets);
    }

    /**
     * Reads an entity's data: name, position (x, y, z), scale_x, scale_y, rotation, width,
     * height, the colour channels, layer, visible, sprite (an asset key, or "name=key" for a
     * named sprite), flag, layout (a layout asset whose children are copied in, as load() does)
     * and child/component (nested objects built through Assets.parse).
     */
    public static void deserializeInto(String data, Entity target)
    {
        DataReader dr = new DataReader(data);
        if (!dr.getType().equals(INIT))
        {
            ErrorReport er = ErrorReport.fromKey("data_cast_fail");
            er.addDetail(dr.getType() + " =/= " + INIT);
            Event.post(null, EventType.ERROR, "data_cast_fail", er);
        }
        float x = target.position.getX();
        float y = target.position.getY();
        float z = target.position.getZ();
        float sx = target.scale.getScaleX();
        float sy = target.scale.getScaleY();
        float[] c = target.color.toArray();
        while (dr.hasNext())
        {
            String key = dr.next();
            if (key.equals("name")) target.name = dr.next();
            else if (key.equals("x")) x = dr.readFloat();
            else if (key.equals("y")) y = dr.readFloat();
            else if (key.equals("z")) z = dr.readFloat();
            else if (key.equals("scale_x")) sx = dr.readFloat();
            else if (key.equals("scale_y")) sy = dr.readFloat();
            else if (key.equals("scale")) sx = sy = dr.readFloat();
            else if (key.equals("rotation")) target.rotation.setAngle(dr.readFloat());
            else if (key.equals("width")) target.size.set(dr.readFloat(), target.size.getY());
            else if (key.equals("height")) target.size.set(target.size.getX(), dr.readFloat());
            else if (key.equals("red")) c[0] = dr.readFloat();
            else if (key.equals("green")) c[1] = dr.readFloat();
            else if (key.equals("blue")) c[2] = dr.readFloat();
            else if (key.equals("alpha")) c[3] = dr.readFloat();
            else if (key.equals("layer")) target.layer = dr.nextInt();
            else if (key.equals("visible")) target.visible = dr.nextBoolean();
            else if (key.equals("flag")) target.addFlag(dr.next());
            else if (key.equals("layout")) target.load(Assets.load(dr.next()));
            else if (key.equals("sprite"))
            {
                String s = dr.next();
                int eq = s.indexOf('=');
                if (eq < 0) target.sprite.addDefaultSprite(Assets.load(s));
                else target.sprite.addSprite(s.substring(0, eq), Assets.load(s.substring(eq + 1)));
            }
            else if (key.equals("child") || key.equals("component"))
            {
                Object o = Assets.parse(dr.next());
                if (o instanceof Entity2) target.addChild((Entity2)o);
            }
            else target.put(key, dr.next());
        }
        target.position.set(x, y, z);
        target.scale.setScale(sx, sy);
        target.color.set(c[0], c[1], c[2], c[3]);
    }

    public static Entity parse(String data)
    {
        Entity e = new Entity("");
        deserializeInto(data, e);
        return e;
    }

    public void serialize(DataWriter dw)
    {
        dw.begin("Entity");
        dw.write("name", name);
        dw.writeFloat("x", position.getX());
        dw.writeFloat("y", position.getY());
        dw.writeFloat("z", position.getZ());
        dw.writeFloat("scale_x", scale.getScaleX());
        dw.writeFloat("scale_y", scale.getScaleY());
        dw.writeFloat("rotation", rotation.getAngle());
        dw.writeFloat("width", size.getX());
        dw.writeFloat("height", size.getY());
        dw.writeFloat("red", color.red);
        dw.writeFloat("green", color.green);
        dw.writeFloat("blue", color.blue);
        dw.writeFloat("alpha", color.alpha);
        dw.end();
    }

    /*************************
     * COPY
     *************************/

    /**
     * Copies the sprite, size, colour, transform and flags into another entity.
     */
    private void copyLooks(Entity e)
    {
        sprite.copyInto(e.sprite);
        e.sprite.attachToStage(e);
        e.size.set(size.getX(), size.getY());
        e.color.set(color.red, color.green, color.blue, color.alpha);
    }

    @Override
    public Copyable copy()
    {
        return copyInto(new Entity(name));
    }

    /**
     * Copies the whole entity: transform, looks, flags, store, components, actions and a copy of
     * each child.
     */
    @Override
    public Copyable copyInto(Copyable base)
    {
        Entity e = (Entity)super.copyInto(base);
        copyLooks(e);
        position.copyInto(e.position);
        // Running tweens are carried over; the copies keep their own entity's transform link.
        rotation.copyInto(e.rotation);
        e.rotation.owner = e.link;
        scale.copyInto(e.scale);
        e.scale.owner = e.link;
        offset.copyInto(e.offset);
        pivot.copyInto(e.pivot);
        color.copyInto(e.color);
        e.layer = layer;
        e.hidden = hidden;
        e.persistent = persistent;
        e.locked = locked;
        e.frozen = frozen;
        e.interactive = interactive;
        e.collidable = collidable;
        e.collisionEnabled = collisionEnabled;
        e.additive = additive;
        e.updateEnabled = updateEnabled;
        e.drawEnabled = drawEnabled;
        e.screenSpace = screenSpace;
        e.topmost = topmost;
        e.followsParent = followsParent;
        // A copy (an emitted particle) is removed when spent, as its template says.
        e.killOnOffscreen = killOnOffscreen;
        e.disposeOffscreen = disposeOffscreen;
        e.fadeOut = fadeOut;
        e.fadeOnEnd = fadeOnEnd;
        e.expired = expired;
        e.autoRemove = autoRemove;
        e.removeWhenDone = removeWhenDone;
        e.flags = new HashSet<String>(flags);
        for (int i = 0; i < children.size(); i++)
        {
            Entity child = (Entity)children.get(i);
            Copyable cc = child.copy();
            if (cc instanceof Entity) e.addChild((Entity)cc);
        }
        return e;
    }

    /**
     * Cuts the link to a parent's rotation and scale, as when the entity becomes top-level.
     */
    void detachTransform()
    {
        link.attachTo(null);
    }

    void markTransformDirty(TransformField field)
    {
        link.markDirty(field);
    }

    @Override
    protected float getEventOrder()
    {
        return position.getAbsolute()[2];
    }
}
