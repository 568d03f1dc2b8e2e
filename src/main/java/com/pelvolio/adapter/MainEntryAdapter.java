/*
 * Shows one row of icon entries from a MainEntry list, sizing each item so that all of them
 * together span the width reported by DisplayHelper. Each icon is the focusable click target and
 * passes its layout position to an optional click listener.
 */
package com.pelvolio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;
import com.pelvolio.model.MainEntry;
import com.pelvolio.util.DisplayHelper;

import java.util.List;

public class MainEntryAdapter extends RecyclerView.Adapter<MainEntryAdapter.ViewHolder> {
    /**
     * Kept by reference; its size when a holder is created sets that item's width.
     */
    private final List<MainEntry> entries;

    private OnItemClickListener itemClickListener;

    public MainEntryAdapter(List<MainEntry> entries) {
        this.entries = entries;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_main_entry, parent, false);
        // For example, a width of 1920 with 4 entries gives 480 per item; any remainder from the
        // integer division goes unused.
        view.getLayoutParams().width = DisplayHelper.width() / getItemCount();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MainEntry entry = entries.get(position);
        holder.m_ivIcon.setImageResource(entry.getIcon());
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView m_ivIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            m_ivIcon = itemView.findViewById(R.id.iv_icon);
            // The icon, not the whole item, takes focus and clicks, so the listener fires only
            // when the icon itself is clicked.
            m_ivIcon.setFocusable(true);
            m_ivIcon.setClickable(true);
            m_ivIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
