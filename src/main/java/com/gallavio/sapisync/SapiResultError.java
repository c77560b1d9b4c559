package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONObject;

/**
 * The "error" object of a SAPI answer: {"error":{"code":"...","message":"..."}}.
 */
public class SapiResultError {

    public String code = "";
    public String cause = "";

    public static boolean hasError(JSONObject sapiResponse) {
        return sapiResponse != null && sapiResponse.has("error");
    }

    /** Reads the error of the answer; code and cause are "" when absent. */
    public static SapiResultError extractFromSapiResponse(JSONObject sapiResponse) {
        SapiResultError result = new SapiResultError();
        // An "error" that is not an object reads as absent, which leaves both fields "".
        JSONObject error = sapiResponse == null ? null : sapiResponse.optJSONObject("error");
        if (error != null) {
            result.code = error.optString("code");
            result.cause = error.optString("message");
        }
        return result;
    }

    /** Throws the error an answer carries: SapiException with its code, or SapiException.Unknown. */
    public static void throwIfError(JSONObject sapiResponse) throws SapiException {
        if (hasError(sapiResponse)) {
            SapiResultError error = extractFromSapiResponse(sapiResponse);
            // An error with an empty code, or one that is not an object, still throws, as Unknown.
            if (error.code.length() == 0) {
                throw new SapiException.Unknown();
            }
            throw new SapiException(error.code, error.cause);
        }
    }
}
