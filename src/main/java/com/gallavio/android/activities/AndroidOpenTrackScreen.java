/*
 * Shows one playable item from an ordered list: its preview image, a list of label and value
 * details, a play button and an animated indicator next to it. The play button and indicator both
 * follow an integer icon type, which is stored in each view's tag so that repeated calls and
 * window refocus can skip or replay the change. Swipes and deletions move the controller to
 * another list position. Upload or save state appears as the action bar subtitle and the progress
 * bar. Calls that may come from other threads post their view work through runOnUiThread, and
 * every method that touches views relies on initUI having looked them up first.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.activities.view.InfoBarView;
import com.gallavio.android.activities.view.RoundedImageView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.util.Log;
import com.telus.cloudapp.R;

import java.util.Vector;

public class AndroidOpenTrackScreen extends AndroidOpenItemScreen {

    private static final String TAG_LOG =
            AndroidOpenTrackScreen.class.getSimpleName();

    /**
     * Progress bar used to show download progress
     */
    private ProgressBar downloadProgressBar;

    /**
     * Indicator beside the play control; its tag holds the last icon type given to
     * setEqualizerIcon, or null if that method has not run yet.
     */
    private ImageView equalizer;

    /**
     * The background image view
     * This is a custom component: a rounded rectangle containing the image preview
     */
    private RoundedImageView roundedImageView;

    @Override
    protected void requestWindowFeatures() {
        // Window features only take effect if requested before the content view is set, which
        // initUI does with setContentView.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flag passed to the base screen before any user interaction; its effect lives in the base
        // class.
        setCircularPlayback(true);

        // Shows the Up arrow; tapping it arrives as android.R.id.home and is handled in
        // onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    protected void initUI(Configuration configuration) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Initializing UI");
        }
        setContentView(R.layout.actopentrack);

        // The toolbar becomes the support action bar only if the layout contains it;
        // getSupportActionBar is later used for the Up arrow and for subtitle messages.
        Toolbar toolbar = (Toolbar)findViewById(R.id.opentrack_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }


        roundedImageView = (RoundedImageView) findViewById(R.id.opentrack_imgpreview);
        downloadProgressBar = (ProgressBar) findViewById(R.id.opentrack_bar_progress);
        equalizer = (ImageView) findViewById(R.id.opentrack_imgequalizer);
        // Several of these fields are inherited from the base screen, which reads them when it
        // drives navigation, details and the play control.
        detailsName = (TextView)findViewById(R.id.opentrack_lblname);
        detailsContainer = (LinearLayout) findViewById(R.id.opentrack_layitemdetails);

        buttonPrevious = (ImageButton) findViewById(R.id.opentrack_btnprevious);
        buttonNext = (ImageButton) findViewById(R.id.opentrack_btnnext);
        layItemInfoPanel = (RelativeLayout) findViewById(R.id.opentrack_layinfopanel);
        playControlContainer = (RelativeLayout) findViewById(R.id.opentrack_layplay);
        playControl = (ImageView) findViewById(R.id.opentrack_btnplay);
        unplayableLabel = (TextView) findViewById(R.id.opentrack_lblunplayable);
        layItemInfoPanel.setVisibility(View.VISIBLE);

        infoBarView = (InfoBarView) findViewById(R.id.info_bar_view_track_layout);
    }

    public void showPlayControl(final OpenItemScreen.OnPlayListener onPlayListener, final int iconType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showPlayControl iconType=" + iconType);
        }
        // The view work is posted to the UI thread, so the trace below can log "end" before the
        // icon has actually changed.
        runOnUiThread(new Runnable() {
            public void run() {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Showing play control icontype = " +
                      iconType);
                }

                // A null listener keeps whatever click listener the button already had, so only
                // the icon is updated.
                if (onPlayListener != null) {
                    playControl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Log.isLoggable(Log.DEBUG)) {
                                Log.debug(TAG_LOG, "Click on playcontrol button!");
                            }
                            onPlayListener.onPlay();
                        }
                    });
                }

                // The tag remembers the last icon type applied; when the same type comes again,
                // the image, the indicator and its animation are left as they are, so a running
                // animation is not restarted.
                if(playControl.getTag() != Integer.valueOf(iconType)) {
                    playControl.setImageResource(getPlayControlDrawableId(iconType));
                    playControl.setTag(Integer.valueOf(iconType));
                    setEqualizerIcon(iconType);
                    // For every type except 5, any view animation on the play button is cleared.
                    if(iconType != 5) {
                        playControl.clearAnimation();
                    }
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Set image resource");
                    }
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "No need to change image resource");
                    }
                }
            }
        });
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "showPlayControl end");
        }
    }

    private void setEqualizerIcon(int iconType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setEqualizerIcon " + iconType);
        }

        // The type is stored before the switch so onWindowFocusChanged can re-apply exactly this
        // state later.
        equalizer.setTag(iconType);

        switch (iconType) {
            // Type 6 loads the frame animation but stops it, so the indicator stays visible
            // without animating.
            case 6:
                equalizer.clearAnimation();
                equalizer.setBackgroundResource(android.R.color.transparent);
                equalizer.setImageResource(R.drawable.equalizer_animation);
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) equalizer.getDrawable();
                // The cast holds only while equalizer_animation is an animation-list drawable.
                frameAnimation.stop();
                equalizer.setVisibility(View.VISIBLE);
                break;
            // Types 4 and 7 load the same frame animation and start it.
            case 4:
            case 7:
                equalizer.clearAnimation();
                equalizer.setBackgroundResource(android.R.color.transparent);
                equalizer.setImageResource(R.drawable.equalizer_animation);
                AnimationDrawable frameAnimation1 = (AnimationDrawable) equalizer.getDrawable();
                frameAnimation1.start();
                equalizer.setVisibility(View.VISIBLE);
                break;

            // Type 5 swaps to a static image rotated by a view animation; the view's existing
            // animation is reused when there is one, and the spinning resource is loaded only when
            // none is attached.
            case 5:
                equalizer.setBackgroundResource(android.R.color.transparent);
                //display this resource
                equalizer.setImageResource(R.drawable.common_spinner_white_76);
                Animation anim = equalizer.getAnimation();
                if (anim == null) {
                    anim = AnimationUtils.loadAnimation(this, R.anim.spinning);
                }
                //start animation
                equalizer.setAnimation(anim);
                equalizer.startAnimation(anim);

                equalizer.setVisibility(View.VISIBLE);
                break;

            // Any other type hides the indicator, and GONE frees its layout space.
            default:
                equalizer.clearAnimation();
                equalizer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Greys a button to half opacity (128 of 255) and blocks clicks when disabled, or restores
     * full opacity and clicks when enabled.
     */
    private static void enableButton(boolean enable, ImageView button) {
        if (enable) {
            button.setAlpha(255);
        } else {
            button.setAlpha(128);
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "setting button clickable to " + enable);
        }
        button.setClickable(enable);
    }

    /**
     * Set the details for the current item
     */
    protected void setDetailsInternal(String name, Long size, Vector labels, Vector values,
            String exportedServicesLabel, String[] exportedServicesValues, boolean isCopyrighted) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setDetailsInternal " + name);
        }

        if (detailsContainer == null) {
            Log.error(TAG_LOG, "Cannot set details: screen not initialized");
            return;
        }

        detailsName.setText(name);
        // Every existing row is removed first, so repeated calls replace the details instead of
        // appending to them.
        detailsContainer.removeViews(0, detailsContainer.getChildCount());
        LayoutInflater layoutInflater = (LayoutInflater)
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean first = true;
        // Labels and values are read as parallel vectors by index, so values needs at least as
        // many entries as labels.
        for (int i = 0; i < labels.size(); i++) {
            String label = (String)labels.elementAt(i);
            String value = (String)values.elementAt(i);

            // Skip empty or null value
            if ((value == null) || (value.trim().length() == 0)) {
                continue;
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Setting " + label + " to \"" + value + "\"");
            }

            View detailView = layoutInflater.inflate(R.layout.vwopentrackdetail, null);
            View dividerView = detailView.findViewById(R.id.opentrackdetail_shadivider);
            TextView labelView = (TextView)detailView.findViewById(R.id.opentrackdetail_lblLabel);
            TextView valueView;
            valueView = (TextView)detailView.findViewById(R.id.opentrackdetail_lblValue);

            // Only the first row actually added hides its divider. In the example above, the "x"
            // row has no divider and the "y" row does, even though "x" is the second label.
            if (first) {
                dividerView.setVisibility(View.GONE);
                first = false;
            }

            labelView.setText(label);
            labelView.setTextColor(getResources().getColor(R.color.custom_music_text_key_color));
            valueView.setText(value);
            valueView.setTextColor(getResources().getColor(R.color.custom_music_text_value_color));

            detailsContainer.addView(detailView);
        }

        // Add copy information
        if (isCopyrighted) {
            String label = localization.getLanguage("open_item_copyrighted_label");
            String value = localization.getLanguage("open_item_copyrighted_value");
            View detailView = SourceHolderFragment.createCopyView(label, value, getApplicationContext());
            detailsContainer.addView(detailView);
        }
    }
    
    /**
     * Types 4 and 5 map to the pause image, type 7 to the stop image, and every other value falls
     * back to the play image.
     */
    protected int getPlayControlDrawableId(int iconType) {
        int iconId = R.drawable.opentrack_btnplay;
        switch (iconType) {
            case 4:
            case 5:
                iconId = R.drawable.opentrack_btnpause;
                break;
            case 7:
                iconId = R.drawable.opentrack_btnstop;
                break;
        }
        return iconId;
    }

    /**
     * @return true if the info panel can be hidden (for section as an empty screen)
     */
    protected boolean canHideDetails() {
        // Always false here, so the info panel is never hidden on this screen.
        return false;
    }
    
    /**
     * Re-applies the stored indicator state each time focus changes. A frame animation started
     * before the window is attached may not run, and re-applying restarts it.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onWindowFocusChanged " + hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
        // Restore the equalizer icon from the type stored in its tag
        Integer equalizerIconType = (Integer) equalizer.getTag();
        if (equalizerIconType != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Restoring equalizer icon of type " + equalizerIconType);
            }
            setEqualizerIcon(equalizerIconType);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the activity
        // and not the newest one.
        setIntent(intent);
    }

    /**
     * Each time the screen comes back to the foreground, a playback still in PENDING mode sends
     * the display manager to screen 24 for this source plugin.
     */
    protected void onResume() {
        super.onResume();
        // If the playback is pending, reopen the playback panel screen.
        Playback playback = sourcePlugin.getItemPlayer().getPlayback();
        if (playback != null &&
                playback.getPlaybackMode() == Playback.PlaybackMode.PENDING) {
            controller.getDisplayManager().showScreen(24, sourcePlugin);
        }
    }

    /**
     * Hides the info and share menu items
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean res = super.onPrepareOptionsMenu(menu);
        // Each item is hidden only if the menu built by the superclass contains it; absent ids are
        // skipped.
        if (menu.findItem(R.id.menuid_fragment_info) != null) {
            menu.findItem(R.id.menuid_fragment_info).setVisible(false);
        }
        if (menu.findItem(R.id.menuid_share) != null) {
            menu.findItem(R.id.menuid_share).setVisible(false);
        }
        return res;
    }

    /**
     * Called by the UI to notify that a fling has been detected for the current component
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        boolean res = true;
        try {
            // A gesture that drifts vertically more than swipeMaxOffPath is rejected and returns
            // false, so the event is not consumed.
            if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
                // Horizontal swipes need both distance and speed. Starting at x=600 and ending at
                // x=300 is 300 pixels leftward, so it moves to the next item (+1) if that exceeds
                // swipeMinDistance and the horizontal speed exceeds swipeThresholdVelocity. Any
                // other in-path gesture returns true without moving.
                res = false;
            } else if (e1.getX() - e2.getX() > swipeMinDistance &&
                    Math.abs(velocityX) > swipeThresholdVelocity) {
                // right to left swipe
                moveItemPlayer(+1);
            } else if (e2.getX() - e1.getX() > swipeMinDistance &&
                    Math.abs(velocityX) > swipeThresholdVelocity) {
                // left to right swipe
                moveItemPlayer(-1);
            }
        } catch (Exception e) {
            // A failure during detection or item movement is only logged, and the result computed
            // so far is returned.
            Log.error(TAG_LOG, "Cannot detect fling", e);
        }
        return res;
    }

    /**
     * If true the screen displaying items can be paged either with the scroll
     * bar or button navigation.
     */
    protected boolean isScreenPaged() {
        // Always false for this screen.
        return false;
    }

    /**
     * This method is invoked when an item has been deleted. Provide here the
     * logic to move to the next item or close the screen if no further items
     * exist. Since this callback is invoked on a background thread remember to
     * perform UI operations on the UI thread.
     */
    public void onFileDeleted() {
        // The position is read before the list is queried again, so it reflects the position held
        // before the deletion.
        int originalPosition = openItemScreenController.getCurrentPosition().getTrack();
        Long id = openItemScreenController.getId();
        // The new query is positioned at the current id; if that id is still present, the cursor
        // is on it and is not moved.
        final CursorQueryResult cqr = (CursorQueryResult)mediaOrderedViewProvider.atItemId(id)
                .provideQueryResult(getApplicationContext());

        boolean found = !cqr.getCursor().isBeforeFirst();

        // When the id is gone, the same position is reused so the item that followed takes its
        // place. If that position equals the new count, the deleted item was last, so the cursor
        // steps back one. For example, deleting position 4 from five items leaves a count of 4,
        // and the cursor moves to 3. If the position exceeds the count, the cursor is left where
        // the query put it.
        if (!found && !(originalPosition > cqr.getCursor().getCount())) {
            if (originalPosition == cqr.getCursor().getCount()) {
                // We have deleted the last item so we move to the previous
                cqr.getCursor().moveToPosition(originalPosition - 1);
            } else {
                cqr.getCursor().moveToPosition(originalPosition);
            }
        }

        final Cursor newCursor = cqr.getCursor();
        // An empty result means no item is left to show, so the screen closes instead of
        // attaching.
        if (newCursor == null || newCursor.getCount() == 0) {
            // There's no suitable item to be moved to, close the view
            close();
            return;
        }
        // The position is captured here so that the title posted to the UI thread uses the final
        // cursor placement.
        final int currentPos = newCursor.getPosition();

        // Use the new query result
        openItemScreenController.setQueryResult(cqr);

        runOnUiThread(new Runnable() {
            public void run() {
                setTitle(openItemScreenController.createScreenTitle(currentPos, newCursor.getCount()));
                openItemScreenController.attach(); 
            }
        });
    }

    /**
     * Set the progress displayed while downloading a file on first play.
     * A percentage of 0 shows an indeterminate progress.
     */
    public void setOpenItemProgress(final Progress progress) {
        // Progress is read inside the posted task, so the displayed value is the one current when
        // the task runs.
        runOnUiThread(new Runnable() {

            public void run() {
                int percentage = progress.getPercentage();
                // The maximum is fixed at 100 so the percentage maps directly onto the bar. For
                // example, 40 fills 40 of 100, while 0 switches to indeterminate mode because no
                // percentage is known yet.
                downloadProgressBar.setMax(100);
                downloadProgressBar.setProgress(percentage);
                boolean indeterminate = (percentage == 0) ? true: false;
                downloadProgressBar.setIndeterminate(indeterminate);

            }
        });
    }

    /**
     * Common information to all opentrack layouts: show/hide info section.
     * Method to override when the info section hides/shows differently in the music screen.
     */
    @Override
    public void hideInfoBarLayout() {
        // Nothing to hide in this layout
    }


    /**
     * A null message clears the subtitle.
     */
    private void setActionBarMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setSubtitle(message);
            }
        });
    }

    public void setOpenItemState(OpenItemScreen.OpenItemState state) {
        String message = null;
        boolean showProgress = false;
        // Only UPLOADING and SAVING turn the progress bar on. Every other state, including any not
        // listed, hides it, and DEFAULT_STATE or an unlisted state also clears the subtitle.
        switch (state) {
            case UPLOADING:
                message = getString(R.string.open_item_infobar_uploading);
                showProgress = true;
                break;
            case SAVING:
                message = getString(R.string.open_item_infobar_saving);
                showProgress = true;
                break;
            case NEED_WIFI_TO_UPLOAD:
                message = getString(R.string.open_item_infobar_notuploaded_pendingwifi);
                break;
            case NEED_NETWORK_TO_UPLOAD:
                message = getString(R.string.open_item_infobar_notuploaded_pendingnetwork);
                break;
            case NOT_ENOUGH_SPACE:
                message = getString(R.string.open_item_infobar_quota_exceeded);
                break;
            case NOT_ENOUGH_SPACE_SUBS_ENABLED:
                message = getString(R.string.open_item_infobar_quota_exceeded_subscriptions_enabled);
                break;
            case REMOTE_ITEM:
                message = getString(R.string.open_item_infobar_not_saved_on_device);
                break;
            case DROPBOX_ITEM_MUSIC:
                message = getString(R.string.open_item_infobar_music_item_retrieved_by_dropbox);
                break;
            case DEFAULT_STATE:
                message = null;
                break;
        }
        setActionBarMessage(message);

        setProgressBarVisible(showProgress);
    }

    protected View getImageAsView() {
        // The rounded preview is the item's image view on this screen.
        return roundedImageView;
    }

    protected GallavioSubsamplingScaleImageView getZoomableImageView() {
        // This screen has no zoomable image view, so callers receive null.
        return null;
    }

    @Override
    public void setProgressBarVisible(final boolean showProgress) {
        // The base class handles its own progress indication first; the download bar is then
        // toggled on the UI thread.
        super.setProgressBarVisible(showProgress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showProgress){
                    downloadProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the bar's layout space, so surrounding views do not shift
                    // when progress toggles.
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

}
