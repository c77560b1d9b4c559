package com.gallavio.client.source.scanner;

/**
 * What a media scan does.
 */
public class MediaScannerOptions {

    /** Read the device's media store. */
    public boolean scanFromMediaProvider;
    /** Walk the camera folders when the media store gives nothing. */
    public boolean fallbackToFileSystem;
    /** Put every new file among the excluded items instead of the items to upload. */
    public boolean excludeAllNewItems;
    /** Drop excluded items whose file is gone. */
    public boolean checkExcludedMetadataIntegrity;
}
