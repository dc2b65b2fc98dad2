/*
 * Downloads an APK in the background for a NewVersionActivity that attaches and detaches itself,
 * so each callback checks the activity for null before touching it. onPreExecute resets the
 * progress views and copies the beta choice from the radio button on the UI thread. doInBackground
 * picks the URL from that flag, streams the response into activity.apkFile and publishes running
 * byte counts, which onProgressUpdate turns into a percentage and megabytes. onPostExecute judges
 * success only by bytesDownloaded, which the worker zeroes on any exception, then calls
 * finishDownload. Cancellation calls finishDownload with 0.
 */
package com.solvalix.calendar;

import android.os.AsyncTask;
import android.os.Build;

import com.solvalix.support.Logger;
import com.solvalix.support.PopupMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Обработчик фоновой загрузки apk-файла
 */
class ApkDownloadTask extends AsyncTask<Void,Integer,Integer>{
    /**
     * Shared by UI-thread callbacks and the worker thread; detach can clear it at any point, which
     * is why every use re-checks it for null.
     */
    private NewVersionActivity activity; // Текущий UI-объект
    /**
     * Written in onPreExecute on the UI thread, so the worker reads this flag instead of the radio
     * button.
     */
    boolean beta; // Какую версию загружает пользователь
    /**
     * Running total written by the worker and read in onPostExecute; it is reset to 0 before
     * writing and after any exception.
     */
    int bytesDownloaded = 0; // Количество байтов, загруженных с сервера

    public void attach(NewVersionActivity activity) {
        this.activity = activity;
    }

    public void detach() {
        activity = null;
    }

    // Загрузка файла из фоновой нити
    @Override
    protected Integer doInBackground(Void... voids) {
        HttpURLConnection connection = null;

        try {
            // Default link; it is replaced only when the activity and its beta radio both exist
            // and beta is true.
            URL url = new URL("https://apps.example/getfile.php?fid=131");

            // Если включен бета-режим, то используем другую ссылку
            if (activity != null && activity.betaRadio != null)
                if (beta)
                    url = new URL("https://apps.example/getfile.php?fid=132");

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setDoOutput(true);

            // Пытаемся получить путь для сохранения загруженного файла
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (activity != null)
                    activity.apkFile = new File(activity.getFilesDir(), "calendar.apk");
            } else {
                if (activity != null)
                    activity.apkFile = new File(activity.getExternalFilesDir(null), "calendar.apk");
            }

            // Removes a file left from an earlier attempt before the new one is written.
            if (activity != null && activity.apkFile.exists()) {
                activity.apkFile.delete();
            }

            bytesDownloaded = 0;

            if (activity != null) {
                try (FileOutputStream fos = new FileOutputStream(activity.apkFile);
                     InputStream is = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // Sent with every update as the denominator for the percentage in
                    // onProgressUpdate.
                    int contentLength = connection.getContentLength();
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        bytesDownloaded += bytesRead;
                        // publishProgress hands both values to onProgressUpdate on the UI thread.
                        publishProgress(bytesDownloaded, contentLength);
                    }
                }
                connection.disconnect();
            }

        } catch (Exception e) {
            Logger.logException(e);
            // a download that broke off is no download, however much of it arrived
            bytesDownloaded = 0;
            // doInBackground runs off the UI thread, so the error popup is posted with
            // runOnUiThread.
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PopupMessage.showShortTitled(activity,
                                R.string.st_Error,
                                R.string.newver_Err);
                    }
                });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The result is always 0 and only reaches finishDownload; success is signalled through
        // bytesDownloaded.
        return 0;
    }

    // Действия после окончания загрузки
    @Override
    protected void onPostExecute(Integer param) {
        // Загрузка считается успешной, если получено больше 1000000 байтов
        if (activity != null) {
            // A complete response of, say, 800000 bytes still takes the error branch.
            if (bytesDownloaded > 1000000)
                activity.onDownloadSucceeded();
            else {
                // The message depends on whether the radio is checked now, not on the beta value
                // captured at start: checked shows newver_ErrNoBeta, otherwise newver_Err.
                if (activity.betaRadio != null) {
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PopupMessage.showShortTitled(activity,
                                        R.string.st_Error,
                                        activity.betaRadio.isChecked() ? R.string.newver_ErrNoBeta : R.string.newver_Err);
                            }
                        });
                } else {
                    if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PopupMessage.showShortTitled(activity,
                                        R.string.st_Error,
                                        R.string.newver_Err);
                            }
                        });
                }
            }
        }
        // Runs after both the success and the error branch.
        if (activity != null)
            activity.finishDownload(param);
    }

    // Обновление индикатора загрузки
    @Override
    protected void onProgressUpdate(Integer ...v) {
        if (activity != null) {
            if (activity.progressBar != null)
                activity.progressBar.setProgress((int) (((float) v[0] / (float) v[1]) * 100f));
            // Megabytes with one decimal: 524288 / 1048576 gives "0.5".
            if (activity.progressText != null)
                activity.progressText.setText(activity.getString(R.string.newver_DownloadingProgress) + " " +
                        String.format("%.1f", ((float) v[0]) / (1024.0f * 1024.0f)) + activity.getString(R.string.st_mb));
        }
    }

    // Функция, сработавшая при прерывании загрузки
    @Override
    protected void onCancelled() {
        // A cancelled download is finished with result 0, the same value doInBackground returns.
        if (activity != null)
            activity.finishDownload(0);
    }

    // Функция, запускаемая перед началом загрузки
    @Override
    protected void onPreExecute() {
        if (activity != null) {
            if (activity.progressBar != null)
                activity.progressBar.setProgress(0);
            if (activity.progressText != null)
                activity.progressText.setText(R.string.st_Loading);
            // Captured here on the UI thread before the worker starts.
            if (activity.betaRadio != null)
                beta = activity.betaRadio.isChecked();
        }
    }
}
