/*
 * Turns a server reply into one of three listener calls. A null result counts as a network failure
 * and optionally shows a toast. ERRORCODE "0" counts as success, and any other code is passed to
 * onError.
 */
package com.evbedor.anfang.util;

import android.content.Context;
import android.widget.Toast;

import com.evbedor.anfang.result.BaseResult;

public class ResultHandler {

    public interface OnHandleListener<T> {
        void onSuccess(T result);

        void onError(String code);

        void onNetError();
    }

    /**
     * Same as the four-argument form with showToast set to true.
     */
    public static <T extends BaseResult> void Handle(Context context, T result, OnHandleListener<T> resultOk) {
        Handle(context, result, true, resultOk);
    }

    public static <T extends BaseResult> void Handle(Context context, T result, boolean showToast, OnHandleListener<T> resultOk) {
        if (result == null) {
            if (resultOk != null) {
                resultOk.onNetError();
            }
            if (showToast) {
                Toast.makeText(context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        } else if (("0").equals(result.getERRORCODE())) {
            if (resultOk != null) {
                resultOk.onSuccess(result);
            }
        } else {
            // This path shows no toast, so showing the error is up to the listener.
            if (resultOk != null) {
                resultOk.onError(result.getERRORCODE());
            }
        }
    }
}
