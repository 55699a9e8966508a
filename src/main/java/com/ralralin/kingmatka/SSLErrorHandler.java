package com.ralralin.kingmatka;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * Tells SSL failures apart from other Volley errors and reads the server's error text.
 */
public final class SSLErrorHandler {
    /**
     * True when an SSL or certificate failure stands anywhere in the error's cause chain.
     */
    public static boolean isSSLError(VolleyError error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                return true;
            }
        }
        return false;
    }

    /**
     * The server's "message", "msg" or "error" from the error body when there is one, else the
     * error's own message, else null.
     */
    public static String extractErrorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                for (String key : new String[]{"message", "msg", "error"}) {
                    if (!body.optString(key).isEmpty()) {
                        return body.optString(key);
                    }
                }
            } catch (Exception e) {
                // Not a JSON body: fall back to the error's message
            }
        }
        return error.getMessage();
    }
}
