package com.gallavio.android.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.gallavio.android.activities.settings.AndroidSyncSettingsTab;
import com.gallavio.android.activities.settings.SaveSettingsCallback;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.client.ui.Screen;

/**
 * The sync settings (screen 5): the settings tab, saved when the user leaves; the extra
 * "layout_id" scrolls to that part.
 */
public class AndroidSyncSettingsScreen extends BasicActivity implements Screen {

    private AndroidSyncSettingsTab tab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ScrollView scroll = new ScrollView(this);
        tab = new AndroidSyncSettingsTab(this, null);
        scroll.addView(tab);
        setContentView(scroll);
        // This is true only on the first creation, and false when restored from a saved state.
        tab.initialize(savedInstanceState == null);
        setTitle(tab.getIndicatorLabel());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // 0, the default when the extra is missing, means there is no part to scroll to.
        final int layoutId = getIntent().getIntExtra(AndroidMainScreenController.PARAM_LAYOUT_ID, 0);
        if (layoutId != 0) {
            // This is posted so it runs after the tab is laid out; before that the target has no
            // position.
            scroll.post(new Runnable() {
                public void run() {
                    View target = tab.findViewById(layoutId);
                    if (target != null) {
                        Rect rect = new Rect();
                        target.getDrawingRect(rect);
                        // This turns the target's bounds into the scroll view's coordinates, so
                        // rect.top is the offset to scroll to.
                        scroll.offsetDescendantRectToMyCoords(target, rect);
                        scroll.smoothScrollTo(0, rect.top);
                        target.requestFocus();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (tab.hasChanges()) {
            // The screen closes once saving ends, whether it succeeded or not.
            tab.saveSettings(new SaveSettingsCallback() {
                public void saveSettingsResult(boolean success) {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through the same save as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 5;
    }
}
