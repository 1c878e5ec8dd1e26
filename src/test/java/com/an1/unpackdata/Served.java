package com.an1.unpackdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import dataserver.DataServer;

/**
 * A folder served by the data server stand-in, with unpackdata.server pointing at it,
 * and the app's main looper run while its threads work. Shared by the tests and AppHost.
 */
class Served implements AutoCloseable {
    final Path folder;
    final DataServer server;

    Served(Path folder, int port) throws Exception {
        this.folder = folder;
        server = new DataServer(folder, port);
        System.setProperty("unpackdata.server", server.url());
    }

    /** Writes N/manifest.json for the app's versionCode N (1); SERVER in it stands for the server's address. */
    void manifest(String json) throws Exception {
        Path path = folder.resolve("1/manifest.json");
        Files.createDirectories(path.getParent());
        Files.writeString(path, json.replace("SERVER", server.url()));
    }

    /** Serves a file of random bytes and returns them. */
    byte[] file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        Files.write(folder.resolve(name), data);
        return data;
    }

    /** One of MainActivity's screen texts (titleText, statusText, percentText, detailText), or null before its UI. */
    static TextView screenText(MainActivity activity, String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (TextView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the main looper one task at a time until done is true; fails after the given seconds. */
    static void runUntil(BooleanSupplier done, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }
    }

    @Override
    public void close() throws Exception {
        System.clearProperty("unpackdata.server");
        server.close();
    }
}
