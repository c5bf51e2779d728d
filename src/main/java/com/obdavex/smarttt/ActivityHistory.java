/*
 * Shows one device's history as a scrolling list. Rows are fetched from the server by start time
 * and grouped under one marker row per calendar day. queryHistory sends a request, posts a delayed
 * timeout message and shows a progress dialog. onResponse turns each JSON record into a
 * HistoryItem, drops duplicates, adds a day marker when the date changes and appends the row to
 * the adapter. The lastDate field decides where markers go, so every path that clears or trims the
 * list resets or recomputes it. Scrolling to either end, tapping the content area or searching by
 * month and day starts another query.
 */
package com.obdavex.smarttt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.smart.device.AccountUtil;
import com.smart.device.Device;
import com.smart.device.DeviceStore;
import com.smart.kt.view.KtListView;
import com.smart.kt.view.SwipeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistory extends ActivityCommon implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener  {
	
	private final String logTag = "smarttt." + ActivityHistory.class.getSimpleName();
	private final String startTimeKey = "start_time";
	private final String historyKey = "history";
	private final String dateTimeKey = "date_time";
	
	/**
	 * Each request code is one below the response code that onResponse checks for it.
	 */
	private final int queryHistoryRequest = 0x4D6;
	private final int queryHistoryResponse = 0x4D7;
	static final int deleteHistoryRequest = 0x4F8;
	private final int deleteHistoryResponse = 0x4F9;
	static final int deleteByDateRequest = 0x506;
	private final int deleteByDateResponse = 0x507;
	
	/**
	 * Message codes for handler; msgTimeout is posted requestTimeoutMs after each history query,
	 * and msgLoadMore when more rows are wanted at either end of the list.
	 */
	static final int msgDeleteRow = 123;
	static final int msgTimeout = 124;
	static final int msgDeleteTimeout = 125;
	static final int msgLoadMore = 126;
	
	/**
	 * Dialog ids passed to showDialog and removeDialog and built in onCreateDialog.
	 */
	static final int progressDialogHistory = 301;
	static final int progressDialogDelete = 302;
	
	static final int requestTimeoutMs = 10000;

	private Spinner monthSpinner;
	private Spinner dateSpinner;	
	private KtListView listView;
	View headerView;
	View footerView;
	private View contentView;
	private View selectTimeLayout;
	private Button searchButton;
	
	
	private ArrayList items;
	SimpleDateFormat	dateFormat;
	HistoryAdapter adapter;

	/**
	 * Maps a phone number to a member name found in DeviceStore, so repeated rows skip that
	 * lookup; contact names and four-digit fallbacks are not stored here.
	 */
	private HashMap nameCache = new HashMap();
	/**
	 * Written by onScroll and read by onScrollStateChanged to tell whether the list rests at its
	 * top or its bottom.
	 */
	private int firstVisibleItem;
	private int lastVisibleItem;
	
	String deviceId;

	/**
	 * Date part (yyyy-MM-dd) of the newest day marker added; null or empty means the next record
	 * always starts a new day group.
	 */
	private String lastDate;
	/**
	 * Builds yyyy-MM-dd, adding one to the zero-based month, so the result matches the date part
	 * of dateFormat strings compared in updateLastDate and onResponse.
	 */
	String formatDate(Calendar calendar) {
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DAY_OF_MONTH);
		return padTwo(y) + "-" + padTwo(m) + "-" + padTwo(d); 
	}

	/**
	 * Fills the day spinner with "01" up to the given count and selects the one-based
	 * initSelection; for 30 days and initSelection 1 the entries run "01" to "30" and index 0 is
	 * selected.
	 */
	private void populateDaySpinner(int days, int initSelection) {
		String[] items = new String[days];
		for(int i = 1; i<=days; i++ ) {
			items[i-1] = String.valueOf(i);
			if(items[i-1].length() == 1){
				items[i-1] = "0" + items[i-1];
			}
		}
		ArrayAdapter spinnerAdapter = new ArrayAdapter(this,
	            android.R.layout.simple_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    dateSpinner.setAdapter(spinnerAdapter);
	    dateSpinner.setSelection(initSelection - 1);
	}

	/**
	 * Parses one server record and appends it, preceded by a day marker when its date differs from
	 * lastDate; a record whose date_time fails to parse is skipped after its stack trace is
	 * printed.
	 */
	private void addHistoryItem(JSONObject object) {
		String dateTime = object.optString("date_time");
		int status = object.optInt("status");
		String userPhone = object.optString("phone_number");
		long historyId = object.optLong("history_id");
		long frameCounts = object.optLong("frame_counts");
		try {
			HistoryItem item = new HistoryItem(this, dateFormat.parse(dateTime), classifyStatus(status), status, userPhone, historyId, frameCounts);
			// Checked before any marker is added, so a duplicate never opens an empty day group.
			if (isUnique(item)) {
				// Only status class 2 (raw status 7 or more) gets a user name, resolved from the
				// member store, contacts or the number's last four digits.
				if (classifyStatus(status) == 2)
					item.userName = resolveName(userPhone);
				
				// Must run before adapter.add so the marker row sits above the first record of its
				// day.
				updateLastDate(dateTime);
				
				adapter.add(item);	
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Linear scan over all rows; two rows match when frame count, raw status and timestamp to the
	 * millisecond are all equal, so records already shown from an earlier page are not added
	 * twice.
	 */
	private boolean isUnique(HistoryItem item) {
		boolean isUnique = true;
		
		for (int i = 0; i < adapter.getCount(); i++) {
			
			HistoryItem old = adapter.getItem(i);

			if (old.frameCounts == item.frameCounts
					&& old.status == item.status
					&& old.time.getTimeInMillis() == item.time.getTimeInMillis()) {
				isUnique = false;
				break;
				}
		}
		
		return isUnique;
	}
	
	SwipeListener removeListener = new HistorySwipeListener(this);
	
	Handler handler = new ActivityHistoryHandler(this);
	
	final String currentDateTime() {
		return dateFormat.format(new Date());
	}

	/**
	 * Negative status gives 0, 0 to 6 gives 1, and 7 or more gives 2; for example 9 gives 2 and -1
	 * gives 0. Day markers are also built with class 0.
	 */
	private int classifyStatus(int status) {
		return status < 0 ? 0 :
				(status < 7 ? 1 : 2);
	}
	
	/**
	 * Order of lookup is cache, then the device's member store, then phone contacts, then the
	 * number's last four characters; for "12" the start index is clamped at 0, so the whole "12"
	 * is returned.
	 */
	private String resolveName(String number) {

		String name = (String)nameCache.get(number);
		if (name == null) {
			name = new DeviceStore(this).lookupMemberName(deviceId, number);
			if(name == null) name = lookupContactName(number);
			else nameCache.put(number, name);
			if (name == null)	name = number.subSequence(Math.max(0, number.length() - 4), number.length()).toString();

		}
		return name;
	}
	
	/**
	 * Left-pads single digits with a zero: 7 gives "07", 12 stays "12", and a four-digit year is
	 * unchanged.
	 */
	String padTwo(int n) {
		String s = String.valueOf(n);
		if(s != null && s.length() == 1)	s = "0" + s;
		return s;
	}
	
	/**
	 * Takes the part before the first space of a yyyy-MM-dd HH:mm:ss string. When that date
	 * differs from lastDate, it appends a marker built from the same timestamp with class and
	 * status 0, no phone, id 0 and zero frames.
	 */
	private void updateLastDate(String dateTime) {
		String[] parts = dateTime.split(" ");
		String date;
		if(parts.length > 0)
			date = parts[0];
		else return;
		
		if(lastDate == null || (date != null && date.compareTo(lastDate) != 0)) {
			lastDate = date;
			
			try {
				// Row marking the start of a new day
				HistoryItem item = new HistoryItem(this, dateFormat.parse(dateTime),
									0, 0, null, 0, 0);	
				adapter.add(item);
				adapter.notifyDataSetChanged();
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Recomputes lastDate from the last remaining row after deletions, so the next appended record
	 * is grouped correctly; an empty list resets it to null.
	 */
	private void refreshLastDate() {
		if(adapter.getCount() == 0) {
			lastDate = null;
			return;
		}
		HistoryItem item = adapter.getItem(adapter.getCount() - 1);
		lastDate = formatDate(item.time);
	}
	
	/**
	 * True only when DeviceStore holds the device and its master number equals the account's phone
	 * number; a missing device or a null number on either side gives false.
	 */
	private boolean isOwnDevice() {
		boolean result = false;
		DeviceStore store = new DeviceStore(this);
		Device device = store.getDevice(deviceId);
		if(device != null) {
			String masterNumber  = device.getMasterNumber();
			String myNumber = AccountUtil.getPhoneNumber(this);
			if(masterNumber != null && myNumber != null &&
					masterNumber.compareTo(myNumber) == 0)
				result = true;
		}
		return result;
	}
	/**
	 * Rows removed from the adapter when a delete-history response succeeds; the list is emptied
	 * after every such response.
	 */
	ArrayList pendingDeletes;
	@Override
	public void onResponse(int cmd, JSONObject jbo) {
		// Status 1 means success for all three responses; any other value leaves the rows
		// untouched but still dismisses the dialog.
		int status = jbo.optInt("status");
		if (cmd == queryHistoryResponse) {
			
			if(1 == status) {
				
				JSONArray array = jbo.optJSONArray(historyKey);
				// A visible header marks a refresh from the top, so the old rows are replaced;
				// setting lastDate to "" makes the first new record add a day marker.
				if(headerView.isShown()){
					adapter.clear();
					lastDate = "";
					adapter.notifyDataSetChanged();
				}
				
				try {
					for(int i = 0; i < array.length(); i++) {
						JSONObject object = (JSONObject) array.get(i);
						addHistoryItem(object);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			// Also runs on failure, so the progress dialog and both loading rows never stay shown.
			removeDialog(progressDialogHistory);
			headerView.setVisibility(View.INVISIBLE);
			footerView.setVisibility(View.INVISIBLE);
		} else if (cmd == deleteHistoryResponse) {
			if (status == 1) {
				for (int i = 0; i < pendingDeletes.size(); i++) {
					adapter.remove((HistoryItem) pendingDeletes.get(i));
				}
				adapter.notifyDataSetChanged();
			}
			// Runs whether or not the delete succeeded, so the next delete starts from an empty
			// set and lastDate matches the remaining rows.
			removeDialog(progressDialogDelete);
			pendingDeletes.clear();
			refreshLastDate();
		} else if (cmd == deleteByDateResponse ) {
			if (status == 1) {
				// Removes every row whose yyyy-MM-dd equals the date held in the calendar field,
				// day markers included; i steps back after each removal because the next row
				// shifts into the same index.
				for (int i = 0; i < adapter.getCount(); i++) {
					HistoryItem item = adapter.getItem(i);
					String deletedDate = formatDate(calendar);
					String itemDate = formatDate(item.time);
					
					if( itemDate.equals(deletedDate)) {
						adapter.remove(item);
						i--;
					}
				}	
				adapter.notifyDataSetChanged();
			}	
			removeDialog(progressDialogDelete);
		}
	}

	/**
	 * Returns at once when there is no network; otherwise shows the progress dialog, schedules
	 * msgTimeout after 10 s and sends phone number, device id and start time.
	 */
	public void queryHistory(String startTime) {
		if(!isNetworkConnected())	return;
		
		showDialog(progressDialogHistory);
		handler.sendEmptyMessageDelayed(msgTimeout, requestTimeoutMs);
		String phoneNumber = AccountUtil.getPhoneNumber(this);
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("phone_number", phoneNumber);
			jobj.put("device_id", deviceId);
			jobj.put("start_time", startTime);
			sendRequest(queryHistoryRequest, jobj, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the display name of the first contact whose stored number equals the string exactly,
	 * or null when none matches or no cursor is returned; any cursor returned is closed.
	 */
	public String lookupContactName(String number) {
		String name = null;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};

		Uri contactUri = Phone.CONTENT_URI;
		Cursor cursor = getContentResolver().query(contactUri, projection,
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
	
	@Override
	public void onNavRightClick() {
		// Each press of the right navigation button toggles the month and day search bar between
		// shown and gone.
		boolean isShown = selectTimeLayout.isShown();
		Log.d(logTag, "isShown:" + isShown);
		int flag = isShown ? View.GONE : View.VISIBLE;
		selectTimeLayout.setVisibility(flag);
	} 
	
	@Override
	public void onClick(View view) {
		// Month items have the form yyyy.MM, so characters 0-4 are the year and 5-7 the month;
		// month yyyy.03 with day "07" sends "yyyy-03-07 23:59:59", the last second of the chosen
		// day.
		if (view == searchButton) {
			String strDate = (String)monthSpinner.getSelectedItem();
			String selectedYear = strDate.substring(0, 4);
			String months = strDate.substring(5, 7);
			
			String arr = (String)dateSpinner.getSelectedItem();
			arr = arr.length() == 1 ? "0"+arr : arr;
			String startTime = selectedYear +"-"+ (months.length() == 1 ? "0"+months : months)+"-"+ arr+ " 23:59:59";
			queryHistory(startTime);
			// The list is emptied and lastDate reset right after sending, so the response rebuilds
			// it with fresh day markers.
			lastDate = null;
			adapter.clear();
			adapter.notifyDataSetChanged();
		} else if(view == contentView) {
			Log.d(logTag, "LinearLayout onCLick");
			if(!isNetworkConnected()) return;
			headerView.setVisibility(View.VISIBLE);
			handler.sendEmptyMessage(msgLoadMore);
			
		}
		super.onClick(view);
	}
	
	
	/**
	 * Read by the delete-by-date response to choose the day to remove; the calendars in
	 * initMonthSpinner and onItemSelected are locals and never set it.
	 */
	Calendar calendar;
	
	/**
	 * Lists the current month and the five before it, newest first, as yyyy.MM; after month 1 the
	 * counter wraps to 12 and the year drops by one, so the six entries can span two years.
	 */
	public void initMonthSpinner() {
		String[] items = new String[6];

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;

		for(int i = 0; i < 6; i++){
			String months = String.valueOf(month);
			if(months.length() == 1){
				months = "0"+months;
			}
			items[i] = year+"."+months;
			if(month == 1){
				year--;
				month = 12;
			}
			else month --;
		}
		ArrayAdapter spinnerAdapter = new ArrayAdapter(this,
	            android.R.layout.simple_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    monthSpinner.setAdapter(spinnerAdapter);
	    monthSpinner.setOnItemSelectedListener(this);
	    monthSpinner.setSelection(0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutWithNav(R.layout.activity_history);
		setTitle(R.string.history_text);
		setRightButton(R.drawable.search_selector);
		
		// The same pattern parses record times in addHistoryItem and formats currentDateTime, so
		// server times must use it.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		deviceId = getIntent().getStringExtra("device_id");
		
		selectTimeLayout = findViewById(R.id.select_time_layout);
		monthSpinner = (Spinner)findViewById(R.id.month_spinner);
		dateSpinner = (Spinner)findViewById(R.id.date_spinner);
		
		initMonthSpinner();
		
		searchButton = (Button)findViewById(R.id.search_with_time);
		searchButton.setOnClickListener(this);
		
		contentView = findViewById(R.id.content_view);
		contentView.setOnClickListener(this);
		
		listView = (KtListView)findViewById(R.id.history_list);
		// Two separate inflations of the same loading layout serve as the top and bottom
		// indicators; both are added to the list before setAdapter is called.
		footerView = getLayoutInflater().inflate(R.layout.load, null);
		headerView = getLayoutInflater().inflate(R.layout.load, null);

		items = new ArrayList();
			
		adapter = new HistoryAdapter(this, this, items);
		adapter.setHandler(handler);
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		listView.setOnScrollListener(this);
		listView.setRemoveListener(removeListener);		
		listView.setOnItemClickListener(this);
		
		isMaster = isOwnDevice();
		
		// Start time of the first query, sent before any day is chosen in the search bar.
		String startTime = "0000-00-00 00:00:00";		
		queryHistory(startTime);
		
		pendingDeletes = new ArrayList();
		
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch(id) {
		case progressDialogHistory:
			progressDialog = new ProgressDialog(this);       
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);       
			progressDialog.setMessage(getString(R.string.progress_download_history));       
			progressDialog.setIndeterminate(false);      
			progressDialog.setCancelable(false);
			
			dialog = progressDialog;
			break;
		case progressDialogDelete:
			progressDialog = new ProgressDialog(this);       
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);       
			progressDialog.setMessage(getString(R.string.progress_delete_history));       
			progressDialog.setIndeterminate(false);      
			progressDialog.setCancelable(false);
			
			dialog = progressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	boolean isMaster;
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Tapping a row only hides the search bar.
		selectTimeLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		if(parent == monthSpinner) {
			String strDate = (String)monthSpinner.getSelectedItem();
			int y = Integer.valueOf(strDate.substring(0, 4));
			int m = Integer.valueOf(strDate.substring(5, 7));

			Calendar calendar = Calendar.getInstance();
			int nowY = calendar.get(Calendar.YEAR);
			int nowM = calendar.get(Calendar.MONTH)+1;
			int nowD = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.set(Calendar.YEAR, y);
			calendar.set(Calendar.MONTH, m - 1);
			calendar.set(Calendar.DAY_OF_MONTH,1);
			int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			Log.d(logTag, "onItemSelected, y: " + y + ", m: " + m + ", nowY: " + nowY + ", nowM: " + nowM);
			if(nowY != y || nowM != m) nowD = 1;
			populateDaySpinner(days, nowD);
			
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.d(logTag, "onScroll,firstVisibleItem:" + firstVisibleItem+"visibleItemCount"+visibleItemCount);
		this.firstVisibleItem = firstVisibleItem;
		// Subtracting 2 allows for the header and footer rows; with a header, 10 records and a
		// footer, showing rows 5 to 11 gives 5 + 7 - 2 = 10, equal to the adapter count, which
		// counts as the bottom.
		this.lastVisibleItem = firstVisibleItem+visibleItemCount- 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(!isNetworkConnected()) return;
		Log.d(logTag, "onScrollStateChanged,fistViewItem:"+firstVisibleItem+"lastItem"+lastVisibleItem);
		if(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if(firstVisibleItem == 0) {
				//refresh data
				headerView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(msgLoadMore);
			} else if(lastVisibleItem == adapter.getCount()){

				footerView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(msgLoadMore);

			}

		}
	}

}
