/*
 * Draws a circular progress indicator made of radial tick marks, with ticks up to the current
 * percentage in the progress color and the rest in the background color. Constructors read colors,
 * tick spacing in degrees, stroke width and tick length from the mCircleProgress attributes, then
 * init builds both paints. onMeasure fixes the size, radius and center that onDraw and drawLine
 * rely on, and setProgressValue stores a 0-100 value and schedules a redraw.
 */
package com.solvidex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.solvidex.sl.R;
import com.solvidex.utils.DensityUtil;

/**
 * 圆环进度条
 */

public class CircleProgress extends View {
    /**
     * Angular step between ticks in degrees; 360/mDensity ticks are drawn, 36 at the default 10,
     * and it must be positive or the onDraw loop never ends.
     */
    private int mDensity;
    private float mStrokeWidth;
    private int mBackColor;
    private int mProgressColor;
    private float mProgressValue = 0;
    private float mHeight;
    private float mWidth;
    /**
     * Outer end of every tick, set in onMeasure.
     */
    private float mRadius;
    private int pointX;
    private int pointY;
    private Context mContext;
    private Paint mBGPaint;
    private Paint mProgressPaint;
    /**
     * Tick length in dp, converted through DensityUtil.dip2px on each draw.
     */
    private int mLength;

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Defaults apply when attrs is null or an attribute is absent: gray, blue, 10-degree
        // spacing, stroke 1 and length 10.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mCircleProgress);
        mBackColor = a.getColor(R.styleable.mCircleProgress_circleBackColor, Color.GRAY);
        mDensity = a.getInt(R.styleable.mCircleProgress_circleDensity, 10);
        mProgressColor = a.getColor(R.styleable.mCircleProgress_circleProgressColor, Color.BLUE);
        mStrokeWidth = a.getFloat(R.styleable.mCircleProgress_circleStrokeWidth, 1);
        mLength = a.getInt(R.styleable.mCircleProgress_circleLength, 10);
        // All values are copied into fields before recycle, since the TypedArray must not be read
        // after it is returned.
        a.recycle();
        init();
    }

    /**
     * Repeats the attribute reading because it cannot chain through this(...) while passing
     * defStyleRes; the super constructor it calls needs API 21.
     */
    @RequiresApi(api = 21)
    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mCircleProgress);
        mBackColor = a.getColor(R.styleable.mCircleProgress_circleBackColor, Color.GRAY);
        mDensity = a.getInt(R.styleable.mCircleProgress_circleDensity, 10);
        mProgressColor = a.getColor(R.styleable.mCircleProgress_circleProgressColor, Color.BLUE);
        mStrokeWidth = a.getFloat(R.styleable.mCircleProgress_circleStrokeWidth, 1);
        mLength = a.getInt(R.styleable.mCircleProgress_circleLength, 10);
        a.recycle();
        init();
    }

    public CircleProgress(Context context) {
        // Chains to the three-argument constructor with null attrs and style 0, so every default
        // applies.
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Must run after the fields are read, since it copies mBackColor, mProgressColor and
     * mStrokeWidth; both paints differ only in color.
     */
    private void init() {
        mContext = getContext();
        mBGPaint = new Paint();
        mBGPaint.setColor(mBackColor);
        mBGPaint.setStrokeWidth(DensityUtil.dip2px(mContext, mStrokeWidth));
        mBGPaint.setStrokeCap(Paint.Cap.ROUND);
        mBGPaint.setAntiAlias(true);

        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStrokeWidth(DensityUtil.dip2px(mContext, mStrokeWidth));
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthmode = MeasureSpec.getMode(widthMeasureSpec);
        int widthsize = MeasureSpec.getSize(widthMeasureSpec);
        int heightmode = MeasureSpec.getMode(heightMeasureSpec);
        int heightsize = MeasureSpec.getSize(heightMeasureSpec);

        // Any mode other than EXACTLY, AT_MOST included, uses the 120dp default in place of the
        // given size.
        if (widthmode == MeasureSpec.EXACTLY) {
            mWidth = widthsize;
        } else {
            mWidth = DensityUtil.dip2px(mContext, 120);
        }
        if (heightmode == MeasureSpec.EXACTLY) {
            mHeight = heightsize;
        } else {
            mHeight = DensityUtil.dip2px(mContext, 120);
        }
        int width = Math.max(getPaddingLeft(), getPaddingRight());
        int height = Math.max(getPaddingTop(), getPaddingBottom());
        // The largest single padding is subtracted from half the shorter side, e.g. 300x200 with
        // padding 10 gives radius 100-10=90 centered at (150,100).
        mRadius = Math.min(mWidth, mHeight) / 2 - Math.max(height, width);
        pointX = (int) (mWidth / 2);
        pointY = (int) (mHeight / 2);
        setMeasuredDimension((int) mWidth, (int) mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 从顶部开始按角度步进绘制刻度线，已完成部分用进度颜色
        for (int currNum = 180; currNum > -180; currNum -= mDensity) {
            // drawLine puts sin on x and cos on y, so 180 degrees points straight up on the y-down
            // canvas and falling angles sweep clockwise through 90 (right).
            double angle = currNum * Math.PI / 180;
            // Ticks strictly above 180-3.6*progress are filled, e.g. progress 25 gives threshold
            // 90, so ticks 180 down to 100 (nine of 36) use the progress paint; progress 0 fills
            // none.
            if (currNum > (180 - (360 * mProgressValue / 100))) {
                drawLine(canvas, angle, mProgressPaint);
            } else {
                drawLine(canvas, angle, mBGPaint);
            }
        }
        super.onDraw(canvas);
    }

    private void drawLine(Canvas canvas, double currangle, Paint mBGPaint) {
        // Each tick runs inward from mRadius by the converted length, so a length beyond the
        // radius crosses the center.
        float len = DensityUtil.dip2px(mContext, mLength);
        float radius_len = mRadius - len;
        double x1 = radius_len * Math.sin(currangle);
        double y1 = radius_len * Math.cos(currangle);
        double x2 = mRadius * Math.sin(currangle);
        double y2 = mRadius * Math.cos(currangle);
        // Offsets are truncated to int before the center is added.
        canvas.drawLine((int) x1 + pointX, (int) y1 + pointY, (int) x2 + pointX, (int) y2 + pointY, mBGPaint);
    }

    /**
     * 获取进度条的进度
     *
     * @return 进度值
     */
    public float getProgressValue() {
        return mProgressValue;
    }

    /**
     * 设置进度值
     *
     * @param mProgressValue 进度值0-100
     */
    public void setProgressValue(float mProgressValue) {
        // Stored without clamping: above 100 every tick is filled, below 0 none.
        this.mProgressValue = mProgressValue;
        postInvalidate();
    }
}
