/*
 * Forwards context and orientation to the androidx divider decoration and adds no behaviour.
 */
package com.pelvolio.ui;

import android.content.Context;

public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
