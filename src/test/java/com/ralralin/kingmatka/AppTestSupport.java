package com.ralralin.kingmatka;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.AppServerStandIn;

/**
 * Shared by the tests: the server stand-in (started once, api.base.url pointed at it before
 * ApiService loads), a fresh ApiService per test, and waiting on the main looper.
 */
final class AppTestSupport {
    static final AppServerStandIn SERVER = startServer();
    static final String MOBILE = "9876543210";
    static final String PASSWORD = "secret123";

    private static AppServerStandIn startServer() {
        try {
            AppServerStandIn server = AppServerStandIn.start(new File("stubs/data"));
            System.setProperty("api.base.url", server.baseUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the ApiService and NoInternetDialog kept from an earlier test's application. */
    static void resetApp() throws Exception {
        for (Field field : new Field[]{ApiService.class.getDeclaredField("instance"),
                NoInternetDialog.class.getDeclaredField("staticInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        SERVER.config.put("version_code", 1);
    }

    /** Runs the main looper (its clock in step with real time) until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another one, and returns that intent. */
    static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, as the system would. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Logs the stand-in's user in and stores the session as the login screen would. */
    static String logIn(Context context) throws InterruptedException {
        String[] session = new String[1];
        ApiService.getInstance(context).login(MOBILE, PASSWORD, "device", "model", new ApiService.ApiCallback() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                AuthManager.getInstance(context).saveLoginAnswer(response);
                session[0] = response.optString("session");
            }

            @Override
            public void onError(String error) {
                session[0] = "error: " + error;
            }
        });
        waitFor("login", () -> session[0] != null);
        return session[0];
    }
}
