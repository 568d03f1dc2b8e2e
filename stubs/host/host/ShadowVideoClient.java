// Stand-in for libclient.so, the native side of dnet.VideoClient, which can't run here: a Robolectric shadow
// that does what the app needs of the library over HTTP (through http.proxyHost/http.proxyPort, so it
// reaches StandInServer) and serves the streams on a local port of its own.
package host;

import dnet.ITellMessage;
import dnet.ITellPercent;
import dnet.VideoClient;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

@Implements(VideoClient.class)
public class ShadowVideoClient {
    private static final String HOST = "xml.pelvolio.example:7788"; // the service the library knows
    private static String master;
    private static Relay relay;
    private static volatile boolean paused;

    /** The channel list: the jsp page named in the param, with the param. Failure: "-1" (no connection) or "-status". */
    @Implementation
    protected static String icChlist(String cn_key, int intvl) {
        String jsp = cn_key.replaceAll(".*[?&]jsp=([^&]*).*", "$1");
        return get("http://" + HOST + "/" + jsp + cn_key);
    }

    @Implementation
    protected static String icEmergency(String msg_key) {
        return get("http://" + HOST + "/emergency.jsp" + msg_key);
    }

    /** Base64 of the answer, or of its failure ("-1", "-status"). */
    @Implementation
    protected static String icStatic(String icch) {
        return Base64.getEncoder().encodeToString(get(icch).getBytes(StandardCharsets.UTF_8));
    }

    /** 0 once the master's chart page answers (the master is then remembered), else the failure code. */
    @Implementation
    protected static int icChart(String chart_key) {
        String r = get("http://" + chart_key + "/");
        if (r.startsWith("-")) return Integer.parseInt(r);
        master = chart_key;
        return 0;
    }

    @Implementation
    protected static int icFakeOption(String fake_option) {
        String r = get(fake_option);
        return r.startsWith("-") ? Integer.parseInt(r) : 0;
    }

    /** The licence check: always refused. */
    @Implementation
    protected static int icAuth(AssetManager asset, String token, String id, int cals, String fake_option, int in_sign_token, String roles, int port) {
        return -1;
    }

    /** Downloads to the file, telling the percent done: 0, -1 (no connection) or -status. */
    @Implementation
    protected static int icBigFile(String Inurl, String save_dir, ITellPercent callback, int maxt) {
        try {
            HttpURLConnection c = open(Inurl);
            if (c.getResponseCode() != 200) return -c.getResponseCode();
            long length = c.getContentLengthLong(), done = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(save_dir)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    done += n;
                    if (callback != null && length > 0) callback.tellPercent((int) (done * 100 / length));
                }
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Live (maxt 0): url is the channel's hotlink; replay (maxt 1): url is the channel id and offms the start
     * time in seconds, played from the remembered master. Returns the local port that serves the stream, or
     * -1; a source that breaks is told as message 4.
     */
    @Implementation
    protected static int playbackStart(String url, int offms, int slice, ITellMessage callback, int maxt) {
        playbackStop();
        if (maxt == 1 && master == null) return -1;
        try {
            relay = new Relay(maxt == 1 ? "http://" + master + "/replay/" + url + ".ts?start=" + offms : url, callback);
        } catch (IOException e) {
            return -1;
        }
        return relay.server.getLocalPort();
    }

    @Implementation
    protected static int playbackPause() {
        paused = true;
        return 0;
    }

    @Implementation
    protected static int playbackResume() {
        paused = false;
        return 0;
    }

    @Implementation
    protected static int playbackStop() {
        if (relay != null) relay.close();
        relay = null;
        paused = false;
        return 0;
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
    }

    /** The answer's body, or "-1" without a connection, "-status" for an HTTP error. */
    private static String get(String url) {
        try {
            HttpURLConnection c = open(url);
            if (c.getResponseCode() != 200) return "-" + c.getResponseCode();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "-1";
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Reads the source into memory as it comes and serves it to each player that connects to 127.0.0.1:port. */
    private static class Relay extends ByteArrayOutputStream {
        final ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        private boolean done;

        Relay(String source, ITellMessage callback) throws IOException {
            daemon(() -> {
                try (InputStream in = open(source).getInputStream()) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0; ) {
                        synchronized (this) {
                            write(b, 0, n);
                            notifyAll();
                        }
                    }
                } catch (IOException e) {
                    if (callback != null && !server.isClosed()) callback.tellMessage(4);
                }
                synchronized (this) {
                    done = true;
                    notifyAll();
                }
            });
            daemon(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        daemon(() -> serve(s));
                    }
                } catch (IOException ignored) {
                    // closed by playbackStop
                }
            });
        }

        private void serve(Socket s) {
            try (Socket c = s) {
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                for (String l = r.readLine(); l != null && !l.isEmpty(); l = r.readLine()) ;
                OutputStream out = c.getOutputStream();
                byte[] chunk = next(0);
                out.write(("HTTP/1.1 " + (chunk == null ? "502 Bad Gateway" : "200 OK")
                        + "\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                for (int sent = 0; chunk != null; chunk = next(sent += chunk.length)) out.write(chunk);
            } catch (IOException | InterruptedException ignored) {
                // the player went away
            }
        }

        /** The bytes after the first {@code from}, once there are some and playback is not paused; null at the end. */
        private synchronized byte[] next(int from) throws InterruptedException {
            while (!server.isClosed() && (paused || (from == count && !done))) wait(100);
            return server.isClosed() || from == count ? null : Arrays.copyOfRange(buf, from, count);
        }

        public void close() {
            try {
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
