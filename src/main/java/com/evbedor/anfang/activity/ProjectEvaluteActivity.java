/*
 * Shows the current user's task orders in a pull-to-refresh list and opens the evaluation screen
 * for a tapped order. onCreate looks up the views, sets up the dialog and title bar, attaches the
 * refresh listener, and then builds the list and adapter. A pull-down starts GetTaskOrderTask.
 * That task signs a request with a timestamp and the stored client id, fetches the orders in the
 * background, and on success refills the shared taskOrderList and notifies EvaluteAdapter. The
 * adapter reads taskOrderList directly, so the list must exist before the ListView first asks for
 * its count.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daoshun.lib.listview.PullToRefreshBase;
import com.daoshun.lib.listview.PullToRefreshListView;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.data.TaskOrder;
import com.evbedor.anfang.result.TaskOrderResult;
import com.evbedor.anfang.util.BaseAsyncTask;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.util.ResultReponseHandler;
import com.evbedor.anfang.view.TitleBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 工程评价列表
 * @projectName AnFang
 * @className com.evbedor.anfang.activity.ProjectEvaluteActivity.java
 */
public class ProjectEvaluteActivity extends BaseActivity {

	private TitleBar mTitlebar ;
	
	/** 评价列表的listview */
	private PullToRefreshListView mListView ;
	
	/** 订单列表 */
	private List<TaskOrder> taskOrderList ;
	
	/** 评价listview适配 */
	private EvaluteAdapter  mEvaluteAdapter ;
	
	/** 异步获取订单 */
	private GetTaskOrderTask mGetTaskOrderTask ;
	
	/**
	 * Created in initViews before any load can start, shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog mProgressDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_evaluate_layout);
		// Order matters: views must be found before they are configured, and the list and adapter
		// are attached last, after the refresh listener is in place.
		findViews();
		initViews();
		addlistener();
		initData();
	}
	
	private void addlistener() {
		mListView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// An AsyncTask instance can run only once, so every pull-down needs a fresh task.
				mGetTaskOrderTask = new GetTaskOrderTask(ProjectEvaluteActivity.this) ;
				mGetTaskOrderTask.execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

		});
	}

	private void initData() {
		// The list must be created before setAdapter, because the adapter's getCount reads it
		// straight away.
		taskOrderList = new ArrayList<TaskOrder>() ;
		mEvaluteAdapter = new EvaluteAdapter();
		mListView.setAdapter(mEvaluteAdapter);
		// The pull-down callback is the only place a load is started.
		mListView.setRefreshing();
	}

	private void initViews() {
		mProgressDialog = new ProgressDialog(this) ;
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		mTitlebar.setMore();
		mTitlebar.setLeftText("工程评价列表");
		mTitlebar.setBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}) ;
	}

	private void findViews() {
		mTitlebar = (TitleBar) findViewById(R.id.project_evalute_title);
		mListView = (PullToRefreshListView) findViewById(R.id.project_evalute_listview) ;
		// Only pull-from-start is enabled, which is why the pull-up callback does nothing.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	private  class EvaluteAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return taskOrderList.size();
		}

		@Override
		public TaskOrder getItem(int position) {
			return taskOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids are not stable across a refresh that reorders
			// the list.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup pagrent) {
			
			ViewHolder holder ;
			// A row view is inflated only when none is recycled; its holder is kept in the view
			// tag so later binds skip the findViewById lookups.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.projekt_evalute_item_layout, null);
				holder = new ViewHolder();
				holder.oderNumber = (TextView) view.findViewById(R.id.project_evalute_ordernumber) ;
				holder.status = (TextView) view.findViewById(R.id.project_evalute_status) ;
				holder.date = (TextView) view.findViewById(R.id.project_evalute_date) ;
				
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
			}
			
			// Declared final so the click listener below captures the order for this row.
			final TaskOrder order = getItem(position) ;
			if (order!= null) {
				// The text is cleared when there is no order number, so a recycled row never shows
				// the previous order's number.
				if (order.getOrderNo()!= null) {
					holder.oderNumber.setText("订单号: "+order.getOrderNo());
				} else {
					holder.oderNumber.setText("");
				}
				if (order.getStatus() == 0) {
					
				}else if (1 == order.getStatus()) {
					
				}
				// The start time's milliseconds are rendered as a four-digit year, month and day
				// joined by dashes. A missing time blanks the field for the same recycling reason.
				if (order.getStartWorkTime() != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd") ;
					String sd = sdf.format(new Date(order.getStartWorkTime().getTime()));
					holder.date.setText(sd);
				} else {
					holder.date.setText("");
				}
			}
			
			 // The listener is set again on every bind, so a recycled row opens the order it now
			 // shows. The extras use the keys number, name and data. The data key is only added
			 // when a start time exists, so the detail screen falls back to its -1 default.
			 view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProjectEvaluteActivity.this,ProjectEvaluteDetailAcivity.class) ;
					intent.putExtra("number", order.getOrderNo()) ;
					intent.putExtra("name", order.getRealname()) ;
					if (order.getStartWorkTime() != null) {
						 intent.putExtra("data", order.getStartWorkTime().getTime()) ;
					}
					 startActivity(intent);
				}
			});
			return view;
		}
		
	}
	
	private class ViewHolder {
		private TextView oderNumber ;
		
		private TextView status ;
		
		private TextView date ;
	}
	
	/**
	 * 异步获取订单
	 */
	private class GetTaskOrderTask extends BaseAsyncTask<Void, Void, TaskOrderResult> {

