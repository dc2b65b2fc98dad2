/*
 * Builds a month grid out of TableRow and WeekCell views. updateCalendar empties the view and, on
 * a full update, reloads colours and switches from the settings given to the constructor. It then
 * creates a DayRecord for every date from seven days before the 1st to fourteen days after the
 * month, and passes that cache to EventList.loadEvents. Finally it fills the rows cell by cell,
 * advancing one calendar per drawn day. Placement matches MonthBitmapRenderer.renderBitmap, but
 * here the grid continues into the next month with dimmed colours instead of stopping.
 */
package com.solvalix.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Сетка одного месяца с необязательными строкой названий дней недели и столбцом номеров недель.
 * Оформление читается из переданных настроек, флаги дней — из SharedPreferences {@code "calendar"}.
 */
public class MonthView extends TableLayout {


    /**
     * Created only when showHeader is true, by createHeaderRow.
     */
    AppCompatTextView headerCaption;
    EventList eventLoader;
    /**
     * Дни месяца и соседних недель по ключу {@link DayRecord#dateKey}
     */
    SparseArray<DayRecord> dayCache;
    /**
     * The appearance settings given to the constructor, used only when updateCalendar runs with
     * mode > 0.
     */
    SharedPreferences settings;
    /**
     * The per-day flag store, opened on a full update. When it is null, every DayRecord keeps
     * flags 0, so no statuses or marks show.
     */
    SharedPreferences prefs;
    boolean showHeader = false;
    private Context context;
    int headerTextColor = Color.WHITE;
    /**
     * The header row's layout weight against each day row's weight of 1. A full update may change
     * it.
     */
    float rowHeightRatio = 1.28f;

    int headerBgColor = Color.DKGRAY;

    public int dayTextColor = Color.WHITE;
    public int satTextColor = Color.BLUE;
    public int sunTextColor = Color.RED;
    String[] dayNames;
    public int weekCaptionTextColor = Color.parseColor("#804040");
    public int weekNumTextColor = Color.parseColor("#804040");
    public int todayTextColor = Color.YELLOW;
    public int todayBgColor = Color.parseColor("#575757");
    public int boxedTextColor = Color.WHITE;
    public int boxedBgColor = Color.parseColor("#555555");
    public int set1Color = Color.RED;
    public int set2Color = Color.GREEN;

    public int vacationColor = Color.YELLOW;
    public int shortDayColor = Color.MAGENTA;
    public int holidayColor = Color.RED;
    public int squareColor = 0x5FFF00FF;

    /**
     * These switches are stored as ints in settings; only the value 1 turns one on.
     */
    boolean showWeekNumbers = false;
    boolean showDayNames = false;
    boolean yearFromJanuary = false;
    public boolean weekStartsSunday = false;

    public MonthView(Context context, SharedPreferences settings) {
        super(context);
        this.context = context;
        this.settings = settings;
        dayNames = context.getResources().getStringArray(R.array.wd_caption);

        Color.parseColor("#777777");
    }

    /**
     * Создаёт строку-заголовок с названием месяца.
     * Вызывается только при {@code showHeader == true}.
     */
    private View createHeaderRow() {
        // The header row's weight is rowHeightRatio, so it is taller than a day row when the ratio
        // exceeds 1.
        TableLayout.LayoutParams lparams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeightRatio);
        TableRow newTr = new TableRow(context);
        newTr.setLayoutParams(lparams);
        newTr.setBackgroundColor(Color.GRAY);

        headerCaption = new AppCompatTextView(context);
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        cellParams.gravity = Gravity.CENTER;
        headerCaption.setLayoutParams(cellParams);
        headerCaption.setTextSize(12);
        headerCaption.setMaxLines(1);
        headerCaption.setTextColor(headerTextColor);
        headerCaption.setGravity(Gravity.CENTER);

