package com.gallavio.client.source.metadata;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.Collection;

/**
 * Helpers over the columns of a media items table.
 */
public class MediaMetadataUtils {

    /**
     * Logging tag; every error in these helpers is logged under it and turned into a null or -1
     * result.
     */
    private static final String TAG_LOG = MediaMetadataUtils.class.getSimpleName();

    /** The row of the item, or null when it is not in the table. */
    public static Tuple retrieveItemTuple(Long itemId, Table metadata) {
        if (itemId == null || metadata == null) {
            return null;
        }
        QueryResult result = null;
        try {
            QueryFilter filter = metadata.createQueryFilter();
            // Matches on the row key; -1 asks for no ordering column, and only the first match is
            // returned.
            filter.setValueFilter(metadata.getColIndexOrThrow(Table.KEY_COLUMN), false, QueryFilter.EQUAL, itemId);
            result = metadata.query(filter, -1, true);
            return result.hasMoreElements() ? result.nextElement() : null;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read item " + itemId, e);
            return null;
        } finally {
            // Closed on every path, including after the return above hands back a row.
            if (result != null) {
                result.close();
            }
        }
    }

    public static boolean isCopyrighted(Tuple item) {
        return getLong(item, MediaMetadata.COPYRIGHTED) == 1;
    }

    public static boolean isFacebookItem(Tuple item) {
        // Case-insensitive; a missing origin is null and never matches.
        return "facebook".equalsIgnoreCase(getString(item, MediaMetadata.ORIGIN));
    }

    /** True when the item's content is not on this device. */
    public static boolean isRemoteItem(Tuple item) {
        if (item == null) {
            return false;
        }
        String path = getString(item, MediaMetadata.ITEM_PATH);
        // A missing or empty path counts as remote, and so does a path whose file has since been
        // removed from the device.
        return path == null || path.length() == 0 || !new File(path).exists();
    }

    /** True when one of the items has not reached the server yet. */
    public static boolean containsLocalOnlyItems(Collection<Long> itemIds, Table metadata) {
        // itemIds must not be null. Ids not found in the table are skipped rather than counted as
        // local.
        for (Long id : itemIds) {
            Tuple item = retrieveItemTuple(id, metadata);
            // A row with no GUID has not been sent to the server yet.
            if (item != null && getString(item, MediaMetadata.GUID) == null) {
                return true;
            }
        }
        return false;
    }

    /** The non-deleted row whose content is the given file, or null. */
    public static Tuple findItemForLocalFile(File file, Table metadata) {
        QueryResult result = null;
        try {
            QueryFilter filter = metadata.createQueryFilter();
            filter.setValueFilter(metadata.getColIndexOrThrow(MediaMetadata.ITEM_PATH), false,
                    QueryFilter.EQUAL, file.getAbsolutePath());
            result = metadata.query(filter, -1, true);
            while (result.hasMoreElements()) {
                Tuple item = result.nextElement();
                // Only DELETED == 1 is skipped; an undefined flag (-1) counts as a live row. The
                // first live row for the path wins.
                if (getLong(item, MediaMetadata.DELETED) != 1) {
                    return item;
                }
            }
        } catch (Exception e) {
            // A lookup error is logged and reads as "no item", so callers treat the file as new.
            Log.error(TAG_LOG, "Cannot look up " + file, e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return null;
    }

    /** The column's text, or null when the tuple lacks it or it is undefined. */
    public static String getString(Tuple item, String column) {
        if (item == null) {
            return null;
        }
        try {
            // A column the tuple does not have throws IllegalArgumentException, caught below.
            return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The column's value, or -1 when the tuple lacks it or it is undefined. */
    public static long getLong(Tuple item, String column) {
        if (item == null) {
            return -1;
        }
        try {
            Long v = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow(column));
            // A stored -1 cannot be told apart from an undefined value.
            return v == null ? -1 : v.longValue();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Makes the thumbnail of a picture (resized and cropped) or of a video (a frame) from its
     * content file, as "name.jpg" in the app's thumbnails folder.
     *
     * @param type the SAPI data type of the item ("picture" or "video"; others get none)
     * @return the thumbnail's path, or null when none could be made
     */
    public static String createThumbnail(String contentPath, String type, String name) {
        boolean video = "video".equals(type);
        // A null path or any type other than "picture" or "video" gets no thumbnail.
        if (contentPath == null || !(video || "picture".equals(type))) {
            return null;
        }
        try {
            // This cast only works on the Android environment; a ClassCastException is caught
            // below and gives null.
            File dir = new File(((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext()
                    .getFilesDir(), "thumbnails");
            // The result is ignored; if the folder cannot be made, the thumbnail write fails and
            // null is returned.
            dir.mkdirs();
            // The path depends only on name, so two items given the same name share one thumbnail
            // file.
            String thumbnail = new File(dir, name + ".jpg").getAbsolutePath();
            MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
            Dimension size = mediaUtils.getPreferredThumbnailDimension();
            boolean made = video
                    ? mediaUtils.createVideoThumbnail(contentPath, thumbnail, size.getWidth(), size.getHeight())
                    : mediaUtils.resizeImage(contentPath, thumbnail, size.getWidth(), size.getHeight(), 0, true);
            return made ? thumbnail : null;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot make the thumbnail of " + contentPath, e);
            return null;
        }
    }
}
