/*
 * Shows the markets fetched with the stored session token in a list, and opens the bank deposit
 * screen from its button. The adapter starts with an empty array and gets the answer's data array
 * once the request succeeds. Answers flagged by SessionValidator are not shown, and request errors
 * appear in an error line that stays hidden until needed.
 */
package com.ralralin.kingmatka;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home screen: the market list and the Deposit button.
 */
public class MainActivity extends AppCompatActivity {
    private MarketAdapter marketAdapter;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        errorText = findViewById(R.id.main_error);
        RecyclerView marketList = findViewById(R.id.market_list);
        marketList.setLayoutManager(new LinearLayoutManager(this));
        // Empty until loadMarkets gets an answer.
        marketAdapter = new MarketAdapter(new JSONArray());
        marketList.setAdapter(marketAdapter);
        findViewById(R.id.btn_deposit).setOnClickListener(v ->
                startActivity(new Intent(this, BankDepositActivity.class)));
        loadMarkets();
    }

    private void loadMarkets() {
        String session = AuthManager.getInstance(this).getSessionToken();
        ApiService.getInstance(this).getMarketList(session, new ApiService.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A true result ends handling here and leaves the list as it was.
                if (SessionValidator.checkSessionValidity(response)) {
                    return;
                }
                marketAdapter.setMarkets(response.optJSONArray("data"));
            }

            @Override
            public void onError(String error) {
                errorText.setText(error);
                // The error view is only made visible on failure; a later success does not hide it
                // again.
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }
}
