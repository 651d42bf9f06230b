package com.valriria.video;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import videoapi.VideoApiServer;

/**
 * Starts the API replacement of stubs/ on a free port, from a copy of stubs/data, and points the
 * JVM's proxy setting at it, so that the app launched from the manifest talks to it unchanged.
 */
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    VideoApiServer server;
    Path data;
    MainActivity activity;

    @Before
    public void startServer() throws IOException {
        data = folder.getRoot().toPath();
        Path stubs = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(stubs)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.createDirectories(data.resolve(stubs.relativize(file)).getParent());
                    Files.copy(file, data.resolve(stubs.relativize(file)));
                }
            }
        }
        server = new VideoApiServer(data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Rewrites the replacement's config file before the app reads it. */
    void config(String from, String to) throws IOException {
        Path config = data.resolve("config.json");
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(config, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Launches MainActivity from the manifest. The replacement answers once the first frame is
     * drawn, as a remote server does on a device; nothing it answers is delivered before waitFor.
     */
    void start() {
        synchronized (server) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
    }

    /**
     * Launches MainActivity and waits for the home feed. The first page's layout asks for the next
     * page at once (the load-more threshold is the page's post count): wait for that one too.
     */
    void launch() throws InterruptedException {
        start();
        waitFor(() -> activity.nexturl != null && activity.nexturl.endsWith("page=3"));
    }

    /** The list row at the position, once the list has laid it out. */
    View row(int position) throws InterruptedException {
        waitFor(() -> activity.rv_video.findViewHolderForAdapterPosition(position) != null);
        return activity.rv_video.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The intent that the chooser which the activity started last offers. */
    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Runs the main looper, on which Volley delivers, until the condition holds; its clock keeps
     * pace with the real one, so that the app's delayed tasks run as on a device.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
