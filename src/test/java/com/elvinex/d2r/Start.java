/*
 * Plays a scripted session for a person at the command line rather than asserting anything. The
 * test starts a local release server when -Dreleases names a folder, launches the game, then runs
 * each -Dsteps step on the main looper. After the launch and after each step, show prints what a
 * user would see and the engine calls made since the last print.
 */
package com.elvinex.d2r;

import android.view.KeyEvent;

import com.elvinex.d2r.stub.Engine;
import com.elvinex.d2r.stub.GitHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches DmActivity as a phone does, with the stand-ins, then plays
 * the user's steps from -Dsteps, printing after each what the screen shows and what the engine
 * received. Steps, separated by ';': menu (Esc), row:LABEL (a pause-menu row), click:TEXT (a view
 * showing TEXT, dialogs first), tap:X,Y (a finger on the screen), key:CODE (KeyEvent name without
 * KEYCODE_), wait:MS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class Start {
    /**
     * Length of the engine log already printed, so each show prints only the lines added since.
     */
    private int logShown;

    @Test
    public void start() throws Exception {
        String releases = System.getProperty("releases", "");
        // A null resource is allowed in try-with-resources and is simply not closed, so the run
        // works without a server.
        try (GitHub gh = releases.isEmpty() ? null : GitHub.serve(new File(releases))) {
            run();
        }
    }

    private void run() throws Exception {
        DmActivity a = Launch.started().get();
        show(a, "started");
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            // The text after the first ':'. For "menu" there is no ':', indexOf gives -1 and arg
            // is the whole step, which that branch ignores.
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.equals("menu")) Launch.key(a, KeyEvent.KEYCODE_ESCAPE);
            else if (step.startsWith("row:")) Launch.pick(a, arg);
            else if (step.startsWith("click:")) Launch.click(a, arg);
            else if (step.startsWith("tap:")) Launch.tap(a.getWindow().getDecorView(),
                Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1]));
            else if (step.startsWith("key:")) Launch.key(a, KeyEvent.keyCodeFromString("KEYCODE_" + arg));
            else if (step.startsWith("wait:")) for (long ms = 0; ms < Long.parseLong(arg); ms += 50) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            else throw new IllegalArgumentException("unknown step " + step);
            // Half a second of looper time after every step lets its effects settle before
            // printing.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            show(a, step);
        }
    }

    private void show(DmActivity a, String step) throws Exception {
        System.out.println("== " + step);
        // (?m)^ matches at each line start, so every screen line gets the prefix.
        System.out.print(Launch.screen(a).replaceAll("(?m)^", "  screen: "));
        DoomPadView pad = Launch.find(a.getWindow().getDecorView(), DoomPadView.class);
        System.out.println("  pad: " + (pad != null && pad.isShown() ? "on screen" : "none"));
        if (a.frontMenu() != null && a.frontMenu().isOpen()) {
            System.out.println("  pause menu: " + String.join(" | ", Launch.rows(a)));
            // The pause menu's note is private; it is read by reflection and printed only when it
            // is not empty.
            java.lang.reflect.Field note = PauseMenu.class.getDeclaredField("note");
            note.setAccessible(true);
            Object text = note.get(Launch.find(a.getWindow().getDecorView(), PauseMenu.class));
            if (!"".equals(text)) System.out.println("  pause menu note: " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        String log = Engine.log();
        System.out.print(log.substring(logShown).replaceAll("(?m)^", "  engine: "));
        logShown = log.length();
    }
}
