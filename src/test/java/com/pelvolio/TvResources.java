package com.pelvolio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper: a TV's touch mode. A TV reports config_defaultInTouchMode false, so its windows and the views not
 * yet attached to them start out of touch mode and a remote's focus stays; Robolectric's phone defaults start in it.
 * Used as a shadow of the test (with {@link #outOfTouchMode()} before the activity is built).
 */
@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject
    private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        return id != Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")
                && reflector(ResourcesReflector.class, real).getBoolean(id);
    }

    public static void outOfTouchMode() {
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ClassParameter.from(boolean.class, false));
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
