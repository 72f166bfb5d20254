/*
 * Shows a one-time code in a non-cancelable dialog with a title, the code in red, a circular
 * countdown and Cancel and Copy buttons, and closes it when the code's lifetime runs out.
 * startCountDown() starts a background task that polls elapsed time against otpDuration, shows the
 * dialog, rebuilds its content through init() and starts the circle timer. When the time is up, or
 * when the Cancel button cancels the dialog, resetProgressBar() stops the task, dismisses the
 * dialog and calls the CancelDelegate. The done flag, startTime and count are shared between the
 * UI thread and the polling thread.
 */
package com.telrinia.ooredoo.android.eztoken.widgets;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;

import java.util.Locale;

public class OTPProgressDialog extends ProgressDialog {

    /**
     * Polling task of the current countdown; set by startCountDown() and cleared by
     * resetProgressBar().
     */
    private UpdateTask updateTask;
    /**
     * Wall-clock start of the countdown in milliseconds, read by the polling loop to compute
     * elapsed time.
     */
    private long startTime;
    private long currentTime;
    /**
     * Elapsed share of the duration in thousandths, from 0 to 1000; resetProgressBar() puts it
     * back to 0.
     */
    private int count;
    private Context ctx;
    /**
     * Countdown length in seconds; the poll loop and the circular timer both multiply it by 1000
     * to get milliseconds.
     */
    private int otpDuration;
    private String title, message;
    private Typeface mCodaTypeface;
    private CircularCountDownTimer circleTimer;
    /**
     * Ends the poll loop when true; the loop sets it itself at timeout, resetProgressBar() sets it
     * on cancel, and startCountDown() clears it.
     */
    private boolean done = false;
    /**
     * Notified from resetProgressBar() on both timeout and cancel; stays null unless the
     * four-argument constructor is used.
     */
    private CancelDelegate cancelDelegate;

    /**
     * Callback for the end of the countdown, whether it expired or was cancelled.
     */
    public static interface CancelDelegate {
        public void onCancel();
    }

    public OTPProgressDialog(Context ctx, String title, String message) {
        super(ctx);
        this.ctx = ctx;
        this.title = title;
        this.message = message;
        this.cancelDelegate = null;
        loadTypeFace();
    }

    /**
     * Same as the first constructor, but also passes a dialog theme resource to the base dialog.
     */
    public OTPProgressDialog(Context ctx, int theme, String title, String message) {
        super(ctx, theme);
        this.ctx = ctx;
        this.title = title;
        this.message = message;
        this.cancelDelegate = null;
        loadTypeFace();
    }

    public OTPProgressDialog(Context ctx, String title, String message, OTPProgressDialog.CancelDelegate cancelDelegate) {
        super(ctx);
        this.ctx = ctx;
        this.title = title;
        this.message = message;
        this.cancelDelegate = cancelDelegate;
        loadTypeFace();
    }

    /**
     * Builds the content shown after startCountDown(): the title centred in topLayout with the
     * timer in its top-right corner, the message in txtLayout, and the button handlers. Here
     * Cancel goes through cancel(), so the cancel listener runs, while Copy only dismisses.
     */
    private void init() {
        setContentView(R.layout.dlog_otp);
        progressBar = (CustomProgressBar) findViewById(R.id.progressBar);
        setCancelable(false);
        LinearLayout txtLayout = (LinearLayout) findViewById(R.id.txtLayout);
        FrameLayout.LayoutParams tlp;
        FrameLayout topLayout = (FrameLayout) findViewById(R.id.topLayout);
        TextView titleTxt = new TextView(ctx);
        tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER;
        titleTxt.setLayoutParams(tlp);
        titleTxt.setText(title);
        titleTxt.setGravity(Gravity.CENTER);
        titleTxt.setTypeface(mCodaTypeface);
        titleTxt.setTextSize(28);
        // Resources.getColor(int) is used below API 23, where Context.getColor(int) does not
        // exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            titleTxt.setTextColor(ctx.getResources().getColor(R.color.txtColor));
        } else {
            titleTxt.setTextColor(ctx.getColor(R.color.txtColor));
        }
        topLayout.addView(titleTxt);

