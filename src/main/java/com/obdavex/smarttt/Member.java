/*
 * Member record with name, number and a checked flag that starts false, tied to its
 * ActivityMemberList.
 */
package com.obdavex.smarttt;

public class Member {

    final ActivityMemberList activity;
    public String name;
    public String number;
    public boolean checked;

    public Member(ActivityMemberList list) {
        activity = list;
    }
}
