/*
 * Builds each fragment's view once and keeps it: onCreateView returns the view saved at the last
 * onDestroyView, or asks the subclass's onInitView for a new one. Subclasses override onInitView,
 * because onCreateView is final.
 */
package com.evbedor.anfang.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class BaseFragment extends Fragment {

private View mPreserveView;
  
 public final View onCreateView(LayoutInflater inflater, 
         ViewGroup container,Bundle savedInstanceState) {
     mLayoutInflater = inflater; 
     // reuse the view kept from a previous onDestroyView
     return mPreserveView != null ? mPreserveView
             : onInitView(inflater, container);
 }
 
 /**
  * The default returns null, so a subclass that does not override this shows no view.
  */
 public View onInitView(LayoutInflater inflater, ViewGroup container){
	 return null;
 }
 
 private LayoutInflater mLayoutInflater;
 
 public void onDestroyView() {
     super.onDestroyView(); 
     // Saving getView() here is what lets onCreateView hand the same instance back when the view
     // is recreated.
     mPreserveView = getView();
 }
 
 public boolean onTouchEvent(MotionEvent event) {
     /***
      * 点击空白位置 隐藏软键盘
      */
     InputMethodManager mInputMethodManager = (InputMethodManager) getActivity()
             .getSystemService(Context.INPUT_METHOD_SERVICE);
     // Acts only on a down event with a focused view that has a window token. It hides the
     // keyboard unless it was forced open, then passes the event to the activity's onTouchEvent
     // and returns that result.
     if (event.getAction() == MotionEvent.ACTION_DOWN && getActivity().getCurrentFocus()!=null) {
     if ( getActivity().getCurrentFocus().getWindowToken() != null) {
                     mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().
                     getWindowToken(),
                     InputMethodManager.HIDE_NOT_ALWAYS);
     }
     }
     return super.getActivity().onTouchEvent(event);
 }
}