        headerCaption.setBackgroundColor(headerBgColor);
        // Uniform auto-sizing lets the single-line caption grow or shrink to fill the row.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(headerCaption, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // Auto-sizing runs from 3 to 1000 pixels in steps of 1.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(headerCaption, 3, 1000, 1, TypedValue.COMPLEX_UNIT_PX);
        headerCaption.setText("СЕНТЯБРЬ");
        newTr.addView(headerCaption);
        return newTr;
    }

    /** Приглушает цвет для ячеек дней другого месяца (прошлый/следующий) – яркость V×0.57. */
    int dimColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Keeps hue and saturation and only darkens the colour: white (V = 1) becomes a grey with
        // V = 0.57.
        hsv[2] *= 0.57f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Перестраивает сетку для указанного месяца {@code currentDate}.
     * При {@code mode > 0} и заданных настройках перечитываются все настройки оформления,
     * флаги дней берутся из SharedPreferences {@code "calendar"} и вызывается {@link EventList}.
     * Иначе сетка строится без флагов дней.
     *
     * @param currentDate выбранная дата; если {@code null} — показывается текущий месяц
     * @param mode        0 = только пересборка сетки, >0 = полное обновление оформления
     */
    public void updateCalendar(GregorianCalendar currentDate, int mode) {
        GregorianCalendar shownDate = currentDate;
        removeAllViews();
        // Full updates only. mode 0, or missing settings, keeps the colours from the last full
        // update and drops day flags.
        if ((settings != null) && (mode > 0)) {

            Color.parseColor(settings.getString("month_BGcolor", "#00000000"));
            Color.parseColor(settings.getString("monthcaptioncolor", "#FFFFFF"));
            Color.parseColor(settings.getString("monthcaptionBGcolor", "#777777"));

            dayTextColor = Color.parseColor(settings.getString("dayfontcolor", "#FFFFFF"));
            satTextColor = Color.parseColor(settings.getString("satdayfontcolor", "#00FF00"));
            sunTextColor = Color.parseColor(settings.getString("sundayfontcolor", "#FF0000"));
            shortDayColor = Color.parseColor(settings.getString("shortdayfontcolor", "#80dd80"));
            holidayColor = Color.parseColor(settings.getString("holydayfontcolor", "#ffaa00"));
            vacationColor = Color.parseColor(settings.getString("vacationfontcolor", "#FFFF00"));
            squareColor = Color.parseColor(settings.getString("squarecolor", "#FFFF00"));
            boxedTextColor = Color.parseColor(settings.getString("boxedcolor", "#FFFFFF"));
            boxedBgColor = Color.parseColor(settings.getString("boxedBGcolor", "#555555"));

            weekCaptionTextColor = Color.parseColor(settings.getString("dayweekcaptfontcolor", "#555555"));
            weekNumTextColor = Color.parseColor(settings.getString("weeknumfontcolor", "#555555"));

            todayTextColor = Color.parseColor(settings.getString("currentdaycolor", "#FFFF00"));
            todayBgColor = Color.parseColor(settings.getString("currentdayBGcolor", "#575757"));

            // The current value serves as the default, so a missing key leaves the switch
            // unchanged.
            showWeekNumbers = settings.getInt("showweeknum", showWeekNumbers ? 1 : 0) == 1;
            showDayNames = settings.getInt("showdaysname", showDayNames ? 1 : 0) == 1;
            yearFromJanuary = settings.getInt("p_wYearFromJanuary", yearFromJanuary ? 1 : 0) == 1;
            weekStartsSunday = settings.getInt("weekfromsunday", weekStartsSunday ? 1 : 0) == 1;

            set1Color = Color.parseColor(settings.getString("set1color", "#FF0000"));
            set2Color = Color.parseColor(settings.getString("set2color", "#00FF00"));

            // A percentage is accepted only within 70..150. The default 128 gives 1.28, 100 gives
            // 1.0, and 200 is ignored.
            int viewProp = settings.getInt("monthcaptionHeightProc", (int) (rowHeightRatio * 100));

            if (viewProp >= 70 && viewProp <= 150)
                rowHeightRatio = (viewProp / 100f);

            prefs = context.getSharedPreferences("calendar", Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
        // A null date shows the current month. The null is still passed to loadEvents, and no
        // selected-day border is drawn.
        if (currentDate == null)
            shownDate = new GregorianCalendar();

        // dRep starts at midnight on the 1st and becomes the walking cursor for the grid.
        GregorianCalendar dRep = new GregorianCalendar(shownDate.get(Calendar.YEAR),
                shownDate.get(Calendar.MONTH),
                1, 0, 0, 0);

        int thisMonth = dRep.get(Calendar.MONTH);
        Calendar dtoday = Calendar.getInstance();

        // The cache is reused across calls and emptied, so entries from another month never
        // remain.
        if (dayCache != null) {
            dayCache.clear();
        } else {
            dayCache = new SparseArray<DayRecord>();
        }

        GregorianCalendar begindate = (GregorianCalendar) dRep.clone();
        GregorianCalendar enddate = (GregorianCalendar) dRep.clone();
        // The window runs from seven days before the 1st to the 14th of the next month inclusive.
        // This covers the worst case, a 28-day February starting on the week's first day: 42
        // cells, or 28 days plus 14.
        begindate.add(GregorianCalendar.DAY_OF_MONTH, -7);
        enddate.add(GregorianCalendar.MONTH, 1);
        enddate.add(GregorianCalendar.DAY_OF_MONTH, 14);

        // Dates are visited in increasing order, and dateKey grows with the date, which suits
        // SparseArray.append.
        while (begindate.before(enddate)) {
            DayRecord currentDay = new DayRecord(begindate, prefs);
            dayCache.append(DayRecord.dateKey(begindate), currentDay);
            begindate.add(GregorianCalendar.DATE, 1);
        }


        if (mode > 0) {
            // Rebuilt because the filling loop has moved begindate to enddate.
            begindate = (GregorianCalendar) dRep.clone();
            begindate.add(Calendar.DAY_OF_MONTH, -7);
            eventLoader = new EventList(context);
            eventLoader.loadEvents(begindate, enddate, currentDate, dayCache);
        }

        // Six week rows, plus one row for day names.
        int rowCount = (showDayNames) ? 7 : 6;
        int columnCount = (showWeekNumbers) ? 8 : 7;


// add header here
        LayoutParams mainLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(mainLayoutParams);
        // Day rows have weight 1 each against a sum of rowCount.
        setWeightSum(rowCount);
        // The header, when enabled, is inserted at index 0, above the day-name row.
        if (showHeader) {
            View headerRow = createHeaderRow();
            if (headerRow != null)
                addView(headerRow, 0);
        }

        TableLayout.LayoutParams lparams = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 1f);

        // Every cell has weight 1 with zero base width, so columns share the row width equally,
        // with 1 px margins.
        LinearLayout.LayoutParams cellParams = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        cellParams.weight = 1f;
        cellParams.gravity = Gravity.CENTER;
        cellParams.leftMargin = 1;
        cellParams.rightMargin = 1;
        cellParams.topMargin = 1;
        cellParams.bottomMargin = 1;

        int weekday;

        for (int j = 0; j < rowCount; j++) {
            TableRow newTr = new TableRow(context);
            newTr.setLayoutParams(lparams);
            for (int i = 0; i < columnCount; i++) {
                WeekCell wc = new WeekCell(context);
                wc.setLayoutParams(cellParams);
                newTr.addView(wc, i);

                if ((showDayNames == true) && (j == 0)) {
                    if ((showWeekNumbers == true) && (i == 0)) {
                        continue;
                    } else {
                        wc.setTextColor(weekCaptionTextColor);
                        // Same mapping as the bitmap renderer: dayNames is indexed with Sunday at
                        // 0. Monday-first shifts each column by one and wraps 7 to 0.
                        weekday = (showWeekNumbers == true) ? i - 1 : i;

                        if (weekStartsSunday == false) {
                            weekday++;
                            if (weekday == 7)
                                weekday = 0;
                        }
                        String capday = "";
                        capday = capday + dayNames[weekday];
                        wc.setText(capday);
                    }
                } else {

                    if ((showWeekNumbers == true) && (i == 0)) {
                        String weekNum = "";
                        // The week number is taken from the first date drawn in the row.
                        weekNum = weekNum + dRep.get(Calendar.WEEK_OF_YEAR);
                        wc.setTextColor(weekNumTextColor);
                        wc.setText(weekNum);
                        continue;
                    }

                    // Outside the cache window the lookup gives null. The cell stays blank and
                    // dRep does not advance.
                    DayRecord currentDay = dayCache.get(DayRecord.dateKey(dRep));

                    // Leading blank cells before the 1st are skipped while dRep stays on day 1.
                    // For a Monday-first week with the 1st on a Friday (index 4), columns 0..3
                    // stay empty.
                    if (dRep.get(Calendar.DATE) == 1) {
                        int wdRep = (showWeekNumbers == true) ? i - 1 : i;
                        if (weekStartsSunday == true)
                            wdRep--;

                        // In a week from Sunday, Sunday (index 6) takes column 0.
                        if ((currentDay != null) && (wdRep < (weekStartsSunday && currentDay.weekdayIndex == 6 ? -1 : currentDay.weekdayIndex)))
                            continue;
                    }

                    if (currentDay != null) {
                        weekday = dRep.get(Calendar.DAY_OF_WEEK);
                        // The last matching assignment wins: weekday, then vacation, short day,
                        // holiday, fill and today.
                        int currentColor = dayTextColor;
                        if (weekday == Calendar.SATURDAY)
                            currentColor = satTextColor;
                        if (weekday == Calendar.SUNDAY)
                            currentColor = sunTextColor;
                        if (currentDay.isVacation())
                            currentColor = vacationColor;
                        if (currentDay.isShortDay())
                            currentColor = shortDayColor;
                        if (currentDay.isHoliday())
                            currentColor = holidayColor;
                        if (currentDay.isFilled()) {
                            currentColor = boxedTextColor;
                        }
                        if ((dtoday.get(Calendar.YEAR) == dRep.get(Calendar.YEAR)) &&
                                (dtoday.get(Calendar.MONTH) == dRep.get(Calendar.MONTH)) &&
                                (dtoday.get(Calendar.DAY_OF_MONTH) == dRep.get(Calendar.DAY_OF_MONTH))) {
                            // For a filled day that is also today, the filled background is set
                            // later, after this call.
                            wc.setBackground(todayBgColor);
                            currentColor = todayTextColor;
                        }
                        // The date passed in gets a red border, even when it is also today.
                        if ((currentDate != null) &&
                                (currentDate.get(Calendar.YEAR) == dRep.get(Calendar.YEAR)) &&
                                (currentDate.get(Calendar.MONTH) == dRep.get(Calendar.MONTH)) &&
                                (currentDate.get(Calendar.DAY_OF_MONTH) == dRep.get(Calendar.DAY_OF_MONTH))) {
                            wc.setBorder(Color.RED);
                        }

                        // Days of the adjacent month keep their chosen colour, darkened, and still
                        // show all their marks.
                        if (dRep.get(Calendar.MONTH) != thisMonth)
                            currentColor = dimColor(currentColor);

                        wc.setTextColor(currentColor);

                        String cday = "";
                        cday = cday + currentDay.dayOfMonth;
                        if (currentDay.hasDot()) {
                            cday = cday + ".";
                        }

                        if (currentDay.isUnderlined())
                            wc.underline();

                        wc.setText(cday);
                        if (currentDay.hasBorder())
                            wc.setSquare(squareColor);

                        if (currentDay.isFilled()) {
                            wc.setBackground(boxedBgColor);
                        }
                        if (currentDay.isBold())
                            wc.makeBold();

                        if (currentDay.hasSet1Event()) {
                            wc.setUnderline1(set1Color);
                        }

                        if (currentDay.hasSet2Event()) {
                            wc.setUnderline2(set2Color);
                        }

                        // The cell keeps its date: the day of month in cellDay, the zero-based
                        // month in cellMonth, and the year in cellYear.
                        wc.cellDay = dRep.get(Calendar.DATE);
                        wc.cellMonth = dRep.get(Calendar.MONTH);
                        wc.cellYear = dRep.get(Calendar.YEAR);

                        // Only days with a DayRecord advance dRep, so skipped leading cells do not
                        // consume a date.
                        dRep.add(Calendar.DATE, 1);
                    }
                }

            }
            // Each finished row is appended after the optional header and any earlier rows.
            addView(newTr);
        }
    }
}
