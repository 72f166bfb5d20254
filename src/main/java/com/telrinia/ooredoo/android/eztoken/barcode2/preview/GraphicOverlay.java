/*
 * Draws the scanner frame over the preview. Nothing is drawn until showContent sets the flag and
 * invalidates. After that, each onDraw gets the scanner square and a second frame from
 * BarcodeCentralFilter for the current canvas size. It paints the stored barcode box and four
 * strips around the square with one paint, then stretches a drawable over the second frame.
 */
package com.telrinia.ooredoo.android.eztoken.barcode2.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.barcode2.BarcodeCentralFilter;
import com.google.android.gms.vision.barcode.Barcode;

public class GraphicOverlay extends View {
    private Barcode barcode;
    private static final int BARCODE_INSTRUCTION_TEXT_SIZE = 16;
    private static final int BARCODE_INSTRUCTION_TEXT_MARGIN_TOP = 40;
    private boolean drawContent = false;
    /**
     * Decoded on the first draw after showContent and reused for later draws.
     */
    private Bitmap mScannerBitmap;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does not invalidate, so the new box is used only on the next draw.
     */
    public void setBarcode(Barcode barcode) {
        this.barcode = barcode;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (drawContent) {

            final int newScreenWidth = canvas.getWidth();
            final int newScreenHeight = canvas.getHeight();
            // Recomputed on every draw, so the square follows canvas size changes.
            final Rect focusedRect = BarcodeCentralFilter.getSquareFrame(newScreenWidth, newScreenHeight);
            if (mScannerBitmap == null) {
                mScannerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.barcode_scanner_image);
            }
            // Paint for the area outside the scanner square (transparent)
            Paint drawOptionsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The strips start one pixel past the square's right and bottom, and the side strips
            // run to bottom + 1, where the bottom strip begins, so the four strips meet without
            // overlapping.
            drawOptionsPaint.setColor(Color.TRANSPARENT);
            if (barcode != null) {
                canvas.drawRect(barcode.getBoundingBox(), drawOptionsPaint);
            }
            /**
             * draw rectangles covering every side of the screen up to the scanner square sides
             * */
            //top
            canvas.drawRect(0, 0, newScreenWidth, focusedRect.top, drawOptionsPaint);
            //left
            canvas.drawRect(0, focusedRect.top, focusedRect.left, focusedRect.bottom + 1, drawOptionsPaint);
            //right
            canvas.drawRect(focusedRect.right + 1, focusedRect.top, newScreenWidth, focusedRect.bottom + 1, drawOptionsPaint);
            //bottom
            canvas.drawRect(0, focusedRect.bottom + 1, newScreenWidth, newScreenHeight, drawOptionsPaint);

            //here we draw the bitmap from our images
            drawOptionsPaint.setAlpha(255);
            final Rect extraSquareFrame = BarcodeCentralFilter.getExtraSquareFrame(newScreenWidth, newScreenHeight);
            // A null source rectangle scales the whole bitmap into the frame; the alpha was set
            // back to 255 just above because drawBitmap applies the paint's alpha and the
            // transparent colour has alpha 0.
            canvas.drawBitmap(mScannerBitmap,null,extraSquareFrame,drawOptionsPaint);
        }
    }

    public void showContent() {
        drawContent = true;
        invalidate();
    }
}
