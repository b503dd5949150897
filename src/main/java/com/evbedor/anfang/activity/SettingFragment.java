/*
 * Fragment for MenuActivity that inflates setting_layout through BaseFragment's onInitView hook,
 * then runs findViews and initViews in that order on the new view.
 */
package com.evbedor.anfang.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evbedor.anfang.R;
import com.evbedor.anfang.view.TitleBar;

public class SettingFragment extends BaseFragment {

    private TitleBar mTitle;
    private MenuActivity mMainActivity;
    private RelativeLayout mWarning;
    private RelativeLayout mUpDate;
    private RelativeLayout mFeedBack;
    private RelativeLayout mPassWord;
    private RelativeLayout mSave;
    private RelativeLayout mExit;
    private ImageView mWaeningImg;

    @Override
    public void onAttach(Activity activity) {
        // getActivity is cast to MenuActivity, so attaching this fragment to any other activity
        // type throws ClassCastException.
        mMainActivity = (MenuActivity) getActivity();
        super.onAttach(activity);
    }

    @Override
    public View onInitView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the view is returned to the caller, which attaches it.
        View view = inflater.inflate(R.layout.setting_layout, container, false);
        findViews(view);
        initViews();
        return view;
    }

    private void findViews(View view) {
    }

    private void initViews() {
    }

}
