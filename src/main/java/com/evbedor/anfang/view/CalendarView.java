/*
 * Draws a month as a 7-column grid, with the top row for weekday names and the rest for days. Taps
 * are mapped back to days with the same cell arithmetic. mMonth holds the first day of the month
 * on show and is moved by setDate, clickLeftMonth and clickRightMonth. mStart and mEnd hold the
 * selection, which onDraw highlights and onTouchEvent updates. In range mode, the first tap sets
 * only mStart, and a later tap after it sets mEnd.
 */
package com.evbedor.anfang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Month grid: a weekday header row (Sunday first) and up to six rows of days. Today is drawn in
 * red, the selected day (or range) on a blue dot. Tapping a day selects it and calls the listener.
 */
public class CalendarView extends View {

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    // Midnight of the first day of the month on show.
    private Calendar mMonth;
    /**
     * The selected day at midnight. It is null until setDate is called or a day is tapped.
     */
    private Date mStart;
    /**
     * Null in range mode while the end day is awaited, and onDraw then treats the range as mStart
     * alone.
     */
    private Date mEnd;
    private boolean mSelectMore;
    private OnItemClickListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The view starts on today's month with nothing selected.
        mMonth = day(new Date());
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
    }

    /**
     * Clears the time of day so dates compare per day: today at 15:30 and a grid cell at 00:00
     * both become midnight.
     */
    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Shows the month of the date and selects that day.
     */
    public void setDate(Date date) {
        // Both ends are set to the same day, so even in range mode this selection is complete and
        // the next tap starts a new range.
        mStart = mEnd = day(date).getTime();
        // A separate Calendar from the one behind mStart, because mMonth is moved to day 1 and
        // shifted later.
        mMonth = day(date);
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        invalidate();
    }

    /**
     * True: a second tap after the first selected day ends a range. False: each tap selects one day.
     */
    public void setSelectMore(boolean selectMore) {
        mSelectMore = selectMore;
    }

    /**
     * The month on show as "year-month", month 1-12, e.g. "2024-5".
     */
    public String getYearAndmonth() {
        return mMonth.get(Calendar.YEAR) + "-" + (mMonth.get(Calendar.MONTH) + 1);
    }

    /**
     * Calendar.add rolls the year over, so stepping back from the first month gives the last month
     * of the previous year. The selection is kept even when it is off-screen.
     */
    public String clickLeftMonth() {
        mMonth.add(Calendar.MONTH, -1);
        invalidate();
        return getYearAndmonth();
    }

    public String clickRightMonth() {
        mMonth.add(Calendar.MONTH, 1);
        invalidate();
        return getYearAndmonth();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grid is 7 columns by 7 rows: one header row plus six day rows. At most 37 cells are
        // needed (offset 6 plus 31 days), so six day rows fit any month.
        float w = getWidth() / 7f;
        float h = getHeight() / 7f;
        mPaint.setTextSize(Math.min(w, h) * 0.45f);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Baseline shift that centres text vertically on a point. ascent is negative, so half of
        // -(ascent+descent) moves the baseline down by half the glyph height.
        float shift = -(fm.ascent + fm.descent) / 2;
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], (i + 0.5f) * w, 0.5f * h + shift, mPaint);
        }
        Date today = day(new Date()).getTime();
        Calendar c = (Calendar) mMonth.clone();
        // The number of blank cells before day 1. For example, a month that starts on a Wednesday
        // gives offset 3 (Wednesday 4 minus Sunday 1).
        int offset = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 0; d < days; d++) {
            // Day index d sits in cell offset+d. For example, offset 3 and d 10 (the 11th) give
            // column 6 and day row 1, so the centre is at 6.5w, 2.5h.
            float x = ((offset + d) % 7 + 0.5f) * w;
            float y = ((offset + d) / 7 + 1.5f) * h;
            Date date = c.getTime();
            // Inclusive range check. With mEnd null, the range is just the single day mStart.
            if (mStart != null && !date.before(mStart) && !date.after(mEnd == null ? mStart : mEnd)) {
                mPaint.setColor(Color.parseColor("#3a8ee6"));
                canvas.drawCircle(x, y, Math.min(w, h) * 0.45f, mPaint);
                mPaint.setColor(Color.WHITE);
            } else {
                mPaint.setColor(date.equals(today) ? Color.RED : Color.BLACK);
            }
            canvas.drawText(String.valueOf(d + 1), x, y + shift, mPaint);
            // c steps through a clone of mMonth, so drawing never changes mMonth itself.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            // Inverse of the drawing formula. On a 700 px wide view, a tap at x 650 gives column
            // 6, and a tap in the third seventh of the height gives row 2. With offset 3, that is
            // d = 7+6-3 = 10, the 11th.
            int col = (int) (event.getX() * 7 / getWidth());
            int row = (int) (event.getY() * 7 / getHeight());
            int d = (row - 1) * 7 + col - (mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
            // Rejects the header row and the blank cells before and after the month, so only real
            // days react.
            if (row > 0 && col >= 0 && col < 7 && d >= 0 && d < mMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                Calendar c = (Calendar) mMonth.clone();
                c.add(Calendar.DAY_OF_MONTH, d);
                Date downDate = c.getTime();
                // A tap becomes the range end only while an end is awaited and the tap is later
                // than mStart. A tap on or before mStart restarts the selection at that day.
                if (mSelectMore && mStart != null && mEnd == null && downDate.after(mStart)) {
                    mEnd = downDate;
                } else {
                    mStart = downDate;
                    // In range mode, mEnd is cleared to wait for the end tap; in single mode, both
                    // ends equal the tapped day.
                    mEnd = mSelectMore ? null : downDate;
                }
                invalidate();
                if (mListener != null) {
                    // In range mode, selectedEndDate is null after the first tap.
                    mListener.OnItemClick(mStart, mEnd, downDate);
                }
            }
        }
        // Consumes every event, including ACTION_DOWN, because without that the later ACTION_UP
        // would not be delivered.
        return true;
    }

    public interface OnItemClickListener {
        void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
    }
}
