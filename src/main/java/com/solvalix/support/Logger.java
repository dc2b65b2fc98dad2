/*
 * Appends diagnostic text to a log file, starting each entry with a header. The header holds the
 * local date and time, the version when it is above 0, userTag in parentheses whenever it is
 * non-null (even when empty), and the Android release, SDK level, build incremental and
 * manufacturer plus model with spaces turned into underscores. When debug is true the text also
 * goes to logcat and stack traces go to standard error. Exceptions while writing are caught and
 * printed, not passed to the caller.
 */
package com.solvalix.support;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

/**
 * Static settings filled in by the app. logDir is the directory that holds logFileName.
 */
public class Logger {
    public static boolean debug = false;
    public static File logDir;
    public static String logFileName="app.log";
    public static String logTag="ARADAR";
    public static String userTag="";
    public static String sessionTag="";
    public static int version=0;
    public static String baseUrl = "https://vendor.example/";
    public static String pagePrefix="a";
    public static String pageSuffix=".htm";

    /**
     * Only the message is written, not the stack trace; a null message is replaced by a fixed
     * placeholder string.
     */
    public static void logException(Exception ex){
        if(ex==null) return;
        writeLog((ex.getMessage()!=null?ex.getMessage():"null error string"));
        if(debug==true){
            ex.printStackTrace();
        }
    }

    public static void writeLog(String text){
        if(debug==true){
            Log.e(logTag, text);
        }
        FileWriter fw = null;
        try {
            Calendar calendar = Calendar.getInstance();
            // %tF %tT renders the calendar as an ISO date plus 24-hour time, which starts the
            // header.
            String prefix = String.format("%tF %tT", calendar, calendar);
            File file=new File(logDir,logFileName);
            // Size cap: once the file passes 1 MiB (1048576 bytes) it is deleted, and the new
            // entry starts a fresh file.
            if(file.exists() && file.length()>1048576){
                file.delete();
            }
            fw = new FileWriter(file,true);
            if(version>0){
                prefix+=" v="+version;
            }
            if(userTag!=null){
                prefix+="("+userTag+")";
            }
            prefix+="av="+Build.VERSION.RELEASE+"&&";
            prefix+="sdk="+Build.VERSION.SDK_INT+"&&";
            prefix+="fw="+Build.VERSION.INCREMENTAL+"&&";

            String deviceModel = Build.MANUFACTURER+" "+Build.MODEL;
            if (deviceModel != null) {
                if(deviceModel.length()>1){
                    prefix +="devmodel="+deviceModel.trim().replace(" ", "_");
                    prefix +="&&";
                }

            }
            // Each entry is the header line, a fixed heading line, then the text.
            text = prefix + "\n" +"Unhandled exception "+"\n"+text + "\n";

            fw.write(text);
            fw.flush();
            fw.close();
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            try {
                if (fw != null) fw.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Unlike logException, this writes the full stack trace text.
     */
    public static void logThrowable(Throwable ex){
        if(ex==null) return;
        writeLog(Log.getStackTraceString(ex));
        if(debug==true){
            ex.printStackTrace();
        }
    }


}
