/*
 * Shows a permanent notification bar while the app is casting, and hides or redisplays it on
 * request. The constructor gets the cast controller from a factory, subscribes to toggle messages
 * on the shared bus and draws the bar once. Both refresh and receiveMessage do nothing unless a
 * cast controller exists and it reports that operations are allowed.
 */
package com.gallavio.android.controller;

import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.telus.cloudapp.R;

public class CastBarController extends NotificationBarController {

    private Cast castController;
    private DisplayManager displayManager;

    public CastBarController(AndroidMainScreenController mainScreenController) {
        super(mainScreenController);

        // The factory may hand back no controller, which is why every later use checks
        // castController for null first.
        CastControllerFactory factory = CastControllerFactory.getFactory();
        this.castController = factory.getCastByFactory(mainScreenController.context);
        this.displayManager = mainScreenController.getController().getDisplayManager();

        // Registration happens before the first refresh, so toggle messages sent from then on
        // reach this instance.
        Bus.getInstance().registerMessageHandler(Cast.ToggleCroutonBarMessage.class, this);
        refresh();
    }

    @Override
    public void refresh() {
        if (castController != null && castController.isOperationAllowed()) {
            String deviceName = castController.getCastName();
            String message = "";
            // A named device gives the localized text with its ${DEVICE_NAME} placeholder
            // replaced, so a device called Den yields that text with Den in place of the
            // placeholder; a null or empty name falls back to the generic casting text.
            if (StringUtil.isNotNullNorEmpty(deviceName)) {
                message = localization.getLanguage("chromecast_casting_to")
                        .replace("${DEVICE_NAME}", deviceName);
            } else {
                message = localization.getLanguage("chromecast_casting");
            }

            CroutonContent content = new CroutonContent(message,
                    CroutonContent.CroutonCategory.CHROMECAST_CASTING);
            content.setBackgroundColor(mainScreen.getApplicationContext().getResources()
                    .getColor(R.color.accent));
            content.setForegroundColor(mainScreen.getApplicationContext().getResources()
                    .getColor(R.color.notificationbar_foreground_default));
            content.setImage(CroutonContent.NO_IMAGE);
            content.setOnClick(CroutonContent.NO_SPECIAL_ACTION);
            content.setPermanent(true);
            content.setShowOnItems(true);
            content.setAlphaOnBackground(200);
            // The bar is shown only when this app is the one casting; otherwise nothing is
            // displayed and the cast controller's restartCroutonShown is called instead.
            if (castController.isItemBeingCastedByUs()) {
                displayManager.showCrouton(content);
            } else {
                castController.restartCroutonShown();
            }
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Other message types, or a missing or disallowed cast controller, are ignored.
        if (castController != null && castController.isOperationAllowed()
                && message instanceof Cast.ToggleCroutonBarMessage) {
            Cast.ToggleCroutonBarMessage croutonBarMessage = (Cast.ToggleCroutonBarMessage) message;
            if (croutonBarMessage.isShow()) {
                refresh();
            } else {
                // Hiding removes every bar in the casting category, not just one.
                displayManager.hideAllCroutons(CroutonContent.CroutonCategory.CHROMECAST_CASTING);
            }
        }
    }
}
