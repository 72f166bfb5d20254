package com.telrinia.ooredoo.android.eztoken.barcode2;

import android.graphics.Rect;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Geometry of the scanner square in the middle of the camera view, and whether a barcode lies
 * inside it.
 */
public class BarcodeCentralFilter {

    /**
     * The square's side as a share of the view's shorter side.
     */
    private static final float SQUARE_SIZE_RATIO = 2.0f / 3.0f;
    /**
     * The scanner image is drawn this much larger on each side, as a share of the square's side,
     * so its corner marks sit around the square.
     */
    private static final float EXTRA_MARGIN_RATIO = 0.1f;

    /**
     * The square last laid out on the view; null until the overlay has computed one.
     */
    private static Rect sSquareFrame = null;

    public static synchronized Rect getSquareFrame(int width, int height) {
        int side = (int) (Math.min(width, height) * SQUARE_SIZE_RATIO);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        sSquareFrame = new Rect(left, top, left + side, top + side);
        return new Rect(sSquareFrame);
    }

    public static Rect getExtraSquareFrame(int width, int height) {
        Rect frame = getSquareFrame(width, height);
        int margin = (int) (frame.width() * EXTRA_MARGIN_RATIO);
        frame.inset(-margin, -margin);
        return frame;
    }

    /**
     * Compares the barcode's bounding box with the square last laid out, which is in the
     * coordinates of the view the preview fills. Before any square has been laid out the whole
     * view counts.
     */
    public static synchronized boolean barcodeIsInsideScannerSquare(Barcode barcode) {
        if (sSquareFrame == null) {
            return true;
        }
        return sSquareFrame.contains(barcode.getBoundingBox());
    }
}
