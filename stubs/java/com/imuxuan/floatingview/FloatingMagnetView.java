// Stand-in for the outside floating-view library (com.imuxuan.floatingview), written from its callers in this app.
package com.imuxuan.floatingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A frame that floats over an activity's content; a click on it is handed to its listener. */
public class FloatingMagnetView extends FrameLayout {

	private MagnetViewListener mMagnetViewListener;

	public FloatingMagnetView(Context context) {
		this(context, null);
	}

	public FloatingMagnetView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Unlike the library's view, this stub cannot be dragged or snapped to an edge; it only passes
	 * on clicks.
	 */
	public FloatingMagnetView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMagnetViewListener != null) {
					mMagnetViewListener.onClick(FloatingMagnetView.this);
				}
			}
		});
	}

	public void setMagnetViewListener(MagnetViewListener listener) {
		mMagnetViewListener = listener;
	}
}
