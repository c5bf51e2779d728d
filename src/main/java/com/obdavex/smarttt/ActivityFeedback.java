/*
 * Feedback screen that lists earlier messages fetched from the server and lets the user send a new
 * one. onCreate sets up an empty list and its adapter, then asks for the history with the phone
 * number and the current time. onResponse appends the returned entries, sorts them with
 * FeedbackComparator and refreshes the list. Sending posts the typed text, and only a status 1
 * reply adds it to the list locally, clears the box and hides the keyboard.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.smart.device.AccountUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedback extends ActivityCommon {
    
    private final String TAG = "smarttt.ActivityFeedback";
    
    private ListView listView;
    private EditText inputView;
    private Button sendButton;
    
    /**
     * Request codes go to sendRequest, while onResponse matches the separate response codes 0x0503
     * and 0x0505.
     */
    private final int SEND_FEEDBACK_REQUEST = 0x0502;
    private final int SEND_FEEDBACK_RESPONSE = 0x0503;
    
    private final int GET_FEEDBACK_REQUEST = 0x0504;
    private final int GET_FEEDBACK_RESPONSE = 0x0505;
    
    /**
     * Entries shared with feedbackAdapter; every change is followed by notifyDataSetChanged.
     */
    private ArrayList feedbackList;
    private FeedbackAdapter feedbackAdapter;
    
    
    /**
     * A JSONException only prints a stack trace, so no request is sent and the list stays empty.
     */
    private void requestFeedbackList() {        
        
        try {            
            JSONObject requestData = new JSONObject();            
            requestData.put("phone_number", AccountUtil.getPhoneNumber(this));
            requestData.put("date_time", currentDateTime());
            
            sendRequest(GET_FEEDBACK_REQUEST, requestData, R.string.progress_get_feedback);
            
        } catch (JSONException e) {            
            e.printStackTrace();
        }        
    }
    
    
    
    /**
     * Missing keys give an empty string or 0 instead of an error, so a partial entry is still
     * added.
     */
    private void addFeedback(JSONObject feedback) {
        FeedbackEntry entry = new FeedbackEntry(this);
        entry.conversation = feedback.optString("conversation");
        entry.type = feedback.optInt("user_mark");
        entry.dateTime = feedback.optString("date_time");
        Log.d(TAG, "time: " + entry.dateTime);
        feedbackList.add(entry);
    }
    
    
    
    
    /**
     * 24 hour time with seconds, in the device's default time zone and locale.
     */
    private String currentDateTime() {        
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        
        Date curDate = new Date(System.currentTimeMillis());      
        return formatter.format(curDate);
    }
    
    
    
    
    @Override
    public void onResponse(int responseCode, JSONObject response) {
        
        // A missing status reads as 0, which is handled the same as a timeout reply.
        int status = response.optInt("status");
        int msgId = 0;
        
        if (responseCode == SEND_FEEDBACK_RESPONSE) {
            switch (status) {
                case 1:
                    FeedbackEntry entry = new FeedbackEntry(this);
                    // Reads the box before it is cleared below, so the entry holds the box's text
                    // at reply time; if the user edited it while waiting, the edited text is
                    // stored.
                    entry.conversation = inputView.getText().toString();
                    entry.type = 1;
                    entry.dateTime = currentDateTime();
                    feedbackList.add(entry);
                    
                    inputView.setText("");
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
                    imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
                    feedbackAdapter.notifyDataSetChanged();
                    
                    msgId = R.string.success;
                    break;
                    
                case 0:
                    msgId = R.string.time_out;
                    break;
            }
            
            // Any other status has no text to show.
            if (msgId != 0) {
                Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
            }
            
        } else if (responseCode == GET_FEEDBACK_RESPONSE) {
            // A reply without feedback_list changes nothing. Entries are appended to what the list
            // already holds, and then the whole list is sorted.
            JSONArray array = response.optJSONArray("feedback_list");
            
            if (array != null) {                
                try {
                    for (int i = 0; i < array.length(); i++) {
                        addFeedback((JSONObject) array.get(i));
                    }
                    
                    Collections.sort(feedbackList, new FeedbackComparator(this));
                    feedbackAdapter.notifyDataSetChanged();
                    
                } catch (JSONException e) {                    
                    e.printStackTrace();
                }
            }
        }        
    }
    
    
    
    
    @Override
    public void onClick(View v) {
        
        if (v == sendButton) {
            
            String content = inputView.getText().toString();            
            // An empty message shows a toast and returns early, which also skips super.onClick.
            if (content == null || content.length() == 0) {
                Toast.makeText(this, "信息内容不能为空，请重新输入", Toast.LENGTH_SHORT).show();
                return;
            }
            
            try {
                JSONObject requestData = new JSONObject();
                requestData.put("phone_number", AccountUtil.getPhoneNumber(this));
                requestData.put("conversation", content);
                sendRequest(SEND_FEEDBACK_REQUEST, requestData, R.string.progress_send_feedback);
                
            } catch (JSONException e) {                
                e.printStackTrace();
            }
        }
        // Every other click goes on to the parent handler, including the send button.
        super.onClick(v);        
    }
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setLayoutWithNav(R.layout.feedback);
        setRightButton(0);
        setTitle(R.string.feedback);
        
        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        inputView = (EditText) findViewById(R.id.msg);
        listView = (ListView) findViewById(R.id.msg_list);
        
        // Created before requestFeedbackList, since the response appends to this list and notifies
        // this adapter.
        feedbackList = new ArrayList();
        feedbackAdapter = new FeedbackAdapter(this, this, feedbackList);
        
        listView.setAdapter(feedbackAdapter);
        
        requestFeedbackList();        
    }
}
