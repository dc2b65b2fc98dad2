package com.solvalix.support;

/**
 * Menus of the support screens.
 */
public class MenuResources {
    public static int beeperMenu = R.menu.helpmenu;
    public static int helpMenu = R.menu.helpmenu;
}
