/*
 * Declares the reporting calls the app makes to an analytics framework: screen visits tied to
 * activity resume and pause, one-off and session events and errors, jobs that start, report and
 * end under a title, and app-wide info values and errors.
 */
package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Reports screens, events, errors, jobs and app info to an analytics framework.
 */
public interface Monitor {

    void onActivityResumed(Activity activity);

    /**
     * Variant that gives the screen an explicit analytics name and attaches extras.
     */
    void onActivityResumed(Activity activity, String activityNameOnAnalytics, Bundle extras);

    void onActivityResumed(Activity activity, Bundle extras);

    void onActivityPaused(Activity activity);

    void sendSessionEvent(Context context, String session_event_title, Bundle extras);

    void sendEvent(Context context, String event_title, Bundle extras);

    void sendSessionError(Context context, String session_error_title, Bundle extras);

    void sendError(Context context, String error_title, Bundle extras);

    void startJob(Context context, String job_title, Bundle extras);

    /**
     * job_title ties the event to a job opened by startJob with that title; sendJobError does the
     * same for errors.
     */
    void sendJobEvent(Context context, String job_event, String job_title, Bundle extras);

    void sendJobError(Context context, String job_error, String job_title, Bundle extras);

    void endJob(Context context, String job_title);

    void init(Context context);

    void sendAppInfo(String key, String value);

    void sendAppInfo(String key, long value);

    void sendAppError(String key, HashMap<String, String> map);

    /**
     * Maps an activity class to the name it is reported under.
     */
    String getActivityName(Class klass);

    String getMonitorId();
}
