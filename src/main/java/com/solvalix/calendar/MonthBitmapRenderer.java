/*
 * Draws one calendar month into an ARGB_4444 bitmap. renderBitmap lays out a caption band, an
 * optional weekday-name row, an optional week-number column and six week rows, taking colours,
 * proportions and DayRecord entries from the CalendarBitmapRenderer passed in. fitTextSize shrinks
 * a text size until a sample string fits a box, and renderBitmap keeps its two results in the
 * cached size fields so only the first call measures. The caller's GregorianCalendar is advanced
 * by one day per drawn day. The leading-blank logic runs only while it is on day 1 of the month,
 * so it should arrive positioned on the first.
 */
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
    float captionHeightRatio;
    /** Кэшированный размер шрифта заголовка месяца. -1 — ещё не вычислен. */
    float cachedCaptionTextSize;
    /** Кэшированный размер шрифта номеров дней. -1 — ещё не вычислен. */
    float cachedDayNumberTextSize;


    /**
     * The header row is captionHeightRatio day rows tall. Both cached text sizes start at -1 and are
     * fitted on the first renderBitmap call; later calls with other dimensions reuse them.
     */
    public MonthBitmapRenderer(Context context) {
        captionHeightRatio = 1.28f;
        cachedCaptionTextSize = -1;
        cachedDayNumberTextSize = -1;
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
        // A null text gives size 0 without touching the paint.
        if (text == null)
            return 0;
        int symbolsCount = text.length();
        // Starts from the smaller side of the box, because a size larger than the height cannot
        // fit; for rw = 200 and rh = 40 the first try is 40.
        float curTextSize = Math.min(rw, rh);
        float textH;
        float textW;
        while (true) {
            paint.setTextSize(curTextSize);
            // Ascent is negative, so descent − ascent, taken as an absolute value, is the full
            // line height.
            textH = Math.abs(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
            textW = paint.measureText(text);
            // Stops once both width and height fit, or once the size has dropped to 1 or below.
            // From 40, reaching 20 takes 28 steps, since 0.975^28 ≈ 0.49. The paint is left set to
            // the returned size.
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

        // Day entries are looked up by DayRecord.dateKey. A date with no entry is drawn as nothing
        // and does not advance dRep.
        SparseArray<DayRecord> dayCells = specialFields.dayCells;
        String[] monthNames = specialFields.monthCaptions;

        // Six week rows, plus a caption row when day names are shown; seven day columns, plus a
        // week-number column.
        int rowCount = (specialFields.showDaysName) ? 7 : 6;
        int columnCount = (specialFields.showWeekNum) ? 8 : 7;

        // The caption band counts as captionHeightRatio rows. For cellHeight 700 with day names
        // shown: cH = 700 / 8.28 ≈ 84.5, and the caption is ≈ 108.2 px tall.
        float cH = cellHeight / (rowCount + captionHeightRatio);
        // ширина ячейки округляется вниз до целых пикселей
        float cW = cellWidth / columnCount;

        // The caption band's height; day rows start below it.
        float cHOffsetMain = cH * captionHeightRatio;

        System.gc();
        Bitmap winbitmap;
        Canvas wcanvas = null;

        // Any Exception from allocation leaves winbitmap null, so the method returns null.
        try {
            winbitmap = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_4444);
            wcanvas = new Canvas(winbitmap);
        } catch (Exception ignored) {
            winbitmap = null;
        }

        if ((wcanvas == null) || (winbitmap == null))
            return null;

        // Today's date is read once per call and compared field by field to mark the current day.
        Calendar dtoday = Calendar.getInstance();
        // The month is captured before dRep starts moving, so the loop can detect leaving it.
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
        // Paints the whole bitmap with the background colour before anything else.
        wcanvas.drawRect(crect, mainDaypaintFill);

        int currentHeigth;
        int currentWidth;
        RectF crect1;

        crect1 = new RectF(0, 0, cellWidth, cHOffsetMain);
        mainDaypaintFill.setColor(specialFields.monthCaptionBgColor);
        wcanvas.drawRect(crect1, mainDaypaintFill);
        // currentHeigth always holds the bottom edge of the row being drawn. It starts at the
        // caption's bottom.
        currentHeigth = (int) cHOffsetMain;

        String mCaption = "";
        // Indexed by the zero-based Calendar.MONTH, so monthCaptions needs 12 entries, with
        // January at 0.
        if (monthNames != null)
            mCaption = monthNames[month];

        if (mCaption != null)
            mCaption = mCaption.toUpperCase();

        mainDaypaintText.setColor(specialFields.monthCaptionColor);
        // The caption text box is monthCaptionProp of the band's height and of the full width.
        float mtxH = cHOffsetMain * specialFields.monthCaptionProp;
        float mtxW = cellWidth * specialFields.monthCaptionProp;
        // размер шрифта заголовка подбирается по образцу, а не по названию месяца
        float textSize = cachedCaptionTextSize < 0 ? cachedCaptionTextSize = fitTextSize("888888888", mainDaypaintText, mtxW, mtxH) : cachedCaptionTextSize;
        mainDaypaintText.setTextSize(textSize);
        float textH = Math.abs(mainDaypaintText.getFontMetrics().descent - mainDaypaintText.getFontMetrics().ascent);
        float textW = mainDaypaintText.measureText(mCaption);
        // Centres the text vertically: the baseline sits strOffsetH above the row bottom, minus
        // the descent. A 108 px band with 60 px text gives an offset of 24.
        float strOffsetH = (float) ((cHOffsetMain - textH) / 2.0);
        wcanvas.drawText(mCaption, (cellWidth - textW) / 2.0f,
                currentHeigth - strOffsetH - mainDaypaintText.getFontMetrics().descent,
                mainDaypaintText);

        // The stroke width scales with row height and is clamped to 1..5 px. cH = 84.5 gives ≈
        // 2.82.
        float boxLINEwidth = cH / 30.0f;
        if (boxLINEwidth < 1.0f)
            boxLINEwidth = 1;
        if (boxLINEwidth > 5.0f)
            boxLINEwidth = 5;
        mainDaypaintStroke.setStrokeWidth(boxLINEwidth);
        float rectInCellProp = specialFields.rectDayInCellProp;
        // The day box is rectDayInCellProp of the cell, less three stroke widths of height. With
        // prop 0.9 and cH 84.5: 76.05 − 8.45 ≈ 67.6.
        float rectHeight = cH * rectInCellProp - boxLINEwidth * 3;
        float rectWidth = cW * rectInCellProp;

        float dayInCellProp = specialFields.dayInCellProp;

        mtxH = rectHeight * dayInCellProp;
        mtxW = rectWidth * dayInCellProp;
        // The day-number size is fitted once on a two-digit sample with a dot, so every number,
        // dotted or not, uses one size.
        textSize = cachedDayNumberTextSize < 0 ? cachedDayNumberTextSize = fitTextSize("88.", mainDaypaintText, mtxW, mtxH) : cachedDayNumberTextSize;
        mainDaypaintText.setTextSize(textSize);
        textH = Math.abs(mainDaypaintText.getFontMetrics().descent - mainDaypaintText.getFontMetrics().ascent);
        float strDrawOffsetY = mainDaypaintText.getFontMetrics().descent;
        // исходные флаги текста; восстанавливаются перед каждой ячейкой
        int textFlags = mainDaypaintText.getFlags();

        int currentColor;
        int weekday;

        boolean monthEnded = false;

        // Each drawn day advances dRep by one. monthEnded stops at the first date outside the month,
        // so no days of the next month are drawn, and after a full month dRep is left on the day
        // after it.
        for (int j = 0; j < rowCount; j++) {
            if (monthEnded)
                break;
            // The int cast after each addition drops the fraction, so the row bottoms can drift by
            // up to a pixel per row.
            currentHeigth = (int) (currentHeigth + cH);

            currentWidth = 0;

            // Recomputed with the day-row height, replacing the caption band's offset.
            strOffsetH = (float) ((cH - textH) / 2.0);

            for (int i = 0; i < columnCount; i++) {

                mainDaypaintText.setTypeface(Typeface.DEFAULT);
                // Restores the plain typeface and the saved flags, so bold or underline from the
                // previous day does not carry over.
                mainDaypaintText.setFlags(textFlags);

                // The first date outside the month ends this row, and monthEnded then ends the
                // outer loop.
                if (dRep.get(Calendar.MONTH) != month) {
                    monthEnded = true;
                    break;
                }

                // The padding is at least 1 px on each axis. crect1 is the day box centred in the
                // cell, used for fills and borders.
                float crectPaddingW = cW - rectWidth;
                if (crectPaddingW < 1.0f)
                    crectPaddingW = 1.0f;

                float crectPaddingH = cH - rectHeight;
                if (crectPaddingH < 1.0f)
                    crectPaddingH = 1.0f;

                crect1 = new RectF(currentWidth + crectPaddingW / 2, currentHeigth - cH + crectPaddingH / 2,
                        currentWidth + cW - crectPaddingW / 2, currentHeigth - (crectPaddingH / 2));

                // In the weekday-name row, the week-number corner is left empty.
                if ((specialFields.showDaysName == true) && (j == 0)) {
                    if ((specialFields.showWeekNum == true) && (i == 0)) {
                        currentWidth += cW;
                        continue;
                    } else {
                        mainDaypaintText.setColor(specialFields.dayWeekCaptFontColor);
                        String capday = "";
                        // dayCaptions is indexed with Sunday at 0. For a Monday-first week, column
                        // 6 gives 7, which wraps to 0, so Sunday lands last.
                        weekday = (specialFields.showWeekNum == true) ? i - 1 : i;

                        if (specialFields.weekFromSunday == false) {
                            weekday++;
                            if (weekday == 7)
                                weekday = 0;

                        }

                        capday = capday + specialFields.dayCaptions[weekday];
                        textW = mainDaypaintText.measureText(capday);
                        float strOffsetW = (float) ((cW - textW) / 2.0);
                        wcanvas.drawText(capday, currentWidth + strOffsetW, currentHeigth - strOffsetH - strDrawOffsetY, mainDaypaintText);
                    }
                } else {
                    if ((specialFields.showWeekNum == true) && (i == 0)) {
                        String weekNum = "";
                        // The week number comes from the row's first drawn date, as numbered by
                        // dRep's own week rules.
                        weekNum = weekNum + dRep.get(Calendar.WEEK_OF_YEAR);
                        mainDaypaintText.setColor(specialFields.weekNumFontColor);
                        textW = mainDaypaintText.measureText(weekNum);
                        float strOffsetW = (float) ((cW - textW) / 2.0);
                        wcanvas.drawText(weekNum, currentWidth + strOffsetW, currentHeigth - strOffsetH - strDrawOffsetY, mainDaypaintText);
                        currentWidth += cW;
                        continue;
                    }

                    DayRecord currentDay = dayCells.get(DayRecord.dateKey(dRep));

                    // Only on day 1 are leading columns skipped. dRep does not move while
                    // skipping, so each column re-tests day 1.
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
                        weekday = dRep.get(Calendar.DAY_OF_WEEK);
                        // Colour precedence runs weekday, then vacation, short day, holiday, fill
                        // and today. The last matching assignment wins.
                        currentColor = specialFields.dayFontColor;
                        if (weekday == Calendar.SATURDAY)
                            currentColor = specialFields.satDayFontColor;
                        if (weekday == Calendar.SUNDAY)
                            currentColor = specialFields.sunDayFontColor;

                        if (currentDay.isVacation())
                            currentColor = specialFields.vacationFontColor;
                        if (currentDay.isShortDay())
                            currentColor = specialFields.shortDayFontColor;
                        if (currentDay.isHoliday())
                            currentColor = specialFields.holyDayFontColor;
                        // The fill is painted before the text. Today's background is painted after
                        // it, covering it.
                        if (currentDay.isFilled()) {
                            currentColor = specialFields.boxedColor;
                            mainDaypaintFill.setColor(specialFields.boxedBgColor);
                            wcanvas.drawRect(crect1, mainDaypaintFill);
                        }
                        if ((dtoday.get(Calendar.YEAR) == dRep.get(Calendar.YEAR)) &&
                                (dtoday.get(Calendar.MONTH) == dRep.get(Calendar.MONTH)) &&
                                (dtoday.get(Calendar.DAY_OF_MONTH) == dRep.get(Calendar.DAY_OF_MONTH))) {
                            mainDaypaintFill.setColor(specialFields.currentDayBgColor);
                            wcanvas.drawRect(crect1, mainDaypaintFill);
                            currentColor = specialFields.currentDayColor;
                        }

                        mainDaypaintText.setColor(currentColor);

                        String cday = "";
                        // The dot is appended before measuring, so centring includes it.
                        cday = cday + currentDay.dayOfMonth;
                        if (currentDay.hasDot()) {
                            cday = cday + ".";
                        }

                        if (currentDay.isUnderlined()) {
                            // The underline flag is added here and removed when the next cell
                            // restores textFlags.
                            mainDaypaintText.setFlags(mainDaypaintText.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        }

                        if (currentDay.isBold())
                            mainDaypaintText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                        textW = mainDaypaintText.measureText(cday);
                        float strOffsetW = (float) ((cW - textW) / 2.0);

                        wcanvas.drawText(cday, currentWidth + strOffsetW, currentHeigth - strOffsetH - strDrawOffsetY, mainDaypaintText);

                        // The set 1 line sits one stroke width above the cell bottom and the
                        // set 2 line three, so both stay visible together.
                        if (currentDay.hasSet1Event()) {
                            mainDaypaintStroke.setColor(specialFields.set1Color);
                            wcanvas.drawLine(currentWidth + boxLINEwidth, currentHeigth - boxLINEwidth,
                                    currentWidth + cW - boxLINEwidth, currentHeigth - boxLINEwidth, mainDaypaintStroke);
                        }

                        if (currentDay.hasSet2Event()) {
                            mainDaypaintStroke.setColor(specialFields.set2Color);
                            wcanvas.drawLine(currentWidth + boxLINEwidth, currentHeigth - (3 * boxLINEwidth),
                                    currentWidth + cW - boxLINEwidth, currentHeigth - (3 * boxLINEwidth), mainDaypaintStroke);
                        }

                        // The border is stroked last, on top of any fill.
                        if (currentDay.hasBorder()) {
                            mainDaypaintStroke.setColor(specialFields.squareColor);
                            wcanvas.drawRect(crect1, mainDaypaintStroke);
                        }

                        // Only drawn days advance dRep. Skipped blanks and week-number cells leave
                        // it in place.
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
