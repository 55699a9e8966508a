package com.ralralin.kingmatka;

import com.android.volley.toolbox.HurlStack;

import javax.net.ssl.SSLContext;

/**
 * Builds the HTTP stack that every ApiService request goes through.
 */
public final class VolleySSLHelper {
    /**
     * A HurlStack whose HTTPS connections use a TLS socket factory from the platform's trust
     * store. Falls back to the default factory when no TLS context can be made.
     */
    public static HurlStack createSSLHurlStack() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return new HurlStack(null, sslContext.getSocketFactory());
        } catch (Exception e) {
            return new HurlStack();
        }
    }
}
