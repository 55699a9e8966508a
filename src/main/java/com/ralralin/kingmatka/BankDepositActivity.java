/*
 * Builds a searchable bank list from two resource arrays, remembers the bank the user taps, and on
 * submit checks the choice and the amount before sending a payment request with the session token,
 * the bank code and the reference. The answer comes back through DepositCallback, which stores it
 * and posts the screen update to the UI thread.
 */
package com.ralralin.kingmatka;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.common.util.Bank;

/**
 * Deposit through a bank: pick a bank, enter the amount and the transaction reference, submit a
 * payment request.
 */
public class BankDepositActivity extends AppCompatActivity {
    /**
     * Null until the adapter reports a tap; submit refuses to send while it is null.
     */
    private Bank selectedBank;
    private EditText amountInput;
    private EditText referenceInput;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_deposit);
        amountInput = findViewById(R.id.deposit_amount);
        referenceInput = findViewById(R.id.deposit_reference);
        resultText = findViewById(R.id.deposit_result);

        String[] names = getResources().getStringArray(R.array.bank_names);
        String[] codes = getResources().getStringArray(R.array.bank_codes);
        List<Bank> banks = new ArrayList<>();
        // The two arrays pair by index, so bank_codes needs at least as many entries as
        // bank_names, in the same order.
        for (int i = 0; i < names.length; i++) {
            banks.add(new Bank(names[i], codes[i], R.drawable.ic_bank));
        }
        BankAdapter adapter = new BankAdapter(banks, bank -> selectedBank = bank);
        RecyclerView bankList = findViewById(R.id.bank_list);
        bankList.setLayoutManager(new LinearLayoutManager(this));
        bankList.setAdapter(adapter);

        ((EditText) findViewById(R.id.bank_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke passes the whole search text to the adapter's filter.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        if (selectedBank == null) {
            resultText.setText("Please select a bank");
            return;
        }
        double amount;
        try {
            // Trimmed text is parsed, so " 500 " gives 500.0, while empty or non-numeric text
            // lands in the catch and nothing is sent.
            amount = Double.parseDouble(amountInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            resultText.setText("Please enter an amount");
            return;
        }
        // Shown before the request, so the user sees it is in flight until the callback replaces
        // it.
        resultText.setText("Submitting...");
        // The reference may be empty; only the bank and a parsable amount are checked before
        // sending.
        ApiService.getInstance(this).createPaymentRequest(AuthManager.getInstance(this).getSessionToken(), amount,
                selectedBank.getCode(), referenceInput.getText().toString().trim(), null, null,
                new DepositCallback(this));
    }

    /**
     * Keeps what the payment request returned and hands the screen update to BankDepositTask on
     * the UI thread: index 0 for an answer, 1 for an error.
     */
    public static class DepositCallback implements ApiService.ApiCallback {
        private final BankDepositActivity activity;
        private JSONObject response;
        private String error;

        DepositCallback(BankDepositActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // Stored before the task is posted, so the update on the UI thread finds it set.
            this.response = response;
            activity.runOnUiThread(new BankDepositTask(this, 0));
        }

        @Override
        public void onError(String error) {
            this.error = error;
            activity.runOnUiThread(new BankDepositTask(this, 1));
        }

        /** Shows the server's message and the request's status. */
        public static void runUpdate(DepositCallback callback) {
            JSONObject data = callback.response.optJSONObject("data");
            // A missing data object or a missing status shows as "unknown".
            String status = data != null ? data.optString("status", "unknown") : "unknown";
            // Example: msg "Saved" with data status "pending" shows two lines, "Saved" and then
            // "Status: pending"; without a msg the first line reads "Request sent".
            callback.activity.resultText.setText(callback.response.optString("msg", "Request sent") + "\nStatus: " + status);
        }

        /** Shows the error. */
        public static void runAlternateUpdate(DepositCallback callback) {
            callback.activity.resultText.setText(callback.error);
        }
    }
}
