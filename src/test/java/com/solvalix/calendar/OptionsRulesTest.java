/*
 * Checks small rules of the option and theme input code, each through its own widget or helper
 * rather than through a full screen. Tests build a bare Activity, drive a ColorPickerView or a
 * Dialogs.showNumberInput dialog directly, and read SharedPreferences to see what was stored. The
 * import test borrows OptionsScreensTest's setup and helpers. It calls setUp by hand, because
 * JUnit runs @Before only for the class's own test methods.
 */
package com.solvalix.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.solvalix.support.Dialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The rules the option and theme screens rest on: the colour picker's hex entry and saveColor,
 * the bounds of Dialogs.showNumberInput, the keys an import keeps, the week from Sunday.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsRulesTest {

    @Test
    public void colourPickerTakesOnlyAFullHexValueTypedByTheUser() {
        // A plain Activity hosts the view; no app screen is needed.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences p = a.getSharedPreferences("picker", Context.MODE_PRIVATE);
        ColorPickerView cpv = new ColorPickerView(a, p);
        a.setContentView(cpv);
        // setColor writes the colour into the hex field as eight uppercase ARGB digits.
        cpv.setColor(0xFF0000FF);
        assertEquals("FF0000FF", cpv.hexEdit.getText().toString());
        cpv.hexEdit.setText("80FF0000"); // not typed: the field has no focus
        cpv.hexEdit.requestFocus();
        // Six digits and, on the next line, non-hex digits are both ignored while focused, so the
        // colour is still 0xFF0000FF.
        cpv.hexEdit.setText("80FF00");
        cpv.hexEdit.setText("80FF00ZZ");
        assertEquals(0xFF0000FF, cpv.getColor());
        cpv.hexEdit.setText("80FF0000");
        // Only a full eight-digit value typed with focus changes the colour.
        assertEquals(0x80FF0000, cpv.getColor());

        // With prefKey null, saveColor writes nothing.
        cpv.saveColor();
        assertTrue(p.getAll().isEmpty()); // no key, nothing stored
        cpv.prefKey = "k";
        cpv.saveColor();
        // The colour is stored as a string with a leading #.
        assertEquals("#80FF0000", p.getString("k", null));
    }

    @Test
    public void numberInputStoresOnlyValuesWithinItsBounds() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        String range = a.getString(R.string.valueOutOfRange);
        // A null value only opens the dialog. With h unset, it shows the default of 100.
        assertEquals("100", enter(a, null, 100)); // unset: the default is shown
        p.edit().putString("h", "text").commit();
        // 70 is the lower bound, so it is stored as an int and no toast appears; that int replaces
        // the text stored earlier.
        assertEquals("0", enter(a, "70", 100)); // not an int: 0 is shown
        assertEquals(70, p.getInt("h", 0));
        assertNull(ShadowToast.getLatestToast());
        enter(a, "150", 100);
        assertEquals(150, p.getInt("h", 0));
        // 69 and 151 each lie one outside 70..150. Each is refused with the out-of-range toast,
        // and 150 stays stored.
        String[] refused = {"69", "151"};
        for (String v : refused) {
            ShadowToast.reset();
            enter(a, v, 100);
            assertEquals(range, ShadowToast.getTextOfLatestToast());
            assertEquals(150, p.getInt("h", 0));
        }
        ShadowToast.reset();
        // Empty input is dropped without a toast or a change.
        enter(a, "", 100);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(150, p.getInt("h", 0));
    }

    /** Opens the input for "h" in 70..150, returns the value it shows and presses OK with value. */
    static String enter(Activity a, String value, int def) {
        // 70 and 150 are the bounds; def is the value shown when h is unset.
        Dialogs.showNumberInput(a, R.string.st_Height, R.string.st_monthcaptionHeight, R.drawable.options, "h", def, 70, 150);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = d.findViewById(R.id.etNumber);
        String shown = input.getText().toString();
        if (value != null) {
            input.setText(value);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs whatever the OK handler posted, so its store or toast is visible on
            // return.
            ShadowLooper.idleMainLooper();
        }
        return shown;
    }

    @Test
    public void importKeepsTheAccountKeysOnlyWhenLongEnough() throws Exception {
        OptionsScreensTest t = new OptionsScreensTest();
        t.setUp();
        OptionsActivity opt = t.opt();
        SharedPreferences p = t.prefs;
        // one character short of being kept each
        p.edit().putString("rc", "rc-10-char").putString("promo", "PROMO-012345678").putString("ga", "ga-12")
                .putString("eml", "a@b.e").putLong("db_LastLoad", 0L).putInt("oldVersion", 0).commit();
        // Keys in the "other" section are not imported, while "b" from "default" is added. Every
        // short account key takes the file's value.
        t.answerPicker(opt, "{\"other\": {\"x\": 1}, \"default\": {\"rc\": \"new-rc\", \"promo\": \"new\", \"ga\": \"new\","
                + " \"eml\": \"new\", \"db_LastLoad\": 1800000000000, \"oldVersion\": 7, \"b\": true}}");
        assertEquals(opt.getString(R.string.options_loaded), t.awaitPopup());
        assertEquals("new-rc new new new 1800000000000 7 true", p.getString("rc", "") + " " + p.getString("promo", "")
                + " " + p.getString("ga", "") + " " + p.getString("eml", "") + " " + p.getLong("db_LastLoad", 0)
                + " " + p.getInt("oldVersion", 0) + " " + p.getBoolean("b", false));
        assertFalse(p.contains("x") || opt.getSharedPreferences("other", 0).contains("x"));

        // An empty JSON object counts as a failed import.
        t.answerPicker(t.opt(), "{}");
        assertEquals(opt.getString(R.string.options_loaded_error), t.awaitPopup());
    }
}
