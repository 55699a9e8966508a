package com.ralralin.kingmatka;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * The success listener that ApiService.wrapWithSessionCheck hands out. A response that
 * SessionValidator rejects ends here; any other goes to onSuccess.
 */
final class SessionCheckListener implements Response.Listener<JSONObject> {
    private final ApiService.ApiCallback callback;

    SessionCheckListener(ApiService.ApiCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (SessionValidator.checkSessionValidity(response)) {
            return;
        }
        callback.onSuccess(response);
    }
}
