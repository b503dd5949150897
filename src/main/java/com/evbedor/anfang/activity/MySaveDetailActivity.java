/*
 * Shows one locally saved alarm record as rows of sensor readings, and lets the user forward it by
 * SMS or submit a handling note to a SOAP service. onCreate loads the record by the "generatedId"
 * extra, then addInformation parses its saved text into rows and fills mShareStr, mShareTime and
 * mTime, which the forward and confirm paths read later. Submitting runs confirmationTask
 * directly, or first runs loginTask when the user's auto flag is set; loginTask then starts
 * confirmationTask on success. Both tasks share mProgressDialog and the
 * mLoginTask/mConfirmationTask fields. A successful confirmation sets mState to "-1", redraws the
 * rows, marks the record confirmed in the database and makes back return RESULT_OK.
 */
package com.evbedor.anfang.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.common.Settings;
import com.evbedor.anfang.data.WarningSaveInfo;
import com.evbedor.anfang.db.dao.WarningSaveInfoDao;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.view.TitleBar;

import java.io.IOException;
import java.sql.SQLException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 本地保存的信息详细
 */
@SuppressLint("SimpleDateFormat")
public class MySaveDetailActivity extends BaseActivity {
    /**
     * Shown by whichever task starts first and dismissed only by confirmationTask's result or by a
     * failed login, so one dialog covers the whole login-then-confirm chain; cancelling it stops
     * both tasks.
     */
    private ProgressDialog mProgressDialog;
    private TitleBar mTitle;
    private Button mForwardBtn;
    private Button mWarningBtn;
    /**
     * One dialog is reused for the alarm note, the forward prompt and each row's warning text;
     * every click replaces its content view, so only one of these is visible at a time.
     */
    private Dialog mFlagDialog;
    private WarningSaveInfoDao mWarningSaveInfoDao;
    private WarningSaveInfo saveInfo;

    /**
     * Stays empty unless at least one row is in alarm, in which case it holds the record's time
     * rather than a row's time; confirmationTask trims its last three characters before sending.
     */
    private String mTime = "";
    private String mWarning;
    private EditText mAlarmInfo;
    private loginTask mLoginTask;
    private confirmationTask mConfirmationTask;
    /**
     * Comma-separated list of row indexes that are in alarm, read from the record's num; "-1"
     * means already confirmed, which hides the alarm button and matches no row index.
     */
    private String mState;
    private LinearLayout mOneLayout;
    private LinearLayout mTwoLayout;
    private LinearLayout mThreeLayout;
    private LinearLayout mFourLayout;
    /**
     * Third field of the first row, used as the time in the SMS text.
     */
    private String mShareTime;
    /**
     * Built from fields 3 and 4 of every row plus a warning or normal suffix, and rebuilt from
     * empty on each addInformation call.
     */
    private String mShareStr = "";

    // nodeId 和 sensorNo
    private String mNodeId = "";
    /**
     * Gets the same num value as mState, so the full index list is what confirmationTask sends as
     * sensorNo.
     */
    private String mSensorNo = "";

    /**
     * Set only after the local database confirmation succeeds; both back paths then return
     * RESULT_OK instead of the default result.
     */
    private Boolean mBoo = false;

