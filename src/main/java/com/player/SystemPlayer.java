/*
 * Drives one android.media.MediaPlayer, built in the constructor with a single listener for both
 * prepared and error events. start() resets the player, gives it the stored url and the surface
 * holder, and prepares it asynchronously; onPrepared sends 102 and onError sends 103. The surface
 * callback only relays 100 and 101, and start() is where the player gets its display. Each call is
 * wrapped in a catch, so a call in the wrong player state is logged and returns 0, false or
 * nothing instead of throwing. Preparing does not begin playback; a caller calls play() after 102.
 */
package com.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvolio.util.Log;

/**
 * Wraps the platform's MediaPlayer and reports surface and playback events to the caller's handler
 * as empty messages 100 to 103; callers act on those codes.
 */
public class SystemPlayer implements Player {

    private MediaPlayer mediaPlayer;
    private String url;
    private final Handler handler;
    /**
     * Kept so start() can give the display to the player after each reset.
     */
    private final SurfaceHolder surfaceHolder;

    public SystemPlayer(SurfaceView videoRender, Handler handler) {
        this.handler = handler;
        this.surfaceHolder = videoRender.getHolder();
        surfaceHolder.addCallback(new SurfaceHolderCallback());
        initPlayer();
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        PlayerEventListener listener = new PlayerEventListener();
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnErrorListener(listener);
    }

    @Override
    public boolean isPlaying() {
        try {
            // MediaPlayer throws IllegalStateException in some states, such as after release; that
            // case returns false.
            return mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setPlayUrl(String url) {
        // The URL is only stored here; it takes effect at the next start().
        this.url = url;
    }

    @Override
    public long getDuration() {
        try {
            // Already in milliseconds, so unlike mpv no conversion is needed; an exception gives
            // 0.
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
            // MediaPlayer reports 0 until the video size is known or when there is no video.
            return mediaPlayer.getVideoWidth();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getHeight() {
        try {
            return mediaPlayer.getVideoHeight();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void play() {
        try {
            // Needs a prepared or paused player, which is the case after 102.
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekTo(int msec) {
        try {
            // Takes milliseconds, the same unit the Player interface uses, so the value passes
            // straight through.
            mediaPlayer.seekTo(msec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            // reset() brings the player back to idle from any earlier source, so the data source can
            // be set again. prepareAsync() ends in onPrepared (102) or onError (103).
            mediaPlayer.reset();
            // A bad url can make this throw; the catch below turns that into 103.
            mediaPlayer.setDataSource(url);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // The same 103 that onError sends, so the caller sees a single failure code.
            handler.sendEmptyMessage(103);
        }
    }

    @Override
    public void stop() {
        try {
            // After stop the player must be prepared again before play; start() does that through
            // reset and prepareAsync.
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        try {
            // Only the constructor creates the player, so this object is finished after release.
            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PlayerEventListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.i("onPrepared");
            handler.sendEmptyMessage(102);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i("onError:" + what + " extra:" + extra);
            handler.sendEmptyMessage(103);
            // Handled here, so the player does not go on to onCompletion.
            return true;
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("system surfaceCreated");
            // Unlike MpvPlayer, no display is attached here; start() passes the holder to the
            // player instead.
            handler.sendEmptyMessage(100);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("system surfaceDestroyed");
            // The player is neither stopped nor detached here; the handler decides what to do on
            // 101.
            handler.sendEmptyMessage(101);
        }
    }
}
