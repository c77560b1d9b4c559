/*
 * Shows the signed-in user's profile (account name, username, first and last name, email, phone
 * and picture) as read-only fields filled from the configuration. onCreate fetches the controller,
 * localization, configuration and customization from AppInitializer and builds the ProfileHelper.
 * onCreateView depends on all of these, so it must run after onCreate. Each public setter posts
 * its widget update through the host activity's runOnUiThread, and customization values decide
 * which rows are visible. Tapping the picture opens the host settings screen's picture chooser,
 * but only while the network reports a connection.
 */
package com.gallavio.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.telus.cloudapp.R;

/**
 * Registers itself as the click listener of the profile picture view only.
 */
public class AndroidAccountPersonalInfo extends BasicFragment implements View.OnClickListener {

    private TextView accountNameView;
    private TextView usernameTextView;
    private TextView usernameLabelView;
    private TextView firstNameLabelView;
    private EditText firstNameEditText;
    private TextView lastNameLabelView;
    private EditText lastNameEditText;
    private TextView emailLabelText;
    private EditText emailEditText;
    private TextView phoneLabelText;
    private EditText phoneEditText;
    private ImageView pictureProfileImageView;

    private Localization localization;
    private Customization customization;
    private Controller controller;
    private Configuration configuration;
    private Context mContext;

    private ProfileHelper profileHelper;

    /**
     * profileHelper stays null until onCreate runs, so onCreateView depends on onCreate having run
     * first.
     */
    public AndroidAccountPersonalInfo() {
        profileHelper = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached by onCreate, so the host activity is available here and is kept
        // as the context.
        mContext = getActivity();
        AppInitializer appInitializer = AppInitializer.i(mContext);

        controller = appInitializer.getController();
        localization = controller.getLocalization();
        configuration = controller.getConfiguration();
        customization = controller.getCustomization();

        profileHelper = new ProfileHelper(controller, configuration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fraaccountpersonalinfo, container, false);

        pictureProfileImageView = (ImageView)result.findViewById(R.id.account_imageview);
        pictureProfileImageView.setOnClickListener(this);

        //Personal info
        accountNameView = (TextView)result.findViewById(R.id.accout_name_textview);

        usernameLabelView = (TextView)result.findViewById(R.id.account_username_textview);
        usernameTextView = (TextView)result.findViewById(R.id.account_username_txt);

        firstNameLabelView = (TextView)result.findViewById(R.id.account_firstname_textview);
        firstNameEditText = (EditText)result.findViewById(R.id.account_firstname_edittext);

        lastNameLabelView = (TextView)result.findViewById(R.id.account_lastname_textview);
        lastNameEditText = (EditText)result.findViewById(R.id.account_lastname_edittext);

        emailLabelText = (TextView)result.findViewById(R.id.account_email_textview);
        emailEditText = (EditText)result.findViewById(R.id.account_email_edittext);

        phoneLabelText = (TextView)result.findViewById(R.id.account_phone_textview);
        phoneEditText = (EditText)result.findViewById(R.id.account_phone_edittext);

        //Load
        setAccoutName(profileHelper.getRightUsername(configuration, controller.getCustomization()));

        // onCreateView runs on the UI thread, so each setter's runOnUiThread executes its Runnable
        // at once and the fields are filled before the view is returned.
        setUsername(configuration.getUsername());
        setFirstName(configuration.getFirstName());
        setLastName(configuration.getLastName());
        setEmailAddress(configuration.getEmail());
        setPhoneNumber(configuration.getPhoneNumber());

        Drawable userImage;
        // A null picture or one with at most one byte skips decoding and uses the large
        // placeholder.
        if(configuration.getUserPicture() != null && configuration.getUserPicture().length > 1) {
            Bitmap bitmapPicture = BitmapFactory.decodeByteArray(configuration.getUserPicture(), 0, configuration.getUserPicture().length);
            
            // decodeByteArray returns null for bytes it cannot decode, which also falls back to
            // the placeholder.
            if(bitmapPicture != null) {               
               // Crops to a centred square using the shorter side, e.g. a 400x300 picture gives
               // side 300 and a 300x300 thumbnail.
               int side = Math.min(bitmapPicture.getWidth(), bitmapPicture.getHeight());
               userImage = new BitmapDrawable(getResources(), ThumbnailUtils.extractThumbnail(bitmapPicture, side, side));
            } else {
               userImage = getResources().getDrawable(R.drawable.circle_account_placeholder_large);
            }
        } else {
            userImage = getResources().getDrawable(R.drawable.circle_account_placeholder_large);
        }
        setPictureProfile(userImage);

        // An OAuth2 sign-in has no username row to show
        if(configuration.getAuthType() == AppFlowNavigator.AUTH_TYPE_OAUTH2) {
            result.findViewById(R.id.account_username_lnl).setVisibility(View.GONE);
        }

        // Called after the setters so the loaded values stay in place while the user cannot type
        // into the four edit fields.
        disableUserInput();

        return result;
    }

