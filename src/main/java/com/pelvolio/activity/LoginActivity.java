/*
 * Collects the account and password (prefilled from saved settings), sends them with device
 * details to a channel-list call on a single background thread, and opens the home screen once the
 * returned XML parses and a follow-up chart call returns 0. A result beginning with "-" or "+"
 * switches CoreData.lineIndex to the next line and retries, and after repeated failures it opens
 * RescueActivity. When rescue reports success, doEmergency asks for an emergency update and opens
 * home in emergency mode. Every UI change is posted back with runOnUiThread, and
 * setInputEnabled(false) locks the form while a request is in flight.
 */
package com.pelvolio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvolio.BuildConfig;
import com.pelvolio.R;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.coredata.SQLiteUtilLive;
import com.pelvolio.coredata.XmlParser;
import com.pelvolio.util.DeviceHelper;
import com.pelvolio.util.Log;
import com.pelvolio.util.SettingUtil;
import com.pelvolio.util.SoftInputUtil;
import com.pelvolio.util.SystemInfoHelper;
import com.pelvolio.util.SystemInfoType;
import com.pelvolio.util.Toast;

import dnet.VideoClient;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends BasicTransNavActivity {

  /**
   * Ties the RescueActivity launch to the check in onActivityResult.
   */
  private static final int RESCUE_REQUEST_CODE = 1;

  private EditText m_etAccount;
  private EditText m_etPassword;
  private TextView m_tvMac;
  private Button m_btnLogin;
  private ProgressBar m_pb;

  private ExecutorService executorService;
  /**
   * Retries used in the current round: it is raised on the worker thread and reset only by a
   * button press. Trace: press, fail at 0, fail at 1, fail at 2, then rescue opens, so a round
   * makes three attempts.
   */
  private int tryTime = 0;
  private SQLiteUtilLive sqLiteUtilLive;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.e(BuildConfig.VERSION_CODE + "/" + BuildConfig.BUILD_TYPE + "/" + BuildConfig.VERSION_NAME + "/" + BuildConfig.DEBUG + "/" + Build.VERSION.SDK_INT);

    setContentView(R.layout.activity_login);

    initView();
    initData();

    // Auto login needs the setting (default true) and both fields filled, which initView does from
    // saved config, so initView must run first.
    if (SettingUtil.getConfig(this, "isautologin", true) && !TextUtils.isEmpty(m_etAccount.getText().toString()) && !TextUtils.isEmpty(m_etPassword.getText().toString())) {
      SoftInputUtil.hide(LoginActivity.this, getWindow().getDecorView());
      login();
    }
  }



  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The executor comes from initData; shutdown refuses new tasks but lets already queued ones
    // run.
    executorService.shutdown();
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // RescueActivity finishes with RESULT_OK and an empty Intent, so data is non-null on that
    // path.
    if (resultCode == RESULT_OK && requestCode == RESCUE_REQUEST_CODE && data != null) {
      doEmergency();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void initView() {
    m_etAccount = findViewById(R.id.et_account);
    m_etAccount.setText(SettingUtil.getConfig(this, "name", ""));
    m_etPassword = findViewById(R.id.et_password);
    m_etPassword.setText(SettingUtil.getConfig(this, "pass", ""));
    m_tvMac = findViewById(R.id.tv_mac);
    // The Android ID shown here is read back in login and doEmergency as the androidid parameter.
    m_tvMac.setText(DeviceHelper.getAndroidId(this));

    TextView m_tvVersion = findViewById(R.id.tv_version);
    m_tvVersion.setText(String.format("v%s", BuildConfig.VERSION_NAME));

    m_btnLogin = findViewById(R.id.btn_login);
    m_btnLogin.setOnClickListener(v -> {
      tryTime = 0; // each press gets its own round of tries
      login();
    });
    m_pb = findViewById(R.id.pb);
    m_pb.setVisibility(View.GONE);
  }

  private void initData() {
    // A single thread makes login attempts, retries and the option loop run strictly one after
    // another.
    executorService = Executors.newSingleThreadExecutor();
    sqLiteUtilLive = new SQLiteUtilLive(this);
  }

  private void setInputEnabled(boolean enable) {
    m_pb.setVisibility(enable ? View.GONE : View.VISIBLE);
    m_etAccount.setEnabled(enable);
    m_etPassword.setEnabled(enable);
    m_btnLogin.setEnabled(enable);
  }


  private void toHome() {
    HomeActivity.startActivity(this);
    finish();
  }

  private void toHomeInEmergency(String type, String url) {
    Intent intent = new Intent(this, HomeActivity.class);
    intent.putExtra(HomeActivity.BUNDLE_IS_EMERGENCY, true);
    intent.putExtra(HomeActivity.BUNDLE_UPDATE_URL, url);
    intent.putExtra(HomeActivity.BUNDLE_UPDATE_TYPE, type);
    startActivity(intent);
    finish();
  }


  private void toRescue() {
    Intent intent = new Intent(this, RescueActivity.class);
    startActivityForResult(intent, RESCUE_REQUEST_CODE);
  }

  private void login() {
    String account = m_etAccount.getText().toString();
    String password = m_etPassword.getText().toString();
    String mac = m_tvMac.getText().toString();

    // If either field is empty, login returns without locking input or contacting the server.
    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
      setInputEnabled(false);
    } else {
      return;
    }


    executorService.submit(() -> {
      Log.e("tryTime " + tryTime);

      String model = SystemInfoHelper.getDeviceInfo(this, SystemInfoType.DEVICE_HARDWARE_MODEL).trim();
      // Caps the model at 16 characters: a 20-character name keeps its first 16.
      if (model.length() > 16) {
        model = model.substring(0, 16);
      }
      String cpu = SystemInfoHelper.getDeviceInfo(this, SystemInfoType.DEVICE_NUMBER_OF_PROCESSORS);
      String mem = SystemInfoHelper.getDeviceInfo(this, SystemInfoType.DEVICE_TOTAL_MEMORY);
      Log.e(model + " cpu" + cpu + " mem" + mem);

      // Only account and password are URL-encoded, and the other values go in as they are.
      // Locale.ENGLISH keeps the %d numbers in ASCII digits.
      String param = String.format(Locale.ENGLISH, "?name=%s&pass=%s&androidid=%s&lang=%s&ver=%d&jsp=%s&package=%s&sdk=%d&devname=%s&cpu=%s&mem=%s&sign=%s",
          Uri.encode(account), Uri.encode(password), mac, CoreData.LANGS[CoreData.langIndex], BuildConfig.VERSION_CODE, CoreData.urlLive, BuildConfig.APPLICATION_ID, Build.VERSION.SDK_INT, model, cpu, mem, "");
      String result = VideoClient.icChlist(param, CoreData.lineIndex);
      if (result.length() > 1000) {
        Log.i(result.substring(0, 1000));
      } else {
        Log.i(result);
      }
      // A leading "-" or "+" marks an error string rather than XML.
      if (result.startsWith("-") || result.startsWith("+")) {
        Log.e("Chlist " + result);
        if (tryTime >= 2) {
          runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + result));
          runOnUiThread(this::toRescue);
          runOnUiThread(() -> setInputEnabled(true));
        } else {
          // Rotates to the next server line, wrapping from LINE_NUM - 1 back to 0.
          CoreData.lineIndex = (CoreData.lineIndex + 1) % CoreData.LINE_NUM;
          tryTime = tryTime + 1;
          // Posted to the UI thread because login reads the EditTexts. tryTime is kept, so the
          // retry counts toward the same round.
          runOnUiThread(this::login);
        }
        return;
      }

      // Long responses were logged by their head above, so their last 1000 characters are logged
      // here too.
      if (result.length() > 1000) {
        Log.i(result.substring(result.length() - 1000));
      }
      // A false parse is reported as a wrong password.
      if (!XmlParser.parseLoginXml(result, sqLiteUtilLive)) {
        runOnUiThread(() -> Toast.showShort(this, R.string.hint_wrong_password));
        runOnUiThread(() -> setInputEnabled(true));
        return;
      }

      // Credentials are stored only after a successful parse, so the next launch auto-logs in with
      // them, and doEmergency reads the same keys.
      CoreData.g_account = account;
      CoreData.g_password = password;
      CoreData.g_mac = mac;
      SettingUtil.setConfig(this, "name", account);
      SettingUtil.setConfig(this, "pass", password);
      SettingUtil.setConfig(this, "mac", mac);

      Log.i("master " + CoreData.master);
      int res = VideoClient.icChart(CoreData.master);
      Log.e("Chart " + res);

      // Any non-zero chart result is shown with its code, and input is unlocked.
      if (res != 0) {
        runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_server_option_error) + res));
        runOnUiThread(() -> setInputEnabled(true));
        return;
      }
      // Queued on the same single thread, this calls icFakeOption every 50 ms until it returns 0.
      // Any task submitted later waits until the loop ends.
      executorService.submit(() -> {
        int r = -1;
        do {
          r = VideoClient.icFakeOption(CoreData.FAKE_OPTION_URL);
          Log.e("Option " + r);
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } while (r != 0);
      });

      // Home opens right after the loop is queued, without waiting for it.
      runOnUiThread(this::toHome);
    });
  }

  /**
   * Saved credentials win when a saved name exists; otherwise the current field values are used.
   */
  private void doEmergency() {
    setInputEnabled(false);
    String account, password, mac;
    if (SettingUtil.getConfig(this, "name", "").isEmpty()) {
      account = m_etAccount.getText().toString();
      password = m_etPassword.getText().toString();
      mac = m_tvMac.getText().toString();
    } else {
      account = SettingUtil.getConfig(this, "name", "");
      password = SettingUtil.getConfig(this, "pass", "");
      mac = SettingUtil.getConfig(this, "mac", "");
    }

    executorService.submit(() -> {
      String param = String.format(Locale.ENGLISH, "?name=%s&pass=%s&androidid=%s&lang=%s&ver=%d&package=%s",
          Uri.encode(account), Uri.encode(password), mac, CoreData.LANGS[CoreData.langIndex], BuildConfig.VERSION_CODE, BuildConfig.APPLICATION_ID);
      String result = VideoClient.icEmergency(param);
      if (result.startsWith("-") || result.startsWith("+")) {
        Log.e("EMG " + result);
        runOnUiThread(() -> Toast.showLong(this, getString(R.string.hint_check_network) + result));
        runOnUiThread(() -> setInputEnabled(true));
        return;
      }
      Log.i(result);
      // If parseUpdateXml returns null, nothing is saved and input is only unlocked.
      Map<String, String> updateMap = XmlParser.parseUpdateXml(result);
      if (updateMap != null) {
        String type = updateMap.get("type");
        String url = updateMap.get("url");
        CoreData.g_account = account;
        CoreData.g_password = password;
        CoreData.g_mac = mac;
        SettingUtil.setConfig(this, "name", account);
        SettingUtil.setConfig(this, "pass", password);
        SettingUtil.setConfig(this, "mac", mac);

        runOnUiThread(() -> toHomeInEmergency(type, url));
      }
      // This runs on the success path too, after navigation has been posted.
      runOnUiThread(() -> setInputEnabled(true));
    });
  }


}
