/*
 * A seek bar drawn over a custom track: a start dot, tick marks at fifths below the bar and an end
 * dot, with the stock bar drawn in between. Touch handling depends on the class's own isClickable
 * flag, so onTouchEvent returns false unless setClickable(true) has run. onDraw places the end dot
 * before or after super.onDraw depending on how near progress is to max.
 */
package com.solvidex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class SLProgress extends AppCompatSeekBar {
    private Context mContext;
    private Paint redPaint; //红色小球颜色
    private Paint grayPaint; //灰色小球颜色
    /**
     * Kept apart from View's own clickable state; onTouchEvent is where it takes effect.
     */
    private boolean isClickable;

    @Override
    public boolean isClickable() {
        return isClickable;
    }

    @Override
    public void setClickable(boolean clickable) {
        // Does not call super, so View's own clickable state stays as it was.
        isClickable = clickable;
    }

    public SLProgress(Context context) {
        super(context);
        initView(context);
    }

    public SLProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SLProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setColor(0xffdc0026);
        redPaint.setStrokeWidth(3.0f);
        grayPaint = new Paint();
        grayPaint.setColor(0xffcecece);
        grayPaint.setAntiAlias(true);
        grayPaint.setStrokeCap(Paint.Cap.ROUND);
        grayPaint.setStrokeWidth(5.0f);
    }

  @Override
    public boolean onTouchEvent(MotionEvent event) {
      Log.d("SLProgress","onTouchEvent isClickable="+isClickable +"  "+super.getProgress());
      // Returning false on the down event means the rest of that gesture is not delivered here
      // either.
      if (isClickable){
          return super.onTouchEvent(event);
      }else return false;


    }

    @Override
    public synchronized int getProgress() {
        return super.getProgress();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Content width; tick k of 0 to 4 sits at paddingLeft+10+k*w/5, e.g. w=500 with no padding
        // gives 10, 110, 210, 310 and 410, while the last tick uses the right edge minus 10.
        int w = (getWidth() - getPaddingLeft() - getPaddingRight());
        int h = (getHeight() - getPaddingTop()- getPaddingBottom());
        // Start dot of radius 10, offset 10px so it is centered over the first tick.
        canvas.drawCircle(getPaddingLeft()+10, getHeight()/2, 10f, redPaint);
        // At 95% of max or more, e.g. 95 of 100, the end dot is drawn before super.onDraw so the
        // bar and thumb paint over it; below that it is drawn afterwards, on top.
        if (getProgress()>=getMax()*0.95)
       canvas.drawCircle(getWidth()-getPaddingRight()-10, getHeight()/2, 10f, grayPaint);
        // The two end ticks span 20 to 45px below center, the inner ones 20 to 35px.
        canvas.drawLine(getPaddingLeft()+10, getHeight()/2+20, getPaddingLeft()+10, getHeight()/2+45, grayPaint);
        canvas.drawLine((getPaddingLeft()+10 + w / 5), getHeight()/2+20, (getPaddingLeft()+10 + w / 5), getHeight()/2+35, grayPaint);
        canvas.drawLine((getPaddingLeft()+10 + 2 * w / 5), getHeight()/2+20, (getPaddingLeft()+10 + 2 * w / 5), getHeight()/2+35, grayPaint);
        canvas.drawLine((getPaddingLeft() + 10 + 3 * w / 5), getHeight()/2+20, (getPaddingLeft()+10 + 3 * w / 5), getHeight()/2+35, grayPaint);
        canvas.drawLine((getPaddingLeft()+10 + 4 * w / 5), getHeight()/2+20, (getPaddingLeft()+10 + 4 * w / 5), getHeight()/2+35, grayPaint);
        canvas.drawLine((getWidth()-getPaddingRight()-10) , getHeight()/2+20, (getWidth()-getPaddingRight()-10), getHeight()/2+45, grayPaint);
        super.onDraw(canvas);
        if (getProgress()<getMax()*0.95)
        canvas.drawCircle(getWidth()-getPaddingRight() - 10, getHeight()/2, 10, grayPaint);
    }
}
