package com.dranotec.core;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL into a file. The URL is never logged, since some are kept hidden. A synchronous
 * download is complete when download() returns; an asynchronous one runs in the background once
 * started and then posts the NETWORK event "download_complete" with the Download as data.
 */
public final class Download {
    private final String url;
    private final File target;
    private volatile File file;
    private volatile boolean done;

    private Download(String url, File target) {
        this.url = url;
        this.target = target;
    }

    /**
     * Downloads into a temporary file named with the prefix and suffix.
     */
    public static Download download(String url, String prefix, String suffix, LoadMode mode) {
        try {
            Download d = new Download(url, File.createTempFile(prefix, suffix));
            if (mode == LoadMode.SYNCHRONOUS) d.run();
            return d;
        } catch (Exception e) {
            Log.log(LogLevel.MAJOR, "Unable to create a download file: " + e);
            return new Download(url, null);
        }
    }

    /**
     * Downloads into the named file of the working directory.
     */
    public static Download download(String url, String fileName, LoadMode mode) {
        Download d = new Download(url, new File(fileName));
        if (mode == LoadMode.SYNCHRONOUS) d.run();
        return d;
    }

    /**
     * Runs an asynchronous download in the background.
     */
    public void start() {
        Thread t = new Thread(() -> {
            run();
            Runnable post = () -> Event.dispatch(new Event(null, EventType.NETWORK, "download_complete", this));
            if (Gdx.app != null) Gdx.app.postRunnable(post);
            else post.run();
        }, "download");
        t.setDaemon(true);
        t.start();
    }

    private void run() {
        if (target == null) return;
        try {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() / 100 != 2) {
                Log.log(LogLevel.MAJOR, "Download into " + target.getName() + " answered " + c.getResponseCode());
                c.disconnect();
                return;
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            file = target;
        } catch (Exception e) {
            Log.log(LogLevel.MAJOR, "Download into " + target.getName() + " failed: " + e.getClass().getSimpleName());
            target.delete();
        } finally {
            done = true;
        }
    }

    /**
     * @return The downloaded file, or null if the download failed or has not finished.
     */
    public File getFile() {
        return file;
    }

    public boolean isDone() {
        return done;
    }
}
