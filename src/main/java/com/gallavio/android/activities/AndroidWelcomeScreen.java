/*
 * Shows the welcome screen with sign-up and login buttons and passes each tap to a
 * WelcomeScreenController, which is built from the app-wide Controller that AppInitializer
 * provides. onCreate creates that controller before the layout is set, so the click listeners and
 * the disabled-user check can use it. The sign-up button is hidden when the customization turns
 * off mobile sign-up. A returned activity result can carry Base64 credentials, which are decoded
 * and handed to the controller for automatic login. getUiScreen and getScreenId identify this
 * activity to the app's screen navigation.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WelcomeScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.WelcomeScreen;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

/**
 * This class is the main welcome screen activity.
 */
public class AndroidWelcomeScreen extends BasicActivity implements WelcomeScreen {
    
    private static final String TAG_LOG = AndroidWelcomeScreen.class.getSimpleName();

    private WelcomeScreenController welcomeScreenController;
    private Customization customization;
    private Localization localization;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        AppInitializer init = AppInitializer.i(this);
        Controller controller = init.getController();

        // Created before any listener is attached, so taps always find a controller; the null
        // checks in the listeners only guard against it being cleared.
        welcomeScreenController = new WelcomeScreenController(this, controller);
        
        setContentView(R.layout.actwelcomescreen);

        Button btnSignUp = (Button) findViewById(R.id.welcomescreen_btnsignup);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (welcomeScreenController != null) {
                    welcomeScreenController.signupButtonSelected();
                }
            }
        });

        customization = init.getCustomization();
        // GONE removes the button from the layout entirely. Its listener stays attached but can no
        // longer be reached.
        if (!customization.getMobileSignupEnabled()) {
            btnSignUp.setVisibility(View.GONE);
        }

        Button btnLogin = (Button) findViewById(R.id.welcomescreen_btnlogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(welcomeScreenController != null) {
                    welcomeScreenController.loginButtonSelected();
                }
            }
        });

        // If the user was disabled during the last session, show a dialog.
        Configuration configuration = controller.getConfiguration();
        // The disabled-user dialog is requested only when the configuration flag is set; the trace
        // message is written only when TRACE logging is enabled.
        if(configuration.getUserDisabledDialog()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last session encounter an HTTP 403 ERROR, user disabled. Forced logout and dialog shown to user.");
            }
            welcomeScreenController.checkUserDisabled();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 28 with RESULT_OK and a RESULT_TITLE extra is handled; every other
        // result is ignored.
        if (requestCode == 28 && resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_TITLE")) {
            String resultTitle = data.getStringExtra("RESULT_TITLE");

            try {
                String credentials = Base64.decode(resultTitle, "UTF-8");
                // A limit of 2 splits at the first colon only, so "ann:pa:ss" gives username "ann"
                // and password "pa:ss". Text without a colon yields one element, and no login is
                // attempted.
                String[] splitCredentials = credentials.split(":", 2);

                if (splitCredentials != null && splitCredentials.length == 2) {
                    String username = splitCredentials[0];
                    String password = splitCredentials[1];

                    if (welcomeScreenController != null) {
                        welcomeScreenController.performAutoLogin(username, password);
                    }
                }
            } catch (Exception ex) {
                // Any decoding or login failure is only logged, and the user stays on the welcome
                // screen.
                Log.error(TAG_LOG, "Failed to parse credentials", ex);
            }
        }
    }


    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return AppFlowNavigator.WELCOME_SCREEN_ID;
    }

}
