/*
 * Reads calendar instances from the system calendar provider for a date range, marks each day
 * record with which of two user-chosen calendar sets has events that day, and collects the events
 * that fall on a given day into events as maps. The constructor asks for calendar permissions when
 * the context is an Activity and loads the two calendar id lists from ThisApp. loadEvents queries
 * the instances, sorts each one into set 1, set 2 or neither by calendar id, and walks it day by
 * day across the day records. events is cleared at the start of each call, so callers read it
 * after loadEvents returns.
 */
package com.solvalix.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Работа с событиями календаря. Загрузка списка событий
 */
public class EventList {
    // Контекст
    Context context;
    // Массив с данными по событиям текущего дня
    ArrayList<HashMap<String, Object>> events = null;
    // Первый набор календарей
    ArrayList<Integer> calendarSet1;
    // Второй набор календарей
    ArrayList<Integer> calendarSet2;

    /**
     * Конструктор
     * @param context - контекст
     */
    EventList(Context context){
        this.context = context;

        // The result is not awaited; without permission the query in loadEvents throws, the
        // exception is caught and events stays empty.
        requestPermissions(42, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        calendarSet1 = ThisApp.getIntList("set1");
        calendarSet2 = ThisApp.getIntList("set2");
    }

    // Проверка разрешений и запрос недостающих
    private boolean requestPermissions(int code, String ...permissions){
        // granted stays true only if every permission is granted; once one is denied, && skips the
        // remaining checks, but the full list is still requested.
        boolean granted = true;
        for(String p : permissions)
            granted = granted && ContextCompat.checkSelfPermission(context, p)
                    == PackageManager.PERMISSION_GRANTED;
        if(!granted && context instanceof Activity)
            ActivityCompat.requestPermissions(
                    (Activity)context, permissions, code);
        return granted;
    }

    /**
     * Загрузка списка событий
     * @param monthStart - начало диапазона выборки
     * @param monthEnd - конец диапазона
     * @param today - текущий день, записи событий за который далее возвращаются
     * @param days - массив с данными дней
     */
    public void loadEvents(Calendar monthStart, Calendar monthEnd, Calendar today, SparseArray<DayRecord> days){
        // Both bounds are set to local midnight of their dates and passed as milliseconds.
        Calendar fromDay = new GregorianCalendar(monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH), monthStart.get(Calendar.DATE), 0, 0, 0);
        Calendar toDay = new GregorianCalendar(monthEnd.get(Calendar.YEAR), monthEnd.get(Calendar.MONTH), monthEnd.get(Calendar.DATE), 0, 0, 0);

        ContentResolver cr = context.getContentResolver();
        Cursor eventCursor = null;

        // The same list object is reused across calls.
        if(events==null)
            events = new ArrayList<>();
        else
            events.clear();

        try {
            // appendId adds the begin and end milliseconds as path segments, the form the
            // provider's instances "when" URI takes.
            Uri.Builder builder = Uri.parse("content://com.android.calendar/" + "/instances/when").buildUpon();
            ContentUris.appendId(builder, fromDay.getTimeInMillis());
            ContentUris.appendId(builder, toDay.getTimeInMillis());

            // The column order fixes the indices 0 to 5 read below; sorting by start day and
            // minute keeps the collected events in start order.
            eventCursor = cr.query(
                    builder.build(),
                    new String[]{ "calendar_id", "begin", "end", "allDay", "title", "event_id" },
                    null, null, "startDay ASC, startMinute ASC");
            
        } catch (Exception e) {
        }

        if (eventCursor != null) {
            int calendarSet;
            DayRecord dayInfo;
            while (eventCursor.moveToNext()) {
            	Calendar cal_start = Calendar.getInstance();
            	Calendar cal_stop = Calendar.getInstance();
            	int calendarId = eventCursor.getInt(0);
                
                // Set 2 is checked after set 1, so an id in both lists counts as set 2; calendars
                // in neither list are skipped.
                calendarSet = 0;
                
                if(calendarSet1!=null && calendarSet1.contains(calendarId))
                    calendarSet = 1;
                
                if(calendarSet2!=null && calendarSet2.contains(calendarId))
                    calendarSet = 2;

                if(calendarSet>0){
                    cal_start.setTimeInMillis(eventCursor.getLong(1));
                    cal_stop.setTimeInMillis(eventCursor.getLong(2));

                    int allDay = eventCursor.getInt(3);
                    // Событие на весь день хранится от полуночи до полуночи по UTC
                    if (allDay != 0) {
                        // Example: an all-day event stored from 00:00 UTC on the 5th to 00:00 UTC
                        // on the 6th gets one loop pass, dated the 5th in UTC.
                        cal_start.setTimeZone(TimeZone.getTimeZone("UTC"));
                        cal_stop.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    String title = eventCursor.getString(4);
                    int eventId = eventCursor.getInt(5);

                    if(days!=null)
                        while(cal_start.before(cal_stop)){
                            // Dates missing from days are skipped but the walk goes on, so only
                            // events reaching today are collected.
                            dayInfo = days.get(DayRecord.dateKey(cal_start));
                            if(dayInfo!=null){
                                if (calendarSet==1)
                                    dayInfo.markSet1Event();
                                if (calendarSet==2)
                                    dayInfo.markSet2Event();
                            }

                            // Набираем событие только для сегодняшнего дня
                            if(cal_start.get(Calendar.DATE)==today.get(Calendar.DATE) &&
                                    cal_start.get(Calendar.MONTH)==today.get(Calendar.MONTH) &&
                                    cal_start.get(Calendar.YEAR)==today.get(Calendar.YEAR)){
                                if (events != null) {
                                    // Each date is visited once per instance, so an instance on
                                    // today adds one map; "id" holds the calendar id and
                                    // "event_id" the event.
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("id", calendarId);
                                    map.put("begin", eventCursor.getLong(1));
                                    map.put("end", eventCursor.getLong(2));
                                    map.put("allDay", allDay);
                                    map.put("title", title);
                                    map.put("event_id", eventId);
                                    events.add(map);
                                }
                            }
                            cal_start.add(Calendar.DATE, 1);
                        }
                }
            }
            // The cursor is closed only after every row has been read.
            eventCursor.close();
       }
    }

}
