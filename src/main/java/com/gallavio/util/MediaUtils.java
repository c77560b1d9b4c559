package com.gallavio.util;

import java.util.Vector;

/** Media operations of the platform: image resizing, thumbnails, storage folders, metadata. */
public interface MediaUtils {

    /** Metadata of a music file. */
    public static class MusicContentMetadata {
        /**
         * Fields are public and may stay null when a value is unknown to the implementation.
         */
        public String title;
        public String artist;
        public String album;
        public String duration;
        public String trackNumber;
        public String genre;
    }

    Dimension getPreferredThumbnailDimension();

    Dimension getPreferredPreviewDimension();

    boolean resizeImage(String inFileName, String outFileName, int newWidth, int newHeight);

    boolean resizeImage(String inFileName, String outFileName, int newWidth, int newHeight, int rotateDegrees);

    /**
     * The shorter resizeImage overloads take the same arguments minus the trailing rotation and
     * crop options.
     */
    boolean resizeImage(String inFileName, String outFileName, int newWidth, int newHeight, int rotateDegrees,
            boolean cropImage);

    Vector<String> getDCIMDirectoriesPath();

    /**
     * The overload without arguments works out the card roots itself.
     */
    Vector<String> getDCIMDirectoriesPath(Vector<String> sdCardsRootPaths);

    Vector<String> getDCIMBuckets();

    String getDCIMDirectoryPath(String sdCardRootPath);

    String getDCIMBucketWithMostRecentItems();

    Vector<String> getAllStorageCardsAvailable();

    void deleteMediaItemFromProvider(String mediaItemPath, String mimeType);

    boolean createVideoThumbnail(String videoFile, String thumbFile, int width, int height);

    long getVideoDuration(long mediaProviderId);

    void refreshMediaProvider(String filename);

    MusicContentMetadata getMusicMetadata(String fname);

    /** @param uri a file:// URI */
    boolean itemExists(String uri);

    /** True when the "faces detected" hint was already shown for any of the given item ids. */
    boolean isFaceHintHasBeenDisplayedForAnyOf(Vector<Long> itemIds);

    /**
     * Marks one item; isFaceHintHasBeenDisplayedForAnyOf then reports true for any vector that
     * contains this id.
     */
    void setFaceHintHasBeenDisplayed(Long itemId);
}
