/*
 * Floating icon: the constructor adds a single ImageView showing the float_view drawable to the
 * FloatingMagnetView frame, which supplies the rest of its behaviour.
 */
package com.evbedor.anfang.view;

import android.content.Context;
import android.widget.ImageView;

import com.evbedor.anfang.R;
import com.imuxuan.floatingview.FloatingMagnetView;

/**
 * The app's floating icon: a floating frame showing the float_view image.
 */
public class FloatView extends FloatingMagnetView {

    public FloatView(Context context) {
        super(context);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.float_view);
        addView(icon);
    }
}
