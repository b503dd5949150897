/*
 * Supplies the about screen's view to its base fragment: onInitView inflates the about layout,
 * runs the lookup and setup steps in that order, then hands the view back. Because the base class
 * keeps that view across onDestroyView, this inflation happens once per fragment instance.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class AboutFragment extends BaseFragment{
	private MenuActivity mMainActivity;
	
	private TitleBar mTitle;
	private LinearLayout mService;
	private LinearLayout mManager;
	private TextView mProvision;
	private ImageView mTopBg;
	
	
	@Override
	public void onAttach(Activity activity) {
		// The host is cast before super.onAttach runs, so a host that is not a MenuActivity throws
		// ClassCastException here.
		mMainActivity = (MenuActivity) getActivity();
		super.onAttach(activity);
	}
	
	@Override
	public View onInitView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.about_layout, container, false);
		findViews(view);
		initViews();
		return view;
	}
	
	private void findViews(View view){
	}
	
	private void initViews(){
	}
}
