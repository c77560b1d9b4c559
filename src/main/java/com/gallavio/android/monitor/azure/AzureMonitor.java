package com.gallavio.android.monitor.azure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.AndroidNotificationScreen;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.monitor.CommonMonitor;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Log;
import com.microsoft.azure.engagement.EngagementAgent;
import com.microsoft.azure.engagement.EngagementAgentUtils;
import com.microsoft.azure.engagement.EngagementConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engagement-based monitor. Activity names are translated first, through the override map and
 * otherwise by dropping "Android", and ignored screens are filtered out when the activity resumes.
 */
public class AzureMonitor extends CommonMonitor {

    private static final String TAG_LOG = AzureMonitor.class.getSimpleName();

    /**
     * Both static fields call toString on ActivityOverride, so loading this class needs Controller
     * and its localization to be available. The map is built before the ignore list because the
     * ignore list uses the translation.
     */
    private static Map<String, String> engagementNamesTranlations = generateNamesTranslations();
    /**
     * Holds translated names, so lookups must compare translated names too, as isReportAllowed
     * does.
     */
    private static List<String> engagementNotAllowedActivities = generateNotAllowedActivitiesList();

    /**
     * Generate here the list of the activities which needs to be invoked with
     * overridden names
     * @return A map of activity name translations, where the key is the
     * default name computed by Engagement for the class
     * while the value is the one to be used to report this screen.
     */
    private static Map<String, String> generateNamesTranslations() {
        HashMap<String, String> list = new HashMap<String, String>();

        list.put(computeStandardEngagementName(AndroidSignupScreen.class), MonitorReporter.ActivityOverride.SignUpScreen.toString());
        list.put(computeStandardEngagementName(AndroidNotificationScreen.class), MonitorReporter.ActivityOverride.NotificationScreen.toString());
        list.put(computeStandardEngagementName(ResetActivity.class), MonitorReporter.ActivityOverride.ResetActivity.toString());
        list.put(computeStandardEngagementName(AndroidSaveToScreen.class), MonitorReporter.ActivityOverride.SaveToScreen.toString());
        list.put(computeStandardEngagementName(IntroduceYourselfEditProfileActivity.class), MonitorReporter.ActivityOverride.IntroduceYourselfEditProfileActivity.toString());
        list.put(computeStandardEngagementName(AndroidReceiveShare.class), MonitorReporter.ActivityOverride.ReceiveShare.toString());

        return list;
    }

    private static List<String> generateNotAllowedActivitiesList() {
        List<String> list = new ArrayList<String>();
        // Each ignored class is stored under the name it would be reported as. If an override
        // renamed one of them, the filter still matches.
        for (Class notAllowedActivity : getIgnoredScreens()) {
            list.add(getActivityTranslatedEngagementName(notAllowedActivity));
        }
        return list;
    }

    /**
     * Attempts to translate the name of the activity in a simpler way,
     * until a proper translation has been manually configured.
     * @param originalString The name of the Activity as computed by the
     *                       analytics tool provider,
     * @return A name used to report the activity.
     */
    private static String autoTranslateName(String originalString){
        // Drops "Android" from the name, e.g. AndroidMyScreen becomes MyScreen
        return originalString.replace("Android", "");
    }

    /**
     * Compute the Engagement activity name of the given class.
     * @param klass The activity class
     * @return The name computed by Engagement
     */
    private static String computeStandardEngagementName(Class<?> klass){
        return EngagementAgentUtils.buildEngagementActivityName(klass);
    }

    /**
     * Given the input class, compute the activity name contained
     * inside all the reported activity, translated where needed.
     */
    protected static String getActivityTranslatedEngagementName(Class<?> klass){
        return translateEngagementName(computeStandardEngagementName(klass));
    }

    /**
     * Check if the current input engagement activity name should
     * be translated to another activity name again.
     * @param originalName The name as returned by the engagement
     *                     api
     * @return The activityName to be used.
     */
    protected static String translateEngagementName(String originalName){
        // An explicit override wins; any other name falls back to dropping "Android".
        return engagementNamesTranlations.containsKey(originalName) ?
                engagementNamesTranlations.get(originalName) : autoTranslateName(originalName);
    }

