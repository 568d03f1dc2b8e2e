/*
 * Checks that the app's launch intent and its TV (leanback) launch intent name the same activity.
 * It then builds that activity from the intent and checks that the login form is visible, usable
 * and empty.
 */
package com.pelvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /** The manifest's MAIN/LAUNCHER (and LEANBACK_LAUNCHER) activity opens with the login form. */
    @Test
    public void launcherOpensLoginForm() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // The two intents must resolve to one component, so a TV launcher opens the same screen as
        // the standard launcher.
        assertEquals(i.getComponent(), c.getPackageManager().getLeanbackLaunchIntentForPackage(c.getPackageName()).getComponent());
        // The class is loaded by name from the resolved intent, so the test follows whatever the
        // manifest declares.
        Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
        EditText name = a.findViewById(R.id.et_account);
        assertTrue(name.isShown() && name.isEnabled() && a.findViewById(R.id.et_password).isShown());
        assertTrue(a.findViewById(R.id.btn_login).isShown());
        assertEquals("", name.getText().toString());
    }
}
