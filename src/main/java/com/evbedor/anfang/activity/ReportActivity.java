/*
 * Shows a paged list of inspection reports for the orgId passed in the launching intent, fetched
 * over SOAP with ksoap2. When the shared user info has auto set, every load first runs loginTask,
 * whose success saves a fresh session and then starts getReportTask; otherwise getReportTask runs
 * directly with the stored session. mPosition and mList are the shared paging state: pull-down
 * resets and clears them, and pull-up advances and appends. One ProgressDialog spans the whole
 * chain, and cancelling it stops both tasks. Tapping a row opens ReportWebActivity for that row's
 * reportId.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daoshun.lib.listview.PullToRefreshBase;
import com.daoshun.lib.listview.PullToRefreshListView;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ReportActivity extends BaseActivity {

    private TitleBar mTitle;
    private PullToRefreshListView mListView;
    private mAdapter mListAdapter;
    /**
     * Report rows received so far, in request order; the adapter and the item click read from it,
     * pull-down clears it, and each successful getReportTask appends to it.
     */
    private List<SoapObject> mList = new ArrayList<>();
    private loginTask mLoginTask;
    private getReportTask mReportTask;
    private ProgressDialog mProgressDialog;
    /**
     * 1-based start index sent as the start parameter; it moves in steps of 10 to match the fixed
     * count of 10, so pages start at 1, 11, 21.
     */
    private int mPosition = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);
        findViews();
        initViews();
        // With auto set, login runs first and its success starts getReportTask, so the report
        // request carries the newly saved sessionId.
        if (AnFangApplication.mUserInfo.getAuto()) {
            if (mLoginTask != null)
                mLoginTask.stop();
            mLoginTask = new loginTask();
            mLoginTask.execute();
        } else {
            mReportTask = new getReportTask();
            mReportTask.execute();
        }

    }

    private LinearLayout mInformationLayout;
    private LinearLayout mHistoryLayout;
    private LinearLayout mWarningLayout;
    private ImageView mReportImg;
    private TextView mReportTv;

    private void findViews() {
        mTitle = (TitleBar) findViewById(R.id.title);
        mListView = (PullToRefreshListView) findViewById(R.id.report_list);
        mInformationLayout = (LinearLayout) findViewById(R.id.module_information);
        mHistoryLayout = (LinearLayout) findViewById(R.id.module_history);
        mWarningLayout = (LinearLayout) findViewById(R.id.module_warning);
        mReportImg = (ImageView) findViewById(R.id.report_img);
        mReportTv = (TextView) findViewById(R.id.report_tv);

    }

    private void initViews() {
        // Puts the report icon and label into their selected state.
        mReportImg.setSelected(true);
        mReportTv.setSelected(true);
        mInformationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity.this, InformationListActivity.class);
                // The orgId and name this screen was started with are sent on under the keys id
                // and name.
                intent.putExtra("id", getIntent().getStringExtra("orgId"));
                intent.putExtra("name", getIntent().getStringExtra("name"));
                startActivity(intent);
            }
        });

        mHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity.this, HistoryListActivity.class);
                intent.putExtra("id", getIntent().getStringExtra("orgId"));
                intent.putExtra("name", getIntent().getStringExtra("name"));
                startActivity(intent);
            }
        });
        mWarningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity.this, MenuActivity.class);
                // Warnings are reached through MenuActivity, with the extra change set to warning.
                intent.putExtra("change", "warning");
                startActivity(intent);
            }
        });
        mTitle.setTitle(getString(R.string.footer_report));
        mTitle.setMore();
        mTitle.setBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading_text));
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Only back can cancel, since touches outside are ignored; either task may be current
        // while the dialog shows, so both are stopped.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mLoginTask != null)
                    mLoginTask.stop();
                if (mReportTask != null)
                    mReportTask.stop();
            }
        });
        mListAdapter = new mAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts paging: the start index returns to 1, and the old rows are
                // cleared and shown as empty before the first page arrives.
                mPosition = 1;
                mList.clear();
                mListAdapter.notifyDataSetChanged();
                if (AnFangApplication.mUserInfo.getAuto()) {
                    if (mLoginTask != null)
                        mLoginTask.stop();
                    mLoginTask = new loginTask();
                    mLoginTask.execute();
                } else {
                    mReportTask = new getReportTask();
                    mReportTask.execute();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up requests the next page without clearing, so rows are appended; after the
                // first page at start 1 this asks for start 11.
                mPosition += 10;
                if (AnFangApplication.mUserInfo.getAuto()) {
                    if (mLoginTask != null)
                        mLoginTask.stop();
                    mLoginTask = new loginTask();
                    mLoginTask.execute();
                } else {
                    mReportTask = new getReportTask();
                    mReportTask.execute();
                }
            }
        });
        // BOTH enables the pull-down and pull-up gestures handled above.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ReportActivity.this, ReportWebActivity.class);
                // Click positions are one ahead of mList indices (position 1 is index 0), so one
                // is subtracted before reading the row's reportId.
                intent.putExtra("reportId", mList.get(position - 1).getPropertyAsString("reportId"));
                startActivity(intent);
            }
        });
    }

    private class mAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private viewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated only when no recycled view is offered; a recycled view returns its
            // viewHolder through the tag, avoiding repeated findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.report_list_item, null, false);
                holder = new viewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.report_item_name);
                holder.start = (TextView) convertView.findViewById(R.id.report_item_start);
                holder.end = (TextView) convertView.findViewById(R.id.report_item_end);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            holder.name.setText(mList.get(position).getPropertyAsString("configName"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // startTime and endTime are read as seconds and multiplied by 1000 for Date; 86400
            // becomes 86400000 ms, one day after the epoch, formatted as yyyy-MM-dd in the device
            // time zone.
            String start = format.format(new Date(Long.parseLong(mList.get(position).getPropertyAsString("startTime")) * 1000));
            String end = format.format(new Date(Long.parseLong(mList.get(position).getPropertyAsString("endTime")) * 1000));
            holder.start.setText(start);
            holder.end.setText(end);
            return convertView;
        }
    }

    private class viewHolder {
        private TextView end;
        private TextView name;
        private TextView start;
    }

    /**
     * Fetches one page of up to 10 reports for the intent's orgId with the session id from the
     * shared user info, and appends the rows to mList.
     */
    private class getReportTask extends AsyncTask<Void, Void, SoapObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // In the chained case loginTask has already shown the dialog, so it is shown only when
            // not yet showing.
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected SoapObject doInBackground(Void... params) {
            // The inner param object carries the paging values and org id; the outer request
            // carries the session id beside it.
            SoapObject param = new SoapObject();
            param.addProperty("count", "10");
            param.addProperty("start", mPosition);
            param.addProperty("orgId",getIntent().getStringExtra("orgId"));
            SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUGetInspectionReportListByOrgId");
            request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
            request.addProperty("param", param);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.implicitTypes = true;
            HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/operator/?wsdl");
            SoapObject object = null;

            try {
                // Any transport, parse or cast failure leaves object null, which onPostExecute
                // reports as a network error.
                ht.call(null, envelope);
                object = (SoapObject) envelope.bodyIn;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (NullPointerException | ClassCastException e) {
                e.printStackTrace();
            }
            return object;
        }

        /**
         * Cancels whatever task mReportTask currently holds and clears the field, so later null
         * checks find no report task running.
         */
        private void stop() {
            if (mReportTask != null) {
                mReportTask.cancel(true);
                mReportTask = null;
            }
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            super.onPostExecute(result);
            // Ends the pull-to-refresh spinner on every outcome, before the result is examined.
            mListView.onRefreshComplete();
            if (result != null) {
                if (CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")), ReportActivity.this, false)) {
                    // Report rows are taken from property index 2 to the end; the first two
                    // positions are skipped, and code is read by name.
                    for (int i = 2; i < result.getPropertyCount(); i++) {
                        mList.add((SoapObject) result.getProperty(i));
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(ReportActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();

            }
            // The dialog closes here on success and on failure, ending the chain begun by either
            // task's onPreExecute.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    //登录获得sessionId
    private class loginTask extends AsyncTask<Void, Void, SoapObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected SoapObject doInBackground(Void... params) {
            // The login call is built from the user name and password held in the shared user
            // info.
            SoapObject requestUDC = new SoapObject();
            requestUDC.addProperty("userName", AnFangApplication.mUserInfo.getLoginUserName());
            requestUDC.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord());

            SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
            request.addProperty("param", requestUDC);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.implicitTypes = true;
            HttpTransportSE ht = new HttpTransportSE("http://service.example:4533/public/?wsdl");

            SoapObject object = null;
            try {
                ht.call(null, envelope);
                object = (SoapObject) envelope.bodyIn;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (NullPointerException | ClassCastException e) {
                e.printStackTrace();
            }
            return object;
        }

        private void stop() {
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
                mLoginTask = null;
            }
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            super.onPostExecute(result);
            // The field is cleared first, so the finished task no longer counts as current for
            // later stop calls.
            mLoginTask = null;
            // Only a code that parses to 200 counts as a successful login; the result is saved
            // before getReportTask reads the session id.
            if (result != null && 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
                AnFangApplication.mUserInfo.saveUserInfo(result);
                mReportTask = new getReportTask();
                mReportTask.execute();
            } else {
                // On failure no report request follows, so this branch has to end the refresh and
                // close the dialog itself.
                mListView.onRefreshComplete();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(ReportActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
