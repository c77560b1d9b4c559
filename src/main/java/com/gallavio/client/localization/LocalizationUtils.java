package com.gallavio.client.localization;

import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;

import java.io.IOException;

public class LocalizationUtils {

    /**
     * The message for an error: payment required, network error, the text of a SAPI error code,
     * or the generic error text.
     */
    public static String getMessageFromException(Exception ex, Localization localization) {
        // Checks run in order and the first match wins, so a payment error is never reported as a
        // network or SAPI error.
        if (ex instanceof PaymentRequiredException) {
            return localization.getLanguage("status_payment_required");
        } else if (ex instanceof IOException) {
            return localization.getLanguage("status_network_error");
        } else if (ex instanceof SapiException && !(ex instanceof SapiException.Unknown)) {
            String message = localization.getLanguageWithErrorCode(((SapiException) ex).getCode());
            if (!message.isEmpty()) {
                return message;
            }
        }
        return localization.getLanguage("status_generic_error");
    }
}
