/*
 * Shows a grid of the device's launchable apps, leaving out this app's own package, and starts the
 * one the user clicks. onCreate builds the grid first, with a column count from orientation and
 * density, and then fills appInfoList. The adapter reads items from that same list. A click moves
 * a single selection, tracked in currentPosition, and launches that entry's prepared intent.
 */
package com.pelvolio.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.BuildConfig;
import com.pelvolio.R;
import com.pelvolio.adapter.PackageAdapter;
import com.pelvolio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部應用
 */

public class AllAppActivity extends BasicTransNavActivity {
    /**
     * Screens at or below 240 dpi get more columns than denser ones in the same orientation.
     */
    private static final int COLUMN_IN_LANDSCAPE_240DPI = 8;    // 橫向240dpi列數
    private static final int COLUMN_IN_LANDSCAPE_320DPI = 6;    // 橫向320dpi列數
    private static final int COLUMN_IN_PORTRAIT_240DPI = 6;     // 直向240dpi列數
    private static final int COLUMN_IN_PORTRAIT_320DPI = 4;     // 直向320dpi列數

    private PackageAdapter packageAdapter = null;
    private final List<AppInfo> appInfoList = new ArrayList<>();

    /**
     * -1 means nothing is selected yet, so the first click sends no lose-select update.
     */
    private int currentPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_app);

        initView();

        initData();
    }

    private void initView() {
        // The same count goes to the layout manager and the adapter so both use the same grid
        // width.
        final int column = calcColumn();
        RecyclerView rvPackage = findViewById(R.id.rv_package);
        GridLayoutManager glm = new GridLayoutManager(this, column);
        glm.setOrientation(GridLayoutManager.VERTICAL);
        rvPackage.setLayoutManager(glm);

        packageAdapter = new PackageAdapter(appInfoList);
        packageAdapter.setColumn(column);
        // The previously selected item loses the selection and the new one gets it; the app launches
        // even when the same item is clicked again.
        packageAdapter.setOnItemClickListener(position -> {
            if (currentPosition != position) {
                if (currentPosition != -1) {
                    // Payload updates let the adapter rebind only the selection state instead of
                    // the whole item.
                    packageAdapter.notifyItemChanged(currentPosition, PackageAdapter.PAYLOAD_LOSE_SELECT);
                }
                packageAdapter.notifyItemChanged(position, PackageAdapter.PAYLOAD_GET_SELECT);
                currentPosition = position;
                packageAdapter.setCurrentPosition(position);
            }
            // The intent built in initData already names the exact component and carries
            // FLAG_ACTIVITY_NEW_TASK.
            Intent intent = appInfoList.get(position).intent;
            startActivity(intent);
        });
        rvPackage.setAdapter(packageAdapter);
    }

    private void initData() {
        final PackageManager packageManager = getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Matching ACTION_MAIN with CATEGORY_LAUNCHER yields one entry per launcher activity, so a
        // package with two launcher activities appears twice.
        List<ResolveInfo> resolveInfoList = packageManager
                .queryIntentActivities(intent, 0);   // 获取所有可用的应用

        Log.i("resolveInfo size " + resolveInfoList.size());
        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Entries from this app's own package (compared case-insensitively) are skipped so it
            // does not list itself.
            if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(BuildConfig.APPLICATION_ID)) {
                continue;
            }
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = resolveInfo.activityInfo.packageName;
            appInfo.appName = resolveInfo.loadLabel(packageManager).toString();
            appInfo.activityName = resolveInfo.activityInfo.name;
            appInfo.appIcon = resolveInfo.loadIcon(packageManager);
            // An explicit component makes the launch go straight to that activity, not through
            // intent resolution.
            appInfo.intent = new Intent().setComponent(new ComponentName(appInfo.packageName, appInfo.activityName));
            appInfo.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appInfoList.add(appInfo);
        }
    }

    /**
     * Example: landscape at 320 dpi gives 6 columns; portrait at 160 dpi falls under the 240 limit
     * and gives 6; an undefined orientation gives 5.
     */
    private int calcColumn() {
        final Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {  // 橫向
            return configuration.densityDpi <= 240 ? COLUMN_IN_LANDSCAPE_240DPI : COLUMN_IN_LANDSCAPE_320DPI;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return configuration.densityDpi <= 240 ? COLUMN_IN_PORTRAIT_240DPI : COLUMN_IN_PORTRAIT_320DPI;
        } else {
            return 5;
        }
    }

    /**
     * Plain holder filled field by field in initData; its defaults are empty strings and nulls
     * until then.
     */
    public static class AppInfo {
        public String packageName = "";
        public String appName = "";
        public String activityName = "";
        public Drawable appIcon = null;
        public Intent intent = null;
    }
}
