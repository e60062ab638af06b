/*
 * Starts the engine once for the whole class and drives it as a game does, through scenes,
 * entities, input and frames. Core.init runs with stderr captured, so its output can be checked
 * later. The ErrorCatcher is created after init and shared by every test, which is why tests
 * assert that its critical list is empty. Each scene test calls enterScene with its own name and
 * advances time through GdxTestSupport.frame. Other tests use EntityManager, Action triggers and
 * the controller listener directly, with a Proxy standing in for a pad.
 */
package com.dranotec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.controllers.Controller;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine as a game drives it: Core.init, a scene with entities, Core.update and Core.draw.
 */
class EngineTest {
    /**
     * This is shared across all tests; the warning test clears it first, so that only the
     * criticals it causes itself are counted.
     */
    static GdxTestSupport.ErrorCatcher errors;
    static String initOutput;

    /** A scene that records the GUI events it is sent. */
    static final class TestScene extends Scene {
        final List<Event> gui = new ArrayList<Event>();

        TestScene(String name) {
            super(name);
        }

        @Override
        protected void onEnter() {
        }

        @Override
        protected void onExit() {
        }

        @Override
        public void onEvent(Event e) {
            if (e.type == EventType.GUI) gui.add(e);
        }
    }

    @BeforeAll
    static void initCore() throws Exception {
        GdxTestSupport.start();
        GdxTestSupport.useTempUserFolder();
        // Stderr is swapped for a buffer during Core.init and restored in the finally block, so it
        // comes back even if init throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        // As the demo edition does (StarReactionListener): no update check.
        Core.checkUpdates = false;
        try {
            Core.init();
        } finally {
            System.setErr(err);
        }
        initOutput = captured.toString();
        // The catcher is created only after Core.init, so problems during init are judged from
        // initOutput instead.
        errors = new GdxTestSupport.ErrorCatcher();
        Core.engineStart();
    }

    /**
     * The scene is registered before it is selected by name, and each test passes a different
     * name.
     */
    private static TestScene enterScene(String name) {
        TestScene scene = new TestScene(name);
        Core.addScene(scene);
        Core.setSceneByName(name);
        return scene;
    }

    @Test
    void initCompletesWithTheMainLayerAndSettings() {
        assertFalse(initOutput.contains("Critical"), initOutput);
        assertNotNull(Core.mainLayer);
        assertEquals(1920f, Core.mainLayer.getWidth());
        assertNotNull(Core.settings);
        assertEquals("True", Core.settings.get("achievement_toasts"));
    }

    @Test
    void sceneUpdatesEntitiesAndActionsFireOnArrival() {
        TestScene scene = enterScene("SceneMove");
        Entity mover = Entity.create("mover");
        mover.sprite.setTexture(Assets.load("gfx/pixel"));
        mover.setSize(100, 100);
        // When the mover sends reached_target_location, this LOCAL action makes it send kill to
        // itself.
        mover.addAction(new Action("kill", new Event(mover, EventType.GAME, "reached_target_location"),
            new Event(mover, EventType.GAME, "kill"), Scope.LOCAL));
        Core.currentEntities.add(mover);
        // The move goes from x 0 to 200 over 0.1 s at a constant rate, so after one 0.05 s frame x
        // is 200 × 0.05 / 0.1 = 100.
        mover.position.moveTo(200, 50, 1, 0.1f, Easing.CONSTANT);

        GdxTestSupport.frame(0.05f);
        assertEquals(100, mover.position.getX(), 0.01);
        // Once a scene is entered, Core.currentEntities is that scene's layers.
        assertEquals(scene.layers, Core.currentEntities);
        // Two more frames carry the move past 0.1 s, through the kill and the removal, before
        // disposal is checked.
        GdxTestSupport.frame(0.05f);
        GdxTestSupport.frame(0.05f);

        assertTrue(mover.disposed);
        assertNull(Core.currentEntities.find("mover"));
        assertTrue(errors.critical.isEmpty(), errors.critical.toString());
    }

    @Test
    void mousePressOnAFlareBecomesAGuiPressFromItsEntity() {
        TestScene scene = enterScene("SceneButton");
        Entity button = Entity.create("play_btn");
        button.sprite.setTexture(Assets.load("gfx/pixel"));
        button.setSize(200, 100);
        button.position.set(0, 300, 5);
        // The Flare component is what turns mouse input over the button into GUI events whose
        // source is the button.
        button.addComponent(Flare.create());
        Core.currentEntities.add(button);
        // One frame runs first so that the button is in the scene before any input arrives.
        GdxTestSupport.frame(1 / 60f);

        // Screen (960, 840) is world (0, 300) on the 1920x1080 main layer.
        InputManager2.moveMouse(960, 840);
        // The press and the release each get their own frame; the test only asks for a "press"
        // event from the button somewhere in the recorded GUI events.
        InputManager2.pressMouseButton(960, 840, 'l');
        GdxTestSupport.frame(1 / 60f);
        InputManager2.releaseMouseButton(960, 840, 'l');
        GdxTestSupport.frame(1 / 60f);

        boolean pressed = false;
        for (Event e : scene.gui) {
            if (e.message.equals("press") && e.source == button) pressed = true;
        }
        assertTrue(pressed, "GUI events seen: " + scene.gui.size());

        // A press outside the button is no press.
        scene.gui.clear();
        // This point lies far outside the 200x100 button, so no "press" may be recorded even
        // though the release follows.
        InputManager2.pressMouseButton(100, 100, 'l');
        InputManager2.releaseMouseButton(100, 100, 'l');
        GdxTestSupport.frame(1 / 60f);
        for (Event e : scene.gui) {
            assertFalse(e.message.equals("press"));
        }
        assertTrue(errors.critical.isEmpty(), errors.critical.toString());
    }

