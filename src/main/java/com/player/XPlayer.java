/*
 * Wraps a Media3 ExoPlayer behind the Player interface, so a caller drives playback by URL and
 * receives results through an Android Handler as bare integer messages. The constructor builds the
 * player, binds it to a SurfaceView and registers a surface callback. Callers then store a URL
 * with setPlayUrl and call start, which loads and prepares the item. Because play-when-ready is
 * on, playback begins once the player is ready. Surface creation posts 100, surface destruction
 * posts 101, reaching READY posts 102, and both a failed start and a player error post 103, so the
 * handler sees one code for either failure.
 */
package com.player;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.SubtitleView;

import com.pelvolio.util.Log;

public class XPlayer implements Player {

    /**
     * Created once in initPlayer and never rebuilt; each control method calls it inside try/catch,
     * so a failing call prints a stack trace instead of throwing to the caller.
     */
    private ExoPlayer mediaPlayer;
    private String url;
    private final Handler handler;
    /**
     * Reflects only the last play, pause or stop call made through this class; the listener never
     * updates it, so playback that starts on its own after prepare leaves it false.
     */
    private boolean playing;
    /**
     * May be null; every use is guarded, so without it cues are simply dropped.
     */
    private final SubtitleView subtitleView;

    public XPlayer(Context context, SurfaceView videoRender, @Nullable SubtitleView subtitleRender, Handler handler) {
        this.handler = handler;
        this.subtitleView = subtitleRender;
        // The surface callback only posts messages and never touches mediaPlayer, so its order
        // relative to initPlayer does not matter.
        videoRender.getHolder().addCallback(new SurfaceHolderCallback());
        initPlayer(context, videoRender);
    }

    private void initPlayer(Context context, SurfaceView videoRender) {
        // Adaptive selection lets the player switch between video renditions of differing bitrate
        // when the source offers several.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        builder.setTrackSelector(trackSelector);
        mediaPlayer = builder.build();
        mediaPlayer.addListener(new PlayerEventListener());
        // Binding the SurfaceView lets the player follow that view's surface itself; the separate
        // callback only notifies the handler.
        mediaPlayer.setVideoSurfaceView(videoRender);

        // With this set, the player starts as soon as start() has prepared the item and it reaches
        // READY, with no call to play().
        mediaPlayer.setPlayWhenReady(true);
        if (subtitleView != null) {
            // Applies the device's caption style and text size preferences to the subtitle view.
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setPlayUrl(String url) {
        this.url = url;
    }

    @Override
    public long getDuration() {
        try {
            // Media3 reports C.TIME_UNSET, a negative constant, while the duration is unknown;
            // only an exception maps to 0.
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public long getCurrentTime() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getWidth() {
        try {
            // getVideoFormat is null until a video track is selected, so width and height both
            // report 0 until then.
            Format format = mediaPlayer.getVideoFormat();
            if (format != null) {
                return format.width;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getHeight() {
        try {
            Format format = mediaPlayer.getVideoFormat();
            if (format != null) {
                return format.height;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void play() {
        try {
            mediaPlayer.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when the call above threw, since the catch does not return.
        playing = true;
    }

    @Override
    public void pause() {
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
    }

    @Override
    public void seekTo(int msec) {
        try {
            // The int millisecond offset widens to long, so the largest reachable position is
            // Integer.MAX_VALUE ms, about 24.8 days.
            mediaPlayer.seekTo(msec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            // Uses whatever setPlayUrl stored last; any exception from here through prepare is
            // posted as 103 rather than thrown.
            MediaItem mediaItem = MediaItem.fromUri(url);
            mediaPlayer.setMediaItem(mediaItem);
            // prepare only begins loading; success arrives later through onPlaybackStateChanged
            // posting 102.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(103);
        }
    }

    @Override
    public void stop() {
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
    }

    @Override
    public void release() {
        try {
            // Nothing here rebuilds mediaPlayer, so this instance cannot play again after release.
            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PlayerEventListener implements androidx.media3.common.Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Stays null for any state outside the four cases, and is then logged as null.
            String state = null;
            switch (playbackState) {
                case androidx.media3.common.Player.STATE_IDLE:
                    state = "IDLE";
                    break;
                case androidx.media3.common.Player.STATE_BUFFERING:
                    state = "BUFFERING";
                    break;
                case androidx.media3.common.Player.STATE_READY:
                    state = "READY";
                    // Sent on every transition into READY, so rebuffering after a seek posts 102
                    // again, not only the first prepare.
                    handler.sendEmptyMessage(102);
                    break;
                case androidx.media3.common.Player.STATE_ENDED:
                    state = "ENDED";
                    break;
            }
            Log.i("onPlaybackStateChanged:" + state);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Log.i("onIsLoadingChanged:" + isLoading);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.i("onPlayWhenReadyChanged:" + playWhenReady + " reason:" + reason);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Log.i("onIsPlayingChanged:" + isPlaying);
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            Log.i("onPlayerError:" + error.getLocalizedMessage());
            // Same code as a failed start(), so the handler cannot tell the two apart.
            handler.sendEmptyMessage(103);
        }

        @Override
        public void onCues(@NonNull CueGroup cueGroup) {
            if (subtitleView != null) {
                // Each cue group replaces what the view currently shows.
                subtitleView.setCues(cueGroup.cues);
            }
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("exo surfaceCreated");
            handler.sendEmptyMessage(100);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("exo surfaceDestroyed");
            handler.sendEmptyMessage(101);
        }
    }
}