    public void setAccoutName(String name) {

        final String anm = name;

        getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    accountNameView.setText(anm);
                }
            }
        );

    }
    
    /**
     * Returns whatever text the view currently holds, which is the last value passed to
     * setAccoutName.
     */
    public String getAccountName() {
        return accountNameView.getText().toString();
    }

    public void setUsername(String username) {

        final String un = username;

        getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    // Only a visibility value of 0 shows the username row, and every other value
                    // hides it. The setVisibility helper used by the other rows shows them for 0,
                    // 1 and 2.
                    if (customization.getUserNameVisibility() == 0) {
                        usernameLabelView.setVisibility(View.VISIBLE);
                        usernameTextView.setVisibility(View.VISIBLE);
                        usernameLabelView.setText(localization.getLanguage("account_lbl_username"));
                        usernameTextView.setText(un);
                    } else {
                        usernameLabelView.setVisibility(View.GONE);
                        usernameTextView.setVisibility(View.GONE);
                    }
                }
            }
        );

    }

    public String getUserName() {
        return usernameTextView.getText().toString();
    }

    public void setFirstName(String firstName) {

        final String fn = firstName;

        getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    firstNameLabelView.setText(localization.getLanguage("account_lbl_firstname"));
                    firstNameEditText.setText(fn);
                    setVisibility(firstNameLabelView, firstNameEditText, customization.getFirstNameVisibility());
                }
            }
        );

    }

    public String getFirstName() {
        return firstNameEditText.getText().toString();
    }

    public void setLastName(String lastName) {

        final String ln = lastName;

        getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    lastNameLabelView.setText(localization.getLanguage("account_lbl_lastname"));
                    lastNameEditText.setText(ln);
                    setVisibility(lastNameLabelView, lastNameEditText, customization.getLastNameVisibility());
                }
            }
        );

    }

    public String getLastName() {
        return lastNameEditText.getText().toString();
    }

    public void setEmailAddress(String emailAddress) {

        final String ea = emailAddress;

        getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    emailLabelText.setText(localization.getLanguage("account_lbl_email"));
                    emailEditText.setText(ea);
                    setVisibility(emailLabelText, emailEditText, customization.getEmailVisibility());
                }
            }
        );

    }

    public String getEmailAddress() {
        return emailEditText.getText().toString();
    }

    public void setPhoneNumber(final String phoneNumber) {

        getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    phoneLabelText.setText(localization.getLanguage("account_lbl_phone"));
                    phoneEditText.setText(phoneNumber);
                    setVisibility(phoneLabelText, phoneEditText, customization.getPhoneNumberVisibility());
                }
            }
        );

    }

    /**
     * Maps a customization value to row visibility: 3 hides label and field, 0 to 2 show both, and
     * any other value leaves both as they are.
     */
    private void setVisibility(TextView label, EditText edit, int value) {
        switch (value) {
            case 3:
                label.setVisibility(View.GONE);
                edit.setVisibility(View.GONE);
                break;
            case 0:
            case 1:
            case 2:
                label.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);
                break;
        }

    }

    public String getPhoneNumber() {
        return phoneEditText.getText().toString();
    }

    private void disableUserInput() {
        firstNameEditText.setEnabled(false);
        lastNameEditText.setEnabled(false);
        emailEditText.setEnabled(false);
        phoneEditText.setEnabled(false);
    }

    public void setPictureProfile(final Drawable pictureDrawable) {

        getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    // A null drawable is ignored, keeping the image already shown.
                    if (pictureDrawable != null) {
                        pictureProfileImageView.setImageDrawable(pictureDrawable);
                    }
                }
            }
        );

    }

    /**
     * Wraps the bitmap with the fragment's resources so display density is applied, then reuses
     * the Drawable overload.
     */
    public void setPictureProfile(Bitmap picture) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources() , picture);
        setPictureProfile(bitmapDrawable);
    }

    @Override
    public void onClick(View v) {
        // Without a connection, only a toast is shown and no screen change happens.
        if(PlatformFactory.createNetworkStatus().isConnected()) {
            controller.getDisplayManager().reportToMonitor(localization.getLanguage("monitor_tag_account_select_photo"));

            // The cast requires the host activity to be AndroidAccountSettingsScreen, which owns
            // the picture chooser.
            AndroidAccountSettingsScreen activity = (AndroidAccountSettingsScreen)getActivity();
            activity.openChoosePictureProfileScreen();
        } else {
            // Here the host activity must implement Screen for the message to be shown.
            controller.getDisplayManager().showMessage((Screen) getActivity(), localization.getLanguage("no_connection_toast"));
        }
    }
}
