package com.pelvolio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;
import com.pelvolio.StandIn;
import com.pelvolio.TvResources;
import com.pelvolio.coredata.CoreData;
import com.pelvolio.util.SettingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.ShadowVideoClient;
import host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Categories, the channel list, playing and switching channels, the guide, release at the end, the last channel restored. */
    @Test
    public void playsChannelsAndRestoresTheLast() {
        StandIn.login("demo", "1234");
        CoreData.decode = 1; // mpv's stand-in reads the local stream
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class).setup();
        LiveActivity a = live.get();
        assertEquals("All", text(a, R.id.tv_category));
        assertEquals(16, ((RecyclerView) a.findViewById(R.id.rv_channel)).getAdapter().getItemCount());
        assertEquals("1.News One", text(row(a, R.id.rv_channel, 0), R.id.tv_name));
        List<Integer> seen = messages(a);
        surface(a, true);
        StandIn.await(() -> seen.contains(102));
        assertEquals(View.GONE, a.findViewById(R.id.panel_speed).getVisibility());

        // the guide of News One, with the programme on now (the service's clock, UTC+8) marked
        RecyclerView rv = a.findViewById(R.id.rv_notice);
        @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> guide = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        StandIn.await(() -> guide.getItemCount() == 8);
        String now = LocalTime.now(ZoneOffset.ofHours(8)).toString().substring(0, 5);
        for (int i = 0; i < 8; i++) {
            RecyclerView.ViewHolder h = guide.createViewHolder(rv, 0);
            guide.bindViewHolder(h, i);
            String t = text(h.itemView, R.id.tv_notice); // 06:00 - 09:00  Morning News
            boolean on = t.substring(0, 5).compareTo(now) <= 0 && now.compareTo(t.substring(8, 13)) < 0;
            assertEquals(t, on, h.itemView.findViewById(R.id.iv_playing).getVisibility() == View.VISIBLE);
        }

        // fullscreen: down and up switch channels, wrapping; each switch replays
        a.findViewById(R.id.surfaceView).performClick();
        switchTo(a, seen, "Hill Country", KeyEvent.KEYCODE_DPAD_DOWN);
        switchTo(a, seen, "World Report", KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        // left and right change the category, wrapping
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News 1/2", text(a, R.id.tv_category) + " " + text(a, R.id.tv_channel_count));
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Favorites 1/2", text(a, R.id.tv_category) + " " + text(a, R.id.tv_channel_count));
        a.findViewById(R.id.surfaceView).performClick();
        row(a, R.id.rv_channel, 1).performClick();
        switchTo(a, seen, "Sport Live");
        endWithoutBack(live);

        LiveActivity b = Robolectric.buildActivity(LiveActivity.class).setup().get();
        assertEquals("Favorites", text(b, R.id.tv_category));
        assertEquals("Sport Live", text(b, R.id.tv_speed_channel_name));
    }

    /** On a TV's remote the Page keys move the focus and the list by a page, also in a short list; rows without a logo show none. */
    @Test
    @Config(shadows = TvResources.class)
    public void pagesByRemote() throws IOException {
        TvResources.outOfTouchMode();
        StandIn.login("demo", "1234");
        StandIn.icons();
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        pages(a, 7);
        assertEquals("8/16", text(a, R.id.tv_channel_count));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News 1/2 0 0", text(a, R.id.tv_category) + " " + text(a, R.id.tv_channel_count) + " " + focus(a, R.id.rv_channel));
        key(a, KeyEvent.KEYCODE_PAGE_UP); // News has 2 channels, fewer than a page
        assertEquals("1 0", focus(a, R.id.rv_channel));
    }

    /**
     * Pages the channel list of Live or Catch-up down, up and down again with the Page keys; the focused row and the
     * first row in view move by a page each time, and the rows bound again show their own logo or none.
     */
    static void pages(Activity a, int page) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0 0", focus(a, R.id.rv_channel));
        key(a, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(page + " " + page, focus(a, R.id.rv_channel));
        key(a, KeyEvent.KEYCODE_PAGE_UP);
        assertEquals("0 0", focus(a, R.id.rv_channel));
        key(a, KeyEvent.KEYCODE_PAGE_DOWN); // rows that showed logos are bound again
        assertNotNull(((ImageView) row(a, R.id.rv_channel, 11).findViewById(R.id.iv_icon)).getDrawable());
        assertNull(((ImageView) row(a, R.id.rv_channel, 12).findViewById(R.id.iv_icon)).getDrawable()); // 13.Metro Nine: no logo
        assertNull(((ImageView) row(a, R.id.rv_channel, 13).findViewById(R.id.iv_icon)).getDrawable()); // 14.Radio Waves: no such file
    }

    /** An empty category (hotel has no favourites) ignores the keys that switch and page, and opens again when saved. */
    @Test
    public void emptyCategory() {
        StandIn.login("demo", "1234");
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        row(a, R.id.rv_channel, 0).performClick(); // Favorites is saved
        SettingUtil.setConfig(a, "isautologin", false);
        StandIn.login("hotel", "1357");
        LiveActivity b = Robolectric.buildActivity(LiveActivity.class).setup().get();
        surface(b, true);
        b.findViewById(R.id.surfaceView).performClick();
        key(b, KeyEvent.KEYCODE_DPAD_UP);
        key(b, KeyEvent.KEYCODE_DPAD_DOWN);
        key(b, KeyEvent.KEYCODE_PAGE_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Favorites 1/0", text(b, R.id.tv_category) + " " + text(b, R.id.tv_channel_count));
    }

    /** Menu and long press flip a favourite through favor.jsp; the flag is saved only on a true answer. */
    @Test
    public void favouriteFlipsOnlyOnTrue() {
        StandIn.login("demo", "1234");
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        row(a, R.id.rv_channel, 1).performLongClick(); // World Report, added
        StandIn.await(() -> row(a, R.id.rv_channel, 1).findViewById(R.id.iv_fav).getVisibility() == View.VISIBLE);
        key(a, KeyEvent.KEYCODE_MENU); // News One, focused, deleted
        StandIn.await(() -> row(a, R.id.rv_channel, 0).findViewById(R.id.iv_fav).getVisibility() == View.INVISIBLE);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("2.World Report", text(row(a, R.id.rv_channel, 0), R.id.tv_name));
        assertEquals("1/2", text(a, R.id.tv_channel_count));

        CoreData.g_account = "nobody"; // the service answers false
        row(a, R.id.rv_channel, 0).performLongClick();
        StandIn.await(() -> "Operation failed".equals(ShadowToast.getTextOfLatestToast()));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("2.World Report", text(row(a, R.id.rv_channel, 0), R.id.tv_name));
        assertEquals("1/2", text(a, R.id.tv_channel_count));
    }

    private static void switchTo(Activity a, List<Integer> seen, String name, int... keys) {
        seen.clear();
        for (int k : keys) {
            key(a, k);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StandIn.await(() -> seen.contains(102));
        assertEquals(Collections.singletonList(102), seen);
        assertEquals(name, text(a, R.id.tv_speed_channel_name));
    }

    /** Left by Home, not Back, and then ended by the system, a screen with mpv stops the stream and releases the player. */
    static void endWithoutBack(ActivityController<? extends Activity> screen) {
        Object mpv = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.get(), "player"), "mpv");
        screen.pause().stop().destroy();
        assertTrue("the stream is still served", ReflectionHelpers.getStaticField(ShadowVideoClient.class, "relay") == null);
        assertEquals(0, ReflectionHelpers.<List<?>>getField(mpv, "observers").size());
    }

    /** The adapter positions of a list's focused row and of its first row in full view. */
    static String focus(Activity a, int list) {
        RecyclerView rv = a.findViewById(list);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.getChildAdapterPosition(rv.getFocusedChild()) + " " + ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The laid-out row of a list. */
    static View row(Activity a, int list, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** The messages that the activity's player handler gets. */
    public static List<Integer> messages(Activity a) {
        List<Integer> seen = new ArrayList<>();
        ReflectionHelpers.setField(ReflectionHelpers.getField(a, "handler"), "mCallback", (Handler.Callback) m -> !seen.add(m.what));
        return seen;
    }

    /** Creates or destroys the player's surface, as a device calls the holder's callbacks. */
    public static void surface(Activity a, boolean created) {
        SurfaceView v = a.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
            if (created) {
                c.surfaceCreated(v.getHolder());
            } else {
                c.surfaceDestroyed(v.getHolder());
            }
        }
    }
}
