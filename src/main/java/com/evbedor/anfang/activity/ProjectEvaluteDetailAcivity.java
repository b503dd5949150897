/*
 * Shows one order's details taken from the launching Intent, collects five star ratings and
 * free-text feedback, and posts them as an evaluation. getDataIntent must run before initData,
 * because initData displays the order number, worker name and date it reads. Tapping confirm opens
 * a CusAlertDialog; only its cancel callback starts doTaskOrderTask. That task turns each rating
 * into a score, signs the request the same way as the list screen, and posts it. A success or a
 * server error shows a toast and closes the screen, while the reset button clears the ratings and
 * the feedback.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.result.TaskOrderResult;
import com.evbedor.anfang.util.BaseAsyncTask;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.util.ResultReponseHandler;
import com.evbedor.anfang.view.CusAlertDialog;
import com.evbedor.anfang.view.TitleBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 工程评价详情
 * 
 * @projectName AnFang
 * @className com.evbedor.anfang.activity.ProjectEvaluteDetailAcivity.java
 */
public class ProjectEvaluteDetailAcivity extends BaseActivity {

	private TitleBar mTitlebar;

	private TextView mOrder_number;

	private TextView mName;

	private RatingBar mQuilty;

	private RatingBar mAttitude;

	private RatingBar mUse_guide;

	private RatingBar mClear;

	private RatingBar mEfficiency;

	private EditText mFeedBack;

	private TextView mCancel_btn;

	private TextView mConfirm_btn;

	private ProgressDialog mProgressDialog;

	private TextView mTime;

	/**
	 * Worker, Number and Data hold the name, number and data extras. Number is also sent as
	 * orderNo when the evaluation is submitted.
	 */
	private String Worker;

	private String Number;

	private long Data;

