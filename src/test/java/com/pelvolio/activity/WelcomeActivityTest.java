package com.pelvolio.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.pelvolio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /** The welcome screen opens and shows its layout (the app's name). */
    @Test
    public void showsLayout() {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.size() == 1 && found.get(0).isShown());
    }
}
