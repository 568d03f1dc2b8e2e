package com.pelvolio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvolio.R;
import com.pelvolio.StandIn;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.receiver.BootReceiver;
import com.pelvolio.util.DisplayHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private static final int[] MODES = {R.id.rb_system_mode, R.id.rb_mpv_mode, R.id.rb_exo_mode, R.id.rb_vlc_mode};
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The info screen after a login; its switches and decoder choice reach the code that reads them. */
    @Test
    public void showsAccountAndSavesChoices() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        StandIn.login("demo", "1234");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("v2024.10.3", text(a, R.id.tv_version));
        assertEquals("demo", text(a, R.id.tv_account));
        assertEquals("2027-12-31", text(a, R.id.tv_expired_time));
        assertEquals("a1b2c3d4", text(a, R.id.tv_authentication));
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        assertEquals(DisplayHelper.dp2px(72), qr.getWidth());
        assertEquals(qr.getWidth(), qr.getHeight());

        SwitchCompat login = a.findViewById(R.id.btn_auto_login);
        SwitchCompat start = a.findViewById(R.id.btn_auto_start);
        assertTrue(login.isChecked() && !start.isChecked());
        login.performClick();
        start.performClick();
        a.findViewById(R.id.rb_vlc_mode).performClick();

        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(l.findViewById(R.id.btn_login).isEnabled());
        assertEquals("demo", ((TextView) l.findViewById(R.id.et_account)).getText().toString());
        assertNull(shadowOf(l).getNextStartedActivity());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        CoreData.decode = 0;
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(3, CoreData.decode);
    }

    /** The decoder radio shows CoreData.decode and each button sets its value. */
    @Test
    public void decoderButtonsMapToValues() {
        for (int d = 0; d < 4; d++) {
            CoreData.decode = d;
            SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertEquals(MODES[d], ((RadioGroup) a.findViewById(R.id.rg_decode)).getCheckedRadioButtonId());
            a.findViewById(MODES[(d + 1) % 4]).performClick();
            assertEquals((d + 1) % 4, CoreData.decode);
        }
    }
}
