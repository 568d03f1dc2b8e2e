/*
 * Application subclass that keeps a static reference to itself and, at startup, fills shared
 * CoreData fields: the URL strings from resources, a zero-offset time zone for sdfZero, and the
 * IS_PHONE flag. IS_PHONE is set when the camera service reports at least one camera. getInstance
 * returns null until onCreate has run.
 */
package com.pelvolio;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.pelvolio.coredata.CoreData;

import java.util.TimeZone;

public class App extends MultiDexApplication {
    static {
        // Allow vector drawables from resources on older platforms
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set once in onCreate and read through getInstance.
     */
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before initCoreData, so code reached from there can already use getInstance.
        instance = this;

        initCoreData();
    }

    private void initCoreData() {
        // for url
        CoreData.urlBase = getString(R.string.url_base);
        CoreData.urlLive = getString(R.string.url_live);
        CoreData.urlBackPlay = getString(R.string.url_backplay);
        CoreData.urlFavor = getString(R.string.url_favor);

        // getAvailableIDs(0) lists zone IDs whose raw offset is zero, and the first of them is
        // used, so sdfZero formats in a zero-offset zone.
        CoreData.sdfZero.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));

        // A device with a camera is treated as a phone
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The camera2 CameraManager exists only from API 21, hence the version guard around
            // it.
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if(manager != null) {
                try {
                    String[] ids = manager.getCameraIdList();
                    if(ids != null && ids.length > 0) {
                        // Only ever set to true here, so on failure or no cameras the flag keeps
                        // its initial CoreData value.
                        CoreData.IS_PHONE = true;
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static App getInstance() {
        return instance;
    }
}
