/*
 * Robolectric tests that drive startup and login through SplashActivity, OnboardingActivity and
 * LoginActivity against AppTestSupport's SERVER, checking which activity starts next and what
 * CredentialManager and AuthManager hold afterwards. Each test seeds saved credentials, a session
 * or connectivity, builds an activity with setup(), and reads the intent it starts from
 * waitForNextActivity. No connection is simulated by setting the shadow ConnectivityManager's
 * active network to null and restoring it later. Topic subscription calls are read back as log
 * lines tagged FirebaseMessaging.
 */
package com.ralralin.kingmatka;

import static com.ralralin.kingmatka.AppTestSupport.MOBILE;
import static com.ralralin.kingmatka.AppTestSupport.PASSWORD;
import static com.ralralin.kingmatka.AppTestSupport.SERVER;
import static com.ralralin.kingmatka.AppTestSupport.launch;
import static com.ralralin.kingmatka.AppTestSupport.waitFor;
import static com.ralralin.kingmatka.AppTestSupport.waitForNextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartupAndLoginTest {
    /**
     * Fetched again in setUp after resetApp, so each test uses the application as it is after that
     * reset.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedCredentialsRefreshTheSessionAndMoveTheTopicToTheNewToken() throws Exception {
        // Saved credentials plus an old session token make the splash log in again instead of
        // trusting the stored token.
        CredentialManager.getInstance(app).saveCredentials(MOBILE, PASSWORD);
        AuthManager.getInstance(app).saveLogin("old-token", "1", "Test Player");
        // setup() drives the splash through create, start and resume; waitForNextActivity returns
        // the intent it then starts.
        Intent next = waitForNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String token = AuthManager.getInstance(app).getSessionToken();
        // A different token shows the splash made a fresh login rather than reusing the stored
        // one.
        assertNotEquals("old-token", token);
        // lastRequest holds only the latest login call, so its mobile shows the saved credentials
        // were what the splash sent.
        assertEquals(MOBILE, SERVER.lastRequest("login").getJSONObject("body").getString("mobile"));
        List<String> topicCalls = topicCalls();
        // Topics are "user_" plus the token: the old one must be dropped and the new one joined,
        // e.g. "unsubscribeFromTopic user_old-token".
        assertTrue(topicCalls.contains("unsubscribeFromTopic user_old-token"));
        assertTrue(topicCalls.contains("subscribeToTopic user_" + token));
    }

    @Test
    public void refusedCredentialsEndOnTheLoginScreen() throws Exception {
        // A password other than PASSWORD, so the splash's login with the saved credentials is
        // refused.
        CredentialManager.getInstance(app).saveCredentials(MOBILE, "changed-elsewhere");
        AuthManager.getInstance(app).saveLogin("old-token", "1", "Test Player");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForNextActivity(splash);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen must start with the task cleared so the splash is no longer under it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(splash.isFinishing());
        // A refused login must disable the saved credentials and drop the session, or the next
        // start would retry them.
        assertFalse(CredentialManager.getInstance(app).isEnabled());
        assertFalse(AuthManager.getInstance(app).isLoggedIn());
        assertFalse(AuthManager.getInstance(app).isSessionValid());
    }

    @Test
    public void noInternetShowsTheDialogAndRetryGoesOnOnceConnected() throws Exception {
        CredentialManager.getInstance(app).saveCredentials(MOBILE, PASSWORD);
        AuthManager.getInstance(app).saveLogin("old-token", "1", "Test Player");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later; setting null makes the app see no network.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The dialog is already up right after setup, and no activity has been started.
        assertTrue(NoInternetDialog.getStaticInstance().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Retry while still offline must leave the dialog showing.
        NoInternetDialog.getStaticInstance().findViewById(R.id.btn_retry).performClick();
        assertTrue(NoInternetDialog.getStaticInstance().isShowing());

        // With the network back, retry closes the dialog and startup goes on to home because
        // credentials are saved.
        shadowOf(cm).setActiveNetworkInfo(network);
        NoInternetDialog.getStaticInstance().findViewById(R.id.btn_retry).performClick();
        assertFalse(NoInternetDialog.getStaticInstance().isShowing());
        assertEquals(MainActivity.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void aFirstRunStartedOfflineReachesOnboardingOnRetryOnceConnected() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls the log until the splash reports NO INTERNET, so retry is only tapped after the
        // splash has made its own check.
        waitFor("the splash's own offline check", () -> ShadowLog.getLogsForTag("SplashActivity").stream()
                .anyMatch(item -> item.msg.contains("NO INTERNET")));
        NoInternetDialog.getStaticInstance().findViewById(R.id.btn_retry).performClick();
        assertTrue(NoInternetDialog.getStaticInstance().isShowing());

        shadowOf(cm).setActiveNetworkInfo(network);
        NoInternetDialog.getStaticInstance().findViewById(R.id.btn_retry).performClick();
        // Nothing is saved, so the resumed startup treats this as a first run.
        assertEquals(OnboardingActivity.class.getName(), waitForNextActivity(splash).getComponent().getClassName());
    }

    @Test
    public void firstRunReachesOnboardingAndItsButtonTheLoginScreen() throws Exception {
        // No credentials, session or onboarding flag are seeded, so this is a first run.
        Intent next = waitForNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        OnboardingActivity onboarding = launch(OnboardingActivity.class, next);
        onboarding.findViewById(R.id.btn_get_started).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        // Tapping the button must also record onboarding as complete, or the next start would show
        // it again.
        assertTrue(OnboardingActivity.isOnboardingComplete(app));
    }

    @Test
    public void loggedInStartReachesHomeWithTheMarkets() throws Exception {
        // logIn seeds a valid session, so the splash goes straight to home.
        AppTestSupport.logIn(app);
        Intent next = waitForNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        RecyclerView markets = launch(MainActivity.class, next).findViewById(R.id.market_list);
        // Markets load asynchronously; the test expects five, the count it assumes the server's
        // market-list returns.
        waitFor("markets", () -> markets.getAdapter().getItemCount() == 5);
    }

    @Test
    public void loginShowsTheServersMsgForAWrongPasswordThenTheRightOneReachesHome() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        TextView error = login.findViewById(R.id.login_error);
        ((EditText) login.findViewById(R.id.input_mobile)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.input_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The login call is asynchronous, so the test polls until login_error shows the server's
        // msg word for word.
        waitFor("error", () -> "Invalid mobile or password".equals(error.getText().toString()));
        assertFalse(AuthManager.getInstance(app).isLoggedIn());

        ((EditText) login.findViewById(R.id.input_password)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Intent next = waitForNextActivity(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        JSONObject sent = SERVER.lastRequest("login").getJSONObject("body");
        // The login body carries the device model as device_info.
        assertEquals(android.os.Build.MODEL, sent.getString("device_info"));
        AuthManager auth = AuthManager.getInstance(app);
        // User id and name come from the login response and are stored by AuthManager.
        assertEquals("1", auth.getUserId());
        assertEquals("Test Player", auth.getUserName());
        // A successful manual login turns saved credentials on for later starts.
        assertTrue(CredentialManager.getInstance(app).isEnabled());
        assertTrue(topicCalls().contains("subscribeToTopic user_" + auth.getSessionToken()));
    }

    /**
     * Messages logged under the FirebaseMessaging tag, in the order they were logged.
     */
    private static List<String> topicCalls() {
        return ShadowLog.getLogsForTag("FirebaseMessaging").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
