// Stand-in for Azure Mobile Engagement's EngagementConfiguration (not served by any registry).
package com.microsoft.azure.engagement;

public class EngagementConfiguration {

    private String connectionString;

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }
}
