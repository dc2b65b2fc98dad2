package com.solvalix.support;

/**
 * Layout resources of the support screens and dialogs.
 */
public class LayoutIds {
    public static int numberInputDialog = R.layout.number_input_dialog;
    public static int popupMessage = R.layout.popup_message;
    public static int popupWindow = R.layout.popup_window;
    public static int shopActivity = R.layout.activity_shop;
    public static int beeperActivity = R.layout.activity_beeper;
    public static int settingsManager = R.layout.activity_settings_manager;
}
