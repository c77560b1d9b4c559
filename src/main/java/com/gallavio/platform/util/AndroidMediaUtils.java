package com.gallavio.platform.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.gallavio.platform.FileAdapter;
import com.gallavio.util.BaseMediaUtils;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class used to discover and manipulate the storage cards files in a Android platform
 *
 *
 */
public class AndroidMediaUtils extends BaseMediaUtils {

    private static final String TAG_LOG =AndroidMediaUtils.class.getSimpleName();

    //position 0 is more relevant;
    private static final String  [] DCIM_BUCKET_CANDIDATES = {"Camera","100MEDIA", "100ANDRO", "100LGDSC"} ;

    /**
     * Flag to avoid multiple queries || invalid video durations calculations
     */
    private static boolean waitForVideoDuration = true;

    private Context appContext;

    /**
     * Empty constructor used to create a new AndroidMediaUtils object from a class implementing a Context.
     *
     */
    public AndroidMediaUtils(Context appContext) {
        // appContext may be null. Methods that check it throw IllegalStateException in that case.
        this.appContext = appContext;
    }

    /**
     * Gets the thumbnail dimension. This value is readed by values of the application
     *
     * @return an instance of Dimension with the width and height values
     */
    @Override
    public Dimension getPreferredThumbnailDimension() {
        // Both sizes come from dimension resources, already converted to pixels for the screen
        // density.
        return new Dimension(appContext.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_width),
                    appContext.getResources().getDimensionPixelSize(R.dimen.common_thumbnail_pixel_height));
    }

    @Override
    public Dimension getPreferredPreviewDimension() {
        return new Dimension(appContext.getResources().getDimensionPixelSize(
                R.dimen.common_preview_pixel_width),
                appContext.getResources().getDimensionPixelSize(R.dimen.common_preview_pixel_height));
    }

    @Override
    public boolean resizeImage(String inFileName, String outFileName,
            int newWidth, int newHeight)  {

        return resizeImage(inFileName, outFileName, newWidth, newHeight, 0);
    }


    @Override
    public boolean resizeImage(String inFileName, String outFileName,
            int newWidth, int newHeight, int rotateDegrees)  {

        return resizeImage(inFileName, outFileName, newWidth, newHeight, rotateDegrees, false);
    }

    /**
     * Resize a bitmap in a new dimension. The result is saved in a file specified in outFileName
     *
     * @param inFileName the source file to resize
     * @param outFileName the resized file
     * @param newWidth the wanted width
     * @param newHeight the wanted height
     *
     * @return true if the conversion is done, false otherwise
     */
    @Override
    public boolean resizeImage(String inFileName, String outFileName,
            int newWidth, int newHeight, int rotateDegrees, boolean cropImage)  {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resizing image " + inFileName + " to destination " + outFileName + " with new size " + newWidth + "x" + newHeight);
        }

        Bitmap newImage = null;
        InputStream is = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();


        try {
            FileAdapter fileAdapter = new FileAdapter(inFileName);

            // Decode image size, do not load all content to reduce memory usage
            opts.inJustDecodeBounds = true;
            opts.inSampleSize = 1;
            is = fileAdapter.openInputStream();
            BitmapFactory.decodeStream(is, null, opts);
            is.close();

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Original image size " + opts.outWidth + "x" + opts.outHeight);
            }
            boolean upscale = false;
            if (opts.outWidth < newWidth || opts.outHeight  < newHeight) {
                // The image is smaller, scale it up
                upscale = true;
            }

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Picks the largest power-of-two sample size that keeps both decoded sides above the
            // target. For example, 4000x3000 into 200x150 stops at 16, because 3000/32 = 93 is no
            // longer above 150, so the decoded image is about 250x187.
            while (newHeight < (opts.outHeight / (scale * 2)) &&
                newWidth < (opts.outWidth / (scale * 2)))
                scale *=2;

            // Load pre-scaled image to avoid loading large image into memory
            is = fileAdapter.openInputStream();
            // The stream opened just above is a fresh one, because the bounds pass consumed the
            // first.
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inSampleSize = scale;
            opts.inPurgeable = true;

            newImage = BitmapFactory.decodeStream(is, null, opts);
            is.close();

            // The decoder returns null when the file is not a decodable image, and that is
            // reported as false.
            if(newImage == null){
                return false;
            }

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Decoded image size " + newImage.getWidth() + "x" + newImage.getHeight()
                        + " (sample size " + scale + ")");
            }

            // Scaling happens only when the decoded image is larger than the target on both sides.
            // Otherwise it is saved at its decoded size without cropping, so the output can be
            // smaller than the target.
            if(newImage.getHeight() > newHeight && newImage.getWidth() > newWidth) {

                //Calculate the new dimensions preserving the proportion
                int fittedWidth = (newImage.getWidth() * newHeight / newImage.getHeight());
                // Both branches below fill the target box on both sides and let one side
                // overflow, which is what the centre crop needs.
                int fittedHeight = (newImage.getHeight() * newWidth / newImage.getWidth());

                Bitmap newScaledImage = null;

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "newh/oldh = " + (newHeight * 1.0 / newImage.getHeight()) + " neww/oldw " + (newWidth * 1.0 / newImage.getWidth()));
                }

                // Example: decoded 250x187 with target 200x150 gives fittedWidth = 200, so it scales
                // to 200x150. A 300x400 image gives fittedWidth = 112, below 200, so it scales to 200x266
                // instead. upscale is always false inside this branch, since the image already
                // exceeds the target on both sides.
                if(fittedWidth >= newWidth) {
                    //Width has been over scaled, create a new bitmap according to the
                    //height obtained
                    newScaledImage = Bitmap.createScaledBitmap(newImage,fittedWidth,newHeight,upscale);
                    newImage.recycle();
                    newImage = newScaledImage;

                } else {
                    //Height has been over scaled, create a new bitmap according to the
                    //with obtained
                    newScaledImage = Bitmap.createScaledBitmap(newImage,newWidth,fittedHeight,upscale);
                    newImage.recycle();
                    newImage = newScaledImage;
                }


                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Resized image size " + newImage.getWidth() + "x" + newImage.getHeight());
                }

                // The crop needs an image of at least newWidth x newHeight, which the scaling
                // above provides. For example, 200x266 is cut to 200x150 starting at y = 58.
                if (cropImage) {
                    //Apply crop to image if requested
                    newImage = cropImage(newWidth, newHeight, newImage);
                }

            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "picture does not need to be resized");
                }
            }

            // Only positive angles rotate. Zero or negative values leave the image unrotated.
            if (rotateDegrees > 0) {
                //Apply rotation if requested
                newImage = rotateImage(rotateDegrees, newImage);
            }

            boolean resizeSuccess = saveToFile(newImage, outFileName);

            if(newImage != null) {
                newImage.recycle();
            }

            return resizeSuccess;

        } catch(IOException ioex) {
            Log.error(TAG_LOG, "Cannot create image thumbnail", ioex);
            return false;

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioex) {
                    Log.error(TAG_LOG, "Cannot close input stream", ioex);
                }
            }
        }
    }

    /** Returns the DCIM paths of all storage cards available
     * @return the vector path of storage cards
     */
    @Override
    public Vector<String> getDCIMDirectoriesPath() {

       // May create DCIM and DCIM/Camera folders on each storage root as a side effect of
       // getDCIMDirectoryPath.
       Vector<String> sdCardsRootPaths = getAllStorageCardsAvailable();
       return getDCIMDirectoriesPath(sdCardsRootPaths);
    }

    /**
     * Returns the DCIM directories buckets paths from the DCIM base paths
     * @return Vector<String> the list of all DCIM directories paths, if any is found
     */
    @Override
    public Vector<String> getDCIMBuckets() {
        Vector<String> dcimFolders =  new Vector<String>();
        Vector<String> dcimPaths = getDCIMDirectoriesPath();

        if (dcimPaths != null && !dcimPaths.isEmpty()) {
            for (String dcimPath: dcimPaths) {
                File filesDirectory = new File(dcimPath);
                if (filesDirectory.isDirectory()) {
                    // Keeps direct children whose name matches a bucket candidate, ignoring case.
                    // Only directories are added to the result.
                    File[] folders = filesDirectory.listFiles(new FilenameFilter() {

                        @Override
                        public boolean accept(File container, String name) {
                            for (String directory: DCIM_BUCKET_CANDIDATES){
                                if (directory.equalsIgnoreCase(name)){
                                    return true;
                                }
                            }
                            return false;
                        }

                    });
                    for (File file: folders) {
                        if (file.isDirectory()) {
                            dcimFolders.add(file.getPath());
                        }
                    }
                }
            }
        }

        return dcimFolders;
    }

    @Override
    public Vector<String> getDCIMDirectoriesPath(Vector<String> sdCardsRootPaths) {

        // The result is never null; roots that yield no DCIM path are skipped, so it can be empty.
        Vector<String> dcimPaths = new Vector<String>();
        if (sdCardsRootPaths != null && sdCardsRootPaths.size() > 0) {
            for (String rootPath: sdCardsRootPaths) {
                String dcimPath = getDCIMDirectoryPath(rootPath);
                if (StringUtil.isNotNullNorEmpty(dcimPath)) {
                    dcimPaths.add(dcimPath);
                }
            }
        }
        if (dcimPaths.size() == 0) {
            if (Log.isLoggable(Log.DEBUG)) {
                if (sdCardsRootPaths == null || sdCardsRootPaths.size() == 0) {
                    Log.debug(TAG_LOG, "DCIM directories not found because root path is empty");
                } else {
                    Log.debug(TAG_LOG, "DCIM directories not found for the given paths");
                }
            }
        }
        return dcimPaths;
    }


    /*
     * Returns the DCIM path for an storage card if available
     * @return the DCIM path or null if the DCIM path was not found
     */
    @Override
    public String getDCIMDirectoryPath(String sdCardRootPath) {
        // Returns null only when the root is empty, missing, not a directory or cannot be listed.
        // Otherwise a DCIM folder is found or created, and its path is returned even if mkdirs
        // fails.
        String dcimPath = null;
        if (StringUtil.isNullOrEmpty(sdCardRootPath)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "DCIM directory not found because root path is empty");
            }
        } else {

            File root = new File(sdCardRootPath);
            if (root.exists() && root.isDirectory()) {
                String [] dirList = root.list();

                if (dirList != null) {
                    // If several entries match DCIM in different case, the last one listed wins.
                    for(String dir : dirList) {
                        if ("DCIM".equalsIgnoreCase(dir)) {
                            dcimPath = sdCardRootPath + File.separator + dir;
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Found DCIM directory: " + dcimPath);
                            }
                        }
                    }

                    if (dcimPath == null) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "DCIM directory was not found, creating it");
                        }
                        //Creating DCIM directory + Camera subdirectory
                        dcimPath = sdCardRootPath + File.separator + "DCIM";
                        File photoD = new File(dcimPath);
                        photoD.mkdirs();
                    }
                    File  camera = new File(dcimPath + File.separator + "Camera");
                    // Camera is created only when the path contains upper-case "DCIM". A found
                    // folder spelled in another case gets none.
                    if (dcimPath.contains("DCIM") && !camera.exists()){
                        camera.mkdirs();
                    }
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Cannot find DCIM directory from " + sdCardRootPath);
                    }
                }
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find DCIM directory from " + sdCardRootPath);
                }
            }

            if (StringUtil.isNullOrEmpty(dcimPath)) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "DCIM directory not found from " + sdCardRootPath);
                }
            }
        }
        return dcimPath;

    }

    private static final String FILE_PROTOCOL = "file://";
    private static final String STORAGE_EXTERNALSD_PATH = "external_sd";
    private static final String STORAGE_HTC_INCREDIBLE = "/mnt/emmc";

    /** Returns all the storage cards available.
     * @return the vector of paths
     */
    @Override
    public Vector<String> getAllStorageCardsAvailable() {

        BufferedReader bufReader = null;
        Vector<String> pathList = null;

        /*
         * The /proc/mounts file describes the mounted file systems.
         * We can use it to extract the mount points of the external storage card
         */
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;

            ArrayList<String> list = new ArrayList<String>();

            // Up to API 22 the mount table is parsed. Newer versions report only the primary
            // external storage.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
                while ((line = bufReader.readLine()) != null) {

                    if (line.contains("vfat") || line.contains("/mnt")) {

                        // Each /proc/mounts line reads "device mountpoint fstype options ..."; the
                        // second token is the mount point.
                        StringTokenizer st = new StringTokenizer(line, " ");
                        st.nextToken();
                        String mountPoint = st.nextToken();

                        // The primary external storage is always kept. continue stops the same
                        // line from being added again through the vold check.
                        if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
                            list.add(mountPoint);
                            continue;
                        }


                        // Only vold block devices count as cards. Secure, asec, obb, device-mapper
                        // and tmpfs mounts are excluded.
                        if ((line.contains("/dev/block/vold")) &&
                                !(line.contains("/mnt/secure")) &&
                                !(line.contains("/mnt/asec")) &&
                                !(line.contains("/mnt/obb")) &&
                                !(line.contains("/dev/mapper")) &&
                                !(line.contains("tmpfs"))) {

                            // Mount points under /mnt/media_rw are reported as the matching
                            // /storage path, so /mnt/media_rw/sdcard1 becomes /storage/sdcard1.
                            if (mountPoint.contains("/mnt/media_rw")) {
                                mountPoint = mountPoint.replace("/mnt/media_rw", "/storage");
                            }

                            list.add(mountPoint);
                        }

                    } else {
                        // Lines outside the vfat or /mnt filter still count when their mount point
                        // is the primary external storage.
                        StringTokenizer st = new StringTokenizer(line, " ");
                        st.nextToken();
                        String mountPoint = st.nextToken();

                        if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
                            list.add(mountPoint);
                        }
                    }
                }
            } else {
                list.add(Environment.getExternalStorageDirectory().getPath());
            }

            // Duplicates are not removed. A mount point listed twice in /proc/mounts appears
            // twice.
            pathList = new Vector<String>(list.size());
            for(int i = 0; i < list.size(); i++) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "SD compatible storage founded: " + list.get(i));
                }

                pathList.add(list.get(i));
            }

        } catch (IOException ignore) {
            //
            // Read  the possible path where the external card could be when
            // /proc/mounts cannot be read
            //
            pathList = new Vector<String>();
            // Used only when /proc/mounts cannot be read. Adds a fixed emmc mount, the primary
            // external storage and its external_sd subfolder, each only if it exists as a
            // directory.
            File htcIncredible = new File(STORAGE_HTC_INCREDIBLE);
            if(htcIncredible.exists() &&  htcIncredible.isDirectory()) {
                pathList.add(STORAGE_HTC_INCREDIBLE);
            }

            File externalSD;
            externalSD = Environment.getExternalStorageDirectory();
            if(externalSD.exists()&& externalSD.isDirectory()){
                pathList.add(externalSD.getPath());
                //check if it has a subfolder named External_SD; if it has, is also a possible SD path.
                File  samsungExternalSdPath = new File(externalSD,STORAGE_EXTERNALSD_PATH);
                if (samsungExternalSdPath.exists()&& samsungExternalSdPath.isDirectory()){
                    pathList.add(samsungExternalSdPath.getPath());
                }
            }

        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    //ignore exception
                }
            }
        }

        // Never null when the method returns normally.
        return pathList;
    }

    /**
     * Recycles originalImage when it rotates, so the caller must use only the returned bitmap.
     */
    private Bitmap rotateImage(int rotateDegrees, Bitmap originalImage) {
        Bitmap newImage = originalImage;
        if (rotateDegrees != 0) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Rotating image of " + rotateDegrees);
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegrees);
            newImage = Bitmap.createBitmap(newImage, 0, 0, newImage.getWidth(),
                    newImage.getHeight(), matrix, true);
            originalImage.recycle();
        }
        return newImage;
    }

    /**
     * Cuts a newWidth x newHeight window from the centre, with offsets clamped at 0. It recycles
     * originalImage. The source must be at least the requested size, or createBitmap throws
     * IllegalArgumentException.
     */
    private Bitmap cropImage(int newWidth, int newHeight, Bitmap originalImage) {
        Bitmap newImage = originalImage;
        //Crop image from the center if needed
        int x = originalImage.getWidth() / 2 - newWidth / 2;
        int y = originalImage.getHeight() / 2 - newHeight / 2;
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        newImage = Bitmap.createBitmap(newImage, x, y, newWidth, newHeight);
        originalImage.recycle();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Cropped image size " + newImage.getWidth() + "x" + newImage.getHeight());
        }

        return newImage;

    }

    /**
     * Blocks the caller. It makes up to six lookups with a one-second sleep after each miss,
     * including the last, so a missing item costs about six seconds. Returns -1 when the item is
     * never found.
     */
    public long getMediaItemIdFromProvider(
            Uri    providerUri,
            String mediaItemfullPath) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "getMediaItemIdFromProvider: " + mediaItemfullPath);
        }

        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        long id = -1;
        // try some times, record may be not found. There is a scanner, giving us more time to insert the record
        for (int i = 0; i < 6; ++i) {

            id = readItemIdFromMediaProvider(providerUri, appContext, mediaItemfullPath);

            if (-1 != id) {
                break;
            } else {
                Log.debug(TAG_LOG, "Waiting some seconds, id was not found");
                try {
                    // Interrupts are swallowed and the retries continue.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Found id " + id + " for file " + mediaItemfullPath);
        }
        return id;
    }

    /**
     * Get thumbnail path using the MediaProvider
     */
    public String getMediaProviderThumbnailPath(long mediaId, Uri thumbnailsProviderUri,
            String itemIdColumnName, String dataColumnName) {

        String thumbnailPath = null;
        Cursor cursor = null;
        try {
            if (thumbnailsProviderUri == null) {
                Log.debug(TAG_LOG, "thumbnailsProviderUri is null");
                return null;
            }

            cursor = appContext.getContentResolver().query(thumbnailsProviderUri,
                    new String[] {dataColumnName},
                    itemIdColumnName + "=" + mediaId, null, null);
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                thumbnailPath = cursor.getString(0);
                // Be sure the file exists, otherwise return null
                if (!(new File(thumbnailPath).exists())) {
                    // A provider row whose file no longer exists counts as no thumbnail.
                    thumbnailPath = null;
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found thumbnail from media provider: " + thumbnailPath);
                    }
                }
            }

            if (thumbnailPath == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Connot find thumbnail from media provider");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return thumbnailPath;
    }

    /**
     * Delete the media item from the media provider
     * @param mediaItemPath the path of the file to delete
     * @param mimeType the mime type of the media item
     */
    @Override
    public void deleteMediaItemFromProvider(String mediaItemPath, String mimeType) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "deleteMediaItemFromProvider: " + mediaItemPath);
        }

        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        // mimeType must be non-null. Types other than image, video or audio delete nothing.
        Uri uri = getProviderUriFromMimeType(mimeType);
        if (uri != null) {
            // Matches the exact DATA path, so every row with that path is removed.
            int deleted = appContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { mediaItemPath });
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Items deleted from media provider: " + deleted);
            }
        }
    }

    /**
     * Creates a frame of the specified video
     *
     * @param videoFile the path to the video file which we want to extract the frame from
     * @param thumbFile the path of the output thumbnail
     *
     * @return returns true if the operation succeeded, false otherwise
     */
    @Override
    public boolean createVideoThumbnail(
            String videoFile,
            String thumbFile,
            int width, int height) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating frame from video " + videoFile + " to destionation " + thumbFile + " with new size " + width + "x" + height);
        }

        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        // Can block for several seconds when the fallback has to wait for the media provider to
        // index the video.
        Bitmap bitmap = getVideoThumbnail(appContext, videoFile,
                                 width, height);

        return saveToFile(bitmap, thumbFile);
    }


    /**
     * Get the duration for the given video, using the PROJECTION information
     * @param mediaProviderId the id of the media provider item
     * @return the duration of the video or 0 if not found or there's any exception during scanning
     */
    @Override
    public long getVideoDuration(long mediaProviderId) {

        // - Use a flag to try to avoid recalculate a video duration if it
        //isn't correctly found as each query to media provider is quite expensive.
        //Media Provider is not very robust with videos and it isn't able to find
        //some metadata, as video duration, but if the provider asks again a
        //media provider, in a few seconds, the value could be found. This doesn't
        //works wonderfully but in this way in the worst case it's not possible to
        //obtain video duration

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "getVideoDuration for item " + mediaProviderId);
        }

        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        long duration = 0;
        // Up to three queries. A zero duration triggers a one-second wait and a retry, but only
        // while waitForVideoDuration is still true.
        for(int i = 1; i < 4 ;++i) {
            final String[] PROJECTION = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DURATION
            };

            Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                      String.valueOf( mediaProviderId ));
            Cursor cursor = appContext.getContentResolver().query(uri, PROJECTION, null, null, null);

            // A missing row ends the retries at once. Only a zero duration on an existing row is
            // retried.
            if ( cursor == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Null cursor for gived id");
                }
                break;
            } else if ( cursor.getCount() == 0 ) {
                cursor.close();
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "No items for given id");
                }
                break;
            }

            cursor.moveToFirst();
            duration =  cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            cursor.close();
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found duration for video "  + uri.toString() + ": " + duration);
            }
            if ( duration > 0  || !waitForVideoDuration) {
                break;
            } else {
                //wait some time before re-query the content resolver
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignore
                }
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Waiting some time before a new recalculation of video duration " + i);
                }
            }
        }

        if (duration == 0) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot get videos duration, avoid multiple queries");
            }
            // This flag is static and is never set back to true here. After one item ends with
            // zero duration, every later call in the process, on any instance, queries once and
            // does not wait.
            waitForVideoDuration = false;
        }

        return duration;
    }


    /**
     * Saves a bitmap to a file
     *
     * @param bitmap  the bitmap to save
     * @param toFileName the file name to create
     *
     * @return returns true if the operation succeeded, false otherwise
     */
    private boolean saveToFile(Bitmap bitmap, String toFileName) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveToFile: " + toFileName);
        }

        boolean returnValue = true;

        // A null bitmap or an empty name returns false before any file is opened.
        if (bitmap == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot save image, null source bitmap");
            }
            return false;
        } else if (TextUtils.isEmpty(toFileName)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot save image, null destination file");
            }
            return false;
        }

        OutputStream out = null;

        try {
            FileAdapter outFile = new FileAdapter(toFileName);
            out = outFile.openOutputStream();
            // Always written as JPEG at quality 50, whatever the extension of toFileName.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        } catch (IOException ioex) {
            returnValue = false;
            Log.error(TAG_LOG, "Cannot save file", ioex);

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.error(TAG_LOG, "Cannot close output stream", e);
                }
            }
        }

        return returnValue;
    }

    /**
     * Refresh the Media provider so the file, just saved on storage, is scanned by the Media
     * Provider and can be retrieved by querying.
     *
     * @param filename
     *            the filename to be scanned by mediascanner
     */
    public void refreshMediaProvider(Context appContext, String filename) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMediaProvider: " + filename);
        }

        MediaScannerConnection connection = null;
        try {
            // connect() does not wait for the binding. The 200 ms sleep is the only wait, so if
            // the service is not connected by then, no scan is requested.
            connection = new MediaScannerConnection(appContext, null);
            connection.connect();
            // give the connection some time to be established
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                // ignored
            }
            if (connection.isConnected()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Requesting scan for file " + filename);
                }
                // the connection is closed below before its own scan would run: the scan gets a connection of its own
                MediaScannerConnection.scanFile(appContext, new String[] {filename}, null, null);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot to scan file", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void refreshMediaProvider(String filename) {
        // call the implementation with appContext
        refreshMediaProvider(appContext, filename);
    }

    private long readItemIdFromMediaProvider(
            Uri     providerUri,
            Context appContext,
            String fileName) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "readItemIdFromMediaProvider: " + fileName);
        }

        long id = -1;

        final String[] PROJECTION = new String[] {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA
        };

        final String selection = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[] { fileName };
        // Exact match on the DATA path. When several rows match, the first row's id is used. -1
        // means no row was found.
        Cursor cursor = appContext.getContentResolver().query(providerUri, PROJECTION, selection, selectionArgs, null);

        if (cursor == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Null cursor for file " + fileName);
            }
        } else if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            id = cursor.getLong(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }

        return id;
    }

    /**
     * The caller owns the returned cursor, which may be null, and must close it.
     */
    public Cursor getAllMediaItemsFromProvider(Uri contentResolverUri, String sortOrderExpression){

        if (appContext == null) {
            throw new IllegalStateException("Context is null");
        }

        final String[] PROJECTION = new String[] {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA
        };

        return appContext.getContentResolver().query(contentResolverUri, PROJECTION, null, null, sortOrderExpression);
    }

    /**
     * Get the correct content provider uri based on the element mime type
     * @param mimeType the mime type of the element
     * @return the Uri for the element
     */
    private Uri getProviderUriFromMimeType(String mimeType) {
        Uri uri;
        // The prefix match is case-sensitive. Any other type yields null after logging.
        if (mimeType.startsWith("image/")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("video/")) {
             uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mimeType.startsWith("audio/")) {
             uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = null;
            Log.error(TAG_LOG, "Unsupported mimeType: " + mimeType);
        }

        return uri;
    }


    /**
     * True only while the drawable still holds a bitmap that has not been recycled.
     */
    public static boolean isRecyclable(BitmapDrawable drawable) {
         //It the drawable has been previously recycled, do not try to use it
        return ((drawable.getBitmap() != null) && (!drawable.getBitmap().isRecycled()));
    }


    /**
     * Get the album cover of the given audio file from the album art provider
     */

    public Bitmap getAudioCover( String fname ) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Searching album cover for file " + fname);
        }

        Bitmap bm = null;
        if (StringUtil.isNullOrEmpty(fname)) {
            return null;
        }
        try {
            if (fname.contains(FILE_PROTOCOL)) {
                fname = fname.replace(FILE_PROTOCOL, "");
            }

            ContentResolver cr = appContext.getContentResolver();
            // LIKE without wildcards acts as an equality test, except that '%' or '_' in the path
            // match any text. SQLite's LIKE is also case-insensitive for ASCII letters.
            Cursor cursor = cr.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"album_id"},
                    "_data LIKE ?",
                    new String[]{fname}, null);


            int album_id = -1;
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("album_id");
                album_id = cursor.getInt(columnIndex);
                cursor.close();
            }

            if (album_id == -1) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "No cover art matches album");
                }

                return null;
            }

            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            InputStream in = null;
            try {
                in = cr.openInputStream(uri);
                BitmapDrawable bmd = new BitmapDrawable(in);
                bm = bmd.getBitmap();
            } catch (IOException e) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find cover for album: " + album_id);
                }
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore exception
                    }
                }
            }
        } catch (Throwable t) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Failure while trying to display cover art");
            }
        }

        return bm;
    }

    @Override
    public MediaUtils.MusicContentMetadata getMusicMetadata(String fname) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Searching music metadata of file " + fname);
        }

        MediaUtils.MusicContentMetadata metadata = null;
        if (!StringUtil.isNullOrEmpty(fname)) {

            //Get all the genres
            HashMap<String, String> genres = getGenreMap();

            // Returns null only for a null or empty name. Otherwise a metadata object is always
            // returned, with the base name as title when the provider has no row.
            metadata = new MediaUtils.MusicContentMetadata();

            // Makes one provider query per known genre before the main lookup.
            metadata.genre = getGenreFromFileName(fname, genres);
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(fname);
            final String[] PROJECTION = new String[] {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TRACK
            };
            Cursor cursor = appContext.getContentResolver().query(uri, PROJECTION, "_data LIKE ?", new String[]{fname}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // "<unknown>" and "0" become null, so a zero duration reads as unknown.
                metadata.title = removeUnknownString(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                metadata.artist = removeUnknownString(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                metadata.album = removeUnknownString(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                metadata.duration = removeUnknownString(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                String trackNumber = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TRACK));

                // From API 10 the track number in the file tags wins over the provider's value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    trackNumber = loadTrackFromRetriever(fname, trackNumber);
                }

                trackNumber = removeUnknownString(trackNumber);
                metadata.trackNumber = standardTrackNumber(trackNumber);

            } else {
                //If we haven't found the title, just put the base name here
                metadata.title = getBasename(fname);
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Metadata of the file " + metadata.title + ": " + metadata.album + ", " + metadata.artist + ", " + metadata.duration + ", " + metadata.trackNumber + ", " + metadata.genre);
            }
        }

        return metadata;
    }

    /**
     * Retrieve the track number from the file metadata
     * @param fname The fname
     * @param trackNumber The current track number
     * @return the new found track number
     */
    private String loadTrackFromRetriever(String fname, String trackNumber) {
        // Keeps the provider's value when the tags hold no track number or reading fails.
        String result = trackNumber;

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(fname);
            if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null) {
                trackNumber = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                result = trackNumber;
                mediaMetadataRetriever.release();
            }

        } catch (Throwable t) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find metadata from file: "+fname);
            }
        }

        return result;
    }

    private String removeUnknownString(String toRemove){
        // Maps the placeholder values to null. Anything else, including null, passes through.
        return ("<unknown>".equals(toRemove) || "0".equals(toRemove)) ? null : toRemove;

    }

    /**
     * Keeps the part before the first "/" or "\", so "3/12" gives "3". Otherwise it drops
     * everything up to and including the first '0', unless that '0' is the last character: "07"
     * gives "7" and "10" stays "10". Null or empty input gives null.
     */
    private String standardTrackNumber(String toStandardize){
        if (toStandardize == null || toStandardize.equals("")){
            return null;
        }
        String trackNumber = toStandardize;
        if (toStandardize.contains("/")){
            int i = toStandardize.indexOf("/");
            trackNumber = toStandardize.substring(0,i);
        } else if (toStandardize.contains("\\")){
            int i = toStandardize.indexOf("\\");
            trackNumber = toStandardize.substring(0,i);
        } else {
            boolean noZeroYet = true;
            int i = 0;
            do {
                if (toStandardize.charAt(i) == '0')
                    noZeroYet = false;
                i++;
            } while (i < toStandardize.length() && noZeroYet);
            if (i == toStandardize.length()){
                return  toStandardize;
            } else {
                return toStandardize.substring(i);
            }
        }
        return trackNumber;
    }

    /**
     * This method returns a genre name. This method actually realize a double match
     * between the audio table and the audio_genres_map table; this is done to
     * handle the lack of linking between the two tables. Before the method checks
     * to find a match in the data field of the audio_genres_map table, then
     * searches in the name field of the audio_genres_map table as last act.
     *
     * @param fname filename that we're looking up the genre
     * @param genreMap the list of genres per file
     * @return the genre string to which the given file name is associated
     */
    private String getGenreFromFileName(String fname, HashMap<String, String> genreMap) {
        Cursor c = null;
        String genre = null;
        // The first genre whose member list contains the file wins. HashMap order is unspecified,
        // so for a file in several genres the choice is not fixed.
        for (String id : genreMap.keySet()) {
            c = appContext.getContentResolver().query(
                    makeGenreUri(id),
                    new String[]{"_data"},
                    "_data LIKE ?",
                    new String[]{fname}, null);


            if (c != null && c.getCount() != 0) {
                genre = genreMap.get(id);
                break;
            } else {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }


        return genre;
    }

    private Uri makeGenreUri(String genreId) {
        // The members of one genre are listed under .../genres/<id>/members.
        return Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString()
                + "/" + genreId + "/members");
    }

    /**
     * Retrieve a list of genre. This list is used inside a double match algorithm
     * that has the purpose to retrieve the genre
     *
     * return a list of genre
     */
    private HashMap<String, String> getGenreMap() {
        String[] cols = new String[]{
                "_id",
                "name"};
        //call this once to store the id-genre mapping
        HashMap<String, String> genreNameMap = new HashMap<String, String>();
        Cursor cursor = this.appContext.getContentResolver().
                query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cols, null, null, null);


        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Keys are genre ids and values are genre names, both read as strings.
                genreNameMap.put(cursor.getString(0), cursor.getString(1));
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return genreNameMap;
    }

    private String getBasename(String fname) {
        // Needs a '.' after the last '/'. "/sdcard/Music/song.mp3" gives "song", while a name
        // without one throws StringIndexOutOfBoundsException.
        return fname.substring(fname.lastIndexOf('/') + 1, fname.lastIndexOf('.'));
    }


    /**
     * Null for a null or empty array. On equal dates the earlier entry is kept.
     */
    private File getDirectoryWithMostRecentItems(File[] directories) {
        File mostRecent = null;
        long mostRecentModifiedDate = Long.MIN_VALUE;
        if (directories != null) {
            for (File directory : directories) {
                long modifiedDate = getDirectoryLastModifiedDate(directory);
                if (modifiedDate > mostRecentModifiedDate) {
                    mostRecentModifiedDate = modifiedDate;
                    mostRecent = directory;
                }
            }
        }

        return mostRecent;
    }

    /**
     * Uses the newest modification time among direct children only, not recursively. An empty or
     * unlistable directory uses its own time.
     */
    private long getDirectoryLastModifiedDate(File directory) {
        long result = Long.MIN_VALUE;

        File[] files = directory.listFiles();

        if (files == null || files.length == 0) {
            result = directory.lastModified();
        } else {
           for (File file : files){
                if (file != null) {
                    long timestamp = file.lastModified();

                    if (timestamp > result) {
                        result = timestamp;
                    }
                }
           }
        }

        return result;
    }

    @Override
    public String getDCIMBucketWithMostRecentItems() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Searching most recent DCIM bucket directory");
        }

        // Stays null only when no DCIM directory is found at all.
        String mostRecentDirectory = null;
        Vector<String> paths = getDCIMDirectoriesPath();
        if (paths != null && !paths.isEmpty()) {
            long mostRecentModifiedDate = Long.MIN_VALUE;
            for (String path : paths) {
            	// pick the folder with most recent items
                File[] camera = new File(path).listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File container, String name) {
                        for (String directory: DCIM_BUCKET_CANDIDATES){
                            if (directory.equalsIgnoreCase(name)){
                                return true;
                            }
                        }
                        return false;
                    }

                });
                // This filter excludes only names starting with a dot, so plain files count as
                // candidates too.
                File[] allSubfolders = new File(path).listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						// take all subfolders except hidden ones
						return !filename.startsWith(".");
					}
				});
                // Candidate buckets take precedence. Other entries are used only when no candidate
                // exists in this DCIM path.
                File recent = getDirectoryWithMostRecentItems(camera);
                if (recent == null) {
                	// In case no camera folder exists, fall back to any non-hidden subfolder
                    recent = getDirectoryWithMostRecentItems(allSubfolders);
                }

                if (recent != null) {
                    // Across DCIM paths the bucket's own modification time is compared, not the
                    // child time used to pick it.
                    long recentDate = recent.lastModified();
                    if (recentDate > mostRecentModifiedDate) {
                        mostRecentModifiedDate = recentDate;
                        mostRecentDirectory = path + File.separator + recent.getName();
                    }
                } else {
                	// In case neither camera folders exist, create a new root-level folder
                	mostRecentDirectory = path + File.separator + DCIM_BUCKET_CANDIDATES[0];
                	// The new bucket takes the first candidate name. If mkdir fails, the DCIM path
                	// itself is returned.
                	File directory = new File(mostRecentDirectory);
                	if (directory.mkdir()){
						Log.info(TAG_LOG, "Could not find any DCIM bucket: created a new one at path " + mostRecentDirectory);
					} else {
						Log.error(TAG_LOG, "Could not find any DCIM bucket: pictures and videos may not work properly");
						mostRecentDirectory = path;
					}
                }
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "DCIM bucket with most recent items is: " + mostRecentDirectory);
            }
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find any DCIM directory");
            }
        }

        return mostRecentDirectory;
    }

    @Override
    public boolean itemExists(String uri) {
        boolean result = false;

        if (!StringUtil.isNullOrEmpty(uri) && uri.startsWith(FILE_PROTOCOL)) {
            String realFilePath = uri.substring(FILE_PROTOCOL.length());

            File file = new File(realFilePath);
            if (file.exists() && !file.isDirectory()) {
                result = true;
            }

        }
        return result;
    }


    public String getFilePathFromUri(Uri contentUri) {
        String absolutePath = null;

        try {
            Cursor cursor = null;
            File targetFile = null;

            if (appContext != null) {
                // Any URI whose text contains "file" is treated as a path. Others are resolved
                // through the _data column.
                if (contentUri.toString().contains("file")) {
                    //Managing the situations where the uri is an absolute path
                    targetFile = new File(contentUri.getPath());
                    absolutePath = targetFile.getAbsolutePath();
                } else {
                    final String column = "_data";
                    final String[] projection = { column };

                    //Managing the possibility the access to the provider is denied
                    try {
                        cursor = appContext.getContentResolver().query(contentUri, projection, null,
                                null, null);
                        // Stays null when the query fails, returns no row or has no _data column.
                        if (cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndex(column);
                            if (column_index != -1) {
                                absolutePath = cursor.getString(column_index);
                            }
                        }
                    } catch (Exception e) {
                        Log.error(TAG_LOG,
                                "unable to get cursor while trying to query uri and get file path. Uri is "
                                        + contentUri, e);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException iae){
            absolutePath = null;
        }

        return absolutePath;
    }

    /**
     * This method is used to convert the dimension in density independent
     * pixel specified with dp to the dimension in screen pixel (px)
     *
     * @param sizeInDip the size to convert in dp
     *
     * @return the size converted in px
     */
    public int dipToPx(int sizeInDip) {

        float scale = appContext.getResources().getDisplayMetrics().density;
        // Truncates toward zero: at density 1.5, 11 dp gives 16 px from 16.5.
        return (int) (sizeInDip * scale);
    }

    /**
     * This method is used to convert the dimension in screen pixel specified with
     * px to the dimension in density independent (dpi)
     *
     * @param sizeInPx the size to convert in px
     *
     * @return the size converted in px
     */
    public int pxToDip(int sizeInPx) {

        float scale = appContext.getResources().getDisplayMetrics().density;
        return (int) (sizeInPx / scale + 0.5f);
    }

    /**
     * Get a video thumbnail using ThumbnailUtils, falling back to the
     * MediaStore thumbnails if it cannot be created
     * @param appContext the application context
     * @param inFileName the file from which create the thumbnail
     * @param thumbWidth the thumbnail width
     * @param thumbHeight the thumbnail height
     * @return the thumbnail bitmap
     */
    private Bitmap getVideoThumbnail(Context appContext, String inFileName,
            int thumbWidth, int thumbHeight) {

        // Build MINI_KIND thumbnail when is bigger than 96x96, overwise MICRO_KIND

        int videoThumbType = (thumbWidth > 96 && thumbHeight > 96)?
                MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;

        Bitmap bitmap;

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"Try to obtain a video thumbnail with newer API 8 way for file " + inFileName);
        }


        bitmap = ThumbnailUtils.createVideoThumbnail(inFileName, videoThumbType);

        if (bitmap == null) {
            // Fall back to the thumbnail stored by the media provider
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot create video thumbnail, back to previous way");
            }
            // This fallback waits for the media provider and can block for about six seconds.
            bitmap = getVideoThumbnailFromMediaStore(appContext, inFileName, thumbWidth, thumbHeight);
        } else {
            // Resize bitmap preserving width/height ratio
            bitmap = resizeVideoThumbnail(bitmap, thumbWidth, thumbHeight);
        }

        return bitmap;
    }

    /**
     * Get video thumbnail from MediaStore
     * @param appContext the application context
     * @param inFileName file from which create the thumbnail
     * @param thumbWidth thumbnail width
     * @param thumbHeight thumbnail height
     * @return the thumbnail
     */
    private Bitmap getVideoThumbnailFromMediaStore(Context appContext, String inFileName,
            int thumbWidth, int thumbHeight) {

        Bitmap bitmap = null;

        Log.debug(TAG_LOG, "Requiring id for video thumbnail " + inFileName);
        // Retrieve ID from Media Provider
        long id = getMediaItemIdFromProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inFileName);
        if (-1 == id) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cannot find id for file " + inFileName);
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Video Media Provider id is " + id);
            }
            // Build MINI_KIND thumbnail when is bigger than 96x96, overwise MICRO_KIND
            int videoThumbType = (thumbWidth > 96 && thumbHeight > 96)?
                    MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;

            // Retrieve the bitmap from Media Provider
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), id, videoThumbType, null);
            if (bitmap == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Invalid video bitmap, it's null");
                }
            } else {
                bitmap = resizeVideoThumbnail(bitmap, thumbWidth, thumbHeight);
            }
        }
        return bitmap;
    }

    /**
     * Resize video thumbnail following new size information.
     * @param videoBitmap bitmap to resize
     * @param newWidth new width for resized thumbnail
     * @param newHeight new height for resized thumbnail
     * @return resized thumbnail
     */
    private Bitmap resizeVideoThumbnail(Bitmap videoBitmap, int newWidth,
            int newHeight) {
        Bitmap newBitmap = null;
        if (videoBitmap != null) {
            try {
                // Landscape keeps newWidth and derives the height; otherwise newHeight is kept.
                // 512x384 into 200x150 gives 200x150, and 384x512 gives 112x150. The source bitmap
                // is not recycled, and the result is null on failure.
                if (videoBitmap.getWidth() > videoBitmap.getHeight()) {
                    newHeight = videoBitmap.getHeight() * newWidth / videoBitmap.getWidth();
                } else {
                    newWidth = videoBitmap.getWidth() * newHeight / videoBitmap.getHeight();
                }
                newBitmap = Bitmap.createScaledBitmap(videoBitmap, newWidth, newHeight, true);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot resize bitmap to new size " + newWidth + "x" + newHeight, e);
            }
        }
        return newBitmap;
    }

    private Bitmap resizeBitmap(Bitmap sourceBitmap, int newWidth, int newHeight) {
        Bitmap newBitmap = null;
        if (sourceBitmap != null) {
            try {
                newBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot resize bitmap to new size " + newWidth + "x" + newHeight, e);
            }
        }

        return newBitmap;
    }


    public Bitmap getScaledImageBitmap(int destinationWidth, int destinationHeight, String originalImageFilePath){
        Bitmap scaledBitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImageFilePath, options);
        // Example: 4000x3000 into 400x300 gives a ratio on the shorter side of 3000/300 = 10. The
        // decoder rounds that down to a power of two and decodes at 1/8, about 500x375, and
        // scaleBitmap then brings it to 400x300.
        options.inSampleSize = calculateInSampleSize( options, destinationWidth, destinationHeight);
        options.inJustDecodeBounds = false;
        scaledBitmap = BitmapFactory.decodeFile(originalImageFilePath, options);
        if (scaledBitmap != null){
            scaledBitmap = scaleBitmap(scaledBitmap, destinationWidth, destinationHeight);
        }
        return scaledBitmap;
    }

    private Bitmap scaleBitmap(Bitmap srcBitmap, int desiredWidth, int desiredHeight){
        int newW, newH;
        // Only the longer side is fitted to the target. A square source is fitted by height.
        if (srcBitmap.getWidth() > srcBitmap.getHeight()){
            newW = desiredWidth;
            newH = srcBitmap.getHeight() * newW / srcBitmap.getWidth();
        } else {
            newH = desiredHeight;
            newW = srcBitmap.getWidth() * newH / srcBitmap.getHeight();
        }
        return Bitmap.createScaledBitmap(srcBitmap, newW,
                newH, true);
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int destinationWidth, int destinationHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > destinationHeight || width > destinationWidth) {
            // Rounds to the nearest integer, so small ratios can give 0, which the decoder treats
            // as 1.
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)destinationHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)destinationWidth);
            }
        }
        return inSampleSize;
    }

    public static int countFaces(String imagePath) {
        // The decoder is asked for RGB_565 because FaceDetector accepts only that format.
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        //Work only with opaque bitmap
        bitmapFactoryOptions.inPreferredConfig= Bitmap.Config.RGB_565;

        int faces = 0;
        String filePath = StringUtil.removeProtocolFromUrl(imagePath);

        // Files above 0.7 MiB, about 734,003 bytes, are skipped and reported as -1, as is a file
        // that cannot be decoded.
        int MAX_HEAP_AVAILABLE = 1024*1024;
        final double ALLOWED_HEAP_USAGE_PERCENTAGE = 0.7;
        final int MAX_FACES = 10;
        final int CONFIDENCE_THRESHOLD = 51;

        File bitmapFile = new File(filePath);
        double mSizeInMegaBytes = (double) bitmapFile.length()/MAX_HEAP_AVAILABLE;
        if (mSizeInMegaBytes > ALLOWED_HEAP_USAGE_PERCENTAGE){
            Log.trace(TAG_LOG, "Skipping face recognition on large file to avoid memory issue");
            faces = -1;
        } else {
            Bitmap  myBitmap = BitmapFactory.decodeFile(filePath,bitmapFactoryOptions);
            if (myBitmap == null) {
                faces = -1;
            } else {

                //The face detector needs a bitmap with an even width
                if (myBitmap.getWidth()%2 == 1) {
                    // Drops the last column, so a width of 1001 becomes 1000.
                    myBitmap = Bitmap.createBitmap(myBitmap, 0, 0,
                            myBitmap.getWidth()-1, myBitmap.getHeight());
                }

                int w = myBitmap.getWidth();
                int h = myBitmap.getHeight();
                // call the constructor
                FaceDetector faceDet = new FaceDetector(w,h,MAX_FACES);

                // array of faces to be populated by 'findFaces()'
                FaceDetector.Face[] faceArr = new FaceDetector.Face[MAX_FACES];

                // find the faces
                faceDet.findFaces(myBitmap,faceArr);

                for(FaceDetector.Face curFace: faceArr) {
                    // Counts at most MAX_FACES detections with a confidence of at least 0.51.
                    // Unused array slots stay null.
                    if (curFace != null && curFace.confidence()>=CONFIDENCE_THRESHOLD/100.0) {
                        faces++;
                    }
                }
            }
        }

        // -1 means the image was not analysed, and 0 means no faces were found.
        return faces;
    }

}
