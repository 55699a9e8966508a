/*
 * Subscribes and unsubscribes the device to a push topic built from a session token through the
 * messaging library, logging each step.
 */
package app.shared.messaging;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Subscribes the device to the push topic of the logged-in session, "user_" + token.
 */
public class TopicSubscriptionManager {
    private static final String TAG = "TopicSubscription";

    public TopicSubscriptionManager(Context context) {
    }

    public void subscribeUserTopic(String token) {
        Log.d(TAG, "Subscribing to user topic");
        // The topic name follows the token, so unsubscribing reaches the same topic only when it
        // is given the token that was used to subscribe.
        FirebaseMessaging.getInstance().subscribeToTopic("user_" + token);
    }

    public void unsubscribeUserTopic(String token) {
        Log.d(TAG, "Unsubscribing from user topic");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("user_" + token);
    }
}
