/*
 * Lists the members of the device named by the "device_id" intent extra, under the master's name
 * and number. onCreate loads the Device from DeviceStore, sets isMaster by comparing the master
 * number with the account's number, and turns each member number into a Member with a display
 * name. Removal goes through a swipe listener and a MemberHandler. A remove response with status 1
 * deletes the selected member from DeviceStore and from the adapter.
 */
package com.obdavex.smarttt;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.device.AccountUtil;
import com.smart.device.Device;
import com.smart.device.DeviceStore;
import com.smart.kt.view.KtListView;
import com.smart.kt.view.SwipeListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ActivityMemberList extends ActivityCommon {

	private final String logTag = "smarttt." + ActivityMemberList.class.getSimpleName();
	
	/**
	 * onResponse handles only removeResponse, one above the request code.
	 */
	public final int removeRequest = 0x4EB;
	public final int removeResponse = 0x4EC;
	
	private final int requestCode = 0x97;

	private TextView masterNameView;
	private TextView masterNumberView;

	private ArrayList members;
	
	KtListView listView;
	MemberAdapter memberAdapter;
	boolean isMaster;
	Device device;
	/**
	 * Must hold the member whose removal was requested before the response arrives, because a
	 * success response deletes it by this reference and by its number.
	 */
	Member selectedMember;
	
	SwipeListener removeListener = new MemberSwipeListener(this);
	/**
	 * Returns the first contact whose number equals the string exactly, or null; any cursor
	 * returned is closed.
	 */
	public String lookupContactName(String number) {
		
		String name = null;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};

		Uri contactUri = Phone.CONTENT_URI;
		Cursor cursor = getContentResolver().query(contactUri,  projection,
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
				new String[] { String.valueOf(number) },
				null);

		if (cursor == null) {
			Log.d(logTag, "get People by number: null");
		} else if (cursor.moveToNext()) {
			name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		if (cursor != null) {
			cursor.close();
		}

		return name;
	}
	
	private DeviceStore deviceDb;
	/**
	 * True only when the master number and the account's number are both non-null and equal.
	 */
	private boolean isMaster() {
		String master = device.getMasterNumber();
		String user = AccountUtil.getPhoneNumber(this);
		return master != null && user != null 
				&& master.compareTo(user) == 0;
	}
	
	/**
	 * Tries the name stored for this device's member, then the contacts, then the number's last
	 * four characters; "0001234" with no stored or contact name shows "1234".
	 */
	private String getDisplayName(String number) {
		String name = deviceDb.lookupMemberName(device.getDeviceId(), number);
		if(name == null) name = lookupContactName(number);
		
		if(name == null) name = number.subSequence(number.length() - 4, number.length()).toString();
		return name;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutWithNav(R.layout.activity_member_list);
		setRightButton(0);
		setTitle(R.string.member_list);
		
		String deviceId = getIntent().getStringExtra("device_id");
		deviceDb = new DeviceStore(this);
		device = deviceDb.getDevice(deviceId);
		// device is used without a null check from here on, so the intent must name a device
		// present in DeviceStore.
		isMaster = isMaster();

		masterNameView = (TextView)findViewById(R.id.master_name);
		String masterName = getDisplayName(device.getMasterNumber());
		masterNameView.setText(masterName);
		
		masterNumberView = (TextView)findViewById(R.id.master_number);
		masterNumberView.setText(device.getMasterNumber());
		
		listView = (KtListView)findViewById(R.id.member_list);
		
		members = new ArrayList();
		ArrayList numbers = device.getMembers();
		Iterator it = numbers.iterator();
		while(it.hasNext()) {
			String number = (String) it.next();
			Member member = new Member(this);
			member.number = number;
			member.name = getDisplayName(number);
			members.add(member);
		}
		
		memberAdapter = new MemberAdapter(this,this, members);
		
		memberAdapter.setHandler(handler);
		listView.setAdapter(memberAdapter);
		
		listView.setRemoveListener(removeListener);
		
	}
	
	Handler handler = new MemberHandler(this);
	
	@Override
	public void onResponse(int cmd, JSONObject jbo) {
		if (cmd == removeResponse) {
			int resId = 0;
			int status = jbo.optInt("status");				
			// Statuses 0 and 2 only show a message; any other status changes nothing and shows
			// nothing.
			switch (status) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				// The store is updated before the adapter, so on success the member is gone from
				// both.
				new DeviceStore(this).removeMember(device.getDeviceId(), selectedMember.number);
				memberAdapter.remove(selectedMember);
				memberAdapter.notifyDataSetChanged();
				break;
			case 2:
				resId = R.string.error;
				break;
			default:
				break;
			}
			
			// Any other status has no text to show.
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
}
