/*
 * Collects a feedback message and an email address and sends them through a LoadTask. The form
 * stays hidden until the agreement box is ticked. The send button checks the raw text length and
 * the email, then asks for confirmation. onConfirm runs sendFeedback, which cleans and re-checks
 * both fields and stores the email under "eml". It then writes a preferences backup, starts the
 * task and arms a 15-second timeout. sendTask, timeoutHandler and comment are shared across these
 * steps. Task callbacks are moved to the UI thread: progress 6 restores the form, a timeout stops
 * the task and shows an error, and showStatus closes the activity.
 */
package com.solvalix.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvalix.support.Dialogs;
import com.solvalix.support.LoadListener;
import com.solvalix.support.LoadTask;
import com.solvalix.support.Logger;
import com.solvalix.support.PopupMessage;

import java.io.ObjectOutputStream;
import java.util.Map;

public class DeveloperActivity extends Activity implements LoadListener, Dialogs.Callback {
    TextView link1View, link2View;
    CheckBox agreeCheck;
    TextView privacyView;
    EditText emailField, commentField;
    Button sendButton;
    ProgressBar progressBar;
    TextView statusView;
    LinearLayout contentLayout;
    LoadTask sendTask;
    /**
     * Non-null only from sendFeedback until resetUi or onDestroy clears it, so removeCallbacks
     * runs only when a timeout was armed.
     */
    Handler timeoutHandler = null;
    /**
     * Holds the cleaned text between sendFeedback and the startTask runnable, which reads the
     * field when it runs.
     */
    String comment = "";

    // stops the send task when it takes too long
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // contentLayout is left hidden, as showLoading set it, so after a timeout only the
            // error text is visible.
            if (sendTask != null) {
                sendTask.setStopped(true);
            }
            sendTask = null;
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            if (statusView != null) {
                statusView.setText(R.string.st_timeoutError);
                statusView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The whole body sits in a try, so any exception silently ends the send with nothing started.
     */
    private void sendFeedback() {
        try {
            String em = emailField.getText().toString();
            boolean isEmailOK = false;
            if (em != null) {
                em = em.trim();
                em = em.replaceAll("[^A-Za-z0-9.@_-]", "");
                isEmailOK = android.util.Patterns.EMAIL_ADDRESS.matcher(em).matches();
            }

            // Keeps letters of any script, digits, spaces, line breaks and . , ! ? @ _; "Hi
            // <there>!" becomes "Hi there!".
            comment = commentField.getText().toString();
            if (comment != null)
                comment = comment.trim().replaceAll("[^A-Za-z0-9.,!?@ _\n\r\\p{L}]", "");

            // At least 41 characters must remain after cleaning; when both checks fail, the email
            // message is the one shown.
            if (!isEmailOK || (comment == null || comment.length() <= 40)) {
                PopupMessage.showShort(this, (!isEmailOK) ? R.string.st_mustSetEmail : R.string.msgToDevErrShortMsg);
            } else {

                InputMethodManager imm;
                // The keyboard is hidden only if some view has focus, because getCurrentFocus may
                // return null.
                View view = this.getCurrentFocus();
                if (view != null) {
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    // The cleaned address is stored so that onCreate can prefill it next time.
                    prefs.edit().putString("eml", em).apply();
                }
                // On the UI thread startTask starts the task at once, so the email and the backup
                // file it sends are written first.
                showLoading();
                backupSettings();
                startTask("");
                timeoutHandler = new Handler();
                // If handleTaskStatus has not seen progress 6 within 15000 ms, timeoutRunnable
                // stops the task.
                timeoutHandler.postDelayed(timeoutRunnable, 15000L);
            }
        } catch (Exception ignored) {
        }

    }

    // writes all preferences except "rc" to a private file
    @SuppressWarnings("unchecked")
    private void backupSettings() {
        // Serialises the map from getAll into the private file "s.aradar". Failures are logged and
        // the send still goes ahead.
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(ThisApp.getContext().openFileOutput("s.aradar", MODE_PRIVATE));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Map<String, ?> entries = prefs.getAll();
            entries.remove("rc");
            oos.writeObject(entries);
            oos.flush();
            oos.close();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            try {
                if (oos != null) oos.close();
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public void onConfirm() {
        // Reached from the confirmation dialog shown by the send button; sendFeedback repeats the
        // checks on the current field contents.
        sendFeedback();
    }

    /**
     * Receives onResult's progress. Only 6 ends the send; other values are ignored.
     */
    void handleTaskStatus(int progress, int res) {
        if (progress == 6) {
            sendTask = null;
            resetUi();
        }
    }

    void resetUi() {
        // Cancels the pending timeout before clearing the handler, so the error cannot appear
        // after a finished send.
        if (timeoutHandler != null) timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler = null;
        if (sendTask != null) sendTask.setStopped(true);
        sendTask = null;
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (statusView != null) statusView.setVisibility(View.INVISIBLE);
        if (contentLayout != null) contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResult(final int progress, final int res) {
        // The task may report from another thread; views are only touched in the posted runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleTaskStatus(progress, res);
            }
        });
    }

    public void showLoading() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (statusView != null) {
            statusView.setText(R.string.db_LoadStatusShort);
            statusView.setVisibility(View.VISIBLE);
        }
        if (contentLayout != null) contentLayout.setVisibility(View.GONE);
    }

