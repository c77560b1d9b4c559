// Stand-in for Azure Mobile Engagement's EngagementAgent (not served by any registry).
package com.microsoft.azure.engagement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps, in order, every screen, event, error, job and app info it is sent, so a run can read them
 * with getEntries(); the screen shown now is getCurrentActivity().
 */
public class EngagementAgent {

    /** One report: kind ("activity", "endActivity", "sessionEvent", "event", "sessionError",
     *  "error", "startJob", "jobEvent", "jobError", "endJob", "appInfo"), name, job, extras. */
    public static final class Entry {
        public final String kind;
        public final String name;
        public final String job;
        public final Bundle extras;

        Entry(String kind, String name, String job, Bundle extras) {
            this.kind = kind;
            this.name = name;
            this.job = job;
            this.extras = extras;
        }

        @Override
        public String toString() {
            return kind + ":" + name + (job == null ? "" : "@" + job) + (extras == null ? "" : " " + extras);
        }
    }

    private static EngagementAgent instance;

    private final List<Entry> entries = new ArrayList<Entry>();
    private EngagementConfiguration configuration;
    private String currentActivity;

    /**
     * Unlike the real agent, which sends its reports to the Engagement service, this stub ignores
     * the context and only records each report in memory for getEntries().
     */
    public static synchronized EngagementAgent getInstance(Context context) {
        if (instance == null) {
            instance = new EngagementAgent();
        }
        return instance;
    }

    public synchronized void init(EngagementConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized EngagementConfiguration getConfiguration() {
        return configuration;
    }

    public synchronized List<Entry> getEntries() {
        return new ArrayList<Entry>(entries);
    }

    public synchronized String getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The activity argument is ignored here; only the name is kept and recorded.
     */
    public synchronized void startActivity(Activity activity, String activityName, Bundle extras) {
        currentActivity = activityName;
        add("activity", activityName, null, extras);
    }

    public synchronized void endActivity() {
        add("endActivity", currentActivity, null, null);
        currentActivity = null;
    }

    public void sendSessionEvent(String name, Bundle extras) {
        add("sessionEvent", name, null, extras);
    }

    public void sendEvent(String name, Bundle extras) {
        add("event", name, null, extras);
    }

    public void sendSessionError(String name, Bundle extras) {
        add("sessionError", name, null, extras);
    }

    public void sendError(String name, Bundle extras) {
        add("error", name, null, extras);
    }

    public void startJob(String name, Bundle extras) {
        add("startJob", name, name, extras);
    }

    public void sendJobEvent(String name, String jobName, Bundle extras) {
        add("jobEvent", name, jobName, extras);
    }

    public void sendJobError(String name, String jobName, Bundle extras) {
        add("jobError", name, jobName, extras);
    }

    public void endJob(String name) {
        add("endJob", name, name, null);
    }

    public void sendAppInfo(Bundle appInfo) {
        add("appInfo", null, null, appInfo);
    }

    private synchronized void add(String kind, String name, String job, Bundle extras) {
        entries.add(new Entry(kind, name, job, extras == null ? null : new Bundle(extras)));
    }
}
