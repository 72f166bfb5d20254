/*
 * Draws a filled pie wedge that grows from 0 to 360 degrees over the duration, 30 s by default. A
 * ValueAnimator drives it, and each update stores the sweep and invalidates the view. A second
 * animator interpolates the wedge color between its endpoint colors over the same duration.
 * startCountDown starts both animators. Unless EzTokenApplication.IS_TEST is set, it then runs
 * environment checks and throws a RuntimeException when any of them returns nonzero.
 */
package com.telrinia.ooredoo.android.eztoken.widgets;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;

import dexguard.util.DebugDetector;
import dexguard.util.EmulatorDetector;
import dexguard.util.RootDetector;

public class CircularCountDownTimer extends View {

    private ValueAnimator colorAnimation;
    private ValueAnimator arcAnimation;
    private Paint paint;
    private RectF rect;

    /**
     * Used as the sweep passed to drawArc, not as the start angle. It starts at 0, so nothing is
     * drawn before the countdown runs.
     */
    private float startAngle = 0f;
    private int currentColor =  Color.RED;
    /**
     * Milliseconds.
     */
    private long duration = 30000;

    public CircularCountDownTimer(Context context) {
        super(context);
        init();
    }
    /**
     * The one-argument constructor leaves this null, and startCountDown passes it to the checks.
     */
    private Context ctx;
    public CircularCountDownTimer(Context context, long duration) {

        super(context);
        // The animators are still null here, so only the field is stored. init then reads it.
        setDuration(duration);
        ctx = context;
        init();
    }

    public CircularCountDownTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }

    public CircularCountDownTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
        init();
    }

    public CircularCountDownTimer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ctx = context;
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.parseColor("#ffffffff"));

        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#ffffffff"), Color.parseColor("#ffffffff"));
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // No invalidate here. The new color appears on the next redraw caused by the arc
                // animator.
                currentColor = (Integer) animator.getAnimatedValue();
            }

        });

        arcAnimation = ValueAnimator.ofObject(new IntEvaluator(), 0, 360);
        arcAnimation.setDuration(duration);
        arcAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (int)animation.getAnimatedValue();
                CircularCountDownTimer.this.invalidate();
            }
        });

        rect = new RectF();
    }

    /**
     * Also updates any existing animators, so their next start uses the new length.
     */
    public void setDuration(long val) {
        duration = val;
        if(colorAnimation != null) {
            colorAnimation.setDuration(val);
        }
        if(arcAnimation != null) {
            arcAnimation.setDuration(val);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(currentColor);
        // The +1 lets the wedge reach the edges. drawArc starts at 3 o'clock and sweeps clockwise
        // with the centre included. For example, a sweep of 90 fills the quarter from 3 to 6
        // o'clock.
        rect.set(0, 0, canvas.getWidth() + 1, canvas.getHeight() + 1);
        canvas.drawArc(rect, 0f, startAngle, true, paint);
    }

    public void startCountDown() {

        if(colorAnimation != null) {
            colorAnimation.start();
        }
        if(arcAnimation != null){
            arcAnimation.start();
        }

        // These checks run after both animations have started, and a nonzero result throws out of
        // this method.
        if(!EzTokenApplication.IS_TEST) {
            if (DebugDetector.isDebuggable(ctx) != 0) {
                throw new RuntimeException();
            }
            if (DebugDetector.isDebuggerConnected() != 0) {
                throw new RuntimeException();
            }
            if (EmulatorDetector.isRunningInEmulator(ctx) != 0) {
                throw new RuntimeException();
            }
            if (RootDetector.isDeviceRooted() != 0) {
                throw new RuntimeException();
            }
        }
    }
}
