package com.solvalix.support;

/**
 * View and menu item ids looked up by the support screens and dialogs.
 */
public class ViewIds {
    public static int backButton = R.id.btnBack;
    public static int beeper1Button = R.id.btnBeeper1;
    public static int beeper2Button = R.id.btnBeeper2;
    public static int buyButton = R.id.btnBuy;
    public static int closeButton = R.id.btnClose;
    public static int codeInput = R.id.etCode;
    public static int confirmCodeButton = R.id.btnConfirmCode;
    public static int enterCodeButton = R.id.btnEnterCode;
    public static int entryLayout = R.id.lEntry;
    public static int helpItem = R.id.item1;
    public static int mainLayout = R.id.lMain;
    public static int messageText = R.id.twMessage;
    public static int numberInput = R.id.etNumber;
    public static int numberLabel = R.id.twNumberLabel;
    public static int popupContent = R.id.lPopupContent;
    public static int popupIcon = R.id.ivPopupIcon;
    public static int popupText = R.id.twPopupText;
    public static int popupTitle = R.id.twPopupTitle;
    public static int progressBar = R.id.pbShop;
    public static int titleText = R.id.twShopTitle;
    public static int saveButton = R.id.btnSaveSettings;
    public static int loadButton = R.id.btnLoadSettings;
}
