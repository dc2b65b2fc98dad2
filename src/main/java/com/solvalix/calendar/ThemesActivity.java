/*
 * Lets the user choose colours and a few display options for calendar elements (day types, week
 * captions, today, month title and background) and shows each choice live on sample TextViews.
 * onCreate gets an access level from AppSession and loads the saved colours from the default
 * SharedPreferences only when that level is positive. It then paints the previews and wires every
 * colour button to one shared listener. That listener builds a ColorPickerView for the clicked
 * button, tells it which preference key and preview view it owns, and shows it in a dialog;
 * without access it shows the upgrade dialog instead. onStop asks ThisApp to refresh the widgets
 * so saved changes reach them.
 */
package com.solvalix.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import com.solvalix.support.AppSession;
import com.solvalix.support.Dialogs;
import com.solvalix.support.Logger;

public class ThemesActivity extends Activity {

    /**
     * Starting preview colours. These initial values stay in use only when accessLevel is 0,
     * because with access onCreate replaces each one with the stored string or its own fallback.
     * Some fallbacks differ from the values here: Saturday falls back to "#00FF00", not blue, and
     * the week caption falls back to "#555555", not "#804040".
     */
    public int monthBGColor = Color.argb(0,0,0,0);
    public int monthCaptionColor=Color.WHITE;
    public int monthCaptionBGColor=Color.parseColor("#777777");
    public int dayFontColor=Color.WHITE;
    public int satDayFontColor=Color.BLUE;
    public int sunDayFontColor=Color.RED;
    public int dayWeekCaptColor=Color.parseColor("#804040");
    public int weekNumFontColor=Color.parseColor("#804040");
    public int todayColor=Color.YELLOW;
    public int todayBGColor=Color.parseColor("#575757");
    public int boxedColor=Color.WHITE;
    public int boxedBGColor=Color.parseColor("#555555");
    public int vacationColor=Color.YELLOW;
    public int shortDayColor = Color.MAGENTA;
    public int holyDayColor = Color.RED;
    /**
     * Semi-transparent magenta (alpha 95 of 255), used as the stroke colour of the square
     * preview's outline.
     */
    public int squareColor = Color.argb(95,255,0,255);

