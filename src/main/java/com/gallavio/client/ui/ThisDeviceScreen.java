/*
 * Screen whose per-source state is set by source id: sync progress, secured and unsecured counts,
 * icon background and buttons. It also has a hook that reports an upload to analytics.
 */
package com.gallavio.client.ui;

public interface ThisDeviceScreen extends Screen {

    void setSourceSyncInProgress(int sourceId, boolean inProgress);

    void setSourceMessage(int sourceId, int secured, int unsecured);

    void setSourceTitleCounter(int sourceId, int unprotectedCount);

    void setSourceIconBackground(int sourceId, boolean unprotected);

    void setSourceButtons(int sourceId, boolean protectedItems, boolean unprotectedItems);

    void reportUploadToAnalytics(String sourceName);
}
