package com.solvalix.support;

import android.content.Context;

/**
 * The licence record that the server stores in preference "rc", hidden with the app's key. This
 * build holds no decoder for it: no record is read, so accessLevel and expiryTime stay 0 and every
 * licence check stays locked.
 */
public class AppSession {
    public long expiryTime;
    public int accessLevel;

    public AppSession(Context context, byte[] key) {
    }

    /**
     * Returns the fields of the licence record, or null when none can be read.
     */
    public String[] loadRecords() {
        return null;
    }
}
