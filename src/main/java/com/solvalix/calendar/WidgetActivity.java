/*
 * Settings screen for one home-screen widget, opened by WidgetProvider on a double tap and
 * returning the result an app-widget configuration activity reports. It takes the widget id and
 * layout id from the intent extras, then lets values in that widget's own preference file "w"+id
 * override them. A spinner change stores the layout and redraws this widget at once. The seek bar
 * sets a width proportion and stores it when the drag ends. OK redraws every widget and returns
 * RESULT_OK with the id; leaving any other way keeps RESULT_CANCELED.
 */
package com.solvalix.calendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class WidgetActivity extends Activity {
    /**
     * Without an id in the extras this stays INVALID_APPWIDGET_ID, which is 0, so the preference
     * file read is "w0".
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    String layoutId = "w1";
    float proportion = 1.0f;

    /**
     * Sends ACTION_APPWIDGET_UPDATE for this widget only; WidgetProvider's onUpdate then redraws
     * it from the saved preferences.
     */
    public void notifyWidget(Context context) {
        Intent intent = new Intent(this,
                WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = { widgetId };
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
    /**
     * Same broadcast, but carrying the ids of every widget of this provider.
     */
    public void notifyAllWidgets(Context context) {
        Intent intent = new Intent(this,
                WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_widget_settings);

        // This should default to RESULT_CANCELED
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // "lt" is the layout extra that WidgetProvider puts on each cell's click intent; it is
            // "" when absent.
            layoutId = extras.getString("lt","");
        }
        final SharedPreferences prefs = getSharedPreferences("w"+widgetId, MODE_PRIVATE);
        if (prefs != null) {
            // A stored layout wins over the one in the extras.
            layoutId = prefs.getString("wLayoutId",layoutId);
            proportion = prefs.getFloat("wProportion",1.0f);
        }

        final TextView label = (TextView)findViewById(R.id.twLabel1);
        Spinner spLayout = (Spinner)findViewById(R.id.spLayout);
        List<String> list = Arrays.asList(WidgetProvider.layoutIds);
        // The spinner position is treated as an index into WidgetProvider.layoutIds here and in
        // the listener below, so the spinner entries must follow that order.
        spLayout.setSelection(list.indexOf(layoutId));

        spLayout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int idx, long l) {
                // The bounds check keeps a position beyond layoutIds from being used.
                if ((prefs != null) && (idx < WidgetProvider.layoutIds.length)) {
                    layoutId = WidgetProvider.layoutIds[idx];
                    prefs.edit().putString("wLayoutId", layoutId).apply();
                    notifyWidget(WidgetActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar);
        // Progress is the proportion in hundredths minus 65: a proportion of 1.0 gives 35, and
        // 0.65 gives 0.
        seekBar.setProgress(((int) (100 * proportion) - 65));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // For example, progress 25 gives (25 + 65) / 100 = 0.90.
                proportion = (((float)i + 65.0f)/100.0f);
                label.setText(getString(R.string.proportions)+" "+String.format("%.2f", proportion));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The proportion is saved and the widget redrawn only when the drag ends, once per
                // drag rather than on each change.
                if (prefs != null) {
                    prefs.edit().putFloat("wProportion", proportion).apply();
                    notifyWidget(WidgetActivity.this);
                }

            }
        });

        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAllWidgets(WidgetActivity.this);

                // The configuration result must carry the widget id with RESULT_OK for the widget
                // to be kept.
                Intent resultValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }

}
