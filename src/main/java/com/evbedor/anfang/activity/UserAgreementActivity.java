/*
 * Displays the end-user agreement text and its version, both read from the shared user info, under
 * a title bar whose back button closes the screen.
 */
package com.evbedor.anfang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class UserAgreementActivity extends BaseActivity {
    private TitleBar mTitle;
    private TextView mAgreementData;
    private TextView mAgreementVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_layout);
        findViews();
        initViews();
    }

    private void findViews() {
        mTitle = (TitleBar) findViewById(R.id.title);
        mAgreementData = (TextView) findViewById(R.id.agreement_data);
        mAgreementVersion = (TextView) findViewById(R.id.agreement_version);
    }

    private void initViews() {
        mAgreementData.setText(AnFangApplication.mUserInfo.getEulaData());
        // The version is shown after a version: prefix, so a version of 3 appears as version:3.
        mAgreementVersion.setText("version:" + AnFangApplication.mUserInfo.getEulaVersion());
        // The title is set as left-side text from a fixed string instead of through setTitle with
        // a resource.
        mTitle.setLeftText("用户协议");
        mTitle.setBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