    /**
     * The generatedId extra is parsed as an int here and again after confirmation; mState and
     * mSensorNo both take the record's num value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.save_detail_layout);

        try {
            mWarningSaveInfoDao = new WarningSaveInfoDao(AnFangApplication.mDatabaseAnFang);
            saveInfo = mWarningSaveInfoDao.getSaveInfo(Integer.parseInt(getIntent()
                    .getStringExtra("generatedId")));
            mState = saveInfo.getNum();
            mSensorNo = saveInfo.getNum();
            mNodeId = saveInfo.getNodeId();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        findViews();
        initViews();

        // Saved entries are separated by ":-:" and each entry's fields by commas; addInformation
        // does the per-entry split.
        addInformation(saveInfo.getSaveinfo().split(":-:"));
    }

    private void findViews() {
        mTitle = (TitleBar) findViewById(R.id.title);

        mForwardBtn = (Button) findViewById(R.id.forward_btn);
        mWarningBtn = (Button) findViewById(R.id.warning_btn);

        mOneLayout = (LinearLayout) findViewById(R.id.one_layout);
        mTwoLayout = (LinearLayout) findViewById(R.id.two_layout);
        mThreeLayout = (LinearLayout) findViewById(R.id.three_layout);
        mFourLayout = (LinearLayout) findViewById(R.id.four_layout);
    }

    private void initViews() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.submit_text));
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Cancelling the progress dialog stops both tasks; AsyncTask.cancel makes a cancelled task
        // skip onPostExecute, so no toast or chained task follows.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mLoginTask != null) {
                    mLoginTask.stop();
                }

                if (mConfirmationTask != null) {
                    mConfirmationTask.stop();
                }
            }
        });

        mTitle.setTitle(getIntent().getStringExtra("name"));
        mTitle.setMore();
        // Mirrors onKeyDown: RESULT_OK is reported only after a successful confirmation, otherwise
        // the default result is left.
        mTitle.setBack(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoo) {
                    setResult(RESULT_OK);
                }

                finish();
            }
        });

        if ("-1".equals(mState)) {
            // 如果mState=-1,报警按钮设为不可见
            mWarningBtn.setVisibility(View.INVISIBLE);
        }

        mFlagDialog = new Dialog(MySaveDetailActivity.this);

        mWarningBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty first column means no entries were parsed, so there is nothing to
                // report; the forward button uses the same check.
                if (mOneLayout.getChildCount() == 0) {
                    Toast.makeText(
                            MySaveDetailActivity.this,
                            getString(R.string.information_detail_none),
                            Toast.LENGTH_SHORT).show();
                } else {
                    View view = getLayoutInflater().inflate(
                            R.layout.information_detail_alarm, null);
                    // The shared dialog is shown first, then its window made transparent and its
                    // content replaced with the freshly inflated alarm layout.
                    mFlagDialog.show();
                    mFlagDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    mFlagDialog.setContentView(view);

                    Button btn_ok, btn_cancel;
                    ImageView img;

                    btn_ok = (Button) view.findViewById(R.id.detail_alarm_ok);
                    btn_cancel = (Button) view
                            .findViewById(R.id.detail_alarm_cancel);
                    img = (ImageView) view
                            .findViewById(R.id.detail_alarm_close_img);

                    mAlarmInfo = (EditText) view
                            .findViewById(R.id.detail_alarm_et);

                    btn_ok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Blank or whitespace-only notes are rejected, but the untrimmed text
                            // is what confirmationTask sends as the message.
                            if (mAlarmInfo.getText().toString().trim().length() == 0) {
                                Toast.makeText(
                                        MySaveDetailActivity.this,
                                        getString(R.string.information_detail_warning_dialog_hint),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // With the auto flag set, a fresh login runs first and chains into
                                // confirmationTask; otherwise the stored session is used directly.
                                // Any running task of the same kind is stopped before it is
                                // replaced.
                                if (AnFangApplication.mUserInfo.getAuto()) {
                                    if (mLoginTask != null) {
                                        mLoginTask.stop();
                                    }
                                    mLoginTask = new loginTask();
                                    mLoginTask.execute();
                                } else {
                                    if (mConfirmationTask != null) {
                                        mConfirmationTask.stop();
                                    }
                                    mConfirmationTask = new confirmationTask();
                                    mConfirmationTask.execute();
                                }
                            }

                        }
                    });

                    btn_cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFlagDialog.dismiss();
                        }
                    });

                    img.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFlagDialog.dismiss();
                        }
                    });
                }
            }
        });

        mForwardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOneLayout.getChildCount() == 0) {
                    Toast.makeText(
                            MySaveDetailActivity.this,
                            getString(R.string.information_detail_none),
                            Toast.LENGTH_SHORT).show();
                } else {
                    View view = getLayoutInflater().inflate(
                            R.layout.information_detail_alarm, null);
                    mFlagDialog.show();
                    mFlagDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    mFlagDialog.setContentView(view);

                    Button btn_ok, btn_cancel;
                    ImageView img;
                    TextView tv;
                    LinearLayout mLayout;

                    btn_ok = (Button) view.findViewById(R.id.detail_alarm_ok);
                    btn_cancel = (Button) view
                            .findViewById(R.id.detail_alarm_cancel);
                    img = (ImageView) view
                            .findViewById(R.id.detail_alarm_close_img);
                    tv = (TextView) view.findViewById(R.id.detail_alarm_title);
                    mLayout = (LinearLayout) view
                            .findViewById(R.id.detail_alarm_et_ll);

                    // Forward reuses the alarm layout but hides its text-entry area and retitles
                    // the dialog and the OK button.
                    mLayout.setVisibility(View.GONE);
                    tv.setText(getString(R.string.information_detail_forward_dialog_title));
                    btn_ok.setText(getString(R.string.information_detail_forward_dialog_message));

                    btn_ok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_SENDTO with a bare "smsto:" URI opens an SMS app with no
                            // recipient; the body is prefixed with the share time, followed by
                            // mShareStr.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
                                    .parse("smsto:"));
                            intent.putExtra("sms_body", "设备运行报告("
                                    + mShareTime + "):" + mShareStr);
                            startActivity(intent);

                            mFlagDialog.dismiss();
                        }
                    });

                    btn_cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFlagDialog.dismiss();
                        }
                    });

                    img.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFlagDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Each comma-split entry needs at least five fields: 0 name, 1 value, 2 time, with 3 and 4
     * appended to the share text; an optional sixth holds that row's own warning text. Runs again
     * after confirmation, so it first clears the four columns and both share strings.
     */
    private void addInformation(String[] infos) {
        mShareStr = "";
        mShareTime = "";

        mOneLayout.removeAllViews();
        mTwoLayout.removeAllViews();
        mThreeLayout.removeAllViews();
        mFourLayout.removeAllViews();

        View convertView;
        viewHolder holder;
        String[] info;
        LinearLayout.LayoutParams params;

        // Every row is the display width less 5dp wide, with margins of 10 on the left and 5 on
        // the top and right.
        int width = Settings.DISPLAY_WIDTH
                - CommonUtils.dp2px(MySaveDetailActivity.this, 5);
        int margin = 5;

        for (int i = 0; i < infos.length; i++) {
            info = infos[i].split(",");

            holder = new viewHolder();
            convertView = getLayoutInflater().inflate(
                    R.layout.information_detail_item, null);

            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.value = (TextView) convertView.findViewById(R.id.value);
            holder.time = (TextView) convertView.findViewById(R.id.time);

            // Example: with mState "0,2", rows 0 and 2 show the warning label in red and mTime
            // becomes the record time; once mState is "-1", every row shows as normal.
            if (checkState(i)) {
                holder.state.setText(getString(R.string.information_state_warning));
                holder.state.setBackgroundColor(Color.parseColor("#b80000"));
                mTime = saveInfo.getTime();
                mShareStr += (info[3] + info[4] + getString(R.string.information_detail_sms_warning));
            } else {
                mShareStr += (info[3] + info[4] + getString(R.string.information_detail_sms_normal));
            }

            holder.name.setText(info[0]);
            holder.value.setText(info[1]);
            holder.time.setText(info[2]);

            // Only the first row's time is used for the SMS header.
            if (i == 0) {
                mShareTime = info[2];
            }

            params = new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, margin, margin, 0);
            convertView.setLayoutParams(params);

            // Only entries with exactly six fields become clickable; the final local copy keeps
            // each row's own text, since mWarning is overwritten by every later row.
            if (info.length == 6) {
                mWarning = info[5];
                // 每一项显示自己的报警信息
                final String warning = mWarning;
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View view = getLayoutInflater().inflate(
                                R.layout.mysave_detail_alarm, null);

                        mFlagDialog.show();
                        mFlagDialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        mFlagDialog.setContentView(view);

                        TextView tv = (TextView) view
                                .findViewById(R.id.detail_info_tv);
                        tv.setText(warning);
                        ImageView img = (ImageView) view
                                .findViewById(R.id.detail_close_img);
                        img.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mFlagDialog.dismiss();
                            }
                        });
                    }
                });
            }

            // Rows fill the columns three at a time: indexes 0–2 go to the first, 3–5 to the
            // second, 6–8 to the third and 9–11 to the fourth; an entry at index 12 or later is
            // built but never added.
            if (i < 3) {
                mOneLayout.addView(convertView);
            } else if (i < 6) {
                mTwoLayout.addView(convertView);
            } else if (i < 9) {
                mThreeLayout.addView(convertView);
            } else if (i < 12) {
                mFourLayout.addView(convertView);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled like the title back button; returning true stops the default back handling from
        // also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBoo) {
                setResult(RESULT_OK);
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 检查该位置是否在报警状态列表中
    private boolean checkState(int position) {
        // Matches by exact string equality on each comma-separated piece, so "0, 2" does not match
        // position 2 because of the space; a null mState means no row is in alarm.
        if (mState != null) {
            String[] temp = mState.split(",");
            for (int i = 0; i < temp.length; i++) {
                if (String.valueOf(position).equals(temp[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Groups the four text views of one inflated row; a new holder is made per row and never kept.
     */
    class viewHolder {
        TextView state;
        TextView name;
        TextView value;
        TextView time;
    }

    /**
     * 用户登录
     */
    private class loginTask extends AsyncTask<Void, Void, SoapObject> {
        /**
         * Shows progress only if it is not already visible, so a task restarted while the dialog
         * is up does not show it twice.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected SoapObject doInBackground(Void... params) {
            // Credentials from the global user info are nested in a "param" object inside the
            // UDCUSERLogin request.
            SoapObject param = new SoapObject();
            param.addProperty("userName",
                    AnFangApplication.mUserInfo.getLoginUserName());
            param.addProperty("password",
                    AnFangApplication.mUserInfo.getLoginPassWord());

            SoapObject request = new SoapObject("http://tempuri.org/ns-public.xsd", "UDCUSERLogin");
            request.addProperty("param", param);

            SoapSerializationEnvelope soap = new SoapSerializationEnvelope(
                    SoapSerializationEnvelope.VER11);

            // These are ksoap2 settings: dotNet selects .NET-style serialization, and
            // implicitTypes leaves out xsi:type attributes on properties.
            soap.dotNet = true;
            soap.bodyOut = request;
            soap.implicitTypes = true;

            HttpTransportSE se = new HttpTransportSE("http://udc.example:4533/public/?wsdl");

            SoapObject rpc;
            try {
                // Called with a null SOAP action; transport and parse errors, a missing body or a
                // body that is not a SoapObject all become null, which onPostExecute reports as a
                // network error.
                se.call(null, soap);
                rpc = (SoapObject) soap.bodyIn;
            } catch (IOException e) {
                e.printStackTrace();
                rpc = null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                rpc = null;
            } catch (NullPointerException | ClassCastException e) {
                e.printStackTrace();
                rpc = null;
            }

            return rpc;
        }

        /**
         * Acts on the mLoginTask field rather than necessarily this instance, cancelling it and
         * clearing the field so a new task can be created.
         */
        private void stop() {
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
                mLoginTask = null;
            }
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            super.onPostExecute(result);

            /*
             * 1.登陆成功 2.登陆失败或网络不好的情况下进度条消失 >提示网络错误。
             */
            if (result != null
                    && 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
                // Only a code that parses to 200 counts as success; the result is saved into the
                // global user info before confirmationTask reads the sessionId from it.
                AnFangApplication.mUserInfo.saveUserInfo(result);

                // 提交确定收到报警信息
                if (mConfirmationTask != null) {
                    mConfirmationTask.stop();
                }
                mConfirmationTask = new confirmationTask();
                mConfirmationTask.execute();
            } else {
                // On failure the dialog is dismissed here, because no confirmation task will
                // follow to dismiss it.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(MySaveDetailActivity.this,
                        getString(R.string.net_error), Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * 提交报警处理信息
     */
    private class confirmationTask extends AsyncTask<Void, Void, SoapObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        private void stop() {
            if (mConfirmationTask != null) {
                mConfirmationTask.cancel(true);
                mConfirmationTask = null;
            }
        }

        @Override
        protected SoapObject doInBackground(Void... params) {
            // Sends nodeId, sensorNo (the whole alarm index list), the trimmed time and the note
            // text.
            SoapObject soapObject = new SoapObject();
            soapObject.addProperty("nodeId", mNodeId);
            soapObject.addProperty("sensorNo", mSensorNo);
            // Drops the last three characters: a 19-character time becomes 16 characters, and a
            // value shorter than three characters, including the empty default, becomes empty.
            soapObject.addProperty("time",
                    mTime.substring(0, Math.max(0, mTime.length() - 3)));
            soapObject.addProperty("message", mAlarmInfo.getText().toString());

            SoapObject request = new SoapObject("http://tempuri.org/ns-operator.xsd", "UDCCUDealWithInstantAlarm");
            request.addProperty("sessionId", AnFangApplication.mUserInfo.getSessionId());
            request.addProperty("param", soapObject);

            SoapSerializationEnvelope soap = new SoapSerializationEnvelope(
                    SoapSerializationEnvelope.VER11);

            soap.dotNet = true;
            soap.bodyOut = request;
            soap.implicitTypes = true;

            HttpTransportSE se = new HttpTransportSE("http://udc.example:4533/operator/?wsdl");
            // ksoap2's debug flag makes the transport keep the request and response dumps.
            se.debug = true;

            SoapObject rpc;
            try {
                se.call(null, soap);
                rpc = (SoapObject) soap.bodyIn;
            } catch (IOException e) {
                e.printStackTrace();
                rpc = null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                rpc = null;
            } catch (NullPointerException | ClassCastException e) {
                e.printStackTrace();
                rpc = null;
            }

            return rpc;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            super.onPostExecute(result);

            // Clears the field first so a later submit starts a new task instead of stopping this
            // finished one.
            mConfirmationTask = null;

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (result != null) {
                // Success is decided by CommonUtils.codeFlag from the returned code; the UI and
                // database change only when it returns true.
                if (CommonUtils.codeFlag(
                        Integer.parseInt(result.getPropertyAsString("code")),
                        MySaveDetailActivity.this, false)) {
                    Toast.makeText(MySaveDetailActivity.this,
                            getString(R.string.success_text),
                            Toast.LENGTH_SHORT).show();
                    mFlagDialog.dismiss();
                    // Setting "-1" before the redraw makes checkState false for every row, so all
                    // rows show as normal and the share text switches to normal suffixes; mTime
                    // keeps its earlier value.
                    mState = "-1";
                    addInformation(saveInfo.getSaveinfo().split(":-:"));
                    mWarningBtn.setVisibility(View.INVISIBLE);
                    try {
                        // Marks the local record confirmed; mBoo is set only if this succeeds, so
                        // the caller's RESULT_OK depends on the database update and not on the
                        // server reply alone.
                        mWarningSaveInfoDao.confirmation(Integer.parseInt(getIntent()
                                .getStringExtra("generatedId")));
                        mBoo = true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(MySaveDetailActivity.this,
                        getString(R.string.net_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
