/*
 * Robolectric tests that drive ApiService against the test server SERVER and check both what each
 * call sends and which callback it ends in. Most checks go through echo: call runs the request
 * with a Result recorder and waits until onSuccess or onError has run, sent reads the server's
 * record of the last request to that endpoint and checks its X-Session-Token header, and echo then
 * requires the answer's data to equal that body without session. assertFields compares key/value
 * pairs, with null meaning the key must be absent. Other tests cover offline blocking, server-side
 * validation errors, expired sessions opening LoginActivity, session text kept out of the log, and
 * the SSLErrorHandler helpers.
 */
package com.ralralin.kingmatka;

import static com.ralralin.kingmatka.AppTestSupport.MOBILE;
import static com.ralralin.kingmatka.AppTestSupport.PASSWORD;
import static com.ralralin.kingmatka.AppTestSupport.SERVER;
import static com.ralralin.kingmatka.AppTestSupport.logIn;
import static com.ralralin.kingmatka.AppTestSupport.waitFor;
import static com.ralralin.kingmatka.AppTestSupport.waitForNextActivity;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    /** Marks an X-Session-Token header that must not be sent. */
    private static final String NO_HEADER = null;

    /**
     * Both fields are rebuilt in setUp before every test, so no test sees another test's activity.
     */
    private PanelListActivity activity;
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so each test starts from whatever state resetApp sets
        // up.
        AppTestSupport.resetApp();
        // setup() takes the activity through create, start and resume; it only serves as the
        // Context that ApiService is fetched with.
        activity = Robolectric.buildActivity(PanelListActivity.class).setup().get();
        api = ApiService.getInstance(activity);
    }

    @Test
    public void accountCallsSendTheirFieldsAndDeliverTheAnswers() throws Exception {
        // The session from this real login is reused below for the mpin, profile and
        // session-status calls.
        JSONObject login = call("login", cb -> api.login(MOBILE, PASSWORD, "dev-1", "Pixel 8", cb));
        assertEquals("success", login.getString("status"));
        String session = login.getString("session");
        assertFalse(session.isEmpty());
        // Login and register go out with no session header, so sent is given NO_HEADER.
        assertFields(sent("login", NO_HEADER), "mobile", MOBILE, "password", PASSWORD,
                "deviceid", "dev-1", "device_info", "Pixel 8");
        // A wrong password is an ordinary answer, so it reaches onSuccess
        JSONObject refused = call("login", cb -> api.login(MOBILE, "wrong", "dev-1", "Pixel 8", cb));
        // The refusal is read from the answer that reached onSuccess; call has already asserted
        // that onError did not run.
        assertFields(refused, "status", "error", "msg", "Invalid mobile or password");

        // Builds a ten-digit number from the clock: if nanoTime % 1e9 is 678901234, the mobile is
        // "7678901234"; "%09d" pads smaller remainders such as 42 to "000000042", so the length
        // stays ten.
        String mobile = "7" + String.format("%09d", System.nanoTime() % 1_000_000_000L);
        JSONObject registered = call("register",
                cb -> api.register("Asha", "asha@example.com", mobile, "pw123", "REF1", "dev-2", "Pixel 7", cb));
        assertFields(registered, "status", "success", "msg", "Registration successful");
        assertFields(sent("register", NO_HEADER), "name", "Asha", "email", "asha@example.com", "mobile", mobile,
                "password", "pw123", "referral_code", "REF1", "deviceid", "dev-2", "device_info", "Pixel 7");

        // signup always carries name and password, empty when not given; other types trim the name
        assertFields(echo("sendOTP", NO_HEADER, cb -> api.sendOtp(mobile, "signup", cb)),
                "mobile", mobile, "type", "signup", "name", "", "password", "");
        // The name "  Asha  " arrives trimmed to "Asha", while type "login" carries the given
        // password unchanged.
        assertFields(echo("sendOTP", NO_HEADER, cb -> api.sendOtpWithDetails(mobile, "login", "  Asha  ", "pw", cb)),
                "type", "login", "name", "Asha", "password", "pw");
        assertFields(echo("verifyOTP", NO_HEADER, cb -> api.verifyOtp(mobile, "1234", "signup", cb)),
                "mobile", mobile, "otp", "1234", "type", "signup");
        assertFields(echo("forgotOTP", NO_HEADER, cb -> api.sendForgotOtp(MOBILE, cb)), "mobile", MOBILE);
        assertFields(echo("verifyForgotOTP", NO_HEADER, cb -> api.verifyForgotOtp(MOBILE, "5678", cb)),
                "mobile", MOBILE, "otp", "5678");
        // updatePassword sends the session in the body only
        assertFields(echo("updatePassword", NO_HEADER, cb -> api.updatePassword("newpass", session, "1111", cb)),
                "password", "newpass", "session", session, "otp", "1111");

        // The mpin calls send the session twice, in the header and in the body.
        assertFields(echo("update_mpin", session, cb -> api.updateMpin(session, "1234", "5678", cb)),
                "session", session, "current_mpin", "1234", "new_mpin", "5678");
        assertFields(echo("set_mpin", session, cb -> api.setMpin(session, "2468", cb)),
                "session", session, "mpin", "2468");
        assertFields(echo("verify_mpin", session, cb -> api.verifyMpin(session, "2468", cb)),
                "session", session, "mpin", "2468");
        // The mpin status body holds only the session; echo already checked the header.
        assertFields(echo("mpin_status", session, cb -> api.getMpinStatus(session, cb)), "session", session);
        // updateProfile sends the session in the header only
        assertFields(echo("update-profile", session, cb -> api.updateProfile(session, "Asha K", "k@example.com", cb)),
                "name", "Asha K", "email", "k@example.com", "session", null);
        // checkSessionStatus sends the session in the body but no header, the reverse of
        // updateProfile.
        assertFields(echo("session-status", NO_HEADER, cb -> api.checkSessionStatus(session, cb)),
                "session", session);
    }

    @Test
    public void homeAndWalletCallsSendTheSessionAndDeliverTheAnswers() throws Exception {
        // logIn returns the session for the shared test account; every call below sends it.
        String session = logIn(activity);
        // The plain home call sends no header, while the wallet variant below does and adds mpin,
        // notification and wallet fields.
        assertFields(echo("home", NO_HEADER, cb -> api.getHomeData(session, cb)), "session", session);
        assertFields(echo("home", session, cb -> api.getHomeDataWithWallet(session, "4321", 1, 250.5, cb)),
                "session", session, "new_notification", 1, "wallet", 250.5, "mpin", "4321");
        // new_notification goes as the number 0 here although the call passes no such argument;
        // assertFields compares numbers by value.
        assertFields(echo("home2", session, cb -> api.getHome2Data(session, "4321", "h-1", cb)),
                "session", session, "new_notification", 0, "mpin", "4321", "hash", "h-1");
        // Here new_notification goes as a string, "0" when none is given
        assertFields(echo("home", session, cb -> api.updateMpinFromHome(session, "9999", null, cb)),
                "session", session, "mpin", "9999", "new_notification", "0");
    }

    @Test
    public void gameCallsSendTheSessionAndDeliverTheAnswers() throws Exception {
        String session = logIn(activity);
        // This endpoint answers with real data rather than an echo, so the first market name is
        // checked directly and the body is checked separately through sent.
        JSONObject markets = call("market-list", cb -> api.getMarketList(session, cb));
        assertEquals("success", markets.getString("status"));
        assertEquals("Morning Star", markets.getJSONArray("data").getJSONObject(0).getString("market"));
        assertFields(sent("market-list", session), "session", session);

        // jackpot, starline and game-rules send no header, while rate below does.
        assertFields(echo("jackpot", NO_HEADER, cb -> api.getJackpot(session, cb)), "session", session);
        assertFields(echo("starline", NO_HEADER, cb -> api.getStarline(session, cb)), "session", session);
        assertFields(echo("rate", session, cb -> api.getRate(session, cb)), "session", session);
        assertFields(echo("game-rules", NO_HEADER, cb -> api.getGameRules(session, cb)), "session", session);
        // An empty timing is kept as a JSON null, not dropped
        assertFields(echo("place-bet", session, cb -> api.placeBet("123", "50", "Morning Star", session, "single", "", cb)),
                "number", "123", "amount", "50", "market", "Morning Star", "session", session,
                "types", "single", "timing", JSONObject.NULL);
        // Date and type go through as given; no date format is checked on the client side.
        assertFields(echo("result-history", session, cb -> api.getResultHistory(session, "2024-05-01", "main", cb)),
                "session", session, "date", "2024-05-01", "type", "main");
    }

    @Test
    public void paymentCallsSendTheirFieldsAndListTheCreatedRequest() throws Exception {
        String session = logIn(activity);
        // Here user goes as the number 1, while startGatewayPayment below sends it as the string
        // "1"; assertFields tells the two apart.
        assertFields(echo("deposit-info", NO_HEADER, cb -> api.getDepositInfo(session, 1, cb)),
                "session", session, "user", 1);
        assertFields(echo("gateway-limit", session, cb -> api.getGatewayLimit(session, cb)), "session", session);
        // Both method names reach gateway-limit with the same body.
        assertFields(echo("gateway-limit", session, cb -> api.getGatewayLimits(session, cb)), "session", session);
        // Gateway calls go to <host>/gateway/<type>, outside /api2/
        assertFields(echo("gateway/upi", session, cb -> api.startGatewayPayment(session, "1", 500, "upi", cb)),
                "session", session, "user", "1", "amount", 500, "type", "upi");
        // callGateway keeps the session out of the body and sends it only in the header.
        assertFields(echo("gateway/phonepe", session, cb -> api.callGateway(session, "phonepe", 300, cb)),
                "amount", 300, "session", null);
        assertFields(echo("start_direct_upi", session,
                        cb -> api.startDirectUpiPayment(session, "1", 200, "upi", "hk-1", cb)),
                "session", session, "user", "1", "amount", 200, "type", "upi", "hash_key", "hk-1");
        // startDirectUpi sends no user, unlike startDirectUpiPayment above.
        assertFields(echo("start_direct_upi", session, cb -> api.startDirectUpi(session, "hk-2", 150, "upi", cb)),
                "session", session, "hash_key", "hk-2", "amount", 150, "user", null);
        // The raw base64 "abc" goes out with a data:image/png;base64, prefix; the WithImage
        // variant below sends the image as given and keeps session out of the body.
        assertFields(echo("verify_direct_upi", session,
                        cb -> api.verifyDirectUpi(session, "hk-1", "REF1", "UTR1", "abc", cb)),
                "session", session, "hash", "hk-1", "ref_no", "REF1", "ref_id", "UTR1",
                "image", "data:image/png;base64,abc");
        assertFields(echo("verify_direct_upi", session,
                        cb -> api.verifyDirectUpiWithImage(session, "hk-2", "REF2", "ID2", "xyz", cb)),
                "hash", "hk-2", "ref_no", "REF2", "ref_id", "ID2", "image", "xyz", "session", null);
        // The order id goes under order_id, with the session in both header and body.
        assertFields(echo("payment/callback/imb", session, cb -> api.verifyImbPayment(session, "ORD-7", cb)),
                "session", session, "order_id", "ORD-7");
        // fetchManualPaymentDetails leaves user out, while getManualPaymentDetails below sends the
        // id given to it.
        assertFields(echo("manual-payment-details", session, cb -> api.fetchManualPaymentDetails(session, cb)),
                "session", session, "user", null);
        assertFields(echo("manual-payment-details", session, cb -> api.getManualPaymentDetails(session, "1", cb)),
                "session", session, "user", "1");

        // The null argument means no image key is sent, as the sent check below requires.
        JSONObject created = call("create-payment-request",
                cb -> api.createPaymentRequest(session, 750, "upi", "TXN123", null, "first deposit", cb));
        assertTrue(created.getBoolean("success"));
        // The new request's id is used both to find it in the lists below and to cancel it at the
        // end.
        String id = created.getJSONObject("data").getString("id");
        // user is the stored user id from the login
        assertFields(sent("create-payment-request", session), "session", session, "user", "1", "amount", 750,
                "deposit_mode", "upi", "transaction_id", "TXN123", "note", "first deposit", "image", null);
        // The created request must show up with the same amount, mode and transaction id and a
        // pending status.
        JSONObject listed = call("payment-requests", cb -> api.getPaymentRequests(session, "1", cb));
        assertFields(sent("payment-requests", session), "session", session, "user", "1");
        assertFields(findById(listed.getJSONArray("data"), id),
                "amount", 750, "deposit_mode", "upi", "transaction_id", "TXN123", "status", "pending");
        // This variant sends no user key but must list the same request.
        listed = call("payment-requests", cb -> api.getPaymentRequestList(session, cb));
        assertFields(sent("payment-requests", session), "session", session, "user", null);
        assertFields(findById(listed.getJSONArray("data"), id), "status", "pending");

        // Cancelling sends only payment_id in the body; the session goes in the header.
        assertFields(echo("update-payment/cancel", session, cb -> api.cancelPayment(session, id, cb)),
                "payment_id", id, "session", null);
    }

    @Test
    public void withdrawalCallsSendTheirFieldsAndDeliverTheAnswers() throws Exception {
        String session = logIn(activity);
        // Withdraw info and details send user as the number 1, together with the session in header
        // and body.
        assertFields(echo("withdraw-info", session, cb -> api.getWithdrawInfo(session, 1, cb)),
                "session", session, "user", 1);
        assertFields(echo("withdraw-details-get", session, cb -> api.getWithdrawDetails(session, 1, cb)),
                "session", session, "user", 1);
        // The bank-details OTP reuses sendOTP with type update_bank and sends no session anywhere.
        assertFields(echo("sendOTP", NO_HEADER, cb -> api.sendWithdrawDetailsOtp(MOBILE, cb)),
                "mobile", MOBILE, "type", "update_bank", "session", null);
        // Missing detail fields go as empty strings; no QR keys without a QR
        assertFields(echo("withdraw-details-update", session, cb -> api.updateWithdrawDetails(session, 1, "123456",
                        "me@upi", "001122", "Asha", null, "IFSC0001", "Good Bank", "", null, "9876543210", cb)),
                "session", session, "user", 1, "otp", "123456", "upi", "me@upi", "acno", "001122", "name", "Asha",
                "branch", "", "ifsc", "IFSC0001", "bank", "Good Bank", "phonepe", "", "paytm", "",
                "gpay", "9876543210", "remove_qr", null, "qr_code", null);
        // remove_qr wins over a given QR
        assertFields(echo("withdraw-details-update", session, cb -> api.submitWithdrawDetailsUpdate(session, 1, null,
                        "me@upi", null, null, null, null, null, null, null, null, "QRBASE64", true, cb)),
                "upi", "me@upi", "acno", "", "remove_qr", 1, "qr_code", null, "otp", null);
        // The amount goes as a number, compared by value.
        assertFields(echo("withdraw", session, cb -> api.createWithdrawRequest(session, 1, 300, cb)),
                "session", session, "user", 1, "amount", 300);
        assertFields(echo("withdraw-requests", session, cb -> api.getWithdrawHistory(session, 1, cb)),
                "session", session, "user", 1);
    }

    @Test
    public void historyCallsSendTheirPagingAndFilters() throws Exception {
        String session = logIn(activity);
        // passbook sends current_page and type but no per_page; passbook2 below adds per_page and
        // leaves out a null type.
        assertFields(echo("passbook", session, cb -> api.getPassbook(session, 1, 2, "credit", cb)),
                "session", session, "user", 1, "current_page", 2, "type", "credit", "per_page", null);
        assertFields(echo("passbook2", session, cb -> api.getPassbook2(session, 1, 1, 25, null, cb)),
                "session", session, "current_page", 1, "per_page", 25, "type", null);
        // Bet history sends page, page size and type as given.
        assertFields(echo("bet-history", session, cb -> api.getBetHistory(session, 1, 3, 20, "main", cb)),
                "session", session, "current_page", 3, "per_page", 20, "type", "main");
        // A null type is left out here too, rather than sent as a JSON null.
        assertFields(echo("jackpot-bet-history", session, cb -> api.getJackpotBetHistory(session, 1, 1, 10, null, cb)),
                "session", session, "per_page", 10, "type", null);
        // Filter flags go as "1" when set and are left out otherwise; FRESH_DATA is a number
        assertFields(echo("jackpot-bet-history", session, cb -> api.getJackpotBidHistory(session, 1, 3, " Jackpot A ",
                        true, false, true, false, true, true, cb)),
                "current_page", 3, "per_page", 20, "selected_games", "Jackpot A", "win", "1", "loss", null,
                "pending", "1", "open", null, "close", "1", "FRESH_DATA", 1);
        // Both win histories send user as well as the paging pair.
        assertFields(echo("jackpot-win-bet-history", session, cb -> api.getJackpotWinBetHistory(session, 1, 2, 15, cb)),
                "session", session, "user", 1, "current_page", 2, "per_page", 15);
        assertFields(echo("win-bet-history", session, cb -> api.getWinBetHistory(session, 1, 2, 15, cb)),
                "session", session, "user", 1, "current_page", 2, "per_page", 15);
        // Starline bid history goes to games with type starline and uses page, not current_page;
        // of the four flags only the true one, loss, is sent as "1", a null game list is left out,
        // and no FRESH_DATA key is added, unlike the jackpot variant above.
        assertFields(echo("games", session, cb -> api.getStarlineBidHistory(session, 1, 2, null,
                        false, true, false, false, cb)),
                "type", "starline", "page", 2, "loss", "1", "win", null, "selected_games", null, "FRESH_DATA", null);
        // win goes as "1" although no flag is passed, and the game name is sent as given.
        assertFields(echo("games", session, cb -> api.getStarlineWinHistory(session, 1, 1, "Star 1", cb)),
                "type", "starline", "page", 1, "win", "1", "selected_games", "Star 1");
        // The three deposit-history endpoints share session and user; only the third adds a type.
        assertFields(echo("deposit-history", session, cb -> api.getDepositHistory(session, 1, cb)),
                "session", session, "user", 1);
        assertFields(echo("deposit-history2", session, cb -> api.getDepositHistory2(session, 1, cb)),
                "session", session, "user", 1);
        assertFields(echo("deposit-history3", session, cb -> api.getDepositHistory3(session, 1, "upi", cb)),
                "session", session, "user", 1, "type", "upi");
    }

    @Test
    public void referralCallsSendUpperCasedCodesAndDeliverTheAnswers() throws Exception {
        String session = logIn(activity);
        // "abc12" goes out upper-cased as "ABC12", with no session in body or header.
        assertFields(echo("validateReferralCode", NO_HEADER, cb -> api.validateReferralCode("abc12", cb)),
                "referral_code", "ABC12", "session", null);
        assertFields(echo("getReferralStats", NO_HEADER, cb -> api.getReferralStats(session, cb)), "session", session);
        assertFields(echo("applyReferralCode", NO_HEADER, cb -> api.applyReferralCode(session, "xyz9", cb)),
                "session", session, "referral_code", "XYZ9");
        // checkReferralStatus takes only a callback, and the body it sends is an empty object, so
        // echo returns a body of length 0.
        assertEquals(0, echo("checkReferralStatus", NO_HEADER, api::checkReferralStatus).length());
        // getReferral sends the session in the header as well as the body.
        assertFields(echo("getReferral", session, cb -> api.getReferral(session, cb)), "session", session);
    }

    @Test
    public void home2RateBetAndReferralCallsKeepTheFullSessionOutOfTheLog() throws Exception {
        String session = logIn(activity);
        // Clearing first limits the check to log lines written by the four calls below.
        ShadowLog.clear();
        call("home2", cb -> api.getHome2Data(session, "4321", null, cb));
        call("rate", cb -> api.getRate(session, cb));
        call("place-bet", cb -> api.placeBet("123", "50", "Morning Star", session, "single", "", cb));
        call("getReferral", cb -> api.getReferral(session, cb));
        // Each logged message is searched for the whole session string; a logged part of it would
        // not trip this check.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(session));
        }
    }

    @Test
    public void bellNotificationsSendTheSessionAndDeliverTheAnswer() throws Exception {
        String session = logIn(activity);
        assertFields(echo("bell-notifications", session, cb -> api.getBellNotifications(session, cb)),
                "session", session);
    }

    @Test
    public void configAnswerReachesOnSuccessAndUpdateEventIsTracked() throws Exception {
        // The config answer's data must match SERVER.config exactly, compared as JSON text.
        JSONObject config = call("get_config", cb -> api.getConfig(1, "cfg-hash-0001", cb));
        assertEquals("success", config.getString("status"));
        assertEquals(SERVER.config.toString(), config.getJSONObject("data").toString());
        assertFields(sent("get_config", NO_HEADER), "app_version", 1, "hash", "cfg-hash-0001");

        String session = logIn(activity);
        String deviceId = "dev-" + UUID.randomUUID();
        // trackAppUpdate takes no callback, so its arrival is seen only through the events the
        // server records.
        api.trackAppUpdate(deviceId, 1, 2, "update_installed", session, MOBILE, null);
        JSONObject[] event = new JSONObject[1];
        // The random device id ensures the event found belongs to this call; the one-element array
        // lets the lambda hand the match out.
        waitFor("update event", () -> (event[0] = eventOf(deviceId)) != null);
        assertFields(event[0], "from_version", 1, "to_version", 2, "event", "update_installed");
        // A null name goes as ""
        assertFields(sent("track-app-update", NO_HEADER), "device_id", deviceId, "session", session,
                "mobile", MOBILE, "name", "");
    }

    @Test
    public void submitIdeaSendsTheIdeaWithTheSessionInTheHeaderOnly() throws Exception {
        String session = logIn(activity);
        assertFields(echo("submit-idea", session, cb -> api.submitIdea(session, "Add dark mode", cb)),
                "idea", "Add dark mode", "session", null);
    }

    @Test
    public void offlineCallIsBlockedWithErrorAndNoInternetDialog() throws Exception {
        // With no active network the call must be refused on the client before any request is
        // queued.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Kept to prove later, by identity, that no new market-list request was recorded.
        JSONObject before = SERVER.lastRequest("market-list");
        Result result = new Result();
        api.getMarketList("offline-session", result);
        // onError has run before the call returned
        assertEquals("No internet connection. Please check your network settings.", result.error);
        assertNull(result.response);
        // Idling the main looper lets posted work run, after which the shared NoInternetDialog
        // must be showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NoInternetDialog.getStaticInstance().isShowing());
        // Gives a stray request about 300 ms to arrive before the server record is compared again.
        runLooperFor(300);
        assertSame("a request reached the server", before, SERVER.lastRequest("market-list"));
    }

    @Test
    public void serverValidationErrorReachesOnError() throws Exception {
        String session = logIn(activity);
        Result result = new Result();
        // An amount of 0 is not blocked on the client: the request goes out and the server's
        // refusal text reaches onError.
        api.createPaymentRequest(session, 0, "upi", null, null, null, result);
        waitFor("create-payment-request", result::done);
        assertEquals("The amount must be greater than 0.", result.error);
        assertNull(result.response);
        // Confirms the zero amount did reach the server as a number.
        assertFields(sent("create-payment-request", session), "amount", 0);
    }

    @Test
    public void expiredSessionOpensLoginWithoutAnyCallback() throws Exception {
        // getHomeData checks through wrapWithSessionCheck, placeBet through its own listener
        assertExpiredSessionOpensLogin("home", (session, cb) -> api.getHomeData(session, cb));
        // Same check through placeBet, here with a null timing.
        assertExpiredSessionOpensLogin("place-bet", (session, cb) -> api.placeBet("123", "10", "Morning Star",
                session, "single", null, cb));
    }

    @Test
    public void missingFcmEndpointReachesNeitherCallback() throws Exception {
        // A unique token lets the wait below pick out this request among earlier ones.
        String token = "fcm-" + UUID.randomUUID();
        Result result = new Result();
        api.registerFCMToken("fcm-session", token, result);
        waitFor("register-fcm-token request", () -> {
            JSONObject request = SERVER.lastRequest("register-fcm-token");
            return request != null && token.equals(request.optJSONObject("body").optString("fcm_token"));
        });
        // The FCM body carries the session and device_type android, and the session also goes in
        // the header.
        assertFields(sent("register-fcm-token", "fcm-session"), "session", "fcm-session", "device_type", "android");
        // After the request is seen and 300 ms more have passed, neither onSuccess nor onError may
        // have run.
        runLooperFor(300);
        assertFalse("a callback ran: " + result.response + " / " + result.error, result.done());
    }

    @Test
    public void sslCauseIsToldApartFromTimeout() {
        // An SSLHandshakeException is found both as the direct cause and two levels deep, under
        // NoConnectionError and then IOException.
        assertTrue(SSLErrorHandler.isSSLError(new VolleyError(new SSLHandshakeException("bad cert"))));
        assertTrue(SSLErrorHandler.isSSLError(new NoConnectionError(new IOException(new SSLHandshakeException("bad cert")))));
        // A TimeoutError with no cause does not count as an SSL error.
        assertFalse(SSLErrorHandler.isSSLError(new TimeoutError()));
    }

    @Test
    public void errorTextIsReadFromTheBodyOrTheErrorItself() {
        // Each of message, msg and error is read from a JSON body: {"msg":"Bad msg"} gives "Bad
        // msg".
        for (String key : new String[]{"message", "msg", "error"}) {
            assertEquals(key, "Bad " + key, SSLErrorHandler.extractErrorMessage(
                    new ServerError(new NetworkResponse(("{\"" + key + "\":\"Bad " + key + "\"}").getBytes(UTF_8)))));
        }
        // "message" comes first when several are present
        assertEquals("first", SSLErrorHandler.extractErrorMessage(
                new ServerError(new NetworkResponse("{\"error\":\"third\",\"message\":\"first\"}".getBytes(UTF_8)))));
        // An HTML body cannot be read as JSON, so the text falls back to getMessage, overridden
        // here to return "Bad gateway".
        VolleyError htmlBody = new ServerError(new NetworkResponse("<html>502</html>".getBytes(UTF_8))) {
            @Override
            public String getMessage() {
                return "Bad gateway";
            }
        };
        assertEquals("Bad gateway", SSLErrorHandler.extractErrorMessage(htmlBody));
        // With no network response at all, the error's own message is returned.
        assertEquals("Request timed out", SSLErrorHandler.extractErrorMessage(new VolleyError("Request timed out")));
    }

    @Test
    public void missingFieldNameIsReadFromServerError() throws Exception {
        // The method is private, so it is reached through reflection with access turned on.
        Method extract = ApiService.class.getDeclaredMethod("extractMissingFieldName", String.class);
        extract.setAccessible(true);
        // The field name is taken from the 1364 "doesn't have a default value" text, whether it is
        // quoted with single quotes or backticks.
        assertEquals("upi", extract.invoke(api,
                "SQLSTATE[HY000]: General error: 1364 Field 'upi' doesn't have a default value"));
        assertEquals("upi", extract.invoke(api,
                "SQLSTATE[HY000]: General error: 1364 Field `upi` doesn't have a default value"));
        // An "Unknown column" message names the column in another form, and the result is null.
        assertNull(extract.invoke(api, "SQLSTATE[42S22]: Column not found: 1054 Unknown column 'upi'"));
    }

    /** Records the callback a call ends in. */
    private static final class Result implements ApiService.ApiCallback {
        /**
         * Volatile, so a value written by whichever thread runs the callback is seen by the
         * polling in done.
         */
        volatile JSONObject response;
        volatile String error;

        @Override
        public void onSuccess(JSONObject response) {
            this.response = response;
        }

        @Override
        public void onError(String error) {
            this.error = error;
        }

        /**
         * Counts as finished once either callback has stored a non-null value.
         */
        boolean done() {
            return response != null || error != null;
        }
    }

    /** Makes the call, waits for its callback and returns the answer that reached onSuccess. */
    private static JSONObject call(String endpoint, Consumer<ApiService.ApiCallback> call) throws InterruptedException {
        // A new Result for each call keeps answers of earlier calls from satisfying the wait.
        Result result = new Result();
        call.accept(result);
        waitFor(endpoint, result::done);
        // A call that ended in onError fails here with the endpoint name in the message.
        assertNull(endpoint + " failed", result.error);
        return result.response;
    }

    /**
     * Calls an echo endpoint: checks the session header sent and that the server's echo of the body
     * (less session) reached onSuccess. Returns the body sent.
     */
    private static JSONObject echo(String endpoint, String sessionHeader, Consumer<ApiService.ApiCallback> call)
            throws Exception {
        // The answer is awaited before sent is read, so the server's record already holds this
        // request.
        JSONObject response = call(endpoint, call);
        JSONObject body = sent(endpoint, sessionHeader);
        // Copies the body through its text, so removing session leaves the returned body intact.
        JSONObject expected = new JSONObject(body.toString());
        expected.remove("session");
        // Echo endpoints answer with status success and msg set to the endpoint name.
        assertFields(response, "status", "success", "msg", endpoint);
        assertEquals(endpoint + " answer", expected.toString(), response.getJSONObject("data").toString());
        return body;
    }

    /** The body of the last request to the endpoint, after checking its X-Session-Token (null: none). */
    private static JSONObject sent(String endpoint, String sessionHeader) {
        // Only the most recent request to the endpoint is read, so each check must follow its own
        // call.
        JSONObject request = SERVER.lastRequest(endpoint);
        assertNotNull("no request to " + endpoint, request);
        JSONObject headers = request.optJSONObject("headers");
        // The has check turns an absent header into null; optString alone would give an empty
        // string, which would not match NO_HEADER.
        assertEquals(endpoint + " X-Session-Token", sessionHeader,
                headers.has("X-Session-Token") ? headers.optString("X-Session-Token") : null);
        return request.optJSONObject("body");
    }

    /**
     * Checks key/value pairs: null means the key is absent, a Number is compared by value, anything
     * else (String, JSONObject.NULL) must be equal, type included.
     */
    private static void assertFields(JSONObject json, Object... keysAndValues) {
        // Steps two at a time over key, value pairs; an odd count would make the read of i + 1
        // overflow the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object expected = keysAndValues[i + 1];
            // A null expectation demands that the key is absent; JSONObject.NULL is not null, so
            // "timing" with NULL requires a present key holding a JSON null.
            if (expected == null) {
                assertFalse(key + " should be absent from " + json, json.has(key));
                continue;
            }
            assertTrue(key + " missing from " + json, json.has(key));
            Object actual = json.opt(key);
            // Numbers are compared as doubles with zero tolerance, so 1 and 1.0 match but the
            // string "1" does not match 1.
            if (expected instanceof Number) {
                assertTrue(key + " is not a number in " + json, actual instanceof Number);
                assertEquals(key, ((Number) expected).doubleValue(), ((Number) actual).doubleValue(), 0);
            } else {
                assertEquals(key + " in " + json, expected, actual);
            }
        }
    }

    /** With an unknown session, the call neither succeeds nor fails, and the login screen opens. */
    private void assertExpiredSessionOpensLogin(String endpoint, BiConsumer<String, ApiService.ApiCallback> call)
            throws Exception {
        // A fresh activity, so waitForNextActivity(current) reads the activity started after it,
        // which must be LoginActivity.
        PanelListActivity current = Robolectric.buildActivity(PanelListActivity.class).setup().get();
        // A random session the server does not know, so its answer marks the session as invalid.
        String session = "expired-" + UUID.randomUUID();
        Result result = new Result();
        call.accept(session, result);
        // Waits for the request carrying this exact session, since lastRequest may still hold an
        // earlier request to the endpoint.
        waitFor(endpoint + " request", () -> {
            JSONObject request = SERVER.lastRequest(endpoint);
            return request != null && session.equals(request.optJSONObject("body").optString("session"));
        });
        assertEquals(LoginActivity.class.getName(), waitForNextActivity(current).getComponent().getClassName());
        // After the redirect, 300 ms more are allowed for a callback that must not come.
        runLooperFor(300);
        assertFalse(endpoint + " ran a callback: " + result.response + " / " + result.error, result.done());
    }

    /**
     * Scans the listed requests by id; an absent id fails the test with the whole list in the
     * message.
     */
    private static JSONObject findById(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).optString("id"))) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError("payment request " + id + " not listed in " + list);
    }

    private static JSONObject eventOf(String deviceId) {
        // Holds the lock on SERVER.events while scanning, so the scan does not overlap other code
        // that locks the same list.
        synchronized (SERVER.events) {
            return SERVER.events.stream().filter(e -> deviceId.equals(e.optString("device_id"))).findFirst().orElse(null);
        }
    }

    /** Runs the main looper for about this long, for callbacks that must not come. */
    private static void runLooperFor(long millis) throws InterruptedException {
        // The deadline is fixed once, so waitFor's condition turns true about millis later, for
        // example 300 ms after the call.
        long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", () -> System.currentTimeMillis() >= end);
    }
}
