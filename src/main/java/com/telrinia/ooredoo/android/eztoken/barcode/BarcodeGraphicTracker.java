package com.telrinia.ooredoo.android.eztoken.barcode;

import android.os.Handler;
import android.os.Looper;

import com.telrinia.ooredoo.android.eztoken.barcode.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode while it stays in view: its graphic is shown while it is seen, and the
 * barcode is handed to the overlay's delegate once, when it first appears.
 */
class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        mOverlay = overlay;
        mGraphic = graphic;
    }

    /**
     * Runs on the detector's thread. The delegate is called on the UI thread, as it shows dialogs
     * and starts activities.
     */
    @Override
    public void onNewItem(int id, final Barcode item) {
        final GraphicOverlay.BarcodeDetectorInterfaceDelegate delegate = mOverlay.getBarCodeDetectorInterfaceDelegate();
        if (delegate != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    delegate.onBarcodeDetected(item);
                }
            });
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    /**
     * The barcode was not seen in this frame, though it may come back: its graphic is hidden.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
