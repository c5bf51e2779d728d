/*
 * Splash screen that shows activity_guide, starts the iFlytek push client and, 2000 ms later,
 * sends MSG_GUIDE_NEXT to GuideHandler.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.iflytek.pushclient.PushClient;

public class ActivityGuide extends ActivityCommon {
    
    private final String TAG = "smarttt.ActivityGuide";
    private final int MSG_GUIDE_NEXT = 101; 
    private int guideDelay = 2000; 
    
    
    
    
    
    Handler handler = new GuideHandler(this);
    
    
    
    
    final void onDelayElapsed() {
        
    }
    
    
    
    
    
    /**
     * Finishes after starting cls, so Back does not return to this screen.
     */
    void startNextActivity(Class cls) {
        startActivity(new Intent(this, cls));
        finish();
        
    }
    
    
    
    
    
    /**
     * True only for a non-empty password in the user_center preferences; a missing or empty value
     * gives false.
     */
    final boolean hasSavedPassword() {
        String s = getSharedPreferences("user_center", Context.MODE_PRIVATE).getString("password", null);
        if (s != null && s.length() > 0) {
            Log.d(TAG, "pwd: saved");
            return true;
        }
        return false;
    }
    
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        
        handler.sendEmptyMessageDelayed(MSG_GUIDE_NEXT, guideDelay);
        PushClient.startWork(this,  "YOUR_IFLYTEK_APP_ID"); 
        
        
    }
    
}
