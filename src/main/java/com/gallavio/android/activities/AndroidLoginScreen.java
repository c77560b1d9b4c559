/*
 * Sign-in screen with user name and password. It shows localized texts, prefills the saved or
 * default user name, and on sign-in stores basic credentials in the configuration, saves it and
 * hands control to AuthenticationController.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.Screen;
import com.gallavio.sync.BasicCredentials;
import com.telus.cloudapp.R;

/** Sign-in with user name and password (screen 1). */
public class AndroidLoginScreen extends BasicActivity implements Screen {

    private EditText usernameField;
    private EditText passwordField;
    private Controller controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actlogin);
        // The controller must be fetched before any localized text is set below.
        controller = AppInitializer.i(this).getController();
        setTitle(controller.getLocalization().getLanguage("login_title"));
        usernameField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);
        usernameField.setHint(controller.getLocalization().getLanguage("login_username_hint"));
        passwordField.setHint(controller.getLocalization().getLanguage("login_password_hint"));
        String username = controller.getConfiguration().getUsername();
        // Prefers the saved user name and otherwise uses the customization's default.
        usernameField.setText(username != null ? username : controller.getCustomization().getUserDefault());
        Button signIn = (Button) findViewById(R.id.login_btnsignin);
        signIn.setText(controller.getLocalization().getLanguage("login_btnsignin"));
        signIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });
        if (controller.getConfiguration().getForceLogoutWarning()) {
            // the last session ended because the credentials were changed elsewhere
            controller.getDisplayManager().showMessage(this,
                    controller.getLocalization().getLanguage("notification_changed_credentials_message"));
        }
    }

    private void signIn() {
        // The user name is trimmed but the password is not, so spaces in the password count.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // If either field is empty, a toast is shown and nothing is stored.
        if (username.length() == 0 || password.length() == 0) {
            controller.getDisplayManager().showMessage(this,
                    controller.getLocalization().getLanguage("login_missing_credentials"));
            return;
        }
        Configuration configuration = controller.getConfiguration();
        // The auth type is set to 0 before the basic credentials are stored.
        configuration.setAuthType(0);
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials(username, password));
        // The configuration is saved before login starts.
        configuration.save();
        new AuthenticationController(this, controller).login();
    }

    /**
     * AndroidDisplayManager unwraps this to host dialogs and screens on this activity.
     */
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return AppFlowNavigator.LOGIN_SCREEN_ID;
    }
}
