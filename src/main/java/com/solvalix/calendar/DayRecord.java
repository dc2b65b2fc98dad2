package com.solvalix.calendar;

import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Метаданные одного дня календаря: номер дня, день недели, флаги выходного/праздника/сокращённого дня
 * и произвольные пометки. Флаги хранятся в SharedPreferences под ключом {@code "d" + dateKey}.
 */
public class DayRecord {

    /** Номер дня месяца */
    public int dayOfMonth;
    public int weekdayIndex; // 0=Пн … 6=Вс
    private int flags;
    private boolean set2Event;
    private boolean set1Event;

    /** Флаг выходного дня */
    public static int vacationFlag = 1;
    /** Флаг сокращённого рабочего дня */
    public static int shortDayFlag = 1 << 1;
    /** Флаг праздничного дня */
    public static int holidayFlag = 1 << 2;
    /** Флаг наличия точки у номера дня */
    public static int dotFlag = 1 << 5;
    /** Флаг рамки вокруг ячейки */
    public static int borderFlag = 1 << 6;
    /** Флаг подчёркивания номера дня */
    public static int underlineFlag = 1 << 7;
    /** Флаг жирного начертания номера дня */
    public static int boldFlag = 1 << 8;
    /** Флаг заливки фона ячейки */
    public static int fillFlag = 1 << 9;


    /**
     * @param dateRep  дата; берутся поля DAY_OF_MONTH и DAY_OF_WEEK
     * @param settings флаги дня; {@code null} — все флаги остаются равными 0
     */
    public DayRecord(Calendar dateRep, SharedPreferences settings) {
        dayOfMonth = dateRep.get(Calendar.DAY_OF_MONTH);
        // Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. The checks below remap it to a
        // Monday-first index, so Sunday becomes 6.
        int wd = dateRep.get(Calendar.DAY_OF_WEEK);
        if (wd == Calendar.MONDAY)
            weekdayIndex = 0;
        if (wd == Calendar.TUESDAY)
            weekdayIndex = 1;
        if (wd == Calendar.WEDNESDAY)
            weekdayIndex = 2;
        if (wd == Calendar.THURSDAY)
            weekdayIndex = 3;
        if (wd == Calendar.FRIDAY)
            weekdayIndex = 4;
        if (wd == Calendar.SATURDAY)
            weekdayIndex = 5;
        if (wd == Calendar.SUNDAY)
            weekdayIndex = 6;

        // Bits 0..4 of the stored value hold the day status and bits 5..9 hold the marks.
        // set2Event and set1Event are never read from storage.
        int dKey = DayRecord.dateKey(dateRep);
        if (settings != null) {
            flags = settings.getInt("d" + dKey, 0);
        }
    }

    /**
     * Загружает пользовательскую заметку за дату.
     *
     * @param date     дата, за которую запрашивается заметка
     * @param settings SharedPreferences; {@code null} — возвращает пустую строку
     * @return текст заметки или пустая строка, если заметка не установлена
     */
    public static String loadNote(Calendar date, SharedPreferences settings) {
        int dKey = DayRecord.dateKey(date);
        String note = "";
        if (settings != null) {
            // An absent key yields the empty default.
            note = settings.getString("s" + dKey, note);
        }
        return note;
    }

