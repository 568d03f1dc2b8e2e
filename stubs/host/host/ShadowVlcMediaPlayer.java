// Stand-in for the VLC engine (libvlc's native side of org.videolan.libvlc.MediaPlayer), which can't run here:
// a Robolectric shadow of the native calls VlcPlayer reaches. Playing opens the media's URL and reads its first
// byte, then reports Playing or EncounteredError through the library's own dispatchEventFromNative, as the
// native side does. It decodes nothing.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowVlcMediaPlayer {
    @RealObject
    private MediaPlayer realObject;
    private Uri uri;
    private boolean opened;
    private boolean playing;

    @Implementation
    protected void nativeSetMedia(IMedia media) {
        uri = media == null ? null : media.getUri();
        opened = false;
        playing = false;
    }

    /** Opens the media the first time; afterwards only a paused player resumes (and says Playing again). */
    @Implementation
    protected void nativePlay() {
        if (opened) {
            if (!playing) {
                playing = true;
                report(MediaPlayer.Event.Playing);
            }
            return;
        }
        try {
            URLConnection connection = new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                opened = in.read() != -1;
            }
        } catch (IOException e) {
            opened = false;
        }
        playing = opened;
        report(opened ? MediaPlayer.Event.Playing : MediaPlayer.Event.EncounteredError);
    }

    @Implementation
    protected void nativeStop() {
        opened = false;
        playing = false;
    }

    @Implementation
    protected void pause() {
        playing = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    /** VLCObject posts the event to the listener's handler (the main looper), as it does for the native side. */
    private void report(int event) {
        reflector(VlcObjectReflector.class, realObject).dispatchEventFromNative(event, 0, 0, 0f, null);
    }

    @ForType(className = "org.videolan.libvlc.VLCObject")
    interface VlcObjectReflector {
        void dispatchEventFromNative(int eventType, long arg1, long arg2, float argf1, String args1);
    }
}
