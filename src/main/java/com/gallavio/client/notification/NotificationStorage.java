package com.gallavio.client.notification;

import com.gallavio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * The history of the notifications shown to the user, kept in a file (one line per entry:
 * timestamp, error flag, text) once {@link #setStorageFile} has been called.
 */
public class NotificationStorage {

    private static final String TAG_LOG = NotificationStorage.class.getSimpleName();

    /**
     * Created eagerly. Until setStorageFile is called, entries live in memory only.
     */
    private static final NotificationStorage instance = new NotificationStorage();

    /**
     * Each entry is {timestamp, 1 for error or 0}. The text is written to the file but not kept in
     * memory.
     */
    private final Vector<long[]> entries = new Vector<long[]>();
    private File storageFile;

    public static NotificationStorage getInstance() {
        return instance;
    }

    /** Sets the file that keeps the history and loads the entries it holds. */
    public synchronized void setStorageFile(File file) {
        storageFile = file;
        // Entries added before this call are dropped, including ones that were only in memory.
        entries.clear();
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Limit 3 keeps any tabs in the text inside the third field, which is not read
                    // back.
                    String[] fields = line.split("\t", 3);
                    // Lines with fewer than two fields are skipped. A non-numeric field throws out
                    // of the loop, so loading stops there but entries read so far stay.
                    if (fields.length >= 2) {
                        entries.add(new long[]{Long.parseLong(fields[0]), Long.parseLong(fields[1])});
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read notification history", e);
        }
    }

    /** Records a notification shown at the given time. */
    public synchronized void addNotification(long timestamp, boolean error, String text) {
        // Recorded in memory first, so it is counted even when the file write fails.
        entries.add(new long[]{timestamp, error ? 1 : 0});
        if (storageFile != null) {
            try {
                // Opened in append mode and closed after each notification.
                Writer writer = new OutputStreamWriter(new FileOutputStream(storageFile, true), "UTF-8");
                try {
                    // Newlines in the text become spaces so each entry stays on one line; a null
                    // text is written as empty.
                    writer.write(timestamp + "\t" + (error ? 1 : 0) + "\t"
                            + (text == null ? "" : text.replace('\n', ' ')) + "\n");
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot write notification history", e);
            }
        }
    }

    /** The number of error notifications recorded after the given time. */
    public synchronized long getHistoryErrorCounter(long sinceTimestamp) {
        long count = 0;
        for (long[] entry : entries) {
            // Strictly after: an error at exactly sinceTimestamp is not counted.
            if (entry[1] == 1 && entry[0] > sinceTimestamp) {
                count++;
            }
        }
        return count;
    }

    public synchronized void reset() {
        entries.clear();
        // The file is deleted but storageFile is kept, so the next add recreates it.
        if (storageFile != null && storageFile.exists() && !storageFile.delete()) {
            Log.error(TAG_LOG, "Cannot delete notification history");
        }
    }
}
