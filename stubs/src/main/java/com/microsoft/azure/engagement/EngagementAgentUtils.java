// Stand-in for Azure Mobile Engagement's EngagementAgentUtils (not served by any registry).
package com.microsoft.azure.engagement;

public final class EngagementAgentUtils {

    private EngagementAgentUtils() {
    }

    /** The activity's simple class name without a trailing "Activity". */
    public static String buildEngagementActivityName(Class<?> activityClass) {
        String name = activityClass.getSimpleName();
        return name.endsWith("Activity") && name.length() > 8 ? name.substring(0, name.length() - 8) : name;
    }
}
