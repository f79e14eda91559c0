/*
 * Holds one ad service response in immutable fields and can point to the response that caused it.
 * Following the cause field forms a chain, which toJsonObject writes out as nested objects.
 */
package app.ads.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response of the ad service: a code, a reason, a message and the response that caused it.
 */
public class ApiResponse{

    private final int code;
    private final String reason;
    private final String message;
    private final ApiResponse cause;

    public ApiResponse(int code, String reason, String message, ApiResponse cause) {
        this.code = code;
        this.reason = reason;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    /**
     * A null reason or message leaves its key out; a missing cause is written as "null".
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // The code is always written; it is a primitive, so it can never drop its key the way a
        // null reason or message does.
        json.put("Code", code);
        json.put("Reason", reason);
        json.put("Message", message);
        if (cause == null) {
            json.put("Cause", "null");
        }
        else {
            // Recurses into the cause, so a chain of three responses yields three nested objects,
            // and the innermost one has "Cause" set to the string "null".
            json.put("Cause", cause.toJsonObject());
        }
        return json;
    }

}
