/*
 * Plays an item by handing it to an external app through an ACTION_VIEW intent. play(Screen)
 * builds a fallback that shows a dialog, using a message for remote items when the path starts
 * with "http" and a message for local items otherwise. It then calls play(Context, Runnable). That
 * method moves an unset playback position to 0 and either skips an item the configuration rejects
 * or collects its path, MIME type, locality and tuple. The last overload builds the Uri and intent
 * and starts the activity. It runs the fallback and reports false when no app accepts the intent.
 * pause only marks the status, because this class cannot control the external player.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;

public class AndroidItemPlayer extends FilterableItemPlayer {

    private static final String TAG_LOG = AndroidItemPlayer.class.getSimpleName();

    protected Customization customization;
    protected Localization localization;
    protected DisplayManager displayManager;

    public AndroidItemPlayer(Controller controller, RefreshablePlugin sourcePlugin, int itemStatusWhenNotSupported) {
        // itemStatusWhenNotSupported is passed to the superclass unchanged.
        super(sourcePlugin, itemStatusWhenNotSupported, controller.getConfiguration());
        customization = controller.getCustomization();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
    }

    protected static Uri preparePlay(String path, String type) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Playing " + type);
        }

        Uri item;
        if(path.matches("[a-z]+:.*")) {
            item = Uri.parse(path);
        } else {
            item = Uri.fromFile(new File(path));
        }

        return item;
    }

    @Override
    public boolean pause() {
        // The status is set to paused externally, and false is returned because playback is handed
        // to an external app and cannot actually be paused.
        setStatus(STATUS_PAUSED_EXTERNALLY);
        return false;
    }

    @Override
    public void replay() {

    }

    @Override
    public boolean play(Screen fromScreen) {
        boolean played;

        if (fromScreen == null) {
            Log.error(TAG_LOG, "No screen, no play");
            played = false;
        } else {

            // The runnable reads the current item when it runs, not when it is created. Both
            // message keys get the plugin tag and the number 1.
            Runnable actionToTakeIfNotPlayed = new Runnable() {
                public void run() {
                    String message;

                    String itemUrl = playback.getCurrentItemLocation().getFullItem().getPlayablePath();
                    // startsWith("http") also matches "https" paths.
                    if (itemUrl.startsWith("http")) {
                        message = localization.getLanguageWithNumber("open_item_no_player_remote", refreshablePlugin.getTag(), 1);
                    } else {
                        message = localization.getLanguageWithNumber("open_item_no_player_local", refreshablePlugin.getTag(), 1);
                    }

                    displayManager.showOkDialog(fromScreen, message, localization.getLanguage("dialog_ok"));
                }
            };

            // The screen's UI object must be an Android Context, or this cast throws.
            Context context = (Context) fromScreen.getUiScreen();
            played = play(context, actionToTakeIfNotPlayed);
        }
        return played;
    }

    public boolean play(Context context, Runnable actionToTakeIfNotPlayed) {
        boolean played = false;
        // An unknown position means playback has not started, so it is set to 0 before the current
        // item is read.
        if (playback.getPosition().isUnknown()) {
            // We just started so we set the position to 0
            playback.moveTo(playback.new Position(0));
        }
        if (isToBeSkipped(getCurrentItem())) {
            Log.error(TAG_LOG, "This item cannot be played according to the current " +
                    "configuration");
            if (actionToTakeIfNotPlayed != null) {
                actionToTakeIfNotPlayed.run();
            }
            // A skipped item pauses and then sets the status to stopped, so the final status is
            // stopped rather than the paused externally set by pause.
            pause();
            setStatus(STATUS_STOPPED);
        } else {
            ItemLocation currentItemLocation = playback.getCurrentItemLocation();
            String path = currentItemLocation.getFullItem().getPlayablePath();
            String mimetype = currentItemLocation.getFullItem().getOrInferMimeType();
            boolean isItemLocal = currentItemLocation.getFullItem().isLocal();
            Tuple fullItem = currentItemLocation.getTuple();
            played = play(path, mimetype, context, actionToTakeIfNotPlayed, isItemLocal, fullItem);
        }
        return played;
    }

    protected boolean play(String path, String mimeType, Context context, Runnable actionToTakeIfNotPlayed, boolean isItemLocal, Tuple fullItem) {
        boolean played = true;

        Uri item = preparePlay(path, mimeType);

        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        // With no MIME type, only the Uri is set, and Android resolves the handling app from the
        // Uri alone.
        if(StringUtil.isNotNullNorEmpty(mimeType)) {
            playIntent.setDataAndType(item, mimeType);
        } else {
            playIntent.setData(item);
        }
        // setFlags replaces any earlier flags. This flag lets the receiving app read the Uri,
        // which matters for content Uris.
        playIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Throwable is caught, so any failure to start the activity, not only a missing
            // handler, runs the fallback and returns false.
            context.startActivity(playIntent);
        } catch (Throwable t) {
            // If the intent fails it means that we don't have an application that can play this
            // item.
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Not able to play item", t);
            }
            if (actionToTakeIfNotPlayed != null) {
                actionToTakeIfNotPlayed.run();
            }
            played = false;
        }

        return played;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }

}
