package com.solvalix.support;

/**
 * Icons of the support dialogs and popups.
 */
public class DialogResourceIds {
    public static int beeperIcon = R.drawable.beeper;
    public static int popupIconDefault = R.drawable.info;
    public static int popupIconLong = R.drawable.info;
}
