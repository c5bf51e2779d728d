/*
 * Help screen with eight questions, where tapping a question row shows or hides its answer.
 * bindViews hooks each row to this activity's onClick, which flips the matching answer. For the
 * last question it also posts HelpScrollRunnable. Every click then goes on to the parent handler.
 */
package com.obdavex.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ActivityHelp extends ActivityCommon {
    
    private final String TAG = "smarttt.ActivityUserService";
    
    /**
     * Row n is paired with answer n in onClick, so a new question needs a new field pair, a
     * binding and a branch.
     */
    LinearLayout  question1Layout, question2Layout, question3Layout, question4Layout, 
                    question5Layout, question6Layout, question7Layout, question8Layout; 
    
    TextView answer1View, answer2View, answer3View, answer4View,
                    answer5View, answer6View, answer7View, answer8View;
    
    ScrollView scrollView;
    
    /**
     * Has to run after setLayoutWithNav, since every lookup reads the help layout.
     */
    private void bindViews() {
        question1Layout = (LinearLayout) findViewById(R.id.q1_id);
        question1Layout.setOnClickListener(this);
        
        question2Layout = (LinearLayout) findViewById(R.id.q2_id);
        question2Layout.setOnClickListener(this);
        
        question3Layout = (LinearLayout) findViewById(R.id.q3_id);
        question3Layout.setOnClickListener(this);
        
        question4Layout = (LinearLayout) findViewById(R.id.q4_id);
        question4Layout.setOnClickListener(this);
        
        question5Layout = (LinearLayout) findViewById(R.id.q5_id);
        question5Layout.setOnClickListener(this);
        
        question6Layout = (LinearLayout) findViewById(R.id.q6_id);
        question6Layout.setOnClickListener(this);
        
        question7Layout = (LinearLayout) findViewById(R.id.q7_id);
        question7Layout.setOnClickListener(this);
        
        question8Layout = (LinearLayout) findViewById(R.id.q8_id);
        question8Layout.setOnClickListener(this);
        
        answer1View = (TextView) findViewById(R.id.a1_id);
        answer2View = (TextView) findViewById(R.id.a2_id);
        answer3View = (TextView) findViewById(R.id.a3_id);
        answer4View = (TextView) findViewById(R.id.a4_id);
        answer5View = (TextView) findViewById(R.id.a5_id);
        answer6View = (TextView) findViewById(R.id.a6_id);
        answer7View = (TextView) findViewById(R.id.a7_id);
        answer8View = (TextView) findViewById(R.id.a8_id);
        
        scrollView = (ScrollView) findViewById(R.id.id_scroll);
    }
    
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutWithNav(R.layout.help);
        setRightButton(0);
        setTitle(R.string.help);
        
        bindViews();
    }
    
    
    
    
    @Override
    public void onClick(View v) {
        
        if (v == question1Layout) {
            // isShown is true only when the view and all its ancestors are visible and attached,
            // so an answer inside a hidden parent is set to VISIBLE rather than hidden.
            answer1View.setVisibility(answer1View.isShown() ? View.GONE : View.VISIBLE);
            
        } else if (v == question2Layout) {
            answer2View.setVisibility(answer2View.isShown() ? View.GONE : View.VISIBLE);
            
        } else if (v == question3Layout) {
            answer3View.setVisibility(answer3View.isShown() ? View.GONE : View.VISIBLE);
            
        } else if (v == question4Layout) {
            answer4View.setVisibility(answer4View.isShown() ? View.GONE : View.VISIBLE);
            
        } else if (v == question5Layout) {
            answer5View.setVisibility(answer5View.isShown() ? View.GONE : View.VISIBLE);
            
        } else if (v == question6Layout) {
            answer6View.setVisibility(answer6View.isShown() ? View.GONE : View.VISIBLE);
                        
        } else if (v == question7Layout) {
            answer7View.setVisibility(answer7View.isShown() ? View.GONE : View.VISIBLE);
            
        } else if (v == question8Layout) {
            answer8View.setVisibility(answer8View.isShown() ? View.GONE : View.VISIBLE);
            
            // Posted through a new Handler on the main thread, so the runnable runs after this
            // click returns, after the eighth answer's visibility has been changed.
            new Handler().post(new HelpScrollRunnable(this));
        }
        // Reached for every view, so the parent class still sees clicks that this class does not
        // handle.
        super.onClick(v);
    }    
}
