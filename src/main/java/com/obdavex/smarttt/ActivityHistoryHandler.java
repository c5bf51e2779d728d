/*
 * Turns list clicks and timer messages from the history screen into actions on the ActivityHistory
 * it holds. A delete-row message shows the delete progress dialog and posts a delete timeout. It
 * then queues the clicked item, plus any date header it leaves empty, in pendingDeletes and sends
 * a delete request. The two timeout messages only hide views or remove dialogs. A load-more
 * message picks the datetime to query from and calls queryHistory. The timeout is posted before
 * the request is built, so every delete click queues one msgDeleteTimeout, even when building the
 * JSON fails.
 */
package com.obdavex.smarttt;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ActivityHistoryHandler extends Handler {

    final ActivityHistory history;

    ActivityHistoryHandler(ActivityHistory history) {
        this.history = history;
    }

    @Override
    public void handleMessage(Message msg) {
        String datetime;

        switch (msg.what) {
            // delete button of a list entry was clicked
            case ActivityHistory.msgDeleteRow:
                // pos is the adapter position that HistoryDeleteClickListener put in arg1.
                int pos = msg.arg1;
                HistoryItem delItem = history.adapter.getItem(msg.arg1);
                JSONObject request = new JSONObject();
                JSONArray array = new JSONArray();

                history.showDialog(ActivityHistory.progressDialogDelete);
                sendEmptyMessageDelayed(ActivityHistory.msgDeleteTimeout, ActivityHistory.requestTimeoutMs);
                history.pendingDeletes.add(delItem);
                try {
                    // Type 0 is a date header: the whole day is deleted by date, and
                    // history.calendar is set to that header's time. Types above 0 are single
                    // entries, deleted by their id wrapped in a one-element JSON array.
                    if (delItem.type == 0) {
                        history.calendar = delItem.time;
                        request.put("device_id", history.deviceId);
                        request.put("date_time", history.formatDate(
                            delItem.time));
                        history.sendRequest(ActivityHistory.deleteByDateRequest,
                            request, 0);
                    } else if (delItem.type > 0) {
                        array.put(delItem.id);
                        request.put("device_id", history.deviceId);
                        request.put("history_id", array);
                        history.sendRequest(ActivityHistory.deleteHistoryRequest,
                            request, 0);

                        // a date header left without entries is removed as well
                        if (pos < history.adapter.getCount() - 1) {
                            HistoryItem prevItem = history.adapter.getItem(pos - 1);
                            HistoryItem nextItem = history.adapter.getItem(pos + 1);
                            if (0 == prevItem.type && 0 == nextItem.type) {
                                history.pendingDeletes.add(prevItem);
                            }
                        } else if (0 == history.adapter.getItem(pos - 1).type) {
                            history.pendingDeletes.add(history.adapter.getItem(pos - 1));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case ActivityHistory.msgTimeout:
                history.headerView.setVisibility(View.INVISIBLE);
                history.footerView.setVisibility(View.INVISIBLE);
                history.removeDialog(ActivityHistory.progressDialogHistory);
                break;

            case ActivityHistory.msgDeleteTimeout:
                history.removeDialog(ActivityHistory.progressDialogDelete);
                break;

            case ActivityHistory.msgLoadMore:
                // Starts from the current datetime, is replaced by the last row's date when the
                // list has rows, and is replaced by the literal zero datetime while the header
                // view is shown.
                datetime = history.currentDateTime();
                int count = history.adapter.getCount();
                if (count > 0) {
                    HistoryItem item = history.adapter.getItem(count - 1);
                    datetime = history.dateFormat.format(item.getDate());
                }
                if (history.headerView.isShown()) {
                    datetime = "0000-00-00 00:00:00";
                }
                history.queryHistory(datetime);
                break;

            default:
                break;
        }
    }
}
