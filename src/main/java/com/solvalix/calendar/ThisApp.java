/*
 * Application subclass that keeps the application context in a static field and offers static
 * helpers for storage, network checks, load scheduling, an upgrade prompt, preference lists and
 * widget refresh; most of them read that field, so onCreate must have run first. onCreate also
 * puts a logging step in front of the existing uncaught-exception handler and passes the version
 * to Logger. It fills infoData from a raw resource for AppSession and registers a receiver that
 * refreshes widgets when they are stale. Widget freshness is shared through the "lastUpdateW"
 * preference, which updateWidgets writes and updateWidgetsIfStale reads.
 */
package com.solvalix.calendar;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import com.solvalix.support.Logger;
import com.solvalix.support.PopupMessage;
import com.solvalix.support.ServerSync;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

public class ThisApp extends Application {

    /**
     * Set first thing in onCreate; the static helpers that read it work only after that.
     */
    private static   Context appContext;
    public static    boolean ready;
    /**
     * Filled in onCreate from a raw resource and passed to AppSession by callers such as the
     * themes screen.
     */
    public static byte[] infoData;
    Thread.UncaughtExceptionHandler defaultExceptionHandler;
    public static String versionName;
    public static int versionCode;


	 public static Context getContext() {
         return appContext;

	    }

