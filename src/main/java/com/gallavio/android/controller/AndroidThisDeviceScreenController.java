/*
 * Binds the Android "this device" screen to the shared screen controller logic, passing the screen
 * and the app controller unchanged to the base class.
 */
package com.gallavio.android.controller;

import com.gallavio.android.activities.AndroidThisDeviceScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThisDeviceScreenController;

/** The "this device" screen's controller on Android. */
public class AndroidThisDeviceScreenController extends ThisDeviceScreenController {

    public AndroidThisDeviceScreenController(AndroidThisDeviceScreen screen, Controller controller) {
        super(screen, controller);
    }
}
