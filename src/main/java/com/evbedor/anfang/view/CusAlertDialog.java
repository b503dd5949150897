/*
 * Builds a confirmation dialog that shows a message and two text buttons, takes the button labels
 * as Spanned text, and passes button taps to a CusAlertDialogListener. The four-argument
 * constructor inflates the layout and wires the buttons at once. onCreate later stretches the
 * window to full width and places it near the top. A tap never dismisses the dialog on its own, so
 * the listener decides what happens.
 */
package com.evbedor.anfang.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.daoshun.lib.util.DensityUtils;
import com.evbedor.anfang.R;

public class CusAlertDialog extends Dialog {

    private Context mContext;
    private String mContent;
    private Spanned mOkStr;
    private Spanned mCancelStr;

    private TextView mContentView;
    private TextView mOkButton;
    private TextView mCancelButton;

    /**
     * Read at click time, so it can be set after construction; while it is null, both buttons do
     * nothing.
     */
    private CusAlertDialogListener mCusAlertDialogListener;

    public void setCusAlertDialogListener(CusAlertDialogListener cusAlertDialogListener) {
        this.mCusAlertDialogListener = cusAlertDialogListener;
    }

    /**
     * Skips initViews, so no layout is set and the message and button fields stay null.
     */
    public CusAlertDialog(Context context) {
        super(context);
    }

    public CusAlertDialog(Context context, String contents, Spanned okStr, Spanned cancelStr) {
        super(context, R.style.dim_dialog);
        mContext = context;
        mContent = contents;
        mOkStr = okStr;
        mCancelStr = cancelStr;
        // The views are built here rather than in onCreate, so the texts are in place as soon as
        // the dialog is constructed, before it is first shown.
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window dialogWindow = getWindow();
        // Removing the decor padding lets the MATCH_PARENT width reach the screen edges.
        dialogWindow.getDecorView().setPadding(0,0,0,0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);   //默认居中显示
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度

        // With TOP gravity, y counts from the top edge, so the dialog sits below it by the pixel
        // value DensityUtils.dp2px returns for 200.
        lp.y = DensityUtils.dp2px(mContext, 200); //设置Dialog距离顶部的距离
        dialogWindow.setAttributes(lp);

    }


    private void initViews(){
        setContentView(R.layout.custom_alert_dialog_layout);
        // Only outside taps are blocked; the back key can still cancel the dialog.
        setCanceledOnTouchOutside(false);
        mContentView = (TextView)findViewById(R.id.cus_alert_dialog_message);
        mContentView.setText(mContent);

        mOkButton = (TextView)findViewById(R.id.cus_alert_dialog_ok_button);
        mCancelButton = (TextView)findViewById(R.id.cus_alert_dialog_back_button);

        mOkButton.setText(mOkStr);
        mCancelButton.setText(mCancelStr);
        addListenner();
    }

    private void addListenner(){
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCusAlertDialogListener!=null){
                    mCusAlertDialogListener.onOkClick();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCusAlertDialogListener!=null){
                    mCusAlertDialogListener.onCancelClick();
                }
            }
        });
    }

    public interface CusAlertDialogListener{
        void onOkClick();
        void onCancelClick();
    }
}
