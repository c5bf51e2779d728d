/*
 * Plain mutable record. HorizontalItemAdapter reads only its type and displayName.
 */
package com.obdavex.smarttt.view;

/**
 * One entry of the device detail member row. Type 0 is a person (the master or a member),
 * type 1 the trailing "add member" entry.
 */
public class MemberItem {
	public boolean isMaster;
	public String number;
	public String displayName;
	public int type;
}
