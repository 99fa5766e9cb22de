package com.draritor.vp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.draritor.extras.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stub.SchoolServer;

/**
 * Starts the servers' stand-in on a free port with a copy of stubs/data, points the app at it,
 * grants the install-time permissions a phone grants this app, and resets the app's statics.
 */
public class StandIn extends ExternalResource {
    public SchoolServer server;
    public File data;

    @Override
    protected void before() throws IOException {
        data = Files.createTempDirectory("vp-data").toFile();
        Path from = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        server = new SchoolServer(0, data);
        System.setProperty(HttpRequest.SERVER_PROPERTY, server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        MainActivity.chatActive = false;
        MainActivity.vActive = false;
        ChatFragment.active = false;
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(HttpRequest.SERVER_PROPERTY);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
