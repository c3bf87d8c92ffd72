/*
 * Turns a raw bridge response object into an ApiResponse, mapping a null input or a failed call to
 * an ApiError with a fallback message.
 */
package com.miravik.kuikly.shared.api;

import com.miravik.kuikly.shared.utils.JsonObjectExtKt;
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject;

public final class ApiResponseParser {

    public static final ApiResponseParser INSTANCE = new ApiResponseParser();

    private ApiResponseParser() {
    }

    public final ApiResponse parseRaw(JSONObject raw) {
        if (raw == null) {
            return new ApiResponse(
                    false,
                    0,
                    null,
                    new ApiError(null, "\u54cd\u5e94\u4e3a\u7a7a", null)
            );
        }
        boolean success = raw.optBoolean("success", false);
        int statusCode = raw.optInt("statusCode", 0);
        // When body is not a nested object, parseBridgeJson converts whatever opt returns. Only
        // the success branch keeps this body; the failure branch drops it.
        JSONObject body = raw.optJSONObject("body");
        if (body == null) {
            body = JsonObjectExtKt.parseBridgeJson(raw.opt("body"));
        }
        if (success) {
            return new ApiResponse(true, statusCode, body, null);
        }
        JSONObject error = raw.optJSONObject("error");
        Integer code = error != null ? error.optInt("code") : null;
        String message = error != null ? error.optString("message") : null;
        // A missing error object or an empty message both end with the fixed failure text, so the
        // returned error always has a non-empty message.
        if (message == null) {
            message = "";
        }
        if (message.length() == 0) {
            message = "\u8bf7\u6c42\u5931\u8d25";
        }
        return new ApiResponse(false, statusCode, null, new ApiError(code, message, null));
    }
}
