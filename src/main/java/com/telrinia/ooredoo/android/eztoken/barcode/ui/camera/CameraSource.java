package com.telrinia.ooredoo.android.eztoken.barcode.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the device camera, runs its preview into a surface and hands every preview frame to a
 * vision Detector. Frames are detected one at a time on a background thread. The camera fills a
 * buffer only after it has been handed back, so frames that arrive while the detector is busy are
 * dropped instead of queued.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    /**
     * Preview buffers in circulation: the camera fills one while the detector reads the other.
     */
    private static final int BUFFER_COUNT = 2;

    private final Context mContext;
    private final Detector<?> mDetector;

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode = null;
    private String mFlashMode = null;

    /**
     * Guards the camera, which the UI thread starts and stops while the frame thread hands its
     * buffers back.
     */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private HandlerThread mProcessingThread;
    private Handler mProcessingHandler;

    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Rotation of the frames in Frame.ROTATION_* units (quarter turns), so the detector sees them
     * upright.
     */
    private int mRotation;
    private int mFrameId = 0;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    /**
     * Builds a camera source for a detector. Unset values keep the defaults: back camera, 1024x768
     * at 30 fps, the camera's own focus and flash modes.
     */
    public static class Builder {
        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            mCameraSource = new CameraSource(context, detector);
        }

        /**
         * Takes Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            if (facing != Camera.CameraInfo.CAMERA_FACING_BACK && facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            mCameraSource.mFacing = facing;
            return this;
        }

        /**
         * The camera's supported size closest to this one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters FOCUS_MODE_* value, applied when the camera supports it. Null keeps
         * the camera's default.
         */
        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        /**
         * A Camera.Parameters FLASH_MODE_* value, applied when the camera supports it. Null keeps
         * the camera's default.
         */
        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Reports the end of one autofocus pass.
     */
    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    /**
     * Opens the camera and starts its preview into the holder's surface, with every frame going to
     * the detector. Does nothing when already started.
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return;
            }
            Camera camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                camera.release();
                throw e;
            }
            mProcessingThread = new HandlerThread(TAG);
            mProcessingThread.start();
            mProcessingHandler = new Handler(mProcessingThread.getLooper());
            mCamera = camera;
        }
    }

    /**
     * Stops the preview and frees the camera for other apps. The detector is kept, so start can be
     * called again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mProcessingThread != null) {
                mProcessingThread.quit();
                mProcessingThread = null;
                mProcessingHandler = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector with its processor.
     */
    public void release() {
        stop();
        mDetector.release();
    }

    /**
     * Starts one autofocus pass. The callback is not called when the camera is not running, and
     * reports false when the camera refuses the request.
     */
    public void autoFocus(final AutoFocusCallback callback) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            try {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (callback != null) {
                            callback.onAutoFocus(success);
                        }
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG, "Autofocus failed: " + e);
                if (callback != null) {
                    callback.onAutoFocus(false);
                }
            }
        }
    }

    /**
     * Multiplies the current zoom ratio by scale, using the camera's nearest zoom step. Returns the
     * zoom step in use afterwards (0 when the camera is not running or cannot zoom).
     */
    public int doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return 0;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<Integer> ratios = parameters.getZoomRatios();
            if (!parameters.isZoomSupported() || ratios == null || ratios.isEmpty()) {
                return 0;
            }
            int zoom = Math.min(parameters.getZoom(), ratios.size() - 1);
            float target = ratios.get(zoom) * scale;
            int best = zoom;
            for (int i = 0; i <= parameters.getMaxZoom() && i < ratios.size(); i++) {
                if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target)) {
                    best = i;
                }
            }
            parameters.setZoom(best);
            mCamera.setParameters(parameters);
            return best;
        }
    }

    /**
     * Size of the frames the camera delivers, in the sensor's orientation, and the facing in use:
     * the preview passes them to its overlay.
     */
    int getPreviewWidth() {
        return mPreviewWidth;
    }

    int getPreviewHeight() {
        return mPreviewHeight;
    }

    int getCameraFacing() {
        return mFacing;
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }

        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // The camera service refuses when another app holds the camera.
            throw new IOException("Could not open camera " + cameraId, e);
        }
        try {
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            int[] fpsRange = selectFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (mFocusMode != null && isSupported(parameters.getSupportedFocusModes(), mFocusMode)) {
                parameters.setFocusMode(mFocusMode);
            }
            if (mFlashMode != null && isSupported(parameters.getSupportedFlashModes(), mFlashMode)) {
                parameters.setFlashMode(mFlashMode);
            }

            // The display orientation turns the preview upright on screen. The frame rotation
            // tells the detector the same turn, since the buffers keep the sensor's orientation.
            int angle = sensorToDisplayAngle(cameraInfo);
            int displayAngle = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - angle) % 360 : angle;
            camera.setDisplayOrientation(displayAngle);
            parameters.setRotation(angle);
            mRotation = angle / 90;

            camera.setParameters(parameters);

            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            mPreviewWidth = previewSize != null ? previewSize.width : mRequestedPreviewWidth;
            mPreviewHeight = previewSize != null ? previewSize.height : mRequestedPreviewHeight;

            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    processFrame(data);
                }
            });
            int bufferSize = mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            for (int i = 0; i < BUFFER_COUNT; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
        return camera;
    }

    /**
     * Called on the camera's thread with a filled buffer. Detection runs on the frame thread, which
     * hands the buffer back to the camera when done.
     */
    private void processFrame(final byte[] data) {
        final Handler handler;
        final int width, height, rotation, frameId;
        synchronized (mCameraLock) {
            handler = mProcessingHandler;
            width = mPreviewWidth;
            height = mPreviewHeight;
            rotation = mRotation;
            frameId = mFrameId++;
        }
        if (data == null || handler == null) {
            return;
        }
        final long timestamp = SystemClock.elapsedRealtime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .setId(frameId)
                            .setTimestampMillis(timestamp)
                            .setRotation(rotation)
                            .build();
                    mDetector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from receiver.", e);
                } finally {
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mCamera.addCallbackBuffer(data);
                        }
                    }
                }
            }
        });
    }

    /**
     * Angle in degrees that turns the camera's image upright for the current display rotation.
     */
    private int sensorToDisplayAngle(Camera.CameraInfo cameraInfo) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraInfo.orientation + degrees) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Ranges are in frames per 1000 seconds, as Camera.Parameters gives them.
     */
    private int[] selectFpsRange(List<int[]> ranges) {
        int fps = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private static boolean isSupported(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }
}
