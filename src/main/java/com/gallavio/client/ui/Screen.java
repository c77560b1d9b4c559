package com.gallavio.client.ui;

/**
 * A screen of the application; getUiScreen() returns the platform object behind it.
 */
public interface Screen {

    Object getUiScreen();

    /**
     * AppFlowNavigator compares this value with its screen id constants.
     */
    int getScreenId();
}
