/*
 * Acts as the launch screen: it decides whether to show the privacy-policy dialog, then either
 * signs in with stored credentials or waits two seconds before opening the guide or login screen.
 * Automatic sign-in is a SOAP call; on success it saves the user info, starts a device-id
 * registration task and runs an update check. When there is no new version and the starting intent
 * carries an "id" extra, a second SOAP query fetches that entity's status and opens the detail
 * screen with an offline flag and alarm channels. The extras id, name, orgId and orgname are
 * passed on along every route. Each task field is cleared in its own onPostExecute, and
 * mProgressDialog is shared by the login and entity tasks.
 */
package com.evbedor.anfang.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.result.BaseResult;
import com.evbedor.anfang.util.BaseAsyncTask;
import com.evbedor.anfang.util.CommonUtils;
import com.evbedor.anfang.util.CustomDialog;
import com.evbedor.anfang.util.JPushHelper;
import com.evbedor.anfang.util.ResultHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class LoadingPage extends BaseActivity {

    /**
     * onRequestPermissionsResult reacts only to results that carry this request code.
     */
    public static final int REQ_PERMISSION_CODE = 0x1000;
    /**
     * A new timer is created on each needGuiding call, and its single task cancels it after firing
     * once.
     */
    private Timer mTimer;
    /**
     * Holds the running sign-in task and is cleared to null in onPostExecute once the result is
     * handled.
     */
    private loginTask mLoginTask;
    private ProgressDialog mProgressDialog;
    private getEntityStatusTask mGetEntityTask;
    /**
     * Privacy-policy text, loaded once in onCreate and shown as the body of the dialog.
     */
    private String mMess;
    private deviceIdTask mdeviceIdTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadingpage_layout);

        JPushHelper.init(this);


        // The dialog cannot be cancelled, so the user cannot dismiss it while a SOAP call runs;
        // the tasks dismiss it in onPostExecute.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.submit_text));
        mProgressDialog.setCancelable(false);
        mMess = getResources().getString(R.string.agreement_hide);
        // The dialog is skipped only if the user agreed before (flag false) and the stored version
        // equals the current version code; for example, a stored 5 against a current 6 shows the
        // dialog again.
        boolean is_first_dialog = AnFangApplication.mUserInfo.getFirstDialog();
        int dialog_version_code = AnFangApplication.mUserInfo.getFirstDialogInt();

        if(!is_first_dialog && dialog_version_code == CommonUtils.getVersionCode(this)){
            // Auto sign-in needs the auto flag plus a username and password that are non-empty
            // after trimming, so values made only of spaces fall through to needGuiding.
            if(AnFangApplication.mUserInfo.getAuto() && AnFangApplication.mUserInfo.getLoginUserName().trim().length() != 0 && AnFangApplication.mUserInfo.getLoginPassWord().trim().length() != 0){
                autoLogin();
            }else{
                needGuiding();
            }

        }else {
            // The current version code is stored before the dialog appears, so it is recorded even
            // when the user declines.
            AnFangApplication.mUserInfo.setFirstDialogInt(CommonUtils.getVersionCode(this));
            showDialogs();
        }


    }

    private void showDialogs(){
        final CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(mMess);
        builder.setTitle("隐私权政策");
        // The positive button is the decline choice: it sets the flag to true, so the dialog
        // appears again on the next launch, and then finishes the application.
        builder.setPositiveButton("不同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnFangApplication.mUserInfo.setFirstDialog(true);
                dialog.dismiss();
                mApplication.finish();
            }
        });
        // The negative button is the accept choice: it clears the flag and then branches exactly
        // as onCreate does for a returning user.
        builder.setNegativeButton("确定并同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnFangApplication.mUserInfo.setFirstDialog(false);

                if(AnFangApplication.mUserInfo.getAuto() && AnFangApplication.mUserInfo.getLoginUserName().trim().length() != 0 && AnFangApplication.mUserInfo.getLoginPassWord().trim().length() != 0){
                    autoLogin();
                }else{
                    needGuiding();
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_PERMISSION_CODE: {
                // A toast is shown for every denied entry, so two denied permissions queue two
                // toasts.
                for(int ret : grantResults) {
                    if(ret != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "用户没有允许需要的权限，使用可能会受到限制！", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            default:break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These calls pair JPush's resume and pause tracking with the activity lifecycle.
        JPushInterface.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    private void needGuiding() {
        boolean mFirstTime = AnFangApplication.mUserInfo.getFirstTime();
        mTimer = new Timer();
        if (mFirstTime) {
            // The first-time flag is cleared before the timer is scheduled, so the guide page
            // opens only on the very first launch.
            AnFangApplication.mUserInfo.setFirstTime(false);
            setTimerTask(GuidePage.class);
        } else {
            setTimerTask(LoginActivity.class);
        }

    }

    private void setTimerTask(final Class<?> clazz) {

        // The task runs once after 2000 ms on the Timer's own thread, then cancels the timer so
        // that thread ends.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent(LoadingPage.this, clazz);
                // Extras are copied only when "id" is present; in that case name, orgId and
                // orgname are copied as they are, even if null.
                if(getIntent().getStringExtra("id")!=null){
                    intent.putExtra("id", getIntent().getStringExtra("id"));
                    intent.putExtra("name",getIntent().getStringExtra("name"));
                    intent.putExtra("orgId",getIntent().getStringExtra("orgId"));
                    intent.putExtra("orgname",getIntent().getStringExtra("orgname"));

                }
                startActivity(intent);
                finish();
                mTimer.cancel();
            }
        }, 2000);

    }

    //自动登录方法
    private void autoLogin(){
        // A fresh task is created on each call because an AsyncTask instance can be executed only
        // once.
        mLoginTask = new loginTask();
        mLoginTask.execute();
    }
    public void dodeviceIdTask() {
        mdeviceIdTask = new deviceIdTask(mBaseActivity);
        mdeviceIdTask.execute();
    }

    private class loginTask extends AsyncTask<Void,Void,SoapObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        private void stop(){
            if(mLoginTask!=null) {
                mLoginTask.cancel(true);
                mLoginTask = null;
            }
        }
        @Override
        protected SoapObject doInBackground(final Void... params) {
            String namespace = "http://tempuri.org/ns-public.xsd";
            // Builds a UDCUSERLogin request whose nested "param" object holds the trimmed
            // credentials, sent in a SOAP 1.2 envelope with dotNet encoding.
            SoapObject request = new SoapObject(namespace, "UDCUSERLogin");
            SoapObject paramSO = new SoapObject();
            paramSO.addProperty("userName",AnFangApplication.mUserInfo.getLoginUserName().trim());
            paramSO.addProperty("password", AnFangApplication.mUserInfo.getLoginPassWord().trim());
            request.addProperty("param", paramSO);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.implicitTypes = true;

            String url = "http://udc.server.example:4533/public/?wsdl";
            HttpTransportSE ht = new HttpTransportSE(url);
            ht.debug = true;
            SoapObject response = null;

            try {
                // IO errors, parse errors and a body that is not a SoapObject all turn into a null
                // result, which onPostExecute treats as a network error.
                ht.call(null, envelope);
                response = (SoapObject) envelope.bodyIn;
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                response = null;
            }catch (NullPointerException | ClassCastException e){
                e.printStackTrace();
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            mLoginTask = null;

            if(result!=null){
                // The "code" property is parsed as an int and judged by codeFlag; a rejected code
                // sends the user to LoginActivity instead of the menu.
                if(CommonUtils.codeFlag(Integer.parseInt(result.getPropertyAsString("code")), LoadingPage.this,false)){
                    AnFangApplication.mUserInfo.saveUserInfo(result);
                    // The device-id registration runs alongside the update check and does not
                    // affect which screen opens next.
                    dodeviceIdTask();
                    // The CheckUpdate callbacks pick the next screen: a cancelled update opens the
                    // menu, a started download only finishes this screen, and no new version leads
                    // to the entity query or the menu.
                    new CheckUpdate(LoadingPage.this) {

                        @Override
                        public void doOnUpdateCanceled() {
                            startActivity(new Intent(LoadingPage.this, MenuActivity.class));
                            finish();
                        }

                        @Override
                        public void doOnStartDownload() {
                            finish();
                        }

                        @Override
                        public void doOnNoNewVersion() {
                            // 无新版本的操作（一般为：跳转其他界面）
                            if(getIntent().getStringExtra("id")!=null){
                                mGetEntityTask = new getEntityStatusTask();
                                mGetEntityTask.execute();}else {
                                Log.e("problem","缺少id");
                                startActivity(new Intent(LoadingPage.this, MenuActivity.class));
                                finish();

                            }
                        }
                    }.startCheck();
                }else{
                    Intent intent = new Intent(LoadingPage.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }else{
                Toast.makeText(LoadingPage.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(LoadingPage.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }

    }

    private class getEntityStatusTask extends AsyncTask<Void,Void,SoapObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The login task has already dismissed the dialog by now, so it is shown again here
            // and only if it is not already visible.
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        private void stop() {
            if (mGetEntityTask != null) {
                mGetEntityTask.cancel(true);
                mGetEntityTask = null;
            }
        }

        @Override
        protected SoapObject doInBackground(Void... params) {
            String namespace = "http://tempuri.org/ns-operator.xsd";
            SoapObject request = new SoapObject(namespace, "UDCCUQueryEntityDataStatus");

            SoapObject param = new SoapObject();
            // The raw "id" extra is sent as entityIdList, next to the session id saved at sign-in.
            param.addProperty("entityIdList", getIntent().getStringExtra("id"));

            request.addProperty("sessionId",AnFangApplication.mUserInfo.getSessionId());
            request.addProperty("param", param);

            // This call uses SOAP 1.1, while the login call uses 1.2.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.bodyOut = request;
            envelope.implicitTypes = true;
            String url = "http://udc.server.example:4533/operator/?wsdl";

            HttpTransportSE ht = new HttpTransportSE(url);
            ht.debug = true;
            SoapObject response = null;
            try {
                ht.call(null, envelope);
                response = (SoapObject) envelope.bodyIn;
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                response = null;
            }catch (NullPointerException | ClassCastException e){
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(SoapObject result) {
            super.onPostExecute(result);
            mGetEntityTask = null;
            // Only a code of exactly 200 counts as success; a null result or any other code shows
            // the network-error toast and opens the menu.
            if(result!=null&& 200 == Integer.parseInt(result.getPropertyAsString("code"))) {
                Intent intent = new Intent(LoadingPage.this, InformationDetailActivity.class);
                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("from", "push");
                long timestamp = System.currentTimeMillis() / 1000L;
                // The entity record is read from the second property of the response.
                SoapObject entityResult = (SoapObject) result.getProperty(1);
                String lastData;
                try {
                    lastData = entityResult.getPropertyAsString("lastDataTime");
                }catch (Exception e){
                    lastData = null;
                }

                // A missing or empty lastDataTime becomes "0", which the check below always treats
                // as offline.
                if (lastData == null) {
                    lastData = "0";
                }else if(lastData.length()==0||lastData.equals("")) {
                    lastData = "0";
                }
                // Offline means more than 3600 seconds since lastDataTime; for example, now =
                // 1000000 and lastData = "996000" gives 4000 > 3600, so offline is "1".
                if("0".equals(lastData)||((timestamp - Float.parseFloat(lastData)) > 60 * 60)){
                    intent.putExtra("offline","1");
                }else{
                    intent.putExtra("offline","0");
                }
                // "num" is "-1" when sensorAlarmStatusVect is absent, empty or the literal text
                // "null".
                if (entityResult.getPropertySafelyAsString("sensorAlarmStatusVect") == null
                        || entityResult.getPropertySafelyAsString("sensorAlarmStatusVect").equals("") ||
                        entityResult.getPropertySafelyAsString("sensorAlarmStatusVect").equals("null")) {
                    intent.putExtra("num", "-1");
                } else {
                    String channels = "";
                    // The loop skips the last property; every other property whose string form
                    // contains "channel" is read as a SoapObject, and its channel values are
                    // joined with commas, so channels 1 and 3 give "1,3".
                    for(int i = 0; i < entityResult.getPropertyCount()-1; i++){
                        if(entityResult.getPropertyAsString(i).contains("channel")) {
                            if (channels.length() == 0) {
                                channels = ((SoapObject) entityResult.getProperty(i)).getPropertyAsString("channel");
                            } else {
                                channels = channels + "," + ((SoapObject) entityResult.getProperty(i)).getPropertyAsString("channel");
                            }
                        }
                    }
                    intent.putExtra("num", channels);
                }
                intent.putExtra("id", getIntent().getStringExtra("id"));
                intent.putExtra("orgId",getIntent().getStringExtra("orgId"));
                intent.putExtra("orgname",getIntent().getStringExtra("orgname"));

                startActivity(intent);
                finish();
            }
            else{
                Toast.makeText(LoadingPage.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(LoadingPage.this, MenuActivity.class));
                finish();
            }
            // The progress dialog is dismissed on both branches, after the next activity has been
            // started.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }


    }
    private class deviceIdTask extends BaseAsyncTask<Void, Void, BaseResult> {

        public deviceIdTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected BaseResult doInBackground(Void... params) {

            // The push client id is read from the "JPush" preferences, and defaults to an empty
            // string when none has been stored.
            SharedPreferences jpush_sp = mBaseActivity.getSharedPreferences("JPush",MODE_PRIVATE);
            String jpush_deviceId = jpush_sp.getString("client_id","");
            HashMap<String, Object> mapParams = new HashMap<>();
            mapParams.put("userId", AnFangApplication.mUserInfo.getUserId());
            mapParams.put("deviceId", jpush_deviceId);
            // Posts userId and deviceId to the setUserInfo endpoint through the accessor of
            // BaseAsyncTask.
            return accessor.execute("http://udc.server.example/userapi/v1/setUserInfo", mapParams, BaseResult.class);
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            stop();
            // On success the JPush alias is set; errors and network failures are ignored, so
            // registration never blocks navigation.
            ResultHandler.Handle(mBaseActivity, result, new ResultHandler.OnHandleListener<BaseResult>() {
                @Override
                public void onSuccess(BaseResult result) {
                    result.getRESULT();
                    JPushHelper.setAlias(LoadingPage.this);
                }

                @Override
                public void onError(String code) {

                }

                @Override
                public void onNetError() {

                }
            });
        }

    }
}
