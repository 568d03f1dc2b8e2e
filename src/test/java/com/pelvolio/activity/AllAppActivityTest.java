/*
 * Tests the app grid. install registers packages with Robolectric's package manager so that
 * AllAppActivity can list them. The first test checks the rows, cell width, launch intent and
 * selection after a click. The second rebuilds the activity under four resource qualifiers and
 * checks the column count for each.
 */
package com.pelvolio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AllAppActivityTest {
    /**
     * Registers a package with a plain label and one activity under a MAIN/LAUNCHER filter; the
     * label is what the row's tv_name shows.
     */
    private static void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(p);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
    }

    /** The grid lists the device's launcher apps but this one, and a click opens the chosen app. */
    @Test
    public void listsOtherAppsAndOpensChosen() throws Exception {
        install("org.example.alpha", "Alpha");
        install("org.example.beta", "Beta");
        AllAppActivity a = Robolectric.buildActivity(AllAppActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv_package);
        // Exactly two children: the test app's own entry is left out, so only the two installed
        // packages appear.
        assertEquals(2, rv.getChildCount());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            names.append(((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText()).append(';');
        }
        assertEquals("Alpha;Beta;", names.toString());
        View beta = rv.getChildAt(1);
        // Each cell takes an equal share of the grid's width: the RecyclerView width divided by
        // the span count.
        assertEquals(rv.getWidth() / ((GridLayoutManager) rv.getLayoutManager()).getSpanCount(), beta.getWidth());
        beta.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName("org.example.beta", "org.example.beta.Main"), started.getComponent());
        // The flags are compared as a whole, so FLAG_ACTIVITY_NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // Idling runs the posted work before the selected state is read; only the clicked row ends
        // up selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rv.getChildAt(1).isSelected() && !rv.getChildAt(0).isSelected());
    }

    /** Columns by orientation and density. */
    @Test
    public void columnsByOrientationAndDensity() {
        String[] q = {"port-mdpi", "land-mdpi", "port-xhdpi", "land-xhdpi"};
        int[] cols = {6, 8, 4, 6};
        for (int i = 0; i < q.length; i++) {
            // Each pass sets new qualifiers before building a fresh activity; the assertion
            // message names the failing qualifier, for example land-xhdpi expecting 6.
            RuntimeEnvironment.setQualifiers(q[i]);
            RecyclerView rv = Robolectric.buildActivity(AllAppActivity.class).setup().get().findViewById(R.id.rv_package);
            assertEquals(q[i], cols[i], ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        }
    }
}
