/*
 * Shows the signed-in home screen: a horizontal row of six entries, a background refresh of an
 * icon bundle and a logo, an app update check and an account authentication. Slow work runs on a
 * cached thread pool. Results come back to a Handler on the main looper, keyed by the MSG_* codes,
 * so views are only touched on the UI thread. The flags isEmergency, isUpdating,
 * hasInstallPermission and updateInfo are shared between the click listener, the handler and the
 * worker tasks, and the listener checks them before opening any entry. initView must run before
 * initData, and initData creates the handler and executor that every later download, click and
 * progress callback relies on.
 */
package com.pelvolio.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.BuildConfig;
import com.pelvolio.R;
import com.pelvolio.adapter.MainEntryAdapter;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.model.AppInfo;
import com.pelvolio.model.MainEntry;
import com.pelvolio.util.FileHelper;
import com.pelvolio.util.HttpHelper;
import com.pelvolio.util.Log;
import com.pelvolio.util.SettingUtil;
import com.pelvolio.util.Toast;

import dnet.ITellPercent;
import dnet.VideoClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeActivity extends BasicTransNavActivity implements ITellPercent {
    public static final String BUNDLE_IS_EMERGENCY = "IS_EMERGENCY";
    public static final String BUNDLE_UPDATE_TYPE = "UPDATE_TYPE";
    public static final String BUNDLE_UPDATE_URL = "UPDATE_URL";

    /**
     * Request code matched in onRequestPermissionsResult, and the MSG_* values below are the
     * message codes switched on by the handler built in initData.
     */
    private static final int INSTALL_PACKAGES_REQUEST_CODE = 1;
    private static final int MSG_DOWNLOAD_ICON = 0;
    private static final int MSG_DOWNLOAD_APP = 1;
    private static final int MSG_INSTALL_APP = 2;
    private static final int MSG_DOWNLOAD_PERCENT = 3;

    /**
     * Progress view shown while auth() runs and hidden once it finishes, or at once in emergency
     * mode.
     */
    private ViewGroup m_pbAuth;
    private ProgressBar m_pbDownload;
    private Handler handler;
    private ExecutorService executorService;
    /**
     * Written by a download task on a worker thread just before MSG_INSTALL_APP is posted, then
     * read by the handler to start the installer.
     */
    private Uri uriApk;
    private boolean hasInstallPermission;
    /**
     * An update found while install permission was missing, kept here until a later entry click
     * can offer it; the handler clears it once shown.
     */
    private AppInfo updateInfo;

    private boolean isEmergency = false;
    private boolean isUpdating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account the activity closes before any layout or network work starts.
        if (TextUtils.isEmpty(CoreData.g_account)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_home);

        initView();
        // Before initData, which offers an update at once only with the permission.
        checkInstallPermission();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Dropping queued messages keeps late progress, install or update messages from
            // touching this destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        if (executorService != null) {
            // shutdown() refuses new tasks but lets downloads or auth already running finish.
            executorService.shutdown();
        }
    }

    @Override
    public void onBackPressed() {
        // Once the user confirms, the whole process is killed rather than only this activity
        // finishing.
        Toast.showInquiry(this, "", getString(R.string.hint_exit), (dialog, which) -> {
            android.os.Process.killProcess(android.os.Process.myPid());
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == INSTALL_PACKAGES_REQUEST_CODE) {
            // An empty result array counts as a denial, so the settings screen is opened.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasInstallPermission = true;
            } else {
                openPermissionSettings();
            }
        }
    }

    @Override
    public void tellPercent(int percent) {
        // Called from the worker thread of an app download, because downloadApp passes this
        // activity to icBigFile. The percent is sent to the handler so the progress bar changes on
        // the main thread.
        Message msg = handler.obtainMessage();
        msg.what = MSG_DOWNLOAD_PERCENT;
        msg.arg1 = percent;
        handler.sendMessage(msg);
    }

    private void initView() {
        TextView tvNotify = findViewById(R.id.tv_notify);
        tvNotify.setText(CoreData.NOTIFY_TEXT);

        m_pbAuth = findViewById(R.id.pb_auth);
        m_pbDownload = findViewById(R.id.pb_download);

        RecyclerView rvMainEntry = findViewById(R.id.rv_main_entry);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this){
            @Override
            public boolean isAutoMeasureEnabled() {
                return super.isAutoMeasureEnabled();
            }

            @Override
            public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
                super.onMeasure(recycler, state, widthSpec, heightSpec);
                // With no items there is no first view to measure, so the extra measuring pass is
                // skipped.
                if(state.getItemCount()==0){
                    return;
                }
                //获取第一个view
                View view =  recycler.getViewForPosition(0);
                // The child is measured only to log its width. The measured size of the list
                // itself comes from super.onMeasure.
                measureChild(view, widthSpec, heightSpec);

                //测量后拿到宽度
                int measuredWidth = view.getMeasuredWidth();
                Log.i("measuredWidth:"+measuredWidth+" count:"+state.getItemCount());
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvMainEntry.setLayoutManager(layoutManager);
        // List positions matter: the click listener treats positions 0 and 1 (live and playback)
        // as the ones that need activation.
        int[] res = new int[] {
            R.drawable.sel_live,
            R.drawable.sel_playback,
            R.drawable.sel_web,
            R.drawable.sel_apk,
            R.drawable.sel_setup,
            R.drawable.sel_info,
        };
        List<MainEntry> listMainEntry = new ArrayList<>();
        MainEntry mainEntry = new MainEntry();
        mainEntry.setIcon(res[0]);
        mainEntry.setIntent(new Intent(this, LiveActivity.class));
        listMainEntry.add(mainEntry);

        mainEntry = new MainEntry();
        mainEntry.setIcon(res[1]);
        mainEntry.setIntent(new Intent(this, BackPlayActivity.class));
        listMainEntry.add(mainEntry);

        mainEntry = new MainEntry();
        mainEntry.setIcon(res[2]);
        // May be null when no browser resolves, and the click listener then ignores a tap on this
        // entry.
        mainEntry.setIntent(getBrowserIntent());
        listMainEntry.add(mainEntry);

        mainEntry = new MainEntry();
        mainEntry.setIcon(res[3]);
        mainEntry.setIntent(new Intent(this, AllAppActivity.class));
        listMainEntry.add(mainEntry);

        mainEntry = new MainEntry();
        mainEntry.setIcon(res[4]);
        mainEntry.setIntent(new Intent(Settings.ACTION_SETTINGS));
        listMainEntry.add(mainEntry);

        mainEntry = new MainEntry();
        mainEntry.setIcon(res[5]);
        mainEntry.setIntent(new Intent(this, SettingActivity.class));
        listMainEntry.add(mainEntry);

        MainEntryAdapter adapter = new MainEntryAdapter(listMainEntry);
        adapter.setOnItemClickListener(position -> {
            // Checks run in a fixed order: emergency mode, a running update, install permission,
            // then a pending update. Each check blocks navigation until it passes.
            if (isEmergency) {
                Toast.showAlert(this, R.string.hint_emergency_mode);
                return;
            }
            if (isUpdating) {
                Toast.showAlert(this, R.string.hint_updating);
                return;
            }

            if (!hasInstallPermission) {
                // This may only show a dialog, leaving the flag false. The user then has to tap
                // again after granting the permission in settings.
                checkInstallPermission();
                if (!hasInstallPermission) {
                    return;
                }
            }
            if (updateInfo != null) {
                // While an update is pending, a tap on any entry offers the update instead of
                // opening it. The handler then clears updateInfo, so the next tap navigates.
                Message msg = handler.obtainMessage();
                msg.what = MSG_DOWNLOAD_APP;
                msg.obj = updateInfo;
                handler.sendMessage(msg);
            } else {
                // Live and playback entries require an activated account
                if (CoreData.activated || position >= 2) {
                    Intent intent = listMainEntry.get(position).getIntent();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });
        rvMainEntry.setAdapter(adapter);
    }

    private void initData() {
        isEmergency = getIntent().getBooleanExtra(BUNDLE_IS_EMERGENCY, false);

        // The stored "decode" setting wins. Without one, the default is 1 on Lollipop or later
        // phones and 0 otherwise.
        CoreData.decode = SettingUtil.getConfig(this, "decode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CoreData.IS_PHONE ? 1 : 0);

        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_DOWNLOAD_ICON:
                        downloadIcon((String) msg.obj, msg.arg1);
                        break;
                    case MSG_DOWNLOAD_APP:
                        AppInfo appInfo = (AppInfo) msg.obj;
                        // Only a positive answer starts downloadApp, but updateInfo is cleared
                        // whatever the user picks.
                        Toast.showInquiry(HomeActivity.this, appInfo.getMsg(), getString(R.string.hint_update), (dialog, which) -> {
                            downloadApp(appInfo.getType(), appInfo.getUrl());
                        });
                        updateInfo = null;
                        break;
                    case MSG_INSTALL_APP:
                        installApkFromPrivateDir(uriApk);
                        break;
                    case MSG_DOWNLOAD_PERCENT:
                        int percent = msg.arg1;
                        // The bar hides at 100 or more. For example, 42 shows it filled to 42 and
                        // 100 hides it.
                        m_pbDownload.setVisibility(percent >= 100 ? View.INVISIBLE : View.VISIBLE);
                        m_pbDownload.setProgress(percent);
                        break;
                }
            }
        };
        executorService = Executors.newCachedThreadPool();

        if (isEmergency) {
            // Emergency mode downloads straight away from the type and URL in the intent extras,
            // skips the icon, logo, update and auth steps, and hides the auth progress view.
            downloadApp(getIntent().getStringExtra(BUNDLE_UPDATE_TYPE), getIntent().getStringExtra(BUNDLE_UPDATE_URL));
            m_pbAuth.setVisibility(View.GONE);
            return;
        }

        int logoCode = SettingUtil.getConfig(this, "logocode", 0);
        Log.i("local icon version " + logoCode);
        // Refresh when the stored version is older or either the zip or the extracted folder is
        // missing. For example, a stored logocode of 3 with ICON_VERSION 4 triggers a download.
        if (CoreData.ICON_VERSION > logoCode ||
            !new File(getFilesDir(), "icon.zip").exists() ||
            !new File(getFilesDir(), "icon").exists()) {

            Message msg = handler.obtainMessage();
            msg.what = MSG_DOWNLOAD_ICON;
            msg.obj = CoreData.ICON_ZIP_URL;
            msg.arg1 = CoreData.ICON_VERSION;
            handler.sendMessage(msg);
        }

        if (CoreData.UPDATE_VERSION > BuildConfig.VERSION_CODE) {
            AppInfo appInfo = new AppInfo();
            appInfo.setType("udp");
            appInfo.setUrl(CoreData.UPDATE_APK_URL);
            // With permission the update dialog is queued through the handler at once. Without it,
            // the update waits in updateInfo for the next entry click.
            if (hasInstallPermission) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_DOWNLOAD_APP;
                msg.obj = appInfo;
                handler.sendMessage(msg);
            } else {
                updateInfo = appInfo;
            }
        }

        downloadLogo();
        auth();
    }

    private void downloadIcon(String url, int icVer) {
        executorService.submit(() -> {
            // Runs on a pool thread. An old zip that cannot be deleted aborts the refresh, leaving
            // the stored version unchanged.
            File icZipFile = new File(getFilesDir(), "icon.zip");
            Log.i(icZipFile.getName() + " exists:" + icZipFile.exists());
            if (icZipFile.exists() && !icZipFile.delete()) {
                return;
            }

            String urlIcon = String.format(Locale.ENGLISH,
                    "%s?name=%s&pass=%s&androidid=%s&lang=%s&ver=%d",
                    url,
                    Uri.encode(CoreData.g_account),
                    Uri.encode(CoreData.g_password),
                    CoreData.g_mac,
                    CoreData.LANGS[CoreData.langIndex],
                    BuildConfig.VERSION_CODE);
            // The return code is only logged. Success is judged by whether the zip unpacks below.
            int icRet = VideoClient.icBigFile(urlIcon, icZipFile.getAbsolutePath(), null, 0);
            Log.i("icon bigfile return " + icRet);
            if (FileHelper.unzipFile(icZipFile, new File(getFilesDir(), "icon"))) {
                // The version is stored only after a successful unzip, so a failed refresh is
                // retried on the next start. The UPDATE_ICON broadcast then tells receivers to
                // reload icons.
                SettingUtil.setConfig(this, "logocode", icVer);
                sendBroadcast(new Intent("UPDATE_ICON"));
            } else {
                Log.e("unzip icon failed");
            }
        });
    }

    private void downloadLogo() {
        // The file and its folder are prepared on the calling thread before the download task is
        // queued, and a failed delete or mkdirs skips the download.
        File logoPngFile = new File(getExternalCacheDir(), "sub" + File.separator + "logo.png");
        if (logoPngFile.exists() && !logoPngFile.delete()) {
            return;
        }
        if (!logoPngFile.getParentFile().exists() && !logoPngFile.getParentFile().mkdirs()) {
            return;
        }

        executorService.submit(() -> {
            String urlLogo = String.format(Locale.ENGLISH,
                    "%s?name=%s&pass=%s&androidid=%s&lang=%s&ver=%d",
                    CoreData.LOGO_PNG_URL,
                    Uri.encode(CoreData.g_account),
                    Uri.encode(CoreData.g_password),
                    CoreData.g_mac,
                    CoreData.LANGS[CoreData.langIndex],
                    BuildConfig.VERSION_CODE);
            // Only the return code is logged, and no caller here reads logo.png.
            int icRet = VideoClient.icBigFile(urlLogo, logoPngFile.getAbsolutePath(), null, 0);
            Log.i("png bigfile return " + icRet);
        });
    }

    private void downloadApp(String type, String url) {
        Log.i("downloadApp " + type + " " + url);

        // Set before the branch, so entry clicks show the updating hint until a download task or
        // updateFailed clears it.
        isUpdating = true;

        // A null or "udp" type downloads through VideoClient with progress callbacks to
        // tellPercent. Any other type uses a plain HTTP GET without progress updates.
        if (type == null || type.equals("udp")) {
            File apkFile = new File(getExternalCacheDir(), "sub" + File.separator + "update.apk");
            if (apkFile.exists() && !apkFile.delete()) {
                return;
            }
            if (!apkFile.getParentFile().exists() && !apkFile.getParentFile().mkdirs()) {
                return;
            }

            executorService.submit(() -> {
                String urlApk = String.format(Locale.ENGLISH,
                        "%s?name=%s&pass=%s&androidid=%s&lang=%s&ver=%d",
                        url,
                        Uri.encode(CoreData.g_account),
                        Uri.encode(CoreData.g_password),
                        CoreData.g_mac,
                        CoreData.LANGS[CoreData.langIndex],
                        BuildConfig.VERSION_CODE);
                // A return of 0 means success. Any other value is shown to the user as the failure
                // reason.
                int apkRet = VideoClient.icBigFile(urlApk, apkFile.getAbsolutePath(), this, isEmergency ? 1 : 0);
                Log.i("apk bigfile return " + apkRet);

                isUpdating = false;
                // The bar is hidden here as well, since it would otherwise stay visible whenever a
                // download ends before reporting 100.
                runOnUiThread(() -> m_pbDownload.setVisibility(View.INVISIBLE));

                if (apkRet != 0) {
                    updateFailed(String.valueOf(apkRet));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uriApk = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", apkFile);
                    } else {
                        uriApk = Uri.fromFile(apkFile);
                    }

                    Message msg = handler.obtainMessage();
                    msg.what = MSG_INSTALL_APP;
                    handler.sendMessage(msg);
                }
            });
        } else {
            executorService.submit(() -> {
                // httpGetSync blocks, which is why it runs inside an executor task. The failure
                // and response listeners are called from that same background flow.
                HttpHelper httpHelper = new HttpHelper();
                httpHelper.setUrl(url);
                httpHelper.setOnFailureListener(e -> updateFailed(e.getMessage())).setOnResponseListener(response -> {
                    if (response.isSuccessful() && response.body() != null) {
                        File apkFile = new File(getExternalCacheDir(), "sub" + File.separator + "update.apk");
                        if (apkFile.exists() && !apkFile.delete()) {
                            return;
                        }
                        if ((apkFile.getParentFile() == null || !apkFile.getParentFile().exists()) && !apkFile.getParentFile().mkdirs()) {
                            return;
                        }

                        try (InputStream is = response.body().byteStream();
                             OutputStream os = new FileOutputStream(apkFile)) {

                            int len;
                            byte[] buf = new byte[2048];
                            // Copies in 2048-byte chunks until read returns -1, and
                            // try-with-resources closes both streams even when a write fails.
                            while (-1 != (len = is.read(buf))) {
                                os.write(buf, 0, len);
                            }
                            os.flush();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uriApk = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", apkFile);
                            } else {
                                uriApk = Uri.fromFile(apkFile);
                            }

                            isUpdating = false;

                            Message msg = handler.obtainMessage();
                            msg.what = MSG_INSTALL_APP;
                            handler.sendMessage(msg);
                        } catch (IOException e) {
                            e.printStackTrace();
                            updateFailed(e.getMessage());
                        }
                    } else {
                        // A non-successful response or a missing body reports the HTTP status code
                        // as the reason.
                        updateFailed(String.valueOf(response.code()));
                    }
                }).httpGetSync();
            });
        }
    }

    private void updateFailed(String reason) {
        // Clearing the flag re-enables entry clicks. The toast goes through runOnUiThread because
        // callers run on worker threads.
        isUpdating = false;
        runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_update_error) + reason));
    }

    private void openPermissionSettings() {
        try {
            // Opens the per-app screen for installing unknown apps on this package.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + BuildConfig.APPLICATION_ID));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Failed to open permission");
            // When that screen cannot be opened, permission is treated as granted and "strictbox"
            // is saved, so checkInstallPermission stops asking on later starts.
            hasInstallPermission = true;
            SettingUtil.setConfig(this, "strictbox", true);
            Toast.showAlert(this, R.string.hint_permission_error);
        }
    }

    private void checkInstallPermission() {
        // Before Android O there is no per-app install-unknown-apps setting to check, so
        // permission is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                hasInstallPermission = true;
            } else if (SettingUtil.getConfig(this, "strictbox", false)) {
                hasInstallPermission = true;
            } else {
                // Confirming only opens settings. The flag stays false until a later check sees
                // canRequestPackageInstalls return true.
                Toast.showInquiry(this, "", getString(R.string.hint_need_permission), (dialog, which) -> {
                    openPermissionSettings();
                });
            }
        } else {
            hasInstallPermission = true;
        }
    }

    private void installApkFromPrivateDir(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the package installer open the content URI that FileProvider
        // produced.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private Intent getBrowserIntent() {
        final PackageManager packageManager = getPackageManager();
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.parse("https://google.com"));
        Intent intent = null;
        final List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);
        // Only the first resolved browser is considered
        Iterator<ResolveInfo> it = list.iterator();
        if (it.hasNext()) {
            final ResolveInfo next = it.next();
            if (next != null) {
                Log.i(next.activityInfo.packageName);
                ComponentName name = new ComponentName(next.activityInfo.packageName, next.activityInfo.name);
                // The returned intent names the browser's component only, with no URL, so tapping
                // the entry opens that browser's activity without a page.
                intent = new Intent().setComponent(name);
            }
        }
        return intent;
    }

    private void auth() {
        // Auth is skipped once activated with a positive time. A failed attempt sets the time to
        // -1, so the next call retries.
        if (CoreData.activated && CoreData.activatedTime > 0) {
            return;
        }

        setInputEnabled(false);
        executorService.submit(() -> {
            // master is split at its first colon. For example, "example.host:9000" gives host
            // "example.host" and port 9000.
            int sep = CoreData.master.indexOf(":");
            String host = CoreData.master.substring(0, sep);
            int port = Integer.parseInt(CoreData.master.substring(sep + 1));

            String urlOfAuth = String.format(Locale.ENGLISH,
                    "%s?name=%s&pass=%s&androidid=%s&lang=%s&ver=%d",
                    CoreData.AUTH_URL,
                    CoreData.g_account,
                    CoreData.g_password,
                    CoreData.g_mac,
                    CoreData.LANGS[CoreData.langIndex],
                    403);
            // The same host and port are passed for all three server pairs, and the integer result
            // picks the branch below.
            int authResult = VideoClient.icAuth(getAssets(), urlOfAuth, host, port, host, port, host, port);

            Log.e("Auth:" + authResult);

            switch (authResult) {
                case 0:
                    // Only success sets activated, which unlocks the live and playback entries in
                    // the click listener.
                    CoreData.activated = true;
                    CoreData.activatedTime = System.currentTimeMillis();
                    break;
                case 3:
                    runOnUiThread(() -> Toast.showLong(this, R.string.hint_auth_timeout_error));
                    // A result of 3 is shown as a timeout and -2 as an IP error. Any other
                    // non-zero value is shown with its number.
                    CoreData.activatedTime = -1;
                    break;
                case -2:
                    runOnUiThread(() -> Toast.showLong(this, R.string.hint_auth_ip_error));
                    CoreData.activatedTime = -1;
                    break;
                default:
                    runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_auth_other_error) + authResult));
                    CoreData.activatedTime = -1;
                    break;
            }

            // Runs after every branch, so the auth progress view always disappears once the
            // attempt finishes.
            runOnUiThread(() -> setInputEnabled(true));
        });
    }

    private void setInputEnabled(boolean enable) {
        // Only the auth progress view's visibility changes: false shows it and true hides it.
        // Click handling is untouched.
        m_pbAuth.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    public static void startActivity(Context context) {
        // Launches this activity from the given context with no extras, so emergency mode stays
        // off.
        context.startActivity(new Intent(context, HomeActivity.class));
    }
}
