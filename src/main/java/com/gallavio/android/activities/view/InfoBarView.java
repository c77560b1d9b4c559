/*
 * A bar that shows a status message, an optional icon and a progress bar, filled either from an
 * OpenItemScreen state (converted through AndroidInfoBarStateFactory with the app's localization)
 * or directly from an AndroidInfoBarState. The child views are looked up once in init, which every
 * constructor calls.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidInfoBarStateFactory;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

public class InfoBarView extends RelativeLayout {

    private TextView infoBarMessage;
    private ImageView infoBarImage;
    private ProgressBar infoBarProgress;
    private LinearLayout infoBarLayout;

    public InfoBarView(Context context) {
        super(context);

        init();
    }

    public InfoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public InfoBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Inflates the bar's layout into this view and keeps references to its children; every
     * constructor calls it, so these fields are set before any other method runs.
     */
    private void init() {
        inflate(getContext(), R.layout.info_bar_view, this);

        infoBarMessage = (TextView)findViewById(R.id.info_bar_message);
        infoBarImage = (ImageView)findViewById(R.id.info_bar_image);
        infoBarProgress = (ProgressBar)findViewById(R.id.info_bar_progress);
        infoBarLayout = (LinearLayout)findViewById(R.id.openitem_info_layout);
    };

    /**
     * Scales progress to 0–100. A percentage of 0 switches to indeterminate mode; for example 40
     * shows a determinate bar at 40 of 100.
     */
    public void setProgress(Progress p) {

        int progr = p.getPercentage();

        infoBarProgress.setMax(100);
        infoBarProgress.setProgress(progr);

        boolean indeterminate = (progr == 0);
        infoBarProgress.setIndeterminate(indeterminate);
    }

    public void setState(OpenItemScreen.OpenItemState state) {
        Localization loc = AppInitializer.i(getContext()).getLocalization();

        AndroidInfoBarState infoBarState =
                AndroidInfoBarStateFactory.buildState(state, loc);

        setState(infoBarState);
    }

    /**
     * An empty or null message hides the whole bar and its progress. Otherwise the message is
     * shown, the progress bar is visible only when showProgress is set and is always reset to
     * indeterminate, so a setProgress call must come after this to show an exact percentage. A
     * drawableId of -1 means no icon.
     */
    public void setState(AndroidInfoBarState infoBarState) {

        if (StringUtil.isNullOrEmpty(infoBarState.getMessage())) {
            infoBarLayout.setVisibility(GONE);
            infoBarProgress.setVisibility(GONE);
        }
        else {
            infoBarLayout.setVisibility(VISIBLE);

            infoBarMessage.setText(infoBarState.getMessage());

            int visibility = (infoBarState.showProgress ? VISIBLE : GONE);
            infoBarProgress.setVisibility(visibility);
            infoBarProgress.setIndeterminate(true);

            if (infoBarState.drawableId != -1) {
                infoBarImage.setVisibility(VISIBLE);
                infoBarImage.setImageResource(infoBarState.drawableId);
            }
            else {
                infoBarImage.setVisibility(GONE);
            }
        }
    }

    /**
     * Mutable value holder: the with* methods change this same instance and return it, so calls
     * can be chained on one object.
     */
    public static class AndroidInfoBarState {

        private String message;
        private int drawableId;
        private boolean showProgress;

        public AndroidInfoBarState(String message, int drawableId, boolean showProgress) {
            this.message = message;
            this.drawableId = drawableId;
            this.showProgress = showProgress;
        }

        public String getMessage() {
            return message;
        }

        public AndroidInfoBarState withMessage(String message) {
            this.message = message;
            return this;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public AndroidInfoBarState withDrawableId(int drawableId) {
            this.drawableId = drawableId;
            return this;
        }

        public boolean isShowProgress() {
            return showProgress;
        }

        public AndroidInfoBarState withProgress(boolean showProgress) {
            this.showProgress = showProgress;
            return this;
        }
    }
}
