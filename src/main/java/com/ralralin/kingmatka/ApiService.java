/*
 * Wraps the app's HTTP backend in one process-wide object. Most request methods first check
 * connectivity, then build a JSON body from their arguments and queue a Volley POST. The target is
 * a path under BASE_URL, or for the gateway calls a path under the host with the api2 segment
 * removed. Results reach callers through ApiCallback: onSuccess gets the parsed JSON object, and
 * onError gets text built from the VolleyError, the response body or fixed wording. The
 * RequestQueue made in the private constructor is the shared state, so getInstance has to run
 * before any request method. Sessions travel in the body, in an X-Session-Token header or both,
 * depending on the method.
 */
package com.ralralin.kingmatka;

import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.ServerError;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {
    /**
     * Logcat tag for everything except getJackpot and getStarline, which log under TAG_JACKPOT and
     * TAG_STARLINE. That lets their traffic be filtered apart from the rest.
     */
    private static final String TAG = "ApiService";
    
    /**
     * Read once when the class loads: the JVM system property api.base.url if set, otherwise the
     * built-in default. Setting the property later has no effect. Endpoints are built by plain
     * concatenation such as BASE_URL + "login", so the value has to end with "/". getHostRoot and
     * the gateway URLs also look for an "/api2/" segment in it.
     */
    private static final String BASE_URL = System.getProperty("api.base.url", "https://service.example/api2/");
    
    /**
     * Get the API host (domain) from BASE_URL
     * @return Domain name
     */
    public static String getApiHost() {
        try {
            String url = BASE_URL;
            // Remove protocol (https:// or http://)
            if (url.startsWith("https://")) {
                url = url.substring(8);
            } else if (url.startsWith("http://")) {
                url = url.substring(7);
            }
            
            // Extract domain (everything before first "/")
            if (url.contains("/")) {
                url = url.substring(0, url.indexOf("/"));
            }
            
            return url;
        } catch (Exception e) {
            Log.e(TAG, "Error extracting domain from BASE_URL", e);
            // Reached only if one of the string operations above throws. The caller then gets this
            // fixed host instead of an exception.
            return "service.example"; // Fallback to default domain
        }
    }
    
    /**
     * Returns the exact prefix every endpoint in this class is built from, trailing slash
     * included.
     */
    public static String getBaseUrl() {
        return BASE_URL;
    }
    
    /**
     * Get the host root (BASE_URL without the trailing "/api2/")
     */
    public static String getHostRoot() {
        try {
            String url = BASE_URL.substring(0, BASE_URL.length() - 1);
            if (url.toLowerCase().endsWith("/api2")) {
                return url.substring(0, url.length() - 5);
            }
            return url;
        } catch (Exception e) {
            // Reached when BASE_URL is empty, because substring(0, -1) throws. The unmodified
            // value is returned.
            return BASE_URL;
        }
    }
    
    private static final String ENCRYPTED_WHATSAPP_NUMBER = ContactSecrets.encryptedWhatsAppNumber();
    
    /**
     * Created lazily by the synchronized getInstance and then kept for the life of the process.
     */
    private static ApiService instance;
    /**
     * The one queue every request method adds to. It is built in the constructor and never
     * replaced, so all calls share its worker threads and its stack.
     */
    private RequestQueue requestQueue;
    /**
     * The application context taken from whatever context was first handed to getInstance. It is
     * used for the connectivity check and for the AuthManager and AppConfig lookups.
     */
    private Context context;
    
    // Helper method to wrap listener and check for session invalidation
    private com.android.volley.Response.Listener<JSONObject> wrapWithSessionCheck(ApiCallback callback) {
        // Builds a fresh SessionCheckListener around the callback on each call. getHomeData,
        // getHomeDataWithWallet and getStarline pass it as their success listener in place of a
        // forwarding lambda, so their successful responses go through that class instead of
        // straight to onSuccess.
        return new SessionCheckListener(callback);
    }
    
    // Log tags for different API types
    private static final String TAG_JACKPOT = "JackpotAPI";
    private static final String TAG_STARLINE = "StarlineAPI";
    
    /**
     * Results only reach callers through this interface. Volley hands both methods over on its
     * delivery thread, which is the main thread for a queue from Volley.newRequestQueue. onError
     * can also run synchronously on the calling thread, before the request method returns, when
     * the connectivity check or body building fails. A few paths call neither method: the 404
     * branch of registerFCMToken, and placeBet when SessionValidator claims the response.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }
    
    /**
     * The queue from Volley.newRequestQueue is built with VolleySSLHelper.createSSLHurlStack(), so every request
     * made through this class goes through that stack.
     */
    private ApiService(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an Activity alive. Volley.newRequestQueue also starts the queue, so requests can be
        // added as soon as the constructor returns.
        this.context = context.getApplicationContext();
        // Use SSL-enabled request queue
        requestQueue = Volley.newRequestQueue(this.context, VolleySSLHelper.createSSLHurlStack());
        Log.d(TAG, "ApiService initialized with SSL support for API 24+");
    }
    
    public static synchronized ApiService getInstance(Context context) {
        // Only the first caller's context matters; later contexts are ignored because the instance
        // already exists. A null context on the first call fails inside the constructor at
        // getApplicationContext and leaves instance null, so the next call tries again.
        if (instance == null) {
            instance = new ApiService(context);
        }
        return instance;
    }
    
    /**
     * Blocks the call and shows the no-internet dialog when there is no connection
     * @return true if the network is available
     */
    private boolean checkNetworkAndShowDialog(ApiCallback callback) {
        // Offline handling in three steps: a dialog is scheduled on the UI thread, the callback's
        // onError is called at once on the current thread, and false is returned. Every caller
        // then returns without queueing a request. Because onError runs synchronously, it can fire
        // before the dialog actually appears.
        if (!NetworkConnectivityHelper.isConnected(context)) {
            Log.e(TAG, "\u2717\u2717\u2717 NO INTERNET CONNECTION - API call blocked \u2717\u2717\u2717");
            Activity currentActivity = getCurrentActivity();
            // With a current activity, the dialog goes through runOnUiThread, which runs it
            // immediately when already on the UI thread. The retry listener given here only logs,
            // so nothing in this class repeats the blocked request; the caller has to issue it
            // again itself.
            if (currentActivity != null) {
                currentActivity.runOnUiThread(() -> NoInternetDialog.show(currentActivity,
                        new NoInternetDialog.RetryListener() {
                            @Override
                            public void onRetry() {
                                Log.d(TAG, "User clicked retry in no internet dialog");
                            }
                        }));
            } else {
                // With no current activity yet, the dialog is deferred to the main looper and the
                // activity is looked up again there. If there is still none, no dialog is shown.
                // Any exception from showing it is logged rather than thrown.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        Activity activity = getCurrentActivity();
                        if (activity != null) {
                            NoInternetDialog.show(activity);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error showing no internet dialog: " + e.getMessage());
                    }
                });
            }
            // A null callback is tolerated in this step, so a blocked call with no callback just
            // shows the dialog and returns false.
            if (callback != null) {
                callback.onError("No internet connection. Please check your network settings.");
            }
            return false;
        }
        return true;
    }
    
    private Activity getCurrentActivity() {
        // Returns whatever MyApplication reports as its current activity. It returns null when the
        // application instance is null or the lookup throws, and callers treat null as "no dialog
        // possible right now".
        try {
            MyApplication app = MyApplication.getInstance();
            if (app != null) {
                return app.getCurrentActivity();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting current activity: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Helper method to handle API errors consistently with SSL error handling
     */
    private String handleApiError(VolleyError error, String defaultMessage) {
        // Turns a VolleyError into user-facing text. A null error gives the default, or "Network
        // error occurred" when the default is also null. An SSL/TLS error gives one fixed message.
        // Anything else gives SSLErrorHandler's extracted text, with the default used only when
        // that is null. login, getDepositInfo, getGameRules, validateReferralCode,
        // getReferralStats and applyReferralCode use it; every other method builds its message
        // inline.
        if (error == null) {
            return defaultMessage != null ? defaultMessage : "Network error occurred";
        }
        
        // Check for SSL/TLS errors first
        if (SSLErrorHandler.isSSLError(error)) {
            // The SSL test runs before the generic extraction, so any error SSLErrorHandler
            // classifies as SSL/TLS always yields the fixed connection-security text, whatever its
            // own message says.
            Log.e(TAG, "SSL/TLS error detected: " + error.getMessage());
            return "Connection security error. Please check your internet connection and try again.";
        }
        
        // Extract error message using SSL error handler
        String errorMessage = SSLErrorHandler.extractErrorMessage(error);
        return errorMessage != null ? errorMessage : defaultMessage;
    }
    
    /**
     * Posts mobile, password, device id and device info to "login" without custom headers, since
     * no session exists yet. No retry policy is set, so the request uses Volley's default timeout
     * and retry settings. This holds for every request in this class.
     */
    public void login(String mobile, String password, String deviceId, String deviceInfo, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        // Android's org.json drops a key when put is given a null value, so a null argument here
        // means the key is simply absent from the body rather than sent as null.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", mobile);
            jsonBody.put("password", password);
            jsonBody.put("deviceid", deviceId);
            jsonBody.put("device_info", deviceInfo);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating login JSON body", e);
            callback.onError("Error creating login request");
            return;
        }
        
        // The request is only queued here. The result arrives later on Volley's delivery thread,
        // after login has already returned to its caller.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "login",
                jsonBody,
                response -> {
                    Log.d(TAG, "Login Response: " + response.toString());
                    // Any JSON the server returns with a success status reaches onSuccess
                    // unchanged. Telling an accepted login from a rejected one is left to the
                    // caller's reading of the response.
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Login Error: " + error.toString());
                    
                    // Handle SSL errors using SSLErrorHandler
                    String errorMessage = handleApiError(error, "Login failed");
                    // The text comes from handleApiError with "Login failed" as the fallback. It
                    // carries no "Login failed:" prefix, unlike register and the OTP calls.
                    callback.onError(errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Same flow as login against "register", adding name, email and referral_code. A null referral
     * code leaves that key out under org.json's put rules.
     */
    public void register(String name, String email, String mobile, String password,
                        String referralCode, String deviceId, String deviceInfo, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("name", name);
            jsonBody.put("email", email);
            jsonBody.put("mobile", mobile);
            jsonBody.put("password", password);
            jsonBody.put("referral_code", referralCode);
            jsonBody.put("deviceid", deviceId);
            jsonBody.put("device_info", deviceInfo);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating register JSON body", e);
            callback.onError("Error creating register request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "register",
                jsonBody,
                response -> {
                    Log.d(TAG, "Register Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Register Error: " + error.toString());
                    // Worked example: a failure whose getMessage() is null or empty gives
                    // "Registration failed: Network error occurred", and one with message "x"
                    // gives "Registration failed: x". Most methods below repeat this pattern with
                    // their own prefix.
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Registration failed: " + errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    public void sendOtp(String mobile, String type, ApiCallback callback) {
        // Plain OTP request with no name and no password. For any type other than "signup" the
        // body holds only mobile and type; for "signup" both extra fields go out as empty strings.
        sendOtpWithDetails(mobile, type, null, null, callback);
    }
    
    public void sendOtpWithDetails(String mobile, String type, String name, String password, 
                                   ApiCallback callback) {
        // Builds a body whose optional fields depend on type, then posts it to sendOTP without a
        // session header. A null type is not "signup", so it takes the optional-field branch.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", mobile);
            jsonBody.put("type", type);
            
            // For signup, name and password are always sent
            if ("signup".equals(type)) {
                // If name is null, send empty string
                String trimmedName = (name != null) ? name.trim() : "";
                // Worked example for signup: name " ab " is sent as "ab", and a null name is sent
                // as "". The key is present either way, which the server sees as an explicit empty
                // value.
                jsonBody.put("name", trimmedName);
                
                // If password is null, send empty string
                String passwordValue = (password != null) ? password : "";
                // Unlike the name, the password is not trimmed, so spaces are sent exactly as
                // typed.
                jsonBody.put("password", passwordValue);
            } else {
                // For other types, include optional params if provided
                if (name != null && !name.trim().isEmpty()) {
                    // Outside signup, blank values are left out. Name "   " trims to empty and is
                    // omitted, while " ab " goes out as "ab".
                    jsonBody.put("name", name.trim());
                }
                // The password test is isEmpty, not a trimmed check, so a password of a single
                // space counts as present and is sent.
                if (password != null && !password.isEmpty()) {
                    jsonBody.put("password", password);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating sendOTP JSON body", e);
            callback.onError("Error creating sendOTP request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "sendOTP",
                jsonBody,
                response -> {
                    Log.d(TAG, "SendOTP Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "SendOTP Error: " + error.toString());
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    // The prefix "Send OTP failed: " is shared with sendWithdrawDetailsOtp, so the
                    // text alone does not show which of the two failed.
                    callback.onError("Send OTP failed: " + errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Posts mobile, otp and type to verifyOTP without a session header. Whether the code was
     * accepted is left to the caller's reading of the JSON that reaches onSuccess.
     */
    public void verifyOtp(String mobile, String otp, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", mobile);
            jsonBody.put("otp", otp);
            jsonBody.put("type", type);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating verifyOTP JSON body", e);
            callback.onError("Error creating verifyOTP request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "verifyOTP",
                jsonBody,
                response -> {
                    Log.d(TAG, "VerifyOTP Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "VerifyOTP Error: " + error.toString());
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Verify OTP failed: " + errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Registers the push token for the session. The session goes both in the body and as
     * X-Session-Token, and device_type is fixed to "android". Failures are reported differently
     * from the other methods, as shown below.
     */
    public void registerFCMToken(String session, String fcmToken, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String fcmTokenEndpoint = BASE_URL + "register-fcm-token";
        // Log the full URL being used
        Log.d(TAG, "Register FCM Token URL: " + fcmTokenEndpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            // The session appears twice in the request, here and in the header below. Both come
            // from the same argument, so they always agree.
            jsonBody.put("session", session);
            jsonBody.put("fcm_token", fcmToken);
            jsonBody.put("device_type", "android");
            Log.d(TAG, "Register FCM Token Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating FCM token registration JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                fcmTokenEndpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Register FCM Token Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    // A missing endpoint (404) is not reported to the caller
                    if (error.networkResponse != null && 
                        error.networkResponse.statusCode == 404) {
                        // In this branch neither onSuccess nor onError runs, so any caller state
                        // waiting on the callback, such as a spinner, is never released by this
                        // call.
                        Log.d(TAG, "FCM token registration endpoint not found (404) - this is optional, continuing silently");
                    } else {
                        Log.w(TAG, "Register FCM Token Error: " + error.getMessage());
                        // For other failures the message starts as the fixed text. It is replaced
                        // by the body's "message" when the body is non-empty JSON, and by
                        // getMessage() when that key is missing or the body does not parse. An
                        // empty body keeps the fixed text. Worked example: a 500 with body
                        // {"message":"bad token"} gives "bad token".
                        String errorMessage = "Failed to register FCM token";
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                String responseData = new String(error.networkResponse.data);
                                if (!responseData.isEmpty()) {
                                    JSONObject errorJson = new JSONObject(responseData);
                                    errorMessage = errorJson.optString("message", error.getMessage());
                                }
                            } catch (Exception e) {
                                errorMessage = error.getMessage();
                            }
                        }
                        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                            Log.d(TAG, "FCM token endpoint not available - notifications will work via topics");
                        } else {
                            callback.onError(errorMessage);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders while building the HTTP request on a network thread. The
                // returned map replaces Volley's default empty header map, and the session value
                // is captured from the enclosing method argument.
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Starts password recovery by posting only the mobile number to forgotOTP, with no session
     * header. Its error handler logs far more than most others: message, class, the number, URL,
     * status, headers, body and cause.
     */
    public void sendForgotOtp(String mobile, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "forgotOTP";
        Log.d(TAG, "Send Forgot OTP API URL: " + endpoint);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", mobile);
            Log.d(TAG, "Send Forgot OTP Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating forgotOTP JSON body", e);
            callback.onError("Error creating forgotOTP request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Send Forgot OTP Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "=== SEND FORGOT OTP API ERROR ===");
                    Log.e(TAG, "Error Message: " + (error.getMessage() != null ? error.getMessage() : "null"));
                    Log.e(TAG, "Error Class: " + error.getClass().getName());
                    Log.e(TAG, "Mobile Number: " + mobile);
                    Log.e(TAG, "API URL: " + endpoint);
                    
                    // error.networkResponse can be null, for example when no reply arrived at all, so both
                    // branches are logged.
                    NetworkResponse networkResponse = error.networkResponse;
                    // Both branches only write to the log. The text that reaches the callback is
                    // built afterwards from getMessage() alone.
                    if (networkResponse != null) {
                        Log.e(TAG, "Network Response Code: " + networkResponse.statusCode);
                        Log.e(TAG, "Network Response Headers: " + networkResponse.headers);
                        Log.e(TAG, "Network Response Data: " + new String(networkResponse.data));
                        Log.e(TAG, "Network Response Data Length: " + networkResponse.data.length);
                    } else {
                        Log.e(TAG, "Network Response: null (No network response available)");
                    }
                    
                    if (error.getCause() != null) {
                        Log.e(TAG, "Error Cause: " + error.getCause().getMessage());
                        Log.e(TAG, "Error Cause Stack Trace:", error.getCause());
                    }
                    
                    Log.e(TAG, "Full Error Stack Trace:", error);
                    Log.e(TAG, "==================================");
                    
                    String errorMessage = error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    // Worked example: a timeout with a null message gives "Send forgot OTP failed:
                    // Network error occurred".
                    callback.onError("Send forgot OTP failed: " + errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Confirms the recovery OTP. With a null or empty otp the body carries only mobile, so the
     * same path is called with just the number.
     */
    public void verifyForgotOtp(String mobile, String otp, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Verify Forgot OTP API URL: " + BASE_URL + "verifyForgotOTP");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", mobile);
            if (otp != null && !otp.isEmpty()) {
                jsonBody.put("otp", otp);
            }
            Log.d(TAG, "Verify Forgot OTP Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating verifyForgotOTP JSON body", e);
            callback.onError("Error creating verifyForgotOTP request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "verifyForgotOTP",
                jsonBody,
                response -> {
                    Log.d(TAG, "Verify Forgot OTP Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Verify Forgot OTP Error: " + error.toString());
                    // Status and body are logged for diagnosis only. The callback still receives
                    // the prefixed getMessage() text, never the body.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String responseData = new String(error.networkResponse.data);
                        Log.e(TAG, "Verify Forgot OTP Network Response Code: " + statusCode);
                        Log.e(TAG, "Verify Forgot OTP Network Response Data: " + responseData);
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Verify forgot OTP failed: " + errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Sends the new password with the session in the body only. Its header map has Content-Type
     * and Accept but no X-Session-Token, unlike most session calls. otp is left out when null or
     * empty.
     */
    public void updatePassword(String password, String session, String otp, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Update Password API URL: " + BASE_URL + "updatePassword");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("password", password);
            jsonBody.put("session", session);
            if (otp != null && !otp.isEmpty()) {
                jsonBody.put("otp", otp);
            }
            // Log request body with masked password
            JSONObject logBody = new JSONObject(jsonBody.toString());
            // The logged copy comes from reparsing the serialized body, so replacing the password
            // with "****" changes only what is logged, not what is sent. If reparsing threw, the
            // catch below would report an error and nothing would be queued.
            if (logBody.has("password")) {
                logBody.put("password", "****");
            }
            Log.d(TAG, "Update Password Request Body: " + logBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating updatePassword JSON body", e);
            callback.onError("Error creating updatePassword request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "updatePassword",
                jsonBody,
                response -> {
                    Log.d(TAG, "Update Password Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Update Password Error: " + error.toString());
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String responseData = new String(error.networkResponse.data);
                        Log.e(TAG, "Update Password Network Response Code: " + statusCode);
                        Log.e(TAG, "Update Password Network Response Data: " + responseData);
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Update password failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Changes the M-PIN, sending both the current and the new PIN. The session goes in the body
     * and as X-Session-Token; no Accept header is set here.
     */
    public void updateMpin(String session, String currentMpin, String newMpin, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Update M-PIN API URL: " + BASE_URL + "update_mpin");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("current_mpin", currentMpin);
            jsonBody.put("new_mpin", newMpin);
            // Log request body with masked M-PINs
            JSONObject logBody = new JSONObject(jsonBody.toString());
            // Each PIN is masked only in the reparsed copy. has() is false when a null PIN left
            // its key out, so masking never adds a key that is not in the real body.
            if (logBody.has("current_mpin")) {
                logBody.put("current_mpin", "****");
            }
            if (logBody.has("new_mpin")) {
                logBody.put("new_mpin", "****");
            }
            Log.d(TAG, "Update M-PIN Request Body: " + logBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating update M-PIN JSON body", e);
            callback.onError("Error creating update M-PIN request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "update_mpin",
                jsonBody,
                response -> {
                    Log.d(TAG, "Update M-PIN Response: " + response.toString());
                    // The response is forwarded as received, so a wrong current PIN shows up only
                    // in whatever JSON the server returns.
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Update M-PIN Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Update M-PIN Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Update M-PIN Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Update M-PIN failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Sets a first M-PIN: session and mpin go in the body, and the session also goes as
     * X-Session-Token. The log copy hides the PIN exactly as in updateMpin.
     */
    public void setMpin(String session, String mpin, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Set M-PIN API URL: " + BASE_URL + "set_mpin");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("mpin", mpin);
            // Log request body with masked M-PIN
            JSONObject logBody = new JSONObject(jsonBody.toString());
            if (logBody.has("mpin")) {
                logBody.put("mpin", "****");
            }
            Log.d(TAG, "Set M-PIN Request Body: " + logBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating set M-PIN JSON body", e);
            callback.onError("Error creating set M-PIN request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "set_mpin",
                jsonBody,
                response -> {
                    Log.d(TAG, "Set M-PIN Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Set M-PIN Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Set M-PIN Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Set M-PIN Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Set M-PIN failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Checks an M-PIN against the server with the same body and header shape as setMpin, against
     * verify_mpin. The response is forwarded unchanged for the caller to interpret.
     */
    public void verifyMpin(String session, String mpin, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Verify M-PIN API URL: " + BASE_URL + "verify_mpin");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("mpin", mpin);
            // Log request body with masked M-PIN
            JSONObject logBody = new JSONObject(jsonBody.toString());
            if (logBody.has("mpin")) {
                logBody.put("mpin", "****");
            }
            Log.d(TAG, "Verify M-PIN Request Body: " + logBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating verify M-PIN JSON body", e);
            callback.onError("Error creating verify M-PIN request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "verify_mpin",
                jsonBody,
                response -> {
                    Log.d(TAG, "Verify M-PIN Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Verify M-PIN Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Verify M-PIN Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Verify M-PIN Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Verify M-PIN failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Posts only name and email; the session travels in X-Session-Token alone. Success is
     * forwarded by method reference without logging, and errors give getMessage() or "Network
     * error" with no prefix.
     */
    public void updateProfile(String session, String name, String email, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("name", name);
            // A null email, or a null name, drops that key from the body instead of clearing the
            // field to empty.
            jsonBody.put("email", email);
        } catch (JSONException e) {
            callback.onError("Error creating update profile body");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "update-profile",
                jsonBody,
                callback::onSuccess,
                error -> {
                    String errorMessage = error.getMessage() != null ? error.getMessage() : "Network error";
                    callback.onError(errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Minimal home request: the session goes in the body only, with no custom headers.
     * getHomeDataWithWallet and updateMpinFromHome post to the same "home" path with more fields.
     */
    public void getHomeData(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating home JSON body", e);
            callback.onError("Error creating home request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "home",
                jsonBody,
                wrapWithSessionCheck(callback),
                error -> {
                    Log.e(TAG, "Home Error: " + error.toString());
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Home data failed: " + errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Posts session, new_notification, wallet and an M-PIN to "home". The session also goes as
     * X-Session-Token, and success goes through the session-check wrapper.
     */
    public void getHomeDataWithWallet(String session, String mpin, int newNotification, double wallet,
                                      ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Home API URL: " + BASE_URL + "home");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("new_notification", newNotification);
            // put with a double throws JSONException for NaN or an infinite value. That sends the
            // call to the catch below and onError, and nothing is queued.
            jsonBody.put("wallet", wallet);
            
            if (mpin == null || mpin.isEmpty()) {
                // Try to get MPIN from stored credentials if available
                try {
                    // An empty mpin argument is filled from AuthManager's stored value, and any
                    // exception there is swallowed. Worked example: mpin "" with a stored "1234"
                    // sends "mpin":"1234"; with nothing stored the body has no mpin key.
                    String storedMpin = AuthManager.getInstance(context).getMpin();
                    if (storedMpin != null && !storedMpin.isEmpty()) {
                        mpin = storedMpin;
                    }
                } catch (Exception e) {
                    // Ignore - MPIN might not be available
                }
            }
            // This runs after the fallback, so a PIN from either source is sent, and a null or
            // empty one leaves the key out.
            if (mpin != null && !mpin.isEmpty()) {
                jsonBody.put("mpin", mpin);
            }
            // Log request body with masked MPIN
            JSONObject logBody = new JSONObject(jsonBody.toString());
            // The session is not masked in this log line, only the PIN.
            if (logBody.has("mpin")) {
                logBody.put("mpin", "****");
            }
            Log.d(TAG, "Home Request Body: " + logBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating home JSON body", e);
            callback.onError("Error creating home request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "home",
                jsonBody,
                wrapWithSessionCheck(callback),
                error -> {
                    Log.e(TAG, "Home Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Home Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Home Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Home data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Posts to "home2" with new_notification fixed at 0, the same stored-M-PIN fallback as
     * getHomeDataWithWallet, and an optional hash. The session goes in the body and as
     * X-Session-Token. Success goes straight to onSuccess, without the session-check wrapper used
     * for "home".
     */
    public void getHome2Data(String session, String mpin, String hash, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Home2 API URL: " + BASE_URL + "home2");
        // Only the first ten characters are logged. Math.min keeps substring in range for short
        // tokens: a 6-character token is logged whole followed by "...". The null test keeps
        // substring off a null token.
        Log.d(TAG, "Session Token: " + (session != null ? session.substring(0, Math.min(10, session.length())) + "..." : "null"));
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("new_notification", 0);
            
            if (mpin == null || mpin.isEmpty()) {
                // Try to get MPIN from stored credentials if available
                try {
                    // Same fallback as getHomeDataWithWallet: an exception from AuthManager is
                    // ignored and the request goes out without a PIN.
                    String storedMpin = AuthManager.getInstance(context).getMpin();
                    if (storedMpin != null && !storedMpin.isEmpty()) {
                        mpin = storedMpin;
                    }
                } catch (Exception e) {
                    // Ignore - MPIN might not be available
                }
            }
            if (mpin != null && !mpin.isEmpty()) {
                jsonBody.put("mpin", mpin);
            }
            
            // Hash is optional - only include if provided
            if (hash != null && !hash.isEmpty()) {
                // A null or empty hash leaves the key out entirely rather than sending an empty
                // string.
                jsonBody.put("hash", hash);
            }
            // Log request body with masked MPIN and session
            JSONObject logBody = new JSONObject(jsonBody.toString());
            if (logBody.has("mpin")) {
                logBody.put("mpin", "****");
            }
            // Unlike the "home" log, this log copy hides the session as well as the PIN.
            if (logBody.has("session")) {
                logBody.put("session", "****");
            }
            Log.d(TAG, "Home2 Request Body: " + logBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "home2",
                jsonBody,
                response -> {
                    Log.d(TAG, "Home2 Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Home2 Volley Error: " + error.getMessage());
                    Log.e(TAG, "Home2 Error Details: " + error.toString());
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String responseData = new String(error.networkResponse.data);
                        Log.e(TAG, "Home2 Network Response Code: " + statusCode);
                        Log.e(TAG, "Home2 Network Response Data: " + responseData);
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Home2 data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                // Only the header names are logged here, so the token value stays out of the log.
                Log.d(TAG, "Home2 Headers: " + headers.keySet());
                return headers;
            }
        };
        
        Log.d(TAG, "Adding Home2 request to queue");
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Posts session and the numeric user id to deposit-info without custom headers, so the session
     * travels in the body only. Failures go through handleApiError with a deposit-specific
     * fallback.
     */
    public void getDepositInfo(String session, int user, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Deposit Info API URL: " + BASE_URL + "deposit-info");
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            Log.d(TAG, "Deposit Info Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating deposit info JSON body", e);
            callback.onError("Error creating deposit info request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "deposit-info",
                jsonBody,
                response -> {
                    Log.d(TAG, "Deposit Info Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    // The message is logged after it is built, so the log shows the same text the
                    // user will see rather than the raw Volley error.
                    String errorMessage = handleApiError(error, "Error loading deposit info");
                    Log.e(TAG, "Deposit Info API Error: " + errorMessage);
                    callback.onError(errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Fetches withdrawal info: session and user go in the body, and the session also goes as
     * X-Session-Token. Failures log status and body, then give "Withdraw info failed: " followed
     * by getMessage() or the default text.
     */
    public void getWithdrawInfo(String session, int user, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Withdraw Info API URL: " + BASE_URL + "withdraw-info");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            Log.d(TAG, "Withdraw Info Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating withdraw info JSON body", e);
            callback.onError("Error creating withdraw info request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "withdraw-info",
                jsonBody,
                response -> {
                    Log.d(TAG, "Withdraw Info Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Withdraw Info Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Withdraw Info Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Withdraw Info Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Withdraw info failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Reads the saved payout details from withdraw-details-get. Body and headers are the same as
     * getWithdrawInfo; only the path and the message prefix differ.
     */
    public void getWithdrawDetails(String session, int user, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "withdraw-details-get";
        Log.d(TAG, "Withdraw Details API URL: " + endpoint);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            Log.d(TAG, "Withdraw Details Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating withdraw details JSON body", e);
            callback.onError("Error creating withdraw details request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Withdraw Details Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Withdraw Details Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Withdraw Details Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Withdraw Details Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Withdraw details failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Posts to the same sendOTP path as sendOtp, but type is pinned to "update_bank" and no name
     * or password is sent. There is no session, either in the body or as a header.
     */
    public void sendWithdrawDetailsOtp(String mobile, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "sendWithdrawDetailsOTP URL: " + BASE_URL + "sendOTP");
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", mobile);
            // Always use "update_bank" for bank details update
            jsonBody.put("type", "update_bank");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating sendWithdrawDetailsOTP JSON body", e);
            callback.onError("Error creating sendOTP request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "sendOTP",
                jsonBody,
                response -> {
                    Log.d(TAG, "sendWithdrawDetailsOTP Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "sendWithdrawDetailsOTP Error: " + error.toString());
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Send OTP failed: " + errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    public void updateWithdrawDetails(String session, int user, String otp,
                                     String upi, String acno, String name,
                                     String branch, String ifsc, String bank,
                                     String phonepe, String paytm, String gpay,
                                     ApiCallback callback) {
        // Passes a null QR string and removeQr false, so the request body carries neither qr_code
        // nor remove_qr.
        submitWithdrawDetailsUpdate(session, user, otp, upi, acno, name, branch, ifsc,
                bank, phonepe, paytm, gpay, null, false, callback);
    }
    
    public void submitWithdrawDetailsUpdate(String session, int user, String otp,
                                            String upi, String acno, String name,
                                            String branch, String ifsc, String bank,
                                            String phonepe, String paytm, String gpay,
                                            String qrCodeBase64,
                                            boolean removeQr,
                                            ApiCallback callback) {
        // Sends the full set of payout details in one POST to withdraw-details-update. The body
        // holds session and user, an optional otp, the nine text fields, and at most one of
        // remove_qr or qr_code. The session also goes as X-Session-Token.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }

        String endpoint = BASE_URL + "withdraw-details-update";
        Log.d(TAG, "Update Withdraw Details API URL: " + endpoint);

        // Log all input parameters
        Log.d(TAG, "=== updateWithdrawDetails Input Parameters ===");
        Log.d(TAG, "userId: " + user);
        // The OTP is logged only as a length. The text fields below are logged with their values.
        Log.d(TAG, "otp: " + (otp != null && !otp.isEmpty() ? otp.length() + " chars" : "null/empty"));
        Log.d(TAG, "upi: " + (upi != null && !upi.isEmpty() ? upi : "null/empty"));
        Log.d(TAG, "acno: " + (acno != null && !acno.isEmpty() ? acno : "null/empty"));
        Log.d(TAG, "name: " + (name != null && !name.isEmpty() ? name : "null/empty"));
        Log.d(TAG, "branch: " + (branch != null && !branch.isEmpty() ? branch : "null/empty"));
        Log.d(TAG, "ifsc: " + (ifsc != null && !ifsc.isEmpty() ? ifsc : "null/empty"));
        Log.d(TAG, "bank: " + (bank != null && !bank.isEmpty() ? bank : "null/empty"));
        Log.d(TAG, "phonepe: " + (phonepe != null && !phonepe.isEmpty() ? phonepe : "null/empty"));
        Log.d(TAG, "paytm: " + (paytm != null && !paytm.isEmpty() ? paytm : "null/empty"));
        Log.d(TAG, "gpay: " + (gpay != null && !gpay.isEmpty() ? gpay : "null/empty"));
        Log.d(TAG, "qr_code: " + (qrCodeBase64 != null && !qrCodeBase64.isEmpty() ? "base64 present" : "null/empty"));
        Log.d(TAG, "remove_qr: " + removeQr);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            
            // OTP only if provided
            if (otp != null && !otp.isEmpty()) {
                // An empty otp leaves the key out, so the same call works whether or not an OTP
                // step came first.
                jsonBody.put("otp", otp);
            }
            
            // UPI ID and the remaining fields are always sent (empty string if not provided)
            jsonBody.put("upi", (upi != null && !upi.isEmpty()) ? upi : "");
            jsonBody.put("acno", (acno != null && !acno.isEmpty()) ? acno : "");
            jsonBody.put("name", (name != null && !name.isEmpty()) ? name : "");
            jsonBody.put("branch", (branch != null && !branch.isEmpty()) ? branch : "");
            jsonBody.put("ifsc", (ifsc != null && !ifsc.isEmpty()) ? ifsc : "");
            jsonBody.put("bank", (bank != null && !bank.isEmpty()) ? bank : "");
            jsonBody.put("phonepe", (phonepe != null && !phonepe.isEmpty()) ? phonepe : "");
            jsonBody.put("paytm", (paytm != null && !paytm.isEmpty()) ? paytm : "");
            jsonBody.put("gpay", (gpay != null && !gpay.isEmpty()) ? gpay : "");
            // Handle QR code upload/removal
            if (removeQr) {
                // Send remove_qr flag to backend to remove/reset QR code
                jsonBody.put("remove_qr", 1);
            } else if (qrCodeBase64 != null && !qrCodeBase64.isEmpty()) {
                // Upload new QR code as base64 string
                jsonBody.put("qr_code", qrCodeBase64);
            }
            
            // Worked example for the QR step above: removeQr true plus a base64 image sends only
            // remove_qr 1, because the removal branch is tested first. removeQr false with a null
            // or empty image sends neither QR key.
            Log.d(TAG, "=== Final Request Body ===");
            Log.d(TAG, "Update Withdraw Details Request Body keys prepared (qr may be large)");
            
            // Log all fields being sent
            Iterator<String> keys = jsonBody.keys();
            // Only key names go to the log, which keeps a large qr_code value out of it.
            ArrayList<String> fieldNames = new ArrayList<>();
            while (keys.hasNext()) {
                fieldNames.add(keys.next());
            }
            Log.d(TAG, "Fields in request body: " + fieldNames.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating withdraw details update body", e);
            callback.onError("Error creating withdraw details update body");
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "=== Update Withdraw Details Success ===");
                    Log.d(TAG, "Update Withdraw Details Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "=== Update Withdraw Details Error ===");
                    Log.e(TAG, "Volley Error Message: " + error.getMessage());
                    
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String responseData = new String(error.networkResponse.data);
                        Log.e(TAG, "Network Response Code: " + statusCode);
                        Log.e(TAG, "Network Response Data (Full): " + responseData);
                        
                        // Add helpful debugging for common server errors
                        if (responseData.contains("Field") && responseData.contains("doesn't have a default value")) {
                            // When the body carries a database message such as "Field 'acno'
                            // doesn't have a default value", the column name is pulled out and
                            // logged. This adds log lines only and does not change what reaches
                            // the callback.
                            String fieldName = extractMissingFieldName(responseData);
                            if (fieldName != null) {
                                Log.e(TAG, "❌ SERVER ERROR: Field '" + fieldName + "' doesn't have a default value");
                                Log.e(TAG, "⚠️ This is a SERVER-SIDE database schema issue");
                                Log.e(TAG, "⚠️ The field '" + fieldName + "' is required by database but not sent in request");
                                Log.e(TAG, "⚠️ Check server database schema - field should have default value or be nullable");
                            }
                        }
                        
                        // Try to parse error response as JSON to extract server error message
                        try {
                            // The body is parsed only when it starts with "{", and only for
                            // logging. An HTML page or invalid JSON just logs a note.
                            if (responseData.trim().startsWith("{")) {
                                JSONObject errorJson = new JSONObject(responseData);
                                Log.e(TAG, "Server Error JSON: " + errorJson.toString());
                            }
                        } catch (Exception jsonEx) {
                            Log.d(TAG, "Response is not JSON, likely HTML error page");
                        }
                    } else {
                        Log.e(TAG, "No network response - possible connection issue");
                    }
                    
                    // Worked example: a ServerError with status 500 and a null getMessage() gives
                    // "Server error (Code: 500)", and with no response at all it gives "Network
                    // error". An empty but non-null getMessage() is passed on as "", because only
                    // null is tested.
                    String errorMessage = error.getMessage() != null ? 
                            error.getMessage() : 
                            (error.networkResponse != null ? 
                                "Server error (Code: " + error.networkResponse.statusCode + ")" : 
                                "Network error");
                                
                    callback.onError(errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Helper method to extract missing field name from server error message
     */
    private String extractMissingFieldName(String errorMessage) {
        // Returns the column name from a database "doesn't have a default value" message. It
        // returns null for null or empty input, when nothing matches, or when matching throws. The
        // name may be quoted with ' or a backtick, case is ignored, and only the first match
        // counts. Worked example: "Field `ifsc` doesn't have a default value" gives "ifsc". A name
        // with a hyphen does not match, because \w covers only letters, digits and underscore.
        if (errorMessage == null || errorMessage.isEmpty()) {
            return null;
        }
        try {
            // Pattern: "Field 'fieldname' doesn't have a default value"
            Pattern pattern = Pattern.compile(
                "Field\\s+['`](\\w+)['`]\\s+doesn't\\s+have\\s+a\\s+default\\s+value",
                Pattern.CASE_INSENSITIVE
            );
            Matcher matcher = pattern.matcher(errorMessage);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error extracting field name from error message", e);
        }
        return null;
    }
    
    public void placeBet(String number, String amount, String market, String session,
                        String types, String timing, ApiCallback callback) {
        // Places one bet: number, amount and market go as strings, and the session goes in both
        // the body and X-Session-Token. types and timing are optional, but each is sent as JSON
        // null instead of being left out, so the server always sees both keys.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String apiUrl = BASE_URL + "place-bet";
        
        Log.d(TAG, "========================================");
        Log.d(TAG, "PLACE BET API CALL");
        Log.d(TAG, "URL: " + apiUrl);
        // Same ten-character token prefix as in getHome2Data, with the null case logged as "null".
        Log.d(TAG, "Session Token: " + (session != null ? session.substring(0, Math.min(10, session.length())) + "..." : "null"));
        Log.d(TAG, "Number: " + number);
        Log.d(TAG, "Amount: " + amount);
        Log.d(TAG, "Market: " + market);
        Log.d(TAG, "Types: " + (types != null ? types : "null"));
        Log.d(TAG, "Timing: " + (timing != null ? timing : "null"));
        Log.d(TAG, "========================================");
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("number", number);
            jsonBody.put("amount", amount);
            jsonBody.put("market", market);
            jsonBody.put("session", session);
            
            // Optional parameters - sent as JSON null when empty
            if (types != null && !types.isEmpty()) {
                jsonBody.put("types", types);
                Log.d(TAG, "Added types parameter: " + types);
            } else {
                // JSONObject.NULL keeps the key and serializes as null, whereas putting a Java
                // null would remove the key. Worked example: types "" and timing "x" give
                // "types":null,"timing":"x".
                jsonBody.put("types", JSONObject.NULL);
                Log.d(TAG, "Types set to null (Starline bet)");
            }
            
            if (timing != null && !timing.isEmpty()) {
                jsonBody.put("timing", timing);
                Log.d(TAG, "Added timing parameter: " + timing);
            } else {
                // The timing field follows the same rule as types: an empty string counts as
                // absent and becomes JSON null.
                jsonBody.put("timing", JSONObject.NULL);
                Log.d(TAG, "Timing set to null (Main/Jackpot bet)");
            }
            // The logged copy has its session replaced. put returns the copy itself, so its
            // toString is what lands in the log while the real body keeps the token.
            Log.d(TAG, "Final Request Body: " + new JSONObject(jsonBody.toString()).put("session", "****"));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating place bet JSON body", e);
            e.printStackTrace();
            callback.onError("Error creating place bet request: " + e.getMessage());
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                apiUrl,
                jsonBody,
                response -> {
                    Log.d(TAG, "========================================");
                    Log.d(TAG, "PLACE BET API RESPONSE");
                    Log.d(TAG, "Response: " + response.toString());
                    
                    // Check for error in response
                    if (response.has("error")) {
                        // A body with an "error" key is only logged here. It still goes through
                        // the session check and on to onSuccess, so the caller has to look for
                        // "error" itself.
                        String errorMsg = response.optString("error", "Unknown error");
                        Log.e(TAG, "API Error Message: " + errorMsg);
                    } else if (response.has("success")) {
                        // Missing keys fall back to false, an empty message and 0.0 in the log.
                        // These values are read for logging only and do not change what is
                        // delivered.
                        boolean success = response.optBoolean("success", false);
                        String message = response.optString("message", "");
                        double wallet = response.optDouble("wallet", 0.0);
                        Log.d(TAG, "Success: " + success);
                        Log.d(TAG, "Message: " + message);
                        Log.d(TAG, "Wallet: " + wallet);
                    }
                    Log.d(TAG, "========================================");
                    
                    // Check if the response is a session invalidation
                    if (SessionValidator.checkSessionValidity(response)) {
                        // When SessionValidator.checkSessionValidity returns true, the response
                        // stops here: neither onSuccess nor onError is called, and all handling is
                        // left to SessionValidator.
                        return;
                    }
                    
                    // Proceed with normal success handling
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "========================================");
                    Log.e(TAG, "PLACE BET API NETWORK ERROR");
                    Log.e(TAG, "Error Message: " + error.getMessage());
                    Log.e(TAG, "Error Details: " + error.toString());
                    
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        String responseData = new String(error.networkResponse.data);
                        Log.e(TAG, "Response Code: " + statusCode);
                        Log.e(TAG, "Response Data: " + responseData);
                        
                        // Try to parse error response
                        try {
                            // The body is parsed only to log it. Its contents never reach the
                            // callback, which gets the message built below.
                            JSONObject errorJson = new JSONObject(responseData);
                            Log.e(TAG, "Error JSON: " + errorJson.toString());
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not parse error response as JSON");
                        }
                    } else {
                        Log.e(TAG, "No network response (network error or timeout)");
                    }
                    Log.e(TAG, "========================================");
                    
                    // Yields "Place bet failed: " plus the error message when there is one.
                    // Otherwise, when error.networkResponse exists, it yields for example "Place bet failed
                    // (HTTP 500)", and otherwise just "Place bet failed".
                    String errorMsg = "Place bet failed";
                    if (error.getMessage() != null) {
                        errorMsg += ": " + error.getMessage();
                    } else if (error.networkResponse != null) {
                        errorMsg += " (HTTP " + error.networkResponse.statusCode + ")";
                    }
                    callback.onError(errorMsg);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                Log.d(TAG, "Place Bet Headers: " + headers.keySet());
                return headers;
            }
        };
        
        Log.d(TAG, "Adding Place Bet request to queue");
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Get game rules from the server
     * @param session The session token for authentication
     * @param callback The callback to handle the response
     */
    public void getGameRules(String session, ApiCallback callback) {
        // Posts the session in the body, without custom headers, to game-rules. Failures go
        // through handleApiError with a rules-specific fallback.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Game Rules API URL: " + BASE_URL + "game-rules");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            Log.d(TAG, "Game Rules Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating game rules JSON body", e);
            callback.onError("Error creating game rules request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "game-rules",
                jsonBody,
                response -> {
                    Log.d(TAG, "Game Rules Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    String errorMessage = handleApiError(error, "Error loading game rules");
                    Log.e(TAG, "Game Rules API Error: " + errorMessage);
                    callback.onError(errorMessage);
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Get server gateway limits
     * @param session User session token
     * @param callback Callback to handle the response
     */
    public void getGatewayLimits(String session, ApiCallback callback) {
        // Same gateway-limit path as getGatewayLimit further down, but this one logs and also
        // sends an Accept header. Both send the session in the body and as a header, and both
        // report getMessage() or "Network error" without a prefix.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "gateway-limit";
        Log.d(TAG, "Get Gateway Limits URL: " + endpoint);
        
        // Create JSON body
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session); 
            Log.d(TAG, "Gateway Limits Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating gateway limits JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            endpoint,
            jsonBody,
            response -> {
                Log.d(TAG, "Gateway Limits Response: " + response.toString());
                callback.onSuccess(response);
            },
            error -> {
                Log.e(TAG, "Gateway Limits Error: " + error.getMessage());
                String errorMessage = error.getMessage() != null ? 
                    error.getMessage() : "Network error";
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }
    
    /**
     * Start a gateway payment
     * @param session User session token
     * @param user User id
     * @param amount Deposit amount
     * @param type Payment gateway type, appended to the gateway URL
     * @param callback Callback to handle the response
     */
    public void startGatewayPayment(String session, String user, double amount, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        // Build gateway endpoint URL
        String gatewayEndpoint = BASE_URL.replace("/api2/", "/") + "gateway/" + type;
        Log.d(TAG, "Start Gateway Payment URL: " + gatewayEndpoint);
        
        // Create JSON body with session, user, amount and type
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            // user is a String here, while the history and info calls take an int, so the JSON
            // value is a string.
            jsonBody.put("user", user);
            // A NaN or infinite amount makes put throw. The call then ends in onError with "Error
            // creating request" before anything is queued.
            jsonBody.put("amount", amount);
            jsonBody.put("type", type);
            Log.d(TAG, "Gateway Payment Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating gateway payment JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            gatewayEndpoint,
            jsonBody,
            response -> {
                Log.d(TAG, "Gateway Payment Response: " + response.toString());
                callback.onSuccess(response);
            },
            error -> {
                Log.e(TAG, "Gateway Payment Error: " + error.getMessage());
                
                // Try to extract error message from response
                String errorMessage = "Network error";
                // The body's "message" is used when the body parses as JSON. When the body does
                // not parse, or the key is absent, the text is error.getMessage(), which may be
                // null. With no error.networkResponse at all it stays "Network error".
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        String responseData = new String(error.networkResponse.data);
                        JSONObject errorJson = new JSONObject(responseData);
                        errorMessage = errorJson.optString("message", error.getMessage());
                    } catch (Exception e) {
                        errorMessage = error.getMessage();
                    }
                }
                
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }
    
    /**
     * Call a payment gateway endpoint with the amount only
     * @param session User session token
     * @param type Payment gateway type, appended to the gateway URL
     * @param amount Deposit amount
     * @param callback Callback to handle the response
     */
    public void callGateway(String session, String type, double amount, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        // Builds the same gateway URL as startGatewayPayment, but the body carries only amount.
        // The session goes only as X-Session-Token, and type appears only in the URL.
        String gatewayEndpoint = BASE_URL.replace("/api2/", "/") + "gateway/" + type;
        Log.d(TAG, "Gateway API URL: " + gatewayEndpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("amount", amount);
        } catch (JSONException e) {
            callback.onError("Error creating gateway request");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            gatewayEndpoint,
            jsonBody,
            response -> callback.onSuccess(response),
            error -> callback.onError(error.getMessage() != null ? error.getMessage() : "Network error")
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }
    
    /**
     * Start a direct UPI payment (no network check)
     * @param session User session token
     * @param user User id
     * @param amount Deposit amount
     * @param type Payment type
     * @param hashKey Hash key sent as hash_key
     * @param callback Callback to handle the response
     */
    public void startDirectUpiPayment(String session, String user, double amount, String type, String hashKey,
                                      ApiCallback callback) {
        // Unlike startDirectUpi, this sends user and reads the error text from the body. With no
        // error.networkResponse the text is "Network error". A body that does not parse gives
        // error.getMessage().
        String endpoint = BASE_URL + "start_direct_upi";
        // Because the connectivity check is skipped, an offline device gets no dialog and the
        // request is queued anyway. The failure then comes back from Volley through the error
        // handler below.
        Log.d(TAG, "Start Direct UPI URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            // As in startGatewayPayment, a NaN or infinite amount ends the call in the catch with
            // "Error creating request".
            jsonBody.put("amount", amount);
            jsonBody.put("type", type);
            jsonBody.put("hash_key", hashKey);
            Log.d(TAG, "Start Direct UPI Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating start direct UPI JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            endpoint,
            jsonBody,
            response -> {
                Log.d(TAG, "Start Direct UPI Response: " + response.toString());
                callback.onSuccess(response);
            },
            error -> {
                Log.e(TAG, "Start Direct UPI Error: " + error.getMessage());
                
                // Try to extract error message from response
                String errorMessage;
                // The first test needs both a response and its data. A bare network failure
                // therefore never reaches the JSON parse and gets the fixed "Network error".
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    try {
                        JSONObject errorJson = new JSONObject(new String(error.networkResponse.data));
                        errorMessage = errorJson.optString("message", error.getMessage());
                    } catch (Exception e) {
                        errorMessage = error.getMessage();
                    }
                } else {
                    errorMessage = "Network error";
                }
                
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }
    
    /**
     * Start a direct UPI payment
     * @param session User session token
     * @param hashKey Hash key sent as hash_key
     * @param amount Deposit amount
     * @param type Payment type
     * @param callback Callback to handle the response
     */
    public void startDirectUpi(String session, String hashKey, double amount, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            // Posts hash_key, session, amount and type to the same start_direct_upi path as
            // startDirectUpiPayment, without user. Success is forwarded unlogged, and errors give
            // getMessage() or "Network error".
            jsonBody.put("hash_key", hashKey);
            jsonBody.put("session", session);
            jsonBody.put("amount", amount);
            jsonBody.put("type", type);
        } catch (JSONException e) {
            callback.onError("Error creating start_direct_upi request");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            BASE_URL + "start_direct_upi",
            jsonBody,
            callback::onSuccess,
            error -> {
                String errorMessage = error.getMessage() != null ? error.getMessage() : "Network error";
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }
    
    /**
     * Verify IMB Gateway Payment
     * @param session Session token
     * @param orderId Order ID from IMB Gateway
     * @param callback Callback to handle the response
     */
    public void verifyImbPayment(String session, String orderId, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        // Build verification endpoint URL
        String verifyEndpoint = BASE_URL + "payment/callback/imb?order_id=" + orderId;
        // order_id goes both in the query string and in the body. It is concatenated as it stands,
        // so it must not contain characters that need URL encoding, such as "&" or spaces.
        Log.d(TAG, "Verify IMB Payment URL: " + verifyEndpoint);
        
        // Create JSON body with session and order_id
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("order_id", orderId);
            Log.d(TAG, "IMB Payment Verification Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating IMB verification JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            verifyEndpoint,
            jsonBody,
            response -> {
                Log.d(TAG, "IMB Payment Verification Response: " + response.toString());
                callback.onSuccess(response);
            },
            error -> {
                Log.e(TAG, "IMB Payment Verification Error: " + error.getMessage());
                String errorMessage = error.getMessage() != null ? 
                    error.getMessage() : "Verification failed";
                // The fallback here is "Verification failed" rather than "Network error", and the
                // response body is never read for a message.
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }
    
    /**
     * Pages through the passbook. session, user and current_page are always sent, and type only
     * when non-empty. The session also goes as X-Session-Token, and failures log status and body
     * before building "Passbook data failed: ...".
     */
    public void getPassbook(String session, int user, int currentPage, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Passbook API URL: " + BASE_URL + "passbook");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("current_page", currentPage);
            // Optional type
            if (type != null && !type.isEmpty()) {
                jsonBody.put("type", type);
            }
            Log.d(TAG, "Passbook Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating passbook JSON body", e);
            callback.onError("Error creating passbook request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "passbook",
                jsonBody,
                response -> {
                    Log.d(TAG, "Passbook Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Passbook Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Passbook Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Passbook Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Passbook data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Like getPassbook but against passbook2, with a per_page count added to the body.
     */
    public void getPassbook2(String session, int user, int currentPage, int perPage, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String url = BASE_URL + "passbook2";
        Log.d(TAG, "Passbook2 API URL: " + url);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("current_page", currentPage);
            jsonBody.put("per_page", perPage);
            
            // Optional type
            if (type != null && !type.isEmpty()) {
                jsonBody.put("type", type);
            }
            Log.d(TAG, "Passbook2 Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating passbook2 JSON body", e);
            callback.onError("Error creating passbook2 request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                response -> {
                    Log.d(TAG, "Passbook2 Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Passbook2 Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Passbook2 Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Passbook2 Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Passbook2 data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Pages through bet history with the same body shape as getPassbook2: session, user,
     * current_page, per_page and an optional type.
     */
    public void getBetHistory(String session, int user, int currentPage, int perPage, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "bet-history";
        Log.d(TAG, "Bet History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("current_page", currentPage);
            jsonBody.put("per_page", perPage);
            
            // Optional type
            if (type != null && !type.isEmpty()) {
                jsonBody.put("type", type);
            }
            Log.d(TAG, "Bet History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating bet-history JSON body", e);
            callback.onError("Error creating bet-history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Bet History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Bet History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Bet History Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Bet History Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Bet History data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Same body shape against jackpot-bet-history. getJackpotBidHistory posts to this same path,
     * but with filter flags instead of type and a fixed page size.
     */
    public void getJackpotBetHistory(String session, int user, int currentPage, int perPage, String type,
                                     ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "jackpot-bet-history";
        Log.d(TAG, "Jackpot Bet History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("current_page", currentPage);
            jsonBody.put("per_page", perPage);
            if (type != null && !type.isEmpty()) {
                jsonBody.put("type", type);
            }
            Log.d(TAG, "Jackpot Bet History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating jackpot-bet-history JSON body", e);
            callback.onError("Error creating jackpot-bet-history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Jackpot Bet History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Jackpot Bet History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Jackpot Bet History Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Jackpot Bet History Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Jackpot Bet History data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    public void getResultHistory(String session, String date, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "result-history";
        Log.d(TAG, "Result History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            // date and type are put as given. A null for either drops that key, since org.json
            // removes a key put with null.
            jsonBody.put("date", date);
            jsonBody.put("type", type);
            Log.d(TAG, "Result History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating result-history JSON body", e);
            callback.onError("Error creating result-history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Result History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Result History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Result History Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Result History Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Result History failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Fetches jackpot data with the session in the body only. The header map has Content-Type and
     * Accept but no X-Session-Token, the same as getStarline. Logging goes to TAG_JACKPOT.
     */
    public void getJackpot(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "jackpot";
        Log.d(TAG_JACKPOT, "API URL: " + endpoint);
        Log.d(TAG_JACKPOT, "Method: POST");
        Log.d(TAG_JACKPOT, "Session Token: " + (session != null ? session.substring(0, Math.min(10, session.length())) + "..." : "null"));
        
        // Create JSON body with session
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            Log.d(TAG_JACKPOT, "Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG_JACKPOT, "Error creating request body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG_JACKPOT, "Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG_JACKPOT, "Volley Error: " + error.getMessage());
                    Log.e(TAG_JACKPOT, "Error Details: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG_JACKPOT, "Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG_JACKPOT, "Network Response Data: " + new String(error.networkResponse.data));
                    }
                    // Response body takes precedence over the error message
                    String errorMessage = error.getMessage();
                    // Worked example: a 403 whose body is {"msg":"expired"} hands the whole JSON
                    // text to onError, not just "expired". An empty body gives "". A timeout with
                    // no response and a null message gives "Network error".
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    callback.onError(errorMessage == null ? "Network error" : errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                // The full header map is logged here. It holds no session, so no token value is
                // exposed.
                Log.d(TAG_JACKPOT, "Headers: " + headers.toString());
                return headers;
            }
        };
        
        Log.d(TAG_JACKPOT, "Adding request to queue");
        requestQueue.add(jsonObjectRequest);
    }
    
    public void getStarline(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        // Mirror of getJackpot for starline data, logging under TAG_STARLINE. The difference is
        // that success goes through wrapWithSessionCheck instead of straight to onSuccess.
        String endpoint = BASE_URL + "starline";
        Log.d(TAG_STARLINE, "API URL: " + endpoint);
        Log.d(TAG_STARLINE, "Method: POST");
        Log.d(TAG_STARLINE, "Session Token: " + (session != null ? session.substring(0, Math.min(10, session.length())) + "..." : "null"));
        
        // Create JSON body with session
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            Log.d(TAG_STARLINE, "Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG_STARLINE, "Error creating request body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                wrapWithSessionCheck(callback),
                error -> {
                    Log.e(TAG_STARLINE, "Volley Error: " + error.getMessage());
                    Log.e(TAG_STARLINE, "Error Details: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG_STARLINE, "Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG_STARLINE, "Network Response Data: " + new String(error.networkResponse.data));
                    }
                    // Response body takes precedence over the error message
                    String errorMessage = error.getMessage();
                    // As in getJackpot, any body replaces getMessage(), so the callback can
                    // receive raw JSON or HTML text.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    callback.onError(errorMessage == null ? "Network error" : errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                Log.d(TAG_STARLINE, "Headers: " + headers.toString());
                return headers;
            }
        };
        
        Log.d(TAG_STARLINE, "Adding request to queue");
        requestQueue.add(jsonObjectRequest);
    }
    
    public void getJackpotBidHistory(String session, int user, int page, String selectedGames, 
                                     boolean win, boolean loss, boolean pending, 
                                     boolean open, boolean close, boolean showFresh, ApiCallback callback) {
        // Filtered jackpot history. Each true flag adds its key with the string "1", and each
        // false flag leaves it out. showFresh adds FRESH_DATA as the number 1.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "jackpot-bet-history";
        Log.d(TAG, "Jackpot Bid History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("current_page", page);
            // Always request 20 items per page
            jsonBody.put("per_page", 20);
            
            // Add selected_games if provided
            if (selectedGames != null && !selectedGames.trim().isEmpty()) {
                // Worked example: win and pending true, the other flags false, and selectedGames "
                // a,b " give win:"1", pending:"1" and selected_games:"a,b", next to session, user,
                // current_page and per_page 20. Whitespace-only games are left out.
                jsonBody.put("selected_games", selectedGames.trim());
            }
            
            // Add filter flags only if applicable (send "1" for true)
            if (win) {
                jsonBody.put("win", "1");
            }
            if (loss) {
                jsonBody.put("loss", "1");
            }
            if (pending) {
                jsonBody.put("pending", "1");
            }
            if (open) {
                jsonBody.put("open", "1");
            }
            if (close) {
                jsonBody.put("close", "1");
            }
            
            // Add FRESH_DATA flag if showFresh is true
            if (showFresh) {
                // FRESH_DATA is an integer while the filter flags above are strings. The two types
                // stay distinct in the JSON the server receives.
                jsonBody.put("FRESH_DATA", 1);
            }
            
            Log.d(TAG, "Jackpot Bid History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating Jackpot bid history JSON body", e);
            callback.onError("Error creating jackpot bid history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Jackpot Bid History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Jackpot Bid History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Jackpot Bid History Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Jackpot Bid History Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Jackpot bid history failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    public void getStarlineBidHistory(String session, int user, int page, String selectedGames,
                                      boolean win, boolean loss, boolean pending, boolean showFresh, ApiCallback callback) {
        // Starline history goes to the generic "games" path with type fixed to "starline". The
        // page travels under "page" rather than "current_page", and there is no per_page. Filters
        // work as in getJackpotBidHistory, but only win, loss and pending exist here.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "games";
        Log.d(TAG, "Starline Bid History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("type", "starline");
            jsonBody.put("page", page);
            
            // Add selected_games if provided
            if (selectedGames != null && !selectedGames.trim().isEmpty()) {
                jsonBody.put("selected_games", selectedGames.trim());
            }
            
            // Add filter flags only if applicable (send "1" for true)
            if (win) {
                jsonBody.put("win", "1");
            }
            if (loss) {
                jsonBody.put("loss", "1");
            }
            if (pending) {
                jsonBody.put("pending", "1");
            }
            
            // Add FRESH_DATA flag if showFresh is true
            if (showFresh) {
                jsonBody.put("FRESH_DATA", 1);
            }
            
            Log.d(TAG, "Starline Bid History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating Starline bid history JSON body", e);
            callback.onError("Error creating starline bid history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Starline Bid History Response: " + response.toString());

                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Starline Bid History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Starline Bid History Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Starline Bid History Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Starline bid history failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    public void getStarlineWinHistory(String session, int user, int page, String selectedGames, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "games";
        Log.d(TAG, "Starline Win History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("type", "starline");
            // Set win flag to "1" for Win tab
            jsonBody.put("win", "1");
            // Same "games" request as getStarlineBidHistory, with win always "1" and no loss,
            // pending or FRESH_DATA keys.
            jsonBody.put("page", page);
            
            // Add selected_games if provided
            if (selectedGames != null && !selectedGames.trim().isEmpty()) {
                jsonBody.put("selected_games", selectedGames.trim());
            }
            
            Log.d(TAG, "Starline Win History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating Starline win history JSON body", e);
            callback.onError("Error creating starline win history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Starline Win History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Starline Win History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Starline Win History Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Starline Win History Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Starline win history failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Pages winning jackpot bets using current_page and per_page. There is no type or filter key,
     * and the session is in both the body and the header.
     */
    public void getJackpotWinBetHistory(String session, int user, int page, int perPage, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "jackpot-win-bet-history";
        Log.d(TAG, "Jackpot Win Bet History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("current_page", page);
            jsonBody.put("per_page", perPage);
            
            Log.d(TAG, "Jackpot Win Bet History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating jackpot-win-bet-history JSON body", e);
            callback.onError("Error creating jackpot-win-bet-history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Jackpot Win Bet History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Jackpot Win Bet History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Jackpot Win Bet History Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Jackpot Win Bet History Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Jackpot Win Bet History data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Same shape as getJackpotWinBetHistory against win-bet-history, with its own error prefix.
     */
    public void getWinBetHistory(String session, int user, int page, int perPage, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "win-bet-history";
        Log.d(TAG, "Win Bet History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("current_page", page);
            jsonBody.put("per_page", perPage);
            
            Log.d(TAG, "Win Bet History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating win-bet-history JSON body", e);
            callback.onError("Error creating win-bet-history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Win Bet History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Win Bet History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Win Bet History Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Win Bet History Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Win Bet History data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Fetches deposit history from deposit-history2 with just session and user. The session is
     * also sent as X-Session-Token.
     */
    public void getDepositHistory2(String session, int user, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "deposit-history2";
        Log.d(TAG, "Deposit History2 API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            Log.d(TAG, "Deposit History2 Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating deposit history2 JSON body", e);
            callback.onError("Error creating deposit history2 request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Deposit History2 Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Deposit History2 Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Deposit History2 Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Deposit History2 Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Deposit history2 failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Like getDepositHistory2 against deposit-history3, with type added only when non-empty.
     */
    public void getDepositHistory3(String session, int user, String type, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "deposit-history3";
        Log.d(TAG, "Deposit History3 API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            if (type != null && !type.isEmpty()) {
                jsonBody.put("type", type);
            }
            Log.d(TAG, "Deposit History3 Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating deposit history3 JSON body", e);
            callback.onError("Error creating deposit history3 request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Deposit History3 Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Deposit History3 Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Deposit History3 Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Deposit History3 Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Deposit history3 failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * The session goes in the body and as X-Session-Token. Only its first 10 characters are logged
     * here; the body and header logs below hide it.
     */
    public void getRate(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "rate";
        Log.d(TAG, "Rate API URL: " + endpoint);
        Log.d(TAG, "Session Token: " + (session != null ? session.substring(0, Math.min(10, session.length())) + "..." : "null"));
        
        // Create JSON body with session
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            // The session is replaced in a reparsed copy, so the logged body hides it while the
            // sent body keeps it.
            Log.d(TAG, "Rate Request Body: " + new JSONObject(jsonBody.toString()).put("session", "****"));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Rate Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Rate Volley Error: " + error.getMessage());
                    Log.e(TAG, "Rate Error Details: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Rate Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Rate Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    // Worked example: a failure with message "x" gives "Rate data failed: x".
                    callback.onError("Rate data failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                Log.d(TAG, "Rate Headers: " + headers.keySet());
                return headers;
            }
        };
        
        Log.d(TAG, "Adding Rate request to queue");
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Submit an idea/new request
     * Endpoint: POST /submit-idea
     * 
     * @param session User session token
     * @param idea The idea text
     * @param callback Callback for success/error
     */
    public void submitIdea(String session, String idea, ApiCallback callback) {
        // Only idea goes in the body; the session travels in X-Session-Token alone. An exception
        // from put is ignored, so the request is still queued with whatever the body holds.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("idea", idea);
        } catch (JSONException e) {
            // Ignore
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "submit-idea",
                jsonBody,
                callback::onSuccess,
                error -> {
                    String errorMessage = error.getMessage() != null ? error.getMessage() : "Network error";
                    callback.onError(errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * track-app-update – reports an app update event.
     * Body: device_id, from_version, to_version, event, session, mobile, name
     * Fire-and-forget; does not call {@link #checkNetworkAndShowDialog}.
     */
    public void trackAppUpdate(String deviceId, int fromVersion, int toVersion, String event,
                               String session, String mobile, String name) {
        JSONObject jsonBody = new JSONObject();
        try {
            // Null strings are swapped for "" so that every key is present, since a null would
            // remove the key under org.json's put. event is put as given, so a null event leaves
            // that key out.
            jsonBody.put("device_id", deviceId != null ? deviceId : "");
            jsonBody.put("from_version", fromVersion);
            jsonBody.put("to_version", toVersion);
            jsonBody.put("event", event);
            jsonBody.put("session", session != null ? session : "");
            jsonBody.put("mobile", mobile != null ? mobile : "");
            jsonBody.put("name", name != null ? name : "");
        } catch (JSONException e) {
            Log.e(TAG, "Error creating trackAppUpdate body", e);
            return;
        }
        // With no callback, the only trace of success or failure is the log line naming the event.
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "track-app-update",
                jsonBody,
                response -> Log.d(TAG, "trackAppUpdate " + event + ": " + response),
                error -> Log.e(TAG, "trackAppUpdate " + event + " failed: " + error));
        requestQueue.add(req);
    }
    
    /**
     * Posts only the session, in both body and header, to payment-requests. getPaymentRequests
     * posts to the same path with user added and detailed error handling.
     */
    public void getPaymentRequestList(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
        } catch (JSONException e) {
            // Ignore
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "payment-requests",
                jsonBody,
                callback::onSuccess,
                error -> {
                    String errorMessage = error.getMessage() != null ? error.getMessage() : "Network error";
                    callback.onError(errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Cancel a payment request
     */
    public void cancelPayment(String session, String paymentId, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            // The body holds only payment_id; the session is sent only as X-Session-Token.
            jsonBody.put("payment_id", paymentId);
        } catch (JSONException e) {
            // Ignore
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "update-payment/cancel",
                jsonBody,
                callback::onSuccess,
                error -> {
                    String errorMessage = error.getMessage() != null ? error.getMessage() : "Network error";
                    callback.onError(errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Creates a withdrawal for the amount with session and user in the body and the session as a
     * header. A NaN or infinite amount fails in the catch below before anything is queued.
     */
    public void createWithdrawRequest(String session, int user, double amount, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "withdraw";
        Log.d(TAG, "Create Withdraw Request API URL: " + endpoint);
        
        // Create JSON body with session, user, and amount
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            jsonBody.put("amount", amount);
            Log.d(TAG, "Create Withdraw Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating withdraw request JSON body", e);
            callback.onError("Error creating withdraw request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Create Withdraw Request Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Create Withdraw Request Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Create Withdraw Request Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Create Withdraw Request Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Create withdraw request failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Lists withdrawal requests from withdraw-requests, using the same body and headers as
     * createWithdrawRequest minus the amount.
     */
    public void getWithdrawHistory(String session, int user, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "withdraw-requests";
        Log.d(TAG, "Withdraw History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            Log.d(TAG, "Withdraw History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating withdraw history JSON body", e);
            callback.onError("Error creating withdraw history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Withdraw History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Withdraw History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Withdraw History Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Withdraw History Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Withdraw history failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Same request shape as getDepositHistory2 against deposit-history, with its own message
     * prefix.
     */
    public void getDepositHistory(String session, int user, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "deposit-history";
        Log.d(TAG, "Deposit History API URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            Log.d(TAG, "Deposit History Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating deposit history JSON body", e);
            callback.onError("Error creating deposit history request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Deposit History Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Deposit History Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Deposit History Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Deposit History Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Deposit history failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Validate referral code before registration
     * POST /api2/validateReferralCode
     * 
     * @param referralCode Referral code to validate (will be converted to uppercase)
     * @param callback Callback for success/error
     */
    public void validateReferralCode(String referralCode, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            // referralCode must be non-null. A null throws NullPointerException from toUpperCase
            // straight back to the caller, and the JSONException catch does not handle it.
            // Upper-casing uses the device's default locale. The callback may be null on every
            // path in this method.
            jsonBody.put("referral_code", referralCode.toUpperCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating referral validation request", e);
            if (callback != null) {
                callback.onError("Error creating request");
            }
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "validateReferralCode",
                jsonBody,
                response -> {
                    Log.d(TAG, "Referral validation response: " + response.toString());
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                },
                error -> {
                    String errorMessage = handleApiError(error, "Failed to validate referral code");
                    Log.e(TAG, "Referral validation error: " + errorMessage);
                    if (callback != null) {
                        callback.onError(errorMessage);
                    }
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Get referral statistics for the current user
     * POST /api2/getReferralStats
     * 
     * @param session User session token
     * @param callback Callback for success/error
     */
    public void getReferralStats(String session, ApiCallback callback) {
        // Sends the session in the body only, with no custom headers. The callback may be null, as
        // in validateReferralCode.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating referral stats request", e);
            if (callback != null) {
                callback.onError("Error creating request");
            }
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "getReferralStats",
                jsonBody,
                response -> {
                    Log.d(TAG, "Referral stats response: " + response.toString());
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                },
                error -> {
                    String errorMessage = handleApiError(error, "Failed to load referral statistics");
                    Log.e(TAG, "Referral stats error: " + errorMessage);
                    if (callback != null) {
                        callback.onError(errorMessage);
                    }
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Apply referral code to existing user
     * POST /api2/applyReferralCode
     * 
     * @param session Current session token
     * @param referralCode Referral code to apply
     * @param callback Callback for success/error
     */
    public void applyReferralCode(String session, String referralCode, ApiCallback callback) {
        // Sends the session and the upper-cased code in the body. The header map has no
        // X-Session-Token. A null referralCode throws from toUpperCase before the request is
        // built.
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        Log.d(TAG, "Apply Referral Code URL: " + BASE_URL + "applyReferralCode");
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            jsonBody.put("referral_code", referralCode.toUpperCase());
            Log.d(TAG, "Apply Referral Code Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating apply referral code request", e);
            if (callback != null) {
                callback.onError("Failed to create request");
            }
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "applyReferralCode",
                jsonBody,
                response -> {
                    Log.d(TAG, "Apply Referral Code response: " + response.toString());
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                },
                error -> {
                    String errorMessage = handleApiError(error, "Failed to apply referral code");
                    Log.e(TAG, "Apply Referral Code error: " + errorMessage);
                    if (callback != null) {
                        callback.onError(errorMessage);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Check if referral code application is available
     * POST /api2/checkReferralStatus
     * 
     * @param callback Callback for success/error
     */
    public void checkReferralStatus(ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String url = BASE_URL + "checkReferralStatus";
        Log.d(TAG, "Check Referral Status URL: " + url);
        // The body is an empty JSON object: no session and no custom headers go with this request.
        JSONObject jsonBody = new JSONObject();
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                response -> {
                    Log.d(TAG, "Check Referral Status response: " + response.toString());
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                },
                error -> {
                    Log.e(TAG, "Check Referral Status error: " + error.toString());
                    if (callback != null) {
                        // Every failure maps to this one fixed text, so the caller cannot tell a
                        // timeout from a server error.
                        callback.onError("Failed to check referral status");
                    }
                }
        );
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Fetches referral data with the session in the body and as X-Session-Token. The log masks the
     * body copy and shows only the token's first ten characters.
     */
    public void getReferral(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "getReferral";
        Log.d(TAG, "Referral API URL: " + endpoint);
        Log.d(TAG, "Session Token: " + (session != null ? session.substring(0, Math.min(10, session.length())) + "..." : "null"));
        
        // Create JSON body with session
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            Log.d(TAG, "Referral Request Body: " + new JSONObject(jsonBody.toString()).put("session", "****"));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Referral Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Referral Volley Error: " + error.getMessage());
                    Log.e(TAG, "Referral Error Details: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "Referral Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "Referral Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("Referral code failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                Log.d(TAG, "Referral Headers: " + headers.keySet());
                return headers;
            }
        };
        
        Log.d(TAG, "Adding Referral request to queue");
        requestQueue.add(jsonObjectRequest);
    }
    
    public void getConfig(int appVersion, String hash, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            // Add app_version and hash in JSON body
            jsonBody.put("app_version", appVersion);
            // No session goes with this call, in either the body or the headers; only app_version
            // and hash identify it.
            jsonBody.put("hash", hash);
            
            // Log request details
            Log.d(TAG, "getConfig() - START");
            Log.d(TAG, "Method: POST");
            Log.d(TAG, "URL: " + BASE_URL + "get_config");
            Log.d(TAG, "VersionCode (param): " + appVersion);
            try {
                // Each BuildConfig read has its own catch, so a failure while logging one field
                // neither stops the other nor stops the request.
                Log.d(TAG, "BuildConfig.VERSION_NAME: " + BuildConfig.VERSION_NAME);
            } catch (Throwable ignored) {}
            try {
                Log.d(TAG, "BuildConfig.VERSION_CODE: " + BuildConfig.VERSION_CODE);
            } catch (Throwable ignored) {}
            // Mask hash for logs (avoid leaking full)
            String maskedHash = "null";
            // Worked example: hash "abcdef12" is logged as "****ef12", a hash of four characters
            // or fewer as "****", and null as "null".
            if (hash != null) {
                if (hash.length() <= 4) maskedHash = "****";
                else maskedHash = "****" + hash.substring(hash.length() - 4);
            }
            Log.d(TAG, "Hash (masked): " + maskedHash);
            Log.d(TAG, "Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "get_config",
                jsonBody,
                response -> {
                    Log.d(TAG, "getConfig() - RESPONSE OK");
                    Log.d(TAG, "Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "getConfig() - ERROR: " + error);
                    if (error.networkResponse != null) {
                        Log.e(TAG, "HTTP Code: " + error.networkResponse.statusCode);
                        try {
                            Log.e(TAG, "Error Body: " + new String(error.networkResponse.data));
                        } catch (Throwable ignored) {}
                    }
                    // The message is getMessage() if set, else the raw body text, else "unknown",
                    // always behind "Network error: ". Worked example: a 500 with a null message
                    // and body "oops" gives "Network error: oops".
                    String errorMessage = error.getMessage();
                    if (errorMessage == null && error.networkResponse != null && error.networkResponse.data != null) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    callback.onError("Network error: " + (errorMessage == null ? "unknown" : errorMessage));
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                Log.d(TAG, "Headers: " + headers.toString());
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Verify direct UPI payment status and submit payment details (no network check)
     * @param session User session token
     * @param hashKey The hash from start_direct_upi response
     * @param refNo Reference number, sent as ref_no
     * @param utr UTR number, sent as ref_id
     * @param imageBase64 Base64 encoded image
     * @param callback Callback to handle response
     */
    public void verifyDirectUpi(String session, String hashKey, String refNo, String utr, String imageBase64, ApiCallback callback) {
        String endpoint = BASE_URL + "verify_direct_upi";
        Log.d(TAG, "Verify Direct UPI URL: " + endpoint);
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            // The hash goes under "hash" here, while start_direct_upi takes it as "hash_key". The
            // session is in both the body and the header.
            jsonBody.put("hash", hashKey);
            
            if (refNo != null && !refNo.isEmpty()) {
                jsonBody.put("ref_no", refNo);
            }
            
            if (utr != null && !utr.isEmpty()) {
                // The UTR is sent under ref_id. ref_no and ref_id are each left out when null or
                // empty.
                jsonBody.put("ref_id", utr);
            }
            
            // Add image if provided
            if (imageBase64 != null && !imageBase64.isEmpty()) {
                // Add data:image/png;base64, prefix if not present
                String imageWithPrefix = imageBase64;
                // Worked example: "abc" becomes "data:image/png;base64,abc". A value that already
                // starts with "data:image/", such as a JPEG data URL, is sent unchanged.
                if (!imageBase64.startsWith("data:image/")) {
                    imageWithPrefix = "data:image/png;base64," + imageBase64;
                }
                jsonBody.put("image", imageWithPrefix);
            }
            
            Log.d(TAG, "Verify Direct UPI Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating verify direct UPI JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Verify Direct UPI Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Verify Direct UPI Error: " + error.toString());
                    // The text comes only from the body's "message" key. getMessage() is never
                    // used, so a timeout or an unreadable body shows "Payment verification
                    // failed".
                    String errorMessage = "Payment verification failed";
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        try {
                            String errorResponse = new String(error.networkResponse.data);
                            JSONObject errorJson = new JSONObject(errorResponse);
                            errorMessage = errorJson.optString("message", "Payment verification failed");
                        } catch (Exception e) {
                            // Use default error message
                        }
                    }
                    callback.onError(errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Verify Direct UPI payment with Base64 image
     * @param session User session token
     * @param hashKey The hash from start_direct_upi response
     * @param refNo Reference number/UTR
     * @param refId Reference ID (optional)
     * @param base64 Base64 encoded image string
     * @param callback Callback to handle response
     */
    public void verifyDirectUpiWithImage(String session, String hashKey, String refNo, String refId, String base64, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        // API endpoint
        String endpoint = BASE_URL + "verify_direct_upi";
        
        JSONObject params = new JSONObject();
        try {
            // Targets the same verify_direct_upi path as verifyDirectUpi. Unlike it, the image
            // string goes out exactly as given, with no data: prefix added, and errors give
            // getMessage() or "Network error".
            params.put("hash", hashKey);
            
            // Add refNo if provided
            if (refNo != null && !refNo.isEmpty()) {
                params.put("ref_no", refNo);
            }
            
            // Add refId if provided
            if (refId != null && !refId.isEmpty()) {
                params.put("ref_id", refId);
            }
            
            // Add base64 image if provided
            if (base64 != null && !base64.isEmpty()) {
                params.put("image", base64);
            }
            
            // Note: Session token is in headers, not in params
        } catch (JSONException e) {
            callback.onError("Error creating verify_direct_upi request");
            return;
        }
        
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.POST,
            endpoint,
            params,
            callback::onSuccess,
            error -> {
                String errorMessage = error.getMessage() != null ? error.getMessage() : "Network error";
                callback.onError(errorMessage);
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(request);
    }

    /**
     * Asks mpin_status whether the session has an M-PIN. The session goes in the body and as a
     * header, and the answer is forwarded unchanged.
     */
    public void getMpinStatus(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "mpin_status";
        Log.d(TAG, "M-PIN Status API URL: " + endpoint);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            Log.d(TAG, "M-PIN Status Request Body: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating M-PIN status JSON body", e);
            callback.onError("Error creating M-PIN status request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "M-PIN Status Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "M-PIN Status Volley Error: " + error.toString());
                    if (error.networkResponse != null) {
                        Log.e(TAG, "M-PIN Status Network Response Code: " + error.networkResponse.statusCode);
                        Log.e(TAG, "M-PIN Status Network Response Data: " + new String(error.networkResponse.data));
                    }
                    String errorMessage = error != null && error.getMessage() != null && !error.getMessage().isEmpty()
                            ? error.getMessage()
                            : "Network error occurred";
                    callback.onError("M-PIN status failed: " + errorMessage);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }
    
    public void updateMpinFromHome(String session, String mpin, String newNotification, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        String endpoint = BASE_URL + "home";
        Log.d(TAG, "Update MPIN API URL: " + endpoint);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            // Sends an M-PIN to the same "home" path as getHomeData. new_notification is a string
            // here, where getHomeDataWithWallet sends an int.
            jsonBody.put("mpin", mpin);
            // Use "0" as default if new_notification is null or empty
            String notificationValue = (newNotification != null && !newNotification.isEmpty()) ? newNotification : "0";
            // Worked example: null or "" becomes "0", and "3" is sent as "3".
            jsonBody.put("new_notification", notificationValue);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating updateMPIN JSON body", e);
            callback.onError("Error creating MPIN update request");
            return;
        }
        
        // Log request body with masked MPIN
        try {
            // Masking runs in its own try after the body is finished, so a failure while logging
            // cannot stop the request from being queued.
            JSONObject logBody = new JSONObject(jsonBody.toString());
            if (logBody.has("mpin")) {
                logBody.put("mpin", "****");
            }
            Log.d(TAG, "Update MPIN Request Body: " + logBody.toString());
        } catch (Exception e) {
            // Ignore logging exceptions
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Update MPIN Response: " + response.toString());
                    try {
                        if (response.has("wallet")) {
                            // The wallet is written to AppConfig before onSuccess, so the stored
                            // balance is already updated when the callback reads it. getDouble
                            // throws on a non-numeric value; the catch skips the update, and the
                            // response still reaches onSuccess.
                            AppConfig.getInstance(context).setWalletBalance(response.getDouble("wallet"));
                        }
                    } catch (Exception e) {
                        // Ignore wallet update errors
                    }
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "Update MPIN Volley Error: " + error);
                    String errorMessage = error.getMessage();
                    // Any response body replaces getMessage(), as in getJackpot, so the raw text
                    // reaches onError.
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        errorMessage = new String(error.networkResponse.data);
                    }
                    callback.onError(errorMessage == null ? "Network error" : errorMessage);
                }
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Minimal session call: the session goes in the body and as a header, nothing is logged,
     * success is forwarded, and errors give getMessage() or "Network error".
     */
    public void getBellNotifications(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
        } catch (JSONException e) {
            // Ignore error
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "bell-notifications",
                jsonBody,
                callback::onSuccess,
                error -> callback.onError(error.getMessage() != null ? error.getMessage() : "Network error")
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        requestQueue.add(req);
    }
    
    /**
     * Same minimal shape as getBellNotifications, against market-list.
     */
    public void getMarketList(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }
        
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
        } catch (JSONException e) {
            // Ignore error
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "market-list",
                jsonBody,
                callback::onSuccess,
                error -> callback.onError(error.getMessage() != null ? error.getMessage() : "Network error")
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        requestQueue.add(req);
    }

    public void getPaymentRequests(String session, String user, ApiCallback callback) {
        Log.d(TAG, "[ManualPayment] ========== GET PAYMENT REQUESTS START ==========");
        Log.d(TAG, "[ManualPayment] getPaymentRequests called");
        Log.d(TAG, "[ManualPayment] User ID: " + user);
        // Only the token's length is logged, never its value. These lines run before the
        // connectivity check, so they appear even for blocked calls.
        Log.d(TAG, "[ManualPayment] Session token length: " + (session != null ? session.length() : 0));
        
        if (!checkNetworkAndShowDialog(callback)) {
            Log.e(TAG, "[ManualPayment] Network check failed, cannot proceed");
            return;
        }
        
        String endpoint = BASE_URL + "payment-requests";
        Log.d(TAG, "[ManualPayment] Get Payment Requests URL: " + endpoint);
        Log.d(TAG, "[ManualPayment] BASE_URL: " + BASE_URL);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            // user is a String in this method and goes into the body next to the session.
            jsonBody.put("user", user);
            Log.d(TAG, "[ManualPayment] Payment Requests Request Body: " + jsonBody.toString());
            Log.d(TAG, "[ManualPayment] Request method: POST");
        } catch (JSONException e) {
            Log.e(TAG, "[ManualPayment] Error creating payment requests JSON body", e);
            callback.onError("Error creating request");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "[ManualPayment] Payment Requests Response: " + response.toString());
                    try {
                        // Log response details
                        String status = response.optString("status", "");
                        Log.d(TAG, "[ManualPayment] Response status: " + status);
                        
                        // The success handler only logs a summary. The same response object is
                        // always passed to onSuccess afterwards, even when logging it throws.
                        if (response.has("data")) {
                            JSONArray data = response.optJSONArray("data");
                            if (data != null) {
                                int count = data.length();
                                Log.d(TAG, "[ManualPayment] Payment requests count: " + count);
                                
                                // Log first few requests for debugging (limit to first 5)
                                int logCount = Math.min(5, count);
                                // At most the first five entries are logged. With 3 entries,
                                // Math.min gives 3 and the loop logs three lines.
                                for (int i = 0; i < logCount; i++) {
                                    try {
                                        JSONObject request = data.getJSONObject(i);
                                        Log.d(TAG, "[ManualPayment] Request[" + i + "] - " +
                                              "Amount: " + request.optString("amount", "N/A") +
                                              ", Status: " + request.optString("status", "N/A") +
                                              ", Date: " + request.optString("date", "N/A"));
                                    } catch (JSONException e) {
                                        Log.e(TAG, "[ManualPayment] Error parsing payment request[" + i + "]", e);
                                    }
                                }
                            } else {
                                // optJSONArray returns null when "data" is an object, so this
                                // branch tells the two shapes apart for the log.
                                JSONObject dataObj = response.optJSONObject("data");
                                if (dataObj != null) {
                                    Log.d(TAG, "[ManualPayment] Response data is an object, not an array");
                                }
                            }
                        }
                        
                        // Check for message
                        String message = response.optString("msg", "");
                        if (!message.isEmpty()) {
                            Log.d(TAG, "[ManualPayment] Response message: " + message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[ManualPayment] Error parsing payment requests response", e);
                    }
                    Log.d(TAG, "[ManualPayment] ========== GET PAYMENT REQUESTS SUCCESS ==========");
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "[ManualPayment] Payment Requests Volley Error: " + (error.getMessage() != null ? error.getMessage() : "Unknown error"));
                    
                    // Extract detailed error information
                    String errorMessage = "Network error occurred";
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        Log.e(TAG, "[ManualPayment] Network Response Code: " + statusCode);
                        
                        try {
                            // The body is decoded as UTF-8. It replaces the default message only
                            // when it is JSON starting with "{" and has "message", or else "msg".
                            String responseData = new String(error.networkResponse.data, "UTF-8");
                            Log.e(TAG, "[ManualPayment] Network Response Data: " + responseData);
                            
                            // Try to parse JSON error response
                            if (responseData.trim().startsWith("{")) {
                                try {
                                    JSONObject errorJson = new JSONObject(responseData);
                                    
                                    // Check for error message in various formats
                                    if (errorJson.has("message")) {
                                        errorMessage = errorJson.getString("message");
                                        Log.e(TAG, "[ManualPayment] Extracted error message: " + errorMessage);
                                    } else if (errorJson.has("msg")) {
                                        errorMessage = errorJson.getString("msg");
                                        Log.e(TAG, "[ManualPayment] Extracted error msg: " + errorMessage);
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "[ManualPayment] Error parsing error response JSON", e);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[ManualPayment] Error reading network response data", e);
                        }
                    } else {
                        Log.e(TAG, "[ManualPayment] No network response (likely timeout or connection error)");
                    }
                    
                    // Override the message based on the error type
                    if (error instanceof TimeoutError) {
                        // The first matching type wins. Every matched type except ServerError discards a
                        // message parsed from the body, so only ServerError or an unmatched type keeps it.
                        Log.e(TAG, "[ManualPayment] Error type: TimeoutError");
                        errorMessage = "Request timeout. Please try again.";
                    } else if (error instanceof NoConnectionError) {
                        // In Volley, NoConnectionError is a subclass of NetworkError. It has to be
                        // tested before NetworkError to keep its own message.
                        Log.e(TAG, "[ManualPayment] Error type: NoConnectionError");
                        errorMessage = "No internet connection. Please check your network.";
                    } else if (error instanceof AuthFailureError) {
                        Log.e(TAG, "[ManualPayment] Error type: AuthFailureError");
                        errorMessage = "Authentication failed. Please login again.";
                    } else if (error instanceof ServerError) {
                        Log.e(TAG, "[ManualPayment] Error type: ServerError");
                    } else if (error instanceof NetworkError) {
                        // There is no ParseError branch in this method, so a ParseError keeps the
                        // body message or the default text.
                        Log.e(TAG, "[ManualPayment] Error type: NetworkError");
                        errorMessage = "Network error. Please check your connection.";
                    }
                    
                    Log.e(TAG, "[ManualPayment] Final error message: " + errorMessage);
                    Log.e(TAG, "[ManualPayment] ========== GET PAYMENT REQUESTS ERROR ==========");
                    callback.onError(errorMessage);
                }
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                Log.d(TAG, "[ManualPayment] Request headers set");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
        Log.d(TAG, "[ManualPayment] Get Payment Requests added to queue");
    }
    
    public void createPaymentRequest(String session, double amount, String depositMode, String transactionId,
                                     String imageDataUrl, String note, ApiCallback callback) {
        Log.d(TAG, "[ManualPayment] ========== CREATE PAYMENT REQUEST START ==========");
        Log.d(TAG, "[ManualPayment] createPaymentRequest called");
        Log.d(TAG, "[ManualPayment] Amount: " + amount);
        Log.d(TAG, "[ManualPayment] Deposit Mode: " + depositMode);
        // Only the first ten characters of the transaction id are logged. A null or empty id is
        // logged as "null".
        Log.d(TAG, "[ManualPayment] Transaction ID: " + (transactionId != null && !transactionId.isEmpty()
                ? transactionId.substring(0, Math.min(10, transactionId.length())) + "..." : "null"));
        Log.d(TAG, "[ManualPayment] Has Image: " + (imageDataUrl != null && !imageDataUrl.isEmpty()));
        if (imageDataUrl != null && !imageDataUrl.isEmpty()) {
            Log.d(TAG, "[ManualPayment] Image Data URL length: " + imageDataUrl.length() + " chars");
            Log.d(TAG, "[ManualPayment] Image Data URL preview: "
                    + imageDataUrl.substring(0, Math.min(50, imageDataUrl.length())) + "...");
        }
        Log.d(TAG, "[ManualPayment] Note: " + (note != null && !note.isEmpty() ? note : "null"));
        Log.d(TAG, "[ManualPayment] Session token length: " + (session != null ? session.length() : 0));
        
        // The logging above runs before this check, so the inputs are recorded even when the call
        // is then blocked.
        if (!checkNetworkAndShowDialog(callback)) {
            Log.e(TAG, "[ManualPayment] Network check failed, cannot proceed");
            return;
        }
        
        String endpoint = BASE_URL + "create-payment-request";
        Log.d(TAG, "[ManualPayment] Create Payment Request URL: " + endpoint);
        Log.d(TAG, "[ManualPayment] BASE_URL: " + BASE_URL);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
            // user is read from AuthManager here, whereas getPaymentRequests takes it as an
            // argument.
            String userId = AuthManager.getInstance(context).getUserId();
            // Falls back to the session token when no user id is stored
            jsonBody.put("user", userId == null || userId.isEmpty() ? session : userId);
            Log.d(TAG, "[ManualPayment] Session and user added to request body");
            // A NaN or infinite amount makes put throw, which ends the call with "Error creating
            // payment request body".
            jsonBody.put("amount", amount);
            jsonBody.put("deposit_mode", depositMode);
            if (transactionId != null && !transactionId.isEmpty()) {
                jsonBody.put("transaction_id", transactionId);
                Log.d(TAG, "[ManualPayment] Transaction ID added to request body");
            }
            if (imageDataUrl != null && !imageDataUrl.isEmpty()) {
                jsonBody.put("image", imageDataUrl);
                Log.d(TAG, "[ManualPayment] Image data added to request body");
            }
            if (note != null && !note.isEmpty()) {
                jsonBody.put("note", note);
                Log.d(TAG, "[ManualPayment] Note added to request body");
            }
            Log.d(TAG, "[ManualPayment] Create Payment Request Body: " + jsonBody.toString());
            Log.d(TAG, "[ManualPayment] Request method: POST");
        } catch (JSONException e) {
            Log.e(TAG, "[ManualPayment] Error creating payment request JSON body", e);
            callback.onError("Error creating payment request body");
            return;
        }
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "[ManualPayment] Create Payment Request Response: " + response.toString());
                    try {
                        // An explicit auth=false means the session has expired
                        if (response.has("auth") && !response.optBoolean("auth", true)) {
                            // Worked example: {"auth":false,"error":"x"} gives onError("x") and
                            // stops there. Without an "error" key the default text is used. A
                            // missing "auth" key, or auth true, goes on to the logging and
                            // onSuccess.
                            String authError = response.optString("error", "Session expired. Please login again.");
                            Log.e(TAG, "[ManualPayment] \u274c AUTH FAILED: " + authError);
                            Log.e(TAG, "[ManualPayment] Session expired - calling onError callback");
                            callback.onError(authError);
                            return;
                        }
                        boolean success = response.optBoolean("success", false);
                        String message = response.optString("msg", "");
                        Log.d(TAG, "[ManualPayment] Response success: " + success);
                        Log.d(TAG, "[ManualPayment] Response message: " + message);
                        if (response.has("data")) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                Log.d(TAG, "[ManualPayment] Payment request ID: " + data.optString("id", "N/A"));
                                Log.d(TAG, "[ManualPayment] Payment request status: " + data.optString("status", "N/A"));
                            }
                        }
                        // Validation errors inside a successful response are only logged. They do
                        // not turn the result into onError.
                        if (response.has("errors")) {
                            JSONObject errors = response.optJSONObject("errors");
                            Log.w(TAG, "[ManualPayment] Validation errors found in response");
                            if (errors != null) {
                                Iterator<String> keys = errors.keys();
                                while (keys.hasNext()) {
                                    String field = keys.next();
                                    JSONArray fieldErrors = errors.optJSONArray(field);
                                    if (fieldErrors != null) {
                                        for (int i = 0; i < fieldErrors.length(); i++) {
                                            Log.w(TAG, "[ManualPayment] Validation error for field '" + field + "': "
                                                    + fieldErrors.optString(i, ""));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[ManualPayment] Error parsing create payment request response", e);
                    }
                    Log.d(TAG, "[ManualPayment] ========== CREATE PAYMENT REQUEST SUCCESS ==========");
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "[ManualPayment] Create Payment Request Volley Error: " + (error.getMessage() != null ? error.getMessage() : "Unknown error"));
                    
                    String errorMessage = "Network error occurred";
                    if (error.networkResponse != null) {
                        Log.e(TAG, "[ManualPayment] Network Response Code: " + error.networkResponse.statusCode);
                        try {
                            String responseData = new String(error.networkResponse.data, "UTF-8");
                            Log.e(TAG, "[ManualPayment] Network Response Data: " + responseData);
                            
                            // Try to parse JSON error response
                            if (responseData.trim().startsWith("{")) {
                                try {
                                    JSONObject errorJson = new JSONObject(responseData);
                                    // Lookup order is "message", then "msg", then "error"; the
                                    // first key present wins.
                                    if (errorJson.has("message")) {
                                        errorMessage = errorJson.getString("message");
                                        Log.e(TAG, "[ManualPayment] Extracted error message: " + errorMessage);
                                    } else if (errorJson.has("msg")) {
                                        errorMessage = errorJson.getString("msg");
                                        Log.e(TAG, "[ManualPayment] Extracted error msg: " + errorMessage);
                                    } else if (errorJson.has("error")) {
                                        errorMessage = errorJson.getString("error");
                                        Log.e(TAG, "[ManualPayment] Extracted error: " + errorMessage);
                                    }
                                    // Validation errors replace the message, one per line
                                    if (errorJson.has("errors")) {
                                        // Worked example: errors {"amount":["too
                                        // low"],"image":["missing","big"]} gives "too
                                        // low\nmissing\nbig" in key iteration order. A field whose
                                        // value is not an array makes getJSONArray throw; the
                                        // catch logs it, and the message set just before stays.
                                        JSONObject errors = errorJson.getJSONObject("errors");
                                        StringBuilder combined = new StringBuilder();
                                        Iterator<String> keys = errors.keys();
                                        while (keys.hasNext()) {
                                            String field = keys.next();
                                            JSONArray fieldErrors = errors.getJSONArray(field);
                                            for (int i = 0; i < fieldErrors.length(); i++) {
                                                if (combined.length() > 0) {
                                                    combined.append("\n");
                                                }
                                                combined.append(fieldErrors.getString(i));
                                                Log.w(TAG, "[ManualPayment] Validation error for field '" + field + "': "
                                                        + fieldErrors.getString(i));
                                            }
                                        }
                                        if (combined.length() > 0) {
                                            errorMessage = combined.toString();
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "[ManualPayment] Error parsing error response JSON", e);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[ManualPayment] Error reading network response data", e);
                        }
                    } else {
                        Log.e(TAG, "[ManualPayment] No network response (likely timeout or connection error)");
                    }
                    
                    // Override the message based on the error type
                    if (error instanceof TimeoutError) {
                        // Same override order as getPaymentRequests, with NoConnectionError ahead
                        // of its parent NetworkError. This method also maps ParseError to a fixed
                        // text.
                        Log.e(TAG, "[ManualPayment] Error type: TimeoutError");
                        errorMessage = "Request timeout. Please try again.";
                    } else if (error instanceof NoConnectionError) {
                        Log.e(TAG, "[ManualPayment] Error type: NoConnectionError");
                        errorMessage = "No internet connection. Please check your network.";
                    } else if (error instanceof AuthFailureError) {
                        Log.e(TAG, "[ManualPayment] Error type: AuthFailureError");
                        errorMessage = "Authentication failed. Please login again.";
                    } else if (error instanceof ServerError) {
                        Log.e(TAG, "[ManualPayment] Error type: ServerError");
                    } else if (error instanceof NetworkError) {
                        Log.e(TAG, "[ManualPayment] Error type: NetworkError");
                        errorMessage = "Network error. Please check your connection.";
                    } else if (error instanceof ParseError) {
                        Log.e(TAG, "[ManualPayment] Error type: ParseError");
                        errorMessage = "Error parsing server response.";
                    }
                    
                    Log.e(TAG, "[ManualPayment] Final error message: " + errorMessage);
                    Log.e(TAG, "[ManualPayment] ========== CREATE PAYMENT REQUEST ERROR ==========");
                    callback.onError(errorMessage);
                }
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                Log.d(TAG, "[ManualPayment] Request headers set");
                return headers;
            }
        };
        
        requestQueue.add(jsonObjectRequest);
        Log.d(TAG, "[ManualPayment] Create Payment Request added to queue");
    }
    
    public void getGatewayLimit(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            // The same minimal pattern as getBellNotifications against gateway-limit;
            // getGatewayLimits reaches the same path with logging and an Accept header.
            jsonBody.put("session", session);
        } catch (JSONException e) {
            // Ignore error
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "gateway-limit",
                jsonBody,
                callback::onSuccess,
                error -> callback.onError(error.getMessage() != null ? error.getMessage() : "Network error")
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        requestQueue.add(req);
    }
    
    public void fetchManualPaymentDetails(String session, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            // Same path as getManualPaymentDetails, but the body holds no user, only the session.
            jsonBody.put("session", session);
        } catch (JSONException e) {
            // Ignore error
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "manual-payment-details",
                jsonBody,
                callback::onSuccess,
                error -> callback.onError(error.getMessage() != null ? error.getMessage() : "Network error")
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        requestQueue.add(req);
    }
    
    public void getManualPaymentDetails(String session, String user, ApiCallback callback) {
        if (!checkNetworkAndShowDialog(callback)) {
            return;
        }

        String endpoint = BASE_URL + "manual-payment-details";
        Log.d(TAG, "[ManualPayment] Get Manual Payment Details URL: " + endpoint);
        Log.d(TAG, "[ManualPayment] BASE_URL: " + BASE_URL);
        JSONObject jsonBody = new JSONObject();
        try {
            // Both session and user are sent in the POST body
            jsonBody.put("session", session);
            jsonBody.put("user", user);
            Log.d(TAG, "[ManualPayment] Manual Payment Details Request Body: " + jsonBody.toString());
            Log.d(TAG, "[ManualPayment] Request method: POST");
            Log.d(TAG, "[ManualPayment] Session token length: " + (session != null ? session.length() : 0));
            Log.d(TAG, "[ManualPayment] User ID length: " + (user != null ? user.length() : 0));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating manual payment details JSON body", e);
            callback.onError("Error creating request");
            return;
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                endpoint,
                jsonBody,
                response -> {
                    Log.d(TAG, "Manual Payment Details Response: " + response.toString());
                    callback.onSuccess(response);
                },
                error -> {
                    Log.e(TAG, "[ManualPayment] Manual Payment Details Volley Error: " + (error.getMessage() != null ? error.getMessage() : "Unknown error"));
                    
                    NetworkResponse networkResponse = error.networkResponse;
                    // The starting text survives only when there is no response, the body is not
                    // JSON, or it has none of the keys read below. The type checks further down
                    // can still replace it.
                    String errorMessage = "Network error occurred";
                    if (networkResponse != null) {
                        Log.e(TAG, "[ManualPayment] Network Response Code: " + networkResponse.statusCode);
                        try {
                            String responseData = new String(networkResponse.data, "UTF-8");
                            Log.e(TAG, "[ManualPayment] Network Response Data: " + responseData);
                            
                            // Try to parse JSON error response
                            if (responseData.trim().startsWith("{")) {
                                try {
                                    JSONObject errorJson = new JSONObject(responseData);
                                    if (errorJson.has("message")) {
                                        errorMessage = errorJson.getString("message");
                                        Log.e(TAG, "[ManualPayment] Extracted error message: " + errorMessage);
                                        // A "message" that mentions an undefined variable, "500"
                                        // or "Internal Server Error" is swapped for a fixed
                                        // support text. "msg" and "error" values are not rewritten
                                        // this way.
                                        if (errorMessage.contains("Undefined variable $user")
                                                || errorMessage.contains("Undefined variable")) {
                                            Log.e(TAG, "[ManualPayment] \u26a0\ufe0f Server-side PHP error detected: Variable not defined");
                                            Log.e(TAG, "[ManualPayment] This indicates a server-side bug where PHP controller is not reading 'user' parameter");
                                            Log.e(TAG, "[ManualPayment] Android is correctly sending both 'session' and 'user' in POST body");
                                            errorMessage = "Server configuration error. Please contact support or try again later.";
                                        } else if (errorMessage.contains("500")
                                                || errorMessage.contains("Internal Server Error")) {
                                            Log.e(TAG, "[ManualPayment] Server 500 error detected");
                                            errorMessage = "Server error occurred. Please try again later or contact support.";
                                        }
                                    } else if (errorJson.has("msg")) {
                                        errorMessage = errorJson.getString("msg");
                                        Log.e(TAG, "[ManualPayment] Extracted error msg: " + errorMessage);
                                    } else if (errorJson.has("error")) {
                                        errorMessage = errorJson.getString("error");
                                        Log.e(TAG, "[ManualPayment] Extracted error: " + errorMessage);
                                    }
                                    // Validation errors replace the message, one per line
                                    if (errorJson.has("errors")) {
                                        // Builds the same newline-joined list as
                                        // createPaymentRequest, without logging each entry. An
                                        // empty errors object keeps the earlier message.
                                        JSONObject errors = errorJson.getJSONObject("errors");
                                        StringBuilder combined = new StringBuilder();
                                        Iterator<String> keys = errors.keys();
                                        while (keys.hasNext()) {
                                            JSONArray fieldErrors = errors.getJSONArray(keys.next());
                                            for (int i = 0; i < fieldErrors.length(); i++) {
                                                if (combined.length() > 0) {
                                                    combined.append("\n");
                                                }
                                                combined.append(fieldErrors.getString(i));
                                            }
                                        }
                                        if (combined.length() > 0) {
                                            errorMessage = combined.toString();
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "[ManualPayment] Error parsing error response JSON", e);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[ManualPayment] Error reading network response data", e);
                        }
                    } else {
                        Log.e(TAG, "[ManualPayment] No network response (likely timeout or connection error)");
                    }
                    
                    // Override the message based on the error type
                    if (error instanceof TimeoutError) {
                        Log.e(TAG, "[ManualPayment] Error type: TimeoutError");
                        errorMessage = "Request timeout. Please try again.";
                    } else if (error instanceof NoConnectionError) {
                        Log.e(TAG, "[ManualPayment] Error type: NoConnectionError");
                        errorMessage = "No internet connection. Please check your network.";
                    } else if (error instanceof AuthFailureError) {
                        Log.e(TAG, "[ManualPayment] Error type: AuthFailureError");
                        errorMessage = "Authentication failed. Please login again.";
                    } else if (error instanceof ServerError) {
                        Log.e(TAG, "[ManualPayment] Error type: ServerError");
                        // For ServerError the message is replaced only when the status is 500 and the text
                        // still matches one of these patterns or is the default. Any other parsed
                        // message is kept.
                        if (networkResponse != null && networkResponse.statusCode == 500
                                && (errorMessage.contains("Undefined variable") || errorMessage.contains("500")
                                || errorMessage.equals("Network error occurred"))) {
                            // Worked example: a ServerError 500 whose body is
                            // {"message":"Undefined variable $user"} was already rewritten above
                            // to the configuration text. That text fails all three tests, so it
                            // reaches onError. With a body that is not JSON, the default text
                            // matches and becomes the generic server text.
                            Log.e(TAG, "[ManualPayment] \u26a0\ufe0f Server 500 error - likely server-side configuration issue");
                            Log.e(TAG, "[ManualPayment] Server PHP code is not properly extracting 'user' parameter from request");
                            errorMessage = "Server error occurred. Please try again later or contact support.";
                        }
                    } else if (error instanceof NetworkError) {
                        Log.e(TAG, "[ManualPayment] Error type: NetworkError");
                        errorMessage = "Network error. Please check your connection.";
                    } else if (error instanceof ParseError) {
                        Log.e(TAG, "[ManualPayment] Error type: ParseError");
                        errorMessage = "Error parsing server response.";
                    }
                    
                    Log.e(TAG, "[ManualPayment] Final error message: " + errorMessage);
                    Log.e(TAG, "[ManualPayment] ========== GET MANUAL PAYMENT DETAILS ERROR ==========");
                    callback.onError(errorMessage);
                }
            ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session-Token", session);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        requestQueue.add(req);
    }

    public void checkSessionStatus(String session, ApiCallback callback) {
        // Posts the session to session-status with no connectivity check and no custom headers, so
        // the request is queued even offline. The callback may be null.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("session", session);
        } catch (JSONException e) {
            if (callback != null) callback.onError("request error");
            return;
        }

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "session-status",
                jsonBody,
                response -> {
                    if (callback != null) callback.onSuccess(response);
                },
                error -> {
                    // Every failure gives the fixed lowercase text "network error", whatever its
                    // cause, and the success response is forwarded unchanged.
                    if (callback != null) callback.onError("network error");
                }
            );
        requestQueue.add(req);
    }
}
