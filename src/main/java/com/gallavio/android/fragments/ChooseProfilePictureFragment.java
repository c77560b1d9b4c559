/*
 * Shows the user's profile picture, lets the user replace it and uploads the replacement. The
 * stored picture comes from the configuration as bytes and is center-cropped to a square, with a
 * placeholder when it is absent or cannot be decoded. Tapping the image opens
 * AndroidEditPictureAccountScreen for a result if a connection is available. A returned path is
 * shown at once and then uploaded as a network task whose listener is this fragment. A
 * ProfileUpdatedMessage on the bus, or a failed upload, redraws the image from the configuration,
 * and every redraw is posted to the UI thread.
 */
package com.gallavio.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallavio.android.activities.AndroidEditAccountDetailsScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.telus.cloudapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * It is the view for editing the profile picture of the user.
 */
public class ChooseProfilePictureFragment extends Fragment implements TaskListener, BusMessageHandler {

    private static final String TAG_LOG = ChooseProfilePictureFragment.class.getSimpleName();

    /**
     * Set in onCreateView. The UI-thread runnables in setPictureProfile(Drawable) write to it.
     */
    private ImageView choosePic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.frachooseprofilepicture, container, false);

        choosePic = (ImageView) view.findViewById(R.id.account_imageview);
        // Initial image from the configuration. The bus handler is registered right after and
        // removed again in onDestroyView.
        Drawable userImage = getUserImageDrawable();
        setPictureProfile(userImage);

        // Add listener for picture updated in disk to update the ImageView:
        Bus.getInstance().registerMessageHandler(
                AccountSettingsScreenController.ProfileUpdatedMessage.class, this);


        choosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChoosePictureProfileScreen();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView, so each view lifetime holds exactly one
        // registration.
        Bus.getInstance().unregisterMessageHandler(
                AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        super.onDestroyView();
    }

    protected Drawable getUserImageDrawable() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        Drawable userImage = null;
        if (configuration.getUserPicture() != null
                && configuration.getUserPicture().length > 1) {
            Bitmap bitmapPicture = BitmapFactory.decodeByteArray(configuration.getUserPicture(), 0, configuration.getUserPicture().length);
            if (bitmapPicture != null) {
                // Center-crops to the shorter side. For example, an 800x600 bitmap gives size 600
                // and a 600x600 thumbnail.
                int size = Math.min(bitmapPicture.getWidth(), bitmapPicture.getHeight());
                userImage = new BitmapDrawable(getResources(),
                        ThumbnailUtils.extractThumbnail(bitmapPicture, size, size));
            } else {
                // The bytes exist but do not decode as an image.
                userImage = getResources().getDrawable(R.drawable.circle_account_placeholder_large);
            }
        } else {
            userImage = getResources().getDrawable(R.drawable.circle_account_placeholder_large);
        }
        return userImage;
    }

    public void openChoosePictureProfileScreen() {

        // Casts the host activity to Screen, so the activity must implement it. The screen opens
        // only when this check returns true.
        if (Controller.getInstance().getDisplayManager()
                .isConnectionAvailableOrDisplayMessage((Screen)getActivity(),
                        Controller.getInstance().getLocalization()
                                .getLanguage("no_connection_toast"))) {
            Intent intent = new Intent(getActivity(), AndroidEditPictureAccountScreen.class);
            // onActivityResult recognises the answer by this same request code.
            startActivityForResult(intent, AndroidEditAccountDetailsScreen.CHOOSE_PICTURE_PROFILE_RESULT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the request code and a non-null Intent are checked. resultCode is not consulted.
        if (requestCode == AndroidEditAccountDetailsScreen.CHOOSE_PICTURE_PROFILE_RESULT && data != null) {
            String imageUrlPictureProfile = data.getStringExtra("picture_selected_ok");

            if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {

                if (imageUrlPictureProfile.startsWith("file://")) {
                    imageUrlPictureProfile = imageUrlPictureProfile.substring("file://".length());
                }

                //Set picture to image view:
                setPictureProfile(imageUrlPictureProfile);

                // Upload the picture to the server:
                try {
                    // The preview above has already been shown. If the upload later fails,
                    // onTaskFailed puts the stored picture back.
                    File file = new File(imageUrlPictureProfile);
                    // A missing file skips the upload silently, though the preview attempt has
                    // already run.
                    if (file.exists()) {
                        ProfileHelper.UploadProfilePictureTask uploadProfilePictureTask = new ProfileHelper.UploadProfilePictureTask(file);
                        uploadProfilePictureTask.setTaskListener(this);
                        // Passes this upload to the controller's network executor with the
                        // priority arguments 20 and 10.
                        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(
                                uploadProfilePictureTask, 20, 10);
                    }
                } catch (Exception e) {
                    // Any exception from building or scheduling the task is logged and nothing is
                    // uploaded.
                    Log.error(TAG_LOG, "Error decoding file " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    public void setPictureProfile(String imageUrl) {
        Bitmap pictureProfile = null;

        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (imageUrl.startsWith("file://")) {
                imageUrl = imageUrl.substring("file://".length());
            }

            File picFile = new File(imageUrl);
            if (picFile.exists()) {

                BitmapFactory.Options bmFactoryOptions = new BitmapFactory.Options();
                // Requests full 32-bit colour for the decoded bitmap.
                bmFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                try {
                    Bitmap bitmapPictureProfile = BitmapFactory.decodeStream(
                            new FileInputStream(picFile), null, bmFactoryOptions);

                    // The file may not be a decodable image
                    if (bitmapPictureProfile != null) {
                        // Same square crop as getUserImageDrawable, taken on the shorter side.
                        int size = Math.min(bitmapPictureProfile.getWidth(), bitmapPictureProfile.getHeight());
                        pictureProfile = ThumbnailUtils.extractThumbnail(
                                bitmapPictureProfile, size, size);
                    }

                } catch (FileNotFoundException e) {
                    // Reached if the file cannot be opened after the exists check passed.
                    Log.debug(TAG_LOG, "Error decode stream to bitmap.");
                }

                if (pictureProfile != null) {
                    setPictureProfile(pictureProfile);
                }
            }
        }
    }

    private void setPictureProfile(final Drawable pictureDrawable) {
        // Needs an attached activity. The post is required because callers include the bus handler
        // and the task callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null drawable keeps whatever the view already shows.
                if (pictureDrawable != null) {
                    choosePic.setImageDrawable(pictureDrawable);
                }
            }
        });
    }

    private void setPictureProfile(Bitmap picture) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), picture);
        setPictureProfile(bitmapDrawable);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            // Rereads the configuration's bytes so the view matches the updated profile.
            setPictureProfile(getUserImageDrawable());
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Answers true to the bus's runOnSeparateThread query. Updates reach the view through
        // runOnUiThread either way.
        return true;
    }

    @Override
    public void onTaskStarted() {
        Log.debug(TAG_LOG, "upload picture started");
    }

    @Override
    public void onTaskCompleted(Result result) {
        Log.debug(TAG_LOG, "upload picture completed");
    }

    @Override
    public void onTaskFailed() {
        // Shows the localized failure text on the host activity, which must implement Screen.
        Controller.getInstance().getDisplayManager()
                .showMessage((Screen)getActivity(),
                Controller.getInstance().getLocalization().getLanguage("error_updating_profile_picture_error"));
        // Replaces the preview of the file that was not uploaded with the configured picture.
        setPictureProfile(getUserImageDrawable());
    }
}
