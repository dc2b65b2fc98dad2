/*
 * Receives status text, warnings and progress results from a background sync.
 */
package com.solvalix.support;

public interface LoadListener {
    public void showStatus(String text);
    public void showWarning(String text);
    public void onResult(int progress,int res);
}
