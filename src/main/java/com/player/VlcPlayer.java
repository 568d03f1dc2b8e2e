package com.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvolio.util.Log;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Wraps a libvlc MediaPlayer and reports surface and playback events to the caller's handler as
 * empty messages 100 to 103; callers act on those codes.
 */
public class VlcPlayer implements Player {

    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    private String url;
    private final Handler handler;
    private final SurfaceView videoRender;

    public VlcPlayer(Context context, SurfaceView videoRender, Handler handler) {
        this.handler = handler;
        this.videoRender = videoRender;
        // The surface callback is registered before libvlc attaches its own, so 100 and 101 reach
        // the handler either way.
        videoRender.getHolder().addCallback(new SurfaceHolderCallback());
        initPlayer(context, videoRender);
    }

    private void initPlayer(Context context, SurfaceView videoRender) {
        libVLC = new LibVLC(context);
        mediaPlayer = new MediaPlayer(libVLC);
        mediaPlayer.setEventListener(new PlayerEventListener());
        IVLCVout vout = mediaPlayer.getVLCVout();
        vout.setVideoView(videoRender);
        vout.attachViews();
    }

    @Override
    public boolean isPlaying() {
        try {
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
            return mediaPlayer.getLength();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public long getCurrentTime() {
        try {
            return mediaPlayer.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getWidth() {
        try {
            // The track is null until libvlc knows the video, so width and height are 0 before that
            // or when the call throws.
            IMedia.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
            if (track != null) {
                return track.width;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getHeight() {
        try {
            IMedia.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
            if (track != null) {
                return track.height;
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
            mediaPlayer.setTime(msec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            // libvlc has no separate prepare: playing the media opens it, and the Playing event
            // stands for ready (102).
            Media media = new Media(libVLC, Uri.parse(url));
            mediaPlayer.setMedia(media);
            media.release();
            mediaPlayer.play();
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
    }

    @Override
    public void release() {
        try {
            mediaPlayer.release();
            libVLC.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class PlayerEventListener implements MediaPlayer.EventListener {

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    // libvlc sends Playing again on each resume after a pause, so 102 comes each time.
                    Log.i("onEvent:Playing");
                    handler.sendEmptyMessage(102);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.i("onEvent:EncounteredError");
                    handler.sendEmptyMessage(103);
                    break;
            }
        }
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("vlc surfaceCreated");
            // libvlc detaches its views when the surface is destroyed, so a new surface attaches them again.
            IVLCVout vout = mediaPlayer.getVLCVout();
            if (!vout.areViewsAttached()) {
                vout.setVideoView(videoRender);
                vout.attachViews();
            }
            handler.sendEmptyMessage(100);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("vlc surfaceDestroyed");
            handler.sendEmptyMessage(101);
        }
    }
}
