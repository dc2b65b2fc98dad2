/*
 * Lets the user unlock the app by entering a promo code or, when allowed, an email address. A
 * valid entry is saved to the default SharedPreferences and a LoadTask syncs with the server.
 * Activation is then judged by reloading an AppSession and checking its accessLevel. Intent extras
 * pf, tp, ep and df set the code prefix, type, emailLevel and the flag passed to the sync. Sync
 * callbacks arrive because this activity is the LoadListener handed to LoadTask.
 */
package com.solvalix.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvalix.calendar.ThisApp;

public class ShopActivity extends Activity implements LoadListener {
    /**
     * Result codes returned to the starting activity. RESULT_NONE is set first in onCreate, so
     * leaving with the back key reports it unless a later step replaced it.
     */
    public static int RESULT_BACK=315;
    public static int RESULT_PROMO=317;
    public static int RESULT_EMAIL=318;
    public static int RESULT_NONE=-1;


    LinearLayout mainLayout;
    Button closeButton;
    LinearLayout entryLayout;
    EditText codeInput;
    TextView messageView;
    TextView titleView;
    ProgressBar progressBar;
    /**
     * Non-null while a sync is running; startLoad uses it to refuse a second one.
     */
    LoadTask loadTask;
    SharedPreferences prefs;
    /**
     * type and emailLevel gate the code and email entry paths; defaultFlag is passed to the sync.
     */
    int type=0; int emailLevel=0; int defaultFlag=3;
    String prefix="";