        // Circular Countdown Timer
        circleTimer = new CircularCountDownTimer(ctx, otpDuration * 1000L);
        FrameLayout.LayoutParams clp;
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int dimens;
        // Picks the timer size in pixels by screen density bucket; for example, a 480 dpi screen
        // (XXHIGH) gets 60 px, and anything below XHIGH gets 30 px.
        if (dm.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            dimens = 80;
        } else if (dm.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
            dimens = 60;
        } else if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            dimens = 50;
        } else {
            dimens = 30;
        }

        clp = new FrameLayout.LayoutParams(dimens, dimens);
        clp.gravity = Gravity.TOP | Gravity.RIGHT;
        clp.topMargin = 5;
        circleTimer.setBackgroundResource(R.drawable.rounddrawable);
        circleTimer.setLayoutParams(clp);
        circleTimer.setRotation(-90);
        topLayout.addView(circleTimer);

        TextView msgTxt = new TextView(ctx);
        msgTxt.setText(message);
        msgTxt.setTextColor(Color.RED);
        msgTxt.setTypeface(mCodaTypeface);
        msgTxt.setTextSize(27);
        msgTxt.setGravity(Gravity.CENTER);
        txtLayout.addView(msgTxt);

        Button cancel = (Button) findViewById(R.id.btnNegative);
        cancel.setTypeface(mCodaTypeface);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel() fires the OnCancelListener set below, which stops the update task and
                // notifies the delegate through resetProgressBar().
                if (cancelDelegate != null) {
                }
                cancel();
            }
        });

        Button copy = (Button) findViewById(R.id.btnPositive);
        copy.setTypeface(mCodaTypeface);
        copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The message serves as both the clip label and the clip text.
                ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(message, message);
                clipboardManager.setPrimaryClip(clipData);
                // dismiss() does not fire the OnCancelListener, so the poll task keeps running
                // until the duration ends; onPostExecute() then still calls resetProgressBar(),
                // which notifies the delegate.
                dismiss();
            }
        });

        // With setCancelable(false), the back key and outside touches cannot cancel the dialog, so
        // this runs only through cancel() from the Cancel button.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled();
                resetProgressBar();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs once on the first show(), before init() rebuilds the view. This layout puts the
        // title in txtLayout, and its Cancel button dismisses without firing the cancel listener.
        setContentView(R.layout.dlog_otp);
        progressBar = (CustomProgressBar) findViewById(R.id.progressBar);
        setCancelable(false);
        LinearLayout txtLayout = (LinearLayout) findViewById(R.id.txtLayout);
        TextView titleTxt = new TextView(ctx);
        titleTxt.setText(title);
        titleTxt.setGravity(Gravity.CENTER);
        titleTxt.setTypeface(mCodaTypeface);
        titleTxt.setTextSize(30);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            titleTxt.setTextColor(ctx.getResources().getColor(R.color.txtColor));
        } else {
            titleTxt.setTextColor(ctx.getColor(R.color.txtColor));
        }
        txtLayout.addView(titleTxt);

        TextView msgTxt = new TextView(ctx);
        msgTxt.setText(message);
        msgTxt.setTextColor(Color.RED);
        msgTxt.setTypeface(mCodaTypeface);
        msgTxt.setTextSize(29);
        msgTxt.setGravity(Gravity.CENTER);
        txtLayout.addView(msgTxt);

        Button cancel = (Button) findViewById(R.id.btnNegative);
        cancel.setTypeface(mCodaTypeface);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelDelegate != null) {
                }
                dismiss();
            }
        });

        Button copy = (Button) findViewById(R.id.btnPositive);
        copy.setTypeface(mCodaTypeface);
        copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(message, message);
                clipboardManager.setPrimaryClip(clipData);
                dismiss();
            }
        });
    }

    /**
     * Duration in seconds; it is read later on the polling thread and when init() creates the
     * circle timer.
     */
    public void setDuration(int duration) {
        otpDuration = duration;
    }

    private void loadTypeFace() {
        AssetManager am = ctx.getAssets();
        if (am != null) {
            Locale locale = ctx.getResources().getConfiguration().locale;
            String lang = Locale.getDefault().getLanguage();
            // Loaded once per dialog from the app's assets; the title, the message and both
            // buttons use this typeface.
            mCodaTypeface = Typeface.createFromAsset(am, "fonts/OpenSans-Regular.ttf");
        }
    }

    private CustomProgressBar progressBar;

    private void cancelled() {
    }

    /**
     * setDuration() must run first, because both the poll loop and the circular timer read
     * otpDuration. show() runs onCreate() once, and init() then replaces that content view, so
     * circleTimer exists only after init().
     */
    public void startCountDown() {
        // A previous reset leaves done true, which would otherwise end the new loop on its first
        // check.
        done = false;
        updateTask = new UpdateTask();
        startTime = System.currentTimeMillis();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        show();

        init();
        circleTimer.startCountDown();
    }

    /**
     * Ends the countdown from either the cancel listener or onPostExecute(), both on the UI
     * thread. It stops the poll task, closes the dialog if it is still showing and notifies the
     * delegate. Any exception is caught and only printed to standard output.
     */
    private void resetProgressBar() {
        try {
            count = 0;
            done = true;
            if (updateTask != null) {
                // cancel(true) interrupts the polling thread; the catch around its sleep swallows
                // the interrupt, and the loop then exits on isCancelled().
                updateTask.cancel(true);
                updateTask = null;
            }
            if (this != null && this.isShowing()) {
                dismiss();
            }
            // The delegate's onCancel() also runs when the countdown simply expires, not only on a
            // user cancel.
            if (cancelDelegate != null) {
                cancelDelegate.onCancel();
            } else {
                System.out.println("=== cancelDelegate is null...");
            }
        } catch (Exception e) {
            System.out.println("============= OTPProgressDialog resetProgressBar caught an exception =============");
        }
    }

    /**
     * Polls about every 10 ms on a pool thread; finishing normally leads to resetProgressBar()
     * through onPostExecute().
     */
    private class UpdateTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Poll elapsed time until the OTP duration has passed
            while (!done && !isCancelled()) {
                currentTime = System.currentTimeMillis();
                long diff = currentTime - startTime;
                // otpDuration * 1000 is an int product, so it fits only for durations up to
                // 2147483 seconds.
                if (diff <= (otpDuration * 1000)) {
                    // For example, otpDuration 30 and diff 7500 ms give 7500 / 30000 * 1000 = 250.
                    // With otpDuration 0, any positive diff takes the else branch and ends the
                    // loop.
                    count = (int) (((float) diff / (otpDuration * 1000)) * 1000);
                    publishProgress(count);
                } else {
                    // Ending the loop this way makes doInBackground return normally, so
                    // onPostExecute() runs.
                    done = true;
                }
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread only when the task was not cancelled, so a cancel issued from
            // resetProgressBar() does not re-enter it.
            resetProgressBar();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
        }
    }
}
