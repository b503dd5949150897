/*
 * Shows the legal-terms screen. Its two rows open the user agreement and the privacy policy
 * activities, and the title bar's back action closes this screen.
 */
package com.evbedor.anfang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class LawActivity extends BaseActivity {
	
	private TitleBar mTitle;
	private RelativeLayout mAgreement;// 用户协议
	private RelativeLayout mHide;// 隐私政策
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.law_layout);
		
		findViews();
		initViews();
	}
	
	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mAgreement = (RelativeLayout) findViewById(R.id.agreement_layout);
		mHide = (RelativeLayout) findViewById(R.id.hide_layout);
	}
	
	private void initViews() {
		// The title text is set from a literal string, not from a string resource like the other
		// screens use.
		mTitle.setLeftText("法律条款");
		mTitle.setMore();
		// Back only finishes this activity and returns to whichever screen started it.
		mTitle.setBack(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mAgreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LawActivity.this, UserAgreementActivity.class);
				startActivity(intent);
			}
		});
		
		mHide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LawActivity.this, HidePolicyActivity.class);
				startActivity(intent);
			}
		});
	}
}
