package com.solvalix.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvalix.support.Logger;
import com.solvalix.support.ServerSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The main screen's navigation, year view, day editing, events and licence load, each run from
 * MainActivity as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final SharedPreferences days = app.getSharedPreferences("calendar", Context.MODE_PRIVATE);
    ActivityController<MainActivity> controller;

    MainActivity start() {
        controller = launch();
        return controller.get();
    }

    /** Starts the screen from the launcher and lets its licence load end. */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, launch).setup();
        NetworkScreensTest.waitFor(() -> ctl.get().loadTask == null
                && PreferenceManager.getDefaultSharedPreferences(app).contains("db_NextLoad"));
        return ctl;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger down on the middle of view, moved by dx in steps, then lifted; through the window. */
    static void drag(MainActivity main, View view, int dx) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] moved = {0, dx / 2f, dx, dx};
        for (int i = 0; i < 4; i++) {
            if (dx == 0 && i > 0 && i < 3)
                continue;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], x + moved[i], y, 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    static String dateLine(Calendar c) {
        return String.format("%02d.%02d.%04d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    String caption(Calendar c) {
        return app.getResources().getStringArray(R.array.month_caption)[c.get(Calendar.MONTH)].toUpperCase() + " " + c.get(Calendar.YEAR);
    }

    @Test
    public void arrowsSwipesAndTapsMoveTheDate() throws Exception {
        MainActivity main = start();
        GregorianCalendar expected = (GregorianCalendar) Calendar.getInstance();
        int[][] steps = {{R.id.btnNext, Calendar.DATE, 1}, {R.id.btnPrew, Calendar.DATE, -1},
                {R.id.btnNext1, Calendar.MONTH, 1}, {R.id.btnPrew1, Calendar.MONTH, -1},
                {R.id.btnNextYear, Calendar.YEAR, 1}, {R.id.btnPrewYear, Calendar.YEAR, -1}};
        for (int[] step : steps) {
            main.findViewById(step[0]).performClick();
            expected.add(step[1], step[2]);
            assertEquals(dateLine(expected), main.twTitleEvents.getText().toString());
            assertEquals(caption(expected), main.twTitleMonth.getText().toString());
        }

        // a drag of 150 dp to the left shows the next month from its first day
        drag(main, main.v, -150);
        expected.add(Calendar.MONTH, 1);
        expected.set(Calendar.DATE, 1);
        assertEquals(dateLine(expected), main.twTitleEvents.getText().toString());
        assertEquals(caption(expected), main.twTitleMonth.getText().toString());
        assertEquals(0, main.v.getX(), 0);
        // a drag of 60 dp springs back
        drag(main, main.v, -60);
        assertEquals(0, main.v.getScrollX());
        assertEquals(dateLine(expected), main.twTitleEvents.getText().toString());

        // a tap on the 15th selects it
        expected.set(Calendar.DATE, 15);
        drag(main, StartTest.findCell(main.v, expected), 0);
        assertEquals(dateLine(expected), main.twTitleEvents.getText().toString());
    }

    @Test
    public void yearViewRendersSwipesAndOpensAMonth() throws Exception {
        MainActivity main = start();
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        main.btn12m.performClick();
        idle();
        assertEquals(View.VISIBLE, main.vYear.getVisibility());
        assertEquals(View.GONE, main.v.getVisibility());
        assertEquals("" + year, main.twTitleMonth.getText().toString());
        ImageView may = null;
        for (int m = 1; m <= 12; m++) {
            ImageView im = main.vYear.findViewById(app.getResources().getIdentifier("m" + m, "id", app.getPackageName()));
            assertEquals(m, im.getTag());
            assertEquals(im.getWidth(), ((BitmapDrawable) im.getDrawable()).getBitmap().getWidth());
            if (m == 5)
                may = im;
        }

        drag(main, main.vYear, -150);
        assertEquals("" + (year + 1), main.twTitleMonth.getText().toString());
        drag(main, may, 0);
        assertEquals(View.VISIBLE, main.v.getVisibility());
        assertEquals(caption(new GregorianCalendar(year + 1, 4, 1)), main.twTitleMonth.getText().toString());
        assertEquals("01.05." + (year + 1), main.twTitleEvents.getText().toString());

        // the toggle opens the year view again, then returns to the month it left, in this year
        main.btn12m.performClick();
        idle();
        assertEquals("" + (year + 1), main.twTitleMonth.getText().toString());
        main.btn12m.performClick();
        idle();
        assertEquals(caption(new GregorianCalendar(year, 4, 1)), main.twTitleMonth.getText().toString());
    }

    AlertDialog press(MainActivity main, int button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(button).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, d);
        assertTrue(d.isShowing());
        return d;
    }

    static void apply(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void dayEditingIsGatedThenSavedAndShown() throws Exception {
        MainActivity main = start();
        for (int button : new int[]{R.id.btnSaveComment, R.id.btnDayType, R.id.btnDayOpts, R.id.btnAddEventToCalendar}) {
            AlertDialog d = press(main, button);
            assertEquals(app.getString(R.string.onlyInPROTitle1), shadowOf(d).getTitle().toString());
            assertEquals(app.getString(R.string.onlyInPRO), shadowOf(d).getMessage().toString());
            d.dismiss();
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        main.licenseLevel = 1;
        main.findViewById(R.id.btnNext).performClick(); // tomorrow: not today's colours
        GregorianCalendar day = (GregorianCalendar) Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        String key = "" + DayRecord.dateKey(day);

        AlertDialog note = press(main, R.id.btnSaveComment);
        ((EditText) shadowOf(note).getView()).setText("Dentist 9:00");
        apply(note);
        assertEquals("Dentist 9:00", days.getString("s" + key, null));
        assertEquals("Dentist 9:00", main.twCurrentDayComment.getText().toString());

        AlertDialog type = press(main, R.id.btnDayType);
        shadowOf(type.getListView()).performItemClick(1);
        apply(type);
        assertEquals(DayRecord.holidayFlag, days.getInt("d" + key, 0));
        assertEquals(app.getString(R.string.day_type_title) + " " + app.getResources().getStringArray(R.array.day_type_array)[1],
                main.twSelectedDayType.getText().toString());

        AlertDialog marks = press(main, R.id.btnDayOpts);
        shadowOf(marks.getListView()).performItemClick(0);
        shadowOf(marks.getListView()).performItemClick(3);
        apply(marks);
        assertEquals(DayRecord.holidayFlag | DayRecord.dotFlag | DayRecord.boldFlag, days.getInt("d" + key, 0));
        TextView cell = StartTest.findCell(main.v, day).dayText;
        assertEquals(day.get(Calendar.DATE) + ".", cell.getText().toString());
        assertEquals(main.v.holidayColor, cell.getCurrentTextColor());
        assertTrue((cell.getTypeface().getStyle() & Typeface.BOLD) != 0);

        main.findViewById(R.id.btnAddEventToCalendar).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(60 * 60 * 1000L, edit.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    /**
     * The system calendar's instances, as the phone's provider serves them: one event today in
     * calendar 7, and an all-day one, which runs from midnight to midnight UTC.
     */
    public static class Instances extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            Calendar begin = Calendar.getInstance();
            begin.set(Calendar.HOUR_OF_DAY, 14);
            begin.set(Calendar.MINUTE, 5);
            Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            day.clear();
            day.set(begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), begin.get(Calendar.DATE));
            if (uri.getPathSegments().get(0).equals("instances")) {
                c.addRow(new Object[]{7, begin.getTimeInMillis(), begin.getTimeInMillis() + 3600000, 0, "Team meeting", 42});
                c.addRow(new Object[]{7, day.getTimeInMillis(), day.getTimeInMillis() + 86400000, 1, "Day off", 43});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void eventsOfTheDayAreListedAndOpen() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // west of UTC
        try {
            listAndOpenEvents();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    void listAndOpenEvents() {
        Robolectric.setupContentProvider(Instances.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        prefs.edit().putString("set1", "7").commit();
        MainActivity main = start();
        assertEquals(0, main.mSysCalEvents.getChildCount());
        main.licenseLevel = 1;
        drag(main, StartTest.findCell(main.v, Calendar.getInstance()), 0);

        assertEquals(2, main.mSysCalEvents.getChildCount());
        View allDay = main.mSysCalEvents.getChildAt(1);
        assertEquals("Day off", ((TextView) allDay.findViewById(R.id.twTitle)).getText().toString());
        assertEquals(View.GONE, allDay.findViewById(R.id.twTime).getVisibility());
        View row = main.mSysCalEvents.getChildAt(0);
        assertEquals("14:05", ((TextView) row.findViewById(R.id.twTime)).getText().toString());
        assertEquals("Team meeting", ((TextView) row.findViewById(R.id.twTitle)).getText().toString());
        row.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.android.calendar/events/42"), view.getData());
    }

    @Test
    public void licenceRefreshRecordsItsLoadTimes() throws Exception {
        long startedAt = System.currentTimeMillis();
        // never licensed, so long expired: the load starts, and the stand-in answers with a refusal
        MainActivity main = start();
        long last = prefs.getLong("db_LastLoad", 0);
        assertTrue(last >= startedAt);
        assertEquals(last + ServerSync.dbLifetime, prefs.getLong("db_NextLoad", 0), 1000);
        assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.stUnReg), main.txtTitle.getText().toString());
        controller.pause().resume();
        assertNull(main.loadTask); // loaded less than five minutes ago

        // the server out of reach at the next start: one try, the next in twice checkInterval,
        // no load time recorded, and no new try on resuming
        controller.pause().stop().destroy();
        prefs.edit().clear().commit();
        String baseUrl = Logger.baseUrl;
        Logger.baseUrl = "https://vendor.example:9/";
        try {
            long before = System.currentTimeMillis();
            assertTrue(new ServerSync(main, null, 3, "").syncWithServer() > 0);
            MainActivity down = start();
            assertEquals(before + 2 * ServerSync.checkInterval, prefs.getLong("db_NextLoad", 0), 1000);
            assertFalse(prefs.contains("db_LastLoad"));
            controller.pause().resume();
            assertNull(down.loadTask);
        } finally {
            Logger.baseUrl = baseUrl;
        }
    }
}
