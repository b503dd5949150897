/*
 * Feedback form that sends the trimmed text to a SOAP service and closes itself on success. The
 * submit button starts feedbackTask only for non-blank input. The task shows the shared progress
 * dialog, builds a request with the user id, the time in seconds and the comment, then dismisses
 * the dialog and shows a toast. Both a failed call and a rejected response code show the same
 * network-error toast, and the screen stays open.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FeedBackActivity extends BaseActivity {
	private TitleBar mTitle;
	private EditText mFeedBackInfo;
	private Button mClear;
	private Button mSubmit;
	/**
	 * Created once in initViews and shown and dismissed by each task run.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the latest task; a second tap starts another task while the first is still running.
	 */
	private feedbackTask mFeedbackTask;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_layout);
		findViews();
		initViews();
	}

	private void findViews() {
		mTitle = (TitleBar) findViewById(R.id.title);
		mFeedBackInfo = (EditText) findViewById(R.id.feed_back_info);
		mClear = (Button) findViewById(R.id.clear_btn);
		mSubmit = (Button) findViewById(R.id.submit_btn);
	}

	private void initViews() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.submit_text));
		mProgressDialog.setCanceledOnTouchOutside(false);
		mTitle.setMore();
		mTitle.setLeftText("意见反馈");
		mTitle.setBack(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFeedBackInfo.setText("");
			}
		});
		mSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input counts as empty and is never sent.
				if (mFeedBackInfo.getText().toString().trim().length() != 0) {
					mFeedbackTask = new feedbackTask();
					mFeedbackTask.execute();
				} else {
					Toast.makeText(FeedBackActivity.this,
							getString(R.string.empty_feedback),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private class feedbackTask extends AsyncTask<Void, Void, SoapObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The isShowing guard keeps overlapping submits from showing the dialog twice.
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		}

		private void stop() {
			if (mFeedbackTask != null) {
				mFeedbackTask.cancel(true);
				mFeedbackTask = null;
			}
		}

		@Override
		protected SoapObject doInBackground(Void... params) {
			SoapObject param = new SoapObject();
			param.addProperty("userId",
					AnFangApplication.mUserInfo.getUserId());
			// Sent in whole seconds since the epoch, not milliseconds.
			param.addProperty("time", System.currentTimeMillis() / 1000);
			param.addProperty("systemVersion", "");
			// The text is read again on the background thread, so edits made after tapping submit
			// can still be sent.
			param.addProperty("comment", mFeedBackInfo.getText().toString()
					.trim());

			SoapObject object = new SoapObject("http://tempuri.org/ns-public.xsd",
					"UDCUSERCommitFeedback");
			object.addProperty("sessionId",AnFangApplication.mUserInfo.getSessionId());
			object.addProperty("param", param);

			SoapObject result;
			SoapSerializationEnvelope se = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			se.dotNet = true;
			se.bodyOut = object;
			se.implicitTypes = true;

			HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/public/?wsdl");
			ht.debug = true;

			// Any transport, parse or cast failure becomes null and is reported as a network
			// error.
			try {
				ht.call(null, se);
				result = (SoapObject) se.bodyIn;
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				result = null;
				e.printStackTrace();
			} catch (NullPointerException | ClassCastException e) {
				result = null;
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				// Only an accepted response code closes the screen; any other code keeps the text
				// so the user can retry.
				if (CommonUtils.codeFlag(
						Integer.parseInt(result.getPropertyAsString("code")),
						FeedBackActivity.this,false)) {
					Toast.makeText(FeedBackActivity.this, "反馈成功",
							Toast.LENGTH_SHORT).show();
					FeedBackActivity.this.finish();
				} else {
					Toast.makeText(FeedBackActivity.this,
							getString(R.string.net_error), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(FeedBackActivity.this,
						getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
