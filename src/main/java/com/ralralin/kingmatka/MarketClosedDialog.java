/*
 * Shows a dialog telling the user a market cannot be played right now, filled from a market JSON
 * object. onCreate makes the window untitled and transparent, inflates the layout, fills the texts
 * and then wires the two buttons. The last two steps rely on findViewById, so they must come after
 * setContentView. A missing key is only logged. Each button calls its listener method, if a
 * listener is set, and then dismisses the dialog. show widens the window after the base show.
 */
package com.ralralin.kingmatka;

import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketClosedDialog extends Dialog {
    
    /**
     * The caller's object is stored as given; reads happen only in populateMarketDetails.
     */
    public final JSONObject market;
    public final OnMarketDialogListener listener;
    
    /**
     * Each callback runs before the dialog dismisses itself, and a null listener simply skips it.
     */
    public interface OnMarketDialogListener {
        void onOkClicked();
        void onViewOtherClicked();
    }
    
    public MarketClosedDialog(@NonNull Context context, JSONObject market, OnMarketDialogListener listener) {
        super(context);
        this.market = market;
        this.listener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_market_closed);
        
        // Populate market details
        populateMarketDetails();
        
        // Set up button clicks
        bindButtons();
    }
    
    private void populateMarketDetails() {
        // All keys are read before any view is touched, so a missing key throws before any update
        // and the dialog keeps the layout's default texts.
        try {
            String marketName = market.getString("market");
            String openTime = market.getString("open_time");
            String closeTime = market.getString("close_time");
            // Required field; throws if missing
            market.getString("result");
            // A missing "active" key counts as "yes", so such a market is never treated as a
            // holiday.
            String activeStatus = market.optString("active", "yes");
            String isOpen = market.getString("is_open");
            String isClose = market.getString("is_close");
            
            // Trim whitespace
            if (activeStatus != null) activeStatus = activeStatus.trim();
            
            // Check if market is on holiday
            boolean isHoliday = activeStatus != null && "no".equalsIgnoreCase(activeStatus);
            
            // Check if market is closed (both open and close are "0")
            boolean isClosed = "0".equals(isOpen) && "0".equals(isClose);
            
            // Update status badge based on actual status
            TextView statusBadge = findViewById(R.id.dialog_status_badge);
            // Every view is null-checked, so a layout without one of these ids just skips that
            // text.
            TextView dialogTitle = findViewById(R.id.dialog_title);
            TextView dialogSubtitle = findViewById(R.id.dialog_subtitle);
            
            // Holiday wins over closed: active " NO " with is_open "0" and is_close "0" shows the
            // holiday texts, because the value is trimmed and compared ignoring case.
            if (isHoliday) {
                // Market is on holiday
                if (statusBadge != null) {
                    statusBadge.setText("HOLIDAY");
                    statusBadge.setBackgroundResource(R.drawable.status_holiday);
                    // White badge text on the status drawable, the same in all three branches.
                    statusBadge.setTextColor(getContext().getResources().getColor(android.R.color.white));
                }
                
                if (dialogTitle != null) {
                    dialogTitle.setText("Market is on Holiday");
                    // A grey title sets the holiday case apart from the red title used in both
                    // closed branches.
                    dialogTitle.setTextColor(getContext().getResources().getColor(R.color.gray_600));
                }
                
                if (dialogSubtitle != null) {
                    dialogSubtitle.setText("This market is currently on holiday. Please check back later or try other markets.");
                    dialogSubtitle.setTextColor(getContext().getResources().getColor(R.color.text_secondary));
                }
                
                Log.d("MarketClosedDialog", "Dialog showing Holiday status for market: " + marketName);
            } else if (isClosed) {
                // Market is actually closed
                if (statusBadge != null) {
                    statusBadge.setText("CLOSED");
                    statusBadge.setBackgroundResource(R.drawable.status_closed);
                    statusBadge.setTextColor(getContext().getResources().getColor(android.R.color.white));
                }
                
                if (dialogTitle != null) {
                    dialogTitle.setText("Market is Closed");
                    dialogTitle.setTextColor(getContext().getResources().getColor(R.color.red_600));
                }
                
                if (dialogSubtitle != null) {
                    dialogSubtitle.setText("This market is currently closed. Please check back later or try other markets.");
                    dialogSubtitle.setTextColor(getContext().getResources().getColor(R.color.text_secondary));
                }
                
                Log.d("MarketClosedDialog", "Dialog showing Closed status for market: " + marketName);
            } else {
                // Fallback to general closed status
                if (statusBadge != null) {
                    statusBadge.setText("CLOSED");
                    statusBadge.setBackgroundResource(R.drawable.status_closed);
                    statusBadge.setTextColor(getContext().getResources().getColor(android.R.color.white));
                }
                
                if (dialogTitle != null) {
                    dialogTitle.setText("Market is Closed");
                    dialogTitle.setTextColor(getContext().getResources().getColor(R.color.red_600));
                }
                
                if (dialogSubtitle != null) {
                    dialogSubtitle.setText("This market is currently closed. Please check back later or try other markets.");
                    dialogSubtitle.setTextColor(getContext().getResources().getColor(R.color.text_secondary));
                }
            }
            
            // Populate market details
            TextView marketNameView = findViewById(R.id.dialog_market_name);
            TextView openTimeView = findViewById(R.id.dialog_open_time);
            TextView closeTimeView = findViewById(R.id.dialog_close_time);
            // The bid times reuse the market's open and close times; there are no separate keys
            // for them.
            TextView bidOpenTimeView = findViewById(R.id.dialog_bid_open_time);
            TextView bidCloseTimeView = findViewById(R.id.dialog_bid_close_time);
            
            if (marketNameView != null) marketNameView.setText(marketName);
            if (openTimeView != null) openTimeView.setText(openTime);
            if (closeTimeView != null) closeTimeView.setText(closeTime);
            if (bidOpenTimeView != null) bidOpenTimeView.setText(openTime);
            if (bidCloseTimeView != null) bidCloseTimeView.setText(closeTime);
            
        } catch (JSONException e) {
            // Only logged, so the dialog still shows and both buttons stay wired because
            // bindButtons runs after this method.
            Log.e("MarketClosedDialog", "Error parsing market data", e);
        }
    }
    
    private void bindButtons() {
        TextView okButton = findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOkClicked();
                    }
                    // Dismiss comes after the callback, so the listener runs while the dialog is
                    // still showing.
                    dismiss();
                }
            });
        }
        
        TextView viewOtherButton = findViewById(R.id.btn_view_other);
        if (viewOtherButton != null) {
            viewOtherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onViewOtherClicked();
                    }
                    dismiss();
                }
            });
        }
    }
    
    @Override
    public void show() {
        super.show();
        
        // Set dialog width to 90% of screen width
        if (getWindow() != null) {
            // Set after super.show so the size applies to the window as shown; on a
            // 1080-pixel-wide screen the width is 972, and the int cast truncates any fraction.
            getWindow().setLayout(
                (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.9),
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }
}