    /**
     * Вычисляет уникальный числовой ключ для даты: {@code year*10000 + month*100 + day},
     * месяц считается с 1.
     *
     * @param date дата
     * @return ключ даты
     */
    public static int dateKey(Calendar date) {
        // MONTH is zero-based, hence the +1. For example, YEAR 2023, MONTH 2 and DAY_OF_MONTH 9
        // give 20230000 + 300 + 9 = 20230309, so keys grow with the date.
        return date.get(Calendar.YEAR) * 10000 +
                (date.get(Calendar.MONTH) + 1) * 100 +
                date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Сохраняет заметку за дату. Ключ: {@code "s" + dateKey(date)}.
     *
     * @param date     дата
     * @param settings настройки
     * @param snote    текст заметки
     */
    public static void saveNote(Calendar date, SharedPreferences settings, String snote) {
        int dKey = DayRecord.dateKey(date);
        // A null note writes nothing, while an empty string is stored as it is.
        if ((settings != null) && (snote != null)) {
            settings.edit()
                    .putString("s" + dKey, snote)
                    .apply();
        }
    }

    /**
     * Заменяет младшие 5 бит значения, хранящегося под указанным ключом, на {@code newflag}.
     *
     * @param settings SharedPreferences
     * @param key      ключ настройки
     * @param newflag  новое значение младших бит (не больше 16)
     */
    public static void setStatusBits(SharedPreferences settings, String key, int newflag) {
        // Values above 16 skip the write entirely.
        if ((settings != null) && (newflag <= 16)) {
            int flag = settings.getInt(key, 0);
            // Clearing 0x1F keeps bits 5 and up, so the marks survive a status change.
            flag &= (~0x1F);
            flag = flag | newflag;
            settings.edit().putInt(key, flag).apply();
        }
    }

    /**
     * Устанавливает статус дня: 0=рабочий, 1=праздник, 2=выходной, 3=сокращённый.
     *
     * @param dateRep    дата дня
     * @param settings   SharedPreferences для сохранения; {@code null} — только обновляет поле {@code flags}
     * @param status     новый статус (0–3); прочие значения лишь сбрасывают статус
     */
    public void setStatus(Calendar dateRep, SharedPreferences settings, int status) {
        flags = flags & ~0x1F; // сбрасываем биты 0..4
        // Only one status bit is set here. Any value other than 1, 2 or 3 leaves bits 0..4 clear.
        if (status == 1) {
            flags = flags | holidayFlag;
        }
        if (status == 2) {
            flags = flags | vacationFlag;
        }
        if (status == 3) {
            flags = flags | shortDayFlag;
        }
        // The whole flags word is written, marks included.
        saveToPrefs(dateRep, settings);
    }

    /**
     * Возвращает числовой код типа дня: 0=рабочий, 1=праздник, 2=выходной, 3=сокращённый.
     *
     * @return код типа дня
     */
    public int getDayType() {
        // When stored flags carry several status bits, holiday wins over vacation, and vacation
        // wins over short day.
        if ((flags & holidayFlag) > 0)
            return 1;
        if ((flags & vacationFlag) > 0)
            return 2;
        if ((flags & shortDayFlag) > 0)
            return 3;
        return 0;
    }

    /**
     * Возвращает массив из 5 boolean, соответствующих атрибутам оформления:
     * [точка, рамка, подчёркивание, жирный, заливка].
     *
     * @return массив атрибутов оформления
     */
    public boolean[] getMarks() {
        // The order matches the indexes read by setMarks.
        boolean[] marks = {(flags & dotFlag) > 0,
                (flags & borderFlag) > 0,
                (flags & underlineFlag) > 0,
                (flags & boldFlag) > 0,
                (flags & fillFlag) > 0,
        };
        return marks;
    }

    public boolean isBold() {
        return (flags & boldFlag) > 0;
    }

    public boolean isFilled() {
        return (flags & fillFlag) > 0;
    }

    public boolean hasDot() {
        return (flags & dotFlag) > 0;
    }

    public boolean isHoliday() {
        return (flags & holidayFlag) > 0;
    }

    public boolean isShortDay() {
        return (flags & shortDayFlag) > 0;
    }

    public boolean hasBorder() {
        return (flags & borderFlag) > 0;
    }

    /**
     * set1Event and set2Event live only in memory. saveToPrefs writes flags alone, so a new
     * DayRecord for the same date starts without them.
     */
    public boolean hasSet1Event() {
        return set1Event;
    }

    public boolean hasSet2Event() {
        return set2Event;
    }

    public boolean isUnderlined() {
        return (flags & underlineFlag) > 0;
    }

    public boolean isVacation() {
        return (flags & vacationFlag) > 0;
    }

    /**
     * Устанавливает атрибуты оформления дня и сохраняет их в SharedPreferences.
     * Принимает массив из 5 boolean: [точка, рамка, подчёркивание, жирный, заливка].
     * Сначала сбрасывает все 5 битов маски ({@code ~0x3E0}), затем выставляет нужные флаги.
     *
     * @param dateRep  дата дня
     * @param settings SharedPreferences для сохранения
     * @param newFlags массив новых флагов; если {@code null} — метод ничего не делает
     */
    public void setMarks(Calendar dateRep, SharedPreferences settings, boolean[] newFlags) {
        if (newFlags != null) {
            // 0x3E0 covers bits 5..9 (dot, border, underline, bold, fill). Because these are
            // cleared first, marks past the end of a shorter array stay off, and entries past
            // index 4 are ignored.
            flags = flags & ~0x03E0;
            if (newFlags.length > 0)
                flags = newFlags[0] ? flags | dotFlag : flags & ~dotFlag;
            if (newFlags.length > 1)
                flags = newFlags[1] ? flags | borderFlag : flags & ~borderFlag;
            if (newFlags.length > 2)
                flags = newFlags[2] ? flags | underlineFlag : flags & ~underlineFlag;
            if (newFlags.length > 3)
                flags = newFlags[3] ? flags | boldFlag : flags & ~boldFlag;
            if (newFlags.length > 4)
                flags = newFlags[4] ? flags | fillFlag : flags & ~fillFlag;
            saveToPrefs(dateRep, settings);
        }
    }

    /**
     * Отмечает, что в этот день есть событие календарей набора 1.
     */
    public void markSet1Event() {
        set1Event = true;
    }

    /**
     * Отмечает, что в этот день есть событие календарей набора 2.
     */
    public void markSet2Event() {
        set2Event = true;
    }

    /**
     * Сохраняет значение {@code flags} дня в SharedPreferences по ключу {@code "d" + dateKey}.
     *
     * @param dateRep  дата дня
     * @param settings SharedPreferences; {@code null} — метод ничего не делает
     */
    public void saveToPrefs(Calendar dateRep, SharedPreferences settings) {
        if (settings != null) {
            int dKey = DayRecord.dateKey(dateRep);
            // apply() writes to disk asynchronously, but the in-memory preferences see the new
            // value at once.
            settings.edit()
                    .putInt("d" + dKey, flags)
                    .apply();
        }
    }
}
