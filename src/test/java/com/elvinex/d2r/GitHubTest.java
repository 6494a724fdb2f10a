/*
 * Drives the app's update check and driver download through its menus against a local server from
 * GitHub.serve, which is handed a temp folder that the tests fill with release folders. release()
 * writes one folder per tag holding a ".release" file of key=value lines and, optionally, one
 * asset. Each test then opens the server in try-with-resources, starts the activity through Launch
 * and reads back the screen text. Network work runs off the main thread, so await() alternates
 * sleeping with idling the main looper until a screen condition holds.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.elvinex.d2r.stub.GitHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 (download) and 11 (update check) against the GitHub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GitHubTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty folder.
     */
    private final File site = Files.createTempDirectory("github").toFile();

    /**
     * Declared only so the throwing field initializer compiles: Java requires every constructor to
     * declare the checked exceptions an instance initializer can throw.
     */
    public GitHubTest() throws Exception {}

    private void release(String repo, String tag, String about, String asset, byte[] data) throws Exception {
        // The path is repo, then tag, e.g. site/gpu/drv/r1; the mkdirs result is not checked, so
        // an existing folder is simply reused.
        File dir = new File(site, repo + "/" + tag);
        dir.mkdirs();
        // Several fields go on separate lines, such as a published_at line followed by
        // "draft=true".
        Files.write(new File(dir, ".release").toPath(), about.getBytes());
        // A null asset gives a release with metadata only, which is what the update-check tests
        // use.
        if (asset != null) Files.write(new File(dir, asset).toPath(), data);
    }

    /** The network runs on worker threads: lets them and the main looper work, up to 20 s. */
    private static void await(BooleanSupplier done) throws Exception {
        // 400 rounds of 50 ms give the 20 s limit; idling each round delivers the results that the
        // workers post to the main thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the pause menu, lets it lay out and picks {@code row}. */
    private static void menu(DmActivity a, String row) throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        // 100 ms of looper time passes before the row is tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Launch.pick(a, row);
    }

    private static String checkForUpdates() throws Exception {
        DmActivity a = Launch.started().get();
        menu(a, "Check for updates");
        // The result has arrived once the "Checking" text is gone, whether it reports a newer
        // release or none.
        await(() -> !Launch.screen(a).contains("Checking"));
        return Launch.screen(a);
    }

    @Test
    public void checkForUpdatesShowsANewerRelease() throws Exception {
        release("elvinex/d2r", "v1.2", "published_at=2025-02-01T00:00:00Z\nbody=Faster loads", null, null);
        try (GitHub gh = GitHub.serve(site)) {
            String s = checkForUpdates();
            assertTrue(s, s.contains("v1.2") && s.contains("Faster loads"));
        }
    }

    @Test
    public void theSameVersionIsTheLatestAndDraftsOrPrereleasesAreNotOffered() throws Exception {
        // Only v1.0 is neither a prerelease nor a draft, so the later v1.1 and v1.2 must both be
        // passed over.
        release("elvinex/d2r", "v1.0", "published_at=2025-01-01T00:00:00Z", null, null);
        release("elvinex/d2r", "v1.1", "published_at=2025-02-01T00:00:00Z\nprerelease=true", null, null);
        release("elvinex/d2r", "v1.2", "published_at=2025-03-01T00:00:00Z\ndraft=true", null, null);
        try (GitHub gh = GitHub.serve(site)) {
            String s = checkForUpdates();
            assertTrue(s, s.contains("You have the latest version (v1.0)"));
        }
    }

    private static byte[] driverZip(String library) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // One entry whose bytes are the given string, so driverZip("a") and driverZip("b")
            // differ, and so do their digests.
            zip.putNextEntry(new ZipEntry("libvulkan_test.so"));
            zip.write(library.getBytes());
        }
        return out.toByteArray();
    }

    /** Game settings, Manage drivers, Download: the list of the stand-in's sources. */
    private String downloads(DmActivity a) throws Exception {
        File sources = new File(site, "drivers.example/doom-port/main/drivers/sources.json");
        sources.getParentFile().mkdirs();
        // The list names one repo, gpu/drv, whose releases the tests create.
        Files.write(sources.toPath(), "{\"sources\":[{\"repo\":\"gpu/drv\",\"title\":\"Test drivers\"}]}".getBytes());
        menu(a, "Game settings…");
        click(a, "Manage drivers…");
        click(a, "Download…");
        // The asset name shows once the release list has been fetched.
        await(() -> Launch.screen(a).contains("drv.zip"));
        return Launch.screen(a);
    }

    /** Taps the asset, confirms and waits for the result. */
    private static String download(DmActivity a) throws Exception {
        // After the asset is tapped, the positive button of the newest dialog confirms the
        // download.
        click(a, "drv.zip");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "nstalled: " matches both "Installed: " and "Not installed: ", so the wait ends on
        // success or on refusal.
        await(() -> Launch.screen(a).contains("nstalled: "));
        return Launch.screen(a);
    }

    private static void click(DmActivity a, String label) {
        // Only Buttons in the newest dialog are searched, matched by the prefix of their text.
        for (View v : Launch.views(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(label)) {
                v.performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        // The message carries the whole screen text to show what was there instead.
        throw new AssertionError(label + " not in " + Launch.screen(a));
    }

    @Test
    public void downloadsAReleasedDriverAndChecksItsDigest() throws Exception {
        release("gpu/drv", "r2", "published_at=2025-02-01T00:00:00Z\ndraft=true", "drafted.zip", driverZip("a"));
        // r2 is newer but a draft, so neither it nor its asset may be listed.
        release("gpu/drv", "r1", "published_at=2025-01-01T00:00:00Z", "drv.zip", driverZip("a"));
        try (GitHub gh = GitHub.serve(site)) {
            DmActivity a = Launch.started().get();
            String s = downloads(a);
            assertTrue(s, s.contains("r1 · 2025-01-01 (1)") && !s.contains("r2"));
            s = download(a);
            assertTrue(s, s.contains("Installed: ") && s.contains("matches GitHub"));
            // The archive's entry is expected unpacked under files/drivers/drv.
            assertTrue(new File(a.getFilesDir(), "drivers/drv/libvulkan_test.so").isFile());
        }
    }

    @Test
    public void aWrongDigestIsRefused() throws Exception {
        release("gpu/drv", "r1", "published_at=2025-01-01T00:00:00Z", "drv.zip", driverZip("a"));
        try (GitHub gh = GitHub.serve(site)) {
            DmActivity a = Launch.started().get();
            downloads(a);
            // The file changes after GitHub gave its digest.
            Files.write(new File(site, "gpu/drv/r1/drv.zip").toPath(), driverZip("b"));
            // The listing already holds the digest of the "a" archive, and the served file was
            // swapped for the "b" archive before confirming, so the downloaded bytes disagree with
            // it.
            String s = download(a);
            assertTrue(s, s.contains("Not installed: the checksum does not match GitHub's"));
            // A refused download leaves no driver folder behind.
            assertFalse(new File(a.getFilesDir(), "drivers/drv").exists());
        }
    }
}
