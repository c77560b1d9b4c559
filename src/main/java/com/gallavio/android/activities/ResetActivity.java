/*
 * Lets the user reset one source. onCreate resolves the source plugin from the intent, titles the
 * screen with the plugin's tag and styles the reset button. When the button is clicked, the chosen
 * direction is handed to a ResetScreenController. The direction is read from a radio group at
 * click time, so the controller gets whatever is selected then, or the none constant when nothing
 * is.
 */
package com.gallavio.android.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ResetScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.client.ui.Screen;
import com.telus.cloudapp.R;

/**
 * A simple screen to select the desired reset operation that has to be done.
 */
public class ResetActivity extends BasicActivity implements Screen {

    /**
     * Intent extra that holds the source plugin id; when it is absent, the id -1 is passed to
     * SourcePluginManager.
     */
    public static final String SOURCE_EXTRA = "source_id";

    /**
     * Returned by getScreenId to identify this screen.
     */
    private static final int SCREEN_ID = 24851;
    private SourcePlugin sourcePlugin;
    private AppCompatButton resetButton;
    private ResetScreenController resetScreenController;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.actreset);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            // Use a transparent header bar on older platform versions
            TextView headerBar = (TextView) findViewById(R.id.actResetBar);
            ColorDrawable c = new ColorDrawable(getResources().getColor(R.color.transparent));
            headerBar.setBackgroundDrawable(c);
            headerBar.setBackgroundColor(getResources().getColor(R.color.transparent));
            headerBar.setTextColor(getResources().getColor(R.color.custom_text_color));
        }

        // The plugin has to resolve, because its tag is read for the title right after.
        int sourceId = getIntent().getIntExtra(SOURCE_EXTRA, -1);
        AppInitializer app = AppInitializer.i(this);
        SourcePluginManager sourcePluginManager = app.getSourcePluginManager();
        sourcePlugin = sourcePluginManager.getSourcePlugin(sourceId);

        String title = app.getLocalization().getLanguageWithSource("reset_screen_title", sourcePlugin.getTag());
        setTitle(title);

        resetButton = (AppCompatButton) findViewById(R.id.resetButton);
        // Before Lollipop the button gets an explicit tint list. The pressed state uses the
        // warning color with alpha 180 of 255, about 70 percent opaque, and the button's current
        // drawable state uses the full warning color. A ColorStateList returns the color of the
        // first state set that matches, so pressed is checked before the other entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int[] currentstate = resetButton.getDrawableState();
            int warning = getResources().getColor(R.color.common_button_warning_color);
            ColorStateList nextlist = new ColorStateList(new int[][]{{android.R.attr.state_pressed},currentstate},
                    new int[]{Color.argb(180, Color.red(warning), Color.green(warning), Color.blue(warning)),warning});
            ViewCompat.setBackgroundTintList(resetButton, nextlist);
        }

        // The controller receives this activity as its screen and is built before the click
        // listener that calls it.
        resetScreenController = new ResetScreenController(app.getController(), sourcePlugin, this);

        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetScreenController.reset(getResetDirection());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // The action bar Up arrow behaves like Back; any other item is reported as unhandled.
        if (itemId == android.R.id.home) {
            onBackPressed();
            handled = true;
        }

        return handled;
    }

    /**
     * Returns 0 for server to device, 1 for device to server, -1 if nothing is selected.
     */
    protected int getResetDirection() {
        RadioGroup group = (RadioGroup) findViewById(R.id.radioGroupResetDirection);
        int direction = ResetScreenController.DIRECTION_NONE;
        // An unchecked group reports -1 as its checked id, which falls to the default branch and
        // leaves DIRECTION_NONE.
        switch(group.getCheckedRadioButtonId()) {
        case R.id.radioServerToDevice:
            direction = ResetScreenController.DIRECTION_SERVER_TO_DEVICE;
            break;
        case R.id.radioDeviceToServer:
            direction = ResetScreenController.DIRECTION_DEVICE_TO_SERVER;
            break;
        default:
            break;
        }
        return direction;
    }

    @Override
    public Object getUiScreen() {
        // The activity serves as its own UI screen.
        return this;
    }

    @Override
    public int getScreenId() {
        return SCREEN_ID;
    }
}
