package com.ralralin.kingmatka;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a raw JSONArray of market objects. Each entry needs market, result, open_time,
 * close_time, is_open and is_close; active is optional and counts as "yes" when absent.
 */
public class MarketAdapter extends RecyclerView.Adapter<MarketAdapter.MarketViewHolder> {
    public JSONArray markets;

    // Constructor
    public MarketAdapter(JSONArray markets) {
        // The array is kept by reference, not copied. Edits made to it elsewhere appear only after
        // a notify call.
        this.markets = markets;
    }

    /**
     * ViewHolder class for market items.
     * Handles individual market item view binding and click events.
     */
    public static class MarketViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView resultView;
        public final TextView timeView;
        public final TextView statusView;
        public final TextView fakeUsersView;
        public final View accentView;
        public final ImageView playButton;
        public final CardView cardView;
        /**
         * Null until bind() runs. bind sets it before reading any field, so a row whose binding
         * failed part-way still clicks with that row's data.
         */
        public JSONObject marketData; // Store current market data for click handling

        /**
         * The root of item_market must be a CardView, or the cast throws ClassCastException when
         * the holder is created. The holder is unbound here, so the tag holds position -1 until
         * bind() replaces it.
         */
        public MarketViewHolder(@NonNull View itemView) {
            super(itemView);
            // Cache view references
            cardView = (CardView) itemView; // The itemView is the CardView itself
            nameView = itemView.findViewById(R.id.market_name);
            resultView = itemView.findViewById(R.id.market_result);
            timeView = itemView.findViewById(R.id.market_time);
            statusView = itemView.findViewById(R.id.market_status);
            fakeUsersView = itemView.findViewById(R.id.fake_users);
            accentView = itemView.findViewById(R.id.market_accent);
            playButton = itemView.findViewById(R.id.play_button);

            // Set unique tag for debugging
            itemView.setTag("MarketItem_" + getAdapterPosition());

            // Click listener with error handling and debug logging
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("MarketViewHolder", "Market item clicked - Position: " + getAdapterPosition() + ", Market: " +
                          (marketData != null ? marketData.optString("market", "Unknown") : "Null"));

                    // All six fields are read before deciding. A missing is_open, is_close,
                    // open_time or close_time therefore throws and ends in the fallback launch
                    // below, even for a closed market.
                    try {
                        if (marketData != null) {
                            String marketName = marketData.getString("market");
                            String activeStatus = marketData.optString("active", "yes");
                            String isOpen = marketData.getString("is_open");
                            String isClose = marketData.getString("is_close");
                            String openTime = marketData.getString("open_time");
                            String closeTime = marketData.getString("close_time");

                            // Debug logging
                            if (activeStatus != null) activeStatus = activeStatus.trim();
                            Log.d("MarketViewHolder", "Market status - active: '" + activeStatus + "', is_open: " + isOpen + ", is_close: " + isClose);

                            // Check if market is on holiday (using active field)
                            boolean isHoliday = activeStatus != null && "no".equalsIgnoreCase(activeStatus);

                            // Check if market is closed (both open and close are "0")
                            boolean isClosed = "0".equals(isOpen) && "0".equals(isClose);

                            // Only a holiday, or both flags "0", blocks entry. RUNNING (1/1),
                            // RUNNING CLOSE (0/1) and every PENDING pair such as 1/0 open
                            // PanelListActivity.
                            if (isHoliday || isClosed) {
                                // Market is on holiday or closed, show closed dialog
                                String reason = isHoliday ? "on holiday" : "closed";
                                Log.d("MarketViewHolder", "Market is " + reason + ", showing closed dialog for: " + marketName);
                                triggerClosedDialog();
                            } else {
                                // Market is open, proceed to PanelListActivity
                                Log.d("MarketViewHolder", "Opening PanelListActivity for market: " + marketName);
                                Context context = v.getContext();
                                Intent intent = new Intent(context, PanelListActivity.class);
                                // The flags and times are passed on as the raw strings read above,
                                // e.g. is_open "0" and is_close "1".
                                intent.putExtra("market_name", marketName);
                                intent.putExtra("game_type", "main"); // Default to main market
                                intent.putExtra("is_open", isOpen); // Add open status
                                intent.putExtra("is_close", isClose); // Add close status
                                intent.putExtra("open_time", openTime); // Add open time
                                intent.putExtra("close_time", closeTime); // Add close time
                                context.startActivity(intent);
                            }
                        } else {
                            Log.e("MarketViewHolder", "Current market is null, cannot open activity");
                        }
                    } catch (JSONException e) {
                        Log.e("MarketViewHolder", "Error getting market data from JSON", e);
                        // Fallback to basic behavior
                        Context context = v.getContext();
                        // The fallback carries only a placeholder name and game_type. is_open,
                        // is_close and both times are absent from this intent.
                        Intent intent = new Intent(context, PanelListActivity.class);
                        intent.putExtra("market_name", "Market");
                        intent.putExtra("game_type", "main");
                        context.startActivity(intent);
                    }
                }
            });
        }

        // Trigger the closed dialog
        private void triggerClosedDialog() {
            showClosedDialog();
        }

        // Apply RUNNING status theme (bright green)
        private void applyRunningTheme() {
            // Every theme sets the card, accent, play icon and the same four text colors, so a
            // recycled row switching status keeps no old color. An exception part-way leaves the
            // rest of the previous styling in place.
            try {
                if (cardView != null) {
                    cardView.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.background_secondary));
                }
                setAccentColor(R.color.success_green);
                setPlayButtonImage(R.drawable.running_play);
                nameView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_primary_light));
                resultView.setTextColor(itemView.getContext().getResources().getColor(R.color.accent_text));
                timeView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                fakeUsersView.setTextColor(itemView.getContext().getResources().getColor(R.color.success_green));
            } catch (Exception e) {
                Log.e("MarketViewHolder", "Error applying RUNNING theme", e);
            }
        }
        
        // Apply PENDING status theme (amber/orange)
        private void applyPendingTheme() {
            try {
                if (cardView != null) {
                    cardView.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.background_secondary));
                }
                setAccentColor(R.color.warning_amber);
                setPlayButtonImage(R.drawable.running_play);
                nameView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_primary_light));
                resultView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                timeView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                fakeUsersView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
            } catch (Exception e) {
                Log.e("MarketViewHolder", "Error applying PENDING theme", e);
            }
        }
        
        // Apply RUNNING CLOSE status theme (yellow/amber)
        private void applyRunningCloseTheme() {
            try {
                if (cardView != null) {
                    cardView.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.background_secondary));
                }
                setAccentColor(R.color.warning_amber);
                setPlayButtonImage(R.drawable.running_close_play);
                nameView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_primary_light));
                resultView.setTextColor(itemView.getContext().getResources().getColor(R.color.accent_text));
                timeView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                fakeUsersView.setTextColor(itemView.getContext().getResources().getColor(R.color.accent_text));
            } catch (Exception e) {
                Log.e("MarketViewHolder", "Error applying RUNNING CLOSE theme", e);
            }
        }
        
        // Apply Holiday status theme (grey/disabled)
        private void applyHolidayTheme() {
            // Unlike the other themes, this one also hides fakeUsersView, and no theme shows it
            // again. bind's player-count block must run after the theme to restore visibility.
            try {
                if (cardView != null) {
                    cardView.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.background_tertiary));
                }
                setAccentColor(R.color.text_tertiary_light);
                setPlayButtonImage(R.drawable.closed_play); // Use closed play icon for holiday
                nameView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                resultView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                timeView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                fakeUsersView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                
                // Hide fake users text for holiday markets (muted)
                fakeUsersView.setVisibility(View.GONE);
                
                Log.d("MarketViewHolder", "Holiday theme applied - muted card with muted text");
            } catch (Exception e) {
                Log.e("MarketViewHolder", "Error applying Holiday theme", e);
            }
        }
        
        // Apply CLOSED status theme (red/muted)
        private void applyClosedTheme() {
            try {
                if (cardView != null) {
                    cardView.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.background_secondary));
                }
                setAccentColor(R.color.error_red);
                setPlayButtonImage(R.drawable.closed_play);
                nameView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_primary_light));
                resultView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                timeView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                fakeUsersView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
            } catch (Exception e) {
                Log.e("MarketViewHolder", "Error applying CLOSED theme", e);
            }
        }

        // Helper method to set accent bar color safely
        private void setAccentColor(int colorResource) {
            // A layout without market_accent is tolerated; the accent is then simply skipped.
            if (accentView != null) {
                accentView.setBackgroundColor(itemView.getContext().getResources().getColor(colorResource));
            }
        }

        // Helper method to show market closed dialog
        private void showClosedDialog() {
            try {
                // Without bound data no dialog appears, and the click has no visible effect.
                if (marketData != null) {
                    // Both callbacks only log. The dialog dismisses itself after either button.
                    MarketClosedDialog dialog = new MarketClosedDialog(itemView.getContext(), marketData, new MarketClosedDialog.OnMarketDialogListener() {
                        @Override
                        public void onOkClicked() {
                            Log.d("MarketViewHolder", "Market closed dialog OK clicked");
                            // Stay on current page - no navigation
                        }

                        @Override
                        public void onViewOtherClicked() {
                            Log.d("MarketViewHolder", "Market closed dialog View Other clicked");
                        }
                    });
                    dialog.show();
                    Log.d("MarketViewHolder", "Market closed dialog shown");
                }
            } catch (Exception e) {
                Log.e("MarketViewHolder", "Error showing market closed dialog", e);
            }
        }

        // Helper method to set play button image safely
        private void setPlayButtonImage(int drawableResource) {
            if (playButton != null) {
                playButton.setImageResource(drawableResource);
            }
        }

        /**
         * Binds market data to the view holder.
         */
        public void bind(JSONObject market) {
            // A missing required field throws part-way through. Views set before that point show
            // the new market, and the rest keep what the recycled row showed before.
            try {
                // Debug logging
                Log.d("MarketViewHolder", "Binding market item - Position: " + getAdapterPosition() + ", Market: " +
                      market.optString("market", "Unknown"));

                // Store market data for click handling
                this.marketData = market;

                // Update the unique tag with market name
                itemView.setTag("MarketItem_" + getAdapterPosition() + "_" + market.optString("market", "Unknown"));

                // Set basic market information
                nameView.setText(market.getString("market"));
                // resultText is reused below to pick the result color; "--" means no result yet.
                String resultText = market.getString("result");
                resultView.setText(resultText);
                timeView.setText(market.getString("open_time") + " - " + market.getString("close_time"));

                // Apply card background
                if (cardView != null) {
                    cardView.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.background_secondary));
                }

                // Get status information from server JSON
                String activeStatus = market.optString("active", "yes"); // "no" = holiday, "yes" = active
                String isOpen = market.getString("is_open");
                String isClose = market.getString("is_close");
                
                // Trim whitespace from active status
                if (activeStatus != null) activeStatus = activeStatus.trim();
                
                // Debug logging
                Log.d("MarketViewHolder", "Market: " + market.optString("market", "Unknown") + 
                      ", active: '" + activeStatus + "', is_open: " + isOpen + ", is_close: " + isClose);

                // Clear any existing background to prevent conflicts
                statusView.setBackground(null);
                
                // Determine status based on active field and opening/closing times
                // Priority: Holiday (active=no) > Open status logic
                if (activeStatus != null && "no".equalsIgnoreCase(activeStatus)) {
                    // Market is on holiday - override opening/closing status
                    Log.d("MarketViewHolder", "Setting Holiday status for market: " + market.optString("market", "Unknown"));
                    // A holiday wins over any is_open/is_close pair. For example, active "No" with
                    // is_open "1" and is_close "1" shows Holiday, not RUNNING.
                    statusView.setText("Holiday");
                    statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light)); // Light grey
                    applyHolidayTheme();
                } else if ("1".equals(isOpen) && "1".equals(isClose)) {
                    // Both open and close are 1 -> RUNNING
                    statusView.setText("RUNNING");
                    statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.success_green)); // Green
                    applyRunningTheme();
                }  else if ("0".equals(isOpen) && "1".equals(isClose)) {
                    // open=0 and close=1 -> RUNNING CLOSE
                    statusView.setText("RUNNING CLOSE");
                    statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.warning_amber)); // Yellow/amber
                    applyRunningCloseTheme();
                } else if ("0".equals(isOpen) && "0".equals(isClose)) {
                    // open=0 and close=0 -> CLOSED
                    statusView.setText("CLOSED");
                    statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.error_red)); // Red
                    applyClosedTheme();
                } else {
                    // Any other combination -> PENDING
                    statusView.setText("PENDING");
                    statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.warning_amber)); // Yellow/amber
                    // Covers is_open "1" with is_close "0", and any value other than exactly "0"
                    // or "1". This theme mutes the result, but the color step after the player
                    // count still turns it to the accent color when the result is not "--".
                    applyPendingTheme();
                }

                // Show fake user count ONLY if server provides it and market is not on holiday
                // Check for fake_players, playing_count, or similar server fields
                int fakePlayers = -1;
                
                // Visibility is set on every path because a recycled holder may arrive hidden by a
                // holiday theme or still showing an old count.
                if (activeStatus != null && "no".equalsIgnoreCase(activeStatus)) {
                    // Holiday markets should have hidden fake players
                    fakeUsersView.setText("");
                    fakeUsersView.setVisibility(View.GONE);
                    Log.d("MarketViewHolder", "Hiding fake players for holiday market: " + market.optString("market", "Unknown"));
                } else {
                    // Try to get fake player count from server data
                    if (market.has("fake_players")) {
                        // The first key present decides, even if its value is not a number; later
                        // keys are not consulted. For example, fake_players "x" with players 12
                        // gives -1, and the count stays hidden.
                        fakePlayers = market.optInt("fake_players", -1);
                    } else if (market.has("playing_count")) {
                        fakePlayers = market.optInt("playing_count", -1);
                    } else if (market.has("fake_users")) {
                        fakePlayers = market.optInt("fake_users", -1);
                    } else if (market.has("players")) {
                        fakePlayers = market.optInt("players", -1);
                    }
                    
                    // Only show if server provided a valid number
                    if (fakePlayers > 0) {
                        // Zero and negative counts hide the view; 37 shows as "37 Playing".
                        fakeUsersView.setVisibility(View.VISIBLE);
                        fakeUsersView.setText(fakePlayers + " Playing");
                        Log.d("MarketViewHolder", "Showing fake players from server: " + fakePlayers + " for market: " + market.optString("market", "Unknown"));
                    } else {
                        // No valid fake player count from server, hide the field
                        fakeUsersView.setText("");
                        fakeUsersView.setVisibility(View.GONE);
                        Log.d("MarketViewHolder", "No fake player count from server for market: " + market.optString("market", "Unknown"));
                    }
                }

                // Apply result text color for active markets; holiday markets keep the theme's muted color
                if (activeStatus != null && !"no".equalsIgnoreCase(activeStatus)) {
                    // Active markets: highlight if result exists, muted if "--"
                    if ("--".equals(resultText)) {
                        // No result yet - use muted text
                        resultView.setTextColor(itemView.getContext().getResources().getColor(R.color.text_tertiary_light));
                    } else {
                        // Result exists - use accent text color
                        resultView.setTextColor(itemView.getContext().getResources().getColor(R.color.accent_text));
                    }
                }

                // Ensure the entire item is clickable and focusable
                itemView.setClickable(true);
                // Set on every bind because holders are recycled and each row must stay clickable.
                itemView.setFocusable(true);
                itemView.setEnabled(true);

                // Debug logging of the item's interaction state
                Log.d("MarketViewHolder", "Market item bound successfully - Clickable: " + itemView.isClickable() +
                      ", Focusable: " + itemView.isFocusable() + ", Enabled: " + itemView.isEnabled());

            } catch (JSONException e) {
                Log.e("MarketViewHolder", "Error binding market item at position " + getAdapterPosition(), e);
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public MarketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the layout for individual market items
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_market, parent, false);
        return new MarketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MarketViewHolder holder, int position) {
        try {
            Log.d("MarketAdapter", "onBindViewHolder called for position: " + position);
            // A non-object entry throws here. The holder is then not rebound and keeps its
            // previous content.
            JSONObject market = markets.getJSONObject(position);
            holder.bind(market);
            Log.d("MarketAdapter", "onBindViewHolder completed for position: " + position);
        } catch (JSONException e) {
            Log.e("MarketAdapter", "Error in onBindViewHolder for position: " + position, e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array reads as empty, so onBindViewHolder is not called.
        return markets != null ? markets.length() : 0;
    }

    /**
     * Updates the markets data and refreshes the adapter.
     * @param newMarkets The new JSON array of markets.
     */
    public void setMarkets(JSONArray newMarkets) {
        // Replaces the array by reference, null included, and redraws every row.
        this.markets = newMarkets;
        notifyDataSetChanged();
    }
}
