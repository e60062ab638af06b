/*
 * Gives tests a running headless libGDX application whose GL calls go to a dynamic proxy, plus
 * helpers that drive frames, capture error events and redirect user files. start must run before
 * anything builds textures, batches or shaders, because those read Gdx.gl. frame writes the delta
 * by reflection and then calls Core.update and Core.draw in that order. ErrorCatcher records every
 * ERROR event that is not a WARNING report and stops it. useTempUserFolder changes the static
 * Server.userPath, so each call redirects all later saves and loads.
 */
package com.dranotec.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts libGDX's headless backend once, with a GL20 stand-in that hands out ids and reports
 * success, so textures, sprite batches and shape renderers can be built without a display.
 */
public final class GdxTestSupport {
    /**
     * Guards against creating a second HeadlessApplication; start is synchronized so two callers
     * cannot both see false.
     */
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // A negative rate turns off the backend's own rendering, so the engine only advances when
        // a test calls frame.
        config.updatesPerSecond = -1;
        new HeadlessApplication(new ApplicationAdapter() {}, config);
        // Ids begin at 1 because GL treats 0 as "no object".
        AtomicInteger ids = new AtomicInteger(1);
        GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
            (proxy, method, args) -> {
                String name = method.getName();
                if (name.startsWith("glGen") || name.startsWith("glCreate")) {
                    // Buffer forms such as glGenBuffers(2, buf) fill every remaining slot, here
                    // with 1 and 2 on a first call; single forms return one id.
                    if (args != null && args.length > 1 && args[1] instanceof IntBuffer) {
                        IntBuffer b = (IntBuffer) args[1];
                        while (b.hasRemaining()) b.put(ids.getAndIncrement());
                        return null;
                    }
                    return ids.getAndIncrement();
                }
                // Compile and link status read as 1 so shaders count as built, while active
                // attribute and uniform counts read as 0 so nothing is enumerated; put(0, ...)
                // writes without moving the buffer position.
                if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                    int pname = (Integer) args[1];
                    boolean count = pname == GL20.GL_ACTIVE_ATTRIBUTES || pname == GL20.GL_ACTIVE_UNIFORMS;
                    ((IntBuffer) args[2]).put(0, count ? 0 : 1);
                    return null;
                }
                if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
                // Any other call gets a default for its return type, and void or object returns
                // get null.
                Class<?> r = method.getReturnType();
                if (r == String.class) return "";
                if (r == boolean.class) return false;
                if (r == int.class) return 0;
                if (r == float.class) return 0f;
                return null;
            });
        // Both fields are set so code using either one reaches the proxy.
        Gdx.gl = gl;
        Gdx.gl20 = gl;
        started = true;
    }

    /**
     * Sets the frame time the next Core.update() reads from the headless graphics.
     */
    public static void setDeltaTime(float dt) {
        try {
            // Reads the headless graphics' private deltaTime field, so this only works after
            // start; a missing field surfaces as IllegalStateException.
            java.lang.reflect.Field f = Gdx.graphics.getClass().getDeclaredField("deltaTime");
            f.setAccessible(true);
            f.setFloat(Gdx.graphics, dt);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs one engine frame of dt seconds.
     */
    public static void frame(float dt) {
        // The delta is set first so update reads this frame's value.
        setDeltaTime(dt);
        Core.update();
        Core.draw();
    }

    /**
     * Catches ERROR events before Core's handler, which would end the program on a critical one.
     */
    public static final class ErrorCatcher extends Entity2 {
        public final java.util.List<String> critical = new java.util.ArrayList<String>();

        public ErrorCatcher() {
            super("error_catcher");
            Event.register(this, EventType.ERROR);
        }

        @Override
        public void handleEvent(Event e) {
            // Events whose data is not an ErrorReport count as critical too.
            if (!(e.data instanceof ErrorReport) || ((ErrorReport) e.data).getSeverity() != ErrorSeverity.WARNING) {
                // String.valueOf turns null details into "null" rather than failing.
                String detail = e.data instanceof ErrorReport ? String.valueOf(((ErrorReport) e.data).getDetails()) : "";
                critical.add(e.message + " " + detail);
                // Stopping the event keeps it from reaching handlers after this one.
                e.stop();
            }
        }
    }

    /**
     * Points the engine's user files at a fresh temporary folder.
     */
    public static File useTempUserFolder() throws Exception {
        File dir = Files.createTempDirectory("star_reaction_test").toFile();
        // deleteOnExit removes the folder only if it is empty at exit, so saved files keep it on
        // disk.
        dir.deleteOnExit();
        Server.userPath = dir.getAbsolutePath();
        return dir;
    }
}
