/*
 * Draws a dial of 36 dots spaced evenly on a circle, a line from the selected dot to the view
 * centre, and a filled disk on the selected dot. onSizeChanged computes the dot positions through
 * setUpCoords, and this must happen before onDraw or onTouchEvent index outerCoords. During a fast
 * enough drag, touching near a dot selects it, derives an angle in 10° steps and writes it to the
 * TextView given to drawCircle. After the finger lifts, a Timer keeps shifting the disk's RGB
 * color between bounds and calls postInvalidate. The next down or move, or a call to cleanUp,
 * stops it.
 */
package com.telrinia.ooredoo.android.eztoken.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.Timer;
import java.util.TimerTask;

public class CirclePanel extends View {

    //drawing path
    private Path drawPath;
    //drawing and canvas paint
    private Paint drawPaint, canvasPaint;
    //initial color
    private int paintColor =  0xFF306CA4;
    private boolean erase = false;
    private int paintAlpha = 0xFF;   //255
    //canvas
    private Canvas drawCanvas;
    //canvas bitmap
    private Bitmap canvasBitmap;
    /**
     * Degrees clockwise from the top dot, exposed by getCurrentAngle. It stays 0 until a move
     * selects a dot.
     */
    private int currAngle;
    //brush sizes
    private float brushSize, lastBrushSize;
    private TextView txt;
    private boolean cleared = true;
    private boolean isSet = false;
    float lastX, lastY;
    /**
     * Centre of the selected dot, where the disk is drawn and the pointer line starts. setUpCoords
     * initialises it to dot 27.
     */
    private float pointerStartX, pointerStartY;
    /**
     * The view centre, set in setUpCoords, where the pointer line ends.
     */
    private float pointerEndX, pointerEndY;
    /**
     * Non-null only from an ACTION_UP until the next down, move or cleanUp cancels it.
     */
    private Timer timer;
    private int segments = 0;
    private Bitmap loadedBmp;
    private double x, y;
    public double[][] outerCoords = null;
    public double[][] innerCoords = null;
    /**
     * 36 dots give 360 / 36 = 10 degrees between neighbouring dots.
     */
    private static final int num_segments = 36;
    /**
     * True while no finger is down. Only then does onDraw use the animated color for the disk.
     */
    private boolean noTouch = true;
    private int width, height;
    int i = 0;

    /**
     * Animated disk color. The values 18, 126 and 173 are the resting color, restored on each down
     * and move.
     */
    private int newColorR = 18, newColorG = 126, newColorB = 173;
    /**
     * Step added to every component on each timer tick. A component reaching its bound flips the
     * sign.
     */
    private int colorFactor = 20;

    /**
     * Obtained on the first down and cleared on later downs. The move case uses it without a null
     * check, so a down must come first.
     */
    private VelocityTracker mVelocityTracker = null;

    public CirclePanel(Context context, AttributeSet attrs){
        super(context, attrs);
        setupDrawing();
    }

