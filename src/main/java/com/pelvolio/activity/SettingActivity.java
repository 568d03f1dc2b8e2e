/*
 * Shows the logged-in account, expiry time and device ID from CoreData globals that LoginActivity
 * fills, and lets the user toggle auto-login and auto-start and pick a video decoder. Each change
 * is written through SettingUtil as soon as it happens. It also renders a QR code of playlist text
 * that embeds the account and password.
 */
package com.pelvolio.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.widget.SwitchCompat;

import com.google.zxing.WriterException;
import com.pelvolio.BuildConfig;
import com.pelvolio.R;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.util.DeviceHelper;
import com.pelvolio.util.DisplayHelper;
import com.pelvolio.util.SettingUtil;

public class SettingActivity extends BasicTransNavActivity {



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_setting);

    initView();
    initData();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void initView() {
    // The progress bar stays visible until CoreData.expiredTime is non-empty.
    ProgressBar m_pb = findViewById(R.id.pb);

    TextView m_tvVersion = findViewById(R.id.tv_version);
    m_tvVersion.setText(String.format("v%s", BuildConfig.VERSION_NAME));

    TextView loginAccount = findViewById(R.id.tv_account);
    loginAccount.setText(CoreData.g_account);

    TextView expiredTime = findViewById(R.id.tv_expired_time);
    if (!TextUtils.isEmpty(CoreData.expiredTime)) {
      expiredTime.setText(CoreData.expiredTime);
      m_pb.setVisibility(View.GONE);
    }

    TextView authentication = findViewById(R.id.tv_authentication);
    authentication.setText(DeviceHelper.getAndroidId(this));

    SwitchCompat autoLogin = findViewById(R.id.btn_auto_login);
    // This is the same key and default that LoginActivity checks, so turning it off stops auto
    // login on the next launch.
    autoLogin.setChecked(SettingUtil.getConfig(SettingActivity.this,"isautologin", true));
    autoLogin.setOnCheckedChangeListener((v, b) -> SettingUtil.setConfig(SettingActivity.this,"isautologin", b));

    SwitchCompat autoStart = findViewById(R.id.btn_auto_start);
    // Auto-start defaults to off.
    autoStart.setChecked(SettingUtil.getConfig(SettingActivity.this,"isautostart", false));
    autoStart.setOnCheckedChangeListener((v, b) -> SettingUtil.setConfig(SettingActivity.this,"isautostart", b));

    // Below API 21 the decoder row is hidden; INVISIBLE keeps its layout space.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
      findViewById(R.id.tr_decode).setVisibility(View.INVISIBLE);
    } else {
      RadioGroup rgDecode = findViewById(R.id.rg_decode);
      // Any decode value outside 0 to 3 falls back to system mode.
      int id = R.id.rb_system_mode;
      switch (CoreData.decode) {
        case 0:
          id = R.id.rb_system_mode;
          break;
        case 1:
          id = R.id.rb_mpv_mode;
          break;
        case 2:
          id = R.id.rb_exo_mode;
          break;
        case 3:
          id = R.id.rb_vlc_mode;
          break;
      }
      // The initial check happens before the listener is attached, so it does not write the
      // setting back.
      rgDecode.check(id);
      rgDecode.setOnCheckedChangeListener((group, checkedId) -> {
        if (checkedId == R.id.rb_system_mode) {
          CoreData.decode = 0;
        } else if (checkedId == R.id.rb_mpv_mode) {
          CoreData.decode = 1;
        } else if (checkedId == R.id.rb_exo_mode) {
          CoreData.decode = 2;
        } else if (checkedId == R.id.rb_vlc_mode) {
          CoreData.decode = 3;
        }
        // The choice updates CoreData.decode in memory and is saved under "decode" on every
        // change.
        SettingUtil.setConfig(SettingActivity.this, "decode", CoreData.decode);
      });
    }

    ImageView ivQrcode = findViewById(R.id.iv_qrcode);
    // Account and password go into the EXT-BASE line of the encoded text.
    String content = String.format("#EXTM3U\n" +
        "#EXT-BASE:%s,%s\n" +
        "#EXT-LIVE:live_ios.jsp\n" +
        "#EXT-PLAYBACK:review.jsp\n" +
        "http://xml.pelvolio.example:7788\n" +
        "tz:8", CoreData.g_account, CoreData.g_password);
    // The QR image is sized to dp2px(72) pixels.
    QRGEncoder qrgEncoder = new QRGEncoder(content, null, "TEXT_TYPE", DisplayHelper.dp2px(72.0F));
    try {
      Bitmap bitmap = qrgEncoder.encodeAsBitmap();
      ivQrcode.setImageBitmap(bitmap);
    } catch (WriterException e) {
      e.printStackTrace();
    }
  }

  private void initData() {

  }

}
