/*
 * Activity that shows a network error text and a retry button. The button finishes the activity
 * with RESULT_OK for the caller; the texts come from the app localization rather than from the
 * layout.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.telus.cloudapp.R;

/** The page shown when a web page could not load (screen 32); "try again" returns to the caller. */
public class AndroidErrorPageScreen extends BasicActivity implements Screen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acterrorpage);
        Localization localization = AppInitializer.i(this).getLocalization();
        ((TextView) findViewById(R.id.errorpage_message)).setText(localization.getLanguage("webview_error_message_network"));
        Button retry = (Button) findViewById(R.id.errorpage_btnretry);
        retry.setText(localization.getLanguage("webview_error_button_try_again"));
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaving with Back gives the default RESULT_CANCELED, so only this button reports
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * The activity is itself the UI object of the screen.
     */
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 32;
    }
}
