/*
 * Runs a phased intro screen. currentPhase chooses what moveToPhase shows, the Back and Next
 * buttons step it down or up, and any phase other than 1 asks IntroScreenController to exit. The
 * phase is kept across recreation through the saved instance state. PIM-only customizations force
 * phase 0, so the screen exits straight away.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.IntroScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

/**
 * Functionality for the introduce screen (slideshow)
 */
public class AndroidIntroScreen extends BasicActivity implements IntroScreen {

    private static final String TAG_LOG = AndroidIntroScreen.class.getSimpleName();

    /**
     * Bundle key used to save and restore currentPhase across recreation.
     */
    private static final String KEY_PHASE = "CurrentPhase";
    
    private Button btnBack;
    private Button btnNext;
    private TextView lblTitle;
    private TextView lblDesc;
    private ImageView imgGraphic;
    private Localization localization;
    
    private IntroScreenController introScreenController;
    
    /**
     * Only phase 1 displays content; moveToPhase treats every other value as an exit.
     */
    private int currentPhase;

    public int getScreenId() {
        return AppFlowNavigator.INTRO_SCREEN_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting screen " + AndroidIntroScreen.class.getSimpleName());
        }

        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());

        localization = appInitializer.getLocalization();
        
        setContentView(R.layout.actintro);
        
        btnBack = (Button)findViewById(R.id.intro_btnback);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentPhase--;
                moveToPhase(currentPhase);
            }
        });

        btnNext = (Button)findViewById(R.id.intro_btnnext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From phase 1, Next moves to phase 2, which reaches the default branch and exits
                // the screen.
                currentPhase++;
                moveToPhase(currentPhase);
            }
        });
        
        lblTitle = (TextView)findViewById(R.id.intro_lbltitle);
        lblDesc = (TextView)findViewById(R.id.intro_lbldesc);
        imgGraphic = (ImageView)findViewById(R.id.intro_imggraphic);

        // A fresh start begins at phase 1; a restored start reads the saved phase and falls back
        // to 1.
        if (savedInstanceState == null) {
            currentPhase = 1;
        } else {
            currentPhase = savedInstanceState.getInt(KEY_PHASE, 1);
        }
        // A PIM-only customization overrides any restored phase with 0, so moveToPhase exits
        // immediately.
        if (appInitializer.getController().getCustomization().isPIMOnlyAvailable()) {
            currentPhase = 0;
        }

        // The controller is initialised before moveToPhase because an exiting phase calls
        // introScreenController.exit.
        introScreenController = new IntroScreenController(appInitializer.getController());
        introScreenController.initScreen(this);
        moveToPhase(currentPhase);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the phase lets onCreate resume the same slide after recreation.
        outState.putInt(KEY_PHASE, currentPhase);
    }
    
    private void moveToPhase(int newPhase) {
        switch (newPhase) {
            case 1:
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(localization.getLanguage("introscreen_securesyncshare_enter"));
                lblTitle.setText(localization.getLanguage("introscreen_securesyncshare_title"));
                imgGraphic.setImageResource(R.drawable.intro_imgslide1);
                String desc1 = localization.getLanguage("introscreen_securesyncshare_desc");
                // The localized description is parsed as HTML so markup in the string is rendered.
                lblDesc.setText(Html.fromHtml(desc1));
                break;
            // Phase 0, phase 2 and any other value all end up here.
            default:
                // exit this screen
                introScreenController.exit();
                break;
        }
    }

    public Object getUiScreen() {
        return this;
    }

}
