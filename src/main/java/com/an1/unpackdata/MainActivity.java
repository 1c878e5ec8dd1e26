/*
 * Gets the game's data files onto the device before handing off to LauncherActivity, and is
 * skipped when a finished download is already recorded in SharedPreferences. onCreate compares the
 * installed version code with the stored one and resets the flags when they differ. It then builds
 * the progress screen and calls startPreparation. That loads the native library, takes the
 * manifest URL from the native method, fetches and parses the JSON manifest, and asks the user to
 * confirm the size. startDownloadProcess then wipes old data on an update, checks free space, and
 * runs processAllFiles, downloadEntry and downloadPart in turn, resuming through .tmp files. The
 * preference flags and the processed-file set persist between launches, while the volatile fields
 * are shared between worker threads and the UI thread. manifestFiles must be loaded before any
 * size, skip or download step runs.
 */
package com.an1.unpackdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.libertyrecomp.LauncherActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity owns the whole flow: it chains worker threads through runOnUiThread, and only the
 * UI thread touches the views.
 */
public class MainActivity extends Activity {

    // -------------------------------------------------------------------------
    // Prefs keys
    // -------------------------------------------------------------------------
    private static final String PREFS_NAME                = "installer_an1_prefs";
    /**
     * Set true once every manifest file is in place, or when an optional update can reuse old
     * data; while true, onCreate launches the game at once. A version change resets it to false.
     */
    private static final String KEY_DOWNLOAD_DONE         = "download_donev3";
    /**
     * Stores the version code seen on the last launch; a missing value reads as -1, which marks
     * the very first launch.
     */
    private static final String KEY_LAST_VERSION          = "last_version_code";
    /**
     * Holds the names of files that were verified and renamed into place; it is cleared on a
     * version change and drives both skipping and the progress baseline.
     */
    private static final String KEY_PROCESSED_FILES       = "processed_files_set";
    /**
     * Set when the version code changes; cleared after the old data is wiped, or when
     * canSkipDownload lets the old data stand.
     */
    private static final String KEY_UPDATE_PENDING        = "update_pending";
    /**
     * Records whether finished data existed when the version changed; only canSkipDownload reads
     * it, so an optional update can reuse those files.
     */
    private static final String KEY_HAS_OLD_DATA          = "has_old_data";

    // -------------------------------------------------------------------------
    // Files layout
    // -------------------------------------------------------------------------
    private static final String INSTALL_DIR_NAME          = "install";
    /**
     * Partial downloads are written to name + ".tmp" and renamed only after the size check;
     * bytesStillNeeded counts an existing .tmp's length as already fetched.
     */
    private static final String TMP_SUFFIX                = ".tmp";

    // -------------------------------------------------------------------------
    // Manifest JSON
    //
    // Minimal schema:
    //   {
    //     "mandatory": true,
    //     "files": [
    //       { "name": "data1", "size": 10485760, "url": "https://.../data1" },
    //       { "name": "data2", "size": 20971520,
    //         "parts": [
    //            { "url": "https://.../data2.part1", "size": 10485760 },
    //            { "url": "https://.../data2.part2", "size": 10485760 }
    //         ]
    //       }
    //     ]
    //   }
    // "size" is total; each part just has "url" + its own "size".
    // If "parts" exists, "url" on the file entry is ignored.
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Config
    // -------------------------------------------------------------------------
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * The read timeout applies to each blocking read, not to the whole transfer, so a slow but
     * steady download does not time out.
     */
    private static final int READ_TIMEOUT_MS    = 30000;
    /**
     * Manifest fetches use this one shorter value for both the connect and read timeouts.
     */
    private static final int MANIFEST_TIMEOUT_MS = 7000;
    /**
     * Counts attempts per part, not per file; between attempts downloadPart sleeps 2, 4, 6 and 8 s
     * (none after the fifth), so a failing part waits 20 s in total before giving up.
     */
    private static final int MAX_ATTEMPTS_PER_PART = 5;

    // ~100MB safety margin over exact required bytes
    private static final long SPACE_RESERVE_BYTES = 100L * 1024L * 1024L;

    // -------------------------------------------------------------------------
    // Theme colors
    // -------------------------------------------------------------------------
    private static final int COLOR_BG_TOP          = 0xFF0D0D1A;
    private static final int COLOR_BG_BOTTOM       = 0xFF1A1A2E;
    private static final int COLOR_ACCENT          = 0xFF6C63FF;
    private static final int COLOR_TEXT_PRIMARY    = 0xFFEEEEEE;
    private static final int COLOR_TEXT_SECONDARY  = 0xFF888899;
    private static final int COLOR_PROGRESS_BG     = 0xFF2A2A3E;
    private static final int COLOR_SUCCESS         = 0xFF4ADE80;
    private static final int COLOR_ERROR           = 0xFFEF4444;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------
    private SharedPreferences prefs;

    /**
     * These views are assigned only by createUI; worker threads reach them only through
     * runOnUiThread or View.post.
     */
    private TextView     titleText;
    private TextView     statusText;
    private TextView     percentText;
    private TextView     detailText;
    private View         progressFill;
    private LinearLayout contentLayout;

