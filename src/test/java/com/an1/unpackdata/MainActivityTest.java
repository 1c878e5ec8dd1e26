package com.an1.unpackdata;

import static com.an1.unpackdata.Served.dialog;
import static com.an1.unpackdata.Served.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.libertyrecomp.LauncherActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's jobs, run from MainActivity's start against the server and native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();

    private Served served;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        served = new Served(www.getRoot().toPath());
    }

    @After
    public void stop() throws Exception {
        served.close();
    }

    private static final String TWO_FILES = "{\"files\":["
            + "{\"name\":\"a\",\"size\":100000,\"url\":\"SERVER/a\"},"
            + "{\"name\":\"b\",\"size\":100000,\"parts\":["
            + "{\"url\":\"SERVER/b1\",\"size\":60000},{\"url\":\"SERVER/b2\",\"size\":40000}]}]}";

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private AlertDialog awaitDialog(String title) throws Exception {
        runUntil(() -> dialog() != null, 10);
        assertEquals(title, shadowOf(dialog()).getTitle().toString());
        return dialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
    }

    private Intent awaitGame() throws Exception {
        runUntil(activity::isFinishing, 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("installer_an1_prefs", 0);
    }

    private static File installDir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "install");
    }

    private static byte[] installed(String name) throws Exception {
        return Files.readAllBytes(new File(installDir(), name).toPath());
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] all = new byte[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    // -------------------------------------------------------------------------
    // Jobs 1-2: first launch and download
    // -------------------------------------------------------------------------

    @Test
    public void firstLaunchDownloadsEveryFileAndStartsTheGame() throws Exception {
        byte[] a = served.file("a", 100000);
        byte[] b = concat(served.file("b1", 60000), served.file("b2", 40000));
        served.manifest(TWO_FILES);

        start();
        AlertDialog confirm = awaitDialog("Data Download Required");
        assertTrue(message(confirm), message(confirm).contains("195.3 KB"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        awaitGame();
        assertArrayEquals(a, installed("a"));
        assertArrayEquals(b, installed("b"));
        assertFalse(new File(installDir(), "b.tmp").exists());
        assertTrue(prefs().getBoolean("download_donev3", false));
    }
}