    /**
     * Returns a directory under the app's external files dir and creates it if missing; a null or
     * empty subdir gives that dir itself. Any exception is swallowed, so the result is null if it
     * happened before res was assigned, for example when appContext is still null.
     */
    public static File getExternalDir(String subdir) {
        File res = null;
        try {
            if (subdir != null && subdir.length() > 0)
                res = new File(appContext.getExternalFilesDir(null), File.separatorChar+subdir);
            else
               res = new File(appContext.getExternalFilesDir(null), "");

            if (!res.exists()) {
                res.mkdirs();
            }
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * True only for an active, connected network. The toast appears only when showError is set and
     * a ConnectivityManager exists but reports no connection.
     */
    public static boolean isNetworkAvailable(boolean showError) {
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if  (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
            if (showError){
                PopupMessage.showShort (appContext, R.string.st_NoConnectionError);
            }
        }
        return false;
    }

    /**
     * A positive resultCode sets the next load to now plus twice checkInterval and leaves
     * db_LastLoad alone. Zero or negative records now as db_LastLoad and sets the next load a full
     * dbLifetime ahead. A job is scheduled only when autostartDBLoad is 1 and the device runs API
     * 23 or later.
     */
    public static void scheduleNextLoad(int resultCode){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean scheduleDBLoad = prefs.getInt("autostartDBLoad", 0) == 1;
        long nextLoadTime = System.currentTimeMillis()+ServerSync.dbLifetime;
        if (resultCode > 0){
            nextLoadTime = System.currentTimeMillis()+(ServerSync.checkInterval*2);
        }
        else{
            prefs.edit().putLong("db_LastLoad",System.currentTimeMillis()).apply();
        }
        prefs.edit().putLong("db_NextLoad",nextLoadTime).apply();
        if (scheduleDBLoad && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DbLoadJobService.scheduleJob(resultCode > 0);
        }
    }

    /**
     * Type 1 shows the alternate title and any other value keeps the first. The buy button starts
     * an ACTION_VIEW web page from the given context.
     */
    static void showProDialog(final Context context, int typeId)
    {
        final AlertDialog.Builder builderEOD = new AlertDialog.Builder(context);
        builderEOD.setTitle(R.string.onlyInPROTitle);
        if (typeId != 1)
            builderEOD.setTitle(R.string.onlyInPROTitle);
        else builderEOD.setTitle(R.string.onlyInPROTitle1);
        builderEOD.setMessage(R.string.onlyInPRO);
        builderEOD.setIcon(R.drawable.shop);
        builderEOD.setPositiveButton(R.string.buyPRO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent launchNewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/ashop5.htm"));
                        context.startActivity(launchNewIntent);
                    }
                }
        );
        builderEOD.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichNb) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builderEOD.create();
        alertDialog.show();

    }

    /**
     * Parses a comma-separated preference string, and a missing key yields an empty list. Empty
     * tokens are skipped, so "1,,2" gives [1, 2]. A non-numeric token, or one with spaces such as
     * " 2", makes Integer.parseInt throw.
     */
    static public ArrayList<Integer> getIntList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String list = prefs.getString(key, "");
        StringTokenizer tokens = new StringTokenizer(list, ",");
        ArrayList<Integer> res = new ArrayList<>();
        while (tokens.hasMoreTokens()) {
            res.add(Integer.parseInt(tokens.nextToken()));
        }
        return  res;
    }

    /**
     * Broadcasts APPWIDGET_UPDATE to WidgetProvider with all its current widget ids, then stamps
     * lastUpdateW for updateWidgetsIfStale.
     */
    static public void updateWidgets(){
        Intent updateIntent = new Intent(appContext, WidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(appContext).getAppWidgetIds(new ComponentName(appContext, WidgetProvider.class)));
        appContext.sendBroadcast(updateIntent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putLong("lastUpdateW", System.currentTimeMillis()).apply();
    }

    static public void updateWidgetsIfStale(){
        long currTime = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        long  lastUpdTime=prefs.getLong("lastUpdateW", 0);
        Calendar dt = Calendar.getInstance();
        dt.setTimeInMillis(currTime);
        Calendar dlu = Calendar.getInstance();
        dlu.setTimeInMillis(lastUpdTime);
        // Refreshes when more than 300,000 ms (five minutes) have passed or the day of month
        // differs. Example: last update at 23:58 and now 00:01 is only three minutes, but the day
        // changed, so it refreshes. With no stamp, lastUpdTime is 0 and the gap is always large.
        if ((currTime-lastUpdTime) > 300000 || (dt.get(Calendar.DAY_OF_MONTH) != dlu.get(Calendar.DAY_OF_MONTH)))
            ThisApp.updateWidgets();
    }

    private BroadcastReceiver timeChangeReceiver = null;
    /**
     * A second call returns early, so only one receiver is ever registered on appContext.
     */
    public void registerTimeReceiver() {
        if (timeChangeReceiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (action == null) return;
                if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED) ||
                        action.equals(Intent.ACTION_USER_PRESENT))
                    ThisApp.updateWidgetsIfStale();
            }
        };
        appContext.registerReceiver(timeChangeReceiver, intentFilter);
    }


    @Override
	 public void onCreate() {
        super.onCreate();
        // Set before anything else because getExternalDir, called two lines later, depends on it.
        ThisApp.appContext = getApplicationContext();
        ThisApp.ready=false;
        Logger.debug = false;
        Logger.logDir = getExternalDir ("");
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logs the throwable, then passes it on to the handler that was installed before, so the
        // usual crash handling still follows.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.logThrowable(e);
                    if (defaultExceptionHandler != null)
                        defaultExceptionHandler.uncaughtException(t,e);
            }
        });
        // Version details feed Logger's tags; if the lookup fails, the fields keep their defaults.
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            Logger.userTag=versionName;
            Logger.version=versionCode;
        } catch (Exception ignored) {
        }
        try{

            // Fills infoData from the raw resource. It skips a fixed number of leading bytes, then
            // keeps, in order, only bytes inside a fixed value range until the array is full. If
            // the skip falls short, the index starts at the end, so the loop stores nothing.
            InputStream is = getResources().openRawResource(R.drawable.infod);
            infoData = new byte[7+42];
            int irdn = 0;
            if (is.skip(103)!=103) irdn=7+42;
            int b;
                while ((b= is.read())!=-1){
                if (irdn<7+42){
                    if (b>7+42 && b<= (7+42+54)){
                        infoData[irdn++] =(byte)b;
                    }
                }
                else break;
            }
        }
        catch (Exception ignored){}
        // Registered last, after the context and infoData are set up.
        registerTimeReceiver();
    }

}
