/*
 * Shows the camera preview and starts the camera source only once both the start request and the
 * surface exist. start records the source and the overlay, and surfaceCreated and every layout
 * pass then retry startIfReady. startIfReady starts the camera, gives the overlay the frame size
 * for the screen's orientation, and clears the request. stop frees the camera but keeps the source
 * for a later start; release also frees the detector and drops the source.
 */
package com.telrinia.ooredoo.android.eztoken.barcode.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the surface the camera preview runs into. The camera is started once both a start was
 * asked for and the surface exists, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    /**
     * Set by start and cleared after a successful camera start, so a start asked for before the
     * surface exists waits here.
     */
    private boolean mStartRequested = false;
    /**
     * True from surfaceCreated until surfaceDestroyed.
     */
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // A null source stops the old one first, so its camera is not left running once the source
        // is dropped.
        if (cameraSource == null) {
            stop();
        }
        mCameraSource = cameraSource;
        mOverlay = overlay;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            // CameraSource.start throws IOException when no camera has the requested facing or the
            // camera cannot be opened; mStartRequested then stays set, so the next layout pass or
            // surface creation tries again.
            mCameraSource.start(mSurfaceView.getHolder());
            if (mOverlay != null) {
                // Frames are turned upright for the detector, so in portrait their long side is
                // the height.
                int min = Math.min(mCameraSource.getPreviewWidth(), mCameraSource.getPreviewHeight());
                int max = Math.max(mCameraSource.getPreviewWidth(), mCameraSource.getPreviewHeight());
                // Example: a 1024x768 preview gives the overlay 768x1024 in portrait and 1024x768
                // in landscape.
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
                } else {
                    mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
                }
            }
            // Cleared only after a successful start.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The camera keeps running here; only stop or release frees it.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); ++i) {
            // Every child, the surface included, fills the whole view.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        try {
            // Layout can come after both start and surfaceCreated, so it is another chance to
            // start.
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
