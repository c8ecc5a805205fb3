package com.ixlerel.dev14624.app1071807;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests of the download cache run on: an HTTP server on localhost, a recorder of the app's local
 * broadcasts, and the part of the system that runs the services the app starts (one instance per class, as
 * Android does).
 */
class CacheTestHost {

    static final String PFX = "com.ixlerel.dev14624.app1071807.";
    static final int AUDIO_SIZE = 100_000;
    /**
     * 3 << 20 = 3,145,728 bytes. The handler sends the first 2 << 20 = 2,097,152 at once, and
     * holds back the last 1,048,576 until slowRest opens or 10 seconds pass.
     */
    static final int SLOW_SIZE = 3 << 20;

    final Application app = RuntimeEnvironment.getApplication();
    final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
    final List<Intent> received = new ArrayList<>();
    /**
     * Written by the server's threads under its own lock, so readers must synchronize on it too.
     */
    final List<String> acceptHeaders = new ArrayList<>();
    /** Opened to let the slow download send its last part. */
    final CountDownLatch slowRest = new CountDownLatch(1);

    private final HttpServer server;
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * One controller per service class; removing it on destruction makes the next start create a
     * fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    /**
     * Increases with every start, so the first intent gets id 1.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    CacheTestHost() throws IOException {
        IntentFilter filter = new IntentFilter();
        // Three sources times ten kinds gives thirty actions under the prefix.
        for (String source : new String[] {"FileDownloader", "AudioCache", "AudioCacheUpdater"}) {
            for (String what : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED", "DELETED",
                    "ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED", "LOADED"}) {
                filter.addAction(PFX + source + ".broadcast." + what);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);

        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (acceptHeaders) {
                // Recorded for every request, including those answered 404.
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            }
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/page.mp3")) {
                // Answers 200 with an HTML body and type instead of audio.
                byte[] page = "<html>Sign in first</html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                boolean slow = path.equals("/slow.mp3");
                byte[] body = audio(slow ? SLOW_SIZE : AUDIO_SIZE);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                int first = slow ? 2 << 20 : body.length;
                out.write(body, 0, first);
                out.flush();
                try {
                    if (slow) {
                        // On timeout the await just returns false, and the rest of the body is
                        // sent anyway.
                        slowRest.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, first, body.length - first);
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * The same bytes for the same size, each (byte)(i * 31), so a downloaded file can be compared
     * with audio(size); for example i = 9 gives 279, stored as 23.
     */
    static byte[] audio(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = (byte) (i * 31);
        }
        return body;
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Runs each service the app has started since the last call, as the system would. */
    void runStartedServices() {
        Intent intent;
        // Intents the services start while handling one are queued too and are picked up by this
        // same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /**
     * Hands the started intent to the running instance of its service, as the system would, and destroys an
     * unbound instance that calls stopSelf() meanwhile, dropping its queue. The shadow marks the stopSelf(startId)
     * an IntentService's worker calls after each intent the same way: the marks are cleared first, and a stop with
     * an id is left out.
     */
    void start(Intent intent) {
        // The intent must name its component; the class is found from it.
        Class<? extends Service> type = classOf(intent).asSubclass(Service.class);
        Service service = service(type);
        ShadowService shadow = shadowOf(service);
        // Clears the shadow's stop marks, so the check below only sees stops made during this
        // onStartCommand.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        service.onStartCommand(intent, 0, ++startId);
        // Only a stopSelf() without an id destroys the instance, and only when no binding holds
        // it; its remaining queue goes with it.
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0 && !bound.contains(type)) {
            running.remove(type).destroy();
        }
    }

    /** The running instance of the service class; the first start or bind creates it. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Lets the app bind the service with intents of the action, as the system would: to its running instance, which
     * stays bound, so its stopSelf() does not destroy it.
     */
    void bindable(Class<? extends Service> type, String action) {
        // Marked before binding, so start() never destroys this class's instance.
        bound.add(type);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component that is not a class on the test path fails the test.
            throw new AssertionError(e);
        }
    }

    /** Lets the main thread handle what the workers posted until the condition holds. */
    void await(BooleanSupplier condition) {
        // Wall-clock deadline, because the workers and the server run on real threads.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; received " + received);
            }
            try {
                // Gives worker threads time to post before the looper is idled again.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The broadcasts received with this action and, when uri is not null, this FROM_URI. */
    List<Intent> received(String action, String uri) {
        // The action is given without the prefix, such as "FileDownloader.broadcast.DOWNLOADED".
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(PFX + action)
                    && (uri == null || uri.equals(intent.getStringExtra(PFX + "extra.FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    void awaitReceived(String action, String uri) {
        await(() -> !received(action, uri).isEmpty());
    }

    void close() {
        // Opened first so a handler waiting on the slow download finishes rather than blocking
        // until its timeout.
        slowRest.countDown();
        broadcasts.unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Stops at once, without waiting for exchanges to finish.
        server.stop(0);
        serverThreads.shutdownNow();
    }
}
