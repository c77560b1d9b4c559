package com.gallavio.client.controller;

import java.io.File;

/** Decides which files a file browser lists. */
public interface FileBrowserFilter {
    /** @return the file to keep it, null to drop it */
    File filterFile(File f);
}
