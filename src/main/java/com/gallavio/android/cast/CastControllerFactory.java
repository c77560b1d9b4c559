/*
 * Chooses the cast controller from the cast framework name in the shared Controller's
 * customization, through one lazily created factory. A null name gives null, "chromecast" in any
 * letter case gives the shared ChromecastController, and any other name gives an
 * EmptyCastController.
 */
package com.gallavio.android.cast;

import android.content.Context;

import com.gallavio.android.cast.chromecast.ChromecastController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;

/**
 * Factory class for retrieving a device controller based on the configured type of
 * cast protocol.
 *
 */
public class CastControllerFactory {

    public static final String CAST_EMPTY = "";
    public static final String CAST_CHROMECAST = "chromecast";

    /**
     * Created on the first getFactory call and returned on every later call.
     */
    private static CastControllerFactory factory = null;

    private CastControllerFactory() {}

    public static CastControllerFactory getFactory() {
        if (factory == null) {
            factory = new CastControllerFactory();
        }
        return factory;
    }

    public Cast getCastByFactory() {
        // With a null context, the Chromecast branch skips setContext.
        return getCastByFactory(null);
    }

    public Cast getCastByFactory(Context mContext) {
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        String castType = customization.getCastFramework();

        Cast cast;
        if (castType == null) {
            cast = null;
        } else if (castType.equalsIgnoreCase(CAST_CHROMECAST)) {
            cast = ChromecastController.getInstance();
            if(mContext != null){
                ((ChromecastController) cast).setContext(mContext);
            }
        } else {
            // A new instance on each call, unlike the shared Chromecast one.
            cast = new EmptyCastController();
        }


        return cast;

    }

}
