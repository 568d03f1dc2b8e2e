/*
 * Shows installed apps from AllAppActivity.AppInfo entries as a grid of square cells, each with
 * the app's icon and name. Each cell's size is the parent's width divided by the column count at
 * the moment its holder is created, so the column count has to be set before cells are created.
 * The selected position shows through the root view's selected state: a full bind sets it from
 * currentPosition, and the two selection payloads change it on one cell. Focus scales a cell up
 * and, like clicks, is passed to optional listeners as a layout position.
 */
package com.pelvolio.adapter;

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
import com.pelvolio.activity.AllAppActivity;
import com.pelvolio.util.Log;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {

    /**
     * Integer payload codes read by the payload-aware onBindViewHolder to set or clear one cell's
     * selected state.
     */
    public static final int PAYLOAD_GET_SELECT = 0;
    public static final int PAYLOAD_LOSE_SELECT = 1;

    private final List<AllAppActivity.AppInfo> appInfoList;

    private OnItemClickListener itemClickListener;

    private OnItemFocusChangedListener itemFocusChangedListener;

    /**
     * Selected cell position, -1 for none.
     */
    private int currentPosition = -1;

    /**
     * Cells per row, 6 by default; read only in onCreateViewHolder.
     */
    private int column = 6;

    /**
     * Set once, so the first-layout listener is registered only for the first holder created.
     */
    private ViewTreeObserver viewTreeObserver;

    public PackageAdapter(List<AllAppActivity.AppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_package, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        if (viewTreeObserver == null) {
            viewTreeObserver = viewHolder.itemView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself and only logs the measured widths; it changes no
                    // size.
                    viewHolder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = parent.getWidth();
                    int item = viewHolder.itemView.getWidth();
                    Log.i("parent width:" + width + " item width:" + item);
                }
            });
        }
        // square cells sized so that `column` items fill the parent width
        int width = parent.getWidth();
        ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        // For example, a 1920-pixel parent with 6 columns gives 320-pixel cells, with any
        // remainder from the integer division left unused.
        layoutParams.width = layoutParams.height = width / column;
        viewHolder.itemView.setLayoutParams(layoutParams);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AllAppActivity.AppInfo appInfo = appInfoList.get(position);
        holder.m_tvName.setText(appInfo.appName);
        holder.m_ivIcon.setImageDrawable(appInfo.appIcon);
        // Selection is worked out again on each full bind, so a recycled cell does not keep
        // another cell's selected state.
        holder.select(currentPosition == position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // No payload means a full rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only the first payload is read; other types and unknown codes leave the cell as it
            // is.
            if (payloads.get(0) instanceof Integer) {
                int payload = (int) payloads.get(0);
                switch (payload) {
                    case PAYLOAD_GET_SELECT:
                        Log.i("payload get select:" + position);
                        holder.select(true);
                        break;
                    case PAYLOAD_LOSE_SELECT:
                        Log.i("payload lose select:" + position);
                        holder.select(false);
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return appInfoList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        ViewGroup root;

        ImageView m_ivIcon;

        TextView m_tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            m_ivIcon = itemView.findViewById(R.id.iv_icon);
            m_tvName = itemView.findViewById(R.id.tv_name);
            root.setOnClickListener(this);
            // The root is made focusable here so it can take focus and trigger onFocusChange.
            root.setFocusable(true);
            root.setOnFocusChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Focus grows the cell by 10 percent over 200 ms with an overshoot; losing focus
                // shrinks it back to full size at the default duration.
                root.animate().scaleX(1.1f).scaleY(1.1f)
                        .setInterpolator(new OvershootInterpolator()).setDuration(200).start();
            } else {
                root.animate().scaleX(1.0f).scaleY(1.0f).start();
            }
            if (itemFocusChangedListener != null) {
                itemFocusChangedListener.onItemFocusChanged(getLayoutPosition(), hasFocus);
            }
        }

        /**
         * Only toggles the root's selected state; the focus scaling is handled separately.
         */
        public void select(boolean selected) {
            root.setSelected(selected);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the default, so every cell uses the same view type.
        return super.getItemViewType(position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemFocusChangedListener {
        void onItemFocusChanged(int position, boolean hasFocus);
    }

    public void setOnItemFocusChangedListener(OnItemFocusChangedListener itemFocusChangedListener) {
        this.itemFocusChangedListener = itemFocusChangedListener;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Only stores the value; cells show it after their next full bind or a selection payload.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Affects only cells created afterwards; existing holders keep their size.
     */
    public void setColumn(int column) {
        this.column = column;
    }
}
