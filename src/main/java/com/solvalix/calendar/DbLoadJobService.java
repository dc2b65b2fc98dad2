/*
 * Runs the database sync with the server as a JobScheduler job. scheduleJob reads two int
 * preferences. When automatic loading is on, it registers job jobId with a network constraint, a
 * minimum delay and linear backoff; when it is off, it cancels the job. onStartJob starts a
 * ServerSync on its own thread only if no sync is running, loading is not disabled and a network
 * is connected; otherwise it reschedules and reports no work. jobFinished is called from the
 * worker thread when syncWithServer returns and from onResult at progress 6, while onStopJob and
 * onDestroy set the running task's cancelled flag.
 */
package com.solvalix.calendar;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvalix.support.DeviceInfo;
import com.solvalix.support.LoadListener;
import com.solvalix.support.Logger;
import com.solvalix.support.ServerSync;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DbLoadJobService extends JobService implements LoadListener {
    /**
     * The one id used by scheduleJob, isJobPending and cancelJob; scheduling again under the same
     * id replaces the pending job.
     */
    static int jobId = 1573;
    /**
     * Kept from onStartJob because jobFinished is called later from the worker thread and from
     * onResult.
     */
    JobParameters jobParams;
    ServerSync currentTask;

    /**
     * firstLaunch picks the short ServerSync.retryDelay as the minimum delay; otherwise the job
     * waits ServerSync.dbLifetime.
     */
    static void scheduleJob(boolean firstLaunch) {
        JobInfo.Builder jb = null;
        boolean wifiOnly = false;
        boolean dbLoadJobEnabled = false;
        ComponentName cn = new ComponentName(ThisApp.getContext(),DbLoadJobService.class);
        jb = new JobInfo.Builder(jobId, cn);
        // If reading preferences fails, both flags stay false and the job is cancelled.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ThisApp.getContext());
            wifiOnly = preferences.getInt("autostartDBonlyWIFI",0)==1;
            dbLoadJobEnabled = preferences.getInt("autostartDBLoad",0)==1;
        } catch (Exception e) {Logger.logException(e);}
        if (dbLoadJobEnabled) {
            // Wi-Fi-only is expressed as requiring an unmetered network.
            jb.setRequiredNetworkType(wifiOnly? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);
            jb.setMinimumLatency(firstLaunch ? ServerSync.retryDelay : ServerSync.dbLifetime);
            jb.setBackoffCriteria(ServerSync.checkInterval, JobInfo.BACKOFF_POLICY_LINEAR);
            try {
                // setPersisted throws when the app lacks the boot-completed permission; the catch
                // lets the job be scheduled without surviving a reboot.
                jb.setPersisted(true);
            } catch (Exception e) {Logger.logException(e);}

            JobScheduler js = (JobScheduler) ThisApp.getContext().getSystemService(JOB_SCHEDULER_SERVICE);
            if (js != null)
                try {
                    js.schedule(jb.build());
                } catch (Exception e) {
                    Logger.logException(e);
                }
        }
        else
            cancelJob();
    }
    /**
     * Scans the scheduler's pending jobs for jobId; returns false if the scheduler is unavailable
     * or the query throws.
     */
    static boolean isJobPending() {
        JobScheduler js = (JobScheduler) ThisApp.getContext().getSystemService(JOB_SCHEDULER_SERVICE);
        if (js != null)
            try {
                List<JobInfo> jil = js.getAllPendingJobs();
                for (JobInfo ji: jil)
                    if (ji.getId() == jobId) return true;
            }
            catch (Exception e) {
                Logger.logException(e);
            }
        return false;
    }
    /**
     * Besides cancelling the scheduled job, stops any running instance of this service.
     */
    static void cancelJob() {
        JobScheduler js = (JobScheduler) ThisApp.getContext().getSystemService(JOB_SCHEDULER_SERVICE);
        try {
            js.cancel(jobId);
        }
        catch (Exception e) {
            Logger.logException(e);
        }
        ThisApp.getContext().stopService(new Intent(ThisApp.getContext(), DbLoadJobService.class));
    }
    protected void startLoad(String prefix){
        // This service is passed both as the context and as the LoadListener that receives
        // onResult callbacks.
        final ServerSync task = new ServerSync(this, this, 0, prefix);
        currentTask = task;
        // onStartJob runs on the main thread, where network calls throw, so the sync gets its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int res = task.syncWithServer();
                // A non-zero result asks the scheduler to retry the job under the backoff set in
                // scheduleJob.
                jobFinished(jobParams, res!=0);
            }
        }).start();

    }
    @Override
    public void showStatus(String msg){

    }
    @Override
    public void onResult(int progress, int res){
        // Only results with progress 6 end the job. A positive res asks for a retry.
        if (progress == 6) {
                jobFinished(jobParams, res>0);
                ThisApp.scheduleNextLoad(res);
            }
    }
    @Override
    public void showWarning(final String msg) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public void onDestroy(){
        if (currentTask != null)
            currentTask.cancelled = true;
        currentTask = null;
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        // ServerSync.running keeps a second sync from starting while one is in progress.
        if (!ServerSync.running && !DeviceInfo.loadDisabled) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = null;
            if (cm != null)
                ni = cm.getActiveNetworkInfo();
            if (cm != null && ni != null && ni.isConnected()) {
                startLoad("");
                // Returning true tells the scheduler the work continues on the worker thread until
                // jobFinished is called.
                return true;
            }
        }
        // The job is rescheduled with the short retry delay, and false reports that nothing is
        // running.
        scheduleJob(true);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returns false when a sync was running and has been flagged, and true when no task
        // exists.
        if (currentTask != null)
            currentTask.cancelled = true;
        else
            return true;
        return false;
    }
}