	private CusAlertDialog mCusAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_evaluate_detail_layout);
		getDataIntent();
		findViews();
		initViews();
		addlistener();
		initData();
	}

	private void getDataIntent() {
		Worker = getIntent().getStringExtra("name");
		Number = getIntent().getStringExtra("number");
		// A default of -1 means the start time was absent. initData then shows an empty date.
		Data = getIntent().getLongExtra("data", -1);
	}

	private void initData() {
		mName.setText("施工人员： " + Worker);
		mOrder_number.setText("订单号： " + Number);
		// Formats with slashes, unlike the dashed format in the list rows.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String sd = Data == -1 ? "" : sdf.format(new Date(Data));
		mTime.setText("施工日期：  " + sd);

		mTitlebar.setMore();
		mTitlebar.setLeftText("工程评价");
		mTitlebar.setBack(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void addlistener() {

		mCancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 重新设置5条评价和相关信息
				ResetData();
			}
		});

		mConfirm_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 评价和相关信息的提交
				mCusAlertDialog.show();

			}
		});
	}

	private void initViews() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		// okStr holds the cancel label and cancelStr the confirm label. The &nbsp; entity becomes
		// a non-breaking space between the two characters.
		Spanned okStr = Html.fromHtml("取&nbsp;消");
		Spanned cancelStr = Html.fromHtml("确&nbsp;认");
		mCusAlertDialog = new CusAlertDialog(this,
				"亲爱的用户，是否确认提交评价",okStr,cancelStr);
		// The ok slot, labelled cancel, only dismisses the dialog. The cancel slot, labelled
		// confirm, starts the submission.
		mCusAlertDialog
				.setCusAlertDialogListener(new CusAlertDialog.CusAlertDialogListener() {

					@Override
					public void onOkClick() {
						mCusAlertDialog.dismiss();
					}

					@Override
					public void onCancelClick() {
						// A new task is created on each tap, because an AsyncTask can execute only
						// once.
						new doTaskOrderTask(ProjectEvaluteDetailAcivity.this)
								.execute();
					}
				});

	}

	private void findViews() {
		mTitlebar = (TitleBar) findViewById(R.id.project_evalute_title);

		mOrder_number = (TextView) findViewById(R.id.project_evalute_detail_order_number);

		mName = (TextView) findViewById(R.id.project_evalute_detail_worker);

		mTime = (TextView) findViewById(R.id.project_evalute_detail_date);

		mQuilty = (RatingBar) findViewById(R.id.quilty);

		mAttitude = (RatingBar) findViewById(R.id.attitude);

		mUse_guide = (RatingBar) findViewById(R.id.use_guide);

		mClear = (RatingBar) findViewById(R.id.clear);

		mEfficiency = (RatingBar) findViewById(R.id.efficiency);

		mFeedBack = (EditText) findViewById(R.id.feedback_ed);

		mCancel_btn = (TextView) findViewById(R.id.cancel_btn);

		mConfirm_btn = (TextView) findViewById(R.id.confirm_btn);
	}

	/**
	 * 将ratingbar的1-5转换成20--100的分数
	 */
	private int getRatingScore(RatingBar ratingBar) {
		// Compares the float rating exactly against whole numbers. For example, 3 stars gives 60,
		// while 0 stars or a half-star value such as 3.5 falls through to 0.
		int score = 0;
		if (ratingBar.getRating() == 1) {
			score = 20;
		} else if (ratingBar.getRating() == 2) {
			score = 40;
		} else if (ratingBar.getRating() == 3) {
			score = 60;
		} else if (ratingBar.getRating() == 4) {
			score = 80;
		} else if (ratingBar.getRating() == 5) {
			score = 100;
		}
		return score;
	}

	/**
	 * 复位所有的信息
	 */
	private void ResetData() {
		// Zero stars makes getRatingScore return 0 for every category until the user rates again.
		mQuilty.setRating(0);
		mAttitude.setRating(0);
		mUse_guide.setRating(0);
		mClear.setRating(0);
		mEfficiency.setRating(0);
		mFeedBack.setText("");
	}

	/**
	 * 异步提交信息
	 */
	private class doTaskOrderTask extends
			BaseAsyncTask<Void, Void, TaskOrderResult> {

		public doTaskOrderTask(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The isShowing check avoids showing the dialog twice.
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			accessor.enableJsonLog(true);
		}

		@Override
		protected TaskOrderResult doInBackground(Void... param) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			String timeStamp = String.valueOf(System.currentTimeMillis());

			SharedPreferences share = mBaseActivity.getSharedPreferences(
					"JPush", Context.MODE_PRIVATE);
			String client_id = share.getString("client_id", "");

			// Same signature scheme as the list screen: the MD5 of the timestamp, an underscore, a
			// fixed text and the client id.
			String sign = CommonUtils.MD5(timeStamp + "_"
					+ "SIGN_SALT_PLACEHOLDER_" + client_id);

			HashMap<String, String> headParams = new HashMap<String, String>();
			headParams.put("timestamp", timeStamp);
			headParams.put("clientId", client_id);
			headParams.put("sign", sign);
			accessor.setHeader(headParams);
			// The user id is sent under the thirdId key here, rather than userId as in the list
			// request.
			params.put("thirdId", AnFangApplication.mUserInfo.getUserId());
			// The appraise1 to appraise5 keys carry the quality, attitude, use_guide, clear and
			// efficiency scores in that fixed order.
			params.put("appraise1", getRatingScore(mQuilty));
			params.put("appraise2", getRatingScore(mAttitude));
			params.put("appraise3", getRatingScore(mUse_guide));
			params.put("appraise4", getRatingScore(mClear));
			params.put("appraise5", getRatingScore(mEfficiency));
			params.put("feedback", mFeedBack.getText().toString());
			params.put("orderNo", Number);
			return accessor.execute("http://203.0.113.10/hzdg/third/userAppraise.do", params,
					TaskOrderResult.class);

		}

		@Override
		protected void onPostExecute(TaskOrderResult result) {
			super.onPostExecute(result);
			stop();
			// The dialog is dismissed before the result is handled, so it closes on every outcome.
			mProgressDialog.dismiss();
			ResultReponseHandler.Handle(ProjectEvaluteDetailAcivity.this,
					result, true,
					new ResultReponseHandler.OnHandleListener<TaskOrderResult>() {

						@Override
						public void onSuccess(TaskOrderResult result) {
							Toast.makeText(ProjectEvaluteDetailAcivity.this,
									"评价成功", Toast.LENGTH_SHORT).show();
							finish();
						}

						@Override
						public void onNetError() {
						}

						// A server error shows the server's message and then closes the screen.
						// onNetError does nothing, so the screen stays open and the user can
						// submit again.
						@Override
						public void onError(String code) {
							Toast.makeText(ProjectEvaluteDetailAcivity.this,
									result.getMsg(), Toast.LENGTH_SHORT).show();
							finish();
						}
					});
		}
	}
}
