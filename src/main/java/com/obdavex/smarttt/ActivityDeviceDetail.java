/*
 * Shows and edits one stored device. onCreate loads the device from DeviceStore using the
 * "device_id" extra, decides whether the phone's own number is the device's master, and initViews
 * fills in the name, battery, SSID, position radios, call count and a sorted alert list, locking
 * the editing controls for non-masters. Renames, type changes and unbind or delete are sent as
 * JSON through the inherited sendRequest. onResponse changes local state only when the reply has
 * status 1, using the pending name or type. Child screens started for a result trigger
 * reloadDevice by returning 100, and a member-change receiver is registered only between onResume
 * and onPause.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavex.smarttt.pattern.PatternPrefs;
import com.obdavex.smarttt.view.HorizontalItemAdapter;
import com.obdavex.smarttt.view.MemberItem;
import com.obdavex.smarttt.view.MyHorizontalScrollView;
import com.smart.device.Alert;
import com.smart.device.AccountUtil;
import com.smart.device.AlertComparator;
import com.smart.device.Device;
import com.smart.device.DeviceStore;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks on its own views arrive through onClick and taps on alert rows through onItemClick.
 * sendRequest, setRightButton and setLayoutWithNav are called here without being defined, so they
 * come from the superclass.
 */
public class ActivityDeviceDetail
  extends ActivityCommon
  implements AdapterView.OnItemClickListener
{
  private AlertAdapter alertAdapter;
  private View alertLayout;
  private RelativeLayout alertAddLayout;
  private ListView alertTimeList;
  /**
   * Working copy of the device's alerts, sorted with AlertComparator. It is cleared and refilled
   * in place, and the adapter is then notified, rather than replacing the list.
   */
  private ArrayList alerts;
  private View alertTimeDetail;
  private ImageView alertTimeImg;
  private TextView batteryView;
  private TextView cellView;
  /**
   * Radio id of the last type the server accepted; onResponse checks it again when a type change
   * fails.
   */
  private int checkedId;
  Device device;
  DeviceStore deviceStore;
  private ImageView editNameImg;
  private boolean isMaster;
  String logTag = "smarttt.DeviceDetail";
  private String nickNameKey = "nick_name";
  TextView nickNameView;
  private RadioGroup positionGroup;
  /**
   * A type change waiting for a reply; it is copied into checkedId and the store only when the
   * status is 1.
   */
  int pendingCheckedId;
  int pendingType;
  private String pendingNickName;
  private View memberTitleLayout;
  private ImageView memberArrowImg;
  private Button unbindButton;
  HorizontalItemAdapter itemAdapter;
  MyHorizontalScrollView horizontalScrollView;
  /**
   * Dialog ids for showDialog. They are compile-time constants, which lets onCreateDialog use them
   * as switch case labels.
   */
  private final int renameDialogId = 1088;
  static final int memberRenameDialogId = 1089;
  private final int unbindDialogId = 1090;
  /**
   * The Request codes go out with requests, and onResponse branches on the Result codes.
   */
  private final int nickNameRequest = 1229;
  private final int nickNameResult = 1230;
  static final int positionRequest = 1231;
  private final int positionResult = 1232;
  private final int unbindRequest = 1257;
  private final int unbindResult = 1258;
  private final int deleteRequest = 1264;
  private final int deleteResult = 1265;
  /**
   * The array index is the device type (0 door, 1 window, 2 drawer, 3 other), which initViews and
   * indexOfRadio rely on.
   */
  private int[] radioIds = { R.id.radio_door, R.id.radio_window, R.id.radio_drawer, R.id.radio_other };
  private ImageView ssidImg;
  private TextView ssidView;
  BroadcastReceiver memberChangeReceiver;
  RadioGroup.OnCheckedChangeListener positionChangeListener = new DeviceTypeChangeListener(this);
  String selectedNumber;
  int selectedPosition;
  
  public ActivityDeviceDetail()
  {
    // The receiver keeps a reference to this activity; it is registered in onResume and
    // unregistered in onPause.
    this.memberChangeReceiver = new MemberChangeReceiver(this);
  }
  
  private void startDeviceActivity(Class clazz)
  {
    Intent intent = new Intent(this, clazz);
    intent.putExtra("device_id", this.device.getDeviceId());
    // Request code 0 is never checked; onActivityResult reloads only when the result code is 100.
    startActivityForResult(intent, 0);
  }
  
  int indexOfRadio(int radioId)
  {
    int index;
    // Linear scan that returns the first matching index, or radioIds.length (4) when radioId is
    // none of the four; for example, radio_drawer gives 2.
    for (index = 0; (index < this.radioIds.length) && (radioId != this.radioIds[index]); index++) {}
    return index;
  }
  
  private boolean isValidName(String name)
  {
    return name.matches("^[a-z0-9A-Z\\u4e00-\\u9fa5]+$");
  }
  
  private boolean isSafeName(String name)
  {
    boolean result = false;
    if (isValidName(name))
    {
      String[] keywords = { "insert", "select", "update", "drop", "delete" };
      for (int i = 0; i < keywords.length; i++) {
        // Plain case-sensitive substring test: "mydrop" is rejected, while "MyDrop" passes.
        if (name.indexOf(keywords[i]) != -1) {
          return result;
        }
      }
      return true;
    }
    return false;
  }
  
  private String resolveDisplayName(String member)
  {
    // Lookup order is the name stored for this device, then the phone's contacts, then the last
    // four characters of the number.
    String name = this.deviceStore.lookupMemberName(this.device.getDeviceId(), member);
    if (name == null) {
      name = getContactName(member);
    }
    if (name == null) {
      // The number must have at least four characters; "5550001234" gives "1234".
      return (String)member.subSequence(member.length() - 4, member.length());
    }
    return name;
  }
  
  final void buildMemberItems()
  {
    // The order is fixed: the master first, then members in store order, then the optional type 1
    // entry last.
    ArrayList<MemberItem> memberItems = new ArrayList();
    MemberItem masterItem = new MemberItem();
    masterItem.isMaster = true;
    masterItem.number = this.device.getMasterNumber();
    masterItem.displayName = resolveDisplayName(masterItem.number);
    masterItem.type = 0;
    memberItems.add(masterItem);
    ArrayList<String> members = this.device.getMembers();
    for (String member : members)
    {
      MemberItem item = new MemberItem();
      item.number = member;
      // Null member entries are dropped, so the list holds one item per non-null member.
      if (member != null)
      {
        item.displayName = resolveDisplayName(item.number);
        item.isMaster = false;
        item.type = 0;
        memberItems.add(item);
      }
    }
    if (this.isMaster)
    {
      MemberItem memberItem = new MemberItem();
      memberItem.type = 1;
      memberItems.add(memberItem);
    }
    this.horizontalScrollView = ((MyHorizontalScrollView)findViewById(R.id.id_horizontalScrollView));
    // A new adapter is built from this list on each call, and item clicks go to a
    // MemberItemClickListener that holds this activity.
    this.itemAdapter = new HorizontalItemAdapter(this, memberItems);
    this.horizontalScrollView
      .setOnItemClickListener(new MemberItemClickListener(this));
  }
  
  /**
   * A master unbinds by sending its own number as phone_number. A member deletes by sending the
   * master's id as phone_number and its own number as member_number.
   */
  final void sendUnbindOrDelete()
  {
    try
    {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("device_id", this.device.getDeviceId());
      int requestCode;
      int progressText;
      if (this.isMaster)
      {
        requestCode = this.unbindRequest;
        progressText = R.string.progress_unbind_device;
        jsonObject.put("phone_number", AccountUtil.getPhoneNumber(this));
      }
      else
      {
        requestCode = this.deleteRequest;
        progressText = R.string.progress_delete_device;
        jsonObject.put("phone_number", this.device.getMasterNumber());
        jsonObject.put("member_number", AccountUtil.getPhoneNumber(this));
      }
      // Both branches use the same call; onResponse treats unbind and delete replies alike and
      // removes the device locally on status 1.
      sendRequest(requestCode, jsonObject, progressText);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  private boolean isMasterDevice()
  {
    String master = this.device.getMasterNumber();
    String tel = AccountUtil.getPhoneNumber(this);
    // Not the master when either number is missing; otherwise the result is exact string equality
    // through compareTo.
    return (master != null) && (tel != null) && (master.compareTo(tel) == 0);
  }
  
  public void initViews()
  {
    setTitle(R.string.device_detail_text);
    setRightButton(0);
    Resources res = getResources();
    this.nickNameView = ((TextView)findViewById(R.id.nick_name_text));
    
    this.nickNameView.setText(this.device.getNickName());
    this.editNameImg = ((ImageView)findViewById(R.id.edit_name_img));
    this.editNameImg.setOnClickListener(this);
    this.batteryView = ((TextView)findViewById(R.id.battery_title));
    String battery = res.getString(R.string.remain_battery_text, this.device.getBattery());
    this.batteryView.setText(battery);
    this.ssidView = ((TextView)findViewById(R.id.ssid_text));
    this.ssidView.setText(this.device.getSsid());
    this.ssidImg = ((ImageView)findViewById(R.id.ssid_img));
    this.ssidImg.setOnClickListener(this);
    this.positionGroup = ((RadioGroup)findViewById(R.id.position_group));
    // device.getType() must be 0 to 3 so it can index radioIds.
    this.checkedId = this.radioIds[this.device.getType()];
    // The initial check happens before the listener is attached, so filling in the view does not
    // fire positionChangeListener.
    this.positionGroup.check(this.checkedId);
    this.positionGroup.setOnCheckedChangeListener(this.positionChangeListener);
    RadioButton radio;
    if (!this.isMaster)
    {
      radio = (RadioButton)findViewById(R.id.radio_window);
      radio.setClickable(false);
      radio.setBackgroundResource(R.drawable.radio_member_window_selector);
      radio = (RadioButton)findViewById(R.id.radio_door);
      radio.setClickable(false);
      radio.setBackgroundResource(R.drawable.radio_member_door_selector);
      radio = (RadioButton)findViewById(R.id.radio_drawer);
      radio.setClickable(false);
      radio.setBackgroundResource(R.drawable.radio_member_drawer_selector);
      radio = (RadioButton)findViewById(R.id.radio_other);
      radio.setClickable(false);
      radio.setBackgroundResource(R.drawable.radio_member_other_selector);
    }
    this.cellView = ((TextView)findViewById(R.id.cell));
    String cell = res.getString(R.string.phone_call_text, this.device.getPhoneAlertTimes());
    this.cellView.setText(cell);
    this.alertLayout = findViewById(R.id.alert_layout);
    this.alertLayout.setOnClickListener(this);
    this.alertTimeImg = ((ImageView)findViewById(R.id.alert_time_img));
    this.alertTimeImg.setOnClickListener(this);
    this.alertTimeDetail = findViewById(R.id.alert_time_detail_layout);
    
    this.alertTimeList = ((ListView)findViewById(R.id.alert_time_list));
    this.alerts = new ArrayList();
    this.alerts.addAll(this.device.getAlerts());
    // Sorted here and again in reloadDevice so the row order follows AlertComparator.
    Collections.sort(this.alerts, new AlertComparator());
    this.alertAdapter = new AlertAdapter(this, this.alerts);
    this.alertTimeList.setAdapter(this.alertAdapter);
    this.alertTimeList.setOnItemClickListener(this);
    
    this.alertAddLayout = ((RelativeLayout)findViewById(R.id.alert_add_layout2));
    this.alertAddLayout.setOnClickListener(this);
    
    this.memberTitleLayout = findViewById(R.id.member_title_layout);
    this.memberTitleLayout.setOnClickListener(this);
    this.memberArrowImg = ((ImageView)findViewById(R.id.member_arrow_img));
    this.memberArrowImg.setOnClickListener(this);
    
    this.unbindButton = ((Button)findViewById(R.id.btn_unbind));
    // Members get a delete label and no reconfigure or rename entry points.
    if (!this.isMaster)
    {
      this.unbindButton.setText(R.string.delete_text);
      this.ssidImg.setVisibility(View.GONE);
      this.editNameImg.setVisibility(View.GONE);
    }
    this.unbindButton.setOnClickListener(this);
  }
  
  /**
   * Reads "status" from the reply (0 when absent, as optInt returns) and branches on requestCode.
   * Status 1 applies the pending change, and 0 and 2 map to time-out or failure messages. For
   * rename and type change, any other status shows nothing, while for unbind or delete every
   * status other than 1 shows the error.
   */
  @Override
  public void onResponse(int requestCode, JSONObject response)
  {
    int messageId;
    int status = response.optInt("status");
    if (requestCode == this.nickNameResult) {
      switch (status)
      {
      case 1: 
        // The name goes into the device object, the label and the store only after the server
        // accepts it, and then the dev_name_change broadcast is sent.
        this.device.setNickName(this.pendingNickName);
        this.nickNameView.setText(this.pendingNickName);
        this.deviceStore.renameDevice(this.device.getDeviceId(), this.pendingNickName);
        
        Intent intent = new Intent();
        intent.setAction("com.obdavex.smarttt.dev_name_change");
        sendBroadcast(intent);
        
        messageId = R.string.success;
        break;
      case 0: 
        messageId = R.string.time_out;
        break;
      case 2: 
        messageId = R.string.dev_nick_name_fail;
        break;
      default: 
        messageId = 0;
      }
      if (messageId != 0) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
      }
    } else if ((requestCode == this.unbindResult) || (requestCode == this.deleteResult)) {
      if (status == 1)
      {
        // The device is removed from the store and DEVICE_CHANGE is broadcast before finish closes
        // the screen.
        this.deviceStore.removeDevice(this.device.getDeviceId());
        Intent intent = new Intent();
        intent.setAction("com.kt.smarttt.DEVICE_CHANGE");
        sendBroadcast(intent);
        finish();
      }
      else
      {
        Toast.makeText(this, R.string.error_unbind, Toast.LENGTH_SHORT).show();
      }
    }
    // 处理修改设备类型的响应
    else if (requestCode == this.positionResult)
    {
      if ((status == 0) || (status == 2))
      {
        // The user's tap has already moved the selection, so checking the confirmed id again
        // restores the previous type on screen.
        this.positionGroup.check(this.checkedId);
        messageId = R.string.error_change_type;
      }
      else if (status == 1)
      {
        this.checkedId = this.pendingCheckedId;
        this.deviceStore.setDeviceType(this.device.getDeviceId(), this.pendingType);
        messageId = R.string.success;
      }
      else
      {
        messageId = 0;
      }
      if (messageId != 0) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
      }
    }
  }
  
  /**
   * Sizes the list so every row fits without scrolling: each row counts as 60dp, plus one divider
   * between each pair of rows. Example: 3 alerts at density 2.0 with a 1px divider gives 3×120 +
   * 1×2 = 362px.
   */
  public void setListHeight(ListView listView)
  {
    Log.d(this.logTag, "set list view height");
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null) {
      return;
    }
    float base = 60.0F;
    int listHeight = 0;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int itemHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base, metrics);
    for (int index = 0; index < listAdapter.getCount(); index++) {
      listHeight += itemHeight;
    }
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = (listHeight + listView.getDividerHeight() * 
      (listAdapter.getCount() - 1));
    listView.setLayoutParams(params);
    
    // alertTimeDetail must be a LinearLayout and must sit in a LinearLayout parent for these
    // params. It gets the list's height and keeps its own width.
    LinearLayout detailLayout = (LinearLayout)this.alertTimeDetail;
    ViewGroup.LayoutParams vlp = detailLayout.getLayoutParams();
    
    int w = vlp.width;
    int h = params.height;
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
    detailLayout.setLayoutParams(lp);
  }
  
  public void reloadDevice()
  {
    // Fetches the device again by id, replacing the held Device object, so later reads see the
    // store's current data.
    this.device = this.deviceStore.getDevice(this.device.getDeviceId());
    this.alerts.clear();
    this.alerts.addAll(this.device.getAlerts());
    Collections.sort(this.alerts, new AlertComparator());
    // Together with the check in onClick, the add row is offered only while fewer than three
    // alerts exist.
    if (this.alerts.size() > 2) {
      this.alertAddLayout.setVisibility(View.GONE);
    }
    this.alertAdapter.notifyDataSetChanged();
    // The height is recomputed because the alert count may have changed.
    setListHeight(this.alertTimeList);
  }
  
  public void changeNickName(String nickName)
  {
    Log.d(this.logTag, "change nick name:" + nickName);
    // A rejected name only shows a toast and sends nothing; pendingNickName is set only for names
    // that pass.
    if (!isSafeName(nickName))
    {
      Toast.makeText(this, "您输入的名字含有非法字符，请重新输入", Toast.LENGTH_LONG).show();
      return;
    }
    // Kept until onResponse confirms the rename with status 1.
    this.pendingNickName = nickName;
    try
    {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("device_id", this.device.getDeviceId());
      jsonObject.put(this.nickNameKey, nickName);
      sendRequest(this.nickNameRequest, jsonObject, R.string.progress_change_nick_name);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
  
  public String getContactName(String phoneNumber)
  {
    String contactName = null;
    String[] projection = { "display_name", "data1" }; //data1是号码
    // Exact match on the stored number column, so a number saved in a different format does not
    // match.
    Cursor cursor = getContentResolver().query(
      ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
      projection,
      "data1 = ?",
      new String[] { phoneNumber },
      null);
    if (cursor == null)
    {
      Log.d(this.logTag, "get People by number: null");
    }
    else if (cursor.moveToNext())
    {
      //游标从上往下走
      contactName = cursor.getString(cursor.getColumnIndex("display_name"));
    }
    // Closed on every path where a cursor was returned.
    if (cursor != null) {
      cursor.close();
    }
    return contactName;
  }
  
  @Override
  public void onNavBack()
  {
    // Returns 100, the same code this screen treats as a reload signal in onActivityResult.
    setResult(100);
    finish();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Any child that returns 100 triggers a reload, whatever the request code.
    if (resultCode == 100) {
      reloadDevice();
    }
  }
  
  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    if ((v == this.alertLayout) || (v == this.alertTimeImg)) {
      // Toggles the alert panel; isShown is false when the panel or any ancestor is hidden.
      if (this.alertTimeDetail.isShown())
      {
        this.alertTimeImg.setImageResource(R.drawable.arrow_right);
        this.alertTimeDetail.setVisibility(View.GONE);
        this.alertAddLayout.setVisibility(View.GONE);
      }
      else
      {
        // The height is set before the panel is shown so it opens at its full row count.
        setListHeight(this.alertTimeList);
        this.alertTimeImg.setImageResource(R.drawable.arrow_down);
        this.alertTimeDetail.setVisibility(View.VISIBLE);
        // The add row appears only while fewer than three alerts exist.
        if (this.alerts.size() < 3) {
          this.alertAddLayout.setVisibility(View.VISIBLE);
        }
      }
    } else if (v == this.editNameImg) {
      showDialog(this.renameDialogId);
    } else if ((v == this.memberArrowImg) || (v == this.memberTitleLayout)) {
      Intent intent = new Intent();
      intent.setClass(this, ActivityMemberList.class);
      intent.putExtra("device_id", this.device.getDeviceId());
      startActivity(intent);
    } else if (v == this.unbindButton) {
      showDialog(this.unbindDialogId);
    } else if (v == this.ssidImg) {
      Intent intent = new Intent();
      intent.setClass(this, ActivityAddDevice.class);
      intent.putExtra("reconfig", true);
      intent.putExtra("id", this.device.getDeviceId());
      startActivity(intent);
      // This screen closes instead of waiting for a result from reconfiguration.
      finish();
    } else if (v == this.alertAddLayout) {
      // The shared flag is set true here and false in onItemClick, which marks adding a new alert
      // versus editing an existing one.
      PatternPrefs.getInstance().putBoolean("isAddAlert", true);
      startDeviceActivity(ActivityAlertSetting.class);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setLayoutWithNav(R.layout.device_detail);
    
    String deviceId = getIntent().getStringExtra("device_id");
    this.deviceStore = new DeviceStore(this);
    this.device = this.deviceStore.getDevice(deviceId);
    // Must run before initViews, which branches on isMaster.
    this.isMaster = isMasterDevice();
    
    initViews();
  }
  
  /**
   * Dialogs shown with showDialog are built here once per id and then reused, so values that
   * change per use in the member dialog are refreshed in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id, Bundle bundle)
  {
    Dialog dialog =null;
    switch (id) {
    case renameDialogId: 
      final EditText editText = new EditText(this);
      editText.setSingleLine();
      editText.setText(this.nickNameView.getText());
      editText.setSelection(this.nickNameView.getText().length());
      // Input is cut to 10 characters; the character rules are checked only when changeNickName
      // runs.
      editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.change_dev_name);
      builder.setView(editText);
      builder.setPositiveButton(R.string.ok, new DetailRenameListener(this, editText));
      builder.setNegativeButton(R.string.cancel, new DetailFillCurrentListener(this, editText));
      dialog = builder.create();
      break;
    case memberRenameDialogId: 
      // The bundle must be non-null here and hold name and number. The rename dialog gets no
      // bundle because showDialog is called for it without one.
      String name = bundle.getString("name");
      String number = bundle.getString("number");
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
      EditText nameEditText = (EditText)view.findViewById(R.id.name_id);
      nameEditText.setText(name);
      builder = new AlertDialog.Builder(this);
      builder.setTitle(number);
      builder.setView(view);
      builder.setPositiveButton(R.string.ok, new MemberRenameListener(this, nameEditText));
      
      builder.setNegativeButton(R.string.cancel, new FillTextListener(this, nameEditText, name));
      
      dialog = builder.create();
      break;
    case unbindDialogId: 
      builder = new AlertDialog.Builder(this);
      // The message text follows the role, matching the unbind or delete label set in initViews.
      String hint = this.isMaster ? "确定要解绑设备吗？" : "确定要删除设备吗？";
      builder.setMessage(hint);
      builder.setPositiveButton(R.string.ok, new DetailActionListener(this));
      builder.setNegativeButton(R.string.cancel, null);
      dialog = builder.create();
      break;
    default: 
      // Any other id is passed on to the base class.
      dialog =  super.onCreateDialog(id, bundle);
    }
    return dialog;
  }
  
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    if (position < this.alertTimeList.getCount())
    {
      PatternPrefs.getInstance().putBoolean("isAddAlert", false);
      Alert alert = (Alert)this.alertTimeList.getItemAtPosition(position);
      Intent intent = new Intent();
      intent.setClass(this, ActivityAlertSetting.class);
      intent.putExtra("device_id", this.device.getDeviceId());
      // The alert is identified to the next screen by its formatted range string, not by list
      // position.
      intent.putExtra("alert_key", alert.formatRange());
      startActivityForResult(intent, 0);
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Pairs with the registration in onResume; unregistering a receiver that is not registered
    // throws IllegalArgumentException.
    unregisterReceiver(this.memberChangeReceiver);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
  {
    // Only the name field and the title are refreshed, because the dialog cached by onCreateDialog
    // would otherwise still show the previous member.
    if (id == memberRenameDialogId)
    {
      EditText editText = new EditText(this);
      String number = bundle.getString("number");
      int position = bundle.getInt("position");
      String name = bundle.getString("name");
      AlertDialog alertDialog = (AlertDialog)dialog;
      EditText nameEdit = (EditText)alertDialog.findViewById(R.id.name_id);
      nameEdit.setText(name);
      alertDialog.setTitle(number);
      Log.d(this.logTag, "onPrepareDialog,name: " + name + " number: " + number);  
    }
    super.onPrepareDialog(id, dialog);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    // A refresh task starts on every resume with an empty argument array, before the member-change
    // receiver is registered.
    new DetailRefreshTask(this).execute(new String[0]);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.obdavex.smarttt.member_change");
    registerReceiver(this.memberChangeReceiver, intentFilter);
  }
}
