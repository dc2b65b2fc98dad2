package com.solvalix.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Отрисовка месяца в Bitmap.
 */
public class MonthBitmapRenderer {

    /** Высота строки заголовка в долях высоты строки дней. */
    float rowSpacingRatio;
    /** Кэшированный размер шрифта заголовка месяца. -1 — ещё не вычислен. */
    float cachedDayTextSize;
    /** Кэшированный размер шрифта номеров дней. -1 — ещё не вычислен. */
    float cachedTitleTextSize;


    /**
     * The header row is rowSpacingRatio day rows tall. Both cached text sizes start at -1 and are
     * fitted on the first renderBitmap call; later calls with other dimensions reuse them.
     */
    public MonthBitmapRenderer(Context context) {
        rowSpacingRatio = 1.28f;
        cachedDayTextSize = -1;
        cachedTitleTextSize = -1;
        float density = context.getResources().getDisplayMetrics().density;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Подбирает максимальный размер шрифта, при котором текст {@code text} помещается
     * в прямоугольник {@code rw × rh}. Уменьшает размер на 2.5% на каждой итерации,
     * но не ниже 1.
     *
     * @param text  строка для измерения
     * @param paint Paint с настроенным шрифтом
     * @param rw    ширина области
     * @param rh    высота области
     * @return оптимальный размер шрифта в пикселях
     */
    public float fitTextSize(String text, Paint paint, float rw, float rh) {
        // A null text returns size 0 without touching paint.
        if (text == null)
            return 0;
        int symbolsCount = text.length();
        // The size starts at the smaller side and shrinks by 2.5% per pass; for example, 100 falls
        // to about 77.6 after ten passes.
        float curTextSize = Math.min(rw, rh);
        float textH;
        float textW;
        while (true) {
            paint.setTextSize(curTextSize);
            textH = Math.abs(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
            textW = paint.measureText(text);
            // The loop always ends. A size at or below 1 is returned even if the text still does
            // not fit, and an area with a side of 1 or less returns at once.
            if ((!(textW > rw) && !(textH > rh)) || !(curTextSize > 1.0f))
                return curTextSize;
            curTextSize *= 0.975f;
        }
    }

    /**
     * Рисует месяц в Bitmap размером {@code cellWidth × cellHeight}.
     * Календарь {@code dRep} при отрисовке сдвигается по дням.
     *
     * @param cellWidth    ширина области в пикселях
     * @param cellHeight   высота области в пикселях
     * @param dRep         {@link GregorianCalendar} с нужным месяцем
     * @param specialFields настройки отображения
     * @return нарисованный Bitmap в формате {@code ARGB_4444} либо {@code null}, если Canvas/Bitmap
     *         не удалось создать
     */
    public Bitmap renderBitmap(int cellWidth, int cellHeight, GregorianCalendar dRep,
                               CalendarBitmapRenderer specialFields) {

        long mark = System.currentTimeMillis();

        SparseArray<DayRecord> lcalendarDays = specialFields.dayCells;
        String[] monthNames = specialFields.monthCaptions;

        // numColums counts grid rows: six week rows, plus a caption row when day names are shown.
        // numRows counts columns: seven days, plus a week-number column.
        int numColums = (specialFields.showDaysName) ? 7 : 6;
        int numRows = (specialFields.showWeekNum) ? 8 : 7;

        // For example, height 700, 7 rows and ratio 1.28 give cH = 700 / 8.28 ≈ 84.5, with a
        // header of about 108.2.
        float cH = cellHeight / ((float) numColums + rowSpacingRatio);
        // ширина ячейки округляется вниз до целых пикселей
        float cW = cellWidth / numRows;

        float cHOffsetMain = cH * rowSpacingRatio;

        System.gc();
        Bitmap winbitmap;
        Canvas wcanvas = null;

        try {
            // ARGB_4444 stores 2 bytes per pixel. Only Exception subclasses become a null result;
            // an OutOfMemoryError is an Error and still propagates.
            winbitmap = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_4444);
            wcanvas = new Canvas(winbitmap);
        } catch (Exception ignored) {
            winbitmap = null;
        }

        if ((wcanvas == null) || (winbitmap == null))
            return null;

        Calendar dtoday = Calendar.getInstance();
        int month = dRep.get(Calendar.MONTH);
        int year = dRep.get(Calendar.YEAR);

        Paint mainDaypaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainDaypaintFill.setStyle(Paint.Style.FILL);

        Paint mainDaypaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainDaypaintStroke.setStyle(Paint.Style.STROKE);

        Paint mainDaypaintText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mainDaypaintText.setTypeface(Typeface.DEFAULT);
        mainDaypaintText.setTextAlign(Paint.Align.LEFT);

        RectF crect = new RectF(0, 0, cellWidth, cellHeight);

        mainDaypaintFill.setColor(specialFields.bgColor);
        wcanvas.drawRect(crect, mainDaypaintFill);

        int currentHeigth;
        int currentWidth;
        RectF crect1;

        crect1 = new RectF(0, 0, cellWidth, cHOffsetMain);
        mainDaypaintFill.setColor(specialFields.monthCaptionBgColor);
        wcanvas.drawRect(crect1, mainDaypaintFill);
        currentHeigth = (int) cHOffsetMain;

        String mCaption = "";
        // The array is indexed by the zero-based MONTH, so it needs 12 entries. A null array gives
        // an empty caption.
        if (monthNames != null)
            mCaption = monthNames[month];

        if (mCaption != null)
            mCaption = mCaption.toUpperCase();

        mainDaypaintText.setColor(specialFields.monthCaptionColor);
        float mtxH = cHOffsetMain * specialFields.monthCaptionProp;
        float mtxW = cellWidth * specialFields.monthCaptionProp;
        // размер шрифта заголовка подбирается по образцу, а не по названию месяца
        float timeTextSize = cachedDayTextSize < 0 ? cachedDayTextSize = fitTextSize("888888888", mainDaypaintText, mtxW, mtxH) : cachedDayTextSize;
        mainDaypaintText.setTextSize(timeTextSize);
        float textH = Math.abs(mainDaypaintText.getFontMetrics().descent - mainDaypaintText.getFontMetrics().ascent);
        float textW = mainDaypaintText.measureText(mCaption);
        // For vertical centring, the baseline sits half the free height above the row bottom,
        // raised by the descent.
        float strOffsetH = (float) ((cHOffsetMain - textH) / 2.0);
        wcanvas.drawText(mCaption, (cellWidth - textW) / (float) 2.0,
                currentHeigth - strOffsetH - mainDaypaintText.getFontMetrics().descent,
                mainDaypaintText);

        // The stroke width is cH/30 clamped to 1..5 px; for example, cH ≈ 84.5 gives about 2.8.
        float boxLINEwidth = cH / 30.0f;
        if (boxLINEwidth < 1.0f)
            boxLINEwidth = 1;
        if (boxLINEwidth > 5.0f)
            boxLINEwidth = 5;
        mainDaypaintStroke.setStrokeWidth(boxLINEwidth);
        float cellPadding = specialFields.rectDayInCellProp;
        float hdecorPadding = cH * cellPadding - boxLINEwidth * 3;
        float wdecorPadding = cW * cellPadding;

        float htxtPadding = specialFields.dayInCellProp;
        float dayTxT = hdecorPadding * htxtPadding;

        mtxH = dayTxT;
        mtxW = wdecorPadding * htxtPadding;
        // This sample is the widest expected day label: two digits plus the optional dot.
        String vChar = "88.";
        timeTextSize = cachedTitleTextSize < 0 ? cachedTitleTextSize = fitTextSize(vChar, mainDaypaintText, mtxW, mtxH) : cachedTitleTextSize;
        mainDaypaintText.setTextSize(timeTextSize);
        textH = Math.abs(mainDaypaintText.getFontMetrics().descent - mainDaypaintText.getFontMetrics().ascent);
        float strDrawOffsetY = mainDaypaintText.getFontMetrics().descent;
        // исходные флаги текста; восстанавливаются перед каждой ячейкой
        int textFlags = mainDaypaintText.getFlags();

        int currentColor;
        int currentWeek;

        boolean vChecked = false;

        // Each drawn day advances dRep by one. vChecked stops at the first date outside the month,
        // so no days of the next month are drawn, and after a full month dRep is left on the day
        // after it.
        for (int j = 0; j < numColums; j++) {
            if (vChecked)
                break;
            currentHeigth = (int) (currentHeigth + cH);

            currentWidth = 0;

            strOffsetH = (float) ((cH - textH) / 2.0);

            for (int i = 0; i < numRows; i++) {

                // Bold and underline applied to the previous day are undone here.
                mainDaypaintText.setTypeface(Typeface.DEFAULT);
                mainDaypaintText.setFlags(textFlags);

                if (dRep.get(Calendar.MONTH) != month) {
                    vChecked = true;
                    break;
                }

                float crectPaddingW = cW - wdecorPadding;
                if (crectPaddingW < 1.0f)
                    crectPaddingW = 1.0f;

                float crectPaddingH = cH - hdecorPadding;
                if (crectPaddingH < 1.0f)
                    crectPaddingH = 1.0f;

                crect1 = new RectF(currentWidth + crectPaddingW / 2, currentHeigth - cH + crectPaddingH / 2,
                        currentWidth + cW - crectPaddingW / 2, currentHeigth - (crectPaddingH / 2));

                // The first row holds weekday captions. Its corner cell stays empty when week
                // numbers are on.
                if ((specialFields.showDaysName == true) && (j == 0)) {
                    if ((specialFields.showWeekNum == true) && (i == 0)) {
                        currentWidth += cW;
                        continue;
                    } else {
                        mainDaypaintText.setColor(specialFields.dayWeekCaptFontColor);
                        String capday = "";
                        currentWeek = (specialFields.showWeekNum == true) ? i - 1 : i;

                        // dayCaptions is indexed with Sunday at 0. With a Monday-first week,
                        // column 0 reads index 1 and column 6 wraps to 0.
                        if (specialFields.weekFromSunday == false) {
                            currentWeek++;
                            if (currentWeek == 7)
                                currentWeek = 0;

                        }

                        capday = capday + specialFields.dayCaptions[currentWeek];
                        textW = mainDaypaintText.measureText(capday);
                        float strOffsetW = (float) ((cW - textW) / 2.0);
                        wcanvas.drawText(capday, currentWidth + strOffsetW, currentHeigth - strOffsetH - strDrawOffsetY, mainDaypaintText);
                    }
                } else {
                    if ((specialFields.showWeekNum == true) && (i == 0)) {
                        String weekNum = "";
                        // This is the week number of the first date still to be drawn in this row,
                        // as numbered by the calendar's first-day-of-week settings.
                        weekNum = weekNum + dRep.get(Calendar.WEEK_OF_YEAR);
                        mainDaypaintText.setColor(specialFields.weekNumFontColor);
                        textW = mainDaypaintText.measureText(weekNum);
                        float strOffsetW = (float) ((cW - textW) / 2.0);
                        wcanvas.drawText(weekNum, currentWidth + strOffsetW, currentHeigth - strOffsetH - strDrawOffsetY, mainDaypaintText);
                        currentWidth += cW;
                        continue;
                    }

                    // A date without a DayRecord in dayCells never advances dRep, so every later
                    // cell of the grid stays empty.
                    DayRecord currentDay = lcalendarDays.get(DayRecord.dateKey(dRep));

                    // Only for day 1: columns before its weekday stay empty without advancing
                    // dRep, so day 1 is tried again in the next column.
                    if (dRep.get(Calendar.DATE) == 1) {
                        int wdRep = (specialFields.showWeekNum == true) ? i - 1 : i;
                        if (specialFields.weekFromSunday == true)
                            wdRep--;
                        // In a week from Sunday, Sunday (index 6) takes column 0.
                        if ((currentDay != null) && (wdRep < (specialFields.weekFromSunday && currentDay.weekdayIndex == 6 ? -1 : currentDay.weekdayIndex))) {
                            currentWidth += cW;
                            continue;
                        }
                    }

                    if (currentDay != null) {
                        // Calendar.SATURDAY is 7 and SUNDAY is 1. Later checks override earlier
                        // ones in this order: weekend, vacation, short day, holiday, fill, then
                        // today.
                        currentWeek = dRep.get(Calendar.DAY_OF_WEEK);
                        currentColor = specialFields.dayFontColor;
                        if (currentWeek == Calendar.SATURDAY)
                            currentColor = specialFields.satDayFontColor;
                        if (currentWeek == Calendar.SUNDAY)
                            currentColor = specialFields.sunDayFontColor;

                        if (currentDay.isVacation())
                            currentColor = specialFields.vacationFontColor;
                        if (currentDay.isShortDay())
                            currentColor = specialFields.shortDayFontColor;
                        if (currentDay.isHoliday())
                            currentColor = specialFields.holyDayFontColor;
                        if (currentDay.isFilled()) {
                            currentColor = specialFields.boxedColor;
                            mainDaypaintFill.setColor(specialFields.boxedBgColor);
                            wcanvas.drawRect(crect1, mainDaypaintFill);
                        }
                        // Today's background is painted over the fill, and today's text color
                        // wins.
                        if ((dtoday.get(Calendar.YEAR) == dRep.get(Calendar.YEAR)) &&
                                (dtoday.get(Calendar.MONTH) == dRep.get(Calendar.MONTH)) &&
                                (dtoday.get(Calendar.DAY_OF_MONTH) == dRep.get(Calendar.DAY_OF_MONTH))) {
                            mainDaypaintFill.setColor(specialFields.currentDayBgColor);
                            wcanvas.drawRect(crect1, mainDaypaintFill);
                            currentColor = specialFields.currentDayColor;
                        }

                        mainDaypaintText.setColor(currentColor);

                        String cday = "";
                        cday = cday + currentDay.dayOfMonth;
                        if (currentDay.hasDot()) {
                            cday = cday + ".";
                        }

                        if (currentDay.isUnderlined()) {
                            mainDaypaintText.setFlags(mainDaypaintText.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }

                        if (currentDay.isBold())
                            mainDaypaintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                        textW = mainDaypaintText.measureText(cday);
                        float strOffsetW = (float) ((cW - textW) / 2.0);

                        wcanvas.drawText(cday, currentWidth + strOffsetW, currentHeigth - strOffsetH - strDrawOffsetY, mainDaypaintText);

                        // The forced line sits one stroke width above the cell bottom and the
                        // locked line three, so both stay visible together.
                        if (currentDay.isForced()) {
                            mainDaypaintStroke.setColor(specialFields.set1Color);
                            wcanvas.drawLine(currentWidth + boxLINEwidth, currentHeigth - boxLINEwidth,
                                    currentWidth + cW - boxLINEwidth, currentHeigth - boxLINEwidth, mainDaypaintStroke);
                        }

                        if (currentDay.isLocked()) {
                            mainDaypaintStroke.setColor(specialFields.set2Color);
                            wcanvas.drawLine(currentWidth + boxLINEwidth, currentHeigth - (3 * boxLINEwidth),
                                    currentWidth + cW - boxLINEwidth, currentHeigth - (3 * boxLINEwidth), mainDaypaintStroke);
                        }

                        if (currentDay.hasBorder()) {
                            mainDaypaintStroke.setColor(specialFields.squareColor);
                            wcanvas.drawRect(crect1, mainDaypaintStroke);
                        }

                        // dRep advances only after a real day has been drawn.
                        dRep.add(Calendar.DATE, 1);
                    }
                }

                currentWidth += cW;
            }
        }

        mark = System.currentTimeMillis();

        return winbitmap;
    }
}
