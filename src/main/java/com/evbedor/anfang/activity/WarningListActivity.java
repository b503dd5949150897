/*
 * Sets warning_liat_layout as content and then calls findViews before initViews, so view lookups
 * come before setup.
 */
package com.evbedor.anfang.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class WarningListActivity extends BaseActivity {
    private TitleBar mTitle;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warning_liat_layout);
        findViews();
        initViews();


    }

    private void findViews() {

    }

    private void initViews() {

    }
}
