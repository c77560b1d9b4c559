/*
 * Wraps one path as a java.io.File and opens byte streams on it. A null path is rejected as an
 * IOException before any File exists.
 */
package com.gallavio.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A file on the device's storage. */
public class FileAdapter {

    private final File file;

    public FileAdapter(String path) throws IOException {
        if (path == null) {
            throw new IOException("No file path");
        }
        file = new File(path);
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /** Creates the file (and its missing parent directories) or truncates it. */
    public OutputStream openOutputStream() throws IOException {
        File parent = file.getParentFile();
        // Only a missing parent is created. If mkdirs returns false, opening stops with an
        // IOException naming that directory.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        return new FileOutputStream(file);
    }

    public static String getFileSeparator() {
        return File.separator;
    }
}
