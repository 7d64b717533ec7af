/*
 * Helpers shared by the app's Robolectric tests. startApp makes each test begin from a fresh
 * application by resetting static singletons, faking a validated Wi-Fi connection and running the
 * androidx startup provider that brings up WorkManager. serve, url, feed and entry together stand
 * up an Atom feed on the loopback address, and waitFor lets background work reach the main thread
 * while a test waits on a condition.
 */
package com.lanlezo.rpolalert;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.TypedValue;

import androidx.preference.PreferenceManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app's parts for a test as Android would, and serves a feed on this machine.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Drops what an earlier test left in static fields, puts the device online, then starts the
     * app's providers, which start WorkManager.
     */
    static Context startApp() {
        // Robolectric gives each test a new Application, so cached preferences, the ignore list
        // and WorkManager instances from a previous test are cleared first; the fields are set by
        // name, so renaming them breaks this reset.
        ReflectionHelpers.setStaticField(SyncInfo.class, "mPreferences", null);
        ReflectionHelpers.setStaticField(SyncInfo.class, "mIgnoreList", null);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        // Constraint trackers are dropped too, so the network they watch belongs to this test.
        Trackers.setInstance(null);
        Context context = RuntimeEnvironment.getApplication();
        // The device is online, on a validated network.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The authority is the package name plus androidx-startup, as the startup library
        // registers it; the provider runs the app's initializers, WorkManager among them, which is
        // why the statics above are cleared first.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lanlezo.rpolalert.androidx-startup");
        return context;
    }

    static void setFeedUrl(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("feed_url", url).commit();
    }

    /**
     * Serves body at every path on a free port of the loopback address.
     */
    static HttpServer serve(String body) throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, and each request gets the whole body with status
        // 200.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            // The length counts bytes, not characters, so non-ASCII bodies are sent whole.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // The path is arbitrary, since every path is served.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
    }

    static String feed(String... entries) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Feed</title>"
                + String.join("", entries) + "</feed>";
    }

    static String entry(int game, String title, String category, String updated, String summary) {
        // The game number goes into both the id tag and the link, where polled entries take their
        // id and URL from.
        return "<entry><id>tag:rpol.net,2005:game:" + game + ":1:2</id><title>" + title + "</title>"
                + "<link href=\"https://rpol.net/game.cgi?gi=" + game + "\"/><updated>" + updated + "</updated>"
                + "<category term=\"" + category + "\"/><summary>" + summary + "</summary></entry>";
    }

    static FeedEntry feedEntry(String id, String name) {
        // Only id and name are set, for tests that identify an entry by these two.
        FeedEntry entry = new FeedEntry();
        entry.id = id;
        entry.name = name;
        return entry;
    }

    static int color(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references leaves the final colour in data rather than a resource reference.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, ten seconds in all; the condition is checked first, so one
        // already true costs no wait, and each round runs the main looper's queued tasks.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One last check after the final idle decides the outcome.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
