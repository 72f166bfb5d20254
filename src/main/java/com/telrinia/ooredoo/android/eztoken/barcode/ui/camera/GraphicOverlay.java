package com.telrinia.ooredoo.android.eztoken.barcode.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.HashSet;
import java.util.Set;

/**
 * A view laid over the camera preview that draws a graphic for each tracked item, scaled from
 * frame coordinates to the view, and passes detected barcodes on to its delegate.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Receives each newly detected barcode, on the UI thread.
     */
    public interface BarcodeDetectorInterfaceDelegate {
        void onBarcodeDetected(Barcode barcode);
    }

    /**
     * One item drawn on the overlay. Its coordinates are in the camera frame and translateX and
     * translateY map them to the view.
     */
    public static abstract class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float horizontal) {
            return horizontal * mOverlay.mWidthScaleFactor;
        }

        public float scaleY(float vertical) {
            return vertical * mOverlay.mHeightScaleFactor;
        }

        /**
         * The front camera's preview is mirrored, so its x coordinates are flipped.
         */
        public float translateX(float x) {
            if (mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return mOverlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        public float translateY(float y) {
            return scaleY(y);
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    private final Object mLock = new Object();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private final Set<T> mGraphics = new HashSet<>();
    private BarcodeDetectorInterfaceDelegate mBarcodeDetectorInterfaceDelegate;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBarCodeDetectorInterfaceDelegate(BarcodeDetectorInterfaceDelegate delegate) {
        mBarcodeDetectorInterfaceDelegate = delegate;
    }

    public BarcodeDetectorInterfaceDelegate getBarCodeDetectorInterfaceDelegate() {
        return mBarcodeDetectorInterfaceDelegate;
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Size of the frames as the detector sees them (upright) and the camera facing, which set how
     * frame coordinates map to the view.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
            }
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