    private void hideProgress(){
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });

    }
    private void showProgress(){
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * A positive res schedules the next load at now plus twice ServerSync.checkInterval and leaves
     * db_LastLoad as it was. Zero or negative stores now as db_LastLoad and schedules the next
     * load at now plus ServerSync.dbLifetime. Activation is then decided only from a freshly
     * loaded AppSession's accessLevel, on the UI thread.
     */
    public void refreshState(final int res){
        long next_load = System.currentTimeMillis()+ ServerSync.dbLifetime;
        if(res>0){
          next_load=System.currentTimeMillis()+ServerSync.checkInterval*2;
        }else{
            prefs.edit().putLong("db_LastLoad",System.currentTimeMillis()).apply();
        }
        prefs.edit().putLong("db_NextLoad",next_load).apply();
        runOnUiThread(new Runnable() {
            public void run() {
                boolean activate=false;
                  AppSession core=new AppSession(ShopActivity.this, ThisApp.infoData);
                  core.loadRecords();
                  if(core.accessLevel>0){
                    activate=true;

                  }

                if(activate){
                    titleView.setVisibility(View.GONE);
                    entryLayout.setVisibility(View.GONE);
                    closeButton.setText(StringResources.ok);
                    messageView.setText(getString(StringResources.activated)+"\n");
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setTextColor(Color.YELLOW);
                    messageView.setVisibility(View.VISIBLE);
                }else{
                    messageView.setText(getString(StringResources.activationFailed)+"\n");
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setTextColor(Color.RED);
                    messageView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Only one task runs at a time: loadTask is cleared only in onResult at step 6, so if the sync
     * never reports that step, further submissions start nothing.
     */
    public void startLoad(){
        if(loadTask==null){
            loadTask=new LoadTask(this, this, defaultFlag, "");
            showProgress();
            loadTask.execute();
        }

    }

    @Override
    public void onResult(int progress, int res){
       // Only progress step 6 is handled; other steps are ignored here.
       if(progress==6){
           refreshState(res);
           loadTask=null;
           hideProgress();
       }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Warnings from the sync are not shown.
     */
    @Override
    public void showWarning(String message) {

    }

    /**
     * Posts to the UI thread because LoadTask runs the sync off it.
     */
    @Override
    public void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                messageView.setText(text);
                messageView.setTextColor(Color.YELLOW);
                messageView.setVisibility(View.VISIBLE);
            }
        });
    }

    @SuppressLint("WrongViewCast")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.shopActivity);
        setResult(RESULT_NONE);
        Intent intent=this.getIntent();
        // Extras override the field defaults only when present; without pf the prefix stays empty,
        // which hides the code entry button below.
        if(intent!=null){
            if(intent.hasExtra("pf")){
                prefix=intent.getStringExtra("pf");
            }

            if(intent.hasExtra("tp")){
                type=intent.getIntExtra("tp", type);
            }
            if(intent.hasExtra("ep")){
                emailLevel=intent.getIntExtra("ep", emailLevel);
            }

            if(intent.hasExtra("df")){
                defaultFlag=intent.getIntExtra("df", defaultFlag);
            }

        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mainLayout=findViewById(ViewIds.mainLayout);
        entryLayout= findViewById(ViewIds.entryLayout);
        titleView= findViewById(ViewIds.titleText);
        messageView= findViewById(ViewIds.messageText);
        codeInput =  findViewById(ViewIds.codeInput);
        progressBar= findViewById(ViewIds.progressBar);
        mainLayout.setVisibility(View.VISIBLE);
        entryLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        try{
            // Pre-fills the input. A saved code shorter than 16 characters (including none) is
            // replaced by the saved email when emailLevel is positive, so a code of 16 or more
            // characters always wins.
            String existing_code=prefs.getString("promo","");
            if(existing_code.length()<16 && emailLevel>0){
                existing_code=prefs.getString("ga","");
            }
            if(existing_code.length()>0){
                if(codeInput!=null){
                    codeInput.setText(existing_code);
                }

            }
        }catch(Exception ex){
            Logger.logException(ex);
        }


        Button goBuy = (Button) findViewById(ViewIds.buyButton);
        goBuy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the shop page ends this activity with RESULT_NONE.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/shop5.htm"));
                startActivity(browserIntent);
                ShopActivity.this.setResult(RESULT_NONE);
                ShopActivity.this.finish();
            }
        });

        Button goBack = (Button) findViewById(ViewIds.backButton);
        goBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 ShopActivity.this.setResult(RESULT_BACK);
                 ShopActivity.this.finish();
            }
        });

        Button enterCode=findViewById(ViewIds.enterCodeButton);
        // The entry button is hidden for type 3 or a prefix under 3 characters. Its click opens
        // the entry form only when type is 0 and the prefix is exactly 3 characters; other
        // combinations leave the button visible without effect.
        if(type==3 || prefix.length()<3){
            enterCode.setVisibility(View.GONE);
        }
        enterCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type==0 && prefix.length()==3){
                    mainLayout.setVisibility(View.GONE);
                    entryLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        Button inputFinish=findViewById(ViewIds.confirmCodeButton);
        inputFinish.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // trimmed keeps the raw text for the email check, because cleaning would strip @
                // and dots. cleared keeps only ASCII letters and digits, upper-cased:
                // "abc1-2345-6789-0123" becomes "ABC1234567890123", 16 characters.
                String cleared="";
                String trimmed="";
                try{
                    if(codeInput.getText()!=null){
                        trimmed = codeInput.getText().toString();
                    }
                    if(trimmed!=null){
                        trimmed=trimmed.trim();
                    }
                    cleared=trimmed.replaceAll("[^A-Za-z0-9]", "");
                    cleared= cleared.trim().toUpperCase();
                }catch(Exception ex){
                    Logger.logException(ex);
                }
                codeInput.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                boolean isEmail=(trimmed!=null && Patterns.EMAIL_ADDRESS.matcher(trimmed).matches());
                // An email is accepted only when emailLevel is positive: it is stored under ga,
                // the result becomes RESULT_EMAIL and a sync starts. Otherwise an error is shown,
                // and the code checks below are skipped.
                if(isEmail){
                    if(emailLevel>0){
                        prefs.edit().putString("ga",trimmed).apply();
                        messageView.setVisibility(View.GONE);
                        ShopActivity.this.setResult(RESULT_EMAIL);
                        startLoad();
                        return;
                    }else{
                        messageView.setText(StringResources.emailNotAccepted);
                        messageView.setTextColor(Color.RED);
                        messageView.setVisibility(View.VISIBLE);
                        return;
                    }


                }

                // A code must be 16 to 20 characters after cleaning, and the prefix exactly 3
                // characters. With prefix ABC the example above passes, is saved under promo and
                // starts a sync with RESULT_PROMO; a valid-length code starting "XYZ" fails the
                // prefix test.
                if(cleared==null || cleared.length()<16 || cleared.length()>20 || prefix.length()!=3){
                    messageView.setText(StringResources.invalidCode);
                    messageView.setTextColor(Color.RED);
                    messageView.setVisibility(View.VISIBLE);
                }else if(!cleared.startsWith(prefix)){
                    // Two fixed other prefixes get their own message instead of the generic
                    // wrong-prefix one.
                    if(cleared.startsWith("IVH") || cleared.startsWith("IVK")){

                    messageView.setText(StringResources.codeForOtherApp);
                    }else{
                    messageView.setText(StringResources.wrongCodePrefix);

                    }
                    messageView.setTextColor(Color.RED);
                    messageView.setVisibility(View.VISIBLE);
                }else{
                    prefs.edit().putString("promo",cleared).apply();
                    messageView.setVisibility(View.GONE);
                    ShopActivity.this.setResult(RESULT_PROMO);
                    startLoad();
                }
            }
        });

        closeButton=(Button)findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Users who are already activated see the activated message at once and neither form; this
        // runs after all listeners are set.
        boolean activate=false;
            AppSession core=new AppSession(ShopActivity.this, ThisApp.infoData);
            core.loadRecords();
            if(core.accessLevel>0){
                activate=true;
            }

        if(activate){
            mainLayout.setVisibility(View.GONE);
            entryLayout.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            closeButton.setText(StringResources.ok);
            messageView.setText(getString(StringResources.activated)+"\n"+getString(StringResources.activatedDetails));
            messageView.setTextColor(Color.YELLOW);
            messageView.setGravity(Gravity.CENTER);
            messageView.setVisibility(View.VISIBLE);
        }

    }
}
