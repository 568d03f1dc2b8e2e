package com.pelvolio.coredata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelvolio.model.AppInfo;
import com.pelvolio.model.Channel;
import com.pelvolio.model.IconInfo;
import com.pelvolio.model.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
    private static final String BAD = "<r><message>x</r>";

    /** Each reader turns its XML into its result. */
    @Test
    public void parses() {
        assertEquals("hi", XmlParser.parseNotifyXml("<r><message>hi</message></r>"));
        assertEquals("2027-01-01", XmlParser.parseUserInfo("<r><yxsj>2027-01-01</yxsj></r>"));
        assertEquals("http://h/l.png", XmlParser.parseLogoXml("<r><url>http://h/l.png</url></r>"));
        IconInfo icon = XmlParser.parseIconXml("<r><version>3</version><url>http://h/i.zip</url></r>");
        assertEquals(3, (int) ReflectionHelpers.getField(icon, "version"));
        assertEquals("http://h/i.zip", ReflectionHelpers.getField(icon, "url"));
        AppInfo app = XmlParser.parseAppXml("<r><message>new</message><vercode>404</vercode><url>http://h/u.apk</url></r>");
        assertEquals("new http http://h/u.apk", app.getMsg() + " " + app.getType() + " " + app.getUrl());
        List<Notice> guide = XmlParser.parseNoticeXml(" <tv><programme><date>2026-12-17</date><start>06:00</start>"
                + "<stop>09:00</stop><title>Morning</title></programme><x/></tv>");
        assertEquals(1, guide.size());
        assertEquals("06:00 09:00 Morning", guide.get(0).getStart() + " " + guide.get(0).getEnd() + " " + guide.get(0).getName());
        List<Channel> films = XmlParser.parseBackPlayChannelXml("<films><film><id>4</id><chid>202</chid><name>M</name>"
                + "<url>http://h/history/202</url><logo></logo></film><x/></films>");
        Channel c = films.get(0);
        assertEquals("1 4 202 M http://h/history/202 ", films.size() + " " + c.getId() + " " + c.getChId() + " "
                + c.getName() + " " + c.getHttpurl() + " " + c.getLogo());
        assertEquals("{2026-12-17=[06:00, A, 09:00, B], 2026-12-16=[]}", XmlParser.parseHistoryXml("<history>"
                + "<item name=\"2026-12-16\"/><item name=\"2026-12-17\"><prgItem><time>06:00</time><name>A</name></prgItem>"
                + "<prgItem><time>09:00</time><name>B</name></prgItem></item></history>").toString());
        assertEquals(Map.of("message", "m", "vercode", "404", "type", "http", "url", "http://h/u.apk"), XmlParser.parseUpdateXml(
                "<update><message>m</message><vercode>404</vercode><type>http</type><url>http://h/u.apk</url></update>"));
    }

    /** Bad or empty XML gives null, a login with ret or none gives false. */
    @Test
    public void badXml() {
        SQLiteUtilLive db = new SQLiteUtilLive(RuntimeEnvironment.getApplication());
        assertFalse(XmlParser.parseLoginXml(BAD, db));
        assertFalse(XmlParser.parseLoginXml("<login><ret>1</ret></login>", db));
        assertFalse(XmlParser.parseLoginXml("", db));
        assertNull(XmlParser.parseNotifyXml(BAD));
        assertNull(XmlParser.parseUserInfo(BAD));
        assertNull(XmlParser.parseLogoXml(BAD));
        assertNull(XmlParser.parseIconXml(BAD));
        assertNull(XmlParser.parseAppXml(BAD));
        assertNull(XmlParser.parseNoticeXml(BAD));
        assertNull(XmlParser.parseBackPlayChannelXml(BAD));
        assertNull(XmlParser.parseHistoryXml(BAD));
        assertNull(XmlParser.parseUpdateXml(BAD));
        assertNull(XmlParser.parseUpdateXml(null));
    }
}
