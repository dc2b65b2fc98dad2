/*
 * Drives the developer message, new version and background load screens under Robolectric. The
 * message test uses a local HTTP server whose files live under STANDIN, and it also uses a silent
 * socket of its own. Each screen is reached by tapping its button on OptionsActivity via
 * fromOptions. Tests then poll with waitFor, which idles the main looper between checks so that
 * results posted from background threads get delivered. OptionsScreensTest.awaitPopup also calls
 * waitFor, so changing its timing affects both classes. The message test points Logger.baseUrl
 * elsewhere for its second half and restores it in a finally block.
 */
package com.solvalix.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.solvalix.support.LoadTask;
import com.solvalix.support.Logger;
import com.solvalix.support.ServerSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The screens that talk to the stand-in (stubs/StandIn.java): message to the developer, new
 * version, and the background load.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkScreensTest {
    /**
     * The tests read messages.txt from this directory and write release files into it. The system
     * property standin.dir overrides the relative default, which resolves against the working
     * directory of the test run.
     */
    static final File STANDIN = new File(System.getProperty("standin.dir", "target/stand-in"));

    /** Idles the main looper until check gives a value other than null or false (10 s at most). */
    public static <T> T waitFor(Supplier<T> check) {
        // The deadline uses wall-clock time, not the looper's clock, so idleFor calls made
        // elsewhere neither shorten nor stretch it.
        long end = System.currentTimeMillis() + 10000;
        T v;
        // The loop continues only while the supplier returns null or Boolean.FALSE. Any other
        // value ends the wait and is returned, for example a started Intent, a Long or
        // Boolean.TRUE.
        while ((v = check.get()) == null || Boolean.FALSE.equals(v)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping gives background threads time to post their results before the looper runs
            // them. An interrupt fails the test instead of being swallowed.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            // This runs only tasks already due on the main looper; the looper clock does not
            // advance.
            ShadowLooper.idleMainLooper();
        }
        return v;
    }

    /** Starts the options screen, taps a button and starts the activity that it asks for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T fromOptions(int button) throws Exception {
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(button).performClick();
        // This consumes the recorded start. If the button started nothing, intent is null and the
        // next line throws.
        Intent intent = shadowOf(options).getNextStartedActivity();
        // The cast is unchecked, so the caller's expected type must match the class the button
        // actually starts.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The text of the popup shown last; then lets it close so the next one can show. */
    public static String popupText() {
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.twPopupText)).getText().toString();
        // Advancing the looper clock by 10 s runs timed tasks, such as the popup closing itself,
        // so a later popup can show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return text;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void messageToDeveloperIsKeptByTheServerOrTimesOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // rc and autostartDBLoad are set here so the backup check further down can show which keys
        // are left out and which are kept.
        prefs.edit().putString("rc", "record").putString("eml", "old@mail.example").putInt("autostartDBLoad", 1).apply();
        DeveloperActivity dev = fromOptions(R.id.btnMsgToDev);
        assertEquals("old@mail.example", dev.emailField.getText().toString());
        // The message content stays hidden until the agreement box is ticked.
        assertEquals(View.GONE, dev.contentLayout.getVisibility());
        dev.agreeCheck.performClick();
        assertEquals(View.VISIBLE, dev.contentLayout.getVisibility());

        dev.commentField.setText("Too short to send.");
        dev.sendButton.performClick();
        // A comment this short is refused before any network use.
        assertEquals(text(R.string.msgToDevErrShortMsg), popupText());
        // nanoTime makes the comment unique, so the search of messages.txt finds this run's line
        // even if the file holds lines from earlier runs.
        String comment = "The day type line shows the wrong holiday " + System.nanoTime();
        dev.commentField.setText(comment);
        // Both addresses are refused with the same message, and the comment is never sent.
        for (String bad : new String[] {"user@", "developer@mail.example"}) {
            dev.emailField.setText(bad);
            dev.sendButton.performClick();
            assertEquals(text(R.string.st_mustSetEmail), popupText());
        }
        dev.emailField.setText("user@mail.example");
        boolean[] storedFirst = new boolean[1];
        // The listener fires on any preference change and records whether sendTask was still null
        // at that moment. It is reassigned on every change, so the last change before sending
        // decides the result.
        SharedPreferences.OnSharedPreferenceChangeListener emlStored = (p, key) -> storedFirst[0] = dev.sendTask == null;
        prefs.registerOnSharedPreferenceChangeListener(emlStored);
        dev.sendButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog starts the send task.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // While the task runs, the status line shows the short loading text.
        assertEquals(text(R.string.db_LoadStatusShort), dev.statusView.getText().toString());
        // After a successful send the screen finishes itself.
        waitFor(dev::isFinishing);
        assertTrue("eml is stored before the task reads it", storedFirst[0]);

        assertEquals("user@mail.example", prefs.getString("eml", ""));
        File backup = new File(app.getFilesDir(), "s.aradar");
        // The backup is a serialized Map. rc must be left out, and autostartDBLoad must be kept as
        // the Integer 1.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup))) {
            Map<?, ?> saved = (Map<?, ?>) in.readObject();
            assertFalse(saved.containsKey("rc"));
            assertEquals(1, saved.get("autostartDBLoad"));
        }
        // If several lines end with the comment, the last one wins.
        String kept = null;
        for (String line : Files.readAllLines(new File(STANDIN, "messages.txt").toPath()))
            if (line.endsWith("md=" + comment))
                kept = line;
        // The stored line holds tab-separated fields. The backup field must equal the byte length
        // of the backup file that was read above.
        assertEquals("eml=user@mail.example\tbackup=" + backup.length() + "\tmd=" + comment, kept);

        // The server takes the message and never answers: after 15 s the timeout text shows, and
        // the stopped task reports nothing when it ends.
        String base = Logger.baseUrl;
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            Logger.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // The accept timeout makes the test fail, rather than hang, if the screen never
            // connects.
            silent.setSoTimeout(10000);
            // A fresh screen is built with the first screen's intent; the e-mail field is left as
            // that screen sets it up.
            DeveloperActivity late = Robolectric.buildActivity(DeveloperActivity.class, dev.getIntent()).setup().get();
            late.agreeCheck.performClick();
            late.commentField.setText(comment);
            late.sendButton.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The task is captured now so its status can still be polled after the timeout.
            LoadTask task = late.sendTask;
            try (Socket taken = silent.accept()) {
                // At 14 s of looper time the timeout has not yet fired. Another 2 s makes 16 s,
                // past the 15 s limit, so the status switches to the timeout text.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
                assertEquals(text(R.string.db_LoadStatusShort), late.statusView.getText().toString());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                assertEquals(text(R.string.st_timeoutError), late.statusView.getText().toString());
            }
            // Closing the server ends the blocked request so the task can finish. The second close
            // in finally has no effect, because ServerSocket.close may be called more than once.
            silent.close();
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            ShadowLooper.idleMainLooper();
            // After the task ends, the timeout text must remain and the screen must stay open: the
            // stopped task's result is not reported.
            assertEquals(View.VISIBLE, late.statusView.getVisibility());
            assertEquals(text(R.string.st_timeoutError), late.statusView.getText().toString());
            assertFalse(late.isFinishing());
        } finally {
            silent.close();
            Logger.baseUrl = base;
        }
    }

    @Test
    public void newVersionDownloadsTheReleaseOrTellsThereIsNoBeta() throws Exception {
        // A 1,200,000-byte file named 131 and no file named 132 under STANDIN make the release
        // download succeed and the beta one fail, as the assertions below show.
        File release = new File(STANDIN, "131");
        Files.write(release.toPath(), new byte[1200000]);
        new File(STANDIN, "132").delete();
        try {
            NewVersionActivity screen = fromOptions(R.id.btnNewVer);
            screen.downloadButton.performClick();
            // The button stays disabled for as long as the download runs.
            assertFalse(screen.downloadButton.isEnabled());
            // waitFor returns the install intent once the screen has started it.
            Intent install = waitFor(() -> shadowOf(screen).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://com.solvalix.calendar.fileprovider/apk/calendar.apk", install.getDataString());
            assertEquals(1200000, screen.apkFile.length());
            assertEquals(100, screen.progressBar.getProgress());
            // 1200000 bytes / 1048576 = 1.144, which %.1f prints as 1.1. Both the expected and the
            // shown text use the default locale's decimal sign.
            assertEquals(text(R.string.newver_DownloadingProgress) + " " + String.format("%.1f", 1.1f) + text(R.string.st_mb),
                    screen.progressText.getText().toString());
            assertTrue(screen.downloadButton.isEnabled());

            screen.betaRadio.setChecked(true);
            screen.downloadButton.performClick();
            waitFor(screen.downloadButton::isEnabled);
            assertEquals(text(R.string.newver_ErrNoBeta), popupText());
            // A failed beta download starts no install.
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
        } finally {
            // The release file is deleted so later tests don't find it.
            release.delete();
        }
    }

    /** JobParameters as the system hands them to the service for a pending job. */
    public static JobParameters paramsFor(JobInfo job) throws Exception {
        // The constructor is found by reflection and picked by its parameter count of 13. Only the
        // id and the two extras come from the job; every other argument is null, 0 or false.
        for (java.lang.reflect.Constructor<?> c : JobParameters.class.getConstructors())
            if (c.getParameterCount() == 13) // API 35: callback, namespace, id, extras, transient extras...
                return (JobParameters) c.newInstance(null, null, job.getId(), job.getExtras(),
                        job.getTransientExtras(), null, 0, false, false, false, null, null, null);
        // This is reached when no public constructor has 13 parameters, as on SDK levels with a
        // different signature.
        throw new AssertionError("no JobParameters constructor");
    }

    @Test
    public void backgroundLoadRunsAgainstTheStandInAndIsScheduledAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both flags are on, which the network-type assertion below relies on.
        prefs.edit().putInt("autostartDBLoad", 1).putInt("autostartDBonlyWIFI", 1).apply();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Scheduling must register job 1573 for DbLoadJobService with a minimum latency of
        // ServerSync.dbLifetime.
        ThisApp.scheduleNextLoad(0);
        JobInfo job = scheduler.getPendingJob(1573);
        assertEquals(DbLoadJobService.class.getName(), job.getService().getClassName());
        // Unmetered network is required because autostartDBonlyWIFI is 1.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertEquals(ServerSync.dbLifetime, job.getMinLatencyMillis());

        scheduler.cancelAll(); // the system takes the job out of the pending ones while it runs
        // db_LastLoad is removed so the wait below sees only a value written by this run.
        prefs.edit().remove("db_LastLoad").apply();
        DbLoadJobService service = Robolectric.buildService(DbLoadJobService.class).create().get();
        // true means the job keeps running on another thread after onStartJob returns.
        assertTrue(service.onStartJob(paramsFor(job)));
        // The supplier yields null until db_LastLoad is positive, then returns that value as a
        // Long.
        long last = waitFor(() -> prefs.getLong("db_LastLoad", 0) > 0 ? prefs.getLong("db_LastLoad", 0) : null);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // The next load is scheduled exactly one lifetime after the recorded last load.
        assertEquals(last + ServerSync.dbLifetime, prefs.getLong("db_NextLoad", 0));
        // Finishing the job schedules job 1573 again with the same latency.
        assertEquals(ServerSync.dbLifetime, scheduler.getPendingJob(1573).getMinLatencyMillis());
    }
}
