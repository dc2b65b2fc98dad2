/*
 * Exercises the home-screen widget at xhdpi through Robolectric's shadow AppWidgetManager: placing
 * instances, reading the month bitmaps in their cells and clicking cells to start screens. It also
 * covers firing the midnight alarm, deleting a widget and driving its settings screen. The helpers
 * build on each other. placeWidget creates an instance with launcher-like size options, cell finds
 * an image view by its m<n> id in that instance's current views, bitmap reads the view's drawable,
 * and click fires clicks and then polls for a started activity. Two tests call
 * CalendarBitmapRenderer directly to check where today's box lands and how the rendered month
 * advances.
 */
package com.solvalix.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The home-screen widget, its settings screen and the month advance of the
 * bitmaps they show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class WidgetTest {
    /**
     * JUnit builds a new instance for each test, so these are looked up afresh every time.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager widgets = shadowOf(manager);

    /** Places a widget of 300 x 200 dp, as a launcher does. */
    int placeWidget() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.w4);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        // The test below expects the cell bitmaps to be sized from these maximum dimensions.
        manager.updateAppWidgetOptions(id, options);
        return id;
    }

    ImageView cell(int id, int m) {
        // Resolves "m" plus the number to an id at run time, so one helper serves any layout. An
        // unknown name yields id 0, and the m5 check expects no view to carry it.
        return widgets.getViewFor(id).findViewById(app.getResources().getIdentifier("m" + m, "id", app.getPackageName()));
    }

    Bitmap bitmap(int id, int m) {
        // Assumes the image holds a BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) cell(id, m).getDrawable()).getBitmap();
    }

    /** Clicks a cell, then waits (a few seconds at most) for the activity the click starts. */
    Intent click(int id, int m, int clicks) throws InterruptedException {
        // The view is looked up again for each click. Two clicks on a cell start the settings
        // screen instead of the month view.
        for (int i = 0; i < clicks; i++)
            cell(id, m).performClick();
        // Polls for up to 3 s. Each round sleeps 20 ms and then idles the main looper so posted
        // click handling can run. The helper returns null on timeout.
        long end = System.currentTimeMillis() + 3000;
        Intent started;
        // getNextStartedActivity removes the intent it returns, so each call sees only starts that
        // were not read before.
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return started;
    }

    @Test
    public void widgetShowsFourMonthsOpensScreensRedrawsAndForgets() throws Exception {
        int id = placeWidget();
        // Layout w4 (m1..m4, no m5); 300 x 200 dp at density 2 is 600 x 400 px, split 2 x 2;
        // four different months.
        assertNull(cell(id, 5));
        for (int m = 1; m <= 4; m++) {
            assertEquals(300, bitmap(id, m).getWidth());
            assertEquals(200, bitmap(id, m).getHeight());
            // Each bitmap is compared with every earlier one, so all four months are pairwise
            // different.
            for (int k = 1; k < m; k++)
                assertFalse(bitmap(id, m).sameAs(bitmap(id, k)));
        }

        // Cell 3 carries m = 2, so this extra counts from 0 while the view ids count from 1.
        Intent one = click(id, 3, 1);
        assertEquals(MainActivity.class.getName(), one.getComponent().getClassName());
        assertEquals(id, one.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("w4", one.getStringExtra("lt"));
        assertEquals(4, one.getIntExtra("nm", 0));
        assertEquals(2, one.getIntExtra("m", 0));
        // Opening MainActivity with that intent must show the month two after the current one; the
        // expected caption is built from the first of the month plus two months.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, one).setup().get();
        Calendar shown = Calendar.getInstance();
        shown.set(Calendar.DAY_OF_MONTH, 1);
        shown.add(Calendar.MONTH, 2);
        String month = app.getResources().getStringArray(R.array.month_caption)[shown.get(Calendar.MONTH)];
        assertEquals(month.toUpperCase() + " " + shown.get(Calendar.YEAR), main.twTitleMonth.getText().toString());

        // Two clicks on cell 2 start WidgetActivity, again with the extra counted from 0.
        Intent two = click(id, 2, 2);
        assertEquals(WidgetActivity.class.getName(), two.getComponent().getClassName());
        assertEquals(1, two.getIntExtra("m", 0));

        // The midnight alarm redraws every placed widget.
        int other = placeWidget();
        Bitmap before = bitmap(id, 1), otherBefore = bitmap(other, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour and minute are both non-negative, so their sum is 0 only at 00:00.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE));
        // Sending the alarm's PendingIntent runs what the system would run at trigger time.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // assertNotSame compares identity. Each cell must receive a new Bitmap object; equal
        // pixels would still pass.
        assertNotSame(before, bitmap(id, 1));
        assertNotSame(otherBefore, bitmap(other, 1));

        SharedPreferences prefs = app.getSharedPreferences("w" + id, 0);
        // Values are written into this widget's own preferences file so the delete broadcast can
        // be seen to empty it.
        prefs.edit().putString("wLayoutId", "w9").putFloat("wProportion", 0.8f).apply();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void settingsStoreLayoutAndProportionAndReturnTheWidget() {
        int id = placeWidget();
        SharedPreferences prefs = app.getSharedPreferences("w" + id, 0);
        // The layout is preset before the settings open, so the spinner must restore it: w9 sits
        // at position 8.
        prefs.edit().putString("wLayoutId", "w9").apply();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetActivity screen = Robolectric.buildActivity(WidgetActivity.class, configure).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner layouts = screen.findViewById(R.id.spLayout);
        assertEquals(8, layouts.getSelectedItemPosition());

        // Clearing earlier broadcasts makes index 0 below the broadcast triggered by the
        // selection.
        shadowOf(app).clearBroadcastIntents();
        Bitmap before = bitmap(id, 1);
        // Choosing position 10 must store w12v3, broadcast an update naming only this widget, and
        // replace its bitmap.
        layouts.setSelection(10);
        ShadowLooper.idleMainLooper();
        assertEquals("w12v3", prefs.getString("wLayoutId", null));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.get(0).getAction());
        assertArrayEquals(new int[] {id}, sent.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertNotSame(before, bitmap(id, 1));

        SeekBar bar = screen.findViewById(R.id.seekBar);
        TextView label = screen.findViewById(R.id.twLabel1);
        // Pairs of progress value and expected proportion, written with two decimals as the label
        // shows them: 0 gives 0.65 and 35 gives 1.00.
        String[][] cases = {{"0", "0.65"}, {"35", "1.00"}};
        for (String[] c : cases) {
            bar.setProgress(Integer.parseInt(c[0]));
            // setProgress does not call onStopTrackingTouch, which only the end of a touch fires.
            // The test therefore calls the listener itself; the stored float and the label must
            // follow from that call.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            assertEquals(Float.parseFloat(c[1]), prefs.getFloat("wProportion", 0), 0.001f);
            assertEquals(app.getString(R.string.proportions) + " " + c[1], label.getText().toString());
        }

        // OK must return RESULT_OK with the widget id as the result and finish the screen.
        screen.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void todaysBoxIsCentredInItsCell() {
        // cells of 100 x 100.1 px under a caption row of 128 px; a box of half a cell each way,
        // less three line widths of 3.3 px in height
        CalendarBitmapRenderer renderer = new CalendarBitmapRenderer(app, Calendar.getInstance(), 1);
        renderer.rectDayInCellProp = 0.5f;
        Bitmap b = renderer.renderBitmap(app, 700, 729);
        int left = 700, right = 0, top = 729, bottom = 0;
        // Scans every pixel and keeps the bounding box of today's background colour, with right
        // and bottom exclusive. If no pixel matches, left stays 700 and the check fails.
        for (int x = 0; x < 700; x++)
            for (int y = 0; y < 729; y++)
                if (b.getPixel(x, y) == renderer.currentDayBgColor) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
        // Taking the value modulo 100 removes the column offset, wherever today falls in the week.
        assertEquals(25, left % 100);
        assertEquals(75, right % 100);
        // The caption row is subtracted first. The 1 px tolerance absorbs rounding and the
        // fraction beyond 100 px that each row height adds.
        assertEquals(30, (top - 128) % 100, 1);
        assertEquals(70, (bottom - 128) % 100, 1);
    }

    @Test
    public void monthAdvancesFromCellToCellInBothWeekStarts() {
        // January 2023 begins on a Sunday, the first column of a Sunday-first week.
        for (boolean fromSunday : new boolean[] {false, true}) {
            // Starts in mid-January with 12 months. Each render moves currentDate to the first of
            // the following month, so after m renders it is month index m of the start year; m =
            // 12 rolls over into January of the next year.
            CalendarBitmapRenderer renderer = new CalendarBitmapRenderer(app, new GregorianCalendar(2023, 0, 15), 12);
            renderer.weekFromSunday = fromSunday;
            for (int m = 1; m <= 12; m++) {
                // The bitmap itself is discarded; only the date left behind is checked.
                renderer.renderBitmap(app, 70, 70);
                assertEquals(new GregorianCalendar(2023, m, 1).getTime(), renderer.currentDate.getTime());
            }
        }
    }
}
