/*
 * Renders a looping list of strings as a drum of ROWS visible rows and turns vertical drags into
 * selection steps. onTouchEvent adds the drag distance to mOffset and moves mSelected one row each
 * time the offset passes half a row, notifying the listener each time. onDraw shifts the rows by
 * whatever offset remains. Releasing the finger snaps the offset back to 0, and indices wrap
 * modulo the list size in both methods.
 */
package com.evbedor.anfang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of strings that wraps around. The selected item is drawn centred and larger, one
 * item above and below it. Dragging moves the selection one row at a time and reports each new
 * item to the listener.
 */
public class PickerView extends View {

    private static final int ROWS = 3;

    private List<String> mData = new ArrayList<String>();
    /**
     * Index into mData. setSelected stores it unchecked, and the modulo in onDraw wraps any value
     * into range when drawing.
     */
    private int mSelected;
    private onSelectListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The Y of the previous touch event, so each MOVE adds only the distance since the last event.
     */
    private float mLastY;
    // Drag distance not yet turned into a change of the selection.
    private float mOffset;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The list is only read, never changed, so one list may be shared by several pickers.
     */
    public void setData(List<String> data) {
        mData = data;
        // Resets the selection to the first item, because the old index may not fit the new list.
        mSelected = 0;
        invalidate();
    }

    public void setSelected(int index) {
        mSelected = index;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = mData.size();
        if (size == 0) {
            return;
        }
        float row = getHeight() / (float) ROWS;
        float center = getHeight() / 2f + mOffset;
        // With ROWS 3, i runs from -2 to 2. That draws one visible neighbour on each side of the
        // middle plus one more row that slides into view during a drag.
        for (int i = -ROWS / 2 - 1; i <= ROWS / 2 + 1; i++) {
            boolean selected = i == 0;
            mPaint.setTextSize(row * (selected ? 0.7f : 0.45f));
            mPaint.setColor(selected ? Color.parseColor("#323232") : Color.parseColor("#b3b3b3"));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Baseline for row i: the centre (which already includes the drag offset) plus i rows,
            // minus half of ascent+descent to centre the glyphs.
            float y = center + i * row - (fm.ascent + fm.descent) / 2;
            // The double modulo keeps the index non-negative. With size 5, mSelected 0 and i -2,
            // (-2 % 5 + 5) % 5 = 3.
            canvas.drawText(mData.get(((mSelected + i) % size + size) % size), getWidth() / 2f, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int size = mData.size();
        // Kept at least 1 so each step of the loop below shrinks mOffset. With a zero row height
        // the loop would never end.
        float row = Math.max(getHeight() / (float) ROWS, 1);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // Dragging down brings the item above into the middle, dragging up the one below.
                while (size > 0 && Math.abs(mOffset) > row / 2) {
                    int step = mOffset > 0 ? -1 : 1;
                    // Each step moves the offset one row back toward zero. With row 100, an offset
                    // of 130 takes one step and leaves 30, while 180 takes two steps and leaves
                    // -20.
                    mOffset += step * row;
                    // Wraps past either end, so dragging up from the last item reaches the first.
                    mSelected = ((mSelected + step) % size + size) % size;
                    if (mListener != null) {
                        // Called once per row crossed, so a drag over three rows fires three
                        // times.
                        mListener.onSelect(mData.get(mSelected));
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps back to rest centred on the selected item, with no fling or animation.
                mOffset = 0;
                invalidate();
                break;
        }
        // Returns true for every action so the view keeps receiving MOVE and UP after DOWN.
        return true;
    }

    public interface onSelectListener {
        void onSelect(String text);
    }
}
