package com.obdavex.smarttt;

import android.view.View;

class GuideFinishListener implements View.OnClickListener {

    final GuideFragment fragment;

    GuideFinishListener(GuideFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        // The seen flag is written before the finish message goes out.
        fragment.markGuideShown();
        fragment.handler.sendEmptyMessage(StartGuide.msgFinishGuide);
    }
}
