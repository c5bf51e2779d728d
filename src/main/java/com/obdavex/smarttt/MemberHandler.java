/*
 * Handles member delete messages for ActivityMemberList. For message 151 the member at the given
 * position becomes selectedMember. Unless that member's number equals the device's master number,
 * a remove request with the master number, the member number and the device id is sent with the
 * cancel-share progress text.
 */
package com.obdavex.smarttt;

import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

class MemberHandler extends Handler {

    final ActivityMemberList activity;

    MemberHandler(ActivityMemberList list) {
        activity = list;
    }

    @Override
    public void handleMessage(Message msg) {
        String clientNumber;

        switch (msg.what) {
            // delete button of a member entry was clicked
            case 151:
                int pos = msg.arg1;
                // Read through listView rather than the adapter, and stored on the activity before
                // any check.
                activity.selectedMember = (Member) activity.listView.getItemAtPosition(pos);
                try {
                    clientNumber = activity.selectedMember.number;
                    String masterNumber = activity.device.getMasterNumber();
                    // A delete on the master's own entry sends nothing.
                    if (!clientNumber.equals(masterNumber)) {
                        JSONObject request = new JSONObject();
                        request.put("phone_number", activity.device.getMasterNumber());
                        request.put("client_number", activity.selectedMember.number);
                        request.put("device_id", activity.device.getDeviceId());
                        activity.sendRequest(activity.removeRequest,
                            request, R.string.progress_cancel_share);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }
}
