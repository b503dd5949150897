/*
 * Four-page first-run guide in which a ViewPager and four radio buttons mirror each other. Swiping
 * a page checks the matching button, and checking a button moves the pager and restyles all four
 * dots. The image on the last control opens LoginActivity and finishes the guide. The pages are
 * inflated once into viewList, and the adapter hands those same View objects back to the pager
 * each time.
 */
package com.evbedor.anfang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.evbedor.anfang.R;

import java.util.ArrayList;
import java.util.List;

public class GuidePage extends BaseActivity{
	private ViewPager vp;
	private RadioGroup rg;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private RadioButton rb4;
	private ImageView img;
	private List<View> viewList;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidepage_layout);
		findView();
	}

	/**
	 * setViewPager runs before the radio buttons are looked up; the listeners below use them only
	 * when they fire.
	 */
	private void findView() {
		vp = (ViewPager)findViewById(R.id.vp_guidepage);
		setViewPager();
		rg = (RadioGroup)findViewById(R.id.rg_guidepage);
		rb1 = (RadioButton)findViewById(R.id.rb1_guidepage);
		rb2 = (RadioButton)findViewById(R.id.rb2_guidepage);
		rb3 = (RadioButton)findViewById(R.id.rb3_guidepage);
		rb4 = (RadioButton)findViewById(R.id.rb4_guidepage);
		img = (ImageView)findViewById(R.id.img_ljty_guidepage);
		// Finishing removes the guide from the back stack, so the back key from login does not
		// return here.
		img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GuidePage.this,LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each page has its own drawable for the three unselected dots, while the selected
				// dot always uses btn_yuan1; for example page 2 turns its other dots to btn_yuan3.
				switch (checkedId) {
				case R.id.rb1_guidepage:
					// When the check came from a swipe, the pager is already on this page, so this
					// call asks for the page being shown.
					vp.setCurrentItem(0);
					rb1.setBackgroundResource(R.drawable.btn_yuan1);
					rb2.setBackgroundResource(R.drawable.btn_yuan2);
					rb3.setBackgroundResource(R.drawable.btn_yuan2);
					rb4.setBackgroundResource(R.drawable.btn_yuan2);
					break;
				case R.id.rb2_guidepage:
					vp.setCurrentItem(1);
					rb1.setBackgroundResource(R.drawable.btn_yuan3);
					rb2.setBackgroundResource(R.drawable.btn_yuan1);
					rb3.setBackgroundResource(R.drawable.btn_yuan3);
					rb4.setBackgroundResource(R.drawable.btn_yuan3);
					break;
				case R.id.rb3_guidepage:
					vp.setCurrentItem(2);
					rb1.setBackgroundResource(R.drawable.btn_yuan4);
					rb2.setBackgroundResource(R.drawable.btn_yuan4);
					rb3.setBackgroundResource(R.drawable.btn_yuan1);
					rb4.setBackgroundResource(R.drawable.btn_yuan4);
					break;
				case R.id.rb4_guidepage:
					vp.setCurrentItem(3);
					rb1.setBackgroundResource(R.drawable.btn_yuan5);
					rb2.setBackgroundResource(R.drawable.btn_yuan5);
					rb3.setBackgroundResource(R.drawable.btn_yuan5);
					rb4.setBackgroundResource(R.drawable.btn_yuan1);
					break;

				default:
					break;
				}
			}
		});
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Only positions 0 to 3 exist, matching the four inflated views; any other value
				// changes nothing.
				switch (arg0) {
				case 0:
					rb1.setChecked(true);
					break;
				case 1:
					rb2.setChecked(true);
					break;
				case 2:
					rb3.setChecked(true);
					break;
				case 3:
					rb4.setChecked(true);
					break;

				default:
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void setViewPager() {
		LayoutInflater mInflater = getLayoutInflater();
		View view1 = mInflater.inflate(R.layout.guidepage_item1, null);
		View view2 = mInflater.inflate(R.layout.guidepage_item2, null);
		View view3 = mInflater.inflate(R.layout.guidepage_item3, null);
		View view4 = mInflater.inflate(R.layout.guidepage_item4, null);
		// The order of the list fixes the page order, which must match the radio indices used
		// above.
		viewList = new ArrayList<View>();
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);
		PagerAdapter adapter = new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page View itself, so identity is enough to match a
				// view to its key.
				return arg0==arg1;
			}
			
			@Override
			public int getCount() {
				return viewList.size();
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the cached view instead of the passed object; both are the same view
				// because instantiateItem returns the list entry.
				container.removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same View instance is added again whenever a page comes back, so anything
				// changed on a page stays while the activity lives.
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		};
		vp.setAdapter(adapter);
	}
}
