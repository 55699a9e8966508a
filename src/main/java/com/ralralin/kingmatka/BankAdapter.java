/*
 * Shows a searchable list of banks in a RecyclerView with one selectable row. The full list stays
 * in allBanks and the visible subset in filteredBanks; every position used here (binding, clicks
 * and selectedPosition) indexes filteredBanks. A row click goes through the holder's listener to
 * setSelectedPosition, which redraws the old and new rows, and then hands the bank to the
 * OnBankClickListener. filter rebuilds the visible subset and looks up the selected bank again.
 */
package com.ralralin.kingmatka;

import app.common.util.Bank;
import androidx.annotation.NonNull;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BankAdapter extends RecyclerView.Adapter<BankAdapter.BankViewHolder> {
    /**
     * Master list, copied at construction; filter reads it but never changes it.
     */
    public final ArrayList<Bank> allBanks;
    /**
     * Rows currently shown; all adapter positions index into this list, not allBanks.
     */
    public final ArrayList<Bank> filteredBanks;
    public final OnBankClickListener listener;
    /**
     * Index of the selected row in filteredBanks, or NO_POSITION (-1) when nothing is selected.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    
    public interface OnBankClickListener {
        void onBankClick(Bank bank);
    }
    
    public BankAdapter(List<Bank> banks, OnBankClickListener listener) {
        // Both lists are copies, so later changes to the caller's list do not reach the adapter;
        // until filter runs they hold the same banks.
        this.allBanks = new ArrayList<>(banks);
        this.filteredBanks = new ArrayList<>(banks);
        this.listener = listener;
    }
    
    /**
     * Keeps banks whose name or code contains the query, ignoring case. A null or blank query
     * restores the full list. Only the blank check trims, so a query of " ab" must match with its
     * leading space. The selection stays on the chosen bank, and is NO_POSITION while it is not listed.
     */
    public void filter(String query) {
        // Capture the bank, not its index, because the index no longer fits once the list is
        // rebuilt.
        Bank selectedBank = selectedPosition != RecyclerView.NO_POSITION ? filteredBanks.get(selectedPosition) : null;
        filteredBanks.clear();
        if (query == null || query.trim().isEmpty()) {
            filteredBanks.addAll(allBanks);
        } else {
            String lowerQuery = query.toLowerCase();
            for (Bank bank : allBanks) {
                if (bank.getName().toLowerCase().contains(lowerQuery) ||
                    bank.getCode().toLowerCase().contains(lowerQuery)) {
                    filteredBanks.add(bank);
                }
            }
        }
        // A selected bank at index 5 that becomes the first match moves to 0; one that no longer
        // matches gets -1, which is the value of NO_POSITION.
        selectedPosition = filteredBanks.indexOf(selectedBank);
        // A full refresh is used because rows can be removed, added and moved in one call.
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public BankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank, parent, false);
        return new BankViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull BankViewHolder holder, int position) {
        Bank bank = filteredBanks.get(position);
        holder.bind(bank, position == selectedPosition);
    }
    
    @Override
    public int getItemCount() {
        return filteredBanks.size();
    }
    
    /**
     * Only the old and new rows are redrawn so the indicator moves; passing NO_POSITION clears the
     * selection without binding a new row.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (oldPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldPosition);
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }
    
    /**
     * Non-static so the click handler can reach the adapter's listener, filteredBanks and
     * setSelectedPosition.
     */
    public class BankViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView nameView;
        public final TextView codeView;
        public final ImageView selectionIndicator;
        
        public BankViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.bank_icon);
            nameView = itemView.findViewById(R.id.bank_name);
            codeView = itemView.findViewById(R.id.bank_code);
            selectionIndicator = itemView.findViewById(R.id.selection_indicator);
            
            itemView.setOnClickListener(v -> {
                // The position can be NO_POSITION, for example while the row is being removed, and
                // such clicks are ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    setSelectedPosition(position);
                    if (listener != null) {
                        // The selection is updated first, so the listener already sees the new
                        // selectedPosition.
                        listener.onBankClick(filteredBanks.get(position));
                    }
                }
            });
        }
        
        public void bind(Bank bank, boolean isSelected) {
            iconView.setImageResource(bank.getIconResId());
            nameView.setText(bank.getName());
            codeView.setText(bank.getCode());
            // Both states are set because a recycled holder keeps the visibility from its previous
            // bank.
            selectionIndicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
