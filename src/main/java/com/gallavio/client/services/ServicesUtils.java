/*
 * Looks through a copy of the controller's known external services for one with imported sources;
 * the server is not queried.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;

import java.util.Vector;

public class ServicesUtils {

    /** True when some external service already has a source imported into the account. */
    public static boolean checkServiceWithImportedSource(Controller controller) {
        ExternalServices externalServices = controller.getExternalServices();
        // With no ExternalServices instance there is no service, so the answer is false.
        if (externalServices == null) {
            return false;
        }
        Vector<Service> services = externalServices.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).hasImportedSources()) {
                return true;
            }
        }
        return false;
    }
}
