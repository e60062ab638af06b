package com.dranotec.core;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Simple class which saves a PNG file containing the contents of
 * what appears on screen the moment the F12 key is released.
 *
 */
public final class ScreenshotListener extends Entity {

    // Private singleton instance
    private static ScreenshotListener instance;

    /**
     * Persistent, with a single instance reached through getInstance().
     */
    private ScreenshotListener() {
        super("screenshot_listener");
        persistent = true;
    }

    /**
     * Getter for the "global" ScreenshotListener object.
     * @return a pointer to the global ScreenshotListener
     */
    public static ScreenshotListener getInstance() {
        if (instance == null) {
            instance = new ScreenshotListener();
        }
        return instance;
    }

    /**
     * Registration happens from update, so key events reach the listener only once it has been
     * updated.
     */
    @Override
    public final void update() {
        if (finished) {
            return;
        }

        // Update the base object
        super.update();

        // Listen for keyboard events
        Event.register(this, EventType.KEYBOARD);
    }

    /**
     * Always active, so F12 works whatever the scene state.
     */
    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void handleEvent(Event e) {
        if (e.type == EventType.KEYBOARD) {
            if (e.message.equals("f12_up")) {
                try {
                    // Remove the previous screenshot screen message if applicable
                    Entity lastM;
                    // The old message is removed and the screen redrawn before capture, so the old
                    // text does not appear in the image.
                    if ((lastM = Core.currentEntities.find("screenshot_taken_text")) != null) {
                        Core.currentEntities.remove(lastM);
                        Core.currentEntities.sort();
                        Core.draw();
                    }

                    // Dump the contents of the screen to a pixmap
                    int width = Display.getWidth();
                    int height = Display.getHeight();
                    Pixmap screenshot = ScreenUtils.getFrameBufferPixmap(0, 0, width, height);

                    // Flip the y-axis since the FrameBuffer comes out upside-down
                    ByteBuffer pixmapData = screenshot.getPixels();
                    // Four bytes per pixel; e.g. 1920×1080 gives rows of 7680 bytes and 8,294,400
                    // bytes in all.
                    byte[] flipped = new byte[(width * height) << 2];
                    int rowBytes = width << 2;
                    for (int y = 0; y < height; y++) {
                        // Output row y comes from frame buffer row height - 1 - y.
                        pixmapData.position((height - y - 1) * rowBytes);
                        pixmapData.get(flipped, y * rowBytes, rowBytes);
                    }

                    // Set the entire alpha channel to 255
                    for (int i = 3; i < flipped.length; i += 4) {
                        // Every fourth byte, starting at index 3, is the alpha of one pixel.
                        flipped[i] = (byte) 255;
                    }

                    // clear() resets the position to 0, so put() overwrites the pixmap from its
                    // first byte.
                    pixmapData.clear();
                    pixmapData.put(flipped);

                    // Save the screenshot
                    String saveLoc = System.getProperty("user.home");

                    // Check the save location of the file
                    String path = saveLoc.replace("\\", "/");
                    if (path.charAt(path.length() - 1) != '/') path += "/";
                    // The file name is Log.tag plus the time down to the second.
                    String name = Log.tag + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + ".png";
                    try {
                        PixmapIO.writePNG(new FileHandle(path + name), screenshot);
                    } finally {
                        screenshot.dispose();
                    }
                    Log.info("Screenshot saved to " + path + name);

                    // Construct the text message
                    TextElement confirmation = new TextElement("screenshot_taken_text", Assets.load("fnt/default_ui"));
                    // Placed at depth 1E10. Its alpha fades to 0 over 2.5 s, and reaching that
                    // color fires the kill action.
                    confirmation.position.set(0,0,1E10F);
                    confirmation.persistent = true;
                    confirmation.setText("Screenshot taken.");
                    confirmation.color.set(1,1,0,1);
                    confirmation.color.animateTo(1,1,0,0,2.5f, Easing.EXPOIN);
                    confirmation.addAction(new Action(
                        "kill",
                        new Event(confirmation, EventType.GAME, "reached_target_color"),
                        new Event(confirmation, EventType.GAME, "kill"),
                        Scope.LOCAL
                    ));

                    // Add it to the layer manager directly
                    Core.currentEntities.add(confirmation);

                    // Add a text message specifying what directory the screenshot has been saved to
                    TextElement msg = new TextElement("screenshot_loc_text", Assets.load("fnt/default_ui"));
                    msg.setText("(Screenshot location: " + path + ")");
                    msg.scale.setScale(0.5f, 0.5f);
                    // Shrinks both factors in steps of 0.01 until the text is no wider than 1536.
                    while (msg.getWidth() > 1536.0F) {
                        msg.scale.scaleBy(-0.01f, -0.01f);
                    }
                    // Sits above the confirmation with a gap of 10; e.g. heights 40 and 20 give y
                    // = 20 + 10 + 10 = 40.
                    msg.position.set(0, (confirmation.getHeight() / 2) + (msg.getHeight() / 2) + 10);
                    confirmation.addChild(msg);
                    Core.currentEntities.sort();
                } catch (Exception ex) {
                    ErrorReport report = ErrorReport.fromKey("screenshot_write_fail");
                    report.addDetail(ErrorReport.stackTraceOf(ex));
                    Event.post(null, EventType.ERROR, "screenshot_write_fail", report);
                }
                // The event is stopped whether or not saving succeeded.
                e.stop();
            }
        }
    }

}
