/*
 * Chooses which detected barcode the tracker follows: selectFocus takes the first detection in the
 * detections array's order and, when the central filter is on, skips any that BarcodeCentralFilter
 * does not place inside the scanner square.
 */
package com.telrinia.ooredoo.android.eztoken.barcode2;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.FocusingProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeCentralFocusingProcessor extends FocusingProcessor<Barcode> {

    private final boolean mCentralFilterEnabled;

    public BarcodeCentralFocusingProcessor(Detector<Barcode> detector, Tracker<Barcode> tracker, Boolean centralFilterEnabled) {
        super(detector, tracker);
        // The Boolean is unboxed here, so passing null throws a NullPointerException.
        mCentralFilterEnabled = centralFilterEnabled;
    }

    @Override
    public int selectFocus(Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
        for (int i = 0; i < barcodes.size(); ++i) {
            final int key = barcodes.keyAt(i);
            if (mCentralFilterEnabled
                    && !BarcodeCentralFilter.barcodeIsInsideScannerSquare(barcodes.valueAt(i))) {
                continue;
            }
            return key;
        }
        // Reached when there are no detections or, with the filter on, none passes it.
        return -1;
    }
}
