package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

/**
 * Cross-monitor helper which sends analytics to the configured monitor:
 *  - reportEvent : sends an event with a tag and a bundle
 *  - reportActivityResume : reports the resume of an activity with a tag and a bundle
 *  - reportEventStartAsActivityResume / reportEventCompletedAsActivityPause :
 *    wrappers used to report an event as if it was an activity.
 * Nothing is reported unless the monitor framework is enabled and allowed
 * by the user.
 */
public class MonitorReporter {

    public static final String TAG_LOG = MonitorReporter.class.getSimpleName();

    /**
     * Send a tracking event for an instantaneous usage, with no parameters.
     * @param context The application context
     * @param eventTag The event to track
     */
    public static void reportEvent(Context context, String eventTag){
        // Bundle.EMPTY stands in for missing parameters, so monitors never receive a null bundle
        // from this overload.
        reportEvent(context, eventTag, Bundle.EMPTY);
    }

    /**
     * Send a tracking event for an instantaneous usage.
     * @param context The application context
     * @param eventTag The event to track
     * @param bundle The parameters of the event
     */
    public static void reportEvent(Context context, String eventTag, Bundle bundle){
        Controller controller = Controller.getInstance();
        // This check is the user's consent gate. Neither logging nor sending happens when
        // monitoring is disabled.
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            tryLogMonitorUsage(eventTag, bundle);

            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            monitor.sendEvent(context, eventTag, bundle);
        }
    }

    /**
     * The string is only built when TRACE is loggable, so the concatenation costs nothing in
     * release logging.
     */
    private static void tryLogMonitorUsage(String eventTag, Bundle bundle) {
        if(Log.isLoggable(Log.TRACE)){
            Log.trace(TAG_LOG, "Monitor enabled: " + eventTag + ", parameters: " +  bundle);
        }
    }

    /**
     * Report the end of an event as the pause of an activity.
     * @param fakeActivity The fake activity (along with the event title) to be
     *                     used to report the event
     */
    public static void reportEventCompletedAsActivityPause(Activity fakeActivity){
        // A null activity is only logged here; execution continues, so a null is still passed to
        // the monitor below.
        if(fakeActivity == null){
            if(Log.isLoggable(Log.INFO)){
                Log.info(TAG_LOG, "unable to report event completed with null fakeactivity");
            }
        }
        Controller controller = Controller.getInstance();
        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            // A null tag and bundle are passed because a pause carries neither. The trace then
            // shows "null" for both.
            tryLogMonitorUsage(fakeActivity, null, null);

            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            // Pairs with the resume of the same fake activity. The monitor ends whatever activity
            // is currently open.
            monitor.onActivityPaused(fakeActivity);
        }
    }


    /**
     * Report the start of an event as the resume of a fake activity, with
     * Bundle.EMPTY as parameters.
     * @param fakeActivity The fake activity (along with the event title) to be
     *                     used to report the event
     * @param eventTagToMaskAsActivity The name of the fake event as the image
     *                                 of an imaginary activity.
     */
    public static void reportEventStartAsActivityResume(Activity fakeActivity, String eventTagToMaskAsActivity){
        reportActivityResume(fakeActivity, eventTagToMaskAsActivity, Bundle.EMPTY);
    }

    /**
     * @see #reportEventStartAsActivityResume(Activity, String)
     * @param fakeActivity The fake activity (along with the event title) to be
     *                     used to report the event
     * @param eventTagToMaskAsActivity The name of the fake event as the image
     *                                 of an imaginary activity.
     * @param bundle The parameters of the event
     */
    public static void reportEventStartAsActivityResume(Activity fakeActivity, String eventTagToMaskAsActivity,
            Bundle bundle){
        reportActivityResume(fakeActivity, eventTagToMaskAsActivity, bundle);
    }

    /**
     * Report the resume of an activity under the given name, with
     * Bundle.EMPTY as parameters.
     *
     *  @param activity The activity to be always used to identify this tracking data.
     *  @param activityName The name of the event to send
     *
     */
    public static void reportActivityResume(Activity activity, String activityName){
        reportActivityResume(activity, activityName, Bundle.EMPTY);
    }

    /**
     * @see #reportActivityResume(Activity, String)
     * @param activity The activity to be always used to identify this tracking data.
     * @param eventTagToMaskAsActivity The name of the event to send
     * @param bundle The parameters of the event
     *
     */
    public static void reportActivityResume(Activity activity, String eventTagToMaskAsActivity, Bundle bundle){
        // Unlike reportEvent, this method takes no Context. The activity itself is what the
        // monitor uses to reach its backend.
        Controller controller = Controller.getInstance();

        // When the INFO level is not loggable, a null activity goes through with no trace at all.
        if(activity == null && Log.isLoggable(Log.INFO)){
            Log.info(TAG_LOG, "unable to report resume activity with null activity and tag " + eventTagToMaskAsActivity);
        }

        if (controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            tryLogMonitorUsage(activity, eventTagToMaskAsActivity, bundle);

            Monitor monitor = new MonitorHelper(controller.getCustomization()).getMonitor();
            monitor.onActivityResumed(activity, eventTagToMaskAsActivity, bundle);
        }
    }

    /**
     * Nothing is logged for a null activity, because its class name is needed for the message.
     */
    private static void tryLogMonitorUsage(Activity activity, String newTag, Bundle bundle) {
        if(activity != null && Log.isLoggable(Log.TRACE)){
            Log.trace(TAG_LOG, "Monitor enabled: sending " + newTag
                    + " (previously was " + activity.getClass().getSimpleName() + ") - parameters: " +  bundle);
        }
    }

    /**
     * Display names for renamed screens. Each value resolves through localization on every
     * toString call, so the reported name follows the current language resources.
     */
    public static enum ActivityOverride {

        SignUpScreen("monitor_tag_activity_rename_sign_up_screen"),
        NotificationScreen("monitor_tag_activity_rename_notification_screen"),
        ResetActivity("monitor_tag_activity_rename_reset_activity_screen"),
        SaveToScreen("monitor_tag_activity_rename_save_to_screen"),
        IntroduceYourselfEditProfileActivity("monitor_tag_activity_rename_introduce_yourself_edit_profile_activity_screen"),
        ReceiveShare("monitor_tag_activity_receive_share_screen"),
        SourceScreen("monitor_tag_activity_rename_source_screen");

        private final String localizationString;

        ActivityOverride(String localizationSting) {
            this.localizationString = localizationSting;
        }

        @Override
        public String toString() {
            // Depends on Controller and its localization being ready. Calling this during early
            // static initialisation requires both to exist already.
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }

    }

    /*
     * Standard Events names for all monitoring systems.
     */
    public static enum Event {

        SHARE("monitor_tag_generic_share");

        private final String localizationString;

        Event(String localizationSting) {
            this.localizationString = localizationSting;
        }

        @Override
        public String toString() {
            // The event name is resolved at send time, so it always matches the current
            // localization.
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }

    }

    /*
     * Standard Extras keys names for all monitoring systems.
     */
    public static enum Extra {

        ITEM("monitor_tag_item"),
        CLOUD("monitor_tag_cloud"),

        FACE_DETECTED_HINT_DISPLAYED("monitor_tag_face_detected_hint_displayed");

        private final String localizationString;

        Extra(String localizationSting) {
            this.localizationString = localizationSting;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }

    }

}
