package com.ralralin.kingmatka;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The games of an open market, opened from a market row with the market's extras.
 */
public class PanelListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel_list);
        ((TextView) findViewById(R.id.panel_market_name)).setText(getIntent().getStringExtra("market_name"));
        ((TextView) findViewById(R.id.panel_open_time)).setText(getIntent().getStringExtra("open_time"));
        ((TextView) findViewById(R.id.panel_close_time)).setText(getIntent().getStringExtra("close_time"));
    }
}
