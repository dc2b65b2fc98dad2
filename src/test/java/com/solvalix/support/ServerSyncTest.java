/*
 * Checks ServerSync and the background database load against real loopback sockets. The first test
 * runs syncWithServer against an in-process HttpServer to check the request body, the stored reply
 * values and the listener calls. It then runs it against a port with no listener and an address
 * that returns not found. The second test drives DbLoadJobService through JobScheduler: skipping
 * when loading is disabled or offline, loading off the main thread against a silent server,
 * refusing a second start meanwhile, and rescheduling after the connection drops. Static fields
 * changed by either test are restored afterwards.
 */
package com.solvalix.support;

import static com.solvalix.calendar.NetworkScreensTest.paramsFor;
import static com.solvalix.calendar.NetworkScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.solvalix.calendar.DbLoadJobService;
import com.solvalix.calendar.ThisApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the loads rest on: what ServerSync sends and reads, its result codes, and when the
 * background load skips or retries.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * Captured before any test changes it, so restore can put it back.
     */
    final String base = Logger.baseUrl;
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void restore() {
        // These static fields outlive a test, so without this a local server address or the
        // disabled flag would carry into the next test.
        Logger.baseUrl = base;
        DeviceInfo.loadDisabled = false;
    }

    /** Records what the listener is told. */
    static class Heard implements LoadListener {
        /**
         * Entries are kept in call order and prefixed by their kind, so a whole sequence is
         * compared with one equals.
         */
        final List<String> said = new ArrayList<>();
        public void showStatus(String text) { said.add("status " + text); }
        public void showWarning(String text) { said.add("warning " + text); }
        public void onResult(int progress, int res) {
            said.add("result " + progress + " " + res);
        }
    }

    @Test
    public void syncSendsTheStateAndReportsWhetherTheServerAnswered() throws Exception {
        prefs.edit().putString("promo", "IVC12345678901234").putString("ga", "a@b.example").putString("eml", "c@d.example").apply();
        // A one-element array lets the handler lambda hand back the body it received.
        String[] body = new String[1];
        // Port 0 lets the system pick a free port on loopback; a backlog of 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sync", ex -> {
            body[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply is key=value lines: msg becomes the status, and rc is stored in
            // preferences.
            byte[] answer = "msg=Hello\nrc=R1\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        try {
            Logger.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Heard heard = new Heard();
            // 0 means the server answered. fl carries the third argument, and the last argument is
            // appended to the body verbatim.
            assertEquals(0, new ServerSync(app, heard, 3, "&&md=x").syncWithServer());
            assertEquals("fl=3&&pk=com.solvalix.calendar&&v=" + Logger.version
                    + "&&promo=IVC12345678901234&&ga=a@b.example&&eml=c@d.example&&md=x", body[0]);
            assertEquals("R1", prefs.getString("rc", ""));
            // The status arrives before syncWithServer returns. The result is posted to the main
            // looper, so it shows up only after idling, as progress 6 and result 0.
            assertEquals(List.of("status Hello"), heard.said);
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("status Hello", "result 6 0"), heard.said);
        } finally {
            server.stop(0);
        }

        // No server on the port, and the stand-in's "not found": both count as not answered.
        int port;
        // Binding port 0 and closing at once yields a port with nothing listening.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        for (String url : new String[] {"http://127.0.0.1:" + port + "/", "https://vendor.example/none/"}) {
            Logger.baseUrl = url;
            Heard heard = new Heard();
            // The url serves as the assertion message, so a failure names its case. Both cases
            // return 1 and report result 1.
            assertEquals(url, 1, new ServerSync(app, heard, 0, "").syncWithServer());
            ShadowLooper.idleMainLooper();
            assertEquals(url, List.of("result 6 1"), heard.said);
        }
    }

    @Test
    public void backgroundLoadSkipsOrRetriesWithTheShortDelay() throws Exception {
        prefs.edit().putInt("autostartDBLoad", 1).apply();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Schedules the load job; its JobInfo is reused below to build start parameters, and the
        // current network is kept for restoring.
        ThisApp.scheduleNextLoad(0);
        JobInfo job = scheduler.getPendingJob(1573);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();

        // Loading disabled, then no network: the job ends at once and comes back after retryDelay.
        for (int i = 0; i < 2; i++) {
            // Round 0 disables loading while the network is up; round 1 enables loading with no
            // network.
            DeviceInfo.loadDisabled = i == 0;
            shadowOf(cm).setActiveNetworkInfo(i == 0 ? network : null);
            // Cancelling first means the pending job found afterwards can only be the one
            // onStartJob scheduled.
            scheduler.cancelAll();
            assertFalse(Robolectric.buildService(DbLoadJobService.class).create().get().onStartJob(paramsFor(job)));
            assertEquals(ServerSync.retryDelay, scheduler.getPendingJob(1573).getMinLatencyMillis());
        }
        DeviceInfo.loadDisabled = false;
        shadowOf(cm).setActiveNetworkInfo(network);

        // A silent server: the load runs off the main thread, and a second start meanwhile is
        // skipped. When the connection drops the load counts as failed and is retried.
        DbLoadJobService service = Robolectric.buildService(DbLoadJobService.class).create().get();
        // This socket accepts connections but never reads or replies, so the load waits on its
        // request.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            Logger.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            // The accept timeout makes a load that never connects fail the test after 10 s instead
            // of hanging it.
            silent.setSoTimeout(10000);
            scheduler.cancelAll();
            // With both keys removed, the wait below sees only what this load writes, and LastLoad
            // can be checked as still unset.
            prefs.edit().remove("db_LastLoad").remove("db_NextLoad").apply();
            // true means the job keeps working after onStartJob returns.
            assertTrue(service.onStartJob(paramsFor(job)));
            // accept returns only once the load has connected, after onStartJob has already
            // returned.
            try (Socket taken = silent.accept()) {
                assertFalse(shadowOf(service).getIsJobFinished());
                // A second service started while the first load is running must decline and
                // reschedule with retryDelay.
                assertFalse(Robolectric.buildService(DbLoadJobService.class).create().get().onStartJob(paramsFor(job)));
                assertEquals(ServerSync.retryDelay, scheduler.getPendingJob(1573).getMinLatencyMillis());
                scheduler.cancelAll();
            }
        } finally {
            // Closing the accepted socket and then the listener drops the connection, which makes
            // the load fail.
            silent.close();
        }
        // Polls until the failed load has written its next load time.
        long next = waitFor(() -> prefs.getLong("db_NextLoad", 0) > 0 ? prefs.getLong("db_NextLoad", 0) : null);
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        // A failed load leaves the last-load time unset.
        assertEquals(0, prefs.getLong("db_LastLoad", 0));
        // The next regular load is planned more than checkInterval ahead, while the job itself
        // retries after retryDelay.
        assertTrue(next - System.currentTimeMillis() > ServerSync.checkInterval);
        assertEquals(ServerSync.retryDelay, scheduler.getPendingJob(1573).getMinLatencyMillis());
    }
}
