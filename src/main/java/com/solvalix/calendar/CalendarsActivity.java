/*
 * Lets the user put each system calendar into one of two coloured sets and saves that choice.
 * onCreate reads the calendar content provider, and falls back to an older authority when the
 * first query yields nothing. It adds one inflated row per calendar to calendarsContainer, tagging
 * the row's set buttons with the calendar id and pre-checking them from the stored "set1" and
 * "set2" lists. Every radio click and every onStop rebuild both lists from the checked buttons and
 * write them to preferences. Clicking swatch w1 or w2 opens a colour picker dialog. When
 * selectedCount is 0, clicks call ThisApp.showProDialog instead and the stored lists stay
 * untouched.
 */
package com.solvalix.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solvalix.support.AppSession;
import com.solvalix.support.Logger;

import java.util.ArrayList;

public class CalendarsActivity extends Activity {

    /**
     * Default shared preferences, holding "set1", "set2", "set1color" and "set2color"; every use
     * checks it for null.
     */
    SharedPreferences prefs;
    LinearLayout calendarsContainer;
    /**
     * Red and green stay in force when the access level is 0, since onCreate then skips reading
     * the stored colours; the swatches are painted with these values either way.
     */
    public int set1Color = Color.RED;
    public int set2Color = Color.GREEN;
    /**
     * Comma-terminated id lists rebuilt by saveSelection; with calendars 3 and 7 checked in set 1,
     * set1Ids becomes "3,7,".
     */
    String set1Ids = "", set2Ids = "";
    // taken from the session's access level; 0 keeps the sets locked
    int selectedCount = 0;

