/*
 * Lists notices as plain text rows, each showing a start, an end and a name, with a marker on any
 * notice flagged as playing. No click or focus handling is attached.
 */
package com.pelvolio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;
import com.pelvolio.model.Notice;

import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {
    private final List<Notice> notices;

    public NoticeAdapter(List<Notice> notices) {
        this.notices = notices;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_notice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notice notice = notices.get(position);
        // Start and end are joined by " - ", and two spaces separate them from the name; the
        // format uses the default locale.
        holder.m_tvNotice.setText(String.format("%s - %s  %s", notice.getStart(), notice.getEnd(), notice.getName()));
        // INVISIBLE rather than GONE keeps the marker's space, so the text stays aligned whether
        // or not the marker shows.
        holder.m_ivPlaying.setVisibility(notice.getPlaying() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView m_ivPlaying;

        TextView m_tvNotice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            m_ivPlaying = itemView.findViewById(R.id.iv_playing);
            m_tvNotice = itemView.findViewById(R.id.tv_notice);
        }
    }
}
