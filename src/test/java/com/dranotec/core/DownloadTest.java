/*
 * Runs Download against an HttpServer on a free local port that demands basic authentication,
 * checking that it succeeds only when the JVM-wide default Authenticator supplies the accepted
 * user and password. Two contexts share one handler: "/" accepts a single user and password, while
 * "/fresh/" refuses every login. The synchronous test reads the file back and expects a null file
 * on a refused login or a 404. The asynchronous test waits for the NETWORK event
 * "download_complete" while pumping the headless application's runnable queue.
 */
package com.dranotec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update check's download helper against a server on this machine that asks for a password.
 */
class DownloadTest {
    static HttpServer server;
    static String base;

    @BeforeAll
    static void startServer() throws Exception {
        GdxTestSupport.start();
        Event.initListeners();
        // Port 0 lets the system pick a free port; base reads the port actually bound once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpContext ctx = server.createContext("/", DownloadTest::answer);
        ctx.setAuthenticator(new BasicAuthenticator("updates") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("player") && password.equals("secret");
            }
        });
        // A realm no download has passed yet, so no cached password answers for it.
        server.createContext("/fresh/", DownloadTest::answer).setAuthenticator(new BasicAuthenticator("fresh") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return false;
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        byte[] body = "1.02\n1.01\n".getBytes("UTF-8");
        // Only paths ending in version.txt get the fixed two-line body; every other path is a 404.
        int code = exchange.getRequestURI().getPath().endsWith("version.txt") ? 200 : 404;
        // A length of -1 tells HttpExchange that no body follows, which the 404 needs because
        // nothing is written for it.
        exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
        if (code == 200) exchange.getResponseBody().write(body);
        exchange.close();
    }

    @AfterAll
    static void stopServer() {
        // The default Authenticator is global to the JVM, so it is cleared so that it does not
        // reach later test classes.
        Authenticator.setDefault(null);
        server.stop(0);
    }

    @Test
    void synchronousDownloadUsesTheCredentialsAndFailsWithoutThem() throws Exception {
        // With no Authenticator set, the challenge from the fresh realm goes unanswered and the
        // download gives back no file.
        Authenticator.setDefault(null);
        assertNull(Download.download(base + "fresh/version.txt", "version", ".txt", LoadMode.SYNCHRONOUS).getFile());

        Credentials credentials = new Credentials();
        credentials.set("player", "secret");
        Authenticator.setDefault(credentials);
        File f = Download.download(base + "version.txt", "version", ".txt", LoadMode.SYNCHRONOUS).getFile();
        assertNotNull(f);
        assertEquals("1.02\n1.01\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // The downloaded file is removed so that the test leaves nothing behind.
        f.delete();
        assertNull(Download.download(base + "missing.txt", "missing", ".txt", LoadMode.SYNCHRONOUS).getFile());
    }

    @Test
    void asynchronousDownloadPostsDownloadComplete() throws Exception {
        Credentials credentials = new Credentials();
        credentials.set("player", "secret");
        Authenticator.setDefault(credentials);
        // A one-element array lets the anonymous listener record the event from inside its
        // override.
        final Event[] seen = new Event[1];
        Entity2 listener = new Entity2("listener") {
            @Override
            public void onEvent(Event e) {
                if (e.message.equals("download_complete")) seen[0] = e;
            }
        };
        Event.register(listener, EventType.NETWORK);
        File target = new File(Files.createTempDirectory("dl").toFile(), "version.txt");

        // An asynchronous download has no file until start is called and the transfer finishes.
        Download d = Download.download(base + "version.txt", target.getPath(), LoadMode.ASYNCHRONOUS);
        assertNull(d.getFile());
        d.start();
        // The loop polls up to 200 times at 10 ms each, about two seconds in all, and runs the
        // headless application's queued runnables on every pass so that anything queued there gets
        // a chance to post the event.
        for (int i = 0; i < 200 && seen[0] == null; i++) {
            Thread.sleep(10);
            ((HeadlessApplication) Gdx.app).executeRunnables();
        }
        assertNotNull(seen[0]);
        // The completion event carries the Download object itself as its data.
        assertEquals(d, seen[0].data);
        assertTrue(target.exists());
        // The listener is deregistered so that it does not stay subscribed to NETWORK events after
        // the test.
        Event.deregister(listener);
    }
}
