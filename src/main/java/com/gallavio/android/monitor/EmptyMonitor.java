/*
 * Implements the Monitor callbacks as no-ops: activity, event, error, job and app-info reports
 * passed to it are dropped, and the two name getters return an empty string.
 */
package com.gallavio.android.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Monitor that does not do anything.
 */
public class EmptyMonitor implements Monitor {

    /**
     * Drops the resume without reading the activity, so a null activity raises no error here.
     */
    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity, String activityNameOnAnalytics,
            Bundle extras) {

    }

    @Override
    public void onActivityResumed(Activity activity, Bundle extras) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void sendSessionEvent(Context context, String session_event_title, Bundle extras) {

    }

    @Override
    public void sendEvent(Context context, String event_title, Bundle extras) {

    }

    @Override
    public void sendSessionError(Context context, String session_error_title, Bundle extras) {

    }

    @Override
    public void sendError(Context context, String error_title, Bundle extras) {

    }

    @Override
    public void startJob(Context context, String job_title, Bundle extras) {

    }

    @Override
    public void sendJobEvent(Context context, String job_event, String job_title, Bundle extras) {

    }

    @Override
    public void sendJobError(Context context, String job_error, String job_title, Bundle extras) {

    }

    @Override
    public void endJob(Context context, String job_title) {

    }

    /**
     * Nothing is set up, so calls made before or without init behave exactly as after it.
     */
    @Override
    public void init(Context context) {

    }

    @Override
    public void sendAppInfo(String key, String value) {

    }

    @Override
    public void sendAppInfo(String key, long value) {

    }

    /**
     * The map is neither read nor kept, so null or empty maps are accepted alike.
     */
    @Override
    public void sendAppError(String key, HashMap<String, String> map) {

    }

    @Override
    public String getActivityName(Class klass) {
        // Gives the same empty name for any class, null included, instead of computing one.
        return "";
    }

    @Override
    public String getMonitorId() {
        // Returns an empty identifier instead of a named monitor id.
        return "";
    }

}
