/*
 * Builds the app's two-button dialog. The nested Builder collects the title, message, button texts
 * and listeners, and create() inflates custom_dialog, fills its views and wires each button to its
 * listener. The dialog cannot be cancelled, so only the buttons can act. The click handlers never
 * dismiss it, so each listener must do that itself.
 */
package com.evbedor.anfang.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evbedor.anfang.R;

/**
 * 带标题、可滚动内容和两个按钮的对话框,不可取消
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder so calls can chain. Any value left unset stays null and is
     * passed to setText as null.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must come before setContentView, because window features can only be requested
            // before content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            // With cancelling disabled, back presses and outside taps cannot close the dialog.
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.custom_dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.custom_dialog_message)).setText(message);
            Button positiveButton = (Button) dialog.findViewById(R.id.custom_dialog_positive);
            positiveButton.setText(positiveButtonText);
            // The dialog is handed to the listener together with BUTTON_POSITIVE, so one listener
            // can serve both buttons by checking which one was pressed.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read from the builder at click time, so a later
                    // setPositiveButton call changes what an already-created dialog's button does.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            Button negativeButton = (Button) dialog.findViewById(R.id.custom_dialog_negative);
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            // create() does not show the dialog; the caller must call show(). Each call builds a
            // fresh dialog from the builder's current values.
            return dialog;
        }
    }
}