    /**
     * Specify that this activity has started on top of the activity stack
     *
     * @param activity
     */
    public void onActivityResumed(final Activity activity) {
        final String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        if(isReportAllowed(activityNameOnEngagement)){
            // Only this overload filters ignored screens. The named and extras overloads always
            // report.
            EngagementAgent.getInstance(activity).startActivity(activity, activityNameOnEngagement, null);
        }
    }

    /**
     * Specify that this activity has started on top of the activity stack
     * specifying a specific name for tracking the activity.
     *
     * @param activity
     * @param activityNameOnAnalytics the specific name for tracking the
     * activity
     * @param extras can be null or empty
     */
    public void onActivityResumed(final Activity activity,
            final String activityNameOnAnalytics,
            final Bundle extras) {
        // Caller-supplied names are translated too, so a name that contains "Android" will be
        // shortened.
        final String translatedName = translateEngagementName(activityNameOnAnalytics);
        EngagementAgent.getInstance(activity).startActivity(activity, translatedName, extras);
    }

    /**
     * Filter out the activities which should not be reported.
     * @param activityNameOnEngagement The name of the activity to be checked
     * @return true if the activity should be reported, false if should be ignored.
     */
    private boolean isReportAllowed(final String activityNameOnEngagement) {
        if (engagementNotAllowedActivities.contains(activityNameOnEngagement)) {
            return false;
        }
        return true;
    }

    /**
     * Specify that this activity has started on top of the activity stack
     *
     * @param activity
     * @param extras can be null or empty
     */
    public void onActivityResumed(Activity activity, Bundle extras) {
        final String activityNameOnEngagement = getActivityTranslatedEngagementName(activity.getClass());
        onActivityResumed(activity, activityNameOnEngagement, extras);
    }

    /**
     * Specify that this activity has completed
     *
     * @param activity
     */
    public void onActivityPaused(Activity activity) {
        // Ends whichever activity the agent considers current; the given activity is used only to
        // obtain the agent.
        EngagementAgent.getInstance(activity).endActivity();
    }

    /**
     * Specify that a generic event happened during this session but has
     * session scope (for example, to specify that the user has logged in into an
     * account)
     *
     * @param session_event_title
     * @param message
     */
    public void sendSessionEvent(Context context, String session_event_title, Bundle message) {
        EngagementAgent.getInstance(context).sendSessionEvent(session_event_title, message);
    }

    /**
     * Specify that a generic event has happened.
     *
     * @param event_title
     * @param message
     */
    public void sendEvent(Context context, String event_title, Bundle message) {
        EngagementAgent.getInstance(context).sendEvent(event_title, message);
    }

    /**
     * Specify that a generic error has happened during this session but has
     * session scope (for example, to specify that the login was not performed because
     * of a password validation error)
     *
     * @param session_error_title
     * @param message
     */
    public void sendSessionError(Context context, String session_error_title, Bundle message) {
        EngagementAgent.getInstance(context).sendSessionError(session_error_title, message);
    }

    /**
     * An error has happened outside the scope of the current session
     * (for example, to specify that a crash has happened)
     *
     * @param error_title
     * @param message
     */
    public void sendError(Context context, String error_title, Bundle message) {
        EngagementAgent.getInstance(context).sendError(error_title, message);
    }

    /**
     * Specify that a job of a certain kind is starting outside the scope of any session
     *
     * @param job_title
     * @param message
     */
    public void startJob(Context context, String job_title, Bundle message) {
        EngagementAgent.getInstance(context).startJob(job_title, message);
    }

    /**
     * Specify that a generic event happened during the job that belongs to the specified job type,
     * until the time the job is completed
     *
     * @param job_title
     * @param job_event
     * @param message
     */
    public void sendJobEvent(Context context, String job_event, String job_title, Bundle message) {
        EngagementAgent.getInstance(context).sendJobEvent(job_event, job_title, message);
    }

    /**
     * Specify that a generic error happened during the job with the specified title
     *
     * @param job_error
     * @param job_title
     * @param message
     */
    public void sendJobError(Context context, String job_error, String job_title, Bundle message) {
        EngagementAgent.getInstance(context).sendJobError(job_error, job_title, message);
    }

