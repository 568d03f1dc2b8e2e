package com.pelvolio.model;

import com.pelvolio.coredata.CoreData;

import java.text.ParseException;

/**
 * One programme of a channel's guide: date (yyyy-MM-dd), start and end (HH:mm), name.
 */
public class Notice {
    private String date;
    private String start;
    private String end;
    private String name;

    public void setDate(String date) {
        this.date = date;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Whether the programme is on now, on the server's clock (timeDiff), read as the catch-up
     * times are read (sdfZero).
     */
    public boolean getPlaying() {
        try {
            long begin = CoreData.sdfZero.parse(date + start).getTime();
            long stop = CoreData.sdfZero.parse(date + end).getTime();
            long now = System.currentTimeMillis() + CoreData.timeDiff;
            return begin <= now && now < stop;
        } catch (ParseException e) {
            return false;
        }
    }
}
