/*
 * WebView subclass that adds no behaviour of its own. Both constructors pass straight through, and
 * the AttributeSet one is the constructor layout inflation calls.
 */
package com.evbedor.anfang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the report page, named in the layout.
 */
public class SupportScrollEventWebView extends WebView {

    public SupportScrollEventWebView(Context context) {
        super(context);
    }

    public SupportScrollEventWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
