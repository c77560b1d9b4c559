package com.gallavio.android.monitor;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidFacebookLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.android.activities.TrackPlaybackQuestion;
import com.gallavio.android.edit_contact.AndroidEditContact;
import com.gallavio.client.ui.OAuth2Screen;
import com.gallavio.client.ui.SplashScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Base monitor that shares the list of screens excluded from resume/pause reporting. It declares
 * no Monitor methods itself, so subclasses implement the whole interface.
 */
public abstract class CommonMonitor implements Monitor {

    /**
     * @return The screens whose resume and pause should not be reported.
     */
    protected static List<Class> getIgnoredScreens() {
        // A new list is built on every call, so callers may modify it without affecting other
        // callers. Entries are compared by class identity, so subclasses of these screens are not
        // covered.
        List<Class> ignoredScreens = new ArrayList<Class>();

        ignoredScreens.add(AndroidOpenTrackScreen.class);
        ignoredScreens.add(AndroidMainScreen.class);
        ignoredScreens.add(OAuth2Screen.class);

        // The Debug tool screen for Monitor Test scope.
        ignoredScreens.add(AndroidDebugToolScreen.class);

        // The splash screen is excluded as well, so app start-up does not show up as a tracked
        // screen.
        ignoredScreens.add(SplashScreen.class);

        ignoredScreens.add(SimpleEditProfileActivity.class);

        ignoredScreens.add(TrackPlaybackQuestion.class);

        // This activity launches the Facebook application.
        ignoredScreens.add(AndroidFacebookLoginScreen.class);

        // The activity where items are picked from the C2P source
        ignoredScreens.add(AndroidPickItemsFromSource.class);

        ignoredScreens.add(AndroidEditContact.class);

        return ignoredScreens;
    }

}
