package com.gallavio.android.monitor.capptain;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.AndroidNotificationScreen;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.monitor.CommonMonitor;
import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.ubikod.capptain.android.sdk.CapptainAgent;
import com.ubikod.capptain.android.sdk.CapptainAgentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CapptainMonitor.java
 * The Monitor class that implements report for Capptain
 */
public class CapptainMonitor extends CommonMonitor {

    /** Define the name of all special projection.
     * If you want to rename an activity, the key is the name of the activity and
     * the value is its name inside Capptain
     */
    private static Map<String, String> capptainNamesTranlations = generateNamesTranslations();
    /**
     * This must stay below the translations map. Static fields are initialized in textual order,
     * and building this list calls translateCapptainName(), which reads capptainNamesTranlations.
     * If the two lines were swapped, the map would still be null and class loading would fail with
     * a NullPointerException.
     */
    private static List<String> capptainNotAllowedActivities = generateNotAllowedActivitiesList();

    /** Generates the names translations
     * @return a map with name overrides
     */
    private static Map<String, String> generateNamesTranslations() {
        // Keys are the untranslated standard names from computeStandardCapptainName(). Values are
        // the final names, and they are used as-is without auto-translation.
        HashMap<String, String> result = new HashMap<String, String>();

        // If the automatic translation is fine, there's no point into putting an entity here
        result.put(computeStandardCapptainName(AndroidSignupScreen.class), MonitorReporter.ActivityOverride.SignUpScreen.toString());
        result.put(computeStandardCapptainName(AndroidNotificationScreen.class), MonitorReporter.ActivityOverride.NotificationScreen.toString());
        result.put(computeStandardCapptainName(ResetActivity.class), MonitorReporter.ActivityOverride.ResetActivity.toString());
        result.put(computeStandardCapptainName(AndroidSaveToScreen.class), MonitorReporter.ActivityOverride.SaveToScreen.toString());
        result.put(computeStandardCapptainName(IntroduceYourselfEditProfileActivity.class), MonitorReporter.ActivityOverride.IntroduceYourselfEditProfileActivity.toString());
        result.put(computeStandardCapptainName(AndroidReceiveShare.class), MonitorReporter.ActivityOverride.ReceiveShare.toString());

        return result;
    }

    /** Generates the list of ignored activities
     * @return the list of ignored activities
     */
    private static List<String> generateNotAllowedActivitiesList() {
        List<String> result = new ArrayList<String>();

        // Entries are stored in translated form because isReportAllowed() compares against
        // translated names. Storing the raw names would never match.
        List<Class> ignoredScreens = getIgnoredScreens();
        for(Class c : ignoredScreens) {
            result.add(getActivityTranslatedCapptainName(c));
        }
        return result;
    }

    /** Auto-translates a name
     * @param originalString the name to be translated
     * @return the final name
     */
    private static String autoTranslateName(String originalString) {
        // This removes every occurrence of "Android", not just a prefix. For example,
        // "AndroidFooAndroid" becomes "Foo".
        return originalString.replace("Android","");
    }

    /** Compute the standard name for Capptain for the Activity (inside the <code>name</code> tag)
     * @param klass the class of the activity
     * @return the name of the activity as it's registered in Capptain
     */
    private static String computeStandardCapptainName(Class<?> klass) {
        return CapptainAgentUtils.buildCapptainActivityName(klass);
    }

    /** Get the name as it will show in the GUI
     * @param klass The activity
     * @return the translated name
     */
    protected static String getActivityTranslatedCapptainName(Class<?> klass) {
        return translateCapptainName(computeStandardCapptainName(klass));
    }

    /** Translates the name of the activity which will appear on Capptain
     * @param originalName the name of the activity as it is on Capptain
     * @return the translated name which will appear on Capptain web-site
     */
    protected static String translateCapptainName(String originalName) {

        // If there exists a name for the translated name in Capptain (a override) then use it
        if (capptainNamesTranlations.containsKey(originalName)) {
            return capptainNamesTranlations.get(originalName);

            // Otherwise autotranslate it
        } else {
            return autoTranslateName(originalName);
        }
    }