    // Total bytes of all files in the manifest.
    private volatile long globalTotal      = 0L;
    // Bytes of files already fully downloaded and marked processed.
    private volatile long globalDownloaded = 0L;

    /**
     * Loaded from prefs in onCreate and cleared once old data is wiped or skipped; while true,
     * bytesStillNeeded counts every file in full because everything on disk is about to be
     * deleted.
     */
    private volatile boolean isUpdateMode   = false;
    /**
     * Stays true unless the manifest explicitly says "mandatory": false; a missing key also counts
     * as true.
     */
    private volatile boolean manifestMandatory = true;

    // Manifest URL and its parsed file list, reused by the later steps.
    private String manifestUrl;
    /**
     * Null until downloadManifest succeeds; a failed parse never replaces an earlier list.
     */
    private List<FileEntry> manifestFiles;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // TLS is set up before any connection opens, because the default socket factory it
        // installs applies to the whole process.
        super.onCreate(savedInstanceState);
        enableTls12OnOldAndroid();

        // Private preferences hold every flag that must survive a restart mid-download.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        long currentVersion = getAppVersionCode();
        // -1 means no version was ever stored.
        long savedVersion   = prefs.getLong(KEY_LAST_VERSION, -1);

        // A first launch only records the version and leaves the update flag unset, so it proceeds
        // as a fresh download.
        if (savedVersion == -1) {
            // First ever launch
            prefs.edit()
                 .putLong(KEY_LAST_VERSION, currentVersion)
                 .commit();
        } else if (currentVersion != -1 && savedVersion != currentVersion) {
            // App was updated — mark that old data is on disk while we prepare
            boolean hadDownload = prefs.getBoolean(KEY_DOWNLOAD_DONE, false)
                               || prefs.getBoolean(KEY_HAS_OLD_DATA, false);
            // commit writes synchronously, so the reads just below see the new values.
            prefs.edit()
                 .putBoolean(KEY_DOWNLOAD_DONE, false)
                 .putLong(KEY_LAST_VERSION, currentVersion)
                 .remove(KEY_PROCESSED_FILES)
                 .putBoolean(KEY_UPDATE_PENDING, true)
                 .putBoolean(KEY_HAS_OLD_DATA, hadDownload)
                 .commit();
        }

        isUpdateMode = prefs.getBoolean(KEY_UPDATE_PENDING, false);

        // Fast path — download already done, go straight to game
        if (prefs.getBoolean(KEY_DOWNLOAD_DONE, false)) {
            launchGame();
            return;
        }

