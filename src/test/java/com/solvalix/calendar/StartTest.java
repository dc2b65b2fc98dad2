/*
 * Launches the app the way a launcher would, under Robolectric, and checks its first screen: the
 * unregistered title, today's month, today's highlighted cell and the selected-day captions. It
 * also checks that the widget timestamp is refreshed on unlock and that a crash is logged. The
 * single test runs everything on the main looper, idling it after each step whose effect is
 * posted. It ends by drawing the decor view into a PNG. findCell locates today's cell by walking
 * the view tree.
 */
package com.solvalix.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

/**
 * Starts the app as the launcher does and keeps a screenshot in target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsUnregisteredOnTodaysMonth() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Checks that the manifest's application class is ThisApp before anything else is asserted
        // about it.
        assertTrue(app instanceof ThisApp);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Only the first match is checked, so MainActivity must be the first activity in this
        // package that answers a launcher intent.
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        // setup() runs create, start, resume and visible. Idling the main looper afterwards runs
        // the work those callbacks posted, so the captions read below are final.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        String title = main.txtTitle.getText().toString();
        System.out.println("Title: " + title);
        assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.stUnReg), title);
        // An unregistered start shows the unregistered caption after the app name, and the license
        // level is 0.
        assertEquals(0, main.licenseLevel);

        Calendar today = Calendar.getInstance();
        String month = app.getResources().getStringArray(R.array.month_caption)[today.get(Calendar.MONTH)];
        // month_caption is indexed by Calendar.MONTH, which counts from 0, so index 0 gives the
        // first caption. That caption is upper-cased and followed by a space and the year.
        assertEquals(month.toUpperCase() + " " + today.get(Calendar.YEAR), main.twTitleMonth.getText().toString());
        WeekCell todayCell = findCell(main.v, today);
        assertNotNull(todayCell);
        // Today's cell must exist somewhere in the calendar view and carry that view's today text
        // colour.
        assertEquals(main.v.todayTextColor, todayCell.dayText.getCurrentTextColor());
        // The events caption is day.month.year, zero-padded. The month gets +1 because
        // Calendar.MONTH counts from 0, so the 5th of the first month reads 05.01 followed by the
        // year.
        assertEquals(String.format("%02d.%02d.%04d", today.get(Calendar.DATE), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.YEAR)), main.twTitleEvents.getText().toString());
        // getWeekdays is indexed straight by DAY_OF_WEEK, which runs from 1 = Sunday; slot 0 of
        // that array is empty.
        assertEquals(app.getString(R.string.day_type_title) + " " + new DateFormatSymbols().getWeekdays()[today.get(Calendar.DAY_OF_WEEK)],
                main.twSelectedDayType.getText().toString());

        // ThisApp's time receiver refreshes the widgets when the user unlocks
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The timestamp must start unset, so the later check proves that the unlock broadcast
        // wrote it.
        assertEquals(0, prefs.getLong("lastUpdateW", 0));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        // Any positive value passes; the test only checks that a time was stored.
        assertTrue(prefs.getLong("lastUpdateW", 0) > 0);
        // and an uncaught exception lands in app.log
        Thread crash = new Thread(() -> { throw new IllegalStateException("crash at start"); });
        crash.start();
        // join makes sure the thread has died and its uncaught exception was handled before the
        // log is read.
        crash.join();
        File log = new File(app.getExternalFilesDir(null), "app.log");
        // readAllBytes throws if app.log was never created in the external files directory, so a
        // missing log fails the test as well.
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("crash at start"));

        View screen = main.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view. NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first search that returns the first WeekCell, in child order, whose day, month
     * (counted from 0, as in Calendar) and year all match. It descends only into groups that are
     * not WeekCells and returns null when nothing in the tree matches.
     */
    static WeekCell findCell(android.view.ViewGroup group, Calendar day) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            if (c instanceof WeekCell) {
                WeekCell w = (WeekCell) c;
                if (w.cellDay == day.get(Calendar.DATE) && w.cellMonth == day.get(Calendar.MONTH)
                        && w.cellYear == day.get(Calendar.YEAR))
                    return w;
            } else if (c instanceof android.view.ViewGroup) {
                WeekCell w = findCell((android.view.ViewGroup) c, day);
                if (w != null)
                    return w;
            }
        }
        return null;
    }
}
