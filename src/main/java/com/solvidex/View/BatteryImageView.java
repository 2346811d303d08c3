/*
 * Draws a battery icon: a stroked outline with a terminal line on its right, and an inner bar
 * whose width follows batteryValue as a percentage. setBatteryValue stores the level and schedules
 * a redraw, after which onDraw picks one of three fill paints by level band; every constructor
 * runs initView to build the paints once.
 */
package com.solvidex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryImageView extends View {

    private Context mContext;
    private Paint mPaint;
    private Paint mPaint2;
    private Paint mPaint3;
    private Paint mPaint4;
    /**
     * Level read as a percent of the inner width; onDraw compares it against 10 and 20 to choose
     * the fill paint.
     */
    private int batteryValue;
    private boolean isChanage;


    public int getBatteryValue() {
        return batteryValue;
    }

    public void setBatteryValue(int batteryValue) {
        this.batteryValue = batteryValue;
        // postInvalidate queues a redraw from any thread, so the new level appears on the next
        // frame.
        postInvalidate();
    }

    public BatteryImageView(Context context) {
        super(context);
        initView(context);
    }

    public BatteryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BatteryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public BatteryImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Outline is inset 3px on three sides and 7px on the right, leaving room for the terminal
        // line drawn at getWidth()-4.
        canvas.drawRoundRect(3, 3, getWidth() - 7, getHeight() - 3, 5, 5, mPaint);
        canvas.drawLine(getWidth() - 4, 8, getWidth() - 4, getHeight() - 8, mPaint);
        // Levels of 10 and below use mPaint4, 11 to 20 use mPaint3, anything higher uses mPaint2;
        // all three bars share the same geometry.
        if (batteryValue <= 10) {
            // Inner width is getWidth()-18 and integer math multiplies before dividing, e.g. width
            // 118 and level 50 give a right edge of 7+100*50/100=57.
            canvas.drawRect(7, 7, 7 + (getWidth() - 18) * batteryValue / 100, getHeight() - 8, mPaint4);
        } else if (batteryValue <= 20) {
            canvas.drawRect(7, 7, 7 + (getWidth() - 18) * batteryValue / 100, getHeight() - 8, mPaint3);
        } else {
            canvas.drawRect(7, 7, 7 + (getWidth() - 18) * batteryValue / 100, getHeight() - 8, mPaint2);
        }
    }

    private void initView(Context context) {
        this.mContext = context;

        // mPaint is stroke-only and serves both the outline and the terminal line; the three fill
        // paints keep the default fill style.
        mPaint = new Paint();
        mPaint.setColor(0xff9b9b9b);
        mPaint.setStrokeWidth(2.0f);
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint2 = new Paint();
        mPaint2.setColor(0xff6ed200);

        mPaint3 = new Paint();
        mPaint3.setColor(0xffecba37);

        mPaint4 = new Paint();
        mPaint4.setColor(0xfff0676e);


    }


    public boolean isChanage() {
        return isChanage;
    }

    public void setChanage(boolean chanage) {
        isChanage = chanage;
    }
}
