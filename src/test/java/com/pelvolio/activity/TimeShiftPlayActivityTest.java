package com.pelvolio.activity;

import static com.pelvolio.activity.LiveActivityTest.key;
import static com.pelvolio.activity.LiveActivityTest.messages;
import static com.pelvolio.activity.LiveActivityTest.row;
import static com.pelvolio.activity.LiveActivityTest.surface;
import static com.pelvolio.activity.LiveActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.pelvolio.R;
import com.pelvolio.StandIn;
import com.pelvolio.coredata.CoreData;
import com.player.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TimeShiftPlayActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Replay from catch-up; keys move the cursor and replay from there; Enter pauses; a clip time replays; errors close it. */
    @Test
    public void replaysAndSeeksByKeys() {
        TimeShiftPlayActivity a = replay().get();
        Intent i = a.getIntent();
        assertEquals("News One", text(a, R.id.tv_channel_name));
        List<Integer> seen = messages(a);
        int start = ReflectionHelpers.getField(a, "startTime");
        assertEquals(i.getLongExtra("CURRENT_SECOND", 0) - CoreData.SECONDS_EIGHT_HOURS, start);

        // right held (20 + 40 + 60 s), left once (20 s), left held past the day's start
        assertEquals(start + 120, seek(a, seen, KeyEvent.KEYCODE_DPAD_RIGHT, 3, 0));
        assertEquals(120L, (long) ReflectionHelpers.getField(a.findViewById(R.id.timeShiftView), "currentSecond"));
        assertEquals(start + 100, seek(a, seen, KeyEvent.KEYCODE_DPAD_LEFT, 1, 0));
        assertEquals(start, seek(a, seen, KeyEvent.KEYCODE_DPAD_LEFT, 5, 0));
        // holds of 4 s, past the panel's 3 s, keep the whole seek (40 presses: 16400 s)
        assertEquals(start + 16400, seek(a, seen, KeyEvent.KEYCODE_DPAD_RIGHT, 40, 100));
        assertEquals(start, seek(a, seen, KeyEvent.KEYCODE_DPAD_LEFT, 40, 100));

        // Enter pauses (the panel stays) and resumes (the panel hides itself)
        Player p = ReflectionHelpers.getField(a, "player");
        View panel = a.findViewById(R.id.panel_control);
        key(a, KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(false, p.isPlaying());
        assertEquals(View.VISIBLE, panel.getVisibility());
        key(a, KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(p.isPlaying());
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // the service tells a clip time; play restarts there and a pause shows that place
        seen.clear();
        a.tellMessage(start + 600);
        StandIn.await(() -> seen.contains(102));
        key(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(600L, (long) ReflectionHelpers.getField(a.findViewById(R.id.timeShiftView), "currentSecond"));
        key(a, KeyEvent.KEYCODE_ENTER);

        server.stop();
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        StandIn.await(a::isFinishing);
        assertEquals("The channel is offline, please try again later", ShadowToast.getTextOfLatestToast());
    }

    /** Ended without Back, replay stops the stream and releases the player. */
    @Test
    public void releasesWhenEnded() {
        LiveActivityTest.endWithoutBack(replay());
    }

    /** Opens yesterday's 00:00 programme of News One from catch-up, as a click there does, and waits until mpv plays it. */
    private static ActivityController<TimeShiftPlayActivity> replay() {
        BackPlayActivity bp = BackPlayActivityTest.open();
        row(bp, R.id.rv_date, 1).performClick(); // yesterday
        row(bp, R.id.rv_program, 0).performClick(); // 00:00 Night News
        CoreData.decode = 1;
        ActivityController<TimeShiftPlayActivity> replay = Robolectric.buildActivity(TimeShiftPlayActivity.class, shadowOf(bp).getNextStartedActivity()).setup();
        List<Integer> seen = messages(replay.get());
        surface(replay.get(), true);
        StandIn.await(() -> seen.contains(102));
        return replay;
    }

    /** Holds a key for that many presses, gap ms apart, releases it and returns the time replayed from ~160 ms later. */
    private static int seek(TimeShiftPlayActivity a, List<Integer> seen, int code, int presses, long gap) {
        seen.clear();
        for (int n = 1; n < presses; n++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap));
        }
        key(a, code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StandIn.await(() -> seen.contains(102));
        return ReflectionHelpers.getField(a, "startTime");
    }
}
