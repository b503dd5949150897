/*
 * Shows a single inspection report in a web view, loading a page address built from the reportId
 * extra plus the session id from the shared user info. A long press opens a dialog that shares the
 * report address by SMS or e-mail. Links tapped inside the page load in the same view.
 */
package com.evbedor.anfang.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.evbedor.anfang.AnFangApplication;
import com.evbedor.anfang.R;
import com.evbedor.anfang.view.SupportScrollEventWebView;
import com.evbedor.anfang.view.TitleBar;

/**
 * 监测周报
 */
public class ReportWebActivity extends BaseActivity {
    private TitleBar mTitle;
    private SupportScrollEventWebView webView;
    private Dialog mFlagDialog;// 长按标记dialog
    /**
     * Base address ending in a query mark; initViews appends reportId to it once, and the shared
     * messages use this value without the session id.
     */
    private String weburl="http://service.example/UDCWeb/inspectionReport!getMobileReport.action?";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_electric);
        findView();
    }
    private void findView() {
        mTitle = (TitleBar) findViewById(R.id.title);
        webView = (SupportScrollEventWebView) findViewById(R.id.webview_aboute);
        initViews();
    }
    private void initViews() {
        mTitle.setMore();
        mTitle.setTitle(getString(R.string.footer_report));
        mTitle.setBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of reusing a cached copy of the
        // report.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalScrollBarEnabled(false); // 垂直
        webView.setHorizontalScrollBarEnabled(false);
        // Runs once per onCreate; for reportId 42 the field becomes the base address followed by
        // reportId=42.
        weburl = weburl + "reportId="+getIntent().getStringExtra("reportId");
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The session id is added only to the loaded address, so the text placed in messages
        // carries just the reportId.
        webView.loadUrl(weburl + "&sessionId=" +AnFangApplication.mUserInfo.getSessionId());
        webView.setWebViewClient(new MyWebViewClient());

        mFlagDialog = new Dialog(this);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A fresh view is inflated on every long press and set into the same Dialog,
                // replacing the previous view and its listeners.
                View flagView = getLayoutInflater().inflate(R.layout.report_alarm, null);
                mFlagDialog.show();
                mFlagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mFlagDialog.setContentView(flagView);
                ImageView message = (ImageView) flagView.findViewById(R.id.report_message);
                ImageView mail = (ImageView) flagView.findViewById(R.id.report_mail);
                message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                        intent.putExtra("sms_body","监测周报：" + weburl);
                        startActivity(intent);
                        mFlagDialog.dismiss();
                    }
                });
                mail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_SUBJECT,"监测周报");
                        intent.putExtra(Intent.EXTRA_TEXT,weburl);
                        startActivity(intent);
                        mFlagDialog.dismiss();
                    }
                });


                // Returning true consumes the long press, so the web view does not also handle it.
                return true;
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Each tapped link loads in this same view, and returning true stops the WebView from
            // handling the address itself.
            view.loadUrl(url);

            return true;
        }

    }

}