    // appends the tags of the checked set buttons to the id lists
    private void collectChecked(ViewGroup grp) {
        // Recurses into nested groups because each calendar row is an inflated layout, so its
        // radio buttons sit below calendarsContainer rather than directly in it. Buttons with any
        // other id, such as rb0, add nothing.
        int cnt = grp.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = grp.getChildAt(i);
            if (v instanceof ViewGroup) {
                collectChecked((ViewGroup) v);
                continue;
            }
            if (!(v instanceof RadioButton)) continue;
            if (v.getId() == R.id.rb1) {
                RadioButton rb = (RadioButton) v;
                if (rb.isChecked()) set1Ids += v.getTag() + ",";
            }
            if (v.getId() == R.id.rb2) {
                RadioButton rb = (RadioButton) v;
                if (rb.isChecked()) set2Ids += v.getTag() + ",";
            }
        }

    }

    /**
     * Both strings are cleared first because collectChecked only appends; without the reset a
     * second save would repeat every id.
     */
    private void saveSelection() {
        if (selectedCount <= 0) return;
        set1Ids = set2Ids = "";
        collectChecked(calendarsContainer);
        if (prefs != null) {
            prefs.edit().putString("set1", set1Ids).putString("set2", set2Ids).apply();
        }
    }

    /**
     * Seeds a ColorPickerView with the clicked swatch's current colour and preference key. OK
     * calls saveColor and swallows any exception, and Cancel just closes the dialog.
     */
    View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (selectedCount > 0) {
                final ColorPickerView picker = new ColorPickerView(CalendarsActivity.this, prefs);
                int msgID = 0;
                switch (v.getId()) {
                    case R.id.w1: {
                        msgID = R.string.stGCSet1Title;
                        picker.setColor(set1Color);
                        picker.prefKey = "set1color";
                        picker.colorView = v;
                    }
                    break;

                    case R.id.w2: {
                        msgID = R.string.stGCSet2Title;
                        picker.setColor(set2Color);
                        picker.prefKey = "set2color";
                        picker.colorView = v;
                    }
                    break;

                    default:
                        break;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(CalendarsActivity.this);
                // For any view other than w1 or w2, msgID stays 0 and the dialog is shown without
                // a title.
                if (msgID != 0) b.setTitle(msgID);
                b.setView(picker);
                b.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            picker.saveColor();
                        } catch (Exception ign) {
                        }
                    }
                });
                b.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                    }
                });
                b.show();
            } else ThisApp.showProDialog(CalendarsActivity.this, 1);
        }
    };

    /**
     * Saving on each click keeps the stored lists current while the screen is open, not only at
     * onStop.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedCount > 0) saveSelection();
            else
                ThisApp.showProDialog(CalendarsActivity.this, 1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated layout uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material);
        }

        setContentView(R.layout.activity_calendars);
        setTitle(getString(R.string.calendarstitle));
        // Any failure here, such as getActionBar returning null, is swallowed and the screen works
        // without the icon and up button.
        try {
            getActionBar().setIcon(R.drawable.options);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Empty by default, so with access level 0 no set button is pre-checked; the null checks
        // in the row loop cover getIntList returning null.
        ArrayList<Integer> set1Arr = new ArrayList<Integer>(), set2Arr = new ArrayList<Integer>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSession appSession = new AppSession(this, ThisApp.infoData);
        appSession.loadRecords();
        // accessLevel is read only after loadRecords. The default strings match Color.RED and
        // Color.GREEN, and a stored string that parseColor cannot read throws here, outside any
        // try.
        if (prefs != null && appSession.accessLevel > 0) {
            selectedCount = appSession.accessLevel;
            set1Color = Color.parseColor(prefs.getString("set1color", "#FF0000"));
            set2Color = Color.parseColor(prefs.getString("set2color", "#00FF00"));
            set1Arr = ThisApp.getIntList("set1");
            set2Arr = ThisApp.getIntList("set2");
        }

        View wv = findViewById(R.id.w1);
        wv.setBackgroundColor(set1Color);
        wv = findViewById(R.id.w2);
        wv.setBackgroundColor(set2Color);

        findViewById(R.id.w1).setOnClickListener(colorClickListener);
        findViewById(R.id.w2).setOnClickListener(colorClickListener);

        calendarsContainer = (LinearLayout) findViewById(R.id.lCalendars);
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        try {
            // Any exception leaves cursor null, which triggers the fallback query below.
            cursor = cr.query(Uri.parse("content://com.android.calendar/calendars"), new String[]{"_id", "calendar_displayName", "visible"}, null, null, null);
        } catch (Exception ignore) {
        }
        if (cursor == null) // или пытаемся старые настройки
            try {
                // Tried only when the first query failed or returned null; if both fail, the
                // screen shows just the two swatches.
                cursor = cr.query(Uri.parse("content://calendar/calendars"), new String[]{"_id", "calendar_displayName", "visible"}, null, null, null);
            } catch (Exception ignore) {
            }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String dname = cursor.getString(1);
                // "0" in the visible column means hidden
                cursor.getString(2).equals("0");

                // The calendar id goes into the tags of the name view, rb1 and rb2; collectChecked
                // later reads it back from the set buttons.
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.onesyscalendar, null);
                TextView twCalName = (TextView) layout.findViewById(R.id.twSysCalName);
                if (twCalName != null) {
                    twCalName.setTag(id);
                    if (dname != null) twCalName.setText(dname);
                }
                RadioButton rb0 = (RadioButton) layout.findViewById(R.id.rb0);
                if (rb0 != null) {
                    // rb0 is checked on every row first, and rb1 or rb2 is then checked when the
                    // id appears in the matching stored list.
                    rb0.setChecked(true);
                    rb0.setOnClickListener(radioClickListener);
                }
                RadioButton rb1 = (RadioButton) layout.findViewById(R.id.rb1);
                if (rb1 != null) {
                    rb1.setTag(id);
                    if (set1Arr != null && set1Arr.contains(id)) rb1.setChecked(true);
                    rb1.setOnClickListener(radioClickListener);
                }
                RadioButton rb2 = (RadioButton) layout.findViewById(R.id.rb2);
                if (rb2 != null) {
                    rb2.setTag(id);
                    if (set2Arr != null && set2Arr.contains(id)) rb2.setChecked(true);
                    rb2.setOnClickListener(radioClickListener);
                }
                calendarsContainer.addView(layout);
            }
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        // Forces every menu item into the action bar.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem mi = menu.getItem(i);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // Opens a help page whose address is built from the three Logger parts around "15".
            case R.id.item1: {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Logger.baseUrl + Logger.pagePrefix + "15" + Logger.pageSuffix));
                startActivity(i);
            }
            return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        // The selection is saved before widgets are updated, so they read the new lists; with
        // access level 0 the save returns at once but the update still runs.
        saveSelection();
        ThisApp.updateWidgets();
        super.onStop();
    }
}
