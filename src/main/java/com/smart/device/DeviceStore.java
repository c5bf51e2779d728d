/*
 * Keeps a static in-memory map of Device objects keyed by device id, backed by the SQLite tables
 * device_table, device_alert, device_member and device_test through DeviceDatabaseHelper. Each
 * database operation calls openHelper to build a new helper and closeHelper when it is done, and
 * all of them share the single dbHelper field. loadAll fills the map from the database, while
 * getDevice and getDeviceIds read the database when the map misses or is empty. addFromJson
 * replaces a device from a JSON object: it deletes the old rows and cache entry, writes new rows,
 * then caches the new object. Several setters change only the cached object and write nothing to
 * the database.
 */
package com.smart.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStore
{
    /**
     * Log tag used by updateMemberRemark and dumpTests.
     */
    private String tag = "smarttt.DeviceManager";
    private Context context;
    /**
     * Replaced by every openHelper call and closed by closeHelper, so each database method pairs
     * the two around its own work.
     */
    private DeviceDatabaseHelper dbHelper;
    /**
     * Static, so every DeviceStore instance shares this one map of device id String to Device.
     */
    public final static HashMap devices = new HashMap();

    public DeviceStore(Context c)
    {
        this.context = c;
    }

    /**
     * Builds one Device per row of the cursor. Columns are read by fixed index (1 id, 2 name, 3
     * state, 4 battery, 5 phone alert times, 6/7 coordinates, 8 master, 10 type, 11 ssid, 12
     * online) and column 9 is not read, so the table layout must keep these positions.
     */
    private void loadDevices(Cursor c)
    {
        while (c.moveToNext())
        {
            String deviceid = "";
            Cursor cc = null;
            Device d = new Device();
            deviceid = c.getString(1);
            d.setDeviceId(deviceid);
            d.setNickName(c.getString(2));// set device name
            d.setState(c.getInt(3));// state
            d.setBattery(c.getInt(4));// battery
            d.setPhoneAlertTimes(c.getInt(5));// phone alert times
            d.setLocation(c.getDouble(6), c.getDouble(7));// gps
            d.setMasterNumber(c.getString(8));// master
            d.setType(c.getInt(10));
            d.setSsid(c.getString(11));
            d.setOnline(c.getInt(12)); //online
            //read all alerts
            cc = this.dbHelper.queryByDeviceId("device_alert", deviceid);
            try
            {
                while (cc.moveToNext())
                {
                    Alert al = new Alert(AccountUtil.parseTime(cc.getString(2)), AccountUtil.parseTime(cc.getString(3)));
                    al.setMode(cc.getInt(4));
                    al.setAtHome(cc.getInt(5));
                    al.setWeekMask(cc.getString(6));
                    d.addAlert(al);
                }
            }
            finally
            {
                if (cc != null)
                {
                    cc.close();
                }
            }
            //read all members
            cc = this.dbHelper.queryByDeviceId("device_member", deviceid);
            try
            {
                ArrayList lm = new ArrayList<String>();
                while (cc.moveToNext())
                {
                    // saveDevice also writes the master as a member row, so it is filtered out
                    // here to keep it off the member list.
                    if (!cc.getString(2).equals(d.getMasterNumber()))// the master has its own row
                        lm.add(cc.getString(2));
                }
                d.setMembers(lm);
            }
            finally
            {
                if (cc != null)
                {
                    cc.close();
                }
            }

            // If the device has no alert rows, this adds a disabled placeholder alert before the
            // device is put in the map.
            cacheDevice(d);
        }
    }
    
    /**
     * Needs no open helper beforehand because it opens its own. It inserts the device row, then
     * one row per alert, then upserts one row per member and one for the master. addFromJson
     * deletes the old rows first so these inserts do not pile up on an existing id.
     */
    private void saveDevice(Device d){
        ContentValues values = new ContentValues();
        openHelper();
        values.put("device_id", d.getDeviceId());
        values.put("name", d.getNickName());
        values.put("battery", d.getBattery());
        values.put("master", d.getMasterNumber());
        values.put("call", d.getPhoneAlertTimes());
        values.put("longitude", d.getLongitude());
        values.put("latitude", d.getLatitude());
        values.put("state", d.getState());
        // The home state is not a field filled from JSON. It comes from whatever Device has stored
        // through storeHomeState for this context.
        values.put("home_state", d.getStoredHomeState(context));
        values.put("ssid", d.getSsid());
        values.put("type", d.getType());
        values.put("online", d.getOnline());
        
        this.dbHelper.insertRecord("device_table", values);
        int i;
        ArrayList<Alert> alertList = d.getAlerts();
        // An empty alert list still gets one all-zero row, e.g. start and end "00:00:00" and week
        // "0000000". A later loadDevices or readDevice then reads back a single disabled alert,
        // matching what cacheDevice adds.
        if (alertList.size() == 0)
        {
            ContentValues values_alerts = new ContentValues();
            values_alerts.put("device_id", d.getDeviceId());
            values_alerts.put("start_time", "00:00:00");
            values_alerts.put("end_time", "00:00:00");
            values_alerts.put("type", 0);
            values_alerts.put("at_home", 0);
            values_alerts.put("week", "0000000");
            this.dbHelper.insertRecord("device_alert", values_alerts);
        }
        else
        {
            for (i = 0; i < alertList.size(); i++)
            {
                Alert alert = alertList.get(i);
                ContentValues values_alerts = new ContentValues();
                values_alerts.put("device_id", d.getDeviceId());
                values_alerts.put("start_time", AccountUtil.formatTime(alert.getStart()));
                values_alerts.put("end_time", AccountUtil.formatTime(alert.getEnd()));
                values_alerts.put("type", alert.getMode());
                values_alerts.put("at_home", alert.getAtHome());
                values_alerts.put("week", alert.getWeekMask());
                this.dbHelper.insertRecord("device_alert", values_alerts);
            }
        }
        
                ArrayList<String> memberList = d.getMembers();
                // Upsert: a member row is inserted only when updateMember reports a count other
                // than 1, e.g. 0 when no row for this device and number exists yet.
                for (i = 0; i < memberList.size(); i++)
                {
                    ContentValues values_members = new ContentValues();
                    values_members.put("device_id", d.getDeviceId());
                    values_members.put("member", memberList.get(i));
                    int num = this.dbHelper.updateMember(d.getDeviceId(), memberList.get(i), values_members);
                    if(num != 1)
                        this.dbHelper.insertRecord("device_member", values_members);
                }
                
                // The master is stored as a member row with the same upsert, and both loaders skip
                // it when they build the member list.
                ContentValues values_member = new ContentValues();
                values_member.put("device_id", d.getDeviceId());
                values_member.put("member", d.getMasterNumber());
                int ii = this.dbHelper.updateMember(d.getDeviceId(), d.getMasterNumber(), values_member);
                if(ii != 1){
                    this.dbHelper.insertRecord("device_member", values_member);
                }
        closeHelper();
    }
    
    /**
     * Guarantees every cached device has at least one alert, adding a zeroed disabled one when the
     * list is empty. put replaces any earlier entry with the same id.
     */
    private void cacheDevice(Device device){
            String did = device.getDeviceId();
            // if no alert info, add an disabled alert
            ArrayList<Alert> alerts = device.getAlerts();
            if (alerts.size() == 0)
            {
                Alert placeholder = new Alert(AccountUtil.parseTime("00:00:00"), AccountUtil.parseTime("00:00:00"));
                placeholder.setMode(0);
                placeholder.setAtHome(0);
                placeholder.setWeekMask("0000000");
                device.addAlert(placeholder);
            }
            devices.put(did, device);
    }
    
    /**
     * Builds a Device straight from the database and does not cache it or add a placeholder alert.
     * If no device_table row matches, the Device keeps its default fields but still gets any alert
     * and member rows for the id.
     */
    private Device readDevice(String deviceId){
        Device d = new Device();
        String did = "";
        Cursor cc = null;
        Cursor cm = null;
        Cursor cam = null;
        openHelper();
        cc = this.dbHelper.queryByDeviceId("device_table", deviceId);
        cm = this.dbHelper.queryByDeviceId("device_member", deviceId);
        // All three cursors stay open together until the finally block closes them.
        cam = this.dbHelper.queryByDeviceId("device_alert", deviceId);
        
        try
        {
            // Only the first matching device row is read.
            if (cc.moveToNext())
            {
                did = cc.getString(1);
                d.setDeviceId(did);
                d.setNickName(cc.getString(2));// set device
                d.setState(cc.getInt(3));// state
                d.setBattery(cc.getInt(4));// bat
                d.setPhoneAlertTimes(cc.getInt(5));// phone alert times
                d.setLocation(cc.getDouble(6), cc.getDouble(7));// gps
                d.setMasterNumber(cc.getString(8));// master
                d.setType(cc.getInt(10));// type
                d.setSsid(cc.getString(11));// ssid
                d.setOnline(cc.getInt(12));  // online
            }
            
            while (cam.moveToNext())
            {
                Alert al = new Alert(AccountUtil.parseTime(cam.getString(2)), AccountUtil.parseTime(cam.getString(3)));
                al.setMode(cam.getInt(4));
                al.setAtHome(cam.getInt(5));
                al.setWeekMask(cam.getString(6));
                d.addAlert(al);
            }
            
            ArrayList lm = new ArrayList<String>();
            while (cm.moveToNext())
            {
                // Compares against the master number just read from the device row, so the master
                // is left out of the member list.
                if (!cm.getString(2).equals(d.getMasterNumber()))
                    lm.add(cm.getString(2));
            }
            d.setMembers(lm);
            
        }
        finally
        {
            if (cc != null)
            {
                cc.close();
            }
            
            if(cam != null)
                cam.close();
            
            if (cm != null)
            {
                cm.close();
            }

        }
        closeHelper();
        return d;
    }
            
    /**
     * Always builds a new helper and does not close the previous one, so callers must run
     * closeHelper before the next openHelper.
     */
    private void openHelper()
    {
        dbHelper = new DeviceDatabaseHelper(context);
    }
    
    private void closeHelper()
    {
        if (dbHelper != null)
            dbHelper.close();
    }
    
    /**
     * Fallback for getDeviceIds when the map is empty. It returns column 1 of each device_table
     * row in cursor order.
     */
    private ArrayList queryDeviceIds()
    {
        openHelper();
        ArrayList deviceIds = new ArrayList<String>();
        Cursor cc = this.dbHelper.queryTable("device_table");
        try
        {
            while (cc.moveToNext())
            {
                deviceIds.add(cc.getString(1));
            }
        }
        finally
        {
            if (cc != null)
                cc.close();
        }
        closeHelper();
        return deviceIds;
    }
    
    /**
     * Does not clear the map first. Ids found in the table overwrite their entries, and other
     * entries stay as they are.
     */
    public void loadAll()
    {
        Cursor c = null;
        openHelper();
        c = this.dbHelper.queryTable("device_table");
        try
        {
            this.loadDevices(c);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        closeHelper();        
    }
    
    /**
     * A cached device records the state and is put back. An uncached id gets a temporary Device
     * that records the state through the given context and is then thrown away, so saveDevice can
     * still read it later through getStoredHomeState.
     */
    public void storeDeviceHomeState(Context c, String deviceId, int homeState)
    {
        Device d = (Device) devices.get(deviceId);
        if(d != null){
            d.storeHomeState(c, homeState);
            devices.put(deviceId, d);
        }
        else
        {
            Device dd = new Device();
            dd.setDeviceId(deviceId);
            dd.storeHomeState(c, homeState);
        }
    }
    
    /**
     * The database row is matched by device id plus the start and end strings. The map entry is
     * replaced by the passed device only when the id is already cached.
     */
    public void updateAlert(Device device, String start, String end, ContentValues values)
    {
        openHelper();
        this.dbHelper.updateAlert(device.getDeviceId(), start, end, values);
        closeHelper();
        
        Device newDevice = (Device)devices.get(device.getDeviceId());
        if(newDevice != null){
            devices.put(device.getDeviceId(), device);
        }
    }
    
    /**
     * Deletes the database rows for the id before dropping the cache entry. addFromJson relies on
     * this to start from a clean slate.
     */
    public void removeDevice(String did)
    {
        openHelper();
        this.dbHelper.deleteDevice(did);
        closeHelper();
        devices.remove(did);
    }
    
    /**
     * Changes only the cached object. An uncached id is ignored and nothing is written to the
     * database.
     */
    public void setDeviceState(String deviceId, int state)
    {
        Device ds = (Device) devices.get(deviceId);
        if (ds != null){
            ds.setState(state);
            devices.put(deviceId, ds);
        }
    }
    
    /**
     * The device must already be cached: on a miss d is null and d.removeAlert throws
     * NullPointerException after the database row is already gone. The database match uses the
     * formatted start and end times, while the cache removal uses alert.formatRange().
     */
    public void removeAlert(String deviceId, Alert alert)
    {
        openHelper();
        Device d = (Device) devices.get(deviceId);
        this.dbHelper.deleteAlert(deviceId, AccountUtil.formatTime(alert.getStart()), AccountUtil.formatTime(alert.getEnd()));
        closeHelper();
        d.removeAlert(alert.formatRange());
        devices.put(deviceId, d);
    }
    
    /**
     * Sends device_id along with the new name in the values handed to updateDevice, then renames
     * the cached copy only if one exists.
     */
    public void renameDevice(String deviceId, String name)
    {
        openHelper();
        ContentValues cValue = new ContentValues();
        cValue.put("device_id", deviceId);
        cValue.put("name", name);
        this.dbHelper.updateDevice("device_table", cValue);
        closeHelper();
        
        Device ds = (Device) devices.get(deviceId);
        if (ds != null)
        {
            ds.setNickName(name);
            devices.put(deviceId, ds);
        }
    }
    
    /**
     * Updates only the member row in the database. The cached Device and its member list are left
     * unchanged.
     */
    public void updateMemberRemark(String deviceId, String mobile, String name)
    {
        openHelper();
        ContentValues cValue = new ContentValues();
        cValue.put("device_id", deviceId);
        cValue.put("member", mobile);
        cValue.put("remark", name);
        
        Log.d(this.tag, "updateMember,number:" + mobile + ", name:" + name);
        
        this.dbHelper.updateMember(deviceId, mobile, cValue);
        closeHelper();
    }
    
    /**
     * optString gives "" for a missing device_id, and removeDevice then runs with that value.
     * alert_list and member_list must both be present: optJSONArray returns null for a missing
     * key, and length() then throws NullPointerException.
     */
    public void addFromJson(final JSONObject deviceJson)
    {
        Device d = new Device();
        String deviceId = deviceJson.optString("device_id"); 
        
        this.removeDevice(deviceId);
        
        d.setDeviceId(deviceId);
        d.setNickName(deviceJson.optString("nick_name"));
        d.setBattery(deviceJson.optInt("battery"));
        d.setMasterNumber(deviceJson.optString("master_user"));
        d.setPhoneAlertTimes(deviceJson.optInt("charge_service_time"));
        
        d.setLocation(deviceJson.optDouble("longitude"), deviceJson.optDouble("latitude"));
        d.setState(deviceJson.optInt("device_state"));
        d.setType(deviceJson.optInt("type"));
        d.setSsid(deviceJson.optString("ssid"));
        d.setOnline(deviceJson.optInt("online"));
        JSONArray alerts = deviceJson.optJSONArray("alert_list");
        // Every alert element must be a JSONObject. Any other type fails the cast with a
        // ClassCastException that the JSONException handler does not catch.
        for(int i = 0; i < alerts.length(); i++)
            try
            {
                JSONObject a = (JSONObject) alerts.get(i);
                Alert alert = new Alert(AccountUtil.parseTime(a.optString("alert_begin")), AccountUtil.parseTime(a.optString("alert_end")));
                alert.setMode(a.optInt("alert_type"));
                alert.setAtHome(a.optInt("not_disturb_at_home"));
                alert.setWeekMask(a.optString("weeks"));
                d.addAlert(alert);
            }
            catch (JSONException ee)
            {
                ee.printStackTrace();
            }
        JSONArray members = deviceJson.optJSONArray("member_list");
        ArrayList memberList = new ArrayList<String>();
        for(int i = 0; i < members.length(); i++){
            try
            {
                // Member entries must be strings. A number in the array fails the cast and is not
                // caught.
                String m = (String) members.get(i);
                memberList.add(m);
            }
            catch (JSONException ee)
            {
            ee.printStackTrace();
            }
        }
        d.setMembers(memberList);
        
        // Persists before caching. An empty alert list therefore gets its zeroed database row from
        // saveDevice and its placeholder object from cacheDevice.
        this.saveDevice(d);
        this.cacheDevice(d);
    }
    
    public int deviceCount()
    {
        return devices.size();
    }
    
    /**
     * A cache hit returns the shared cached object. A miss reads a new, uncached object from the
     * database each time, so the result is never null even for an unknown id.
     */
    public Device getDevice(final String deviceId)
    {
        if(devices.get(deviceId) != null){
            return (Device) devices.get(deviceId);
        }
        else{
            return readDevice(deviceId);
        }
        
    }
    
    /**
     * Cache only, like setDeviceState.
     */
    public void setDeviceOnline(String deviceId, int online){
        Device ds = (Device) devices.get(deviceId);
        if (ds != null)
        {
            ds.setOnline(online);
            devices.put(deviceId, ds);
        }
    }
    
    /**
     * When the device is cached and already lists the number, it returns without touching the
     * database. When the device is not cached, the member row is inserted with no duplicate check.
     */
    public void addMember(String deviceId, String mobile){
        Device d = (Device) devices.get(deviceId);
        if (d != null)
        {
            ArrayList<String> memberList = d.getMembers();
            if(memberList.contains(mobile))
                return;
            d.addMember(mobile);
            devices.put(deviceId, d);
        }
        openHelper();
        ContentValues cValue = new ContentValues();
        cValue.put("device_id", deviceId);
        cValue.put("member", mobile);
        this.dbHelper.insertRecord("device_member", cValue);
        closeHelper();
    }
    
    /**
     * Returns the map keys in HashMap iteration order when the map holds any devices, and
     * otherwise reads the ids from device_table.
     */
    public ArrayList getDeviceIds()
    {
        if(devices != null && devices.size() != 0){
            ArrayList deviceIds = new ArrayList<String>();
            Iterator it = devices.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, Device> entry = (Map.Entry<String, Device>) it.next();
                String id = entry.getKey();
                deviceIds.add(id);
            }
            return deviceIds;
        }else{
            return queryDeviceIds();
        }
    }
    
    /**
     * Upsert into device_test with test_state 1. It inserts when the update reports a count other
     * than 1.
     */
    public void markTest(String deviceId){
        ContentValues values = new ContentValues();
        openHelper();
        values.put("device_id", deviceId);
        values.put("test_state", 1);
        int updated = this.dbHelper.updateDevice("device_test", values);
        if(updated != 1){
            this.dbHelper.insertRecord("device_test", values);
        }
        closeHelper();
    }
    
    /**
     * Persists the type first, then updates the cached copy if there is one.
     */
    public void setDeviceType(String deviceId, int type)
    {
        openHelper();
        ContentValues values_alerts = new ContentValues();
        values_alerts.put("device_id", deviceId);
        values_alerts.put("type", type);
        this.dbHelper.updateDevice("device_table", values_alerts);
        closeHelper();
        
        Device d = (Device) devices.get(deviceId);
        if(d != null){
            d.setType(type);
            devices.put(deviceId, d);
        }
    }
    
    
    /**
     * Deletes the member row that matches both device id and number inside a transaction on the
     * writable database, then removes the number from the cached device if it is cached.
     */
    public void removeMember(String deviceId, String mobile)
    {
        openHelper();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        String where = "device_id=? and member=?";
        String[] args = { deviceId, mobile };
        db.delete("device_member", where, args);
        db.setTransactionSuccessful();
        db.endTransaction();
        closeHelper();
        
        
        Device d = (Device) devices.get(deviceId);
        if(d != null){
            d.removeMember(mobile);
            devices.put(deviceId, d);
        }
    }
    
    /**
     * Linear scan of all member rows. Returns column 3 of the first row of the device whose column
     * 2 equals mobile, or null when none match. mobile must not be null.
     */
    public String lookupMemberName(String deviceId, String mobile)
    {
        // compareTo is called on mobile, so a null mobile throws NullPointerException.
        String name = null;
        Cursor cc = null;
        openHelper();
        cc = this.dbHelper.queryTable("device_member");
        try
        {
            while (cc.moveToNext())
            {
                if (mobile.compareTo(cc.getString(2)) == 0 && deviceId.equals(cc.getString(1)))
                {
                    name = cc.getString(3);
                    break;
                }
            }
        }
        finally
        {
            if (cc != null)
            {
                cc.close();
            }
        }
        closeHelper();
        return name;
    }
    
    public void dumpTests(){
        boolean haveTest = true;
        Cursor cc = null;
        openHelper();
        cc = this.dbHelper.queryTable("device_test");
        // Fixed path under external storage in the Download folder.
        String path = Environment.getExternalStorageDirectory() + "/Download/test.txt";
        try
        {
            // Mode "rw" creates the file if it is missing, and seeking to its length makes each
            // run append rather than overwrite.
            RandomAccessFile rf = new RandomAccessFile(path, "rw");
            rf.seek(rf.length());
            while (cc.moveToNext())
            {
                String deviceId = cc.getString(1) + "\n";
                // Writes each device id followed by a newline, encoded with the platform default
                // charset.
                rf.write(deviceId.getBytes());
            }
            rf.close();
        }
        catch (FileNotFoundException ee) {
            ee.printStackTrace();
            // Any open or write failure sets haveTest to false, which keeps the rows in the table
            // for a later dump.
            haveTest = false;
        }catch(IOException ie){
            ie.printStackTrace();
            haveTest = false;
        }
        finally
        {
            if (cc != null)
            {
                cc.close();
            }
        }
        
        // the table is only cleared once its rows were written to the file
        if(haveTest){
            Log.d(tag, "clear table");
            this.dbHelper.clearTests("device_test");
        }
        closeHelper();
    }
    
    public void setDeviceBattery(String deviceId, int battery)
    {
        Device ds = (Device) devices.get(deviceId);
        if (ds != null)
        {
            ds.setBattery(battery);
            devices.put(deviceId, ds);
        }
    }
    
    /**
     * Returns the number of device_test rows. The finally block closes the cursor and the helper
     * after the count has been taken.
     */
    public int countTests(){
        openHelper();
        Cursor c = this.dbHelper.queryTable("device_test");
        try
        {
            return c.getCount();
        }
        finally
        {
            if (c != null)
                c.close();
            closeHelper();
        }
    }
    
    /**
     * Cache only. An uncached id is ignored and nothing is written to the database.
     */
    public void setDevicePhoneAlertTimes(String deviceId, int times)
    {
        Device ds = (Device) devices.get(deviceId);
        if (ds != null)
        {
            ds.setPhoneAlertTimes(times);
            devices.put(deviceId, ds);
        }
    }
}
