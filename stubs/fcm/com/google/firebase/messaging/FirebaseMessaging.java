package com.google.firebase.messaging;

import android.util.Log;

/**
 * A plain stand-in for Firebase Cloud Messaging, which needs Google Play services and Google's
 * servers, neither of which is here. It has just the calls the app makes and only logs them.
 */
public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.i(TAG, "subscribeToTopic " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i(TAG, "unsubscribeFromTopic " + topic);
    }
}
