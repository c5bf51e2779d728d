/*
 * One page of the start guide, showing a single image resource. The page whose image is start_3
 * also shows a finish button wired to GuideFinishListener. markGuideShown stores start_guide=true
 * in the private "user_center" preferences, and the listener calls it before sending the finish
 * message to the handler passed to the constructor.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GuideFragment extends android.support.v4.app.Fragment {

    TextView finishButton;
    private int imageRes;
    /**
     * Receives the finish message sent by GuideFinishListener.
     */
    Handler handler;

    public GuideFragment(int imgRes, Handler handler) {
        this.imageRes = imgRes;
        this.handler = handler;
    }

    public void markGuideShown() {
        android.content.SharedPreferences sp = this.getActivity()
            .getSharedPreferences("user_center", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("start_guide", true);
        // commit writes synchronously, so the flag is stored before markGuideShown returns and the
        // finish message is sent.
        editor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.start_guide, container, false);
        View img = view.findViewById(R.id.img);
        // The image is set as the view's background, not as image content.
        img.setBackgroundResource(this.imageRes);

        // only the last guide page offers the finish button
        if (R.drawable.start_3 == this.imageRes) {
            this.finishButton = (TextView) view.findViewById(R.id.finish_guide);
            this.finishButton.setVisibility(View.VISIBLE);
            this.finishButton.setOnClickListener(new GuideFinishListener(this));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
