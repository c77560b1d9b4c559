/*
 * getUpgradeLink first asks the display manager whether a connection exists; when it does not, the
 * no-connection text is shown and the method returns. Otherwise a new thread calls the server's
 * "system/sso" get with the configured upgrade URL and an optional callback. It then opens a
 * screen with the returned link, the same callback and a localized title. Any failure, an empty
 * link included, is logged and shown to the user as a message on the calling screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Opens the external upgrade page of the storage tab with the user signed in: the server gives
 * a one-time sign-in link for the configured upgrade URL, which the web view screen opens.
 */
public class AccountSettingsStorageController {

    private static final String TAG_LOG = AccountSettingsStorageController.class.getSimpleName();

    private final Controller controller;
    private final Screen screen;

    public AccountSettingsStorageController(Controller controller, Screen screen) {
        this.controller = controller;
        this.screen = screen;
    }

    public void getUpgradeLink() {
        if (!controller.getDisplayManager().isConnectionAvailableOrDisplayMessage(screen,
                controller.getLocalization().getLanguage("no_connection_toast"))) {
            return;
        }
        // The request runs on its own thread, so getUpgradeLink returns at once, and the
        // showScreen and showMessage calls below are made from that background thread.
        new Thread() {
            public void run() {
                Customization customization = controller.getCustomization();
                try {
                    Vector<String> params = new Vector<String>();
                    params.add("url=" + customization.getExternalUpgradeLinkUrl());
                    String callback = customization.externalUpgradeLinkWithSSOIntegrationCallback();
                    // The same test later decides whether the screen gets PARAM_CALLBACK, so the
                    // server request and the screen agree on whether a callback exists.
                    if (StringUtil.isNotNullNorEmpty(callback)) {
                        params.add("callback=" + callback);
                    }
                    JSONObject response = PropertiesHandler.query(controller.getConfiguration(), "system/sso", "get", params, null, "GET");
                    JSONObject data = response != null ? response.optJSONObject("data") : null;
                    String link = data != null ? data.optString("url") : "";
                    // A missing response, missing data or missing url all end up here as an empty
                    // link, and the thrown exception sends each of them to the error message
                    // below.
                    if (link.length() == 0) {
                        throw new IllegalStateException("No upgrade link in the response");
                    }
                    Map<String, Object> screenParams = new HashMap<String, Object>();
                    screenParams.put("PARAM_URL", link);
                    if (StringUtil.isNotNullNorEmpty(callback)) {
                        screenParams.put("PARAM_CALLBACK", callback);
                    }
                    screenParams.put("PARAM_TITLE", controller.getLocalization().getLanguage("accountsettings_upgrade_title"));
                    controller.getDisplayManager().showScreen(28, screenParams);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot get the upgrade link", e);
                    controller.getDisplayManager().showMessage(screen,
                            controller.getLocalization().getLanguage("accountsettings_upgrade_link_error"));
                }
            }
        }.start();
    }
}
