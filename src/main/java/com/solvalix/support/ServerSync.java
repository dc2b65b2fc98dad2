package com.solvalix.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One exchange with the server: posts the app's state to Logger.baseUrl + "sync", stores a
 * returned licence record in "rc" and hands a returned message to the listener. The body is the
 * parameters joined with "&&", then the caller's prefix as given; flag 4 adds the settings backup
 * s.aradar as bk (Base64). The answer is lines "msg=..." and "rc=...".
 */
public class ServerSync {
    /** Default interval between two loads, 24 hours. */
    public static long dbLifetime = 24 * 60 * 60 * 1000L;
    /** Half the delay before a failed load is tried again, 1 hour. */
    public static long checkInterval = 60 * 60 * 1000L;
    /** Delay of a load that could not start, 10 minutes. */
    public static long retryDelay = 10 * 60 * 1000L;
    public static boolean running = false;
    public boolean cancelled = false;

    Context context;
    LoadListener listener;
    int flag;
    String prefix;

    public ServerSync(Context context, LoadListener listener, int flag, String prefix) {
        this.context = context;
        this.listener = listener;
        this.flag = flag;
        this.prefix = prefix;
    }

    /**
     * Returns 0 when the server answered, 1 when it did not, 2 when cancelled. The listener gets
     * onResult(6, result) on the main thread unless the sync was cancelled.
     */
    public int syncWithServer() {
        int result = 1;
        running = true;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String body = "fl=" + flag + "&&pk=" + context.getPackageName() + "&&v=" + Logger.version
                    + "&&promo=" + prefs.getString("promo", "") + "&&ga=" + prefs.getString("ga", "")
                    + "&&eml=" + prefs.getString("eml", "") + (prefix != null ? prefix : "");
            if (flag == 4)
                body += "&&bk=" + readBackup();

            HttpURLConnection connection = (HttpURLConnection) new URL(Logger.baseUrl + "sync").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    if (line.startsWith("rc="))
                        prefs.edit().putString("rc", line.substring(3)).apply();
                    else if (line.startsWith("msg=") && listener != null)
                        listener.showStatus(line.substring(4));
                }
                reader.close();
                result = 0;
            }
            connection.disconnect();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            running = false;
        }
        if (cancelled)
            return 2;
        final int res = result;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(6, res);
                }
            });
        return result;
    }

    /**
     * The settings backup in Base64, empty when it cannot be read: the message goes without it.
     */
    private String readBackup() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream is = context.openFileInput("s.aradar");
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            is.close();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
