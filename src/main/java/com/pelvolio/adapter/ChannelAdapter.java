/*
 * Shows a vertical channel list in a RecyclerView, one row per Channel with its number and name,
 * an optional logo read from app storage, and a favourite marker. The caller sets two positions:
 * the selected row, drawn with bold highlighted text, and the row that takes focus when it is
 * bound. Payload updates change the favourite marker, focus or selection on one row without a full
 * rebind. The first row created measures itself after layout to record the row height and how many
 * rows fit, and each row that gains focus uses that height to record its on-screen row index.
 * Clicks, long clicks and focus changes go to optional listeners as layout positions.
 */
package com.pelvolio.adapter;

import android.graphics.Color;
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

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * Integer payload codes read by the payload-aware onBindViewHolder; each one refreshes a
     * single part of a row and leaves the rest as bound.
     */
    public static final int PAYLOAD_UPDATE_FAVOR = 0;
    public static final int PAYLOAD_UPDATE_GET_FOCUS = 1;
    public static final int PAYLOAD_UPDATE_GET_SELECT = 2;
    public static final int PAYLOAD_UPDATE_LOSE_SELECT = 3;

    /**
     * Kept by reference as passed in, so changes made to this list through other references show
     * up here, and the adapter must be notified of them.
     */
    private final List<Channel> channels;

    private OnItemClickListener itemClickListener;

    private OnItemLongClickListener itemLongClickListener;

    private OnItemFocusChangedListener itemFocusChangedListener;


    /**
     * Selected row position, -1 for none; every full bind reads it to pick the highlighted or
     * plain text style.
     */
    private int currentPosition = -1;

    /**
     * Row that requests focus when it is fully bound, -1 for none.
     */
    private int focusPosition = -1;

    /**
     * Set by the first onCreateViewHolder call and never cleared, so the layout measurement is
     * registered only once per adapter.
     */
    private ViewTreeObserver viewTreeObserver;

    /**
     * Row height in pixels from the one-time measurement; it stays 0 until then, which turns off
     * the focus row index calculation.
     */
    private int itemHeight;

    /**
     * Parent height divided by row height, truncated; for example 700 / 60 gives 11.
     */
    private int visibleItemCount;

    /**
     * Row index within the visible area of the item that last gained focus, or -1 when that item's
     * top was above the list.
     */
    private int focusItemIndex;

    public ChannelAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_channel, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        if (viewTreeObserver == null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            // measure the item once to know how many rows fit in the list
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the measurement runs on the first global layout pass only
                    // and not on every later relayout.
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = parent.getHeight();
                    itemHeight = viewHolder.itemView.getHeight();
                    visibleItemCount = height / viewHolder.itemView.getHeight();
                    Log.i("parent height:" + height + " height:" + viewHolder.itemView.getHeight() + " visible item:" + visibleItemCount);
                }
            });
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int size = channels.size();
        // A position at or past the list size is drawn as a blank filler row: not clickable, not
        // focusable, contents hidden and background removed.
        if (position >= size) {
            holder.root.setClickable(false);
            holder.root.setFocusable(false);
            holder.m_ivIcon.setVisibility(View.INVISIBLE);
            holder.m_ivFav.setVisibility(View.INVISIBLE);
            holder.m_tvName.setVisibility(View.INVISIBLE);
            holder.bg.setBackground(null);
            return;
        }

        // Every change made by the filler branch is undone here, because a recycled holder may
        // last have been a filler row.
        holder.root.setClickable(true);
        holder.root.setFocusable(true);

        holder.m_ivIcon.setVisibility(View.VISIBLE);
        holder.m_ivFav.setVisibility(View.VISIBLE);
        holder.m_tvName.setVisibility(View.VISIBLE);
        holder.bg.setBackgroundResource(R.drawable.bg_channel_item);

        Channel channel = channels.get(position);

        // The label is the channel id and name joined by a dot, for example id 12 and name News
        // give "12.News"; Locale.ENGLISH fixes the digit style.
        holder.m_tvName.setText(String.format(Locale.ENGLISH, "%d.%s", channel.getId(), channel.getName()));
        // update favor
        holder.m_ivFav.setVisibility(channel.getFlag() == 0 ? View.INVISIBLE : View.VISIBLE);
        // A logo given as the text "null" counts as no logo. The icon file is looked up under
        // filesDir/icon/<logo>. Without one the row shows no logo.
        holder.m_ivIcon.setImageDrawable(null);
        if (!TextUtils.isEmpty(channel.getLogo()) && !"null".equalsIgnoreCase(channel.getLogo())) {
            // For example, a logo value of 12.png resolves to <filesDir>/icon/12.png.
            String iconPath = holder.m_ivIcon.getContext().getFilesDir().getAbsolutePath() + File.separator + "icon" + File.separator + channel.getLogo();
            File file = new File(iconPath);
            // If the file is missing, the drawable cleared above stays empty, so a recycled row
            // never shows the previous channel's logo.
            if (file.exists()) {
                holder.m_ivIcon.setImageURI(Uri.fromFile(file));
            }
        }
        // Selection is worked out again from currentPosition on each full bind, so a recycled
        // holder never keeps another row's highlight.
        holder.select(currentPosition== position);
        // Only the row at focusPosition asks for focus; when focus moves, onFocusChange applies
        // the focused style and calls the listener.
        if (focusPosition == position) {
            holder.root.requestFocus();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only the first payload is read; non-Integer payloads and unknown codes leave the row
            // unchanged.
            if (payloads.get(0) instanceof Integer) {
                int payload = (int) payloads.get(0);
                switch (payload) {
                    case PAYLOAD_UPDATE_FAVOR:
                        // update favor
                        holder.m_ivFav.setVisibility(channels.get(position).getFlag() == 0 ? View.INVISIBLE : View.VISIBLE);
                        break;
                    // If the request moves focus, onFocusChange runs, which styles the row and
                    // notifies the focus listener.
                    case PAYLOAD_UPDATE_GET_FOCUS:
                        // update focus
                        holder.root.requestFocus();
                        break;
                    // The selection payloads restyle only the text through select(); the focus
                    // scale is left as it is.
                    case PAYLOAD_UPDATE_GET_SELECT:
                        holder.select(true);
                        // update select
                        break;
                    case PAYLOAD_UPDATE_LOSE_SELECT:
                        holder.select(false);
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Holds the row's views and its selection flag, and listens on its own root, so every callback
     * reports this holder's current layout position.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {

        ViewGroup root;

        ViewGroup bg;

        ImageView m_ivIcon;

        TextView m_tvName;

        ImageView m_ivFav;

        /**
         * Mirrors the last select() call so that a row losing focus can fall back to the selected
         * or plain style.
         */
        boolean isSelected;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
            root.setOnFocusChangeListener(this);

            bg = itemView.findViewById(R.id.bg);
            m_ivIcon = itemView.findViewById(R.id.iv_icon);
            m_tvName = itemView.findViewById(R.id.tv_name);
            m_ivFav = itemView.findViewById(R.id.iv_fav);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // Layout position is reported, which can differ from the adapter position while
                // updates are still pending.
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Skipped until the one-time layout measurement has set itemHeight.
                if (itemHeight != 0) {
                    // row index of the focused item within the visible area
                    float y = itemView.getY();
                    // A row partly scrolled above the top has a negative Y and is recorded as -1;
                    // otherwise Y 130 with row height 60 gives index 2.
                    if (y < 0) {
                        focusItemIndex = -1;
                    } else
                        focusItemIndex = ((int) itemView.getY() / itemHeight);
                }
            }
            // Styling runs on both focus gain and loss, before the listener is told.
            animate(hasFocus);
            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(getLayoutPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        /**
         * A focused row gets bold highlighted text grown to 1.14 times its size with an overshoot;
         * on losing focus the text goes back to normal size and to the selected or plain style
         * recorded in isSelected.
         */
        public void animate(boolean hasFocus) {
            root.setSelected(hasFocus);
            if (hasFocus) {
                m_tvName.setTextColor(Color.rgb(0, 255, 187));
                m_tvName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                m_tvName.animate().scaleX(1.14f).scaleY(1.14f).setInterpolator(new OvershootInterpolator()).start();
            } else {
                m_tvName.setTextColor(isSelected ? Color.rgb(0, 255, 187) : Color.WHITE);
                m_tvName.setTypeface(Typeface.defaultFromStyle(isSelected ? Typeface.BOLD : Typeface.NORMAL));
                m_tvName.animate().scaleX(1.0f).scaleY(1.0f).start();
            }
        }

        /**
         * Changes only text colour and weight; unlike animate it leaves the scale and the root's
         * selected state alone.
         */
        public void select(boolean isSelected) {
            this.isSelected = isSelected;
            m_tvName.setTextColor(isSelected ? Color.rgb(0, 255, 187) : Color.WHITE);
            m_tvName.setTypeface(Typeface.defaultFromStyle(isSelected ? Typeface.BOLD : Typeface.NORMAL));

        }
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


    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Only stores the value; rows show it after their next full bind or a selection payload.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getFocusPosition() {
        return focusPosition;
    }

    /**
     * Takes effect when that row is next fully bound.
     */
    public void setFocusPosition(int focusPosition) {
        this.focusPosition = focusPosition;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Overwritten by the one-time layout measurement if that has not run yet.
     */
    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getVisibleItemCount() {
        return visibleItemCount;
    }

    /**
     * Overwritten by the one-time layout measurement if that has not run yet.
     */
    public void setVisibleItemCount(int visibleItemCount) {
        this.visibleItemCount = visibleItemCount;
    }

    /**
     * Updated only when a row gains focus while itemHeight is non-zero.
     */
    public int getFocusItemIndex() {
        return focusItemIndex;
    }
}
