/*
 * Wraps a response id and writes it to JSON under the key "Response ID".
 */
package app.ads.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about the response of an ad request.
 */
public final class ResponseInfo{

    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // A null id is written as the string "null", so the key is always present.
        json.put("Response ID", responseId == null ? "null" : responseId);
        return json;
    }

}
