/*
 * One history row: a Calendar holding the given date, the row type, status, phone number, id and
 * frame count, plus a selected flag that starts false. userName is left unset by the constructor.
 */
package com.obdavex.smarttt;

import java.util.Calendar;
import java.util.Date;

public class HistoryItem {

    public Calendar time;
    public int type;
    public int status;
    public String phoneNumber;
    public String userName;
    public long id;
    public boolean selected;
    public long frameCounts;

    final ActivityHistory history;

    public HistoryItem(ActivityHistory activity, Date date, int type, int state,
            String phoneNumber, long id, long frameCounts) {
        history = activity;
        // A new Calendar is built and set from date, so later changes to the passed Date do not
        // change time.
        time = Calendar.getInstance();
        time.setTime(date);
        this.type = type;
        status = state;
        this.phoneNumber = phoneNumber;
        this.id = id;
        selected = false;
        this.frameCounts = frameCounts;
    }

    /**
     * Calendar.getTime builds a new Date from the calendar's current time.
     */
    public Date getDate() {
        return time.getTime();
    }

    public void setSelected(boolean checked) {
        selected = checked;
    }
}
