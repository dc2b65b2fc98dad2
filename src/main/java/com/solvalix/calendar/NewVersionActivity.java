package com.solvalix.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Downloads the release or the beta APK through ApkDownloadTask and hands it to the installer.
 */
public class NewVersionActivity extends Activity {
    RadioButton betaRadio;
    File apkFile;
    ProgressBar progressBar;
    TextView progressText;
    Button downloadButton;
    ApkDownloadTask downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setTheme(android.R.style.Theme_Material);
        setContentView(R.layout.activity_new_version);
        setTitle(R.string.newver_Title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        betaRadio = (RadioButton) findViewById(R.id.rbBeta);
        progressBar = (ProgressBar) findViewById(R.id.pbDownload);
        progressText = (TextView) findViewById(R.id.twProgress);
        downloadButton = (Button) findViewById(R.id.btnDownload);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One download at a time; finishDownload lets the next one start.
                if (downloadTask == null) {
                    downloadTask = new ApkDownloadTask();
                    downloadTask.attach(NewVersionActivity.this);
                    downloadButton.setEnabled(false);
                    downloadTask.execute();
                }
            }
        });
    }

    /**
     * Opens the installer for the downloaded file; from API 24 it is shared through the
     * FileProvider.
     */
    void onDownloadSucceeded() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
            uri = Uri.fromFile(apkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void finishDownload(int result) {
        if (downloadTask != null)
            downloadTask.detach();
        downloadTask = null;
        downloadButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        if (downloadTask != null) {
            downloadTask.detach();
            downloadTask.cancel(true);
        }
        super.onDestroy();
    }
}
