package com.an1.unpackdata;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (Robolectric) as Android would, for a person to use. Not a test:
 * it asserts nothing, and plain `mvn test` does not run it. See README.md for the command.
 *   app.data   the folder to serve: N/manifest.json for the app's versionCode N, and the data files
 *   app.port   the data server's port on 127.0.0.1 (default 8080), as the manifest's URLs name it
 *   app.press  the buttons to press, in order, one at each dialog (e.g. "Start Download" or "Retry,Exit")
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String[] SCREEN = {"titleText", "statusText", "percentText", "detailText"};

    @Test
    public void run() throws Exception {
        String data = System.getProperty("app.data");
        if (data == null) throw new IllegalArgumentException("name the folder to serve: -Dapp.data=FOLDER");
        int port = Integer.parseInt(System.getProperty("app.port", "8080"));
        Deque<String> presses = new ArrayDeque<>();
        for (String label : System.getProperty("app.press", "").split(",")) {
            if (!label.isBlank()) presses.add(label.trim());
        }

        try (Served served = new Served(Paths.get(data).toAbsolutePath(), port)) {
            System.out.println("serving " + served.folder + " at " + served.server.url());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Map<String, String> shown = new HashMap<>();
            AlertDialog[] answered = {null};
            Served.runUntil(() -> {
                printChangedTexts(activity, shown);
                AlertDialog dialog = Served.dialog();
                if (dialog == null || dialog == answered[0]) return activity.isFinishing();
                answered[0] = dialog;
                Button[] buttons = {dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)};
                System.out.println("dialog: " + shadowOf(dialog).getTitle());
                System.out.println("  " + shadowOf(dialog).getMessage().toString().replace("\n", "\n  "));
                StringBuilder labels = new StringBuilder("  buttons:");
                for (Button b : buttons) if (b.getVisibility() == Button.VISIBLE) labels.append(" [").append(b.getText()).append(']');
                System.out.println(labels);
                String label = presses.poll();
                if (label == null) {
                    System.out.println("no more buttons to press: stopping at this dialog");
                    return true;
                }
                for (Button b : buttons) {
                    if (b.getText().toString().equals(label)) {
                        System.out.println("pressed: " + label);
                        b.performClick();
                        return false;
                    }
                }
                System.out.println("this dialog has no button " + label + ": stopping");
                return true;
            }, TimeUnit.DAYS.toSeconds(1));

            System.out.println("game started: "
                    + (shadowOf(activity).getNextStartedActivity() != null ? "yes" : "no"));
            File[] files = new File(activity.getExternalFilesDir(null), "install").listFiles();
            System.out.println("install folder: " + (files == null ? 0 : files.length) + " files");
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) System.out.println("  " + f.getName() + " " + f.length() + " bytes");
            }
        }
    }

    /** Prints each screen text whose value changed since the last call. */
    private static void printChangedTexts(MainActivity activity, Map<String, String> shown) {
        for (String name : SCREEN) {
            TextView view = Served.screenText(activity, name);
            String text = view == null ? null : view.getText().toString();
            if (text != null && !text.equals(shown.put(name, text))) {
                System.out.println(name.replace("Text", "") + ": " + text);
            }
        }
    }
}
