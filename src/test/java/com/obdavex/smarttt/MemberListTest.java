/*
 * Tests the member list screen of a device with three members. One member has a remark saved in
 * DeviceStore, one is found among the phone's contacts through the Contacts provider, and one has
 * neither. shown() reads each adapter row's name and number. The master's swipe-delete is checked
 * on screen, on the Backend record, and in DeviceStore after its static map is cleared.
 */
package com.obdavex.smarttt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.smart.device.DeviceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;

/** The members of a device, and the master removing one. */
@RunWith(RobolectricTestRunner.class)
public class MemberListTest {
	static final String CONTACT = "13700005678";
	static final String OTHER = "13600004321";
	Backend backend;
	String id;

	/** The phone's contacts: one person. It keeps the cursors it hands out, for a test to see each closed. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so the tests and the instance Robolectric registers share it; register() empties
		 * it.
		 */
		static final List<Cursor> cursors = new ArrayList<Cursor>();

		static void register() {
			cursors.clear();
			// Registered under the "com.android.contacts" authority, so contact lookups reach this
			// class.
			Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		}

		static boolean allClosed() {
			for (Cursor c : cursors) {
				if (!c.isClosed()) {
					return false;
				}
			}
			// Returns false when no query was made, so a test can't pass without any lookup.
			return !cursors.isEmpty();
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "display_name", "data1" });
			// Only args[0] is compared, as a phone number. Any other number gets an empty cursor,
			// and indexing args[0] needs at least one selection argument.
			if (CONTACT.equals(args[0])) {
				cursor.addRow(new Object[] { "小王", CONTACT });
			}
			// Every cursor is kept, empty ones included.
			cursors.add(cursor);
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		id = DeviceDetailTest.device(backend, DeviceDetailTest.MEMBER, CONTACT, OTHER);
		// Gives MEMBER a remark, which the list shows as that member's name.
		DeviceDetailTest.store().updateMemberRemark(id, DeviceDetailTest.MEMBER, "妈妈");
		Contacts.register();
	}

	/** Each row's name and number. */
	static List<String> shown(ActivityMemberList a) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < a.memberAdapter.getCount(); i++) {
			View row = a.memberAdapter.getView(i, null, a.listView);
			rows.add(DeviceDetailTest.text(row, R.id.member_name) + " " + DeviceDetailTest.text(row, R.id.member_number));
		}
		return rows;
	}

	@Test
	public void masterSeesTheMembersAndRemovesOne() throws Exception {
		ActivityMemberList a = DeviceDetailTest.open(ActivityMemberList.class, DeviceDetailTest.MASTER, id);
		assertEquals("0001", DeviceDetailTest.text(a, R.id.master_name));
		assertEquals(DeviceDetailTest.MASTER, DeviceDetailTest.text(a, R.id.master_number));
		// OTHER has neither a remark nor a contact match and shows the last four digits of
		// 13600004321, "4321".
		assertEquals(Arrays.asList("妈妈 " + DeviceDetailTest.MEMBER, "小王 " + CONTACT, "4321 " + OTHER), shown(a));

		// List position 1 is CONTACT's row, so the delete removes that member.
		HistoryTest.swipeLeft(a.listView, 1).findViewById(R.id.delete_btn).performClick();
		DeviceDetailTest.awaitToast("操作成功");
		assertEquals(Arrays.asList("妈妈 " + DeviceDetailTest.MEMBER, "4321 " + OTHER), shown(a));
		assertEquals("[\"" + DeviceDetailTest.MEMBER + "\",\"" + OTHER + "\"]", backend.devices.get(id).getString("member_list"));
		// Clearing DeviceStore's static map makes getDevice check the members without any device
		// kept from earlier in the test.
		DeviceStore.devices.clear();
		assertEquals(Arrays.asList(DeviceDetailTest.MEMBER, OTHER), DeviceDetailTest.store().getDevice(id).getMembers());
	}

	@Test
	public void aMemberCannotRemoveMembers() throws Exception {
		ActivityMemberList a = DeviceDetailTest.open(ActivityMemberList.class, DeviceDetailTest.MEMBER, id);
		// For a member, swiping a row leaves its delete button hidden.
		assertEquals(View.GONE, HistoryTest.swipeLeft(a.listView, 1).findViewById(R.id.delete_btn).getVisibility());
	}
}
