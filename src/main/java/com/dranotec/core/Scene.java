package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene object contains a single state of the game, functioning as an
 * entity in the Entity structure.
 * 
 * A Scene manages its layers, its assets and its registration with the
 * event system.
 */
public abstract class Scene extends Entity2 {

    /*
     * Set once the scene has been entered; isActive() returns false
     * while it is unset.
     */
    private boolean active;

    /*
     * If true, draw() clears the screen with the clear color before
     * drawing the layers.
     */
    protected boolean loaded;
    
    // Global debug flag
    public static boolean debugMode = true;
    
    // Frame counter
    private int frameCount;
    
    // Per-scene pause flag
    private boolean paused;
    
    // The color the background is flooded with
    private Color clearColor;
    
    // Z-Axis layering manager (see EntityManager)
    public EntityManager layers;

    // References to all the assets the scene needs
    private List assetKeys;
    
    // Camera assigned to the scene
    private Camera3 camera;

    // Boolean value that is true if the scene is freezing the update cycle for transition effects
    public boolean inTransition;

    public boolean updating;

    // If true, update() enters the scene instead of sorting the layers
    public boolean pendingStart;

    public boolean rendering;

    // If true, the time the scene takes to draw is recorded in the fps counter
    private boolean profiling;

    private static long timestamp;

    /**
     * Initializes the object to its default state and registers it
     * with the event system.
     */
    public Scene(final String n) {
        super(n);
        typeName = "Scene";
        layers = new EntityManager();
        layers.scene = this;
        
        assetKeys = new ArrayList();
        
        camera = null;
        
        frameCount = 0;
        clearColor = new Color(30,30,100,1);
        
        loaded = true;
        active = false;
        inTransition = false;

        updating = true;
        pendingStart = false;
        rendering = false;
        
        profiling = true;

        // The scene listens on eight event types, and dispose() removes it through deregister.
        Event.register(this, EventType.GAME);
        Event.register(this, EventType.KEYBOARD);
        Event.register(this, EventType.MOUSE);
        Event.register(this, EventType.CONTROLLER);
        Event.register(this, EventType.MOTION);
        Event.register(this, EventType.GUI);
        Event.register(this, EventType.NETWORK);
        Event.register(this, EventType.ERROR);
    }

    private int getFrameOffset() {
        return 0;
    }

    /**
     * Does nothing once finished. Every asset key is loaded on each update. A pending start enters
     * the scene instead of sorting, since enter() sorts the layers itself.
     */
    @Override
    public void update() {
        if (finished) {
            return;
        }
        
        super.update();
        
        // Reset the batch
        Core.restartBatch();

        // Load assets
        for (Object assetKey : assetKeys) {
            Assets.load((String) assetKey);
        }

        // If the scene is waiting to call enter, do so.
        if (pendingStart) {
            enter();
        }
        else {
            // Sort the layers (where necessary)
            layers.sort();
        }
    }

    /**
     * Returns early once disposed is set. layers is nulled here, which act() checks for when the
     * scene is disposed while its layers update.
     */
    @Override
    public final void dispose() {
        if (disposed) {
            return;
        }
        layers.dispose();
        layers = null;
        Event.deregister(this);

        for (Object assetKey : assetKeys) {
            Assets.unload((String) assetKey);
        }

        super.dispose();
        System.gc();
    }

    /**
     * Entering twice does nothing. The batch is restarted before onEnter(), and the layers are
     * sorted after it, so anything it adds is in order.
     */
    public final void enter() {
        if (active) {
            return;
        }
        active = true;
        Core.restartBatch();
        onEnter();
        layers.sort();
    }

    protected abstract void onEnter();

    private void exitState() {
        if (!active) {
            return;
        }
        active = false;
    }

    protected abstract void onExit();

    public final boolean isEntered() {
        return active;
    }

    private void loadAssets() {
        for (Object assetKey : assetKeys) {
            Assets.load((String) assetKey);
        }
    }

    private void unloadAssets() {
        for (Object assetKey : assetKeys) {
            Assets.unload((String) assetKey);
        }
    }

    /**
     * The batch is restarted only when this scene is the current one.
     */
    private void setCamera(Camera3 c) {
        camera = c;
        if (Core.getCurrentScene() == this) {
            Core.restartBatch();
        }
    }

    public final Camera3 getCamera() {
        return camera;
    }

    /**
     * Timing starts after super.act(), so the recorded step covers only the layer updates. During
     * a transition only the transition layer, the cursor (off Android) and the top layer act.
     */
    @Override
    public void act(float delta) {
        // Process entity updates
        super.act(delta);

        // Start recording time
        long start = System.nanoTime();

        if (!inTransition) {
            // Update the z-layer buckets
            layers.update(delta);
        }
        else {
            // Update the transition layer if possible, clearing the buckets if it
            // is missing
            Entity top;
            // The transition layer is found at depth 999999; without it all buckets are cleared.
            if ((top = layers.find(999999.0F)) != null) {
                top.act(delta);
            }
            else {
                System.err.println("TRANSITION LAYER WAS NULL!");
                layers.clear();
            }

            if (layers == null) return; // The scene was disposed during the update

            if (Platform.ANDROID != Core.platform) {
                // Update the mouse cursor
                Entity cursor;
                if ((cursor = layers.find("mouse_cursor")) != null) cursor.act(delta);
            }

            // Update the top layer if possible
            Entity debug;
            // This is the same depth ScreenshotListener uses for its confirmation text.
            if ((debug = layers.find(1E10F)) != null) debug.act(delta);
        }

        // Check the time the scene takes to update
        long deltaTime = System.nanoTime() - start;
        // layers may be null here if the scene was disposed during the normal update.
        if (layers != null) {
            FpsCounter debug;
            if ((debug = (FpsCounter) layers.find("fps_counter")) != null) debug.recordStep(deltaTime);
        }
    }

    /**
     * Entities are drawn in the order getAll() returns. The camera is fetched only when the layer
     * number changes, starting from Core.mainLayer for layer 0.
     */
    public final void draw() {
        long start = 0;
        // Without profiling, start stays 0 and is never read.
        if (profiling) {
            start = System.nanoTime();
        }

        // Draw the layers in numerical ascending order
        List lays = layers.getAll();

        // Clear the screen
        if (loaded) {
            // The color buffer is cleared only while loaded is set; otherwise the previous
            // contents stay underneath.
            Gdx.gl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }

        int layerLow = 0;
        CameraGroup cam = Core.mainLayer;
        for (Object lay : lays) {
            // Switch the camera if necessary
            final Entity e = (Entity) lay;
            if (e.layer != layerLow) {
                cam = Core.getLayer(e.layer);
                layerLow = e.layer;
            }

            // Draw the entity
            e.draw(cam);
        }

        // End drawing for this batch
        Core.endDrawing();

        // Check the time the scene takes to draw
        if (profiling) {
            long delta = System.nanoTime() - start;
            FpsCounter debug;
            if ((debug = (FpsCounter) layers.find("fps_counter")) != null) {
                debug.recordDraw(delta);
            }
        }
    }

    /**
     * Returns true if the Core's current scene is this Scene and the scene
     * is finished, entered and not in a transition.
     * @return true if the scene is able to update.
     */
    @Override
    public final boolean isActive() {
        if (Core.getCurrentScene() == this) {
            if (finished && active && !inTransition) {
                return true;
            }
        }
        return false;
    }

    /**
     * Events from all eight registered types arrive here and go on to the scene's actions and
     * onEvent.
     */
    @Override
    public void handleEvent(Event e) { super.handleEvent(e); }

}
