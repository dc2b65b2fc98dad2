package com.solvalix.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

/** The rules the main screen rests on: a day's stored bits and keys, the grid's first row, the month bitmap. */
@RunWith(RobolectricTestRunner.class)
public class DayRulesTest {

    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void dayRecordKeepsStatusAndMarksApartUnderItsKeys() {
        SharedPreferences cal = app.getSharedPreferences("calendar", Context.MODE_PRIVATE);
        GregorianCalendar day = new GregorianCalendar(2023, 2, 9); // a Thursday
        assertEquals(20230309, DayRecord.dateKey(day));
        assertEquals(6, new DayRecord(new GregorianCalendar(2023, 2, 12), null).weekdayIndex);
        assertEquals(0, new DayRecord(new GregorianCalendar(2023, 2, 13), null).weekdayIndex);

        DayRecord r = new DayRecord(day, cal);
        r.setMarks(day, cal, new boolean[]{true, false, true, false, true});
        r.setStatus(day, cal, 3);
        assertEquals(DayRecord.shortDayFlag | DayRecord.dotFlag | DayRecord.underlineFlag | DayRecord.fillFlag,
                cal.getInt("d20230309", 0));
        r.setStatus(day, cal, 1);
        DayRecord again = new DayRecord(day, cal);
        assertEquals(1, again.getDayType());
        assertArrayEquals(new boolean[]{true, false, true, false, true}, again.getMarks());
        again.setMarks(day, cal, new boolean[]{false, true});
        assertEquals(DayRecord.holidayFlag | DayRecord.borderFlag, cal.getInt("d20230309", 0));

        // the holiday loader's form: the low five bits only, the marks stay; above 16 nothing is written
        DayRecord.setStatusBits(cal, "d20230309", DayRecord.vacationFlag);
        assertEquals(2, new DayRecord(day, cal).getDayType());
        DayRecord.setStatusBits(cal, "d20230309", 17);
        assertEquals(DayRecord.vacationFlag | DayRecord.borderFlag, cal.getInt("d20230309", 0));
        cal.edit().putInt("d20230309", DayRecord.vacationFlag | DayRecord.shortDayFlag | DayRecord.holidayFlag).apply();
        assertEquals(1, new DayRecord(day, cal).getDayType());

        DayRecord.saveNote(day, cal, "note");
        assertEquals("note", cal.getString("s20230309", null));
        assertEquals("note", DayRecord.loadNote(day, cal));
        assertEquals("", DayRecord.loadNote(new GregorianCalendar(2023, 2, 10), cal));
    }

    @Test
    public void monthGridStartsInTheColumnOfTheFirstsWeekday() {
        // September 2025 begins on a Monday, June 2025 on a Sunday
        assertEquals(0, firstColumn(2025, 8, false));
        assertEquals(1, firstColumn(2025, 8, true));
        assertEquals(6, firstColumn(2025, 5, false));
        assertEquals(0, firstColumn(2025, 5, true));

        // the month header, where it is shown, stays above the week rows
        MonthView v = new MonthView(app, null);
        v.showHeader = true;
        v.updateCalendar(new GregorianCalendar(2025, 8, 10), 0);
        assertSame(v.headerCaption, ((TableRow) v.getChildAt(0)).getChildAt(0));
    }

    int firstColumn(int year, int month, boolean fromSunday) {
        MonthView v = new MonthView(app, null);
        v.weekStartsSunday = fromSunday;
        v.updateCalendar(new GregorianCalendar(year, month, 10), 0);
        TableRow row = (TableRow) v.getChildAt(0);
        for (int i = 0; i < row.getChildCount(); i++) {
            WeekCell c = (WeekCell) row.getChildAt(i);
            if ("1".contentEquals(c.dayText.getText())) {
                assertEquals(month, c.cellMonth);
                return i;
            }
        }
        return -1;
    }

    @Test
    public void monthBitmapFitsItsText() {
        MonthBitmapRenderer r = new MonthBitmapRenderer(app);
        // text as wide as half its size per character and as tall as its size
        Paint p = new Paint() {
            @Override public float measureText(String text) { return text.length() * getTextSize() / 2; }
            @Override public FontMetrics getFontMetrics() {
                FontMetrics m = new FontMetrics();
                m.ascent = -0.8f * getTextSize();
                m.descent = 0.2f * getTextSize();
                return m;
            }
        };
        float size = r.fitTextSize("88.", p, 30, 100); // width decides: at most 20
        assertTrue(size <= 20 && size / 0.975f > 20);
        assertEquals(40, r.fitTextSize("88.", p, 1000, 40), 0); // height decides, already fits
        assertTrue(r.fitTextSize("88.", p, 0.5f, 0.5f) <= 1);
        // the month's end: WidgetTest.monthAdvancesFromCellToCellInBothWeekStarts
    }
}
