package com.gallavio.android.controller;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.source.SourcePlugin;

/** The selective upload screen's controller on Android. */
public class AndroidSelectiveUploadScreenController extends SelectiveUploadScreenController {

    public AndroidSelectiveUploadScreenController(AndroidSelectiveUploadScreen screen, Controller controller,
            SourcePlugin sourcePlugin) {
        super(screen, controller, sourcePlugin);
    }
}
