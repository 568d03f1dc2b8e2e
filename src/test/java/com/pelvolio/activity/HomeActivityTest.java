/*
 * Tests HomeActivity after a login through StandIn. setUp starts the service, resets CoreData's
 * activation state, grants the install permission and empties FileProvider's root cache; tearDown
 * stops the service. home follows the startup downloads, the entry grid and the Back dialog. The
 * other two tests follow self-update: one through the dialog after login, the other through an
 * http URL passed as emergency extras.
 */
package com.pelvolio.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;
import com.pelvolio.StandIn;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.util.SettingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = StandIn.start();
        // Activation state is static, so it is reset per test; the test then expects activated to
        // stay false after demo's refused activation.
        CoreData.activated = false;
        CoreData.activatedTime = 0;
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // This must run before anything uses FileProvider, so its roots point at this test's cache
        // dir.
        freshProvider();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Notice, six entries with Live/Catch-up locked after the refused activation, logos and provider logo fetched, Back asks. */
    @Test
    public void home() throws IOException {
        // StandIn.login returns the intent that LoginActivity starts, so Home gets the same extras
        // it would after a real login.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, StandIn.login("demo", "1234")).setup().get();
        assertEquals(CoreData.NOTIFY_TEXT, ((TextView) home.findViewById(R.id.tv_notify)).getText().toString());
        File logo = new File(home.getExternalCacheDir(), "sub/logo.png");
        byte[] png = Files.readAllBytes(new File("stubs/data/logo.png").toPath());
        View auth = home.findViewById(R.id.pb_auth);
        // One wait covers three background results: the auth progress bar gone, the logo written
        // at its full length, and an UPDATE_ICON broadcast sent.
        StandIn.await(() -> auth.getVisibility() == View.GONE && logo.length() == png.length
                && shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "UPDATE_ICON".equals(i.getAction())));
        assertEquals("Activation failed: -1", ShadowToast.getTextOfLatestToast());
        assertFalse(CoreData.activated);
        assertArrayEquals(png, Files.readAllBytes(logo.toPath()));
        for (File f : new File("stubs/data/icon").listFiles()) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(home.getFilesDir(), "icon/" + f.getName()).toPath()));
        }
        // 0 is only the default for a missing key, so reading 2 proves the value was saved.
        assertEquals(2, SettingUtil.getConfig(app, "logocode", 0));

        assertEquals(6, ((RecyclerView) home.findViewById(R.id.rv_main_entry)).getAdapter().getItemCount());
        entry(home, 0);
        entry(home, 1);
        assertNull(shadowOf(home).getNextStartedActivity());
        entry(home, 3);
        assertEquals(AllAppActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        entry(home, 5);
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Down and up are both sent, as on a full key press; the activity must still be running
        // once the dialog shows.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Exit the app?", message(ShadowDialog.getLatestDialog()));
        assertFalse(home.isFinishing());
    }

    /** With the install permission, an offered update (upgrade_ver 404) is asked about at once, downloaded and handed to the installer. */
    @Test
    public void selfUpdate() throws IOException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, StandIn.login("family", "2468")).setup().get();
        // One idle of the main looper is enough for the update dialog to show; no activity has
        // started before the positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.hint_update), message(d));
        assertNull(shadowOf(home).getNextStartedActivity());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstall(home);
    }

    /** An http update that fails, by its status or by the connection, is told and no longer counts as updating. */
    @Test
    public void httpUpdateFailures() {
        StandIn.login("demo", "1234");
        // The host is reached through the proxy properties that StandIn.start set, so the running
        // service answers, here with 404 for none.apk.
        Intent i = new Intent(app, HomeActivity.class).putExtra(HomeActivity.BUNDLE_IS_EMERGENCY, true)
                .putExtra(HomeActivity.BUNDLE_UPDATE_TYPE, "http").putExtra(HomeActivity.BUNDLE_UPDATE_URL, "http://xml.pelvolio.example:7788/none.apk");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
        StandIn.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Update download failed: 404", ShadowToast.getTextOfLatestToast());
        // isUpdating is private and read by reflection; it must be false again after each failure.
        assertFalse(ReflectionHelpers.getField(home, "isUpdating"));
        // With the server stopped, the second attempt fails at connecting rather than by status;
        // toast counts 1 and 2 keep the two failures apart.
        server.stop();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, i).setup().get();
        StandIn.await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update download failed: Failed to connect"));
        assertFalse(ReflectionHelpers.getField(again, "isUpdating"));
    }

    /** FileProvider keeps its roots in a static cache, but Robolectric gives each test a new external cache dir. */
    static void freshProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Clicks Home's entry at that position. */
    static void entry(HomeActivity home, int position) {
        RecyclerView rv = home.findViewById(R.id.rv_main_entry);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the position
        // must be one that is on screen.
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_icon).performClick();
        // Idles so that any activity start or dialog posted by the click is recorded before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the install intent and checks that it hands the downloaded update over through the FileProvider. */
    static void assertInstall(HomeActivity home) throws IOException {
        // Polls because the download runs off the main thread; peek leaves the intent for
        // getNextStartedActivity.
        StandIn.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The path sub/update.apk sits in the same external-cache sub folder that home's logo is
        // written to.
        assertEquals("content://tv.hditv.provider/sub/update.apk", i.getData().toString());
        // Reading back through the content resolver checks that the provider serves the same bytes
        // as stubs/data/update.apk.
        try (InputStream in = home.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/data/update.apk").toPath()), in.readAllBytes());
        }
    }
}
