/*
 * Drives MainActivity end to end in Robolectric: each test writes a manifest and data files into a
 * temporary folder served over HTTP, seeds the saved preferences and install folder as an earlier
 * run would leave them, then starts the activity. Served.runUntil runs the main looper while the
 * app's threads work, and the tests answer dialogs by title and button. A test ends by checking
 * that LauncherActivity was started, or that the expected dialog appeared, and then compares the
 * installed bytes and preferences.
 */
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
import android.widget.TextView;

import com.libertyrecomp.LauncherActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app does, run from MainActivity's start against the server and native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh folder per test, so no manifest or data file carries over between tests.
     */
    @Rule public TemporaryFolder www = new TemporaryFolder();

    private Served served;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port; Served also points the unpackdata.server property at it.
        served = new Served(www.getRoot().toPath(), 0);
    }

    @After
    public void stop() throws Exception {
        // Clears unpackdata.server as well as stopping the server, so a test that starts no server
        // sees no URL.
        served.close();
    }

    /**
     * File "a" comes from one URL; "b" is joined from two parts, 60000 + 40000 = 100000 bytes, so
     * the whole set is 200000 bytes. Served.manifest replaces SERVER with the live address.
     */
    private static final String TWO_FILES = "{\"files\":["
            + "{\"name\":\"a\",\"size\":100000,\"url\":\"SERVER/a\"},"
            + "{\"name\":\"b\",\"size\":100000,\"parts\":["
            + "{\"url\":\"SERVER/b1\",\"size\":60000},{\"url\":\"SERVER/b2\",\"size\":40000}]}]}";

    private void start() {
        // setup() takes the activity through create, start and resume, as a real launch would.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog awaitDialog(String title) throws Exception {
        return awaitDialog(title, 10);
    }

    private static AlertDialog awaitDialog(String title, long seconds) throws Exception {
        // Matches on the title alone, because the dialog that is showing changes as the app moves
        // from step to step.
        runUntil(() -> dialog() != null && title.equals(shadowOf(dialog()).getTitle().toString()), seconds);
        return dialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
    }

    private void awaitGame() throws Exception {
        // The app finishes itself once it launches the game, so the started intent is checked
        // after isFinishing.
        runUntil(activity::isFinishing, 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
    }

    private static SharedPreferences prefs() {
        // The same preference file and keys the app reads, so the tests can seed and inspect its
        // saved progress.
        return RuntimeEnvironment.getApplication().getSharedPreferences("installer_an1_prefs", 0);
    }

    private static File installDir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "install");
    }

    /** Starts the state that an earlier run of the given app version saved; the caller commits it. */
    private static SharedPreferences.Editor earlierRun(long version) {
        // Served.manifest treats the app's versionCode as 1, so 1 means the same version as this
        // build and any other number means an update.
        return prefs().edit().putLong("last_version_code", version);
    }

    private static File onDisk(String name, int size) throws Exception {
        File file = new File(installDir(), name);
        file.getParentFile().mkdirs();
        // Zero-filled, so only the size on disk matches the data served.
        Files.write(file.toPath(), new byte[size]);
        return file;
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
    // First launch and download
    // -------------------------------------------------------------------------

    @Test
    public void firstLaunchDownloadsEveryFileAndStartsTheGame() throws Exception {
        // Random bytes seeded by the name, written to the served folder.
        byte[] a = served.file("a", 100000);
        byte[] b = concat(served.file("b1", 60000), served.file("b2", 40000));
        served.manifest(TWO_FILES);

        start();
        AlertDialog confirm = awaitDialog("Data Download Required");
        // 200000 bytes / 1024 = 195.3125, shown as 195.3 KB.
        assertTrue(message(confirm), message(confirm).contains("195.3 KB"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        // The main thread shows the progress only once the download is over: each update must
        // still show the progress of the moment it was sent, so the percent never goes down.
        runUntil(() -> new File(installDir(), "a.tmp").exists() || new File(installDir(), "a").exists(), 10);
        // Sleeping instead of running the looper lets every progress update pile up unhandled
        // until the download is flagged done, or until 1000 × 10 ms = 10 s have passed.
        for (int i = 0; i < 1000 && !prefs().getBoolean("download_donev3", false); i++) Thread.sleep(10);
        TextView percent = Served.screenText(activity, "percentText");
        List<Integer> shown = new ArrayList<>();
        // Each check samples the percent and then runUntil handles one queued task, so shown
        // records the value after each update, in order.
        runUntil(() -> {
            shown.add(Integer.valueOf(percent.getText().toString().replace("%", "")));
            return activity.isFinishing();
        }, 10);
        // A sorted copy equals the original only if the percentages never went down.
        List<Integer> growing = new ArrayList<>(shown);
        Collections.sort(growing);
        assertEquals(growing, shown);
        assertEquals(100, (int) shown.get(shown.size() - 1));

        awaitGame();
        assertArrayEquals(a, installed("a"));
        assertArrayEquals(b, installed("b"));
        assertFalse(new File(installDir(), "b.tmp").exists());
        // Both names are recorded once they are installed.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs().getStringSet("processed_files_set", null));
        assertTrue(prefs().getBoolean("download_donev3", false));
    }

    @Test
    public void exitAtTheDownloadDialogEnds() throws Exception {
        served.manifest(TWO_FILES);

        start();
        press(awaitDialog("Data Download Required"), AlertDialog.BUTTON_NEGATIVE);
        runUntil(activity::isFinishing, 5);
        // Exiting must not launch the game.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // -------------------------------------------------------------------------
    // Resume
    // -------------------------------------------------------------------------

    /** An interrupted run: "a" processed, b.tmp holding part 1 and a quarter of part 2 as zeros. Returns part 2. */
    private byte[] interruptedRun() throws Exception {
        served.file("a", 100000);
        served.file("b1", 60000);
        byte[] b2 = served.file("b2", 40000);
        served.manifest(TWO_FILES);
        // "a" counts as processed but is not on disk, so the test can tell whether the app
        // downloads it again.
        earlierRun(1).putStringSet("processed_files_set", Collections.singleton("a")).commit();
        // 70000 bytes = all 60000 of part b1 plus the first 10000 of part b2.
        onDisk("b.tmp", 70000);
        return b2;
    }

    @Test
    public void resumeSkipsProcessedFilesAndContinuesThePartialTmpWithRange() throws Exception {
        byte[] b2 = interruptedRun();

        start();
        AlertDialog confirm = awaitDialog("Data Download Required");
        // Left to fetch: 100000 − 70000 = 30000 bytes, and 30000 / 1024 = 29.3 KB. The spaces
        // around it keep a longer figure such as 129.3 from matching.
        assertTrue(message(confirm), message(confirm).contains(" 29.3 KB "));
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        awaitGame();
        assertFalse(new File(installDir(), "a").exists());
        // Expected result: the 70000 zero bytes kept, then b2 from byte 10000 on, which a Range
        // request would bring.
        assertArrayEquals(concat(new byte[70000], Arrays.copyOfRange(b2, 10000, 40000)), installed("b"));
    }

    @Test
    public void serverIgnoringRangeRestartsThePart() throws Exception {
        byte[] b2 = interruptedRun();
        // Every Range request now gets the whole file with status 200.
        served.server.setAcceptRanges(false);

        start();
        press(awaitDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);

        awaitGame();
        // Part b1's 60000 zero bytes stay, and b2 is written again from its start rather than
        // after the 10000 bytes already held.
        assertArrayEquals(concat(new byte[60000], b2), installed("b"));
    }

    @Test
    public void everythingOnDiskStartsTheGameWithNoDialog() throws Exception {
        served.manifest(TWO_FILES);
        // Same version, but the done flag is not set, so the app has to check the files on disk.
        earlierRun(1).commit();
        onDisk("a", 100000);
        // Both files are on disk at their manifest sizes, so nothing is left to fetch.
        onDisk("b", 100000);

        start();
        awaitGame();
        assertNull(dialog());
    }

    // -------------------------------------------------------------------------
    // Later launches
    // -------------------------------------------------------------------------

    @Test
    public void laterLaunchGoesStraightToTheGame() throws Exception {
        // No manifest is written here, so reaching the game shows that a finished install is
        // launched without fetching one.
        earlierRun(1).putBoolean("download_donev3", true).commit();

        start();
        awaitGame();
        assertNull(dialog());
    }

    // -------------------------------------------------------------------------
    // App update
    // -------------------------------------------------------------------------

    @Test
    public void updateWipesOldDataAndDownloadsEverythingAgain() throws Exception {
        byte[] a = served.file("a", 100000);
        byte[] b = concat(served.file("b1", 60000), served.file("b2", 40000));
        served.manifest(TWO_FILES);
        // The saved version 7 differs from 1, so this counts as an app update.
        earlierRun(7).putBoolean("download_donev3", true).commit();
        File old = onDisk("old", 10);
        // "a" is on disk at full size, yet the test still expects it to be downloaded again.
        onDisk("a", 100000);

        start();
        AlertDialog confirm = awaitDialog("Update Required");
        // The full 195.3 KB, because an update starts over.
        assertTrue(message(confirm), message(confirm).contains(" 195.3 KB "));
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        awaitGame();
        // A file the manifest does not name is wiped by the update.
        assertFalse(old.exists());
        assertArrayEquals(a, installed("a"));
        assertArrayEquals(b, installed("b"));
    }

    @Test
    public void optionalUpdateWithFilesOnDiskStartsTheGame() throws Exception {
        // The manifest marks the update as not mandatory.
        served.manifest("{\"mandatory\":false,\"files\":[{\"name\":\"a\",\"size\":5,\"url\":\"SERVER/a\"}]}");
        earlierRun(7).putBoolean("download_donev3", true).commit();
        // Wrong size, 3 bytes against 5, yet the test expects no download for an optional update.
        onDisk("a", 3);

        start();
        awaitGame();
        assertNull(dialog());
    }

    // -------------------------------------------------------------------------
    // Errors
    // -------------------------------------------------------------------------

    @Test
    public void unreachableManifestGivesConnectionErrorAndRetryPreparesAgain() throws Exception {
        // No manifest has been written yet, so fetching it fails.
        start();
        AlertDialog error = awaitDialog("Connection Error");

        served.manifest(TWO_FILES);
        press(error, AlertDialog.BUTTON_POSITIVE);
        // Retry fetches the manifest again and now finds it.
        awaitDialog("Data Download Required");
    }

    @Test
    public void invalidManifestsGiveConnectionError() throws Exception {
        // A name that climbs out of the install folder.
        String unsafeName = "{\"files\":[{\"name\":\"../x\",\"size\":1,\"url\":\"SERVER/x\"}]}";
        // The size 100001 does not match the parts' 60000 + 40000 = 100000.
        String sizeNotSumOfParts = "{\"files\":[{\"name\":\"b\",\"size\":100001,\"parts\":["
                + "{\"url\":\"SERVER/b1\",\"size\":60000},{\"url\":\"SERVER/b2\",\"size\":40000}]}]}";
        for (String manifest : new String[] {unsafeName, sizeNotSumOfParts}) {
            served.manifest(manifest);
            // A fresh activity for each manifest, each answered with the negative button.
            start();
            press(awaitDialog("Connection Error"), AlertDialog.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void partFailingEveryAttemptGivesConnectionErrorAndRetryRestartsTheDownload() throws Exception {
        // Listed but not yet served, so every request for "a" fails.
        served.manifest("{\"files\":[{\"name\":\"a\",\"size\":1000,\"url\":\"SERVER/a\"}]}");

        start();
        press(awaitDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);
        // A longer wait, because the error appears only after every attempt at the part has
        // failed.
        AlertDialog error = awaitDialog("Connection Error", 40);

        byte[] a = served.file("a", 1000);
        // Once the file is served, Retry downloads from the start and reaches the game.
        press(error, AlertDialog.BUTTON_POSITIVE);
        awaitGame();
        assertArrayEquals(a, installed("a"));
    }

    @Test
    public void tooLittleFreeSpaceGivesNotEnoughStorage() throws Exception {
        // 2^50 bytes (1 PiB), so the free-space check cannot pass on the test machine.
        served.manifest("{\"files\":[{\"name\":\"a\",\"size\":1125899906842624,\"url\":\"SERVER/a\"}]}");

        start();
        press(awaitDialog("Data Download Required"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(message(awaitDialog("Not Enough Storage")).startsWith("Please free up at least "));
    }

    @Test
    public void noManifestUrlGivesTheFatalError() throws Exception {
        // With no server address the app has no manifest URL at all.
        System.clearProperty("unpackdata.server");

        start();
        press(awaitDialog("Error"), AlertDialog.BUTTON_POSITIVE);
        // Pressing the only button ends the app.
        runUntil(activity::isFinishing, 5);
    }
}
