package com.solvalix.support;

/**
 * Other resources of the support code: the window animation of the popup dialog.
 */
public class SecondaryResourceIds {
    public static int popupAnimation = R.style.PopupAnimation;
}
