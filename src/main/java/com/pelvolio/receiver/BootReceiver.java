package com.pelvolio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvolio.activity.LoginActivity;
import com.pelvolio.util.SettingUtil;

/**
 * 开机自启动: on BOOT_COMPLETED, opens the launcher screen when "isautostart" is on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (SettingUtil.getConfig(context, "isautostart", false)) {
            // A receiver has no task of its own, so the activity needs a new one.
            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