    /**
     * Complete the job with the specified job_title
     *
     * @param job_title
     */
    public void endJob(Context context, String job_title) {
        EngagementAgent.getInstance(context).endJob(job_title);
    }

    /**
     * Initialize the SDK with the Azure endpoint from the customization.
     *
     * @param applicationContext
     */
    public void init(Context applicationContext) {
        Customization customization = Controller.getInstance().getCustomization();

        EngagementConfiguration engagementConfiguration = new EngagementConfiguration();
        // A null endpoint from the customization is passed straight to the SDK configuration.
        engagementConfiguration.setConnectionString(customization.getAzureEndpoint());
        EngagementAgent.getInstance(applicationContext).init(engagementConfiguration);
    }

    public void sendAppInfo(String key, long value) {
        Bundle appInfo = new Bundle();
        appInfo.putLong(key, value);
        sendAppInfo(appInfo);
    }

    public void sendAppInfo(String key, String value) {
        Bundle appInfo = new Bundle();
        appInfo.putString(key, value);
        sendAppInfo(appInfo);
    }

    /**
     * {@inheritDoc}
     */
    public void sendAppError(String name, HashMap<String, String> map) {
        // Unlike the activity and event methods, the app-level senders check consent themselves,
        // because callers reach them without going through MonitorReporter.
        if (isEnabled()) {
            Bundle bundle = AndroidUtils.convertStringHashmapToBundle(map);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Send AppInfo event: " + bundle.toString());
            }
            // Uses the application context, because these calls receive no Context. The cast
            // requires the Android platform environment.
            Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
            EngagementAgent.getInstance(c).sendError(name, bundle);
        }
    }

    private boolean isEnabled() {
        return Controller.getInstance().isMonitorFrameworkEnabledAndAllowedByUserToSentInformation();
    }

    private void sendAppInfo(Bundle bundle) {
        if (isEnabled()) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Send AppInfo event: " + bundle.toString());
            }
            Context c = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
            EngagementAgent.getInstance(c).sendAppInfo(bundle);
        }
    }

    /**
     * Returns the raw Engagement name without translation, unlike the names that are actually
     * reported.
     */
    public String getActivityName(Class klass) {
        return EngagementAgentUtils.buildEngagementActivityName(klass);
    }

    public String getMonitorId() {
        return "AZURE";
    }


    /**
     * Sends the device ID computed the way Capptain does as a property of
     * the Azure analytics data.
     * @param context The current context
     */
    public void migrateFromCapptainToAzure(Context context) {
        String uid = null;
        // Try to retrieve to Capptain deviceId from Preference Manager
        {
            // An id already stored under these preference keys takes priority over recomputing it.
            SharedPreferences pref = context.getSharedPreferences("capptain.deviceid", Context.MODE_PRIVATE);
            uid = pref.getString("deviceID", null);
        }

        // If deviceID is not found we will create it here, similarly to Capptain SDK
        if (uid == null) {

            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Using MD5 HASH for generating the UID
            if (id != null) {
                try {
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    // The input is brand, model and ANDROID_ID concatenated with no separator,
                    // encoded with the platform default charset. Changing either of these changes
                    // the resulting uid.
                    m.update((Build.BRAND + Build.MODEL + id).getBytes());

                    byte[] hash = m.digest();

                    StringBuilder hashS = new StringBuilder(hash.length * 2);
                    for (int i = 0; i < hash.length; i++) {

                        byte aByte = hash[i];
                        // Pads each byte to two hex digits, so the output is always 32 characters.
                        // For example, 0x0a becomes "0a" and not "a".
                        if ((aByte & 0xff) < 0x10) {
                            hashS.append("0");
                        }
                        hashS.append(Integer.toString(aByte & 0xff, 16));
                    }

                    uid = hashS.toString();
                } catch (NoSuchAlgorithmException e) {
                    // If MD5 is unavailable, uid stays null and nothing is sent.
                    Log.error("", "Error migrating capptain to azure", e);
                }
            }
        }

        // If deviceID is not null, set it as property
        if (uid != null) {
            Bundle bundle = new Bundle();
            bundle.putString("uid_capp", uid);
            EngagementAgent.getInstance(context).sendAppInfo(bundle);
        }
    }

}