    @Test
    void aWarningIsLoggedAndPlayGoesOn() {
        errors.critical.clear();
        TestScene scene = enterScene("SceneWarn");
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The warning is expected on stdout, so stdout is captured there for the length of one
        // frame and then restored.
        System.setOut(new PrintStream(captured, true));
        try {
            ErrorReport report = ErrorReport.fromKey("graphics_load_fail");
            report.addDetail("gfx/missing");
            // The error report is dispatched at once instead of posted; the frame afterwards lets
            // the engine finish handling it.
            Event.dispatch(new Event(null, EventType.ERROR, "graphics_load_fail", report));
            GdxTestSupport.frame(1 / 60f);
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("Warning: graphics_load_fail"), captured.toString());
        assertTrue(captured.toString().contains("gfx/missing"));
        assertTrue(errors.critical.isEmpty());
        // A warning must leave the same scene current and active, so play continues.
        assertEquals(scene, Core.getCurrentScene());
        assertTrue(scene.isActive());
    }

    @Test
    void entitiesAreKeptInLayerAndDepthOrder() {
        // A standalone EntityManager that is not attached to Core, so flush is called by hand.
        EntityManager m = new EntityManager();
        Entity back = Entity.create("back");
        back.position.set(0, 0, -5);
        Entity front = Entity.create("front");
        front.position.set(0, 0, 10);
        Entity overlay = Entity.create("overlay");
        overlay.layer = 1;
        overlay.position.set(0, 0, -100);
        m.add(front);
        m.add(overlay);
        m.add(back);
        // An entity can already be found before the first flush.
        assertNotNull(m.find("back"));
        m.flush();

        // Order is by layer first, then by ascending z: back (z -5) and front (z 10) on layer 0,
        // then overlay on layer 1 despite its z of -100, regardless of the order they were added.
        List all = m.getAll();
        assertEquals(back, all.get(0));
        assertEquals(front, all.get(1));
        assertEquals(overlay, all.get(2));

        // After removal, the first flush hides front from find, but it is disposed only at the
        // second flush.
        m.remove(front);
        m.flush();
        assertNull(m.find("front"));
        assertFalse(front.disposed);
        m.flush();
        assertTrue(front.disposed);
    }

    @Test
    void actionsStopTheirTriggerToggleAndReArm() {
        Entity e = Entity.create("owner");
        final List<String> seen = new ArrayList<String>();
        Entity target = new Entity("target") {
            @Override
            public void onEvent(Event ev) {
                seen.add(ev.message);
            }
        };
        // The first ping fires first; CATCH stops second from seeing that ping, and TOGGLE turns
        // first off. The second ping therefore reaches second only, and enable_trigger "first"
        // switches first back on for the third ping.
        Action first = new Action("first", new Event(e, EventType.GAME, "ping"),
            new Event(target, EventType.GAME, "first_fired"), Scope.TARGET);
        first.endMode = ActionEnd.TOGGLE;
        first.consumeMode = ConsumeMode.CATCH;
        Action second = new Action("second", new Event(e, EventType.GAME, "ping"),
            new Event(target, EventType.GAME, "second_fired"), Scope.TARGET);
        e.addAction(first);
        e.addAction(second);

        e.handleEvent(new Event(e, EventType.GAME, "ping"));
        assertEquals(List.of("first_fired"), seen);
        e.handleEvent(new Event(e, EventType.GAME, "ping"));
        assertEquals(List.of("first_fired", "second_fired"), seen);
        e.handleEvent(new Event(e, EventType.GAME, "enable_trigger", "first"));
        e.handleEvent(new Event(e, EventType.GAME, "ping"));
        assertEquals(List.of("first_fired", "second_fired", "first_fired"), seen);
        // An event from another source does not match.
        e.handleEvent(new Event(target, EventType.GAME, "ping"));
        assertEquals(3, seen.size());
    }

    @Test
    void aPadKeepsItsTriggerWhenAnEarlierPadIsUnplugged() {
        Controller first = xboxPad();
        Controller second = xboxPad();
        InputManager2.controllerListener.connected(first);
        InputManager2.controllerListener.connected(second);
        InputManager2.controllerListener.disconnected(first);
        // The second pad's shared trigger axis presses l2; at rest again, the next update lets go.
        InputManager2.controllerListener.axisMoved(second, 4, 1f);
        // Once the first pad is unplugged, the second pad's state sits at index 0.
        assertTrue(((ControllerState) InputManager2.controllers.get(0)).l2Down);
        Core.update();
        assertFalse(((ControllerState) InputManager2.controllers.get(0)).l2Down);
        // The second pad is unplugged as well, so no controller state is carried into other tests.
        InputManager2.controllerListener.disconnected(second);
    }

    /** An Xbox 360 pad with no mapping whose axes are all at rest. */
    private static Controller xboxPad() {
        // equals and hashCode go by identity so that each proxy pad can be told apart; getAxis
        // reports 0 for every axis, and every other method returns null.
        return (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(), new Class[] { Controller.class },
            (pad, method, args) -> {
                switch (method.getName()) {
                    case "equals": return pad == args[0];
                    case "hashCode": return System.identityHashCode(pad);
                    case "getName": return "Xbox 360 Controller";
                    case "getAxis": return 0f;
                    default: return null;
                }
            });
    }
}
