/*
 * Password reset screen built on the register screen: the user enters a phone number, a new
 * password and an SMS code, and a status 1 reply closes the screen. The get code button checks the
 * number, disables itself, sets countdown to 60, schedules PwdCountdownHandler and asks the server
 * for a code with type 1. The countdown relies on countdown, countdownInterval and smsRequest from
 * the parent class. It stops in onPause and starts again in onResume while the button is still
 * disabled.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGetPwd extends ActivityRegister {
    
    private final String TAG = "smarttt.ActivityGetPwd";

    /**
     * Code passed to sendRequest when sending the reset; onResponse acts only on
     * RESPONSE_CHANGE_PWD.
     */
    public final int REQUEST_CHANGE_PWD = 0x04c7;
    public final int RESPONSE_CHANGE_PWD = 0x04c8;

    private EditText phoneInput;
    private EditText pwdInput;
    private EditText smsInput;
    private Button okButton;
    
    TextView getSmsButton;
    
    /**
     * What code for the countdown messages; only this code is removed in onPause.
     */
    static final int MSG_COUNTDOWN = 0x03fe;
    
    Handler countdownHandler = new PwdCountdownHandler(this);
    
    @Override
    public void onResponse(int responseCode, JSONObject response) {
        
        if (responseCode == RESPONSE_CHANGE_PWD) {
            
            int msgId = 0;
            int status = response.optInt("status");
            
            switch (status) {
                case 1:
                    msgId = R.string.success;
                    // A true lock extra opens the login screen before this one closes; without it
                    // the screen just closes, showing the screen beneath it.
                    boolean tempLock = getIntent().getBooleanExtra("lock", false);

                    if (tempLock) {
                        Intent intent = new Intent(this, ActivityLogin.class);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                    break;
                    
                case 2:
                    msgId = R.string.sms_error;
                    break;
                    
                case 0:
                    msgId = R.string.time_out;
                    break;
            }
            
            // The toast still appears after finish, since it is tied to the application rather
            // than this window. Any other status has no text to show.
            if (msgId != 0) {
                Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    
    
    
    @Override
    public boolean validateInput() {
        // The phone number must be exactly 11 characters, with spaces counted. The password and
        // SMS code need at least 6 characters each, so 5 >= length rejects "12345" and accepts
        // "123456". Checks stop at the first failure, so only one toast shows.
        if (phoneInput.getText().toString().length() != 11) {
            Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (5 >= pwdInput.getText().toString().length()) {
            Toast.makeText(this, R.string.pwd_len_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (5 >= smsInput.getText().toString().length()) {
            Toast.makeText(this, R.string.error_sms_len, Toast.LENGTH_SHORT).show();
            return false;
        }
        
        return true;
    }
    
    
    
    
    @Override
    public void onClick(View v) {
        if (v == okButton) {
            if (validateInput()) {
                try {
                    JSONObject requestData = new JSONObject();
                    // The number is sent as typed here, while the SMS request below removes spaces
                    // first.
                    requestData.put("phone_number", phoneInput.getText().toString());
                    requestData.put("password", pwdInput.getText().toString());
                    requestData.put("identify_code", smsInput.getText().toString());
                    sendRequest(REQUEST_CHANGE_PWD, requestData, R.string.progress_change_pwd);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
        } else if (v == getSmsButton) {            
            String phoneNumber = phoneInput.getText().toString();
            if (phoneNumber != null && phoneNumber.length() != 11) {
                Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT).show();
                return;
            }            
            // The disabled button marks the countdown as running, and onResume relies on that.
            getSmsButton.setEnabled(false);
            countdown = 60;
            countdownHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, countdownInterval);
            
            // strip spaces from the number
            String s = phoneNumber.replace(" ", "");
            try {
                JSONObject requestData = new JSONObject();
                requestData.put("phone_number", s);
                requestData.put("type", 1);
                sendRequest(smsRequest, requestData, 0);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached for every click except a wrong-length number on the code button, whose early
        // return skips it.
        super.onClick(v);
    }
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Replaces the layout with get_pwd and binds the nav buttons and title view from it.
        setContentView(R.layout.get_pwd);         
        leftButton = (Button) findViewById(R.id.nav_left);
        leftButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.nav_title);
        rightButton = (Button) findViewById(R.id.nav_right);
        rightButton.setOnClickListener(this);
        
        setRightButton(0);
        setTitle(R.string.get_pwd);
        
        phoneInput = (EditText) findViewById(R.id.user_name);
        pwdInput = (EditText) findViewById(R.id.pwd);
        smsInput = (EditText) findViewById(R.id.sms_code);
        okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        
        getSmsButton = (TextView) findViewById(R.id.get_sms_btn);
        getSmsButton.setOnClickListener(this);
    }
    
    
    
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the screen is paused; it goes on when the screen comes back.
        countdownHandler.removeMessages(MSG_COUNTDOWN);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The disabled button is the only sign that a countdown was running, so the next step is
        // scheduled only then.
        if (!getSmsButton.isEnabled()) {
            countdownHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, countdownInterval);
        }
    }
}
