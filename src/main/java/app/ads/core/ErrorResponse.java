/*
 * An API response that also carries a ResponseInfo. It adds that info to the JSON form built by
 * the parent class, and toString renders the combined JSON as indented text.
 */
package app.ads.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error carrying the response info.
 */
public final class ErrorResponse extends ApiResponse{

    private final ResponseInfo mResponseInfo;

    @Override
    public final JSONObject toJsonObject() throws JSONException {
        JSONObject json = super.toJsonObject();
        ResponseInfo body = getResponseInfo();
        // A missing ResponseInfo is written as the string "null", so the key is present in every
        // output.
        if (body == null) {
            json.put("Response Info", "null");
        }
        else {
            json.put("Response Info", body.toJsonObject());
        }
        return json;
    }

    public ErrorResponse(
            int statusCode,
            String responseReason,
            String errorMessage,
            ApiResponse apiResponse,
            ResponseInfo responseInfo) {

        super(statusCode, responseReason, errorMessage, apiResponse);

        mResponseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    @Override
    public String toString() {
        String result = "Error forming toString output.";

        try {
            JSONObject responseDefinition = toJsonObject();
            // Indents nested levels by two spaces; if building the JSON fails, the fallback
            // message set above is returned.
            result = responseDefinition.toString(2);
        }
        catch (JSONException e) {
            // keep the fallback text
        }

        return result;
    }

}
