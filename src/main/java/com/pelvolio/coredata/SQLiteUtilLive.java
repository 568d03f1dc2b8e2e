/*
 * Keeps the live channel list in a local SQLite database and reads it back as Category and Channel
 * models. XmlParser.parseLoginXml opens one writable handle and calls init to empty the tables. It
 * then calls saveGrouplist and saveChannel for each entry inside its own transaction. The read
 * methods open a readable handle of their own. Favourites are stored as isflag=1 on channel rows
 * and are changed through updateChannel. They appear as the "Fav" category, which getAllCategory
 * adds after "All" and the stored groups.
 */
package com.pelvolio.coredata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvolio.App;
import com.pelvolio.R;
import com.pelvolio.model.Category;
import com.pelvolio.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class SQLiteUtilLive extends SQLiteOpenHelper {

    private static final String DB_NAME = "iptvnew"; //数据库名称
    /**
     * Raising this number makes onUpgrade drop and recreate all three tables, so stored channels
     * and favourites are lost.
     */
    private static final int DB_VERSION = 6; //数据库版本

    public SQLiteUtilLive(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table has a key or unique constraint, so identical inserts produce duplicate rows.
        // The select distinct in getChannel collapses only rows that are equal in every column.
        String channel = "create table channel(id integer,chid integer,groupid varchar(24),groupname varchar(100),name varchar(100),httpurl varchar(300),hotlink varchar(100),isflag integer,logo varchar(200),epg varchar(400))";
        db.execSQL(channel);
        String notice = "create table notice(id integer,epgname varchar(100),week varchar(300),time varchar(100),name varchar(200))";
        db.execSQL(notice);
        String grouplist = "create table grouplist(id integer,groupid varchar(24),groupname varchar(100))";
        db.execSQL(grouplist);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards the data instead of migrating it.
        String channel = "drop table if exists channel";
        db.execSQL(channel);
        String notice = "drop table if exists notice";
        db.execSQL(notice);
        String grouplist = "drop table if exists grouplist";
        db.execSQL(grouplist);
        onCreate(db);
    }
    /**
     * Uses the caller's handle, so the deletes join the caller's open transaction and roll back
     * with it.
     */
    public void init(SQLiteDatabase db) {
        db.execSQL("delete from channel");
        db.execSQL("delete from notice");
        db.execSQL("delete from grouplist");
    }

    public void saveChannel(SQLiteDatabase db, String groupid, String groupname
            , String id, String chid, String name, String httpurl
            , String hotlink, String flag, String logo, String epg) {
        // Values are bound as arguments. Numeric text sent to integer columns is stored as an
        // integer under SQLite column affinity.
        db.execSQL("insert into channel(id,chid,groupid,groupname,name,httpurl,hotlink,isflag,logo,epg)" +
                        " values(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, chid, groupid, groupname, name
                        , httpurl, hotlink, flag, logo, epg});
    }

    public void saveGrouplist(SQLiteDatabase db, String id, String groupid, String groupname) {
        // parseLoginXml passes a 1-based position as the id, so the order by id in getAllCategory
        // keeps the reply's category order.
        db.execSQL("insert into grouplist(id,groupid,groupname) values(?,?,?)",
                new Object[]{id, groupid, groupname});
    }

    /**
     * Always returns "All" first and "Fav" last, with the stored groups in between, so an empty
     * grouplist yields just those two.
     */
    public List<Category> getAllCategory() {
        List<Category> categoryList = new ArrayList<>();

        // add default 全部频道
        Category cAll = new Category();
        cAll.setId("All");
        cAll.setName(App.getInstance().getString(R.string.txt_category_all));
        categoryList.add(cAll);
        // read category from database category
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select groupid,groupname from grouplist order by id",
                new String[]{});
        while (c.moveToNext()) {
            Category cg = new Category();
            cg.setId(c.getString(c.getColumnIndex("groupid")));
            cg.setName(c.getString(c.getColumnIndex("groupname")));
            categoryList.add(cg);
        }
        c.close();

        // add default fav
        Category cFavor = new Category();
        cFavor.setId("Fav");
        cFavor.setName(App.getInstance().getString(R.string.txt_category_fav));
        categoryList.add(cFavor);

        return categoryList;
    }

    public List<Channel> getChannel(Category category) {
        List<Channel> list = new ArrayList<>();

        String sql = "select distinct * from channel";
        String[] args = new String[]{};

        String catId = category.getId();
        // "Fav" matches flagged channels in every group, "All" keeps the unfiltered query, and any
        // other id filters by groupid. The category id must be non-null, since equals is called on
        // it.
        if (catId.equals("Fav")) {
            sql = "select distinct * from channel where isflag=1";
        } else if (!catId.equals("All")) {
            sql = "select distinct * from channel where groupid=?";
            args = new String[]{catId};
        }

        // The order clause is appended after whichever branch ran, so every case sorts by id
        // ascending.
        String sqlOrder = sql + " order by id asc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sqlOrder, args);
        while (c.moveToNext()) {
            Channel channel = new Channel();
            channel.setId(c.getInt(c.getColumnIndex("id")));
            channel.setChId(c.getInt(c.getColumnIndex("chid")));
            channel.setName(c.getString(c.getColumnIndex("name")));
            channel.setHttpurl(c.getString(c.getColumnIndex("httpurl")));
            channel.setHotlink(c.getString(c.getColumnIndex("hotlink")));
            channel.setFlag(c.getInt(c.getColumnIndex("isflag")));
            channel.setLogo(c.getString(c.getColumnIndex("logo")));
            channel.setEpg(c.getString(c.getColumnIndex("epg")));
            list.add(channel);
        }
        c.close();
        return list;
    }

    /**
     * Returns null when no row has that id. When several rows match, only the first one the cursor
     * returns is used.
     */
    public Channel getChannelById(String id) {
        Channel channel = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from channel where id=?", new String[]{id});
        if (c.moveToNext()) {
            channel = new Channel();
            channel.setId(c.getInt(c.getColumnIndex("id")));
            channel.setChId(c.getInt(c.getColumnIndex("chid")));
            channel.setName(c.getString(c.getColumnIndex("name")));
            channel.setHttpurl(c.getString(c.getColumnIndex("httpurl")));
            channel.setHotlink(c.getString(c.getColumnIndex("hotlink")));
            channel.setFlag(c.getInt(c.getColumnIndex("isflag")));
            channel.setLogo(c.getString(c.getColumnIndex("logo")));
            channel.setEpg(c.getString(c.getColumnIndex("epg")));
        }
        c.close();
        return channel;
    }

    /**
     * Matches on chid, not id, so every row sharing that chid gets the new flag, such as the same
     * channel listed under two groups.
     */
    public void updateChannel(Channel channel, int flag) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update channel set isflag=? where chid=?",
                new Object[]{flag, channel.getChId()});
        db.close();
    }

}
