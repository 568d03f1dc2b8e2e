/*
 * Turns XML replies from the server into database rows, static CoreData settings or model objects.
 * It uses dom4j everywhere except parseUpdateXml, which uses the JDK DOM parser with DOCTYPE
 * declarations refused. parseLoginXml is the one method with side effects: it rebuilds the channel
 * and grouplist tables inside a single transaction and copies values from top-level elements of
 * the reply into CoreData. Each remaining method builds and returns a string, model, list or map,
 * and returns null for empty input or XML that fails to parse.
 */
package com.pelvolio.coredata;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvolio.model.AppInfo;
import com.pelvolio.model.Channel;
import com.pelvolio.model.IconInfo;
import com.pelvolio.model.Notice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {

    /**
     * 登录配置解析：主要是获取频道列表，根据“ret”判断
     */
    public static boolean parseLoginXml(String etXml, SQLiteUtilLive su) {
        if (TextUtils.isEmpty(etXml))
            return false;

        // One writable handle serves init and every insert, so they all share the transaction
        // begun next. The finally block ends the transaction and closes the handle.
        SQLiteDatabase db = su.getWritableDatabase();
        db.beginTransaction();
        try {
            // Emptied inside the transaction, so a refused or broken reply leaves the stored lists.
            su.init(db);
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            Iterator<Element> it = root.elementIterator();
            // Counts only categories that get a grouplist row, giving each one a 1-based id that
            // getAllCategory later sorts by.
            int groupIndex = 0;
            while (it.hasNext()) {
                Element element = it.next();
                // A ret element ends parsing with false before setTransactionSuccessful runs, so
                // finally rolls back the deletes and any rows already inserted. CoreData fields
                // assigned from elements that came before it keep their new values.
                if ("ret".equals(element.getName())) {
                    return false;
                }

                // <Category>
                if ("Category".equals(element.getName())) {
                    String groupid = element.attributeValue("id");
                    String name = element.attributeValue("name");

                    // <Channel>
                    Iterator<Element> itc = element.elementIterator();

                    // A Category with no child elements gets no grouplist row and does not advance
                    // groupIndex, so the ids stay contiguous. For example, with child counts 3, 0
                    // and 2 the saved groups get ids 1 and 2.
                    if (null != itc && itc.hasNext()) {  // 确保存在才往数据库插入
                        groupIndex++;
                        su.saveGrouplist(db, String.valueOf(groupIndex), groupid, name);
                    }

                    // Every child of a Category is stored as a channel whatever its element name,
                    // and each row repeats the category's id and name.
                    while (null != itc && itc.hasNext()) {
                        Element c = itc.next();
                        // A missing child element gives null from elementTextTrim, which is bound
                        // as SQL NULL.
                        String id = c.elementTextTrim("id");
                        String chid = c.elementTextTrim("chid");
                        String pcname = c.elementTextTrim("name");

                        String httpurl = c.elementTextTrim("httpurl");
                        String hotlink = c.elementTextTrim("hotlink");
                        String isflag = c.elementTextTrim("isflag");
                        String logo = c.elementTextTrim("logo");
                        String epg = c.elementTextTrim("epg");

                        su.saveChannel(db, groupid, name, id, chid, pcname, httpurl, hotlink, isflag, logo, epg);
                    }

                } else if ("timestamp".equals(element.getName())) {
                    // The timestamp is in seconds: eight hours are added, the sum is scaled to
                    // milliseconds, and the local clock is subtracted. For timestamp 1000, (1000 +
                    // 28800) × 1000 = 29,800,000 ms, and a local clock of 29,000,000 ms gives a
                    // timeDiff of 800,000.
                    CoreData.timeDiff = (Integer.parseInt(element.getText()) + CoreData.SECONDS_EIGHT_HOURS) * 1000L - System.currentTimeMillis();
                } else if ("stoptime".equals(element.getName())) {
                    CoreData.expiredTime = element.getText();
                } else if ("master".equals(element.getName())) {
                    CoreData.master = element.getText();
                } else if ("auth_addr".equals(element.getName())) {
                    CoreData.AUTH_URL = element.getText();
                } else if ("playbackchannel_addr".equals(element.getName())) {
                    CoreData.PLAYBACKCHANNEL_URL = element.getText();
                } else if ("icon_ver".equals(element.getName())) {
                    // Non-numeric text here or in upgrade_ver throws NumberFormatException, which
                    // the DocumentException handler does not catch. The finally block still ends
                    // the transaction without marking it successful, so the table changes roll
                    // back and the exception reaches the caller.
                    CoreData.ICON_VERSION = Integer.parseInt(element.getText());
                } else if ("icon_url".equals(element.getName())) {
                    CoreData.ICON_ZIP_URL = element.getText();
                } else if ("logo_url".equals(element.getName())) {
                    CoreData.LOGO_PNG_URL = element.getText();
                } else if ("notify".equals(element.getName())) {
                    CoreData.NOTIFY_TEXT = element.getText();
                } else if ("upgrade_ver".equals(element.getName())) {
                    CoreData.UPDATE_VERSION = Integer.parseInt(element.getText());
                } else if ("upgrade_url".equals(element.getName())) {
                    CoreData.UPDATE_APK_URL = element.getText();
                } else if ("fake_option_addr".equals(element.getName())) {
                    CoreData.FAKE_OPTION_URL = element.getText();
                }

            }
            // Reached only when the whole root was walked without a ret element. This is the only
            // place the cleared and refilled tables are committed.
            db.setTransactionSuccessful();
            return true;
        } catch (DocumentException e) {
            e.printStackTrace();
            return false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran and otherwise rolls
            // back. Every exit path passes through here.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 通知消息解析
     */
    public static String parseNotifyXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        try {
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            // Returns the text of the root's first message child, or null when that child is
            // absent. A parse failure also yields null.
            return root.elementText("message");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 更新用户信息：yxsj
     */
    public static String parseUserInfo(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        try {
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            // Same lookup as parseNotifyXml, applied to the yxsj child.
            return root.elementText("yxsj");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 回看节目单解析
     */
    public static List<Notice> parseNoticeXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        List<Notice> notices = new ArrayList<>();
        try {
            // The input is trimmed first because whitespace before an XML declaration makes the
            // parser reject the document.
            Document doc = DocumentHelper.parseText(etXml.trim());
            Element root = doc.getRootElement();
            List<Element> elements = root.elements();
            for (Element ele : elements) {
                // <programme>
                if ("programme".equals(ele.getName())) {
                    String date = ele.elementTextTrim("date");
                    String start = ele.elementTextTrim("start");
                    String stop = ele.elementTextTrim("stop");
                    String title = ele.elementTextTrim("title");

                    Notice notice = new Notice();
                    notice.setDate(date);
                    notice.setStart(start);
                    notice.setEnd(stop);
                    notice.setName(title);
                    notices.add(notice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the entries already collected and returns null rather than a
            // partial list.
            return null;
        }
        return notices;
    }

    /**
     * logo解析
     */
    public static String parseLogoXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        try {
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            // Null when the url child is absent.
            return root.elementText("url");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * iconVersion解析
     */
    public static IconInfo parseIconXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        try {
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            IconInfo iconInfo = new IconInfo();
            // A missing or non-numeric version makes Integer.parseInt throw NumberFormatException.
            // Only DocumentException is caught, so the exception reaches the caller instead of
            // null being returned.
            iconInfo.setVersion(Integer.parseInt(root.elementText("version")));
            iconInfo.setUrl(root.elementText("url"));
            return iconInfo;
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * appversion解析
     */
    public static AppInfo parseAppXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        try {
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            AppInfo appInfo = new AppInfo();
            appInfo.setMsg(root.elementText("message"));
            // Same rule as the version in parseIconXml: a missing or non-numeric vercode throws
            // past the DocumentException handler.
            appInfo.setVercode(Integer.parseInt(root.elementText("vercode")));
            // The type is fixed to "http" whatever the reply contains.
            appInfo.setType("http");
            appInfo.setUrl(root.elementText("url"));
            return appInfo;
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析回看的频道列表
     */
    public static List<Channel> parseBackPlayChannelXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        List<Channel> channels = new ArrayList<>();
        try {
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            Iterator<Element> it = root.elementIterator();
            while (it.hasNext()) {
                Element element = it.next();

                // <film...>
                if (element.getName().startsWith("film")) {
                    String id = element.elementTextTrim("id");
                    String chid = element.elementTextTrim("chid");
                    String name = element.elementTextTrim("name");
                    String httpurl = element.elementTextTrim("url");
                    String logo = element.elementTextTrim("logo");

                    Channel channel = new Channel();
                    // A missing or non-numeric id or chid throws, and the catch below turns that
                    // into null for the whole list.
                    channel.setId(Integer.parseInt(id));
                    channel.setChId(Integer.parseInt(chid));
                    channel.setName(name);
                    channel.setHttpurl(httpurl);
                    channel.setLogo(logo);

                    channels.add(channel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return channels;
    }

    /**
     * 解析播放记录，按名称倒序排列
     */
    public static Map<String, ArrayList<String>> parseHistoryXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        // The comparator reverses String's natural order, so iteration yields names from high to
        // low: "b" comes before "a".
        Map<String, ArrayList<String>> history = new TreeMap<String, ArrayList<String>>((k1, k2) -> {
            return k2.compareTo(k1);
        });

        try {
            Document doc = DocumentHelper.parseText(etXml);
            Element root = doc.getRootElement();
            Iterator<Element> it = root.elementIterator();
            while (it.hasNext()) {
                Element element = it.next();

                // <item>
                if ("item".equals(element.getName())) {
                    String name = element.attributeValue("name");

                    // <prgItem>
                    ArrayList<String> prgs = new ArrayList<>();
                    // iterate through each prgItem
                    Iterator<Element> itPrgItems = element.elementIterator("prgItem");
                    while (itPrgItems.hasNext()) {
                        Element ePrgItem = itPrgItems.next();

                        // 获取 time 元素的值
                        String time = ePrgItem.elementText("time");
                        String epgName = ePrgItem.elementText("name");
                        prgs.add(time);
                        prgs.add(epgName);
                    }
                    // A repeated name replaces the list stored for the earlier item.
                    history.put(name, prgs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return history;
    }

    public static Map<String, String> parseUpdateXml(String etXml) {
        if (TextUtils.isEmpty(etXml))
            return null;

        // The text is encoded with the platform default charset before parsing.
        InputStream is = new ByteArrayInputStream(etXml.getBytes());
        DocumentBuilder builder;
        org.w3c.dom.Document doc;
        // 创建 DocumentBuilderFactory 对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 禁止 DOCTYPE，防止外部实体注入
        try {
            // With this feature set, the parser rejects any document containing a DOCTYPE. A
            // parser that does not recognise the feature throws; that exception is ignored, and
            // parsing goes on without the restriction.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // 解析器不支持该特性
        }

        try {
            // 创建 DocumentBuilder 对象
            builder = factory.newDocumentBuilder();
            // 解析 XML 文档
            doc = builder.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            return null;
        }
        // 获取根节点
        org.w3c.dom.Element root = doc.getDocumentElement();
        // 获取子节点列表
        NodeList children = root.getChildNodes();
        // 遍历子节点列表并存储到 Map 中
        Map<String, String> result = new HashMap<>();
        // Only direct children named message, vercode, type or url are kept, and getTextContent
        // includes the text of their descendants. Whitespace text nodes and other names fall
        // through the switch. A repeated name keeps its last value, and an absent name is a
        // missing key, not a null value.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            String name = node.getNodeName();
            switch (name) {
                case "message":
                    result.put("message", node.getTextContent());
                    break;
                case "vercode":
                    result.put("vercode", node.getTextContent());
                    break;
                case "type":
                    result.put("type", node.getTextContent());
                    break;
                case "url":
                    result.put("url", node.getTextContent());
                    break;
            }
        }
        return result;
    }
}
