package com.draritor.vp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.draritor.extras.HttpRequest;
import com.draritor.extras.TinyDB;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.SchoolServer;

/**
 * Starts the servers' stand-in on a free port with a copy of stubs/data, points the app at it,
 * grants the install-time permissions a phone grants this app, and resets the app's statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SchoolServer server;
    protected File data;
    protected Application app;
    protected TinyDB tinydb;
    protected ActivityController<MainActivity> controller;
    private HttpServer other;

    @Before
    public void startStandIn() throws IOException {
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
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        tinydb = new TinyDB(app);
        MainActivity.chatActive = false;
        MainActivity.vActive = false;
        ChatFragment.active = false;
    }

    @After
    public void stopStandIn() {
        server.stop();
        if (other != null) {
            other.stop(0);
        }
        System.clearProperty(HttpRequest.SERVER_PROPERTY);
    }

    /** Starts MainActivity and waits until the start has loaded the lists and the plan. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> !tinydb.getString("lastRefresh").isEmpty()
                && !tinydb.getListString("listClasses").isEmpty() && !tinydb.getListString("listTeacher").isEmpty());
        return activity;
    }

    /** Calls the stand-in as another client would, and returns its answer. */
    protected String call(String pathAndQuery) throws IOException {
        try (InputStream in = new URL(server.url() + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Points the app at a server that answers every request with this status and body. */
    protected void answerAll(int status, String body) throws IOException {
        if (other != null) {
            other.stop(0);
        }
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        other.start();
        System.setProperty(HttpRequest.SERVER_PROPERTY, "http://127.0.0.1:" + other.getAddress().getPort());
    }

    protected static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("d.M.yyyy").format(day.getTime());
    }

    /** The plan hides today from 17:00. */
    protected static boolean todayShown() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 17;
    }

    /** Lets a second of the main looper's clock pass, drawing the screen as a phone does. */
    public static void settle(Activity activity) {
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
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
