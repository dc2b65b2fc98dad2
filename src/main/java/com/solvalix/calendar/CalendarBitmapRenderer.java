/*
 * Builds per-day data for a run of calendar months and draws those months into bitmaps. The
 * constructor decides the date range first. When the session's access level is above zero, it also
 * reads colours and layout options from the default preferences; otherwise the field defaults
 * stay. It then fills dayCells with one DayRecord per day and loads events into those records.
 * renderBitmap hands this object and currentDate to a MonthBitmapRenderer and carries the text
 * sizes it measured into the next call, so later months reuse them.
 */
package com.solvalix.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.solvalix.support.AppSession;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Holds the colours, proportions and day records that MonthBitmapRenderer reads when drawing; the
 * public fields can be changed after construction and before rendering.
 */
public class CalendarBitmapRenderer {
    /**
     * Fully transparent by default; replaced by the "month_BGcolor" preference when preferences
     * are read.
     */
    public int bgColor = Color.argb(0, 0, 0, 0);

    public int monthCaptionColor = Color.WHITE;
    public int monthCaptionBgColor = Color.parseColor("#777777");
    public int dayFontColor = Color.WHITE;
    public int satDayFontColor = Color.BLUE;
    public int sunDayFontColor = Color.RED;
    public int dayWeekCaptFontColor = Color.parseColor("#804040");
    public int weekNumFontColor = Color.parseColor("#804040");
    public int currentDayColor = Color.YELLOW;
    public int currentDayBgColor = Color.parseColor("#575757");
    public int boxedColor =Color.WHITE;
    public int boxedBgColor = Color.parseColor("#555555");
    public int set1Color = Color.RED;
    public int set2Color = Color.GREEN;
    public int vacationFontColor = Color.YELLOW;
    public int shortDayFontColor = Color.MAGENTA;
    public int holyDayFontColor = Color.RED;
    public int squareColor = 0x5FFF00FF;
    boolean showWeekNum = false;
    boolean showDaysName = false;
    boolean yearFromJanuary = false;
    public boolean weekFromSunday = false;
    /**
     * The three proportions are capped at 1.0 after loading from preferences, but no lower bound
     * is applied.
     */
    public float rectDayInCellProp = 0.99f;
    public float dayInCellProp = 0.99f;
    public float monthCaptionProp = 0.75f;

    /**
     * Stays null unless the access level is above zero, and is handed as-is to every DayRecord
     * built below.
     */
    SharedPreferences calendarPrefs = null;
    /**
     * Keyed by DayRecord.dateKey of each day, so lookups must build their key the same way.
     */
    SparseArray<DayRecord> dayCells;
    String[] dayCaptions;
    String[] monthCaptions;
    GregorianCalendar startDate;
    GregorianCalendar endDate;
    GregorianCalendar currentDate;
    SharedPreferences defaultPrefs;

    /**
     * Stored in preferences as a whole percentage; only values from 70 to 150 replace this
     * default.
     */
    float monthCaptionHeightProp = 1.28f;

    /**
     * A value of -1 means no size has been measured yet; renderBitmap passes only positive values
     * on.
     */
    float cachedCaptionTextSize = -1f;
    float cachedDayNumberTextSize = -1f;

