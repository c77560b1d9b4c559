/*
 * Screen with calls to refresh its terms of use and reload its web view.
 */
package com.gallavio.client.ui;

public interface TermsOfServiceScreen extends Screen {

    void updateTermsOfUse();

    void reloadWebview();
}
