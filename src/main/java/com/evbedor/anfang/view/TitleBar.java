/*
 * Provides a dark title bar view that inflates its own layout and offers setters for a title, a
 * left text, a back button and a "more" button. The more button opens a menu dialog at the top
 * right. Its rows open the settings, about and feedback screens or ask to log out. Confirming
 * logout shows a progress dialog and runs UnAlarmPushTask, which sends the user id and push device
 * id to a server. On success the task clears the stored user info, stops push and opens
 * LoginActivity. Each constructor builds the progress and confirmation dialogs up front, so menu
 * taps reuse the same instances.
 */
package com.evbedor.anfang.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.daoshun.lib.util.DensityUtils;
import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.activity.AboutElectricActivity;
import com.evbedor.anfang.activity.FeedBackActivity;
import com.evbedor.anfang.activity.LoginActivity;
import com.evbedor.anfang.activity.SettingActivity;
import com.evbedor.anfang.result.BaseResult;
import com.evbedor.anfang.util.BaseAsyncTask;
import com.evbedor.anfang.util.ResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TitleBar extends FrameLayout {

    private Context context;

    private TextView mTitle;
    private TextView mLeft;

    private ImageButton mBackLayout;
    private ImageButton mMoreLayout;
    private ImageButton mPhone;

    /**
     * The menu dialog; listDialog replaces it with a new instance on every call.
     */
    private Dialog dialog;

    /**
     * Menu rows shared between listDialog, which rebuilds them, and listAdapter, which renders
     * them; the click switch relies on their order.
     */
    private List<moreList> mList = new ArrayList<>();

    private ProgressDialog mProgressDialog;
    private CusAlertDialog mCusAlertDialog;
    private AlertDialog mFlagDialog;

    public TitleBar(Context context) {
        super(context);
        this.context = context;
        findViews();
        setBackgroundColor(Color.parseColor("#323232"));
        createCusAlertDialog();
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        findViews();
        setBackgroundColor(Color.parseColor("#323232"));
        createCusAlertDialog();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        findViews();
        setBackgroundColor(Color.parseColor("#323232"));
        createCusAlertDialog();
    }

    private void createCusAlertDialog(){
        mProgressDialog = new ProgressDialog(context);

        // The first label goes to the ok slot, whose callback only dismisses; the second goes to
        // the cancel slot, whose callback starts the logout.
        Spanned okStr = Html.fromHtml("取&nbsp;消");
        Spanned cancelStr = Html.fromHtml("退&nbsp;出");
        mCusAlertDialog = new CusAlertDialog(context,"退出登录后，您将无法收到报警消息推送!",
                okStr, cancelStr);
        mCusAlertDialog.setCusAlertDialogListener(new CusAlertDialog.CusAlertDialogListener() {
            @Override
            public void onOkClick() {
                mCusAlertDialog.dismiss();
            }

            @Override
            public void onCancelClick() {
                // The isShowing check keeps a repeated tap from starting a second UnAlarmPushTask
                // while one is running; the confirmation dialog stays open until the task
                // finishes.
                if(mProgressDialog!=null && !mProgressDialog.isShowing()){
                    mProgressDialog.show();
                    doUnAlarmPushTask();
                }
            }
        });
    }

    private void doUnAlarmPushTask(){
        new UnAlarmPushTask(context).execute();
    }

    private void findViews() {
        LayoutInflater factory = LayoutInflater.from(getContext());
        // Passing this as root attaches the title_bar layout as children of this FrameLayout, so
        // the lookups below search the bar itself.
        View view = factory.inflate(R.layout.title_bar, this);
        mTitle = (TextView) view.findViewById(R.id.top_title);
        mBackLayout = (ImageButton) view.findViewById(R.id.back_layout);
        mMoreLayout = (ImageButton) view.findViewById(R.id.more_layout);
        mPhone = (ImageButton) view.findViewById(R.id.more_phone);
        mLeft = (TextView) view.findViewById(R.id.left_title);
    }

    /**
     * Each setter makes its view visible before filling it, so any part that is never set keeps
     * the visibility given in the layout.
     */
    public void setTitle(String title) {
        mTitle.setVisibility(VISIBLE);
        mTitle.setText(title);
    }

    public void setTitle(int resId) {
        mTitle.setVisibility(VISIBLE);
        mTitle.setText(resId);
    }


    public void setBack(OnClickListener listener) {
        mBackLayout.setVisibility(VISIBLE);
        mBackLayout.setOnClickListener(listener);
    }

    public void setLeftText(String text) {
        mLeft.setVisibility(VISIBLE);
        mLeft.setText(text);
    }

    public void setMore() {
        mMoreLayout.setVisibility(VISIBLE);
        mMoreLayout.setOnClickListener(new OnClickListener() {   //更多按钮点击事件
            @Override
            public void onClick(View view) {
                listDialog();
            }
        });
    }

    private void listDialog() {
        // The list outlives each call, so it is cleared first to keep rows from piling up on
        // repeated opens.
        mList.clear();

        // An empty alias falls back to the login name; for example, alias "" with login "abc"
        // gives a first row of "abc".
        if(AnFangApplication.mUserInfo.getAlias().length()==0){
            mList.add(new moreList(R.drawable.account,AnFangApplication.mUserInfo.getLoginUserName()));
        }else {
            mList.add(new moreList(R.drawable.account,AnFangApplication.mUserInfo.getAlias()));
        }

        mList.add(new moreList(R.drawable.setting,"设置"));
        mList.add(new moreList(R.drawable.aboutuse,"关于用电"));
        mList.add(new moreList(R.drawable.feedback,"意见反馈"));
        mList.add(new moreList(R.drawable.exit,"退出"));

        dialog = new Dialog(context, R.style.my_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.title_bar_more);

        dialog.show();

        //设置dialog位置，此处设置位于右上角
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // With TOP gravity, y is an offset from the top edge, so the menu opens below the bar by
        // the value DensityUtils.dp2px returns for 45.
        lp.gravity = Gravity.RIGHT | Gravity.TOP;    //默认居中显示
        lp.y = DensityUtils.dp2px(context, 45);    //设置Dialog距离顶部的距离
        dialog.getWindow().setAttributes(lp);

        ListView listView = (ListView) dialog.findViewById(R.id.titlebar_listview);
        listAdapter adapter = new listAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Positions follow the order the rows were added: 0 is the account row and does
                // nothing, 1 to 3 open screens, and 4 asks to log out.
                switch (position) {
                    case 0:
                        break;
                    case 1:

                        // The instanceof check skips a screen the bar already sits in; for
                        // example, tapping the settings row inside SettingActivity only closes the
                        // menu.
                        if (!(getContext() instanceof SettingActivity)) {
                            Intent intent = new Intent(getContext(), SettingActivity.class);
                            getContext().startActivity(intent);
                        }
                        break;
                    case 2:
                        if (!(getContext() instanceof AboutElectricActivity)) {
                            Intent aboutI = new Intent();
                            aboutI.setClass(context, AboutElectricActivity.class);
                            getContext().startActivity(aboutI);
                        }
                        break;
                    case 3:
                        if (!(getContext() instanceof FeedBackActivity)) {
                            Intent feedbackI = new Intent();
                            feedbackI.setClass(context, FeedBackActivity.class);
                            getContext().startActivity(feedbackI);
                        }
                        break;
                    case 4:
                        mCusAlertDialog.show();
                        break;
                }
                // Runs for every position, including the account row, so any tap closes the menu.
                dialog.dismiss();

            }
        });

    }

    private class listAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public moreList getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, but the icon and text are set on every call, so a reused row
            // never keeps a previous entry.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.title_bar_more_item, parent, false);
            }
            View img = convertView.findViewById(R.id.titlebar_listimg);
            TextView text = (TextView) convertView.findViewById(R.id.titlebar_listtext);
            img.setBackgroundResource(getItem(position).getImg());
            text.setText(getItem(position).getText());
            return convertView;
        }
    }

    /**
     * One menu row: a drawable resource id used as the icon background, and the label text.
     */
    private class moreList {

        private int img;
        private String text;

        public moreList(int img, String text) {
            super();
            this.img = img;
            this.text = text;
        }

        public int getImg() {
            return img;
        }

        public void setImg(int img) {
            this.img = img;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

    }

    /**
     * Unregisters alarm pushes for the logged-in user on the server, then finishes the logout when
     * the result arrives.
     */
    private class UnAlarmPushTask extends BaseAsyncTask<Void,Void,BaseResult>{
        public UnAlarmPushTask(Context context){
            super(context);
        }

        @Override
        protected BaseResult doInBackground(Void... param) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "JPush", Context.MODE_PRIVATE);
            // The device id is read from the JPush preferences file and is sent as "" when none is
            // stored.
            String client_id = sharedPreferences.getString("client_id", "");

            String API = "http://userapi.example/userapi/v1/unregisterAlarmPush";
            HashMap<String,Object> params = new HashMap<>();
            // The request carries two fields, userId from the stored user info and deviceId from
            // the preference above.
            params.put("userId", AnFangApplication.mUserInfo.getUserId());
            params.put("deviceId", client_id);
            return accessor.execute(API,params,BaseResult.class);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            accessor.enableJsonLog(true);
        }

        @Override
        protected void onPostExecute(BaseResult baseResult) {
            super.onPostExecute(baseResult);
            // Both dialogs are closed before the result is handled, and the error and network
            // callbacks are empty, so on failure the user stays on the current screen.
            stop();
            if(mProgressDialog!=null){
                mProgressDialog.dismiss();
            }
            if(mCusAlertDialog!=null && mCusAlertDialog.isShowing()){
                mCusAlertDialog.dismiss();
            }
            ResultHandler.Handle(context, baseResult, true, new ResultHandler.OnHandleListener<BaseResult>() {
                @Override
                public void onSuccess(BaseResult result) {
                    // Stored user data is cleared and push delivery stopped before LoginActivity
                    // opens, so the login screen starts with no session and push is already off.
                    AnFangApplication.mUserInfo.delUserInfo();

                    JPushInterface.stopPush(context.getApplicationContext());

                    context.startActivity(new Intent(context, LoginActivity.class));

                }

                @Override
                public void onError(String errorCode) {

                }

                @Override
                public void onNetError() {

                }
            });
        }
    }

}
