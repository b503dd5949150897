/*
 * Displays the software licence agreement from a static layout; the title bar's back action is the
 * only behaviour.
 */
package com.evbedor.anfang.activity;

import android.os.Bundle;
import android.view.View;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class ProvisionActivity extends BaseActivity {

	private TitleBar mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.provision_layout);
		findViews();
		initViews();
	}
	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
	}

	private void initViews() {
		// The title text is set in code, and back simply finishes the screen.
		mTitle.setLeftText("软件使用许可协议");
		mTitle.setBack(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
	}
	

}
