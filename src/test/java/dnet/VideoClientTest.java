package dnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvolio.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

import host.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoClientTest {

    /** The Base64 reply of icStatic comes back decoded. */
    @Test
    public void decodes() throws IOException {
        StandInServer server = StandIn.start();
        try {
            String xml = VideoClient.icStaticDecode("http://xml.pelvolio.example:7788/history/301");
            assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<history>\n<item name=\""));
        } finally {
            server.stop();
        }
    }

    /** A reply that is not Base64 gives "+100"; UTF-8 text is decoded as such. */
    @Test
    @Config(shadows = RawStatic.class)
    public void undecodable() {
        assertEquals("+100", VideoClient.icStaticDecode("-1"));
        assertEquals("Gr\u00fc\u00dfe", VideoClient.icStaticDecode("R3LDvMOfZQ=="));
    }

    /** A library whose icStatic hands back what it is given. */
    @Implements(VideoClient.class)
    public static class RawStatic {
        @Implementation
        protected static String icStatic(String icch) {
            return icch;
        }
    }
}
