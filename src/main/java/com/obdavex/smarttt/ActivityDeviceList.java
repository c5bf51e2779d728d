/*
 * Shows the user's devices as swipeable pages, one DeviceInfoFragment per stored device id, with
 * up to ten indicator dots and the current device's nickname in the title. onCreate lays out the
 * screen, builds the pager over the shared devices list, starts the download service and registers
 * one receiver for device, account and battery broadcasts. When the network is down, the list is
 * filled from DeviceStore at once. Otherwise a progress dialog shows and the list starts empty.
 * The receiver, page listener and handler are built with this activity, and a device check message
 * goes to the handler 20 seconds after creation but is held back while the screen is paused.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavex.smarttt.pattern.PatternPrefs;
import com.smart.device.Device;
import com.smart.device.DeviceStore;

import java.util.ArrayList;

public class ActivityDeviceList extends android.support.v7.app.AppCompatActivity implements OnClickListener {
    /**
     * Dialog ids that onCreateDialog knows how to build; any other id gets a null dialog.
     */
    static final int progressDialogId = 300;
    static final int lowBatteryDialogId = 301;
    static final int cameraDialogId = 303;

    /**
     * What codes for messages sent to the handler: deviceCheckMsg is sent here after a 20000 ms
     * (20 s) delay, and alarmMsg is sent from onResume.
     */
    static final int deviceCheckMsg = 311;
    static final int lowBatteryMsg = 312;
    static final int alarmMsg = 313;
    private final int deviceCheckDelay = 20000;
    /**
     * Set in onPause only when a device check was still queued, so onResume sends it again and a
     * check that has already run is not repeated.
     */
    private boolean deviceCheckPending;
    
    Button leftButton;
    Button rightButton;
    TextView titleView;
    
    /**
     * Index of the page on screen; refreshDevices uses it to pick the title and updateIndicator
     * uses it to pick the lit dot.
     */
    int currentIndex;
    
    ViewPager devicePager;
    DevicePagerAdapter pagerAdapter;
    DeviceStore deviceManager;
    /**
     * Fragment list shared with the pager adapter; refreshDevices clears and refills this same
     * object instead of replacing it, so the adapter keeps seeing the current contents.
     */
    ArrayList devices;
    
    private ConnectivityManager connectivityManager;
    int lowBatteryCount = 0;
    private int cameraState = 0;
    
    /**
     * One dot per page, at most ten; with more than ten pages, or fewer than two, no dot is shown.
     */
    int[] indicatorIds = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6, R.id.img_7, R.id.img_8, R.id.img_9, R.id.img_10};
    
    
    /**
     * Hides and resets all ten dots, then shows the first total of them and lights the one at
     * currentIndex. For total 3 and currentIndex 1, img_1 to img_3 are visible and img_2 gets
     * point_enable; a total of 1 or 11 leaves every dot hidden.
     */
    private void updateIndicator(int total) {
        for (int id: indicatorIds) {
            findViewById(id).setVisibility(View.GONE);
            findViewById(id).setBackgroundResource(R.drawable.point);
        }
        if (total >= 2 && total <= 10) {
            for (int i = 0; i < total; i++) {
                findViewById(indicatorIds[i]).setVisibility(View.VISIBLE);
            }
            ((ImageView) findViewById(indicatorIds[currentIndex])).setBackgroundResource(R.drawable.point_enable);
        }
    }
    
    
    
    /**
     * With a network it shows the progress dialog and starts from an empty list; without one it
     * fills the list from what DeviceStore has stored and warns that there is no network. Either
     * way the adapter is built over the devices list as it now stands, and the page index goes
     * back to 0.
     */
    private void loadDevices() {
        if (isNetworkConnected()) {
            showDialog(progressDialogId);
            devices = new ArrayList();
        } else {
            deviceManager.loadAll();
            refreshDevices();
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
        }
        
        pagerAdapter = new DevicePagerAdapter(this, getSupportFragmentManager(), devices);
        devicePager = (ViewPager) findViewById(R.id.device_pager);
        devicePager.setAdapter(pagerAdapter);
        devicePager.setOnPageChangeListener(pageListener);
        currentIndex = 0;
    }
    
    
    
    private void startDownloadService() {
        Intent intent = new Intent();
        intent.setAction("com.obdavex.smarttt.DOWNLOAD_DEV_SERVICE");
        startService(intent);
    }
    
    
    
    /**
     * Creates deviceManager and connectivityManager before calling loadDevices, which needs both
     * for isNetworkConnected and loadAll; anything that uses them must run after this.
     */
    public void initLayout(int resId) {
        setContentView(resId);
        
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.navigation_view);
            actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        PatternPrefs.init(this);
        // Stores the current low battery count and camera state, both still 0 when this runs from
        // onCreate.
        PatternPrefs.getInstance().putInt("low", lowBatteryCount);
        PatternPrefs.getInstance().putInt("camera", cameraState);
        
        leftButton = (Button) findViewById(R.id.nav_left);
        leftButton.setOnClickListener(this);
        leftButton.setBackgroundResource(R.drawable.fy_menu);
        rightButton = (Button) findViewById(R.id.nav_right);
        rightButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.nav_title);
        deviceManager = new DeviceStore(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        loadDevices();
    }
    
    
    /**
     * Rebuilds one fragment per device id, in the order DeviceStore returns them. The title is
     * cleared first and then set to the nickname of the device at currentIndex, so if currentIndex
     * is past the last device the title stays empty. The method ends by redrawing the dots for the
     * new count.
     */
    public void refreshDevices() {
        if (devices == null) {
            devices = new ArrayList();
            
        } else {
            titleView.setText(null);
            devices.clear();
        }

        android.support.v4.app.Fragment fragment;
        Device device;
        
        int index = 0;
        
        for (String key: (ArrayList<String>) deviceManager.getDeviceIds()) {
            device = deviceManager.getDevice(key);
            fragment = DeviceInfoFragment.newInstance(key);

            if (index == currentIndex) {
                titleView.setText(device.getNickName());
                Log.d("smarttt.ActivityDeviceList", "mCurrentIndex: " + currentIndex + ", name: " + device.getNickName());
            }
            devices.add(fragment);             
            index++;
        }
        updateIndicator(devices.size());
    }
    
    
    
    /**
     * Built when the activity object is created, before onCreate registers it; it is unregistered
     * in onDestroy.
     */
    BroadcastReceiver receiver = new DeviceListReceiver(this);
    
    
    
    
    ViewPager.OnPageChangeListener pageListener = new DevicePageListener(this);
    
    
    
    
    /**
     * True only when there is an active network in the CONNECTED state; a network that is still
     * connecting counts as not connected.
     */
    public boolean isNetworkConnected() {
        boolean connected = false;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            }
        }
        return connected;
    }
    
    
    
    
    @Override
    public void onClick(View v) {
        // The left nav button opens the user center and the right one opens the add device screen;
        // clicks on any other view are ignored.
        if (v == leftButton) {
            Intent intent = new Intent(this, ActivityUserCenter.class);
            startActivity(intent);
            
        } else if (v == rightButton) {
            Intent intent = new Intent(this, ActivityAddDevice.class);
            startActivity(intent);
        }
    }
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout runs first, so deviceManager, the title view and the devices list exist
        // before the receiver can be called.
        initLayout(R.layout.activity_device_list);
        
        startDownloadService();
        
        // All seven actions go to the same receiver. It is registered here and unregistered in
        // onDestroy, so it stays active for the whole life of the activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kt.smarttt.DEVICE_CHANGE");
        filter.addAction("com.obdavex.smarttt.device_state_change");
        filter.addAction("com.obdavex.smarttt.dev_name_change");
        filter.addAction("com.obdavex.smarttt.download_dev_complete");
        filter.addAction("com.obdavex.smarttt.logout");
        filter.addAction("com.obdavex.smarttt.lowBT");
        filter.addAction("com.obdavex.smarttt.exit");
        registerReceiver(receiver, filter);
        
        // The pending check is removed in onPause and sent again in onResume.
        handler.sendEmptyMessageDelayed(deviceCheckMsg, deviceCheckDelay);
        System.out.println("个数"+devices.size());
    }
    
    
    
    /**
     * Target of the deviceCheckMsg and alarmMsg messages sent in this class; it is built with this
     * activity before onCreate runs.
     */
    Handler handler = new DeviceListHandler(this);
    
    
    
    
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        // Returns null for an id with no case. The low battery dialog reads name and battery from
        // args, so showDialog for it needs a bundle with both keys. The user cannot cancel the
        // progress dialog.
        AlertDialog dlg = null;
        switch (id) {
            case progressDialogId:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.progress_download_dev));
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                break;
                
            case lowBatteryDialogId:
                dlg = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                        .setMessage(getString(R.string.low_battery_text, args.getString("name"), args.getInt("battery")))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.i_know), null)
                        .create();
                break;
                
            case cameraDialogId:
                dlg = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage("您的设备被打开，是否立即开启摄像头查看？").setPositiveButton("开启", new LaunchCotProListener(this))
                    .setNegativeButton("取消", null).create();
                break;
        }
        return dlg;
    }
    
    
    
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Read before removeMessages, because afterwards hasMessages would always be false and the
        // check would never be sent again.
        deviceCheckPending = handler.hasMessages(deviceCheckMsg);
        handler.removeMessages(deviceCheckMsg);
    }
    
    
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // A check still due when the screen paused is sent again.
        if (deviceCheckPending) {
            handler.sendEmptyMessageDelayed(deviceCheckMsg, deviceCheckDelay);
        }
        ArrayList<String> keys = deviceManager.getDeviceIds();
        // Sends at most one alarmMsg per resume, however many devices have state 1.
        for (String key : keys) {
            Device device = deviceManager.getDevice(key);
            if (device.getState() == 1) {
                handler.sendEmptyMessage(alarmMsg);
                break;
            }
        }
        System.out.println("OnResume"+devices.size());
    }
}
