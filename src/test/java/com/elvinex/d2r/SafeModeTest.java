/*
 * Checks the safe-mode flow in a landscape 800 by 400 dp window. A marker file written into the
 * app's files directory plays a graphics crash, and the activity is then started and given window
 * focus. The tests read back the notice, toasts, the stored preference, relaunch intents,
 * notifications and the guard's log. The guard tests build DmGuard services from the service
 * intent the started activity sent and take the death recipients linked to its binder token. They
 * then call binderDied by hand to play the game process dying, with ShadowProcess.setPid giving
 * that process a known pid for the marker to name.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SafeModeTest {
    /**
     * Shared by every helper, so the marker and the other SafeMode files land in one files
     * directory the activity also reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves a name inside the files directory, where SafeMode.MARKER, FIRST and GUARD_LOG are
     * kept.
     */
    private File file(String name) { return new File(app.getFilesDir(), name); }

    /** What the engine writes when the graphics driver crashes the game. */
    private void crash(int pid) {
        // Writes count 1, the given pid, a time one second past the current clock, a driver family
        // and a reason, one key=value pair per line.
        SafeMode.write(file(SafeMode.MARKER), "count=1\npid=" + pid + "\ntime="
            + (System.currentTimeMillis() + 1000) + "\nfamily=mali\nwhy=device lost\n");
    }

    private static String crumbs() {
        StringBuilder b = new StringBuilder();
        // Joins every message logged under the tag "dm", one per line, so a single regex or
        // contains check can look across the breadcrumb lines.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("dm")) b.append(i.msg).append('\n');
        return b.toString();
    }

    /** A started game whose window has focus, as a phone gives it; the notice waits for it. */
    private static DmActivity started() throws Exception {
        ActivityController<DmActivity> c = Launch.started();
        c.windowFocusChanged(true);
        // One second of looper time lets tasks queued or delayed after focus run before the caller
        // reads the screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c.get();
    }

    @Test
    public void noticeAfterAGraphicsCrashShowsOnce() throws Exception {
        crash(77);
        DmActivity a = started();
        String screen = Launch.screen(a);
        assertTrue(screen, screen.contains(GearText.s(a, "safe_crash")));
        assertTrue(screen, screen.contains(GearText.s(a, "safe_step_1")));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(Launch.screen(started()).contains(GearText.s(a, "safe_crash")));
    }

    @Test
    public void liveEventsToastZeroCopyOncePerVersion() throws Exception {
        DmActivity a = Launch.started().get();
        Engine.safeModeEvent("zc\t1.5");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(GearText.s(a, "toast_safe_zc"), ShadowToast.getTextOfLatestToast());
        Engine.safeModeEvent("zc\t9.0");
        Engine.safeModeEvent("fence\t9.5");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(GearText.s(a, "toast_safe_fence"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gearChoiceIsStoredAndResetsTheCount() throws Exception {
        DmActivity a = Launch.started().get();
        crash(77);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        shadowOf(getMainLooper()).idle();
        Launch.pick(a, "Game settings\u2026");
        AlertDialog gear = (AlertDialog) ShadowDialog.getLatestDialog();
        // Walks every view under the dialog and picks the radio button by its shown label, since
        // the test has no view ids.
        for (View v : Launch.views(gear.getWindow().getDecorView()))
            if (v instanceof RadioButton && ((RadioButton) v).getText().equals(GearText.s(a, "gear_safe_on")))
                v.performClick();
        gear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file(SafeMode.MARKER).exists());
        assertEquals(SafeMode.ON, a.gamePrefs().getInt(SafeMode.PREF, 0));
    }

    /** Starts a guard as SafeMode.startGuard does; returns the recipient it linked to the token. */
    private static IBinder.DeathRecipient guard(Intent start) {
        // startCommand with start id 1 hands the intent to the service the way a system start
        // would.
        Robolectric.buildService(DmGuard.class, start).create().startCommand(0, 1);
        // The token travels as a binder inside a Bundle extra, both under the key "token".
        IBinder token = start.getBundleExtra("token").getBinder("token");
        List<IBinder.DeathRecipient> all = ((ShadowBinder) Shadow.extract(token)).getDeathRecipients();
        // Every guard links to the same token, so the last recipient in the list is the one this
        // call just added.
        return all.get(all.size() - 1);
    }

    @Test
    public void guardRelaunchesOnceAfterAGraphicsCrash() throws Exception {
        ShadowProcess.setPid(4242);
        ActivityController<DmActivity> c = Launch.started();
        // The intent the started activity used to launch the guard, reused to build each guard.
        Intent start = shadowOf(app).getNextStartedService();
        IBinder.DeathRecipient first = guard(start), second = guard(start);
        // The activity is gone before the marker is written, as it would be once its process died.
        c.pause().stop().destroy();
        crash(4242);
        first.binderDied();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals("guard", again.getStringExtra(SafeMode.EXTRA));
        second.binderDied();
        assertNull(shadowOf(app).getNextStartedActivity());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(GearText.s(app, "notif_safe_title", "Game launcher"),
            posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // A new pid, so the relaunched run is a different process from the dead 4242.
        ShadowProcess.setPid(4243);
        ActivityController<DmActivity> next = Launch.create(again).setup();
        DmActivity b = next.get();
        Launch.surface(b);
        next.windowFocusChanged(true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Launch.screen(b).contains(GearText.s(b, "safe_relaunched")));
        String log = crumbs();
        // (?s) lets .* cross line ends; the timestamp must have the shape of four digits, two,
        // two, then eight digits or colons.
        assertTrue(log, log.matches("(?s).*safe mode guard: \\d{4}-\\d\\d-\\d\\d [\\d:]{8} "
            + "pid 4242 died: relaunched after the graphics failure.*"));
        assertTrue(log, log.contains("pid 4242 died: already relaunched"));
    }

    @Test
    public void guardOnlyLogsOtherDeaths() throws Exception {
        ShadowProcess.setPid(4242);
        Launch.started();
        Intent start = shadowOf(app).getNextStartedService();
        // Every call on this binder throws DeadObjectException, as calls on a binder whose process
        // is gone do, so the guard finds the token dead from the start.
        IBinder gone = (IBinder) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IBinder.class}, (p, m, args) -> { throw new DeadObjectException(); });
        Bundle token = new Bundle();
        token.putBinder("token", gone);
        // Copies the intent so that start keeps its own token for the guard built below. This
        // guard starts before crash(4242) writes the marker.
        Robolectric.buildService(DmGuard.class, new Intent(start).putExtra("token", token))
            .create().startCommand(0, 1);
        // A run the guard started that never got its first frames out.
        IBinder.DeathRecipient relaunched = guard(start.putExtra("startedBy", "guard"));
        // The FIRST file is written before the death, which together with startedBy "guard" gives
        // the "died before its first frames" line.
        SafeMode.write(file(SafeMode.FIRST), "4000");
        crash(4242);
        relaunched.binderDied();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        String log = VkDrivers.readText(file(SafeMode.GUARD_LOG));
        assertTrue(log, log.contains("pid 4242 died: no graphics failure marker"));
        assertTrue(log, log.contains("pid 4242 died: the relaunched run died before its first frames"));
    }
}
