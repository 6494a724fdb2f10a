/*
 * Engine.input plays the engine asking for text, and the activity answers in an AlertDialog. Each
 * request must get exactly one nativeTextResult, either ok with the quoted text or refused. The
 * dialog tests read the title, message, hint, error and button state. textRules calls
 * TextInputRules directly, the normalizing and checking the dialogs rest on.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.widget.EditText;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2's text requests from the engine, and the TextInputRules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TextInputTest {
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText edit() {
        return Launch.find(dialog().getWindow().getDecorView(), EditText.class);
    }

    /** The engine asks for text; the dialog shows. */
    private static void ask(long request, String title, String summary, String hint,
            String initial, int maximum, int quantity, int moneyCap) {
        Engine.input(request, title, summary, hint, initial, maximum, quantity, moneyCap);
        // The dialog is posted to the main looper, so idling lets it show before the caller looks
        // for it.
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The engine got exactly one answer to {@code request}, this one. */
    private static void answeredOnce(long request, String answer) {
        String log = Engine.log();
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of
        // occurrences. The trailing space keeps request 7 from also matching 70.
        assertEquals(log, 1, log.split("nativeTextResult " + request + " ", -1).length - 1);
        assertTrue(log, log.contains("nativeTextResult " + request + " " + answer));
    }

    @Test
    public void nameDialogChecksTheNameAndAnswersOnce() throws Exception {
        Launch.started();
        ask(7, "", "", "", "Ab-c_d1", 0, 1, -1);
        assertEquals("Character name", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("up to 15 units."));
        assertEquals("Ab-cd", edit().getText().toString());
        assertEquals("Leave empty for a random name", edit().getHint().toString());
        edit().setText("x");
        assertEquals("The name is too short", edit().getError().toString());
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit().setText("Abc_");
        assertEquals("A name can't start or end with - or _", edit().getError().toString());
        edit().setText("Abc");
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answeredOnce(7, "ok \"Abc\"");
    }

    @Test
    public void quantityAndFreeTextAreRefusedOnceOnCancelPauseOrASecondRequest() throws Exception {
        ActivityController<DmActivity> c = Launch.started();
        ask(8, "", "", "", "12x3", 0, 0, 50);
        assertEquals("Enter a number from 0 to 50", shadowOf(dialog()).getMessage().toString());
        assertEquals("50", edit().getText().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        answeredOnce(8, "refused");

        ask(9, "Say", "Sum", "Hint", "hello", 3, 0, -1);
        AlertDialog open = dialog();
        assertEquals("Say", shadowOf(open).getTitle().toString());
        assertEquals("Sum\nHint", shadowOf(open).getMessage().toString());
        assertEquals("hel", edit().getText().toString());
        ask(10, "", "", "", "", 0, 0, -1);
        answeredOnce(10, "refused");
        assertFalse(Engine.log().contains("nativeTextResult 9 "));
        c.pause();
        idle();
        assertFalse(open.isShowing());
        answeredOnce(9, "refused");
        ask(11, "", "", "", "", 0, 0, -1);
        answeredOnce(11, "refused");
        c.stop().destroy();
        ask(12, "", "", "", "", 0, 0, -1);
        answeredOnce(12, "refused");
        answeredOnce(9, "refused");
    }

    @Test
    public void textRules() {
        // Digits only, capped after each digit (no overflow), nothing when no digit; cap 0 counts.
        assertEquals("255", TextInputRules.normalize("9x9y9", 0, false, 255));
        assertEquals("2147483647",
            TextInputRules.normalize("99999999999999999999999", 0, false, Integer.MAX_VALUE));
        assertEquals("", TextInputRules.normalize("abc", 0, false, 10));
        assertEquals("0", TextInputRules.normalize("7", 0, false, 0));
        // Names: ideographs three units each, up to 15; what doesn't fit is
        // skipped and a narrower character after it still fits.
        assertEquals("abcdefghijklmn", TextInputRules.normalize("abcdefghijklm\u4E2Dn", 0, true, -1));
        // These are the first and last characters of the two ideograph ranges: five of them use 15
        // units, so the sixth is dropped.
        assertEquals("\u4E00\u9FFF\u3400\u4DBF\u4E2D",
            TextInputRules.normalize("\u4E00\u9FFF\u3400\u4DBF\u4E2D\u4E2D", 0, true, -1));
        // Free text is kept; the cut at maxChars drops a pair it would split.
        assertEquals("a 1!", TextInputRules.normalize("a 1!", 0, false, -1));
        // "ab" plus the surrogate pair needs 4 chars, and a cut at 3 would split the pair, so the
        // whole pair goes. At 4 it fits and "c" is cut.
        assertEquals("ab", TextInputRules.normalize("ab\uD83D\uDE00c", 3, false, -1));
        assertEquals("ab\uD83D\uDE00", TextInputRules.normalize("ab\uD83D\uDE00c", 4, false, -1));
        // 0 is no error, including empty for a random name. 1 is too short: one letter fails while
        // one ideograph, three units, passes. 2 is a leading or trailing - or _.
        assertEquals(0, TextInputRules.nameError(""));
        assertEquals(1, TextInputRules.nameError("a"));
        assertEquals(0, TextInputRules.nameError("\u4E2D"));
        assertEquals(2, TextInputRules.nameError("-ab"));
        assertEquals(2, TextInputRules.nameError("ab_"));
        assertEquals(0, TextInputRules.nameError("a-b"));
    }
}