    /**
     * Only the year and month of date are used; numOfMonths sets how many months of day records
     * are built.
     */
    public CalendarBitmapRenderer(Context context, Calendar date, int numOfMonths) {
        Color.parseColor("#40808080");

        monthCaptions = context.getResources().getStringArray(R.array.month_caption);

        dayCaptions = context.getResources().getStringArray(R.array.wd_caption);
        // Starts at midnight on the first of date's month.
        startDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, 0, 0, 0);
        currentDate = (GregorianCalendar) startDate.clone();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The session's access level gates both the preference-driven settings and the event
        // loading below.
        AppSession appSession = new AppSession(context, ThisApp.infoData);
        appSession.loadRecords();
        if ((defaultPrefs != null)&&(appSession.accessLevel>0)) {
            calendarPrefs = context.getSharedPreferences("calendar",Context.MODE_PRIVATE);
            // Each colour is a string preference; Color.parseColor throws IllegalArgumentException
            // on a string it cannot parse, which ends construction.
            bgColor = Color.parseColor(defaultPrefs.getString("month_BGcolor", "#00000000"));

            monthCaptionColor = Color.parseColor(defaultPrefs.getString("monthcaptioncolor", "#FFFFFF"));
            monthCaptionBgColor = Color.parseColor(defaultPrefs.getString("monthcaptionBGcolor", "#777777"));
            dayFontColor = Color.parseColor(defaultPrefs.getString("dayfontcolor", "#FFFFFF"));
            satDayFontColor = Color.parseColor(defaultPrefs.getString("satdayfontcolor", "#00FF00"));
            sunDayFontColor = Color.parseColor(defaultPrefs.getString("sundayfontcolor", "#FF0000"));
            shortDayFontColor = Color.parseColor(defaultPrefs.getString("shortdayfontcolor", "#80dd80"));
            holyDayFontColor = Color.parseColor(defaultPrefs.getString("holydayfontcolor", "#ffaa00"));
            vacationFontColor = Color.parseColor(defaultPrefs.getString("vacationfontcolor", "#FFFF00"));
            squareColor = Color.parseColor(defaultPrefs.getString("squarecolor", "#FFFF00"));
            boxedColor = Color.parseColor(defaultPrefs.getString("boxedcolor", "#FFFFFF"));
            boxedBgColor = Color.parseColor(defaultPrefs.getString("boxedBGcolor", "#555555"));
            dayWeekCaptFontColor = Color.parseColor(defaultPrefs.getString("dayweekcaptfontcolor", "#555555"));

            weekNumFontColor = Color.parseColor(defaultPrefs.getString("weeknumfontcolor", "#555555"));
            currentDayColor = Color.parseColor(defaultPrefs.getString("currentdaycolor", "#FFFF00"));
            currentDayBgColor = Color.parseColor(defaultPrefs.getString("currentdayBGcolor", "#575757"));
            Color.parseColor(defaultPrefs.getString("currentmonthcolor", "#40808080"));
            set1Color = Color.parseColor(defaultPrefs.getString("set1color", "#FF0000"));
            set2Color = Color.parseColor(defaultPrefs.getString("set2color", "#00FF00"));
            // Flags are stored as ints where 1 means on; any other value means off, and the
            // current field value is the default.
            showWeekNum = (defaultPrefs.getInt("showweeknum", showWeekNum ? 1 : 0) == 1);
            showDaysName = (defaultPrefs.getInt("showdaysname", showDaysName ? 1 : 0) == 1);
            rectDayInCellProp = defaultPrefs.getFloat("rectDayInCellProp",rectDayInCellProp);
            dayInCellProp = defaultPrefs.getFloat("dayInCellProp",dayInCellProp);
            monthCaptionProp = defaultPrefs.getFloat("monthCaptionProp",monthCaptionProp);
            if (rectDayInCellProp > 1.0f)
                rectDayInCellProp = 1.0f;
            if (dayInCellProp > 1.0f)
                dayInCellProp = 1.0f;
            if (monthCaptionProp > 1.0f)
                monthCaptionProp = 1.0f;
            yearFromJanuary = (defaultPrefs.getInt("p_wYearFromJanuary", yearFromJanuary ? 1 : 0) == 1);
            weekFromSunday = (defaultPrefs.getInt("weekfromsunday", weekFromSunday ? 1 : 0) == 1);
            // For example, a stored 120 gives 1.2, while 200 or 50 is ignored and 1.28 stays; with
            // nothing stored the default is 128.
            int height = defaultPrefs.getInt("monthcaptionHeightProc", (int)(monthCaptionHeightProp * 100f));
            if ((height>=70)&&(height<=150)) {
                monthCaptionHeightProp = height/100.0f;
            }
            // The range then starts at January of date's year instead of date's month.
            if (yearFromJanuary) {
                startDate = new GregorianCalendar(date.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
            }
        }
        // Re-cloned because startDate may have moved to January after the first clone, and the
        // loop below advances startDate itself.
        currentDate = (GregorianCalendar) startDate.clone();
        if (dayCells != null)
            dayCells.clear();
        else
            dayCells = new SparseArray<>();
        // endDate is exclusive: for a start of 1 March and numOfMonths 2 it is 1 May, so the loop
        // creates 61 records, 1 March through 30 April.
        endDate = (GregorianCalendar)startDate.clone();
        endDate.add(Calendar.MONTH,numOfMonths);
        // The loop moves startDate forward one day at a time, leaving it equal to endDate when it
        // ends.
        while (startDate.before(endDate)) {
            DayRecord r = new DayRecord(startDate, calendarPrefs);
            dayCells.append(DayRecord.dateKey(startDate),r);
            startDate.add(Calendar.DATE,1);
        }
        // startDate and endDate are rebuilt here because the loop consumed startDate; events for
        // the same range are then written into the existing day records.
        if (appSession.accessLevel>0) {
            if (yearFromJanuary)
                startDate = new GregorianCalendar(date.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
            else
                startDate = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1, 0, 0, 0);
            endDate = (GregorianCalendar) startDate.clone();
            endDate.add(Calendar.MONTH, numOfMonths);
            EventList eventList = new EventList(context);
            eventList.loadEvents(startDate, endDate, currentDate, dayCells);
        }
    }

    /** Get a bitmap showing the calendar data, width and height set for this chart */
    public Bitmap renderBitmap(Context context, int width, int height) {
        // Returns null once currentDate has moved past the end of the range.
        if (currentDate.after(endDate))
            return null;
        MonthBitmapRenderer graph = new MonthBitmapRenderer(context);
        graph.captionHeightRatio = monthCaptionHeightProp;
        // Seeding the new renderer with earlier sizes lets every month in a widget share one
        // caption size and one day-number size.
        if (cachedCaptionTextSize>0f) graph.cachedCaptionTextSize = cachedCaptionTextSize;
        if (cachedDayNumberTextSize>0f) graph.cachedDayNumberTextSize = cachedDayNumberTextSize;
        Bitmap bitmap = graph.renderBitmap(width, height, currentDate,this);
        // Keeps whatever sizes the renderer ended with for the next call.
        cachedCaptionTextSize = graph.cachedCaptionTextSize;
        cachedDayNumberTextSize = graph.cachedDayNumberTextSize;
        return bitmap;
    }

}
