package net.mellalor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Unity game's side for tests: the messages it got from UnityPlayer.UnitySendMessage (read
 * off standard output), waiting on worker threads, and an order server on 127.0.0.1.
 */
final class Game {
    static final String RECEIVER = "GameReceiver";
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<String>());

    static {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String x) {
                if (x != null && x.startsWith("UnitySendMessage "))
                    LINES.add(x.substring("UnitySendMessage ".length()));
                super.println(x);
            }
        });
    }

    private Game() {
    }

    /** Forgets earlier messages and makes RECEIVER the SDK's receiver. */
    static void start() {
        LINES.clear();
        SDK.Init(RECEIVER, null);
        LINES.clear();
    }

    /** The data of each message sent to receiver.method, oldest first. */
    static List<String> sent(String receiver, String method) {
        List<String> found = new ArrayList<>();
        String head = receiver + "." + method + " ";
        synchronized (LINES) {
            for (String line : LINES) {
                if (line.startsWith(head))
                    found.add(line.substring(head.length()));
            }
        }
        return found;
    }

    static List<String> sent(String method) {
        return sent(RECEIVER, method);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads a field of owner (null for a static one) of the given class. */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Sets a field; static ones outlive a test in Robolectric's sandbox, so tests reset them. */
    static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The game's order server: records each POST body and answers with a fixed reply. */
    static final class OrderServer implements AutoCloseable {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        private final HttpServer server;
        volatile String reply;

        OrderServer(String firstReply) throws Exception {
            reply = firstReply;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/pay", exchange -> {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                bodies.add(body.toString("UTF-8"));
                byte[] out = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
