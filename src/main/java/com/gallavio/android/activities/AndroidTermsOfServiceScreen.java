/*
 * An Android activity that shows the terms and conditions page in a WebView with cancel and accept
 * buttons, and hands screen set-up, lifecycle events and accept clicks to a TermsScreenController.
 * Two intent extras, "plan" and "signup_on_accept", decide where cancel, back and a successful
 * acceptance lead. updateTermsOfUse starts a background task that stores an acceptance timestamp
 * through PropertiesHandler and then calls verifyAcceptance. Back on the UI thread, the task moves
 * on to screen 18 carrying the plan, or to the controller's next screen. The pDialogId field is
 * shared between the task's show and hide helpers.
 */
package com.gallavio.android.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.TermsScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.telus.cloudapp.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

public class AndroidTermsOfServiceScreen extends BasicActivity implements
        TermsOfServiceScreen {

    private Controller controller;
    private Customization customization;
    private DisplayManager displayManager;
    private TermsScreenController termsController;

    /**
     * False unless the launching intent sets "signup_on_accept". It changes what cancel and back
     * do, and it is passed on to the controller on accept.
     */
    private boolean showSignupOnAccept;

    private WebView terms_wvterms;

    private Button terms_btncancel;
    private Button terms_btnaccept;
    
    /**
     * A value of -1 means no progress dialog is open. showProgressDialog stores the returned id
     * and hideProgressDialog resets it.
     */
    private int pDialogId = -1;

    private final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";
    private final String BUNDLE_PLAN = "plan";
    /**
     * The empty string means no plan was given. onCreate replaces a missing extra with "", so
     * later equals calls never see null.
     */
    private String plan = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras at all, plan stays "" and showSignupOnAccept stays false.
        if (getIntent().getExtras() != null) {
            plan = getIntent().getExtras().getString(BUNDLE_PLAN);
            if (plan == null) {
                plan = "";
            }
            //boolean that decides if on accept needs to show signup or not
            showSignupOnAccept = getIntent().getBooleanExtra("signup_on_accept", false);
        }

        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());

        customization = appInitializer.getCustomization();
        controller = appInitializer.getController();
        displayManager = controller.getDisplayManager();

        Localization localization = controller.getLocalization();
        termsController = new TermsScreenController(controller);

        setContentView(R.layout.acttermsofservice);
        termsController.initScreen(this, localization
                .getLanguage("common_lblTermsAndConditions"));

        terms_wvterms = (WebView) findViewById(R.id.terms_wvterms);
        terms_wvterms.loadUrl(customization.getTermsAndConditionsUrl());
        // The client is built with the customization's flag for skipping SSL certificate checks.
        terms_wvterms.setWebViewClient(new TweakedWebViewClient(
                customization.isSslCertificateSkipped()));

        terms_wvterms.getSettings().setJavaScriptEnabled(true);
        
        terms_btncancel = (Button) findViewById(R.id.terms_btncancel);
        terms_btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                   
                // Checked in order: the signup flow goes back to the welcome screen, no plan exits
                // the app, and any other plan returns to screen 18 without properties. For
                // example, plan "pro" with the signup flag false hides this screen and shows 18.
                if (showSignupOnAccept) {
                    hideScreenAndShowWelcomeScreen();
                } else if(plan.equals("")) {               
                    termsController.exitApp();
                } else {
                    displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
                    displayManager.showScreen(18);
                }
            }
        });

        terms_btnaccept = (Button) findViewById(R.id.terms_btnaccept);
        terms_btnaccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                termsController.onAcceptButtonClicked(showSignupOnAccept);              
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // The guard skips the call when onCreate has not created the controller.
        if (termsController != null)
            termsController.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (termsController != null) {
            termsController.onPause();
        }
    }
    
    private void hideScreenAndShowWelcomeScreen() {
        displayManager.hideScreen(this);
        displayManager.showScreen(AppFlowNavigator.WELCOME_SCREEN_ID);
    }    

    /**
     * When coming from signup, back returns to the welcome screen
     */
    @Override
    public void onBackPressed () {
        if (showSignupOnAccept) {
            hideScreenAndShowWelcomeScreen();
        } else {
            super.onBackPressed();
        }
    }

    public Object getUiScreen() {
        return this;
    }
    
    public int getScreenId() {
        return AppFlowNavigator.TERMS_SCREEN_ID;
    }

    public void updateTermsOfUse() {
        new UpdateTermsOfUse().execute();
    }
    
    public void reloadWebview() {
        // WebView calls must run on the UI thread, so the reload is posted there because callers
        // may be on another thread.
        runOnUiThread(new Runnable() {
           
            public void run() {
                if (terms_wvterms != null) {
                    terms_wvterms.reload();
                }
            }
        });
    }

    /**
     * doInBackground returns Boolean.FALSE when saving fails and null otherwise. onPreExecute and
     * onPostExecute run on the UI thread, so they can touch dialogs and screens.
     */
    private class UpdateTermsOfUse extends AsyncTask {

        @Override
        protected void onPreExecute() {
            String msg = controller.getLocalization().getLanguage(
                    "logging_in_message");
            showProgressDialog(msg);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A failed save leaves this screen open, with a message, so that accept can be tapped
            // again.
            if (Boolean.FALSE.equals(result)) {
                hideProgressDialog();
                displayManager.showMessage(AndroidTermsOfServiceScreen.this,
                        controller.getLocalization().getLanguage("terms_accept_failed"));
                super.onPostExecute(result);
                return;
            }
            // NOT_SPECIFIED_PLAN is treated the same as an empty plan. With plan
            // "notSpecifiedPlan", control goes to termsController.nextScreen() rather than screen
            // 18.
            if (!plan.equals("") && !plan.equals(NOT_SPECIFIED_PLAN)) {
                Hashtable<String, String> props = new Hashtable<String, String>();
                props.put(BUNDLE_PLAN, plan);
                displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
                // The plan travels to screen 18 under the same "plan" key that onCreate reads.
                displayManager.showScreen(18, props);
            } else {
                //show the next screen
                termsController.nextScreen();
            }

            // On success the dialog is dismissed only after navigation has been requested.
            hideProgressDialog();

            super.onPostExecute(result);

        }

        @Override
        protected Object doInBackground(Object... params) {
            PropertiesHandler propertiesHandler = new PropertiesHandler(
                    controller);

            HashMap<String, String> properties = new HashMap<String, String>();
            // Add current time
            properties.put("accepted-terms-and-conditions",
                    String.valueOf(Calendar
                            .getInstance(
                                    TimeZone.getTimeZone("GMT"))
                            .getTimeInMillis()));
            // If saving the property fails, the error is printed and verification and navigation
            // are skipped.
            try {
                // The map holds a single entry: the acceptance time as epoch milliseconds in
                // decimal form. The GMT zone does not change getTimeInMillis, so the value is the
                // same in every zone.
                propertiesHandler.setProperties(properties);
            } catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }

            // Runs on the background thread, and only after the property was saved.
            termsController.verifyAcceptance();

            // A null result means success, because onPostExecute only checks for Boolean.FALSE.
            return null;
        }

        private void showProgressDialog(String msg) {
        	pDialogId = displayManager.showProgressDialog(AndroidTermsOfServiceScreen.this, msg);
        }

        private void hideProgressDialog() {
            // The guard means a second hide, or a hide with no dialog open, does nothing.
            if(pDialogId != -1) {
                displayManager.dismissProgressDialog(AndroidTermsOfServiceScreen.this, pDialogId);
                pDialogId = -1;
            }
        }    	
    }   
}
