/*
 * Drives the bank deposit screen through Robolectric against SERVER. setUp clears the app
 * singletons, logs in and launches BankDepositActivity directly, keeping its bank list and result
 * view in fields that each test reads. The helpers push work through the main looper after every
 * text entry and row lookup, so search filtering and selection have settled before assertions run.
 * The tests cover the path from the home button, search, the selection indicator, refusals made on
 * the device and a refusal from the server. What the app sent is read back from
 * SERVER.lastRequest.
 */
package com.ralralin.kingmatka;

import static com.ralralin.kingmatka.AppTestSupport.SERVER;
import static com.ralralin.kingmatka.AppTestSupport.launch;
import static com.ralralin.kingmatka.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BankDepositTest {
    private BankDepositActivity deposit;
    private RecyclerView banks;
    private TextView result;

    @Before
    public void setUp() throws Exception {
        // resetApp must run before logIn: it drops the ApiService and NoInternetDialog kept from
        // the previous test's application, so login builds a fresh ApiService for this one.
        AppTestSupport.resetApp();
        AppTestSupport.logIn(RuntimeEnvironment.getApplication());
        deposit = launch(BankDepositActivity.class, new Intent(RuntimeEnvironment.getApplication(), BankDepositActivity.class));
        banks = deposit.findViewById(R.id.bank_list);
        result = deposit.findViewById(R.id.deposit_result);
    }

    @Test
    public void depositGoesFromTheHomeButtonThroughListAndSubmitToTheServer() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        home.findViewById(R.id.btn_deposit).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BankDepositActivity.class.getName(), next.getComponent().getClassName());

        // The screen is launched again from the intent the home button produced, so the fields set
        // in setUp are replaced with this instance's views.
        deposit = launch(BankDepositActivity.class, next);
        banks = deposit.findViewById(R.id.bank_list);
        result = deposit.findViewById(R.id.deposit_result);
        // Position 1 of the unfiltered list is HDFC, as the deposit_mode asserted below shows.
        tapBank(1);
        enter(R.id.deposit_amount, "500");
        enter(R.id.deposit_reference, "UTR123");
        deposit.findViewById(R.id.btn_submit).performClick();
        waitFor("answer", () -> result.getText().toString().startsWith("Payment request submitted"));
        assertEquals("Payment request submitted\nStatus: pending", result.getText().toString());
        JSONObject sent = SERVER.lastRequest("create-payment-request").getJSONObject("body");
        assertEquals("HDFC", sent.getString("deposit_mode"));
        // The amount is read as a double with zero tolerance, so the typed text "500" must arrive
        // as exactly 500.
        assertEquals(500, sent.getDouble("amount"), 0);
        assertEquals("UTR123", sent.getString("transaction_id"));
    }

    @Test
    public void searchNarrowsByNameAndByCodeAndABlankSearchRestoresTheList() {
        enter(R.id.bank_search, "icici");
        assertEquals(1, banks.getAdapter().getItemCount());
        assertEquals("ICICI Bank", text(bankRow(0), R.id.bank_name));
        enter(R.id.bank_search, "utib");
        assertEquals("Axis Bank", text(bankRow(0), R.id.bank_name));
        // A search of only spaces counts as blank and brings back all five banks.
        enter(R.id.bank_search, "  ");
        assertEquals(5, banks.getAdapter().getItemCount());
    }

    @Test
    public void theSelectionIndicatorFollowsATap() {
        tapBank(0);
        assertEquals(View.VISIBLE, bankRow(0).findViewById(R.id.selection_indicator).getVisibility());
        tapBank(2);
        assertEquals(View.GONE, bankRow(0).findViewById(R.id.selection_indicator).getVisibility());
        assertEquals(View.VISIBLE, bankRow(2).findViewById(R.id.selection_indicator).getVisibility());
        // Filtering moves HDFC to row 0, yet its indicator stays off: the selection belongs to the
        // bank tapped at row 2, not to a row position.
        enter(R.id.bank_search, "hdfc");
        assertEquals(View.GONE, bankRow(0).findViewById(R.id.selection_indicator).getVisibility());
        enter(R.id.bank_search, "icici");
        tapBank(0);
        // Trace: ICICI was tapped as row 0 of the filtered list. With the filter cleared it sits
        // at row 2 and stays selected, while row 0 is off.
        enter(R.id.bank_search, "");
        assertEquals(View.GONE, bankRow(0).findViewById(R.id.selection_indicator).getVisibility());
        assertEquals(View.VISIBLE, bankRow(2).findViewById(R.id.selection_indicator).getVisibility());
    }

    @Test
    public void submitWithoutABankOrAnAmountIsRefused() throws Exception {
        JSONObject before = SERVER.lastRequest("create-payment-request");
        enter(R.id.deposit_amount, "100");
        deposit.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select a bank", result.getText().toString());
        tapBank(0);
        enter(R.id.deposit_amount, "");
        deposit.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter an amount", result.getText().toString());
        // String.valueOf compares the two answers as text, so the check also holds when no request
        // was ever recorded and both sides are null.
        assertEquals(String.valueOf(before), String.valueOf(SERVER.lastRequest("create-payment-request")));
    }

    @Test
    public void anAmountTheServerRefusesShowsItsValidationText() throws Exception {
        tapBank(0);
        enter(R.id.deposit_amount, "0");
        deposit.findViewById(R.id.btn_submit).performClick();
        // The server's answer arrives asynchronously, so the test waits until the in-progress text
        // is replaced.
        waitFor("error", () -> !result.getText().toString().equals("Submitting..."));
        assertEquals("The amount must be greater than 0.", result.getText().toString());
        // A non-null last request shows the zero amount got past the screen's own checks and was
        // refused by the server.
        assertNotEquals(null, SERVER.lastRequest("create-payment-request"));
    }

    private void tapBank(int position) {
        bankRow(position).performClick();
    }

    private View bankRow(int position) {
        // Advances the main looper clock by 50 ms so posted list updates and layout finish.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // next line would then throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return banks.findViewHolderForAdapterPosition(position).itemView;
    }

    private void enter(int id, String text) {
        ((EditText) deposit.findViewById(id)).setText(text);
        // Runs the tasks the text change posted, so the filter or field state is applied before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
