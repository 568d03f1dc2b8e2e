package com.pelvolio.model;

import android.content.Intent;

/**
 * One entry of the home screen: its icon and the screen it opens.
 */
public class MainEntry {
    private int icon;
    private Intent intent;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
