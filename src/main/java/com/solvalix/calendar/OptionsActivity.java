/*
 * Shows the calendar app's options screen: buttons that open other screens or start work, and
 * three checkboxes whose state is kept in the default SharedPreferences. onCreate first calls
 * updateVersionInfo, which sets proLevel from stored licence records. The saved proportions and
 * checkbox flags are read only when proLevel is above zero, and most buttons and checkboxes refuse
 * to act otherwise. HolidayLoadTask downloads a JSON map of dates to integers into the "calendar"
 * preferences file. When the activity is started with a positive "op" extra, a document picker
 * returns a JSON file; loadOptionsFile splits it into sections and applyOptionsSection writes each
 * one over its matching preferences file.
 */
package com.solvalix.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvalix.support.AppSession;
import com.solvalix.support.Logger;
import com.solvalix.support.PopupMessage;
import com.solvalix.support.SettingsManager;
import com.solvalix.support.ShopActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OptionsActivity extends Activity  {
    private TextView infoView;

    private LinearLayout shopButton;
    private LinearLayout devMessageButton;
    private LinearLayout newVersionButton;
    private LinearLayout loadHolidaysButton;
    private LinearLayout calendarsButton;
    private LinearLayout settingsManagerButton;

    private CheckBox yearAtStartCheck;
    private CheckBox yearFromJanCheck;
    private CheckBox weekFromSunCheck;

    ProgressBar progressBar;

    /**
     * Licence level, set only by updateVersionInfo from the stored records. Zero means
     * unregistered, and every gate in this class treats any value above zero as Pro.
     */
    int proLevel =0;

    /**
     * Checkbox flags are stored as the ints 1 or 0 under their own keys. They stay false unless
     * proLevel was above zero when onCreate read them.
     */
    boolean yearFromJanuary=false;
    boolean startFromYear=false;
    public boolean weekFromSunday=false;
    /**
     * Read from preferences in onCreate and capped at 1.0f; nothing in this class writes them
     * back.
     */
    public float rectDayInCellProp=0.99f;
    public float dayInCellProp=0.99f;
    public float monthCaptionProp=0.75f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView is called below, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            setTheme(android.R.style.Theme_Material);

        setContentView(R.layout.activity_options);

        setTitle(getString(R.string.optionstitle));

        // getActionBar can return null under a theme without an action bar. The catch lets the
        // screen open without the icon and up button in that case.
        try {
            //noinspection ConstantConditions
            getActionBar().setIcon(R.drawable.options);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(Exception ignored) {}

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }



        // The field is used by the checkbox handlers and by applyOptionsSection, so it must be set
        // before any of them can run.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        infoView=(TextView) findViewById(R.id.mrInfo1);

        // Must run before the block below, since it is the only place proLevel is set; calling it
        // later would leave the saved options unread.
        updateVersionInfo();

        if((prefs!=null)&&(proLevel >0)) {
            rectDayInCellProp = prefs.getFloat("rectDayInCellProp",rectDayInCellProp);
            dayInCellProp = prefs.getFloat("dayInCellProp",dayInCellProp);
            monthCaptionProp = prefs.getFloat("monthCaptionProp",monthCaptionProp);
            // Only the upper bound is clamped. For example, a stored 1.25f becomes 1.0f, while
            // 0.5f is kept as it is.
            if (rectDayInCellProp>1.0f) rectDayInCellProp=1.0f;
            if (dayInCellProp>1.0f) dayInCellProp=1.0f;
            if (monthCaptionProp>1.0f) monthCaptionProp=1.0f;

            // The default passed in is the field's current value as 1 or 0, so a missing key
            // leaves the flag false.
            yearFromJanuary=prefs.getInt("p_wYearFromJanuary",(yearFromJanuary?1:0))==1;
            startFromYear=prefs.getInt("p_startFromYear",(startFromYear?1:0))==1;
            weekFromSunday=prefs.getInt("weekfromsunday",(weekFromSunday?1:0))==1;
        }

        progressBar=(ProgressBar)findViewById(R.id.pb);
        progressBar.setVisibility(View.GONE);

        devMessageButton = (LinearLayout)findViewById(R.id.btnMsgToDev);
        devMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isNetworkAvailable(true) returns false, nothing is started here; the same
                // gate guards each online screen below.
                if (ThisApp.isNetworkAvailable(true)) {
                    Intent intent=new Intent(OptionsActivity.this,DeveloperActivity.class);
                    startActivity(intent);
                }
            }
        });


        shopButton = (LinearLayout)findViewById(R.id.btnShop);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThisApp.isNetworkAvailable(true)) {
                    Intent intent = new Intent(OptionsActivity.this, ShopActivity.class);
                    intent.putExtra("pf", "IVC");
                    intent.putExtra("tp", 0);
                    intent.putExtra("ep", 0);
                    intent.putExtra("df", 3);
                    // Started for a result with request code 3557, so onActivityResult reruns
                    // updateVersionInfo when the shop returns, and a purchase takes effect without
                    // reopening this screen.
                    startActivityForResult(intent, 3557);
                }
            }
        });

        newVersionButton = (LinearLayout)findViewById(R.id.btnNewVer);
        newVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThisApp.isNetworkAvailable(true)) {
                    Intent intent=new Intent(OptionsActivity.this,NewVersionActivity.class);
                    startActivity(intent);
                }
            }
        });

        loadHolidaysButton = (LinearLayout)findViewById(R.id.btnLoadHolydays);
        loadHolidaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holiday download needs Pro and a network; an unregistered user gets the Pro
                // dialog instead of a request.
                if(proLevel >0) {
                    if (ThisApp.isNetworkAvailable(true)) {
                        new HolidayLoadTask().execute();
                    }
                } else {
                    ThisApp.showProDialog(OptionsActivity.this, 1);
                }
            }
        });

        calendarsButton = (LinearLayout)findViewById(R.id.btnSysCalendars);
        calendarsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(OptionsActivity.this,CalendarsActivity.class);
                startActivity(intent);
            }
        });


        settingsManagerButton = (LinearLayout)findViewById(R.id.btnSettingsManager);
        settingsManagerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(proLevel >0){
                    Intent intent = new Intent(OptionsActivity.this, SettingsManager.class);
                    // This activity's class is passed with op=1. onCreate answers a positive op
                    // extra by opening the JSON file picker.
                    intent.putExtra("oc", OptionsActivity.class);
                    intent.putExtra("op", 1);

                    intent.putExtra("hu", "http://calendar-app.example/calendar.htm");
                    intent.putExtra("mk", "default");
                    intent.putExtra("opk", "calendar");
                    intent.putExtra("fp", "calendar");
                    startActivity(intent);
                } else {
                    ThisApp.showProDialog(OptionsActivity.this, 1);
                }
            }
        });

        yearAtStartCheck=(CheckBox)findViewById(R.id.cbYearAtStart);
        // The initial state comes from the flag read in onCreate, so for a non-Pro user every box
        // starts unchecked.
        yearAtStartCheck.setChecked(startFromYear);
        yearAtStartCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked gives the new value, and
                // apply writes it asynchronously. Without Pro the toggle is undone and nothing is
                // stored.
                if (proLevel >0) {
                    startFromYear = yearAtStartCheck.isChecked();
                    prefs.edit().putInt("p_startFromYear", (startFromYear ? 1 : 0)).apply();
                } else {
                    yearAtStartCheck.setChecked(false);
                    ThisApp.showProDialog(OptionsActivity.this, 1);
                }
            }
        });

        yearFromJanCheck=(CheckBox)findViewById(R.id.cbYearFromJan);
        yearFromJanCheck.setChecked(yearFromJanuary);
        yearFromJanCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (proLevel >0) {
                    // Same pattern as the year-at-start box: it is stored only for Pro and
                    // reverted otherwise.
                    yearFromJanuary = yearFromJanCheck.isChecked();
                    prefs.edit().putInt("p_wYearFromJanuary", (yearFromJanuary ? 1 : 0)).apply();
                } else {
                    yearFromJanCheck.setChecked(false);
                    ThisApp.showProDialog(OptionsActivity.this, 1);
                }
            }
        });

        weekFromSunCheck=(CheckBox)findViewById(R.id.cbWeekFromSun);
        weekFromSunCheck.setChecked(weekFromSunday);
        weekFromSunCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (proLevel >0) {
                    // Same pattern again; the int written here is what onCreate reads back into
                    // weekFromSunday.
                    weekFromSunday = weekFromSunCheck.isChecked();
                    prefs.edit().putInt("weekfromsunday", (weekFromSunday ? 1 : 0)).apply();
                } else {
                    weekFromSunCheck.setChecked(false);
                    ThisApp.showProDialog(OptionsActivity.this, 1);
                }
            }
        });


        Intent intent=getIntent();
        // A caller that passes a positive op extra gets a document picker limited to JSON. Its
        // result comes back under request code 3551 and is handed to loadOptionsFile.
        if (intent.hasExtra("op")) {
            if(intent.getIntExtra("op",0) >0) {
                Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pickerIntent.addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");

                // resolveActivity returns null when no app can handle the picker intent. Skipping
                // startActivityForResult in that case avoids an ActivityNotFoundException.
                if (pickerIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(Intent.createChooser(pickerIntent, getString(R.string.st_Select)), 3551);
                }
            }
        }
    }

    /**
     * Runs the holiday download off the UI thread. onPreExecute shows the progress bar,
     * doInBackground fetches and stores the data, and onPostExecute hides the bar and reports the
     * result through loaded.
     */
    private class HolidayLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written only in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
         * thread after the background work ends.
         */
        boolean loaded=false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected Void doInBackground(Void... params) {
            BufferedReader reader=null;
            try {
                URL url = new URL("https://calendar-app.example/files/prazdniki.json");

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                // A read stalled longer than 5000 ms throws, and the catch below logs it, leaving
                // loaded as it was.
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                // Lines are joined without separators; JSON needs no newlines, so parsing is
                // unaffected.
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                String completeJSON = buffer.toString();
                if (completeJSON != null) {
                    SharedPreferences sp = getSharedPreferences("calendar",MODE_PRIVATE);

                    // The body must be a single JSON object keyed by date. A malformed body
                    // throws, and nothing is stored.
                    JSONObject mainObject = new JSONObject(completeJSON.trim());
                    Iterator<?> keys = mainObject.keys();
                    while (keys.hasNext()) {
                        String date = (String) keys.next();
                        Object statObj = mainObject.get(date);
                        if ((date != null) && (statObj != null)) {
                            if (statObj instanceof Integer) {
                                // Each date's integer is written into the calendar preferences
                                // file through DayRecord; values of any other type are skipped.
                                DayRecord.setStatusBits(sp, date, (int)statObj);
                            }
                        }
                        // Set once any key is visited, whatever its value type, so an empty object
                        // leaves it false and the error message shows. If an exception stops the
                        // loop partway, the keys already written stay and the success message
                        // still shows.
                        loaded=true;
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            progressBar.setVisibility(View.GONE);
            if (loaded)
                PopupMessage.showLong(OptionsActivity.this, R.string.prazdniki_loaded);
            else
                PopupMessage.showShort(OptionsActivity.this, R.string.prazdniki_loaded_error);
            super.onPostExecute(result);
        }
    }

    SharedPreferences prefs;

    /**
     * Reads the picked document through the ContentResolver, joins its lines and treats each
     * top-level key as a section name. Only JSONObject values are applied. Visiting any key marks
     * the import as loaded, and an exception is logged and reported as a failed import.
     */
    private void loadOptionsFile(Uri optionsFileUri) {
        boolean opLoaded=false;
        try {
            ContentResolver resolver = getApplicationContext().getContentResolver();
            InputStream currentFileInputStream = resolver.openInputStream(optionsFileUri);
            if(currentFileInputStream!=null) {
                StringBuffer sb = new StringBuffer();
                InputStreamReader reader = new InputStreamReader(currentFileInputStream);
                BufferedReader buffreader = new BufferedReader(reader);
                String inputString;

                if (currentFileInputStream != null) {
                    while ((inputString = buffreader.readLine()) != null) {
                        sb.append(inputString);
                    }
                }

                currentFileInputStream.close();

                inputString=sb.toString();
                if(inputString!=null){
                    JSONObject mainObject = new JSONObject(inputString.trim()); // основной узел
                    Iterator<?> keys = mainObject.keys();

                    while (keys.hasNext()) {
                        String sectionName = (String) keys.next();
                        Object contentObj = mainObject.get(sectionName);
                        if((sectionName != null)&&(contentObj != null)) {
                            if(contentObj instanceof JSONObject) {
                                applyOptionsSection(sectionName, (JSONObject)contentObj);
                            }
                        } // if((sectionName != null)&&(contentObj != null))
                        opLoaded=true;
                    } // while (keys.hasNext())
                } // if(inputString!=null)
            } //if(currentFileInputStream!=null)
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        if(opLoaded) {
            PopupMessage.showLong(OptionsActivity.this, R.string.options_loaded);
        } else {
            PopupMessage.showShort(OptionsActivity.this, R.string.options_loaded_error);
        }
    }

    /**
     * Replaces the whole content of one preferences file with a section's values. "default" maps
     * to the default preferences and "calendar" to the private calendar file; any other name
     * leaves editor null, so nothing happens.
     */
    private void applyOptionsSection(String optionSection, JSONObject optionsObj){
        if((optionsObj==null)||(optionSection==null))
            return;

        SharedPreferences.Editor editor=null;

        try {
            if (optionSection.equals("default")) {
                editor=PreferenceManager.getDefaultSharedPreferences(this).edit();
            }
            if (optionSection.equals("calendar")) {
                editor = getSharedPreferences("calendar", MODE_PRIVATE).edit();
            }
        } catch(Exception ex){}

        if (editor!=null) {
            // values kept across a settings import
            String rc = prefs.getString("rc", "");
            String promo = prefs.getString("promo", "");
            String ga = prefs.getString("ga", "");
            String eml = prefs.getString("eml", "");
            long dbl = prefs.getLong("db_LastLoad", 0);
            long dbn = prefs.getLong("db_NextLoad", 0);
            int olv = prefs.getInt("oldVersion", 0);

            // clear takes effect before the puts when the editor is applied, whatever the call
            // order. Every key that is neither in the section nor restored below is therefore
            // removed.
            editor.clear();

            Iterator<?> keys = optionsObj.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                if(key != null) {
                    try {
                        Object editVal = optionsObj.get(key);

                        // Only Boolean, Float, Integer, Long and String values are stored; the
                        // parser reads a decimal as Double, which is stored as the Float it was.
                        // Any other value type is skipped, as is a key whose lookup throws.
                        if(editVal instanceof Boolean){
                            editor.putBoolean(key, (Boolean) editVal);
                        } else if(editVal instanceof Float) {
                            editor.putFloat(key, (Float) editVal);
                        } else if(editVal instanceof Double) {
                            editor.putFloat(key, ((Double) editVal).floatValue());
                        } else if(editVal instanceof Integer) {
                            editor.putInt(key, (Integer) editVal);
                        } else if(editVal instanceof Long) {
                            editor.putLong(key, (Long) editVal);
                        } else if(editVal instanceof String) {
                            editor.putString(key, (String) editVal);
                        }
                    } catch (Exception ex){ }
                }
            } //while (keys.hasNext())

            // Saved values are put back only for the default section, and only when they pass
            // these checks. For example, an rc of 10 characters or fewer is not restored, so
            // whatever the imported section held for rc, or nothing, remains.
            if (optionSection.equals("default")) {
                if (rc.length() > 10)
                    editor.putString("rc", rc);
                if (promo.length() >= 16)
                    editor.putString("promo", promo);

                if (ga.length() > 5)
                    editor.putString("ga", ga);
                if (eml.length() > 5)
                    editor.putString("eml", eml);

                // Zero is the read default above, so only a positive stored timestamp is restored.
                if (dbl > 0) {
                    editor.putLong("db_LastLoad", dbl);
                }
                if (dbn > 0) {
                    editor.putLong("db_NextLoad", dbn);
                }

                if (olv > 0) {
                    editor.putInt("oldVersion", olv);
                }
            }
            // apply writes to disk asynchronously; later reads in this process already see the new
            // values.
            editor.apply();
        } //if (editor!=null)
    }

    /**
     * Works out the licence state from AppSession records and shows it in infoView as HTML. The
     * records are used only when index 1 equals "calendar". In that case index 20 is parsed into
     * proLevel, the load job is scheduled if needed, and the new-version timestamp is refreshed.
     */
    public void updateVersionInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long ts=System.currentTimeMillis();
        long nvt=prefs.getLong("lastNewVerDialog",0);

        String compilation=getString(R.string.st_Copyright)+" "+getString(R.string.app_name)+", "+
                getString(R.string.st_Ver)+" "+ThisApp.versionName+" - ";
        AppSession appSession=new AppSession(this,ThisApp.infoData);

        String rm[]=appSession.loadRecords();

        Boolean keyOk=true;
        // Rearranged, this is true when ts exceeds expiryTime by more than 1728000000 ms (20
        // days). The stored rc is then removed and rm is dropped, so the screen shows the
        // unregistered text.
        if ((appSession.expiryTime-((ts- 864000000L)- 864000000L))<0){
            keyOk=false;
            prefs.edit().remove("rc").apply();
            rm=null;
        }

        String expMessage;
        SharedPreferences.Editor editor;

        expMessage=getString(R.string.stUnReg);
        if((rm!=null)&&(rm[1]!=null)&& (rm[1].equals("calendar")) ){
            if (rm[20] != null) {
                try {
                    // A non-numeric entry leaves proLevel unchanged. Only 1 to 3 earn the bold Pro
                    // label, though any positive value unlocks the Pro features here.
                    proLevel =Integer.parseInt(rm[20]);
                } catch (Exception ex) {}
                if ((proLevel >= 1) && (proLevel <= 3)) {
                    expMessage = "<b>" + getString(R.string.stPro) + "</b>";
                }
            }

            // Scheduled only on API 23 and above and only when no job is pending, so reopening
            // this screen does not queue another.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)&&(!DbLoadJobService.isJobPending())){
                DbLoadJobService.scheduleJob(false);
            }

            if(rm[2]!=null){
                keyOk=rm[2].equals(this.getPackageName());
            }

            // The stamp is rewritten only when more than 60000 ms, one minute, have passed since
            // the last one.
            if((ts-nvt)>1000*60) {
                editor=prefs.edit();
                editor.putLong("lastNewVerDialog", ts);
                editor.apply();
            }
        }

        String eInfo=compilation+expMessage;
        if((eInfo!=null)&&(infoView!=null))
            infoView.setText(Html.fromHtml(eInfo));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        switch (requestCode) {
            case 3551:{
                // With no returned intent, nothing is loaded and no message is shown.
                if (returnedIntent != null) {
                    Uri oFileUri = returnedIntent.getData();
                    loadOptionsFile(oFileUri);
                }
            }
            break;
            case 3557: { //Когда выбрали кнопку для покупки или продлении
                updateVersionInfo();
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.helpmenu, menu);

        // Forces every inflated item into the action bar rather than the overflow menu.
        for(int i=0; i<menu.size(); i++)
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item1: {
                // Opens the help page in a browser; its address is built from Logger's base,
                // prefix and suffix around the page id "15".
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Logger.baseUrl+Logger.pagePrefix+"15"+Logger.pageSuffix));
                startActivity(browserIntent);
                return true;
            }

            case android.R.id.home: {
                // The up button acts like Back and finishes this screen rather than navigating to
                // a parent activity.
                super.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
