package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.telus.cloudapp.R;

/**
 * Show a simple dialog that asks the user how to play a playback item that is made by local and
 * remote items. For example the user playback a folder where some items are local and some remote.
 * For these questions the application doesn't assume anything and ask to the user.
 */
public class TrackPlaybackQuestion extends BasicActivity implements OnClickListener, Screen {

    private final static String TAG_LOG = TrackPlaybackQuestion.class.getSimpleName();

    private DisplayManager dm;
    private ItemPlayer player;
    private SourcePlugin sourcePlugin;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AppInitializer appInitializer = AppInitializer.i(this);
        this.dm = appInitializer.getDisplayManager();
        // The plugin id and the screen numbers used below are fixed values that must match the ids
        // the rest of the application registers.
        sourcePlugin = appInitializer.getSourcePluginManager().getSourcePlugin(512);
        player = sourcePlugin.getItemPlayer();
        Playback data = player.getPlayback();

        data.size();



        setContentView(R.layout.acttrackplaybackquestion);
        Button playAll  = (Button) findViewById(R.id.btnPlayAll);
        Button playLocalOnly  = (Button) findViewById(R.id.btnPlayLocalOnly);
        //Setting the labels during the initialization
        playAll.setText(playAll.getText().toString());
        // ${N} in the button label is replaced with the number of local items. For example, with 3
        // local tracks the label shows 3 in its place.
        if (playLocalOnly.getText().toString().contains("${N}")) {
            int localTracksCount = data.countLocalItems();
            playLocalOnly.setText(playLocalOnly.getText().toString().replace("${N}", String.valueOf(localTracksCount)));
        }
        // Playing only local items makes no sense when there are none, so the option is hidden.
        if (!data.hasAtLeastOneLocalItem()) {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.VISIBLE);
        }
        //Set the button listeners
        findViewById(R.id.btnPlayAll).setOnClickListener(this);
        findViewById(R.id.btnPlayLocalOnly).setOnClickListener(this);
        findViewById(R.id.btnPlayNothing).setOnClickListener(this);
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return 24;
    }

    @Override
    public void onClick(View theButton) {
        int id = theButton.getId();
        switch (id) {
            case R.id.btnPlayAll:
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_AND_REMOTE);
                break;
            case R.id.btnPlayLocalOnly:
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_ONLY);
                break;
            // Choosing nothing leaves the mode undefined but still opens the player screen. The
            // other two choices just set the mode.
            case R.id.btnPlayNothing:
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
                openCorrectTrack();
                break;
        }

        // Every button closes the question after its choice is stored.
        finish();
    }

    /**
     * Shows the music player screen if a playback is available.
     */
    private void openCorrectTrack() {
        ItemPlayer musicPlayer = sourcePlugin.getItemPlayer();

        if (musicPlayer != null && musicPlayer.getPlayback() != null) {
           dm.showScreen(7, sourcePlugin);
        }
    }

    // When pressing the back button
    @Override
    public void onBackPressed() {
        // By default the playback is undefined (when nothing is selected by the user)
        super.onBackPressed();
        // Leaving with back counts as no choice, so the mode is reset to undefined.
        player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
    }
}
