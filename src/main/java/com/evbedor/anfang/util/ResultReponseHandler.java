/*
 * Routes a parsed response to a listener: null means a network failure, with an optional toast,
 * while success and error are told apart either by a numeric code of 200 or by an error-code
 * string of "0". Every branch tolerates a null listener.
 */
package com.evbedor.anfang.util;

import android.content.Context;
import android.widget.Toast;

import com.evbedor.anfang.result.BaseReponseResult;

public class ResultReponseHandler {

    public interface OnHandleListener<T> {
        void onNetError();

        void onSuccess(T respData);

        void onError(String msg);
    }

    /**
     * No-op listener, so callers can override only the callbacks they need.
     */
    public static class SimpleOnHandleListener<T> implements OnHandleListener<T> {
        @Override
        public void onNetError() {

        }

        @Override
        public void onSuccess(T respData) {

        }

        @Override
        public void onError(String msg) {

        }
    }

    public static <T extends BaseReponseResult> void Handle(Context context, T result, OnHandleListener<T> resultOk) {
        // The short form always shows the network-failure toast.
        Handle(context, result, true, resultOk);
    }

    public static <T extends BaseReponseResult> void Handle(Context context, T result, boolean showToast, OnHandleListener<T> resultOk) {
        if (result == null) {
            if (resultOk != null) {
                resultOk.onNetError();
            }
            if (showToast) {
                Toast.makeText(context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        } else if (200 == (result.getCode())) {
            if (resultOk != null) {
                resultOk.onSuccess(result);
            }

        } else {
            if (resultOk != null) {
                resultOk.onError(result.getMsg());
            }
        }
    }

    public static <T extends BaseReponseResult> void Handle(Context context, T result, boolean showToast, boolean ex, OnHandleListener<T> resultOk) {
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
            if (resultOk != null) {
                // Here the listener receives the error code itself rather than a message.
                resultOk.onError(result.getERRORCODE());
            }
        }
    }


}
