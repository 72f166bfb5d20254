/*
 * Shows the outcome of an authorisation, passed in through intent extras, and pops the result icon
 * into view with an animation. onCreate sets SuperActivity flags before calling super, wires the
 * OK button back to HomeActivity, then reads status, return code and message and calls
 * processStatus. processStatus picks the icon and text, then registers a one-shot pre-draw
 * listener on the main container. That listener starts popChildrenIn, which chains scale
 * animations through their end callbacks and, for approved results, starts the tick drawable's
 * animation. authBool carries the approval decision from processStatus to the listener.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;

public class ResultActivity extends SuperActivity {

    private AppCompatImageView resultImage;
    private TextView resultMsg;

    private String statusMsg = null;
    private int authStatus;
    private int returnCode;
    public static final String TX_RETCODE = "returnCode";
    public static final String TX_STATUS = "authStatus";
    public static final String TX_STATUS_MSG = "status_msg";
    /**
     * Values of authStatus. This class compares only against RESULT_APPROVED, so any other value,
     * including 0 when the extra is missing, is shown as denied.
     */
    public static final int RESULT_PENDING = 0, RESULT_APPROVED = 1,
                            RESULT_REJECTED = 2, RESULT_EXPIRED = 3, RESULT_FAILED = 4;

    /**
     * Set in processStatus and read by the pre-draw listener; true only when returnCode is 0 and
     * authStatus is RESULT_APPROVED, which is what enables the tick animation.
     */
    boolean authBool = false;
    private ViewGroup mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These inherited settings are assigned before super.onCreate runs, so they are already
        // set during the parent's setup.
        hasActionBar = true;
        EditActionEnabled = false;
        menuButtonEnabled = false;
        currentWindowTitle = getString(R.string.app_name);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        setStatusBarColor(findViewById(R.id.statusBarBackground) , R.color.statusbar);

        resultImage = (AppCompatImageView) findViewById(R.id.result_img);
        // Kept hidden until processStatus has chosen its drawable and the pop-in animation is
        // ready to scale it from zero.
        resultImage.setVisibility(View.INVISIBLE);

        resultMsg = (TextView) findViewById(R.id.result_msg);
        resultMsg.setTypeface(mCodaTypeface);

        Button okBtn = (Button) findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent mainactivity = new Intent(ResultActivity.this, HomeActivity.class);
                // Asks HomeActivity to skip its splash; finish removes this screen so Back does
                // not return to the result.
                mainactivity.putExtra("showSplash",false);
                ResultActivity.this.startActivity(mainactivity);
                ResultActivity.this.finish();
                ResultActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);

            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Without extras processStatus is never called, so the icon stays invisible and no
            // animation is registered.
            if (bundle != null) {

                authStatus = bundle.getInt(TX_STATUS);
                returnCode = bundle.getInt(TX_RETCODE);
                statusMsg  = bundle.getString(TX_STATUS_MSG);

                processStatus();
            }
        }
    }

    private void processStatus() {

        // A nonzero return code means failure whatever authStatus says: the icon is always the
        // deny image, though the text still names whether allow or deny was attempted.
        if (returnCode != 0) {

            resultImage.setImageResource(R.drawable.deny24);

            // Pads the code with zeros, e.g. 7 becomes 007 and 42 becomes 042; codes of 100 or
            // more get one leading zero, so 123 becomes 0123.
            String res = returnCode<10?"00"+returnCode:"0"+returnCode;
            String status ;
            if (authStatus == RESULT_APPROVED) status = getString(R.string.tx_status_allow);
            else  status = getString(R.string.tx_status_deny);
            String errMsg = String.format(getString(R.string.tx_failed), status, res);
            resultMsg.setText(errMsg);
        }
        else {
            String res;
            authBool = (authStatus == RESULT_APPROVED);
            if (authStatus == RESULT_APPROVED) res = getString(R.string.tx_status_allow);
            else res = getString(R.string.tx_status_deny);

            if (authStatus != RESULT_APPROVED )resultImage.setImageResource(R.drawable.deny24);
            else {
                // Only the approved case gets the animated tick, and it is not started here but
                // later from popChildrenIn.
                AnimatedVectorDrawableCompat animationVectorTick = AnimatedVectorDrawableCompat.create(this, R.drawable.tick_animator);
                resultImage.setImageDrawable(animationVectorTick);
            }
            String errMsg = String.format(getString(R.string.tx_status_msg),res) ;
            resultMsg.setText(errMsg);
        }

        resultImage.setVisibility(View.VISIBLE);
        mContainer = (ViewGroup)findViewById(R.id.maincontainer);
        // Defers the animation until layout is done and the container is about to draw.
        mContainer.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);

    }

    ViewTreeObserver.OnPreDrawListener mPreDrawListener
            = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Removed on its first call so the animation runs once; returning false cancels this
            // frame, so the icon is not drawn at full size before popChildrenIn scales it to 0.
            mContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            popChildrenIn(resultImage, authBool);
            return false;
        }
    };

    /**
     * Runs three scale steps, each started from the previous one's onAnimationEnd: 0 to 0 over 300
     * ms, which holds the view hidden, then 200 ms up to 1.25, then 200 ms back to 1.0, about 700
     * ms in all.
     */
    private void popChildrenIn(final View view, final boolean authorised) {

        final TimeInterpolator overshooter = new OvershootInterpolator();
        view.setScaleX(0);
        view.setScaleY(0);

        PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
        PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhSX, pvhSY);
        anim.setDuration(300);
        anim.setInterpolator(overshooter);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {

                PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.25f);
                PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.25f);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhSX, pvhSY);
                anim.setDuration(200);
                anim.setInterpolator(overshooter);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                        // For approved results the tick starts as the view begins growing to 1.25;
                        // any exception from the cast or start is swallowed so the scaling still
                        // continues.
                        if ( authorised) {
                            try {
                                AppCompatImageView avd = (AppCompatImageView) view;
                                Drawable icon = avd.getDrawable();
                                if (icon != null) {
                                    if (icon instanceof Animatable) {
                                        ((Animatable) icon).start();
                                    }
                                }

                            } catch (Exception ex) {
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                        PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
                        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(view, pvhSX, pvhSY);
                        anim.setDuration(200);
                        anim.setInterpolator(overshooter);

                        AnimatorSet animSet = new AnimatorSet();
                        animSet.playSequentially(anim);
                        animSet.start();
                        // The message is shown once the overshoot to 1.25 has ended, together with
                        // the settle back to 1.0.
                        resultMsg.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {}
                });
                AnimatorSet animSet = new AnimatorSet();
                animSet.playSequentially(anim);
                animSet.start();
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(anim);
        animSet.start();
    }


}
