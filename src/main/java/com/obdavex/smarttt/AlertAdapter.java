/*
 * Builds alert list rows, choosing the layout from the alert's position field: 1 gives the add
 * row, and 0 gives a row with the time range and the alert type name. Enabled alerts get a visible
 * delete button whose listener sends the row position to the handler set through setHandler.
 * Disabled alerts show the remind-setting text instead. For both known position values a fresh
 * view is inflated instead of reusing convertView.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.smart.device.Alert;

import java.util.ArrayList;

public class AlertAdapter extends ArrayAdapter<Alert> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Read by AlertDeleteClickListener; until setHandler is called it is null, and delete clicks
     * send nothing.
     */
    Handler handler;
    private String tag = "smarttt.AlertAdapter";


    public AlertAdapter(Context context, ArrayList<Alert> list) {
        super(context, 0, list);
        this.context = context;
        inflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        Alert alert = getItem(pos);
        View view = convertView;

        // For position values other than 0 and 1, view stays as the convertView passed in.
        switch (alert.position) {
            case 1:
                view = this.inflater.inflate(R.layout.alert_add_item, parent,
                    false);
                break;

            case 0:
                view = this.inflater.inflate(R.layout.alert_item, parent, false);
                String range = alert.formatRange();
                // A range from midnight to midnight is shown as the all-day string.
                if ("00:00:00 ~ 00:00:00".equals(range)) {
                    range = context.getString(R.string.all_day);
                } else if (range != null && range.length() > 11) {
                    int length = range.length();
                    String end = range.substring(11, length);
                    Log.d(tag, "end time:" + end + ";");
                    String start = range.substring(0, 8);
                    Log.d(tag, "start time:" + start + ";");
                    // an end of midnight is shown as 24:00:00
                    if ("00:00:00".equals(end)) {
                        range = range.substring(0, 11) + "24:00:00";
                        Log.d(tag, "title: " + range);
                    }
                }
                ((TextView) view.findViewById(R.id.time)).setText(range);

                Resources res = this.context.getResources();
                // getMode() is used as an index into alert_type_array, so it must be below that
                // array's length.
                String typeString = res.getStringArray(R.array.alert_type_array)[alert.getMode()];
                ((TextView) view.findViewById(R.id.type)).setText(typeString);
                break;

            default:
                break;
        }

        if (alert.enabled) {
            view.findViewById(R.id.remind_setting_text).setVisibility(View.GONE);
            Button deleteBtn = (Button) view.findViewById(R.id.delete_btn);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new AlertDeleteClickListener(this, pos));
        } else {
            view.findViewById(R.id.remind_setting_text).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
