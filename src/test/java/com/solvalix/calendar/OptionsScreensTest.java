/*
 * Walks the options-related screens the way a user does. It launches MainActivity, taps a button,
 * takes the intent recorded by the shadow and builds the next activity from it, using open. Each
 * test shares the application's default preferences (prefs) and the "calendar" preferences (cal),
 * which hold per-day values under keys such as d20271225. Features behind a licence are tried
 * first at level 0, where assertProDialog expects the refusal, and then with proLevel,
 * accessLevel, licenseLevel or selectedCount set to 1. answerPicker, awaitPopup and opt are also
 * used by OptionsRulesTest, whose setUp call prepares this state.
 */
package com.solvalix.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvalix.support.PopupMessage;
import com.solvalix.support.SettingsManager;
import com.solvalix.support.ShopActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The options, holiday, import, settings manager, themes and calendars screens, each
 * opened with the buttons of MainActivity and OptionsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsScreensTest {
    Application app;
    SharedPreferences prefs, cal;
    /**
     * This is the last popup awaitPopup returned; it keeps awaitPopup from reading the same popup
     * twice.
     */
    Dialog lastPopup;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        cal = app.getSharedPreferences("calendar", Context.MODE_PRIVATE);
        // A popup still open from an earlier test would make PopupMessage drop the next one.
        Field showing = PopupMessage.class.getDeclaredField("showing");
        // The field is private and static, so the accessibility override and a null target are
        // needed.
        showing.setAccessible(true);
        showing.set(null, false);
        // the calendar permission granted once, and the phone's document picker
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        // Registering a resolver for the open-document intent gives the import picker an activity
        // to resolve to.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = picker.activityInfo.name = "documentsui";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), picker);
    }

    @Test
    public void optionsScreenStoresBoxesAndStartsItsScreens() {
        ActivityController<MainActivity> mainCtl = MainScreenTest.launch();
        MainActivity main = mainCtl.get();
        OptionsActivity opt = open(main, R.id.btnOptions, OptionsActivity.class).get();
        // At level 0 the info line reads as unregistered.
        assertEquals("© Calendar, ver. 1.0 - unregistered", ((TextView) opt.findViewById(R.id.mrInfo1)).getText().toString());

        int[] boxes = {R.id.cbYearAtStart, R.id.cbYearFromJan, R.id.cbWeekFromSun};
        String[] keys = {"p_startFromYear", "p_wYearFromJanuary", "weekfromsunday"};
        // Without the licence, each box is refused with the pro dialog, stays unticked, and stores
        // nothing.
        for (int i = 0; i < 3; i++) {
            click(opt, boxes[i]);
            assertFalse(((CheckBox) opt.findViewById(boxes[i])).isChecked());
            assertProDialog();
            assertFalse(prefs.contains(keys[i]));
        }
        opt.proLevel = 1;
        // With proLevel 1, each click ticks the box and stores the int 1 under its key.
        for (int i = 0; i < 3; i++) {
            click(opt, boxes[i]);
            assertEquals(1, prefs.getInt(keys[i], -1));
        }
        main.licenseLevel = 1;
        // Pausing and resuming makes MainActivity re-read the stored options, so the year start
        // hides the 12-month button.
        mainCtl.pause().resume();
        assertEquals(MainActivity.MODE_YEAR, main.viewMode);
        assertEquals(View.GONE, main.btn12m.getVisibility());
        // Unticking stores 0, and the next resume returns to month view.
        click(opt, R.id.cbYearAtStart);
        assertEquals(0, prefs.getInt("p_startFromYear", -1));
        mainCtl.pause().resume();
        assertEquals(MainActivity.MODE_MONTH, main.viewMode);
        // Week from Sunday: August 2027 begins on a Sunday, which now opens the first row.
        main.currentDate = new GregorianCalendar(2027, Calendar.JULY, 1);
        click(main, R.id.btnNext1);
        WeekCell first = (WeekCell) ((TableRow) main.v.getChildAt(0)).getChildAt(0);
        assertEquals(1, first.cellDay);
        assertEquals(Calendar.AUGUST, first.cellMonth);

        // The menu item opens a web page through a VIEW intent.
        shadowOf(opt).clickMenuItem(R.id.item1);
        assertEquals("https://vendor.example/a15.htm", shadowOf(opt).getNextStartedActivity().getDataString());
        // Each button starts its own activity while a network is present.
        Object[][] buttons = {{R.id.btnMsgToDev, DeveloperActivity.class}, {R.id.btnShop, ShopActivity.class},
                {R.id.btnNewVer, NewVersionActivity.class}, {R.id.btnSysCalendars, CalendarsActivity.class}};
        for (Object[] b : buttons) {
            click(opt, (int) b[0]);
            assertEquals(((Class<?>) b[1]).getName(), shadowOf(opt).getNextStartedActivity().getComponent().getClassName());
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the two network screens are refused with a toast and nothing is
        // started.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(opt, R.id.btnMsgToDev);
        click(opt, R.id.btnShop);
        assertNull(shadowOf(opt).getNextStartedActivity());
        assertEquals(app.getString(R.string.st_NoConnectionError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holidaysLoadFromTheStandInAndColourTheirDays() throws Exception {
        MainActivity main = MainScreenTest.launch().get();
        OptionsActivity opt = open(main, R.id.btnOptions, OptionsActivity.class).get();
        click(opt, R.id.btnLoadHolydays);
        assertProDialog();
        opt.proLevel = 1;
        click(opt, R.id.btnLoadHolydays);
        assertEquals(app.getString(R.string.prazdniki_loaded), awaitPopup());
        // The loaded file stores day types in cal: 5 on 25 December, 1 on the 27th and 2 on the
        // 24th. The loop below shows these as the holiday, vacation and short-day colours.
        assertEquals(5, cal.getInt("d20271225", 0));
        assertEquals(1, cal.getInt("d20271227", 0));
        assertEquals(2, cal.getInt("d20271224", 0));

        main.licenseLevel = 1;
        main.currentDate = new GregorianCalendar(2027, Calendar.DECEMBER, 1);
        main.refreshCalendar();
        int[][] days = {{25, main.v.holidayColor}, {27, main.v.vacationColor}, {24, main.v.shortDayColor}, {23, main.v.dayTextColor}};
        for (int[] d : days) {
            Calendar day = new GregorianCalendar(2027, Calendar.DECEMBER, d[0]);
            // Today's cell is skipped so the result does not depend on the date the test runs.
            if (!isToday(day))
                assertEquals(d[1], StartTest.findCell(main.v, day).dayText.getCurrentTextColor());
        }

        // Moving the holiday file away makes the load fail. The finally block moves it back and
        // fails the test if it cannot.
        File json = new File("stubs/files/prazdniki.json"), aside = new File("stubs/files/prazdniki.json.aside");
        assertTrue(json.renameTo(aside));
        try {
            click(opt, R.id.btnLoadHolydays);
            assertEquals(app.getString(R.string.prazdniki_loaded_error), awaitPopup());
        } finally {
            assertTrue(aside.renameTo(json));
        }
    }

    @Test
    public void importAppliesTheFileAndKeepsTheAccountKeys() throws Exception {
        OptionsActivity opt = opt();
        // Each account value here is long enough to survive an import. stale is absent from the
        // file, so it must be removed.
        prefs.edit().putString("rc", "rc-11-chars").putString("promo", "PROMO-0123456789").putString("ga", "ga-123")
                .putString("eml", "a@b.ex").putLong("db_LastLoad", 1L).putLong("db_NextLoad", 2L)
                .putInt("oldVersion", 1).putInt("stale", 1).commit();
        cal.edit().putInt("d20260101", 4).commit();
        answerPicker(opt, "{\"default\": {\"weekfromsunday\": 1, \"dayfontcolor\": \"#FF00FF00\", \"rc\": \"other\","
                + " \"promo\": \"other\", \"db_LastLoad\": 1800000000000, \"oldVersion\": 7, \"rectDayInCellProp\": 0.75}, \"calendar\": {\"d20271225\": 5}}");
        assertEquals(app.getString(R.string.options_loaded), awaitPopup());
        assertEquals(1, prefs.getInt("weekfromsunday", 0));
        assertEquals("#FF00FF00", prefs.getString("dayfontcolor", null));
        assertEquals(0.75f, prefs.getFloat("rectDayInCellProp", 0), 0);
        assertFalse(prefs.contains("stale"));
        // The account keys and the load dates keep their local values, although the file has
        // different ones.
        assertEquals("rc-11-chars PROMO-0123456789 ga-123 a@b.ex 1 2 1", prefs.getString("rc", "") + " " + prefs.getString("promo", "")
                + " " + prefs.getString("ga", "") + " " + prefs.getString("eml", "") + " " + prefs.getLong("db_LastLoad", 0)
                + " " + prefs.getLong("db_NextLoad", 0) + " " + prefs.getInt("oldVersion", 0));
        assertEquals(5, cal.getInt("d20271225", 0));
        // The calendar section replaces cal as a whole, so the old day is gone.
        assertFalse(cal.contains("d20260101"));

        // Truncated JSON fails with the error popup, and the options set before stay in place.
        answerPicker(opt(), "{\"default\": {");
        assertEquals(app.getString(R.string.options_loaded_error), awaitPopup());
        assertEquals(1, prefs.getInt("weekfromsunday", 0));
    }

    @Test
    public void settingsManagerSavesAFileThatLoadsBack() throws Exception {
        MainActivity main = MainScreenTest.launch().get();
        OptionsActivity opt = open(main, R.id.btnOptions, OptionsActivity.class).get();
        click(opt, R.id.btnSettingsManager);
        assertProDialog();
        assertNull(shadowOf(opt).getNextStartedActivity());
        opt.proLevel = 1;
        SettingsManager sm = open(opt, R.id.btnSettingsManager, SettingsManager.class).get();

        // rc is set so the export can be shown to leave it out.
        prefs.edit().putString("dayfontcolor", "#FF00FF00").putInt("weekfromsunday", 1).putString("rc", "not-saved").commit();
        cal.edit().putInt("d20271225", 5).putString("s20271225", "note").commit();
        click(sm, R.id.btnSaveSettings);
        ShadowActivity.IntentForResult save = shadowOf(sm).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("calendar.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(app.getFilesDir(), "saved.json");
        // Answering the create-document request with a file URI makes SettingsManager write the
        // JSON there.
        shadowOf(sm).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("#FF00FF00", saved.getJSONObject("default").getString("dayfontcolor"));
        assertFalse(saved.getJSONObject("default").has("rc"));
        assertEquals("note", saved.getJSONObject("calendar").getString("s20271225"));

        prefs.edit().remove("dayfontcolor").remove("weekfromsunday").commit();
        // Both stores are emptied so the load must bring every value back from the file.
        cal.edit().clear().commit();
        click(sm, R.id.btnLoadSettings);
        Intent load = shadowOf(sm).getNextStartedActivity();
        // Loading starts OptionsActivity with op=1, the same import path that opt() uses.
        assertEquals(1, load.getIntExtra("op", 0));
        OptionsActivity imp = Robolectric.buildActivity(OptionsActivity.class, load).setup().get();
        answerPicker(imp, null, Uri.fromFile(file));
        assertEquals("#FF00FF00", prefs.getString("dayfontcolor", null));
        assertEquals(1, prefs.getInt("weekfromsunday", 0));
        assertEquals(5, cal.getInt("d20271225", 0));
        assertEquals("note", cal.getString("s20271225", null));
    }

    @Test
    public void themesStoreColoursAndHeightAndRedrawWidgets() {
        MainActivity main = MainScreenTest.launch().get();
        ActivityController<ThemesActivity> ctl = open(main, R.id.btnThemes, ThemesActivity.class);
        ThemesActivity th = ctl.get();
        // Both the colour button and the week-days box are refused at level 0.
        click(th, R.id.btnWorkDays);
        assertProDialog();
        click(th, R.id.cbWeekDays);
        assertFalse(th.weekDaysCheck.isChecked());
        assertProDialog();

        th.accessLevel = 1;
        click(th, R.id.btnWorkDays);
        pickColour("80FF0000");
        assertEquals("#80FF0000", prefs.getString("dayfontcolor", null));
        assertEquals(0x80FF0000, th.workDaysView.getCurrentTextColor());
        // Confirming without a change keeps the stored colour.
        click(th, R.id.btnWorkDays); // opens on the colour just saved
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("#80FF0000", prefs.getString("dayfontcolor", null));
        click(th, R.id.cbWeekDays);
        assertEquals(1, prefs.getInt("showdaysname", 0));
        assertEquals(View.VISIBLE, th.weekDaysView.getVisibility());

        // 120 is stored. 10 is refused with the out-of-range toast, so 120 remains.
        String[] heights = {"120", "10"};
        for (String h : heights) {
            click(th, R.id.btnMonthTitleH);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.etNumber)).setText(h);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(120, prefs.getInt("monthcaptionHeightProc", 0));
        assertEquals(app.getString(R.string.valueOutOfRange), ShadowToast.getTextOfLatestToast());

        // Stopping the screen must broadcast an app-widget update as the first broadcast.
        shadowOf(app).clearBroadcastIntents();
        ctl.pause().stop();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void calendarsScreenListsAndStoresTheSets() {
        // The provider is registered under the calendar authority so the screen's query returns
        // the three rows below.
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        MainActivity main = MainScreenTest.launch().get();
        OptionsActivity opt = open(main, R.id.btnOptions, OptionsActivity.class).get();
        CalendarsActivity cs = open(opt, R.id.btnSysCalendars, CalendarsActivity.class).get();
        ViewGroup rows = cs.findViewById(R.id.lCalendars);
        // All three calendars are listed in cursor order, including Sport, whose visible flag is
        // 0.
        assertEquals(3, rows.getChildCount());
        assertEquals("Home", ((TextView) rows.getChildAt(0).findViewById(R.id.twSysCalName)).getText().toString());
        assertEquals("Sport", ((TextView) rows.getChildAt(2).findViewById(R.id.twSysCalName)).getText().toString());

        // With selectedCount at 0, both the set choice and the colour button are refused.
        rows.getChildAt(0).findViewById(R.id.rb1).performClick();
        assertProDialog();
        click(cs, R.id.w1);
        assertProDialog();
        assertFalse(prefs.contains("set1"));

        cs.selectedCount = 1;
        rows.getChildAt(0).findViewById(R.id.rb1).performClick();
        rows.getChildAt(1).findViewById(R.id.rb2).performClick();
        rows.getChildAt(2).findViewById(R.id.rb1).performClick();
        // Each set stores the ids of its calendars, each followed by a comma: rows 0 and 2 give
        // "3,7,", and row 1 gives "5,".
        assertEquals("3,7,", prefs.getString("set1", null));
        assertEquals("5,", prefs.getString("set2", null));
        click(cs, R.id.w2);
        pickColour("FF0000FF");
        assertEquals("#FF0000FF", prefs.getString("set2color", null));
        // The set's button takes the picked colour as its background.
        assertEquals(0xFF0000FF, ((ColorDrawable) cs.findViewById(R.id.w2).getBackground()).getColor());
    }

    /** The system calendar provider with three calendars. */
    public static class Calendars extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * All query arguments are ignored; every query returns the same three rows.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "calendar_displayName", "visible"});
            c.addRow(new Object[]{3, "Home", "1"});
            c.addRow(new Object[]{5, "Work", "1"});
            c.addRow(new Object[]{7, "Sport", "0"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * The class name of the started activity is asserted first; the new activity then gets the
     * same intent.
     */
    static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> cls) {
        click(from, button);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    OptionsActivity opt() {
        // op=1 makes the screen start the JSON picker during setup.
        return Robolectric.buildActivity(OptionsActivity.class, new Intent(app, OptionsActivity.class).putExtra("op", 1)).setup().get();
    }

    /** Answers the JSON picker that OptionsActivity started for op=1 with the given text or file. */
    void answerPicker(OptionsActivity opt, String json, Uri... file) throws Exception {
        // The picker request is wrapped: the open-document intent is the EXTRA_INTENT of the
        // started intent.
        ShadowActivity.IntentForResult pick = shadowOf(opt).getNextStartedActivityForResult();
        assertEquals(3551, pick.requestCode);
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " application/json", inner.getAction() + " " + inner.getType());
        // A URI passed in is used as is. Otherwise the text is written to a new temporary file in
        // the app's files directory.
        Uri uri = file.length > 0 ? file[0] : null;
        if (uri == null) {
            File f = File.createTempFile("import", ".json", app.getFilesDir());
            Files.write(f.toPath(), json.getBytes("UTF-8"));
            uri = Uri.fromFile(f);
        }
        // The result is delivered straight to the activity.
        shadowOf(opt).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Types the colour into the open picker and presses OK. */
    static void pickColour(String argb) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The picker dialog's own view is the ColorPickerView.
        ColorPickerView cpv = (ColorPickerView) shadowOf(d).getView();
        // Focus is needed because the picker ignores hex text set without focus.
        cpv.hexEdit.requestFocus();
        cpv.hexEdit.setText(argb);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    void assertProDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.onlyInPRO), shadowOf(d).getMessage().toString());
        // The dialog is dismissed so it is not left open during later steps.
        d.dismiss();
    }

    /** Waits for the next popup, returns its text and lets it close. */
    String awaitPopup() {
        // The wait ends only on a dialog other than the one last returned that has a popup text
        // view, so plain alert dialogs don't match.
        NetworkScreensTest.waitFor(() -> ShadowDialog.getLatestDialog() != lastPopup && ShadowDialog.getLatestDialog().findViewById(R.id.twPopupText) != null);
        lastPopup = ShadowDialog.getLatestDialog();
        String text = ((TextView) lastPopup.findViewById(R.id.twPopupText)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return text;
    }

    static boolean isToday(Calendar day) {
        Calendar now = Calendar.getInstance();
        // Both dates are compared by year and day of year in the default time zone.
        return now.get(Calendar.YEAR) == day.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
