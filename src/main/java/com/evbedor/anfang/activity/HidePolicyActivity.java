/*
 * Shows the hide_layout screen with a title bar whose back control closes this activity.
 */
package com.evbedor.anfang.activity;

import android.os.Bundle;
import android.view.View;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class HidePolicyActivity extends BaseActivity {

    private TitleBar mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hide_layout);
        // findViews must run after setContentView, because findViewById searches the inflated
        // layout, and initViews needs mTitle already set.
        findViews();
        initViews();

    }

    private void findViews() {
        mTitle = (TitleBar)findViewById(R.id.title);
    }

    private void initViews() {
        mTitle.setLeftText("隐私保护政策");
        mTitle.setBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
