package com.player;

import static com.pelvolio.activity.LiveActivityTest.messages;
import static com.pelvolio.activity.LiveActivityTest.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceView;

import com.pelvolio.R;
import com.pelvolio.StandIn;
import com.pelvolio.activity.LiveActivity;
import com.pelvolio.coredata.CoreData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private StandInServer server;

    @Before
    public void setUp() throws IOException {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** SystemPlayer (decode 0) over Robolectric's MediaPlayer, which plays what it has media info for. */
    @Test
    public void systemPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        play(0, SystemPlayer.class);
    }

    /** MpvPlayer (decode 1) over the mpv binding's stand-in. */
    @Test
    public void mpvPlayer() {
        play(1, MpvPlayer.class);
    }

    /** XPlayer (decode 2): ExoPlayer with an AVC decoder on the Robolectric device. */
    @Test
    public void exoPlayer() {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        play(2, XPlayer.class);
    }

    /** VlcPlayer (decode 3) over the VLC engine's stand-in. */
    @Test
    public void vlcPlayer() {
        play(3, VlcPlayer.class);
    }

    /**
     * LiveActivity with that decoder: surface created → 100 → start(), ready → 102 → play(); surface destroyed →
     * 101; with the service gone, a new surface → 100 → the source fails → 103.
     */
    private void play(int decode, Class<?> type) {
        StandIn.login("demo", "1234");
        CoreData.decode = decode;
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        List<Integer> seen = messages(a);
        Player p = ReflectionHelpers.getField(a, "player");
        assertEquals(type, p.getClass());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        int callbacks = holder.getCallbacks().size();
        surface(a, true);
        StandIn.await(() -> seen.contains(102));
        assertEquals(Arrays.asList(100, 102), seen);
        assertTrue(p.isPlaying());

        surface(a, false);
        server.stop();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null); // nor has the host MediaPlayer media
        surface(a, true);
        // ExoPlayer retries a failed load after delays of the Robolectric clock
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return seen.contains(103);
        });
        assertEquals(Arrays.asList(100, 102, 101, 100, 103), seen);
        // the engine's own callbacks are back on the new surface
        assertEquals(callbacks, holder.getCallbacks().size());
    }
}
