/*
 * Renders member rows for ActivityMemberList, inflating member_item for every position and filling
 * in name and number. Checked members show a delete button whose listener sends message 151 with
 * the position to the handler set through setHandler. Their info layout is also scrolled by 30
 * pixels.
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

public class MemberAdapter extends ArrayAdapter<Member> {

    final ActivityMemberList activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read by MemberDeleteClickListener; null until setHandler is called.
     */
    Handler handler;


    public MemberAdapter(ActivityMemberList activity, Context context,
            ArrayList<Member> list) {
        super(context, 0, list);
        this.activity = activity;
        this.context = context;
        inflater = (LayoutInflater)
            this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        Member member = getItem(pos);
        // convertView is ignored, so unchecked rows always start from the layout's defaults.
        View view = this.inflater.inflate(R.layout.member_item, parent, false);
        int offsetX = 30;
        ((TextView) view.findViewById(R.id.member_name)).setText(member.name);
        ((TextView) view.findViewById(R.id.member_number)).setText(member.number);

        if (member.checked) {
            ImageView deleteBtn = (ImageView)
                view.findViewById(R.id.delete_btn);
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new MemberDeleteClickListener(this, pos));
            View layout = view.findViewById(R.id.info_layout);
            layout.scrollTo(offsetX, 0);
        }
        return view;
    }
}
