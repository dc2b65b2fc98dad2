package com.solvalix.support;

/**
 * String resources of the support screens and dialogs.
 */
public class StringResources {
    public static int ok = R.string.ok;
    public static int cancel = R.string.cancel;
    public static int activated = R.string.activated;
    public static int activatedDetails = R.string.activatedDetails;
    public static int activationFailed = R.string.activationFailed;
    public static int beeperTitle = R.string.beeperTitle;
    public static int chooseSound = R.string.chooseSound;
    public static int codeForOtherApp = R.string.codeForOtherApp;
    public static int emailNotAccepted = R.string.emailNotAccepted;
    public static int invalidCode = R.string.invalidCode;
    public static int noSound = R.string.noSound;
    public static int sound = R.string.sound;
    public static int valueOutOfRange = R.string.valueOutOfRange;
    public static int wrongCodePrefix = R.string.wrongCodePrefix;
    public static int settingsTitle = R.string.settingsTitle;
    public static int settingsSaved = R.string.settingsSaved;
    public static int settingsSaveError = R.string.settingsSaveError;
}
