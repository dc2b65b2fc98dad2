/*
 * Runs ServerSync.syncWithServer on an AsyncTask worker thread. The listener is handed to
 * ServerSync rather than used by this task's own callbacks.
 */
package com.solvalix.support;

import android.content.Context;
import android.os.AsyncTask;

public class LoadTask extends AsyncTask<Void, Integer, Void> {

    ServerSync core;
    public LoadTask(Context context, LoadListener listener, int flag, String prefix) {
        core=new ServerSync(context,listener,flag,prefix);
    }

    @Override
    protected void onPreExecute() {

     }

    @Override
    protected Void doInBackground(Void... params) {

        core.syncWithServer();

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        int progress = values[0];
        int res=values[1];
    }



    @Override
    protected void onPostExecute(final Void v) {



    }

    /**
     * Both this method and onCancelled only write the cancelled field of the ServerSync instance
     * doing the work.
     */
    public  void setStopped(boolean val){
        core.cancelled=val;
    }

    @Override
    protected void onCancelled(){
        core.cancelled=true;
    }

}
