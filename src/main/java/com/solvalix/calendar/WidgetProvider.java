/*
 * Draws the calendar home-screen widgets and handles taps on them. For each widget,
 * onAppWidgetOptionsChanged turns the stored layout id into a month count and grid, loads the
 * layout resource of that name and fills views m1..mN with bitmaps from a single
 * CalendarBitmapRenderer. Each cell gets a broadcast intent carrying the widget id, layout, month
 * count and month index. onUpdate and the force-update broadcast from the midnight alarm both lead
 * to that method, and every redraw sets the alarm again. Taps are counted, and after a short wait
 * either the main activity or the widget settings opens.
 */
package com.solvalix.calendar;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.solvalix.support.AppSession;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Each widget shows monthCount month bitmaps in a grid of columns by rows, chosen from the stored
 * layout id.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Action of the per-cell click broadcasts handled in onReceive.
     */
    public static String onClickAction = "onclick";
    /**
     * Action of the midnight alarm broadcast that redraws all widgets.
     */
    public static String forceUpdateAction = "com.solvalix.calendar.APPWIDGET_FORCE_UPDATE";
    /**
     * Static because onReceive may run on a fresh provider object for each broadcast, and taps
     * must be counted across them.
     */
    static int clickCount = 0;
    int clickDelayMs = 500;
    /**
     * Each id is also the name of a layout resource, and WidgetActivity maps spinner positions
     * onto this array, so order and names must match both.
     */
    public final static String[] layoutIds = {"w1", "w2v", "w2h",  "w3v",  "w3h",  "w4", "w6v", "w6h", "w9", "w12v", "w12v3", "w12h3"};

    /**
     * Create a PendingIntent that triggers the forceUpdateAction broadcast
     * intent.
     */
    private PendingIntent createForceUpdateIntent(Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(forceUpdateAction);

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            return PendingIntent.getBroadcast(context, 0, intent, 0);
        }
    }

    /**
     * Schedule an alarm that is triggered every midnight to ensure that the UI
     * is kept up to date as the date changes.
     */
    private void scheduleMidnightUpdate(Context context) {
        // Request code 0 and the same action give an equal PendingIntent each time, so setting the
        // alarm again replaces the earlier one instead of adding another.
        PendingIntent intent = createForceUpdateIntent(context);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        // Adding one day after zeroing the time rolls over month and year ends; at 15:40 on 31
        // December the alarm is set for 00:00 on 1 January.
        c.add(Calendar.DAY_OF_MONTH, 1); // Trigger at midnight tomorrow morning
        long nextTriggerTime = c.getTimeInMillis();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, and on newer versions set may deliver later than the given
        // time.
        alarmManager.set(AlarmManager.RTC, nextTriggerTime, intent);
    }

    public void launchMainActivity(Context context, Intent intent) {
        Intent intent1 = new Intent(context, MainActivity.class);
        intent1.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);
        // All extras of the click intent, including widget id, "lt", "nm" and "m", are passed to
        // the started activity.
        intent1.putExtras(intent);
        context.startActivity(intent1);
    }
    public void launchWidgetSettings(Context context, Intent intent) {
        Intent intent1 = new Intent(context, WidgetActivity.class);
        intent1.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_NEW_TASK);
        intent1.putExtras(intent);
        context.startActivity(intent1);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The options give sizes in dp; multiplying by density gives pixels, for example 320 dp at
        // density 2.0 gives 640 px.
        int rawWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int rawHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        float density = context.getResources().getDisplayMetrics().density;
        int w = (int)(rawWidth * density);
        int h = (int)(rawHeight * density);
        int layoutRes = 1, columns = 1, rows = 1;
        String layoutId;
        int monthCount = 1;
        final SharedPreferences prefs = context.getSharedPreferences("w"+appWidgetId, Context.MODE_PRIVATE);
        float proportion = 1.0f;
        AppSession appSession = new AppSession(context,ThisApp.infoData);
        appSession.loadRecords();
        // Below access level 1 the stored settings are ignored, and the widget uses "w4" with
        // proportion 1.0.
        if ((prefs != null)&&(appSession.accessLevel>0)) {
            prefs.contains("wLayoutId");
            layoutId = prefs.getString("wLayoutId", "");

            proportion = prefs.getFloat("wProportion",1.0f);
        }
        else
            layoutId = "w4";
        // An unknown id, including "" when nothing is stored, falls back to "w1".
        switch (layoutId) {
            case "w1":
                monthCount = 1;
                break;
            case "w2h":
                monthCount = 2;
                break;
            case "w2v":
                monthCount = 2;
                break;
            case "w3h":
                monthCount = 3;
                break;
            case "w3v":
                monthCount = 3;
                break;
            case "w4":
                monthCount = 4;
                break;
            case "w6h":
                monthCount = 6;
                break;
            case "w6v":
                monthCount = 6;
                break;
            case "w9":
                monthCount = 9;
                break;
            case "w12v":
                monthCount = 12;
                break;
            case"w12v3":
                monthCount = 12;
                break;
            case "w12h3":
                monthCount = 12;
                break;
            default:
                layoutId = "w1";
                monthCount = 1;
                break;
        }

        // Default grid per month count, for example 4 months as 2 by 2 and 12 as 4 columns by 3
        // rows; the vertical layouts are then reshaped below.
        switch (monthCount) {
            case 1:
                layoutRes = 1;
                columns = 1;
                rows = 1;
                break;
            case 2:
                columns = 2;
                rows = 1;
                break;
            case 3:
                columns = 3;
                rows = 1;
                break;
            case 4:
                columns = 2;
                rows = 2;
                break;
            case 6:
                columns = 3;
                rows = 2;
                break;
            case 9:
                columns = 3;
                rows = 3;
                break;
            case 12:
                columns = 4;
                rows = 3;
                break;
        }
        // Vertical variants stack months downward: "w12v" becomes 2 columns by 6 rows, and "w12v3"
        // becomes 3 by 4.
        switch (layoutId) {
            case "w2v":
                rows=2;
                columns=1;
                break;
            case "w3v":
                rows=3;
                columns=1;
                break;
            case "w6v":
                rows=3;
                columns=2;
                break;
            case "w12v":
                rows=6;
                columns=2;
                break;
            case"w12v3":
                rows=4;
                columns=3;
                break;
        }
        String packageName = context.getPackageName();
        // The layout is looked up by the layout id, so each id that reaches here must name an
        // existing layout resource.
        layoutRes = context.getResources().getIdentifier(layoutId, "layout", packageName);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutRes);

        GregorianCalendar calendar = new GregorianCalendar();
        // One renderer built from today's date supplies all cells, and bitmaps are requested in
        // cell order m1, m2 and so on.
        CalendarBitmapRenderer graph = new CalendarBitmapRenderer(context, calendar, monthCount);
        for (int i=1; i<=monthCount; i++) {
            int cellViewId = context.getResources().getIdentifier("m" + i, "id", context.getPackageName());
            // Cell width is w / columns (integer division) scaled by proportion. For example, w=800,
            // columns=2 and proportion 0.9 give 360 px.
            remoteViews.setImageViewBitmap(cellViewId, graph.renderBitmap(context, (int)((w/columns) * proportion), h/rows));
            // The extras tell onReceive and the activity it opens which widget, layout and month
            // index, counted from 0, was tapped.
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("lt", layoutId);
            intent.putExtra("nm", monthCount);
            intent.putExtra("m", i-1);
            intent.setAction(onClickAction);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(cellViewId, pendingIntent);
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        // Rescheduled on each redraw, so the next midnight alarm is always pending while widgets
        // are drawn.
        scheduleMidnightUpdate(context);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Clears each removed widget's own preference file so a later widget given the same id
        // starts from defaults.
        for (int i = 0; i < appWidgetIds.length; i++) {
            SharedPreferences prefs = context.getSharedPreferences("w"+appWidgetIds[i], Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

@SuppressLint("HandlerLeak")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(onClickAction)) {
            // a second click within the delay opens the widget settings, a single click the main screen
            clickCount++;
            // A Handler made without a looper binds to the current thread; onReceive runs on the
            // main thread, so the launch happens there.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (clickCount > 1) {
                        launchWidgetSettings(context, intent);
                    }
                    else {
                        launchMainActivity(context, intent);
                    }
                    clickCount=0;
                }
            };

            // Only the first tap starts the timer thread; later taps within clickDelayMs just
            // raise clickCount before the handler reads it.
            if (clickCount == 1) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // wait needs the monitor of the object it is called on, here the
                            // thread itself, and is used only as a timed pause.
                            synchronized (this) {
                                wait(clickDelayMs);
                            }
                            handler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                        }
                    }
                }.start();
            }
        }
        else if (forceUpdateAction.equals(intent.getAction())) {
            // Redraws every widget of this provider through onUpdate.
            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
            int[] ids = widgetMgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            onUpdate(context,widgetMgr,ids);
        }
        // The base class still handles the standard widget actions, such as calling onUpdate for
        // ACTION_APPWIDGET_UPDATE.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId: appWidgetIds) {
            onAppWidgetOptionsChanged(context,appWidgetManager,appWidgetId,appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
    }
}
