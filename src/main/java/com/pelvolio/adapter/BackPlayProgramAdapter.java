/*
 * Binds one day's schedule to RecyclerView rows from a flat list of entries in pairs of time and
 * name: row n reads entries 2n and 2n+1, and the row count is half the list size. Each row joins
 * the adapter's date string with its time, parses the result with CoreData.sdfZero, and shows
 * programs that start after the current time (adjusted by CoreData.timeDiff) in grey. The selected
 * row shows a playing icon and has the selected view state; it changes through full rebinds or the
 * two payload codes. Focus enlarges and bolds the text. Like the channel list, the adapter
 * measures row height and visible row count once after the first layout and records the focused
 * row's slot for callers. setDate has to be called before rows are bound.
 */
package com.pelvolio.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class BackPlayProgramAdapter extends RecyclerView.Adapter<BackPlayProgramAdapter.ViewHolder> {

    /**
     * Payload codes for partial rebinds; both only toggle the selected marking of a row.
     */
    public static final int PAYLOAD_UPDATE_GET_SELECT=1;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT=2;

    private OnItemClickListener itemClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;

    /**
     * Index of the selected program row; -1 means none.
     */
    private int currentPosition=-1;
    private int focusPosition=-1;

    private ViewTreeObserver viewTreeObserver;
    /**
     * Row height in pixels, measured after the first layout; 0 until then, which also disables the
     * slot calculation in onFocusChange.
     */
    private int itemHeight;
    /**
     * Whole rows that fit in the parent, by integer division of the parent height by the row
     * height.
     */
    private int visibleItemCount;
    private int focusItemIndex;

    /**
     * Day prefix placed directly in front of each time before parsing; the joined text must match
     * CoreData.sdfZero.
     */
    private String date;

    // Flat list of alternating entries: time, program name
    private final List<String> programs;

    public BackPlayProgramAdapter(List<String> data) {
        this.programs=data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_backplay_program, parent, false);
        ViewHolder viewHolder=new ViewHolder(view);
        // Only the first holder registers the measuring listener; later ones see the field already
        // set.
        if(viewTreeObserver==null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the measurement runs on the first layout pass only.
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int parentHeight = parent.getHeight();
                    itemHeight = viewHolder.itemView.getHeight();
                    visibleItemCount = parentHeight / viewHolder.itemView.getHeight();
                    Log.i("parent height:" + parentHeight + " height:" + viewHolder.itemView.getHeight() + " visible item:" + visibleItemCount);
                }
            });
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.m_ivPlaying.setVisibility(View.INVISIBLE);
        // Row 3 reads entries 6 and 7.
        String time=programs.get(2*position);
        String programName=programs.get(2*position+1);
        // Time and name separated by two spaces.
        holder.m_tvProgram.setText(String.format("%s  %s",time,programName));

        // If setDate has not been called, the text starts with null and parsing fails; the row
        // then keeps the colour from its previous binding.
        String dateTime=this.date+time;
        try {
            Date playDate=CoreData.sdfZero.parse(dateTime);
            Objects.requireNonNull(playDate);
            // Programs that start after now plus timeDiff milliseconds are light grey; ones that
            // have already started are white. With timeDiff 0, a program at 21:00 is grey at
            // 20:30.
            if(playDate.getTime()>System.currentTimeMillis()+ CoreData.timeDiff){
                holder.m_tvProgram.setTextColor(Color.LTGRAY);
            }else{
                holder.m_tvProgram.setTextColor(Color.WHITE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reapplied on every full bind, which also decides whether the playing icon hidden above
        // is shown again.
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
        // Two entries per row; integer division drops an unpaired last entry.
        return programs.size()/2;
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

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getVisibleItemCount() {
        return visibleItemCount;
    }

    public void setVisibleItemCount(int visibleItemCount) {
        this.visibleItemCount = visibleItemCount;
    }

    /**
     * Written by a row when it gains focus and not cleared when focus is lost.
     */
    public int getFocusItemIndex(){
        return focusItemIndex;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnFocusChangeListener{
        ViewGroup root;
        TextView m_tvProgram;
        ImageView m_ivPlaying;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root=itemView.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnFocusChangeListener(this);
            m_ivPlaying=itemView.findViewById(R.id.iv_playing);
            m_tvProgram=itemView.findViewById(R.id.tv_program);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener!=null){
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Slot is the row's top divided by the row height. There is no negative check here, so
            // a row partly above the top, e.g. y -35 with 70 px rows, gives 0 through integer
            // truncation.
            if(hasFocus && itemHeight!=0){
                focusItemIndex= (int) itemView.getY()/itemHeight;
            }
            animate(hasFocus);
            if(itemFocusChangedListener!=null){
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(),hasFocus);
            }
        }

        public void animate(boolean focus){
            if(focus){
                m_tvProgram.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // Program text grows to 110% with a slight overshoot.
                m_tvProgram.animate().scaleX(1.1f).scaleY(1.1f).setInterpolator(new OvershootInterpolator()).start();
            }else{
                // On focus loss the text returns to normal weight whatever the selection, since
                // selection here is shown by the icon and view state, not by weight.
                m_tvProgram.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                m_tvProgram.animate().scaleX(1.0f).scaleY(1.0f).start();
            }
        }

        public void select(boolean selected){
            // Unlike the channel adapter, the root's selected state here follows selection rather
            // than focus, and the playing icon is shown only on the selected row.
            root.setSelected(selected);
            if(selected){
                m_ivPlaying.setVisibility(View.VISIBLE);
            }else{
                m_ivPlaying.setVisibility(View.INVISIBLE);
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
