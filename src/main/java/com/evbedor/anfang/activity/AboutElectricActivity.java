/*
 * Shows the about-electricity text page under a TitleBar whose back action closes the screen.
 * onCreate inflates the layout, then runs findViews before initViews, because initViews uses
 * mTitle.
 */
package com.evbedor.anfang.activity;

import android.os.Bundle;
import android.view.View;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

/*
 * 关于用电界面类
 */
public class AboutElectricActivity extends BaseActivity {

	private TitleBar mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_electric);
		findViews();
		initViews();
	}

	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
	}

	private void initViews() {
		findViewById(R.id.about_electric_text).setVisibility(View.VISIBLE);
		mTitle.setLeftText("关于用电");
		mTitle.setMore();
		mTitle.setBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