		public GetTaskOrderTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The isShowing check avoids a second show when the dialog is already visible.
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show() ;
			}
			accessor.enableJsonLog(true);
		}
		
		@Override
		protected TaskOrderResult doInBackground(Void... param) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The timestamp is in milliseconds. The client id comes from the JPush preferences and
			// is an empty string if none was stored.
			String timeStamp = String.valueOf(System.currentTimeMillis()) ;
			
			SharedPreferences share =mBaseActivity.getSharedPreferences("JPush", Context.MODE_PRIVATE);
			String client_id = share.getString("client_id", "");
			// The signature is the MD5 of the timestamp, an underscore, a fixed text and the
			// client id, concatenated in that order. The same three values go into the headers so
			// they can be checked against each other.
			String sign = CommonUtils.MD5(timeStamp+"_"+"SIGN_SALT_PLACEHOLDER_"+client_id) ;
			
			HashMap<String, String>  headParams = new HashMap<String, String>() ;
			headParams.put("timestamp", timeStamp) ;
			headParams.put("clientId", client_id) ;
			headParams.put("sign", sign) ;
			// The headers must be set on the accessor before execute, so they go out with this
			// request.
			accessor.setHeader(headParams);
			// Requires AnFangApplication.mUserInfo to be set before this screen loads, or this
			// line throws.
			params.put("userId",AnFangApplication.mUserInfo .getUserId());
			System.out.println("userid"+AnFangApplication.mUserInfo .getUserId());
			return accessor.execute("http://203.0.113.10/hzdg/third/userTaskOrder.do", params, TaskOrderResult.class);
		
		}
		
		@Override
		protected void onPostExecute(TaskOrderResult result) {
			super.onPostExecute(result);
			// The dialog and the refresh indicator are reset before the result is handled, so they
			// end on every outcome, including errors.
			stop();
			mProgressDialog.dismiss() ;
			mListView.onRefreshComplete();
			
			ResultReponseHandler.Handle(ProjectEvaluteActivity.this, result, true, new ResultReponseHandler.OnHandleListener<TaskOrderResult>() {

				@Override
				public void onSuccess(TaskOrderResult result) {
					// A null or empty result leaves the existing rows in place rather than
					// clearing them.
					if (result!= null && result.getTaskOrderList()!= null && result.getTaskOrderList().size()>0) {
						taskOrderList.clear();
						taskOrderList.addAll(result.getTaskOrderList()) ;
						mEvaluteAdapter.notifyDataSetChanged();	
					}
				}

				@Override
				public void onNetError() {
					
				}

				@Override
				public void onError(String code) {
					
				}
			}) ;
		}
	}
	
	
}
