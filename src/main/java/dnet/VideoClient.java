/*
 * Declares static methods implemented in the native client library, most taking strings, integers
 * or callback objects and returning an int status or a string. The static block loads that library
 * when the class is first initialized, before any native method can run. icStaticDecode is the
 * only method written in Java: it calls icStatic, logs the raw result and returns it
 * Base64-decoded as UTF-8 text.
 */
package dnet;

import android.content.res.AssetManager;
import android.util.Base64;

import com.pelvolio.util.Log;

import java.nio.charset.StandardCharsets;

public class VideoClient {

    static {
        // Runs once when the class is initialized; if the library cannot be loaded, initialization
        // fails with UnsatisfiedLinkError and no method here is usable.
        System.loadLibrary("client");
    }

    public static native int auth(AssetManager asset, String user, String pass, String bits, int cals, String region, int type);

    public static native int icAuth(AssetManager asset, String token, String id, int cals, String fake_option, int in_sign_token, String roles, int port);

    public static native String icChlist(String cn_key, int intvl);

    public static native int icChart(String chart_key);

    public static native String icSearch(String name);

    public static native String icEmergency(String msg_key);

    public static native String icStatic(String icch);

    public static native int icFakeOption(String fake_option);

    public static native int icBigFile(String Inurl, String save_dir, ITellPercent callback, int maxt);

    public static native int vodStart(String url, String format, int slice, String file, int rate, String iid, int prio, int maxt, ITellMessage callback);

    public static native int vodPause();

    public static native int vodResume();

    public static native int vodStop();

    public static native int playbackStart(String url, int offms, int slice, ITellMessage callback, int maxt);

    public static native int playbackPause();

    public static native int playbackResume();

    public static native int playbackStop();

    public static native int getPercent();

    public static native int getServerTime();

    public static native int getPlayingTime();

    public static String icStaticDecode(String icch) {
        String ret = icStatic(icch);
        // Logs the still-encoded native result before decoding.
        Log.i("icStatic " + ret);
        try {
            // DEFAULT flags accept line breaks and padding; the decoded bytes are read as UTF-8,
            // and invalid Base64 throws IllegalArgumentException.
            ret = new String(Base64.decode(ret, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including a null result from icStatic, yields this fixed string instead
            // of propagating.
            ret = "+100";
            e.printStackTrace();
        }
        return ret;
    }
}
