package com.elvinex.d2r;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The crash guard (process :guard): watches the game's process through the Binder token that
 * SafeMode.startGuard hands over and relaunches the game after a graphics failure, at most once
 * per crash. Every decision is appended to guard.log, which SafeMode crumbs at the next start.
 */
public class DmGuard extends Service {
    /** The pid being watched; SafeMode sends the same start again on every resume. */
    private int pid;
    private IBinder token;
    private IBinder.DeathRecipient watch;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int pid = intent.getIntExtra("pid", 0);
        // One watch per pid: a repeated start is harmless, a new pid re-arms the watch.
        if (pid == this.pid) return START_NOT_STICKY;
        if (token != null) token.unlinkToDeath(watch, 0);
        this.pid = pid;
        long since = System.currentTimeMillis();
        // The typed getParcelableExtra needs API 33; minSdk is 31.
        PendingIntent relaunch = intent.getParcelableExtra("relaunch");
        String startedBy = intent.getStringExtra("startedBy");
        token = intent.getBundleExtra("token").getBinder("token");
        watch = () -> died(pid, since, relaunch, startedBy);
        try {
            token.linkToDeath(watch, 0);
        } catch (RemoteException dead) {
            // The game died before the watch began: that counts as a death.
            watch.binderDied();
        }
        return START_NOT_STICKY;
    }

    private File file(String name) { return new File(getFilesDir(), name); }

    /** Relaunches only for a graphics failure of this pid written after the watch began. */
    private void died(int pid, long since, PendingIntent relaunch, String startedBy) {
        SafeMode.Marker marker = SafeMode.Marker.read(file(SafeMode.MARKER));
        String done = VkDrivers.readText(file(SafeMode.RELAUNCH));
        String first = VkDrivers.readText(file(SafeMode.FIRST));
        String what;
        if (marker == null || marker.pid != pid || marker.time <= since) {
            // A normal quit or a swipe-away kills the token too.
            what = "no graphics failure marker for it: not relaunched";
        } else if (String.valueOf(marker.time).equals(done == null ? "" : done.trim())) {
            what = "already relaunched for the graphics failure at " + SafeMode.stamp(marker.time);
        } else if ("guard".equals(startedBy)
            && !String.valueOf(pid).equals(first == null ? "" : first.trim())) {
            // A run the guard started that crashed before its first frames is not started again.
            what = "the relaunched run died before its first frames: not relaunched again";
        } else {
            SafeMode.write(file(SafeMode.RELAUNCH), String.valueOf(marker.time));
            what = "relaunched after the graphics failure at " + SafeMode.stamp(marker.time)
                + (marker.why.isEmpty() ? "" : " (" + marker.why + ")");
            try {
                relaunch.send();
            } catch (PendingIntent.CanceledException e) {
                what += "; start refused: " + e;
            }
            // Android may refuse a start from the background: the notification opens the same.
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("safe",
                GearText.s(this, "notif_safe_channel"), NotificationManager.IMPORTANCE_HIGH));
            nm.notify(1, new Notification.Builder(this, "safe")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(GearText.s(this, "notif_safe_title",
                    getApplicationInfo().loadLabel(getPackageManager())))
                .setContentText(GearText.s(this, "notif_safe_text"))
                .setContentIntent(relaunch).setAutoCancel(true).build());
        }
        log("pid " + pid + " died: " + what);
        stopSelf();
    }

    /** Appends a line to guard.log; SafeMode.write would overwrite it. */
    private void log(String line) {
        try (OutputStream out = new FileOutputStream(file(SafeMode.GUARD_LOG), true)) {
            out.write((SafeMode.stamp(System.currentTimeMillis()) + " " + line + "\n")
                .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("dm", "guard: " + e);
        }
    }
}
