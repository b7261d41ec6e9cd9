/*
 * Shows one FAQ entry: it sets the "Tittle" and "Answer" extras sent by FeedbackActivity into two
 * text views, and the back icon finishes the screen.
 */
package com.pelvivia.xy.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivia.xy.main.R;

public class FeedbackDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarDrawable(R.drawable.bg_statusbar);
        setContentView(R.layout.activity_feedback_detail);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * When an extra is missing, getStringExtra returns null and the text view shows empty text.
     */
    private void initViews() {
        ((ImageView) findViewById(R.id.back_iv)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FeedbackDetailActivity.this.finish();
            }
        });
        ((TextView)findViewById(R.id.tittle_tv)).setText(getIntent().getStringExtra("Tittle"));
        ((TextView)findViewById(R.id.answer_tv)).setText(getIntent().getStringExtra("Answer"));
    }

}
