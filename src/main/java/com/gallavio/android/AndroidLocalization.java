package com.gallavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.gallavio.client.localization.Localization;
import com.telus.cloudapp.R;

import java.util.Date;

/**
 * Reads the texts from the app's string resources: the text of a key is the string resource
 * whose name is the key (see {@link Localization#resourceName}).
 */
public class AndroidLocalization extends Localization {

    /**
     * The package of the generated R class, which getIdentifier searches for the string resources;
     * taking it from R keeps it right if the package changes.
     */
    private static final String RESOURCES_PACKAGE = R.class.getName().substring(0, R.class.getName().lastIndexOf('.'));

    private final Context context;

    public AndroidLocalization(Context context) {
        // Keeps the application context when there is one, so holding it does not keep an activity
        // alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The app's localization. */
    public static Localization from(Context context) {
        return AppInitializer.i(context).getLocalization();
    }

    /**
     * Returns null when no string resource has this name, since getIdentifier gives 0 for an
     * unknown name.
     */
    protected String lookup(String resourceName) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(resourceName, "string", RESOURCES_PACKAGE);
        return id != 0 ? resources.getString(id) : null;
    }

    /**
     * Uses the date format the user picked in the system settings, which may differ from the
     * locale's default.
     */
    public String getDateFormattedLikeOSSettings(long millis) {
        return DateFormat.getDateFormat(context).format(new Date(millis));
    }
}
