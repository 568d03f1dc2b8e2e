// Stand-in for a libmpv binding (the JNI side of libmpv), which no registry here serves: only what MpvPlayer
// calls. It decodes nothing: loadfile opens the URL and reads its first byte, and tells the observer that the
// file loaded or that it ended in an error. Properties hold what was set; time, duration and size stay unknown.
package mpv;

import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPVLib {
    // libmpv's numbers for these events and this end-of-file reason.
    public static final int EVENT_END_FILE = 7;
    public static final int EVENT_FILE_LOADED = 8;
    public static final int END_FILE_REASON_ERROR = 4;

    public interface EventObserver {
        /** reason is one of END_FILE_REASON_* for EVENT_END_FILE, else 0. */
        void event(int eventId, int reason);
    }

    private final List<EventObserver> observers = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private Surface surface;

    public static MPVLib create() {
        return new MPVLib();
    }

    public void init() {
    }

    public void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public void attachSurface(Surface surface) {
        this.surface = surface;
    }

    public void detachSurface() {
        surface = null;
    }

    /** Only "loadfile URL" does anything here; there is no playback for "stop" to end. */
    public void command(String... args) {
        if (!"loadfile".equals(args[0])) return;
        boolean loaded;
        try {
            URLConnection connection = new URL(args[1]).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                loaded = in.read() != -1;
            }
        } catch (IOException e) {
            loaded = false;
        }
        for (EventObserver observer : observers) {
            if (loaded) {
                observer.event(EVENT_FILE_LOADED, 0);
            } else {
                observer.event(EVENT_END_FILE, END_FILE_REASON_ERROR);
            }
        }
    }

    public void setPropertyBoolean(String name, boolean value) {
        properties.put(name, value);
    }

    public void setPropertyDouble(String name, double value) {
        properties.put(name, value);
    }

    /** null while the property is unavailable, as libmpv reports it. */
    public Double getPropertyDouble(String name) {
        return (Double) properties.get(name);
    }

    public Integer getPropertyInt(String name) {
        return (Integer) properties.get(name);
    }

    public void destroy() {
        observers.clear();
        surface = null;
    }
}
