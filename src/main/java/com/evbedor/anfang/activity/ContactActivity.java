/*
 * Contact screen whose title bar closes the activity and whose three rows open the provision page
 * or the dialer with one of two phone numbers from resources. onCreate first binds the views and
 * then attaches their listeners.
 */
package com.evbedor.anfang.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class ContactActivity extends BaseActivity
{
	private TitleBar mTitle;
	private LinearLayout mText;
	private LinearLayout mManager;
	private LinearLayout mService;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_layout);
		findViews();
		initViews();
	}
	
	private void findViews()
	{
		mTitle = (TitleBar) findViewById(R.id.title);
		mText = (LinearLayout) findViewById(R.id.contact_text);
		mManager = (LinearLayout) findViewById(R.id.contact_manager);
		mService = (LinearLayout) findViewById(R.id.contact_phone);
	}

	/**
	 * Must run after findViews, because it uses the fields that findViews fills.
	 */
	private void initViews()
	{
		mTitle.setLeftText("联系我们");
		mTitle.setMore();
		mTitle.setBack(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactActivity.this,ProvisionActivity.class);
				startActivity(intent);
			}
		});
		
		mManager.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills the number into the dialer, so no call permission is
				// needed; the number comes from a string resource.
				Uri uri = Uri.parse("tel:"+getString(R.string.about_phone_manager));
				Intent intent = new Intent(Intent.ACTION_DIAL,uri);
				startActivity(intent);
			}
		});
		
		mService.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("tel:"+getString(R.string.about_phone_service));
				Intent intent = new Intent(Intent.ACTION_DIAL,uri);
				startActivity(intent);
			}
		});
	}
}
