/*
 * Screen contract that exposes its controller and can show or hide a progress bar.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.SelectiveUploadScreenController;

public interface SelectiveUploadScreen extends Screen {

    void setVisibilityOfProgressBar(boolean visible);

    SelectiveUploadScreenController getController();
}
