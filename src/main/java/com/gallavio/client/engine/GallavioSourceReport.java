package com.gallavio.client.engine;

import com.gallavio.sync.SyncReport;

/**
 * Result of one plugin sync: the metadata sync report and the content transfer counts.
 */
public class GallavioSourceReport {

    private final SyncReport metadataReport;

    public GallavioSourceReport(SyncReport metadataReport) {
        this.metadataReport = metadataReport;
    }

    /** May be null when the sync did not run. */
    public SyncReport getMetadataReport() {
        return metadataReport;
    }

    public int getUploadedItemsCount() {
        // With no report, the counts are zero and isSuccess() is false.
        return metadataReport == null ? 0 : metadataReport.getSentItems();
    }

    public int getDownloadedItemsCount() {
        return metadataReport == null ? 0 : metadataReport.getReceivedItems();
    }

    public boolean isSuccess() {
        return metadataReport != null && metadataReport.isSuccess();
    }

    public String toString() {
        return String.valueOf(metadataReport);
    }
}