    /**
     * Only this overload checks the ignored-activities list. The overloads that take extras always
     * report.
     */
    public void onActivityResumed(Activity activity) {
        String activityNameOnCapptain = getActivityTranslatedCapptainName(activity.getClass());
        if (isReportAllowed(activityNameOnCapptain)) {
            CapptainAgent.getInstance(activity).startActivity(activity, activityNameOnCapptain, null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity, String activityNameOnCapptain, Bundle extras) {
        // When called from the two-argument overload, the name has already been translated once.
        // It is translated a second time here, so overrides keyed on raw names will not match
        // again.
        String translatedName = translateCapptainName(activityNameOnCapptain);
        CapptainAgent.getInstance(activity).startActivity(activity, translatedName, extras);
    }

    private boolean isReportAllowed(String translatedName) {
        // This expects a translated name. Passing a raw standard name would bypass the ignore
        // list.
        return !capptainNotAllowedActivities.contains(translatedName);
    }

    /** 
     * Start monitoring for activity
     * @param activity the activity being resumed
     * @param intentExtras the extras to report with the activity
     */
    public void onActivityResumed(Activity activity, Bundle intentExtras) {
        String activityNameOnCapptain = getActivityTranslatedCapptainName(activity.getClass());
        onActivityResumed(activity, activityNameOnCapptain, intentExtras);
    }

    /** 
     * End monitoring for activity
     * */
    public void onActivityPaused(Activity activity) {
        // No activity name is passed. The agent ends whichever activity is current, so pause calls
        // must pair with the preceding resume.
        CapptainAgent.getInstance(activity).endActivity();
    }

    /** Sends a session event
     * @param context the Android context (needed to send this request)
     * @param session_event_title the title of the event
     * @param data the data relative to the event
     */
    public void sendSessionEvent(Context context, String session_event_title, Bundle data) {
        CapptainAgent.getInstance(context).sendSessionEvent(session_event_title, data);
    }

    /** Sends an event
     * @param context the Android context (needed to send this request)
     * @param event_title the title of the event
     * @param data the data relative to the event
     */
    public void sendEvent(Context context, String event_title, Bundle data) {
        CapptainAgent.getInstance(context).sendEvent(event_title, data);
    }

    /** Sends a session error
     * @param context the Android context (needed to send this request)
     * @param session_error_title the title of the session error
     * @param data the data relative to the event
     */
    public void sendSessionError(Context context, String session_error_title, Bundle data) {
        CapptainAgent.getInstance(context).sendSessionError(session_error_title, data);
    }

    /** Sends an error
     * @param context the Android context (needed to send this request)
     * @param error_title the title of the error
     * @param data the data relative to the event
     */
    public void sendError(Context context, String error_title, Bundle data) {
        CapptainAgent.getInstance(context).sendError(error_title, data);
    }

    /** Starts a job
     * @param context the Android context (needed to send this request)
     * @param job_title the title of the job
     * @param data the data relative to the event
     */
    public void startJob(Context context, String job_title, Bundle data) {
        CapptainAgent.getInstance(context).startJob(job_title, data);
    }

    /** Sends a job event
     * @param context the Android context (needed to send this request)
     * @param job_event the title of the event
     * @param job_title the title of the job
     * @param data the data relative to the event
     */
    public void sendJobEvent(Context context, String job_event, String job_title, Bundle data) {
        CapptainAgent.getInstance(context).sendJobEvent(job_event, job_title, data);
    }

    /** Sends a job error
     * @param context the Android context (needed to send this request)
     * @param job_error the title of the error
     * @param job_title the title of the job
     * @param data the data relative to the event
     */
    public void sendJobError(Context context, String job_error, String job_title, Bundle data) {
        CapptainAgent.getInstance(context).sendJobError(job_error, job_title, data);
    }

    /** Ends a job
     * @param context the Android context (needed to send this request)
     * @param job_title the title of the job
     */
    public void endJob(Context context, String job_title) {
        CapptainAgent.getInstance(context).endJob(job_title);
    }

    /** {@inheritDoc} */
    public void init(Context context) {
    }
    
    /**
     * This returns the raw standard name, without overrides or the "Android" removal, unlike
     * getActivityTranslatedCapptainName().
     */
    public String getActivityName(Class klass) {        
        return CapptainAgentUtils.buildCapptainActivityName(klass);
    }

    /** {@inheritDoc} */
    public String getMonitorId() {
        // This is the identifier this monitor is reported under. Changing it changes how callers
        // distinguish this monitor from others.
        return "CAPPTAIN";
    }

    /** {@inheritDoc} */
    public void sendAppInfo(String key, String value) {
        // This builds a one-entry bundle. Each call sends a single key/value pair.
        Bundle appInfo = new Bundle();
        appInfo.putString(key, value);
        sendAppInfo(appInfo);
    }

    /** {@inheritDoc} */
    public void sendAppInfo(String key, long value) {
        Bundle appInfo = new Bundle();
        appInfo.putLong(key, value);
        sendAppInfo(appInfo);
    }

    /** {@inheritDoc} */
    public void sendAppError(String key, HashMap<String, String> map) {
        // Every value in the map is sent as a string entry of the bundle. The key parameter is not
        // put into the bundle.
        Bundle bundle = AndroidUtils.convertStringHashmapToBundle(map);
        // The cast requires the platform environment to be a PlatformEnvironmentImpl; any other
        // implementation throws ClassCastException. The application context is used because no
        // Context is passed in.
        Context c = ((PlatformEnvironmentImpl)PlatformEnvironment.getInstance()).getAppContext();
        CapptainAgent.getInstance(c).sendAppInfo(bundle);
    }

    private void sendAppInfo(Bundle bundle) {
        // This uses the same application-context lookup and cast requirement as sendAppError().
        Context c = ((PlatformEnvironmentImpl)PlatformEnvironment.getInstance()).getAppContext();
        CapptainAgent.getInstance(c).sendAppInfo(bundle);
    }
}