        // createUI must run before startPreparation, because error dialogs and status updates
        // write to the views it creates.
        createUI(isUpdateMode);
        startPreparation();
    }

    // -------------------------------------------------------------------------
    // TLS 1.2 for pre-Android 7 devices
    // -------------------------------------------------------------------------

    private void enableTls12OnOldAndroid() {
        // Applies only below API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                SSLContext ctx =
                    SSLContext.getInstance("TLSv1.2");
                ctx.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(
                    new Tls12SocketFactory(ctx.getSocketFactory()));
            } catch (Exception e) {
                // A failure is only logged, and connections then use the platform's default socket
                // factory.
                e.printStackTrace();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Version code helpers
    // -------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    private long getAppVersionCode() {
        try {
            // API 28 and above return the full long version code; older versions widen the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .getLongVersionCode();
            } else {
                return getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // -1 signals failure; onCreate never treats a -1 current version as an update.
            return -1;
        }
    }

    // -------------------------------------------------------------------------
    // UI
    // -------------------------------------------------------------------------

    private void createUI(boolean isUpdate) {
        // The entire screen is built in code: a full-screen gradient frame with a vertically
        // stacked, centred column.
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackground(new GradientBgDrawable(COLOR_BG_TOP, COLOR_BG_BOTTOM));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Side padding in dp keeps the progress track clear of the screen edges.
        contentLayout.setPadding(dp(32), 0, dp(32), 0);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(clp);

        TextView icon = new TextView(this);
        // A down-arrow glyph drawn over a faint accent-coloured circle.
        icon.setText("\u2193");
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        icon.setTextColor(COLOR_ACCENT);
        icon.setGravity(Gravity.CENTER);
        // Alpha 26 of 255 gives a circle at roughly 10% opacity behind the glyph.
        icon.setBackground(createCircleDrawable(COLOR_ACCENT, 26));
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(72), dp(72));
        ilp.gravity = Gravity.CENTER;
        ilp.bottomMargin = dp(24);
        icon.setLayoutParams(ilp);

        titleText = new TextView(this);
        titleText.setText(isUpdate ? "Updating\u2026" : "Downloading\u2026");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER;
        tlp.bottomMargin = dp(8);
        titleText.setLayoutParams(tlp);

        statusText = new TextView(this);
        statusText.setText("Preparing\u2026");
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusText.setTextColor(COLOR_TEXT_SECONDARY);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.CENTER;
        slp.bottomMargin = dp(28);
        statusText.setLayoutParams(slp);

        // The track is 6 dp tall; its child fill starts at width 0, and updateProgressUI widens
        // it.
        FrameLayout progressTrack = new FrameLayout(this);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
        plp.gravity = Gravity.CENTER;
        plp.bottomMargin = dp(12);
        progressTrack.setLayoutParams(plp);
        // A 3 dp corner radius is half the 6 dp height, so both the track and the fill are
        // pill-shaped.
        progressTrack.setBackground(createRoundRectDrawable(COLOR_PROGRESS_BG, dp(3)));

        progressFill = new View(this);
        FrameLayout.LayoutParams fillLP = new FrameLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT);
        progressFill.setLayoutParams(fillLP);
        progressFill.setBackground(createRoundRectDrawable(COLOR_ACCENT, dp(3)));
        progressTrack.addView(progressFill);

        percentText = new TextView(this);
        percentText.setText("0%");
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        percentText.setTextColor(COLOR_TEXT_SECONDARY);
        percentText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams plp2 = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        plp2.gravity = Gravity.CENTER;
        plp2.bottomMargin = dp(6);
        percentText.setLayoutParams(plp2);

        detailText = new TextView(this);
        detailText.setText("");
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        detailText.setTextColor(COLOR_TEXT_SECONDARY);
        detailText.setGravity(Gravity.CENTER);

        contentLayout.addView(icon);
        contentLayout.addView(titleText);
        contentLayout.addView(statusText);
        contentLayout.addView(progressTrack);
        contentLayout.addView(percentText);
        contentLayout.addView(detailText);

        root.addView(contentLayout);
        setContentView(root);
        // The entrance animation runs once, on the content column only, so the background never
        // moves.
        animateEntrance(contentLayout);
    }

    private void animateEntrance(View v) {
        // Passing true makes both child animations share the set's interpolator and 600 ms
        // duration.
        AnimationSet anim = new AnimationSet(true);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));
        anim.setDuration(600);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        // Slides up from 15% of the view's own height below its place while fading from 0 to 1.
        TranslateAnimation slide = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.15f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        anim.addAnimation(fade);
        anim.addAnimation(slide);
        v.startAnimation(anim);
    }

    /**
     * The radius is the smaller of the two centre coordinates; for the 72 dp icon drawn from the
     * origin, that is 36 dp.
     */
    private Drawable createCircleDrawable(final int color, final int alpha) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                // The fixed alpha argument is applied on every draw; the alpha setter below
                // ignores outside values.
                paint.setColor(color); paint.setAlpha(alpha);
                float cx = getBounds().centerX(), cy = getBounds().centerY();
                canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter f) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Fills the whole bounds with corners of rx pixels in both directions.
     */
    private Drawable createRoundRectDrawable(final int color, final int rx) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                paint.setColor(color);
                RectF r = new RectF(getBounds());
                canvas.drawRoundRect(r, rx, rx, paint);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter f) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Draws a vertical gradient from colorTop at the top edge to colorBottom at the bottom edge.
     */
    private static class GradientBgDrawable extends Drawable {
        private final int colorTop, colorBottom;
        private final Paint paint = new Paint();
        GradientBgDrawable(int top, int bottom) { this.colorTop = top; this.colorBottom = bottom; }
        @Override public void draw(Canvas canvas) {
            // The shader is rebuilt on each draw from the current bounds height, so the gradient
            // follows any size change.
            paint.setShader(new LinearGradient(0, 0, 0, getBounds().height(), colorTop, colorBottom, Shader.TileMode.CLAMP));
            canvas.drawRect(getBounds(), paint);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        /**
         * Reports opaque because the gradient colours used here carry full alpha.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    // -------------------------------------------------------------------------
    // Manifest data model
    // -------------------------------------------------------------------------

    private static class Part {
        final String url;
        final long size;   // size of this single part, in bytes
        Part(String u, long s) { url = u; size = s; }
    }

    /**
     * size holds the sum that parseFileEntry computed from the parts, not the raw manifest value.
     */
    private static class FileEntry {
        final String name;
        final List<Part> parts;  // single part for a single-url entry or "parts" from manifest
        final long size;         // total size (sum of parts)
        FileEntry(String n, long s, List<Part> p) { name = n; size = s; parts = p; }
    }

    // -------------------------------------------------------------------------
    // Preparation
    // -------------------------------------------------------------------------

    private void startPreparation() {
        // Work hops threads: a worker loads the native library, the UI thread calls the native
        // method, and a fresh worker does the network steps. The connection-error Retry calls this
        // method again; per System.loadLibrary, repeat loads of the same name are ignored.
        new Thread(() -> {
            updateStatus("Initializing\u2026");
            try {
                // The library must be loaded before the native method below can be called.
                System.loadLibrary("Notlib");
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                return;
            }
            runOnUiThread(() -> {
                try {
                    // Any Throwable from the native call, including a link error, ends in the
                    // fatal dialog rather than a retry.
                    manifestUrl = yrjrgpenkjzp(getAppVersionCode());
                } catch (Throwable t) {
                    t.printStackTrace();
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }
                // A null or empty URL is fatal and offers no retry.
                if (manifestUrl == null || manifestUrl.isEmpty()) {
                    showFatalErrorDialog("Failed to initialize. Please reinstall the app.");
                    return;
                }
                // The manifest fetch must not run on the UI thread, so it gets a new worker
                // thread.
                new Thread(this::continuePreparation).start();
            });
        }).start();
    }

    /** Returns the manifest URL for the given app version code. */
    private native String yrjrgpenkjzp(long versionCode);

    /**
     * Returns the response length, or -1 when it is unknown.
     */
    private long getContentLengthCompat(HttpURLConnection conn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getContentLengthLong exists only from API 24.
            return conn.getContentLengthLong();
        }
        // Older devices parse the header as a long so that lengths above the int range survive:
        // "3221225472" would overflow getContentLength but parses here.
        String raw = conn.getHeaderField("Content-Length");
        if (raw != null) {
            try { return Long.parseLong(raw); } catch (NumberFormatException ignored) {}
        }
        // Used when the header is missing or not a number; it returns -1 when no length is known.
        return conn.getContentLength();
    }

    // -------------------------------------------------------------------------
    // Manifest download + parsing
    // -------------------------------------------------------------------------

    /**
     * Fetches and parses the manifest, stores the file list and computes
     * globalTotal.
     * Called early at startup so we know required download size before confirming.
     */
    private void downloadManifest() throws Exception {
        // Reads the whole manifest into memory and parses it. Any failure propagates to
        // continuePreparation, which offers a retry.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
            conn.setConnectTimeout(MANIFEST_TIMEOUT_MS);
            conn.setReadTimeout(MANIFEST_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            // Any non-2xx status counts as a connection failure.
            if (code < 200 || code >= 300)
                throw new Exception("HTTP " + code);

            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            } finally { r.close(); }

            JSONObject root = new JSONObject(sb.toString());

            // Only an explicit false makes an update optional.
            manifestMandatory = root.optBoolean("mandatory", true);

            // A missing "files" array throws, and the manifest counts as failed.
            JSONArray arr = root.getJSONArray("files");
            List<FileEntry> list = new ArrayList<>(arr.length());
            long total = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                FileEntry fe = parseFileEntry(o);
                list.add(fe);
                total += fe.size;
            }
            // Both fields are assigned only after every entry has parsed.
            manifestFiles = list;
            globalTotal   = total;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds one entry, rejecting unsafe names, negative part sizes, and a declared size that
     * differs from the sum of its parts.
     */
    private FileEntry parseFileEntry(JSONObject o) throws Exception {
        String name = o.getString("name");
        // Names become file names directly inside the install dir, so path separators must be
        // refused here.
        if (!isSafeFileName(name)) {
            throw new Exception("Bad file name in manifest: " + name);
        }
        List<Part> parts = new ArrayList<>();
        JSONArray pa = o.optJSONArray("parts");
        if (pa != null) {
            for (int j = 0; j < pa.length(); j++) {
                JSONObject po = pa.getJSONObject(j);
                parts.add(new Part(po.getString("url"), po.getLong("size")));
            }
        } else {
            // Single-url entry — treat as one part covering the whole file.
            parts.add(new Part(o.getString("url"), o.getLong("size")));
        }
        // Validate parts and compute the real total from them. The total must be
        // self-consistent: our integrity check compares the final .tmp size to
        // entry.size, and that file is the sum of parts — so entry.size has to
        // be the sum of parts, full stop.
        long sum = 0;
        for (Part p : parts) {
            if (p.size < 0) throw new Exception("Bad part size in manifest: " + name);
            sum += p.size;
        }
        // If the manifest also declared a top-level "size", sanity-check it —
        // a mismatch means the server's numbers are off and the file would be
        // rejected at the end anyway, so fail fast with a clear message.
        if (o.has("size")) {
            // Parts of 10485760 + 10485760 sum to 20971520; a declared 20971520 passes, while a
            // declared 20000000 throws.
            long declared = o.getLong("size");
            if (declared != sum) {
                throw new Exception("Manifest size mismatch for " + name
                        + ": " + declared + " vs sum of parts " + sum);
            }
        }
        return new FileEntry(name, sum, parts);
    }

    /**
     * Returns true if we can skip downloading entirely and go straight to the
     * game. Only for optional (mandatory:false) updates when the needed files
     * are already on disk.
     */
    private boolean canSkipDownload() {
        // Reuse needs all three: an optional manifest, old data recorded at the version change,
        // and each listed name present as a regular file. Lengths are not compared here.
        if (manifestMandatory) return false;
        if (!prefs.getBoolean(KEY_HAS_OLD_DATA, false)) return false;

        File dir = getInstallDir();
        for (FileEntry fe : manifestFiles) {
            if (!new File(dir, fe.name).isFile()) return false;
        }
        return true;
    }

    /** Total bytes we still need to fetch given current state. */
    private long bytesStillNeeded() {
        // Example: a 100 MB file with no final copy and a 30 MB .tmp adds 70 MB; a processed file
        // or a final file of exact size adds nothing.
        long sum = 0;
        File dir = getInstallDir();
        for (FileEntry fe : manifestFiles) {
            // In update mode everything is deleted before downloading, so nothing on disk counts.
            if (isUpdateMode) { sum += fe.size; continue; }
            if (isFileProcessed(fe.name)) continue;
            File finalF = new File(dir, fe.name);
            if (finalF.exists() && finalF.length() == fe.size) continue;
            File tmp = new File(dir, fe.name + TMP_SUFFIX);
            // min caps the credit at the file size, so an oversized .tmp adds 0 instead of a
            // negative amount.
            long partial = tmp.exists() ? Math.min(tmp.length(), fe.size) : 0;
            sum += (fe.size - partial);
        }
        return sum;
    }

    // -------------------------------------------------------------------------
    // Dialogs — shown AFTER preparation is complete
    // -------------------------------------------------------------------------

    private void continuePreparation() {
        // Runs on a worker thread; every UI change here goes through runOnUiThread.
        updateStatus("Connecting\u2026");

        // 1. Download + parse the manifest. Later steps use it from RAM.
        try {
            downloadManifest();
        } catch (Exception e) {
            e.printStackTrace();
            // true makes Retry rerun startPreparation, and with it the manifest fetch.
            showConnectionErrorDialog(true);
            return;
        }

        // 2. Recompute globalDownloaded baseline from the processed files set.
        recalcGlobalDownloaded();

        // 3. Optional update with data already present → skip download, go play.
        if (isUpdateMode && canSkipDownload()) {
            // Committed before launching, so the next start takes onCreate's fast path.
            prefs.edit()
                .putBoolean(KEY_DOWNLOAD_DONE, true)
                .putBoolean(KEY_UPDATE_PENDING, false)
                .putBoolean(KEY_HAS_OLD_DATA, false)
                .commit();
            isUpdateMode = false;
            launchGame();
            return;
        }

        // 4. Show confirmation dialog with the real remaining size.
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        // Called from the worker thread, so the file checks inside bytesStillNeeded stay off the
        // UI thread.
        long remaining = bytesStillNeeded();
        // An update always shows the dialog, even when nothing seems missing, because it announces
        // that old data will be deleted.
        if (remaining <= 0 && !isUpdateMode) {
            // Everything already on disk — no dialog needed.
            startDownloadProcess();
            return;
        }

        final String totalStr = formatSize(remaining);
        final String title;
        final String message;
        if (isUpdateMode) {
            title = "Update Required";
            message = "A new version is available. Old data will be removed and "
                    + totalStr + " re-downloaded. Continue?";
        } else {
            title = "Data Download Required";
            message = "To start the game, " + totalStr
                    + " of data must be downloaded. Begin download?";
        }

        runOnUiThread(() -> {
            // The dialog is not cancelable, so the user must pick one of its two buttons.
            new AlertDialog.Builder(MainActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Start Download", (d, w) -> startDownloadProcess())
                .setNegativeButton("Exit", (d, w) -> finish())
                .show();
        });
    }

    /**
     * Retry either restarts from the manifest fetch (reprepare true) or reruns only the download
     * with the manifest already in memory.
     */
    private void showConnectionErrorDialog(final boolean reprepare) {
        runOnUiThread(() -> {
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Connection Error")
                .setMessage("Could not connect to the server. "
                          + "Please check your internet connection and try again.")
                .setCancelable(false)
                .setPositiveButton("Retry", (d, w) -> {
                    if (reprepare) startPreparation();
                    else startDownloadProcess();
                })
                .setNegativeButton("Exit", (d, w) -> finish())
                .show();
        });
    }

    /**
     * Fatal initialization error — shown as an error dialog before anything
     * downloads.
     */
    private void showFatalErrorDialog(final String message) {
        // Turns the status text and progress fill red before showing a dialog whose only button
        // exits the activity.
        runOnUiThread(() -> {
            statusText.setText("Error");
            statusText.setTextColor(COLOR_ERROR);
            progressFill.setBackground(createRoundRectDrawable(COLOR_ERROR, dp(3)));

            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Error")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Exit", (d, w) -> finish())
                .show();
        });
    }

    /**
     * Not enough free space — give user the exact shortfall and a retry button.
     */
    private void showNoSpaceDialog(final long requiredBytes, final long availableBytes) {
        runOnUiThread(() -> {
            statusText.setText("Not enough storage");

            // Example: 1100 MB required (including the 100 MB reserve) against 600 MB available
            // asks the user to free 500 MB.
            long shortfall = (requiredBytes - availableBytes);
            String msg = "Please free up at least " + formatSize(shortfall)
                       + " and tap Retry.\n\n"
                       + "Required: " + formatSize(requiredBytes) + "\n"
                       + "Available: " + formatSize(availableBytes);

            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Not Enough Storage")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Retry", (d, w) -> startDownloadProcess())
                .setNegativeButton("Exit", (d, w) -> finish())
                .show();
        });
    }

    // -------------------------------------------------------------------------
    // Download process
    // -------------------------------------------------------------------------

    private void startDownloadProcess() {
        // Runs on its own worker; any exception from the wipe, space check or downloads leads to
        // the retryable connection dialog.
        new Thread(() -> {
            try {
                File outDir = getInstallDir();

                // Step 1: if this is an update, wipe old data first
                if (isUpdateMode) {
                    updateStatus("Cleaning old data\u2026");
                    // The whole install dir is emptied, .tmp files included; the processed set was
                    // already cleared in onCreate when the version changed.
                    deleteDirectoryContents(outDir);
                    // Committed synchronously so a restart after the wipe does not repeat it.
                    prefs.edit()
                         .putBoolean(KEY_UPDATE_PENDING, false)
                         .putBoolean(KEY_HAS_OLD_DATA, false)
                         .commit();
                    isUpdateMode = false;
                }

                // Step 2: Verify free space.
                // Required = bytes we still need to download + reserve margin.
                long required = bytesStillNeeded() + SPACE_RESERVE_BYTES;
                // Checks the usable space on the volume that holds the install dir.
                long available = outDir.getUsableSpace();
                if (available < required) {
                    showNoSpaceDialog(required, available);
                    return;
                }

                // Step 3: Download files one by one using the cached manifest
                updateStatus("Downloading\u2026");
                // Returns only after every entry is in place; otherwise it throws after per-part
                // retries run out.
                processAllFiles();

                // Step 4: All done — go to game
                prefs.edit().putBoolean(KEY_DOWNLOAD_DONE, true).apply();

                runOnUiThread(() -> {
                    statusText.setText("Ready!");
                    statusText.setTextColor(COLOR_SUCCESS);
                    percentText.setTextColor(COLOR_SUCCESS);
                    progressFill.setBackground(createRoundRectDrawable(COLOR_SUCCESS, dp(3)));
                });

                // Keeps the "Ready!" state on screen briefly before the activity switch.
                Thread.sleep(800);
                launchGame();

            } catch (Exception e) {
                e.printStackTrace();
                // false makes Retry reuse the manifest in memory; processed files are skipped and
                // partial .tmp files resume.
                showConnectionErrorDialog(false);
            }
        }).start();
    }

    // -------------------------------------------------------------------------
    // File handling — one finished file at a time
    // -------------------------------------------------------------------------

    private File getInstallDir() {
        // Uses app-specific external storage, or internal storage when that returns null; the
        // "install" subdirectory is created on demand.
        File base = getExternalFilesDir(null);
        if (base == null) base = getFilesDir();
        File dir = new File(base, INSTALL_DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Walks the manifest's file list in order. For each entry:
     *   - if already in the processed set, skip
     *   - else download it (with resume via .tmp), verify size, rename to final
     *     and mark it processed
     */
    private void processAllFiles() throws Exception {
        // Entries run in manifest order, one at a time; any exception stops the loop with earlier
        // entries already marked.
        File dir = getInstallDir();

        // Precompute total part count so part numbers stay stable across
        // resumes and file skips.
        int totalParts = 0;
        // Example: file A with 2 parts and file B with 3 parts gives 5, and B's parts are shown as
        // 3 to 5 of 5 whether or not A is skipped.
        for (FileEntry fe : manifestFiles) totalParts += fe.parts.size();

        int partOffset = 0;
        for (FileEntry fe : manifestFiles) {
            if (isFileProcessed(fe.name)) {
                // Skipped entries still advance the offset so later part numbers stay the same.
                partOffset += fe.parts.size();
                continue;
            }

            downloadEntry(fe, dir, partOffset, totalParts);
            partOffset += fe.parts.size();
            // A file is marked only after downloadEntry has renamed it into place; if the process
            // dies before this line, the next run finds the complete final file and returns early.
            markFileProcessed(fe.name);

            // Update progress baseline: this file's size is now accounted for.
            globalDownloaded += fe.size;
            final long done = globalDownloaded;
            // Only the final value is captured, since the lambda runs later on the UI thread.
            runOnUiThread(() -> updateProgressUI(done, globalTotal));
        }
    }

    /**
     * Downloads one FileEntry (which may consist of multiple parts) into its
     * final file. Partial per-entry progress is tracked via a single .tmp file:
     * multi-part downloads all append to the same .tmp, so we can resume mid-way
     * through any part.
     *
     * The .tmp is only renamed to the final name after the whole entry is
     * verified to match entry.size.
     */
    private void downloadEntry(FileEntry fe, File dir, int partStartIdx, int totalParts) throws Exception {
        // Resumes or starts the entry's .tmp, fetches only the parts it does not yet cover, checks
        // the total length, then renames it to the final name.
        File finalFile = new File(dir, fe.name);
        File tmpFile   = new File(dir, fe.name + TMP_SUFFIX);

        // Already complete — make sure no orphan .tmp can linger.
        if (finalFile.exists() && finalFile.length() == fe.size) {
            // The caller still marks the entry as processed after this early return.
            tmpFile.delete();
            return;
        }
        // Stale partial final file with wrong size — delete.
        if (finalFile.exists()) finalFile.delete();

        // Make sure .tmp exists so position-based resume math is valid.
        long tmpExisting = tmpFile.exists() ? tmpFile.length() : 0L;
        // A .tmp longer than the whole entry cannot be a valid prefix, so it is discarded and the
        // download restarts from zero.
        if (tmpExisting > fe.size) {
            tmpFile.delete();
            tmpExisting = 0L;
        }
        if (!tmpFile.exists()) {
            // An empty .tmp must exist so downloadPart's length check reads 0 for the first part.
            if (!tmpFile.createNewFile()) {
                throw new Exception("Cannot create " + tmpFile);
            }
        }

        // Initial UI refresh.
        final long startBaseline = globalDownloaded + tmpExisting;
        runOnUiThread(() -> updateProgressUI(startBaseline, globalTotal));

        long offsetInEntry = 0L;
        // offsetInEntry is where part p begins in the .tmp. Example: parts of 10 MiB and 10 MiB
        // with a 15 MiB .tmp skips part 0 (end 10 MiB) and downloads part 1 from entry offset 10
        // MiB, which downloadPart resumes at 5 MiB into that part.
        for (int p = 0; p < fe.parts.size(); p++) {
            Part part = fe.parts.get(p);
            long endInEntry = offsetInEntry + part.size;

            // Parts fully covered by the existing .tmp are skipped.
            if (tmpExisting < endInEntry) {
                // Part numbers are 1-based and counted across the whole manifest, not per file.
                final int partNumForUi = partStartIdx + p + 1;
                updateStatus("Downloading data" + partNumForUi + " (" + partNumForUi + "/" + totalParts + ")");
                downloadPart(part, tmpFile, offsetInEntry);
                // downloadPart returns only once the part's bytes are all written, so the .tmp now
                // reaches the end of this part.
                tmpExisting = endInEntry;
            }
            offsetInEntry = endInEntry;
        }

        // Integrity check: the assembled .tmp must match the manifest's entry size.
        long finalSize = tmpFile.length();
        if (finalSize != fe.size) {
            throw new Exception("Size mismatch for " + fe.name
                    + ": expected " + fe.size + ", got " + finalSize);
        }

        // Atomic commit.
        if (!tmpFile.renameTo(finalFile)) {
            throw new Exception("Cannot rename " + tmpFile + " to " + finalFile);
        }
    }

    /**
     * Downloads a single part URL into tmpFile, resuming at the offset that
     * equals (tmpFile size - entryStart). entryStart is the byte offset in
     * tmpFile where this part's data begins.
     *
     * Verifies the bytes received for this part exactly match part.size before
     * returning.
     */
    private void downloadPart(Part part, File tmpFile, long entryStart) throws Exception {
        // Precondition: the .tmp must end somewhere inside this part. With entryStart 10485760 and
        // a part size of 10485760, valid lengths run from 10485760 to 20971520.
        long entryEnd = entryStart + part.size;

        long tmpLen = tmpFile.length();
        if (tmpLen < entryStart || tmpLen > entryEnd) {
            throw new IllegalStateException("Unexpected " + tmpFile.getName()
                    + " size " + tmpLen + " for part at " + entryStart);
        }

        Exception lastError = null;
        // Each attempt re-reads the .tmp length, so bytes written by a failed attempt are kept and
        // resumed from.
        for (int attempt = 0; attempt < MAX_ATTEMPTS_PER_PART; attempt++) {
            HttpURLConnection conn = null;
            InputStream in = null;
            RandomAccessFile out = null;
            try {
                // Current position inside this part's data (0 if we're at its start).
                long tmpActualLen = tmpFile.length();
                // A previous attempt may have finished the part before failing on cleanup.
                if (tmpActualLen >= entryEnd) return; // already complete after a failed attempt
                long localOffset = tmpActualLen - entryStart;

                conn = (HttpURLConnection) new URL(part.url).openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                // Byte offsets must match the stored bytes, so ask for an unencoded body.
                conn.setRequestProperty("Accept-Encoding", "identity");
                // No Range header is sent at offset 0, so the whole part is requested.
                if (localOffset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + localOffset + "-");
                }

                int code = conn.getResponseCode();
                // A 200 means the full part is coming, so writing restarts at the part's start. A
                // 206 is accepted only when a Range was actually sent; every other status fails
                // the attempt.
                if (code == 200) {
                    // Server ignored Range — full body from the start of this part.
                    localOffset = 0;
                } else if (code != 206 || localOffset == 0) {
                    throw new Exception("HTTP " + code + " for " + part.url);
                }

                // Example: a 10 MiB part resumed at 4 MiB expects 6 MiB; an unknown length (-1)
                // skips the check.
                long expectedLength = part.size - localOffset;
                long contentLength = getContentLengthCompat(conn);
                if (contentLength >= 0 && contentLength != expectedLength) {
                    throw new Exception("Unexpected Content-Length " + contentLength
                        + " (expected " + expectedLength + ") for " + part.url);
                }

                // Cut the .tmp at the position the body starts from and write there.
                out = new RandomAccessFile(tmpFile, "rw");
                // setLength cuts off any bytes past the write position, such as partial data
                // thrown away after a 200 restart, and the seek places writes exactly there.
                out.setLength(entryStart + localOffset);
                out.seek(entryStart + localOffset);

                in = conn.getInputStream();
                // Reads in 64 KiB chunks.
                byte[] buf = new byte[64 * 1024];
                int n;
                long writtenInPart = localOffset; // we've already got these
                long lastUiTick = 0;
                while ((n = in.read(buf)) != -1) {
                    // The check comes before the write, so no byte beyond part.size ever reaches
                    // the .tmp.
                    if (writtenInPart + n > part.size) {
                        throw new Exception("Server sent more data than expected for " + part.url);
                    }
                    out.write(buf, 0, n);
                    writtenInPart += n;

                    long now = System.currentTimeMillis();
                    // The UI updates at most about once per 150 ms. The shown total adds finished
                    // files, this entry's earlier parts, and the bytes of this part written so
                    // far.
                    if (now - lastUiTick > 150) {
                        final long show = globalDownloaded + entryStart + writtenInPart;
                        runOnUiThread(() -> updateProgressUI(show, globalTotal));
                        lastUiTick = now;
                    }
                }

                // A body that ends early, for example on a dropped connection, fails this attempt;
                // the next attempt resumes from the new .tmp length.
                if (writtenInPart != part.size) {
                    throw new Exception("Incomplete part: got " + writtenInPart + " of " + part.size
                        + " bytes, " + part.url);
                }
                // Success.
                return;
            } catch (Exception e) {
                // HTTP errors, length mismatches and I/O errors each use up one attempt.
                lastError = e;
                e.printStackTrace();
            } finally {
                // Closing in finally releases the file and socket before the backoff sleep.
                closeQuietly(out);
                closeQuietly(in);
                if (conn != null) conn.disconnect();
            }
            // Linear backoff of 2 s times the attempt number, skipped after the last attempt.
            if (attempt < MAX_ATTEMPTS_PER_PART - 1) {
                sleepQuietly(2000L * (attempt + 1));
            }
        }
        // The last failure is kept as the cause.
        throw new Exception("Failed download: " + part.url, lastError);
    }

    /**
     * Close errors are ignored so cleanup never hides the outcome of the attempt.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignored) {}
    }

    private static void sleepQuietly(long ms) {
        // An interrupt only ends the backoff early.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    /** Reject names that could escape {@link #getInstallDir()} (path traversal). */
    private static boolean isSafeFileName(String name) {
        // Example: "data1" passes, while "../x" and "a\b" fail on their separators; "." and ".."
        // are refused as whole names.
        if (name == null || name.isEmpty()) return false;
        if (name.equals(".") || name.equals("..")) return false;
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false;
        return true;
    }

    private boolean isFileProcessed(String name) {
        // Reads the stored set on each call; a missing key acts as an empty set.
        Set<String> s = prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<>());
        return s.contains(name);
    }

    private void markFileProcessed(String name) {
        // The set is copied before adding, because the set that SharedPreferences returns must not
        // be changed in place.
        Set<String> s = new HashSet<>(prefs.getStringSet(KEY_PROCESSED_FILES, new HashSet<>()));
        s.add(name);
        // commit makes the mark durable before the next file starts downloading.
        prefs.edit().putStringSet(KEY_PROCESSED_FILES, s).commit();
    }

    /**
     * Sums the size of every manifest file already marked processed.
     * Used as the baseline for progress.
     */
    private void recalcGlobalDownloaded() {
        // Files are counted by the processed set alone, not by what is on disk.
        long total = 0;
        for (FileEntry fe : manifestFiles) {
            if (isFileProcessed(fe.name)) total += fe.size;
        }
        globalDownloaded = total;
    }

    /**
     * Deletes children before their directory so each directory is empty when removed; the top
     * directory itself is kept.
     */
    private void deleteDirectoryContents(File dir) {
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteDirectoryContents(f);
            f.delete();
        }
    }

    // -------------------------------------------------------------------------
    // File-size helpers
    // -------------------------------------------------------------------------

    private String formatSize(long bytes) {
        // Uses 1024-based steps. Examples: 512 gives "512 B", 1536 gives "1.5 KB", 10485760 gives
        // "10 MB", and 3221225472 gives "3.00 GB"; Locale.US keeps '.' as the decimal point.
        if (bytes < 1024)            return bytes + " B";
        double kb  = bytes / 1024.0;
        if (kb  < 1024)              return String.format(Locale.US, "%.1f KB", kb);
        double mb  = kb  / 1024.0;
        if (mb  < 1024)              return String.format(Locale.US, "%.0f MB", mb);
        double gb  = mb  / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    // -------------------------------------------------------------------------
    // UI helpers
    // -------------------------------------------------------------------------

    private void updateProgressUI(long downloaded, long total) {
        // A zero total, as with an empty manifest, is ignored to avoid dividing by zero; values
        // above the total are clamped to 100%.
        if (total <= 0) return;
        if (downloaded > total) downloaded = total;
        // Multiplying as a long before dividing keeps precision: 52428800 of 104857600 gives 50.
        final int percent = (int)(downloaded * 100L / total);
        percentText.setText(percent + "%");
        detailText.setText(formatSize(downloaded) + " / " + formatSize(total));
        // Posted so the track's width is read after layout; the 4 dp minimum keeps a sliver of
        // fill visible at 0%.
        progressFill.post(() -> {
            View parent = (View) progressFill.getParent();
            int parentW = parent.getWidth();
            int fillW   = (int)(parentW * (percent / 100.0f));
            FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) progressFill.getLayoutParams();
            lp.width = Math.max(fillW, dp(4));
            progressFill.setLayoutParams(lp);
        });
    }

    /**
     * Safe to call from any thread, since the text is set on the UI thread.
     */
    private void updateStatus(final String msg) {
        runOnUiThread(() -> statusText.setText(msg));
    }

    private void launchGame() {
        runOnUiThread(() -> {
            // Finishing after the start keeps this screen off the back stack.
            startActivity(new Intent(MainActivity.this, LauncherActivity.class));
            finish();
        });
    }

    private int dp(int d) {
        // The cast truncates: 32 dp at density 2.75 gives 88 px.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, d,
            getResources().getDisplayMetrics());
    }
}
