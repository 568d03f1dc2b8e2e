/*
 * Drives one mpv instance, created with the object, through property reads, property writes and
 * commands. Control comes in through the Player calls; events go out as empty handler messages
 * from mpv's observer and from the surface callback. The surface callback attaches mpv's video
 * output when the view's surface appears and detaches it when the surface goes. The getters turn
 * mpv's seconds into milliseconds and fall back to 0 on null or on any exception.
 */
package com.player;

import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvolio.util.Log;

import mpv.MPVLib;

/**
 * Wraps an mpv instance and reports surface and playback events to the caller's handler as empty
 * messages 100 to 103; callers act on those codes.
 */
public class MpvPlayer implements Player {

    private MPVLib mpv;
    private String url;
    private final Handler handler;
    /**
     * Neither start() nor any mpv event touches this, so it reads false after start() until play()
     * is called.
     */
    private boolean playing;

    public MpvPlayer(SurfaceView videoRender, Handler handler) {
        this.handler = handler;
        videoRender.getHolder().addCallback(new SurfaceHolderCallback());
        initPlayer();
    }

    /**
     * create, then init, before any property or command is used; the observer is added last.
     */
    private void initPlayer() {
        mpv = MPVLib.create();
        mpv.init();
        mpv.addObserver(new PlayerEventObserver());
    }

    @Override
    public boolean isPlaying() {
        // This flag only follows this object's play, pause and stop calls.
        return playing;
    }

    @Override
    public void setPlayUrl(String url) {
        // The URL is only stored here; it takes effect at the next start().
        this.url = url;
    }

    @Override
    public long getDuration() {
        try {
            // mpv gives seconds, or null while the value is unknown.
            Double duration = mpv.getPropertyDouble("duration");
            if (duration != null) {
                // Example: 95.5 seconds becomes 95500 ms; the cast drops any fraction of a
                // millisecond.
                return (long) (duration * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null value and a thrown exception both end here with 0.
        return 0;
    }

    @Override
    public long getCurrentTime() {
        try {
            Double time = mpv.getPropertyDouble("time-pos");
            if (time != null) {
                return (long) (time * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getWidth() {
        try {
            Integer width = mpv.getPropertyInt("width");
            if (width != null) {
                // The video's pixel width; it is 0 while no video is loaded or when the read
                // fails.
                return width;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getHeight() {
        try {
            Integer height = mpv.getPropertyInt("height");
            if (height != null) {
                return height;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void play() {
        try {
            mpv.setPropertyBoolean("pause", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is set even if the property write threw.
        playing = true;
    }

    @Override
    public void pause() {
        try {
            mpv.setPropertyBoolean("pause", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
    }

    @Override
    public void seekTo(int msec) {
        try {
            // Milliseconds to seconds: 90500 ms sets time-pos to 90.5.
            mpv.setPropertyDouble("time-pos", msec / 1000.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            // loadfile replaces any earlier file; mpv answers with FILE_LOADED (102) or an END_FILE
            // error (103).
            mpv.command("loadfile", url);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to send the command is reported as 103, the same code mpv's error end
            // gives.
            handler.sendEmptyMessage(103);
        }
    }

    @Override
    public void stop() {
        try {
            mpv.command("stop");
        } catch (Exception e) {
            e.printStackTrace();
        }
        playing = false;
    }

    @Override
    public void release() {
        try {
            // Only the constructor creates mpv, so this object is finished once it is destroyed.
            mpv.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PlayerEventObserver implements MPVLib.EventObserver {

        @Override
        public void event(int eventId, int reason) {
            Log.i("mpv event:" + eventId + " reason:" + reason);
            // Only FILE_LOADED and an END_FILE whose reason is ERROR reach the handler; every
            // other event, including an END_FILE from stop or end of stream, is only logged.
            if (eventId == MPVLib.EVENT_FILE_LOADED) {
                handler.sendEmptyMessage(102);
            } else if (eventId == MPVLib.EVENT_END_FILE && reason == MPVLib.END_FILE_REASON_ERROR) {
                handler.sendEmptyMessage(103);
            }
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("mpv surfaceCreated");
            // The surface is attached before 100 goes out, so a handler that starts playback on
            // 100 already has video output.
            mpv.attachSurface(holder.getSurface());
            handler.sendEmptyMessage(100);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("mpv surfaceDestroyed");
            // mpv lets go of the surface before 101 is sent and while the surface is being
            // destroyed.
            mpv.detachSurface();
            handler.sendEmptyMessage(101);
        }
    }
}