    public void startTask(String prefix) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At most one send runs at a time; calls made while a task exists are ignored.
                // With prefix "" and comment "hello" the request string is "&&md=hello".
                if (sendTask == null) {
                    String s = "";
                    if (prefix != null) {
                        s += prefix;
                    }
                    if (comment != null) s += "&&md=" + comment;
                    // The activity is handed to LoadTask in two argument positions together with
                    // the number 4 and the request string; as LoadListener it gets onResult back.
                    sendTask = new LoadTask(DeveloperActivity.this, DeveloperActivity.this, 4, s);
                    showLoading();
                    sendTask.execute();
                }
            }
        });
    }

    @Override
    public void showStatus(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any status message closes the activity, whatever its text.
                    finish();
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void showWarning(String msg) {
        // Warnings leave the screen unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setTheme(android.R.style.Theme_Material);
        setContentView(R.layout.activity_developer);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                getActionBar().setIcon(R.drawable.email);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        setTitle(R.string.mailToDeveloper_Title);

        link1View = (TextView) findViewById(R.id.twLink1);
        link2View = (TextView) findViewById(R.id.twLink2);
        agreeCheck = (CheckBox) findViewById(R.id.cbIread);
        TextView summaryView = (TextView) findViewById(R.id.twSummary);
        privacyView = (TextView) findViewById(R.id.twSummaryPriv);
        TextView commentView = (TextView) findViewById(R.id.twComment);
        emailField = (EditText) findViewById(R.id.etEmail);
        commentField = (EditText) findViewById(R.id.etComment);
        sendButton = (Button) findViewById(R.id.btnSend);
        contentLayout = (LinearLayout) findViewById(R.id.mLayout);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        statusView = (TextView) findViewById(R.id.twStatus);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String oldEmail = "";
        try {
            oldEmail = prefs.getString("eml", "");
        } catch (Exception e) {
        }

        // The progress bar is a square with side equal to the shorter screen side divided by 1.5;
        // on a 1080 by 1920 screen that is 720 px.
        int px = getResources().getDisplayMetrics().widthPixels;
        int py = getResources().getDisplayMetrics().heightPixels;
        px = py < px ? py : px;
        px = (int) (px / 1.5F);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px);
        lp.gravity = Gravity.CENTER;

        if (progressBar != null) {
            progressBar.setLayoutParams(lp);
            progressBar.setVisibility(View.GONE);
        }

        if (link1View != null) {
            link1View.setText(Html.fromHtml("<a href='https://product.example/mainfaq.htm'>"
                    + getString(R.string.msgToDevLink1) + "</a> <b>\u2192</b>"));
            // LinkMovementMethod makes the anchor in the HTML text respond to taps.
            link1View.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (link2View != null) {
            link2View.setText(Html.fromHtml("<a href='https://developer.example/a183.htm'>"
                    + getString(R.string.msgToDevLink2) + "</a> <b>\u2192</b>"));
            link2View.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The form starts hidden, and the checkbox listener below shows it only while the box is
        // ticked.
        if (contentLayout != null)
            contentLayout.setVisibility(View.GONE);

        if (agreeCheck != null) {
            agreeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentLayout != null)
                        contentLayout.setVisibility(agreeCheck.isChecked() ? View.VISIBLE : View.GONE);
                }
            });
        }

        if (emailField != null) {
            emailField.setBackgroundColor(Color.parseColor("#303030"));
            emailField.setText(oldEmail);
        }

        if (commentField != null) {
            commentField.setBackgroundColor(Color.parseColor("#303030"));
        }

        if (privacyView != null) {
            privacyView.setVisibility(View.GONE);
        }

        // The raw text must have at least 45 characters before any cleaning. The email must match
        // the pattern and differ from one fixed address. On Android N and later the address is set
        // into the confirmation text with HTML tags, and on older versions it is set off by blank
        // lines.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String msg = commentField.getText().toString();
                    if (msg == null || msg.length() < 45) {
                        PopupMessage.showShort(DeveloperActivity.this, R.string.msgToDevErrShortMsg);
                        return;
                    }
                    String em = emailField.getText().toString();
                    boolean isEmailOK = false;
                    if (em != null) {
                        em = em.trim();
                        em = em.replaceAll("[^A-Za-z0-9.@_-]", "");
                        isEmailOK = android.util.Patterns.EMAIL_ADDRESS.matcher(em).matches() & !em.equals("developer@mail.example");
                    }
                    if (!isEmailOK)
                        PopupMessage.showShort(DeveloperActivity.this, R.string.st_mustSetEmail);
                    else {
                        String tmpMessage = getString(R.string.msgToDevEmlDialog1);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tmpMessage += "<br><br><b><font color=#FFFF20>" + em + "</font></b><br><br>";
                        } else {
                            tmpMessage += "\n\n" + em + "\n\n";
                        }
                        tmpMessage += getString(R.string.msgToDevEmlDialog2);
                        Dialogs.showConfirm(DeveloperActivity.this, R.string.msgToDevEml, R.drawable.info, tmpMessage, DeveloperActivity.this);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.helpmenu, menu);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem mi = menu.getItem(i);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // A running task is flagged stopped and its timeout removed when the activity is destroyed.
        if (timeoutHandler != null) timeoutHandler.removeCallbacks(timeoutRunnable);
        // Flags a running task as stopped so that it is not left running after the activity is
        // destroyed.
        if (sendTask != null) sendTask.setStopped(true);
        sendTask = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            // Opens the help page in whatever app handles ACTION_VIEW for the address.
            case R.id.item1: {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://developer.example/calendar.htm"));
                startActivity(i);
            }
            return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
