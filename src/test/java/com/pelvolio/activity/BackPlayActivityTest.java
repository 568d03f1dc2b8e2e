/*
 * Tests the catch-up screen against the service that StandIn.start runs, with one server per test.
 * start clears BackPlayActivity's static channel list, builds the activity and waits for
 * programmes or a toast. The tests cover the channel, date and programme lists and which
 * programmes open TimeShiftPlayActivity. They also cover hourly placeholders, the toast shown when
 * the service is down, and paging by remote keys.
 */
package com.pelvolio.activity;

import static com.pelvolio.activity.LiveActivityTest.key;
import static com.pelvolio.activity.LiveActivityTest.row;
import static com.pelvolio.activity.LiveActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvolio.R;
import com.pelvolio.StandIn;
import com.pelvolio.TvResources;
import com.pelvolio.coredata.CoreData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackPlayActivityTest {
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Channels, a channel's days newest first and programmes; a past programme replays, a future one doesn't. */
    @Test
    public void opensPastProgrammesOnly() throws ParseException {
        // Today's date in UTC+8, the zone the service's clock uses, so the first date row and the
        // DATE extra match it.
        String today = LocalDate.now(ZoneOffset.ofHours(8)).toString();
        StandIn.login("demo", "1234");
        // the service's clock at 07:00 of its day: 06:00 has passed, 09:00 has not
        CoreData.timeDiff = CoreData.sdfZero.parse(today + "07:00").getTime() - System.currentTimeMillis();
        BackPlayActivity a = start();
        assertEquals(16, count(a, R.id.rv_channel));
        assertEquals("1.News One", text(row(a, R.id.rv_channel, 0), R.id.tv_name));
        assertEquals(7, count(a, R.id.rv_date));
        // substring(5) drops the year and dash from the ISO date, leaving month-day; row 1 is the
        // day before.
        assertEquals(today.substring(5), text(row(a, R.id.rv_date, 0), R.id.tv_date));
        assertEquals(LocalDate.parse(today).minusDays(1).toString().substring(5), text(row(a, R.id.rv_date, 1), R.id.tv_date));
        assertEquals(8, count(a, R.id.rv_program));
        assertEquals("06:00  Morning News", text(row(a, R.id.rv_program, 1), R.id.tv_program));

        TextView future = row(a, R.id.rv_program, 2).findViewById(R.id.tv_program);
        // Row 2 starts after the clock set above, so it is drawn light grey and a click on it
        // starts nothing.
        assertEquals(Color.LTGRAY, future.getCurrentTextColor());
        row(a, R.id.rv_program, 2).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        row(a, R.id.rv_program, 1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TimeShiftPlayActivity.class.getName(), i.getComponent().getClassName());
        Bundle b = i.getExtras();
        assertEquals("101 " + today, b.getString("CHANNEL_ID") + " " + b.getString("DATE"));
        // CURRENT_SECOND is the programme's start in epoch seconds, parsed with the same sdfZero
        // format the app uses.
        assertEquals(CoreData.sdfZero.parse(today + "06:00").getTime() / 1000, b.getLong("CURRENT_SECOND"));
    }

    /** A channel without schedule gets 24 hourly placeholders a day; a failing channel list is told. */
    @Test
    public void fillsEmptyDaysAndTellsErrors() {
        BackPlayActivity a = open();
        row(a, R.id.rv_channel, 4).performClick(); // Cinema One
        // The clicked channel's programmes load in the background; 24 rows means one placeholder
        // per hour of the day.
        StandIn.await(() -> count(a, R.id.rv_program) == 24);
        assertEquals("00:00  No programme guide", text(row(a, R.id.rv_program, 0), R.id.tv_program));

        server.stop();
        // start clears the static channel list, so the channels must be fetched again, and with
        // the server stopped that fetch fails.
        BackPlayActivity b = start();
        StandIn.await(() -> "Cannot load the catch-up channels".equals(ShadowToast.getTextOfLatestToast()));
        key(b, KeyEvent.KEYCODE_PAGE_DOWN); // no channels, nothing to page
        assertEquals(0, count(b, R.id.rv_channel));
    }

    /** On a TV's remote the Page keys move the focus and the channel list by a page; rows without a logo show none. */
    @Test
    @Config(shadows = TvResources.class)
    public void pagesByRemote() throws IOException {
        // Runs before the activity is built, so its windows start out of touch mode and keys move
        // the focus.
        TvResources.outOfTouchMode();
        StandIn.icons();
        // Catch-up pages by 8 rows, while Live pages by 7.
        LiveActivityTest.pages(open(), 8);
    }

    /** Logs in and opens catch-up, as Home would, once its programmes are shown; the password holds an &. */
    static BackPlayActivity open() {
        StandIn.login("guest", "12&34");
        return start();
    }

    private static BackPlayActivity start() {
        // channels is static and outlives an activity; clearing it makes each build load the
        // channels anew.
        ReflectionHelpers.<List<?>>getStaticField(BackPlayActivity.class, "channels").clear();
        BackPlayActivity a = Robolectric.buildActivity(BackPlayActivity.class).setup().get();
        // Returns on either outcome, so a failing load does not wait out StandIn.await's 15-second
        // limit.
        StandIn.await(() -> count(a, R.id.rv_program) > 0 || ShadowToast.shownToastCount() > 0);
        return a;
    }

    private static int count(BackPlayActivity a, int list) {
        // Counts adapter items, not laid-out children, so rows outside the view are included.
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }
}
