// Stand-in for the Surface a device's SurfaceHolder gives libvlc's video output (org.videolan.libvlc.AWindow):
// Robolectric's fake holder has none (getSurface() is null), so this shadow hands AWindow's surface helper a
// Surface of its own; the views then count as ready, as they do on a device once the surface exists.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "org.videolan.libvlc.AWindow$SurfaceHelper", isInAndroidSdk = false)
public class ShadowVlcWindow {
    @RealObject
    private Object realObject;

    /** An ImageReader's Surface is valid in both of Robolectric's graphics modes. */
    @Implementation
    protected void setSurface(Surface surface) {
        reflector(SurfaceHelperReflector.class, realObject).setSurface(surface != null ? surface
                : ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1).getSurface());
    }

    @ForType(className = "org.videolan.libvlc.AWindow$SurfaceHelper")
    interface SurfaceHelperReflector {
        @Direct
        void setSurface(Surface surface);
    }
}
