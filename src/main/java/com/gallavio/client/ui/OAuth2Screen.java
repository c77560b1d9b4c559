/*
 * Screen that hosts the OAuth2 sign-in web view and its dialogs.
 */
package com.gallavio.client.ui;

public interface OAuth2Screen extends Screen {

    void startOAuth2WebView(String url, boolean skipSslCertificateCheck);

    void tryAgainDialog(String message);

    void showProgressDialog();

    void hideProgressDialog();
}