    //size assigned to view
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        //create canvas of certain device size.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        //create a new canvas for drawing
        drawCanvas = new Canvas(canvasBitmap);
        // Positions depend on the size, so they are rebuilt on every size change.
        setUpCoords(width, height);
    }

    //draw view
    @Override
    protected void onDraw(Canvas canvas) {

        // The dots and the line use paintColor. The disk switches to the animated color only while
        // noTouch is true, and otherwise keeps paintColor.
        drawPaint.setColor(paintColor);
        for (int i = 0; i < num_segments; i++) {
            //draw outer ticks
            drawPaint.setStrokeWidth(20);
            canvas.drawPoint((float) outerCoords[i][0], (float) outerCoords[i][1], drawPaint);
        }
        canvas.drawLine(pointerStartX, pointerStartY, pointerEndX, pointerEndY, drawPaint);
        if(noTouch) {
            drawPaint.setColor(Color.rgb(newColorR, newColorG, newColorB));
        }

        // The style is restored so the next draw's points and line are still stroked.
        Paint.Style oldStyle = drawPaint.getStyle();
        drawPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pointerStartX, pointerStartY, 45, drawPaint);
        drawPaint.setStyle(oldStyle);
    }

    //respond to touch interaction
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        int index =0;
        int pointerId;
        // The pointer id of the acting pointer is used to look up its velocity on move.
        index = event.getActionIndex();
        pointerId = event.getPointerId(index);

        // The raw action is compared, so only DOWN, UP and MOVE are handled. Secondary-pointer
        // events and CANCEL reach the default branch, return false and start no timer.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                noTouch = false;
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
                newColorR = 18;
                newColorG = 126;
                newColorB = 173;
                colorFactor = 30;
                if (mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(event);
                if (lastX != touchX) {
                    if(touchX >= (float)outerCoords[27][0]-50 && touchX <= (float)outerCoords[27][0]+50) {
                        if(touchY >= (float)outerCoords[27][1]-50 && touchY <= (float)outerCoords[27][1]+50){
                        }
                    }
                    // The position is stored only when X differs from the stored X.
                    lastX = touchX;
                    lastY = touchY;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                noTouch = true;
                // TimerTask runs on a background thread, which is why it calls postInvalidate
                // rather than invalidate. It ticks every 50 ms, starting at once.
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Trace from the reset with step 30: (48,156,203), (78,186,233), then
                        // (108,216,263) is clamped to R=100 and B=255 and the step becomes -20.
                        // Falling by 20 ends at R≤18, G≤126 and B≤173, which snap back to
                        // (18,126,173) with step +20.
                        newColorR = newColorR + colorFactor;
                        newColorG = newColorG + colorFactor;
                        newColorB = newColorB + colorFactor;
                        if(newColorR > 100) {
                            newColorR = 100;
                            colorFactor = -20;
                        } else if(newColorR <= 18){
                            newColorR = 18;
                            colorFactor = 20;
                        }


                        if(newColorG > 308 ) {
                            newColorG = 308;
                            colorFactor = -20;
                        } else if(newColorG <=  126){
                            newColorG = 126;
                            colorFactor = 20;
                        }

                        if(newColorB > 255 ) {
                            newColorB = 255;
                            colorFactor = -20;
                        } else if(newColorB <=  173){
                            newColorB = 173;
                            colorFactor = 20;
                        }
                        postInvalidate();
                    }
                }, 0, 50);
                break;

            case MotionEvent.ACTION_MOVE:
                noTouch = false;
                newColorR = 18;
                newColorG = 126;
                newColorB = 173;
                colorFactor = 30;
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
                mVelocityTracker.addMovement(event);
                // Units of 1000 give velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);

                float dX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);
                float dY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);

                // Both axes must exceed their thresholds (5 and 1 px/s). Slower or purely straight
                // moves leave the selection unchanged.
                if(Math.abs(dX) > 5 && Math.abs(dY) > 1) {
                    // Each dot whose 100×100 px box contains the touch is applied in turn. Where
                    // neighbouring boxes overlap, the highest index wins.
                    for (int i=0; i<num_segments; i++){
                        if(touchX >= (float)outerCoords[i][0]-50 && touchX <= (float)outerCoords[i][0]+50) {
                            if(touchY >= (float)outerCoords[i][1]-50 && touchY <= (float)outerCoords[i][1]+50){
                                // Dot 27 sits straight above the centre, and the angle grows
                                // clockwise from it. Examples: i=27 gives 360 % 360 = 0, i=30
                                // gives 360 % 330 = 30, i=0 gives 360 − 270 = 90, and i=26 gives
                                // 350.
                                if(i >= 27) {
                                    currAngle = 360 % (360 - Math.abs(27 - i) * 10);
                                } else {
                                    currAngle  = 360 - Math.abs(i-27) * 10;
                                }
                                // Requires drawCircle to have supplied the TextView first.
                                txt.setText(currAngle + "°");
                                pointerStartX = (float)outerCoords[i][0];
                                pointerStartY = (float)outerCoords[i][1];
                                invalidate();
                            }
                        }
                    }
                }
                break;

            default:
                return false;
        }
        return true;
    }

    //setup for draw
    private void setUpCoords(int width, int height) {
        outerCoords = new double[num_segments][2];
        innerCoords = new double[num_segments][2];
        // Integer division, so an odd size drops the half pixel. For example, a width of 401 gives
        // 200.
        pointerEndX = width / 2;
        pointerEndY = height / 2;
        int cx = width / 2;
        int cy = height / 2;
        // Both radii scale with half the width only. For a 400×400 view, r=180 and ir=130.
        float r = 0.9F * cx;
        float ir = 0.65F * cx;
        double x, y;
        for (int i = 0; i < num_segments; i++) {
            // Theta is i×10° from the positive x axis. Screen y grows downward, so rising i runs
            // clockwise, and i=27 (270°) lands above the centre. For 400×400, dot 0 is at
            // (380,200) and dot 27 at (200,20).
            float theta = 2 * (float) Math.PI * i / num_segments;
            x = r * Math.cos(theta);
            y = r * Math.sin(theta);
            outerCoords[i][0] = (cx + x);
            outerCoords[i][1] = (cy + y);
            x = ir * Math.cos(theta);
            y = ir * Math.sin(theta);
            innerCoords[i][0] = (cx + x);
            innerCoords[i][1] = (cy + y);
        }    //initial point
        pointerStartX = (float)outerCoords[27][0];
        pointerStartY = (float)outerCoords[27][1];
    }

    public void setColor(String newColor) {
        invalidate();
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, which
        // would leave the old color in place.
        paintColor = Color.parseColor(newColor);
        drawPaint.setColor(paintColor);
        // Clearing the shader makes the plain color take effect.
        drawPaint.setShader(null);
    }

    public void setBrushSize(float newSize) {
        //update size
        brushSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize, getResources().getDisplayMetrics());
        drawPaint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize) {
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    /**
     * Stores the TextView that move handling writes the angle to, then redraws.
     */
    public void drawCircle(TextView txt) {
        this.txt = txt;
        invalidate();
    }

    /**
     * Stops further color ticks from the timer thread.
     */
    public void cleanUp() {
        if(timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    private void setupDrawing() {
        //get drawing area setup for interaction
        //set initial brush
        brushSize = 35;
        // Seeds the value returned by getLastBrushSize until setLastBrushSize changes it.
        lastBrushSize = brushSize;
        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    public int getCurrentAngle() {
        return currAngle;
    }

}
