/*
 * Binds a list of Channel objects into RecyclerView rows, each showing an id-prefixed name and,
 * when a matching file exists, a logo from the app's private icon folder. Clicks, long clicks and
 * focus changes are passed to optional listeners. Two row indices drive styling: the selected
 * index gives the name a distinct colour and weight, and the focus index makes a row request focus
 * when it is bound. The payload constants let a partial rebind change only focus or selection
 * without redrawing the whole row. The first created row measures row height and how many rows fit
 * in the parent, and each row that gains focus records its slot within the visible area for
 * callers to read back.
 */
package com.pelvolio.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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
import com.pelvolio.model.Channel;
import com.pelvolio.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class BackPlayChannelAdapter extends RecyclerView.Adapter<BackPlayChannelAdapter.ViewHolder> {
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnItemFocusChangedListener itemFocusChangedListener;

    /**
     * Index of the selected channel row; -1 means none. Each full bind compares its position
     * against it.
     */
    private int currentPosition=-1;
    /**
     * Index of the row that should request focus when it is bound; -1 means none.
     */
    private int focusPosition=-1;
    /**
     * Payload codes read by the three-argument onBindViewHolder; each changes only the focus or
     * the selection styling of a row, not its text or logo.
     */
    public static final int PAYLOAD_UPDATE_GET_FOCUS=1;
    public static final int PAYLOAD_UPDATE_GET_SELECT=2;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT=3;

    /**
     * Set from the first created holder, so the layout listener below is registered once per
     * adapter.
     */
    private ViewTreeObserver viewTreeObserver;
    /**
     * Row height in pixels, measured after the first layout. It stays 0 until then, and
     * onFocusChange skips the slot calculation while it is 0.
     */
    private int itemHeight;
    /**
     * Whole rows that fit in the parent, by integer division: a 600 px parent with 70 px rows
     * gives 8.
     */
    private int visibleItemCount;
    /**
     * Slot of the last row to gain focus, counted from the top of the visible area, or -1 when
     * that row starts above it.
     */
    private int focusItemIndex;

    private final List<Channel> channels;

    public BackPlayChannelAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_backplay_channel, parent, false);
        ViewHolder viewHolder=new ViewHolder(view);
        // Only the first holder measures. Later holders find the observer field already set and
        // skip this block.
        if(viewTreeObserver==null) {
            viewTreeObserver= viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the measurement runs on the first layout pass only, not
                    // on every later relayout.
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int parentHeight=parent.getHeight();
                    itemHeight=viewHolder.itemView.getHeight();
                    visibleItemCount=parentHeight/viewHolder.itemView.getHeight();
                    Log.i("parent height:"+parentHeight+" height:"+viewHolder.itemView.getHeight()+" visible item:"+visibleItemCount);

                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A position at or past the end of the list gets a blank row: hidden icon and name, no
        // background, and no click or focus, so it cannot be reached by navigation.
        if(position>=channels.size()){
            holder.root.setClickable(false);
            holder.root.setFocusable(false);

            holder.m_ivIcon.setVisibility(View.INVISIBLE);
            holder.m_tvName.setVisibility(View.INVISIBLE);

            holder.bg.setBackground(null);
            return;
        }
        // Turned back on here because a recycled holder may come from the blank branch above with
        // these disabled.
        holder.root.setClickable(true);
        holder.root.setFocusable(true);

        holder.m_ivIcon.setVisibility(View.VISIBLE);
        holder.m_tvName.setVisibility(View.VISIBLE);
        holder.bg.setBackgroundResource(R.drawable.bg_backplay_channel_item);

        final Channel channel=channels.get(position);
        // Id and name joined by a dot, e.g. id 5 and name News give 5.News. The English locale
        // keeps the digits Western.
        holder.m_tvName.setText(String.format(Locale.ENGLISH,"%d.%s",channel.getId(),channel.getName()));

        // Cleared first so a recycled row does not keep the previous channel's logo when this
        // channel has none or its file is missing.
        holder.m_ivIcon.setImageDrawable(null);
        // The logo value is a file name. An empty value and the literal text null, in any case,
        // both count as no logo.
        if(!TextUtils.isEmpty(channel.getLogo()) && !"null".equalsIgnoreCase(channel.getLogo())) {
            // Looked up only in the icon subfolder of the app's internal files directory; the
            // image is shown only if that file already exists.
            String logoPath = holder.m_ivIcon.getContext().getFilesDir().getAbsolutePath() + File.separator + "icon" + File.separator + channel.getLogo();
            File logoFile = new File(logoPath);
            if (logoFile.exists()) {
                holder.m_ivIcon.setImageURI(Uri.fromFile(logoFile));
            }
        }
        // Selection and focus are reapplied on every full bind because the holder may have been
        // recycled from another position.
        holder.select(currentPosition==position);
        if(focusPosition==position){
            holder.root.requestFocus();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if(payloads.isEmpty()) {
            onBindViewHolder(holder,position);
        }else{
            if(payloads.get(0) instanceof Integer){
                switch ((Integer) payloads.get(0)){
                    case PAYLOAD_UPDATE_GET_FOCUS:{
                        holder.root.requestFocus();
                        Log.i("update get focus:"+position);
                        break;
                    }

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
        return channels.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener itemFocusChangedListener) {
        this.itemFocusChangedListener = itemFocusChangedListener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Stores the index only; rows restyle on their next full bind or select payload.
     */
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

    /**
     * Listeners are attached to the inner root view, so clicks, long clicks and focus all come
     * from that view rather than itemView.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnFocusChangeListener,View.OnLongClickListener{
        ViewGroup root;
        ImageView m_ivIcon;
        TextView m_tvName;
        ViewGroup bg;

        /**
         * Remembered so that losing focus restores bold text for the selected row instead of
         * normal weight.
         */
        boolean isSelected;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root=itemView.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
            root.setOnFocusChangeListener(this);

            bg=itemView.findViewById(R.id.bg);
            m_ivIcon=itemView.findViewById(R.id.iv_icon);
            m_tvName=itemView.findViewById(R.id.tv_name);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener!=null){
                // Reports the position as currently laid out, which can differ from the adapter
                // position while updates are still pending.
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Slot is the row's top divided by the row height: a row at y 210 with 70 px rows is
            // slot 3. The negative check is needed because integer division would turn y -35 into
            // slot 0 instead of -1.
            if(hasFocus && itemHeight!=0) {
                if (itemView.getY()<0) {
                    focusItemIndex = -1;
                }else{
                    focusItemIndex = (int) itemView.getY() / itemHeight;
                }
            }

            animate(hasFocus);
            if(itemFocusChangedListener!=null){
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(),hasFocus);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(itemLongClickListener!=null){
                itemLongClickListener.onItemLongClick(getLayoutPosition());
            }
            // Returning false leaves the long press unconsumed by this handler.
            return false;
        }

        public void animate(boolean focus){
            // Setting the selected state on root also sets it on its children, so selector
            // drawables in the row can show focus.
            root.setSelected(focus);
            if(focus){
                m_tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // Name grows to 114% with a slight overshoot; the other branch animates it back to
                // full size.
                m_tvName.animate().scaleX(1.14f).scaleY(1.14f).setInterpolator(new OvershootInterpolator()).start();
            }else{
                // On focus loss the weight depends on selection, so the selected channel stays
                // bold.
                m_tvName.setTypeface(Typeface.defaultFromStyle(isSelected?Typeface.BOLD: Typeface.NORMAL));
                m_tvName.animate().scaleX(1.0f).scaleY(1.0f).start();
            }
        }

        public void select(boolean selected){
            isSelected=selected;
            // Selected rows get a distinct text colour and bold weight; other rows get the default
            // colour and normal weight.
            m_tvName.setTextColor(selected?0xffffff00:0xffffffff);
            m_tvName.setTypeface(Typeface.defaultFromStyle(selected?Typeface.BOLD:Typeface.NORMAL));
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(int position);
    }

    public interface OnItemFocusChangedListener{
        void onItemFocusChanged(int position,boolean focus);
    }
}
