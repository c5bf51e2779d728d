/*
 * Renders the history list for ActivityHistory, inflating a new layout on each call according to
 * the item's type. Type 1 is a device state entry, 2 is a user at-home or leave-home entry, and 0
 * is a date header. Device and user rows show their time as hour:minute:second through the
 * activity's padTwo; headers show day of month, year/month and weekday name. Selected items reveal
 * a delete button whose HistoryDeleteClickListener sends the row position to the handler set with
 * setHandler, and their info layout is scrolled sideways.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryAdapter extends ArrayAdapter<HistoryItem> {

    final ActivityHistory history;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read by HistoryDeleteClickListener; null until setHandler is called, and then delete clicks
     * send nothing.
     */
    Handler handler;


    public HistoryAdapter(ActivityHistory activity, Context context,
            ArrayList<HistoryItem> list) {
        super(context, 0, list);
        history = activity;
        this.context = context;
        inflater = (LayoutInflater)
            history.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * dayOfWeek comes from Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so
     * day_of_week needs an entry at index 7 and index 0 is never read.
     */
    private String getDayName(int dayOfWeek) {
        String[] array = this.history.getResources().getStringArray(
            R.array.day_of_week);
        return array[dayOfWeek];
    }

    /**
     * Hour of day (0 to 23), minute and second each pass through the activity's padTwo and are
     * joined with colons.
     */
    private String formatTime(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        sb.append(history.padTwo(cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(":").append(history.padTwo(cal.get(Calendar.MINUTE)));
        sb.append(":").append(history.padTwo(cal.get(Calendar.SECOND)));
        return sb.toString();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        HistoryItem item = getItem(pos);
        int type = item.type;
        View view = convertView;
        int offsetX = 0;
        // For type 1 this status picks the device icon, circle, text and colour; for type 2 it
        // picks the user's home state.
        int deviceState = item.status;

        switch (type) {
            case 1:
                view = this.inflater.inflate(R.layout.history_device_item,
                    parent, false);
                int imgId = 0;
                int textId = 0;
                int colorId = 0;
                int circleResId = 0;

                // Status 0 is closed with grey, 1 is open with red, 2 is protection disabled with
                // red, and 3 is protection enabled with green.
                switch (deviceState) {
                    case 0:
                        imgId = R.drawable.close;
                        textId = R.string.fy_close;
                        colorId = R.color.fy_word;
                        circleResId = R.drawable.circle_gray;
                        break;

                    case 1:
                        imgId = R.drawable.open;
                        textId = R.string.fy_open;
                        colorId = R.color.red;
                        circleResId = R.drawable.circle_red;
                        break;

                    case 2:
                        imgId = R.drawable.protect_disable;
                        textId = R.string.fy_protect_disable;
                        colorId = R.color.red;
                        circleResId = R.drawable.circle_red;
                        break;

                    case 3:
                        imgId = R.drawable.protect_enable;
                        textId = R.string.fy_protect_enable;
                        colorId = R.color.green;
                        circleResId = R.drawable.circle_green;
                        break;

                    default:
                        break;
                }
                ((ImageView) view.findViewById(R.id.devic_state_img)).setImageResource(imgId);
                ((ImageView) view.findViewById(R.id.device_circle)).setImageResource(circleResId);
                ((TextView) view.findViewById(R.id.device_status)).setText(textId);
                ((TextView) view.findViewById(R.id.device_status))
                    .setTextColor(
                        this.history.getResources().getColor(
                            colorId));
                ((TextView) view.findViewById(R.id.device_time)).setText(formatTime(item.time));
                break;

            case 2:
                view = this.inflater.inflate(R.layout.history_user_item, parent,
                    false);
                ((TextView) view.findViewById(R.id.user_name)).setText(item.userName);
                int stateId = R.string.leave_home;
                // Only status 8 shows the at-home string; every other status shows leave-home.
                if (deviceState == 8) {
                    stateId = R.string.at_home;
                }
                ((TextView) view.findViewById(R.id.user_status)).setText(stateId);
                ((TextView) view.findViewById(R.id.user_time)).setText(formatTime(item.time));
                break;

            case 0:
                view = this.inflater.inflate(R.layout.history_date_item, parent,
                    false);
                // The weekday goes to the day view below, while the view with id week receives the
                // day of month.
                int dayOfWeek = item.time.get(Calendar.DAY_OF_WEEK);
                ((TextView) view.findViewById(R.id.week)).setText(item.time.get(Calendar.DAY_OF_MONTH) + "");

                StringBuilder date = new StringBuilder();
                // Calendar.MONTH is zero-based, hence the +1; for example a MONTH value of 2 shows
                // as year/3, without zero padding.
                date.append(item.time.get(Calendar.YEAR)).append("/")
                    .append(item.time.get(Calendar.MONTH) + 1);

                ((TextView) view.findViewById(R.id.year_month)).setText(date
                    .toString());
                String day = getDayName(dayOfWeek);
                ((TextView) view.findViewById(R.id.day)).setText(day + "");
            default:
                break;
        }

        // Selected rows scroll their info layout by 30 pixels and date headers by 80. Unselected
        // rows are fresh inflations, so they keep the layout's default button visibility and
        // scroll position.
        if (item.selected) {
            offsetX = 30;
            if (0 == item.type) {
                offsetX = 80;
            }
            ImageView deleteBtn = (ImageView)
                view.findViewById(R.id.delete_btn);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new HistoryDeleteClickListener(this, pos));
            View layout = view.findViewById(R.id.info_layout);
            layout.scrollTo(offsetX, 0);
        }
        return view;
    }
}