    /**
     * One preview view per colour group; the click listener hands one of them to the picker so the
     * new colour can be shown on it.
     */
    TextView workDaysView, satDaysView, sunDaysView, holyDaysView, vacationDaysView, shortDaysView, squareView, boxedView;
    TextView weekDaysView, weekNumsView, todayView, monthTitleView, monthBGView;
    CheckBox weekDaysCheck, weekNumsCheck;
    boolean showWeekNum=false;
    boolean showDaysName=false;
    SharedPreferences prefs;
    /**
     * Positive only when the stored session has not lapsed by more than ten days (see onCreate).
     * Every colour button and both checkboxes test it before acting.
     */
    int accessLevel=0;
    /**
     * Month caption height as a percent, edited through a number dialog with bounds 70 and 150. It
     * stays 128 when there is no access or no stored value.
     */
    int monthCaptionHeightPercent = 128;
    /**
     * Shared by all sixteen colour buttons. The clicked view's id picks the dialog title, the
     * starting colour, the preference key and which preview the picker updates.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (accessLevel > 0) {
                // A new picker is built for each click, so nothing from a previous dialog carries
                // over.
                final ColorPickerView cpv = new ColorPickerView(ThemesActivity.this, prefs);
                int headerStringResId = 0;
                // Text colours go to colorTextView, background colours to colorView, and the
                // square's colour to borderView. The boxed, today and month title previews each
                // appear in two cases, once for text and once for background.
                switch (v.getId()) {
                    case R.id.btnWorkDays:
                        headerStringResId = R.string.st_workdaycheck;
                        cpv.setColor(dayFontColor);
                        cpv.prefKey="dayfontcolor";
                        cpv.colorTextView=workDaysView;
                        break;
                    case R.id.btnSatDays:
                        headerStringResId = R.string.st_satdaycheck;
                        cpv.setColor(satDayFontColor);
                        cpv.prefKey="satdayfontcolor";
                        cpv.colorTextView=satDaysView;
                        break;
                    case R.id.btnSunDays:
                        headerStringResId = R.string.st_sundaycheck;
                        cpv.setColor(sunDayFontColor);
                        cpv.prefKey="sundayfontcolor";
                        cpv.colorTextView=sunDaysView;
                        break;
                    case R.id.btnShortDays:
                        headerStringResId = R.string.st_shortdaycheck;
                        cpv.setColor(shortDayColor);
                        cpv.prefKey="shortdayfontcolor";
                        cpv.colorTextView=shortDaysView;
                        break;
                    case R.id.btnHolyDays:
                        headerStringResId = R.string.st_holidaycheck;
                        cpv.setColor(holyDayColor);
                        cpv.prefKey="holydayfontcolor";
                        cpv.colorTextView=holyDaysView;
                        break;
                    case R.id.btnVacDays:
                        headerStringResId = R.string.st_vacationdaycheck;
                        cpv.setColor(vacationColor);
                        cpv.prefKey="vacationfontcolor";
                        cpv.colorTextView=vacationDaysView;
                        break;
                    // The square is previewed as an outline, so its colour is given as a border
                    // rather than as text.
                    case R.id.btnSquare:
                        headerStringResId = R.string.stsquarecolorTitle;
                        cpv.setColor(squareColor);
                        cpv.prefKey="squarecolor";
                        cpv.borderView = squareView;
                        break;
                    case R.id.btnBoxed:
                        headerStringResId = R.string.stboxedcolorTitle;
                        cpv.setColor(boxedColor);
                        cpv.prefKey="boxedcolor";
                        cpv.colorTextView=boxedView;
                        break;
                    case R.id.btnBoxedBG:
                        headerStringResId = R.string.stboxedBGcolorTitle;
                        cpv.setColor(boxedBGColor);
                        cpv.prefKey="boxedBGcolor";
                        cpv.colorView=boxedView;
                        break;
                    case R.id.btnWeekDays:
                        headerStringResId = R.string.stdayweekcaptfontcolorTitle;
                        cpv.setColor(dayWeekCaptColor);
                        cpv.prefKey="dayweekcaptfontcolor";
                        cpv.colorTextView=weekDaysView;
                        break;
                    case R.id.btnWeekNums:
                        headerStringResId = R.string.stweeknumcolorTitle;
                        cpv.setColor(weekNumFontColor);
                        cpv.prefKey="weeknumfontcolor";
                        cpv.colorTextView=weekNumsView;
                        break;
                    case R.id.btnToday:
                        headerStringResId = R.string.stcurrdaycolorTitle;
                        cpv.setColor(todayColor);
                        cpv.prefKey="currentdaycolor";
                        cpv.colorTextView=todayView;
                        break;
                    case R.id.btnTodayBG:
                        headerStringResId = R.string.st_currentdayBGcolor;
                        cpv.setColor(todayBGColor);
                        cpv.prefKey="currentdayBGcolor";
                        cpv.colorView=todayView;
                        break;
                    case R.id.btnMonthTitle:
                        headerStringResId = R.string.stmonthcaptioncolorTitle;
                        cpv.setColor(monthCaptionColor);
                        cpv.prefKey="monthcaptioncolor";
                        cpv.colorTextView=monthTitleView;
                        break;
                    case R.id.btnMonthTitleBG:
                        headerStringResId = R.string.st_monthcaptionBGcolor;
                        cpv.setColor(monthCaptionBGColor);
                        cpv.prefKey="monthcaptionBGcolor";
                        cpv.colorView=monthTitleView;
                        break;
                    case R.id.btnMonthBG:
                        headerStringResId = R.string.st_monthBGcolor;
                        cpv.setColor(monthBGColor);
                        cpv.prefKey="month_BGcolor";
                        cpv.colorView=monthBGView;
                        break;
                }
                // A colour saved since the screen opened is where the picker starts again.
                if (cpv.prefKey != null && prefs.contains(cpv.prefKey))
                    cpv.setColor(Color.parseColor(prefs.getString(cpv.prefKey, "")));

                AlertDialog.Builder builder = new AlertDialog.Builder(ThemesActivity.this);
                // An id with no matching case leaves the resource id at 0, so the dialog is shown
                // without a title.
                if (headerStringResId != 0)
                    builder.setTitle(headerStringResId);
                builder.setView(cpv);
                builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichPb) {
                        try {
                            // Any exception from saveColor is swallowed, so pressing OK still just
                            // closes the dialog.
                            cpv.saveColor();
                        }
                        catch (Exception e){}
                    }
                });
                // Cancel skips saveColor entirely.
                builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichNb) { }
                }
                );
                builder.show();
            } else {
                // Type 1 selects the alternate title of the upgrade dialog.
                ThisApp.showProDialog(ThemesActivity.this, 1);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Material theme is set before setContentView so the layout inflates with it; older
        // releases keep the default theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material);
        }
        setContentView(R.layout.activity_themes);

        setTitle (getString(R.string.themestitle));

        // getActionBar() can return null under some themes; any failure here just leaves the bar
        // without icon or Up arrow.
        try {
            getActionBar().setIcon(R.drawable.options);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {}

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Ten days in milliseconds is 10 × 24 × 3600 × 1000 = 864,000,000. currtime becomes now
        // minus ten days, and msagain becomes now minus twenty days.
        final long tenDaysMills = 864000000L;
        long currtime = System.currentTimeMillis()-tenDaysMills;
        long msagain = currtime - tenDaysMills;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The session is built with ThisApp.infoData, so it relies on ThisApp.onCreate having
        // filled that array first.
        final AppSession appSession = new AppSession(this, ThisApp.infoData);
        appSession.loadRecords();
        long exprtime = appSession.expiryTime;

        // Access lasts until ten days past expiryTime, and past twenty days the "rc" key is also
        // removed. Example, expiry 15 days ago: expiry − (now − 10d) is −5 days, so there is no
        // access; expiry − (now − 20d) is +5 days, so "rc" stays. At 25 days ago both tests are
        // negative and "rc" is removed. At 5 days ago the first test is positive and accessLevel
        // comes from the session.
        if (exprtime-currtime < 0){
            if (exprtime-msagain < 0)
                prefs.edit().remove ("rc").apply();
        }
        else accessLevel = appSession.accessLevel;


        // Colours are stored as strings and parsed with Color.parseColor, which takes #RRGGBB or
        // #AARRGGBB. The month_BGcolor fallback uses the eight-digit form with zero alpha, so the
        // month background is fully transparent until the user sets one.
        if (prefs != null && accessLevel > 0) {
            monthBGColor = Color.parseColor(prefs.getString("month_BGcolor", "#00000000"));
            monthCaptionColor = Color.parseColor(prefs.getString("monthcaptioncolor", "#FFFFFF"));
            monthCaptionBGColor = Color.parseColor(prefs.getString("monthcaptionBGcolor", "#777777"));
            dayFontColor = Color.parseColor(prefs.getString("dayfontcolor", "#FFFFFF"));
            satDayFontColor = Color.parseColor(prefs.getString("satdayfontcolor", "#00FF00"));
            sunDayFontColor = Color.parseColor(prefs.getString("sundayfontcolor", "#FF0000"));
            shortDayColor = Color.parseColor(prefs.getString("shortdayfontcolor", "#80dd80"));
            holyDayColor = Color.parseColor(prefs.getString("holydayfontcolor", "#ffaa00"));
            vacationColor = Color.parseColor(prefs.getString("vacationfontcolor", "#FFFF00"));
            squareColor = Color.parseColor(prefs.getString("squarecolor", "#FFFF00"));
            boxedColor = Color.parseColor(prefs.getString("boxedcolor", "#FFFFFF"));
            boxedBGColor = Color.parseColor(prefs.getString("boxedBGcolor", "#555555"));
            dayWeekCaptColor = Color.parseColor(prefs.getString("dayweekcaptfontcolor", "#555555"));
            weekNumFontColor = Color.parseColor(prefs.getString("weeknumfontcolor", "#555555"));
            todayColor = Color.parseColor(prefs.getString("currentdaycolor", "#FFFF00"));
            todayBGColor = Color.parseColor(prefs.getString("currentdayBGcolor", "#575757"));
            // The two flags are stored as ints 1 or 0, and the current field value (false) is
            // encoded the same way as the fallback.
            showWeekNum=prefs.getInt("showweeknum",showWeekNum?1:0)==1;
            showDaysName=prefs.getInt("showdaysname",showDaysName?1:0)==1;
            monthCaptionHeightPercent=prefs.getInt("monthcaptionHeightProc",monthCaptionHeightPercent);
        }


        workDaysView = (TextView) findViewById(R.id.twWorkDays);
        satDaysView = (TextView) findViewById(R.id.twSatDays);
        sunDaysView = (TextView) findViewById(R.id.twSunDays);
        holyDaysView = (TextView) findViewById(R.id.twHolyDays);
        vacationDaysView = (TextView) findViewById(R.id.twVacDays);
        shortDaysView = (TextView) findViewById(R.id.twShortDays);
        squareView = (TextView) findViewById(R.id.twSquare);
        boxedView = (TextView) findViewById(R.id.twBoxed);
        weekDaysView = (TextView) findViewById(R.id.twWeekDays);
        weekNumsView = (TextView) findViewById(R.id.twWeekNums);
        todayView = (TextView) findViewById(R.id.twToday);
        monthTitleView = (TextView) findViewById(R.id.twMonthTitle);
        monthBGView = (TextView) findViewById(R.id.twMonthBG);
        weekDaysCheck = (CheckBox) findViewById(R.id.cbWeekDays);
        weekNumsCheck = (CheckBox) findViewById(R.id.cbWeekNums);

        ((Button)findViewById(R.id.btnWorkDays)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnSatDays)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnSunDays)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnShortDays)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnHolyDays)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnVacDays)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnSquare)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnWeekDays)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnWeekNums)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnToday)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnTodayBG)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnBoxed)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnBoxedBG)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnMonthTitle)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnMonthTitleBG)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnMonthBG)).setOnClickListener(menuClickListener);
        ((Button)findViewById(R.id.btnMonthTitleH)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the colour buttons, this one is not gated by accessLevel. It passes the
                // preference key, the field's current value and the bounds 70 and 150. The field
                // itself is not updated here, so reopening the dialog during the same visit starts
                // from the value read in onCreate.
                Dialogs.showNumberInput(ThemesActivity.this, R.string.st_Height, R.string.st_monthcaptionHeight, R.drawable.options,
                        "monthcaptionHeightProc", monthCaptionHeightPercent,70,150);
            }
        });

        workDaysView.setTextColor(dayFontColor);
        satDaysView.setTextColor(satDayFontColor);
        sunDaysView.setTextColor(sunDayFontColor);
        holyDaysView.setTextColor(holyDayColor);
        vacationDaysView.setTextColor(vacationColor);
        shortDaysView.setTextColor(shortDayColor);
        // Only the square preview is null-checked. It shows ordinary day-coloured text inside a
        // 2-pixel outline drawn in squareColor.
        if (squareView != null) {
            squareView.setTextColor(dayFontColor);
            GradientDrawable d = new GradientDrawable();
            d.setStroke(2, squareColor);
            squareView.setBackground(d);
        }
        boxedView.setTextColor(boxedColor);
        boxedView.setBackgroundColor(boxedBGColor);
        weekDaysView.setTextColor(dayWeekCaptColor);
        weekNumsView.setTextColor(weekNumFontColor);
        todayView.setTextColor(todayColor);
        todayView.setBackgroundColor(todayBGColor);
        monthTitleView.setTextColor(monthCaptionColor);
        monthTitleView.setBackgroundColor(monthCaptionBGColor);
        // The month background preview shows ordinary day text over monthBGColor, so a transparent
        // choice reveals the black window background set above.
        monthBGView.setTextColor(dayFontColor);
        monthBGView.setBackgroundColor(monthBGColor);

        weekDaysCheck.setChecked(showDaysName);
        // INVISIBLE, not GONE, keeps the preview's space, so the layout does not shift when the
        // option is toggled.
        weekDaysView.setVisibility(showDaysName?View.VISIBLE:View.INVISIBLE);
        weekNumsCheck.setChecked(showWeekNum);
        weekNumsView.setVisibility(showWeekNum?View.VISIBLE:View.INVISIBLE);

        // The choice is saved at once, with no confirmation, as 1 or 0 under "showdaysname", the
        // same key onCreate reads back.
        weekDaysCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Gated by the accessLevel field, as the colour buttons are.
                        if (accessLevel > 0) {
                            showDaysName = weekDaysCheck.isChecked();
                            if (prefs != null)
                                prefs.edit().putInt("showdaysname", (showDaysName ? 1 : 0)).apply();
                            weekDaysView.setVisibility(showDaysName ? View.VISIBLE : View.INVISIBLE);
                        }
                        else {
                            // The click has already toggled the box, so it is forced back to
                            // unchecked before the upgrade dialog opens.
                            weekDaysCheck.setChecked(false);
                            ThisApp.showProDialog(ThemesActivity.this,1);
                        }
                    }
                }

        );
        // Mirrors the day-names checkbox, using the "showweeknum" key and the week-number preview.
        weekNumsCheck.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (accessLevel > 0) {
                            showWeekNum = weekNumsCheck.isChecked();
                            if (prefs != null)
                                prefs.edit().putInt("showweeknum", (showWeekNum ? 1 : 0)).apply();
                            weekNumsView.setVisibility(showWeekNum ? View.VISIBLE : View.INVISIBLE);
                        }
                        else{
                            weekNumsCheck.setChecked(false);
                            ThisApp.showProDialog(ThemesActivity.this,1);
                        }
                    }
                }

        );

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.helpmenu, menu);
        // Every inflated item is forced onto the action bar instead of the overflow menu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Activity's default returns true, so the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item1:
                // Opens a help page in a browser; the address is joined from Logger's base URL,
                // page prefix and suffix around the literal "15".
                Intent launchNewIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Logger.baseUrl + Logger.pagePrefix + "15" + Logger.pageSuffix));
                startActivity(launchNewIntent);
                return true;
            case android.R.id.home:
                // Up in the action bar behaves like Back.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }




    @Override
    protected void onStop(){
        // Refreshes every widget once this screen is no longer visible, so colour and option
        // changes made here are picked up.
        ThisApp.updateWidgets();
        super.onStop();
    }


}
