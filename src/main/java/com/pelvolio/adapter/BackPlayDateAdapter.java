/*
 * Shows date strings as tabs, each a seventh of the parent's width and displaying the date without
 * its first five characters, and passes clicks and focus changes to optional listeners. The
 * selected date shows an indicator bar that grows in with an overshoot and is hidden otherwise,
 * while focus only switches the text between bold and normal. Selection changes either through a
 * full rebind, which compares against currentPosition, or through a payload that sets or clears
 * the indicator; setting it also moves focus to that row.
 */
package com.pelvolio.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;

import java.util.List;

public class BackPlayDateAdapter extends RecyclerView.Adapter<BackPlayDateAdapter.ViewHolder> {
    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;

    /**
     * Index of the selected date; -1 means none.
     */
    private int currentPosition=-1;
    private int focusPosition=-1;

    /**
     * Payload codes for partial rebinds. Here 1 means select, while in the channel adapter the
     * same value means focus.
     */
    public static final int PAYLOAD_UPDATE_GET_SELECT=1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT=2;

    /**
     * Dates are expected to have a five-character prefix, which onBindViewHolder strips off.
     */
    private final List<String> dates;

    public BackPlayDateAdapter(List<String> dates) {
        this.dates = dates;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_backplay_date, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Integer division splits the parent's current width into seven: a 1280 px parent gives
        // 182 px per item.
        int width= parent.getWidth();

        View itemView=holder.itemView;
        itemView.getLayoutParams().width=width/7;

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String date=dates.get(position);
        // Drops the first five characters, so a yyyy-MM-dd value shows only MM-dd. A string
        // shorter than five characters makes substring throw.
        holder.m_tvDate.setText(date.substring(5));
        // Indicator state follows currentPosition on every full bind because holders are reused.
        holder.select(currentPosition==position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if(payloads.isEmpty()) {
            onBindViewHolder(holder,position);
        }else{
            if(payloads.get(0) instanceof Integer){
                switch ((Integer) payloads.get(0)){
                    case PAYLOAD_UPDATE_GET_SELECT:{
                        holder.root.requestFocus();
                        holder.select(true);
                        break;
                    }
                    case PAYLOAD_UPDATE_LOSE_SELECT:{
                        holder.select(false);
                        break;
                    }
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        return dates.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener itemFocusChangedListener) {
        this.itemFocusChangedListener = itemFocusChangedListener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getFocusPosition() {
        return focusPosition;
    }

    public void setFocusPosition(int focusPosition) {
        this.focusPosition = focusPosition;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnFocusChangeListener{
        ViewGroup root;
        TextView m_tvDate;
        /**
         * Bar that marks the selected date.
         */
        ViewGroup indicator;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root=itemView.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnFocusChangeListener(this);

            m_tvDate=itemView.findViewById(R.id.tv_date);
            indicator=itemView.findViewById(R.id.indicator);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener!=null){
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            animate(hasFocus);
            if(itemFocusChangedListener!=null){
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(),hasFocus);
            }
        }

        /**
         * Focus changes only the text weight; selection is shown separately through the indicator.
         */
        public void animate(boolean focus){
            if(focus){
                m_tvDate.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }else{
                m_tvDate.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }

        public void select(boolean selected){
            if(selected){
                indicator.setVisibility(View.VISIBLE);
                // Stretches the bar to 1.5 times its width over 200 ms with an overshoot.
                indicator.animate().scaleX(1.5f).setInterpolator(new OvershootInterpolator()).setDuration(200).start();
            }else{
                indicator.setVisibility(View.INVISIBLE);
                // Hidden and collapsed to zero width almost at once, so the next selection grows
                // it from nothing.
                indicator.animate().scaleX(0).setDuration(2).start();
            }
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public interface OnItemFocusChangedListener{
        void onItemFocusChanged(int position,boolean focus);
    }
}
