/*
 * Blurs a bitmap's colour channels in two passes. Each row is blurred into three separate red,
 * green and blue arrays, then each column of those arrays is blurred back into the packed pixel
 * array, which is written into the bitmap. Each pass slides a window of 2 * radius + 1 samples
 * with triangular weights and updates running sums at every step instead of re-adding the whole
 * window, so the cost per pixel does not grow with the radius. A small ring buffer of RGB samples
 * and a table of clamped indices are shared by both passes, and alpha is carried through
 * unchanged.
 */
package net.telrerio.android.ui.common;

import android.graphics.Bitmap;

/* Blurs bitmaps */
public class FastBlur {

    /**
     * With canReuseInBitmap true, the caller's bitmap is blurred in place and returned, so it must
     * be mutable for setPixels to succeed. Otherwise a mutable copy is blurred and the input stays
     * untouched.
     */
    public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        // Get input bitmap
        Bitmap bitmapInput;
        if (canReuseInBitmap) {
            bitmapInput = bitmap;
        } else {
            // If disallow reuse input bitmap, copy input bitmap to a new bitmap and get that
            bitmapInput = bitmap.copy(bitmap.getConfig(), true);
        }

        // A radius below 1 returns null rather than a bitmap. This check runs after the optional
        // copy, so callers must handle null.
        if (radius < 1) {
            return (null);
        }

        int width = bitmapInput.getWidth();
        int height = bitmapInput.getHeight();

        // Get input pixels
        int[] pixels = new int[width * height];
        bitmapInput.getPixels(pixels, 0, width, 0, 0, width, height);

        int widthLessOne = width - 1;
        int heightLessOne = height - 1;

        // Window size in samples: radius 3 gives 7.
        int radiusPlusOne = (radius << 1) + 1;
        int totalNumPixel = width * height;

        int[] redOutPixels = new int[totalNumPixel];
        int[] greenOutPixels = new int[totalNumPixel];
        int[] blueOutPixels = new int[totalNumPixel];

        int yWindow = 0;
        int inCurrentIndex = 0;

        int[] clipTable = new int[Math.max(width, height)];

        // The triangle weights 1, 2, ..., radius + 1, ..., 2, 1 add up to (radius + 1) squared.
        // For radius 3, (7 + 1) >> 1 is 4 and divSum is 16 (1+2+3+4+3+2+1).
        int divSum = (radiusPlusOne + 1) >> 1;
        divSum *= divSum;
        // Pre-calculated division table
        int[] divSumPixels = new int[256 * divSum];
        for (int i = 0; i < divSumPixels.length; i++) {
            divSumPixels[i] = i / divSum;
        }

        // Two dimension array
        int[][] zeroRadiusPixels = new int[radiusPlusOne][3];

        int iRadius = radius + 1;

        /** First pass: blur each row */
        for (int y = 0; y < height; y++) {
            // sum is the weighted window total. outSum adds the samples at or before the centre
            // and inSum adds those after it, so a one-step slide is done by subtracting outSum and
            // adding inSum.
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;

            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;

            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;

            // Fill the kernel for the start of this row
            for (int i = -radius; i <= radius; i++) {
                // Samples left of the row use the row's first pixel and samples past its end use
                // the last pixel, so edges repeat their border colour.
                int pixels2Index = Math.max(i, 0);
                int sample = pixels[yWindow + Math.min(widthLessOne, pixels2Index)];
                // Copy zeroRadiusPixels[i] array
                int[] zeroRadiusPixel = zeroRadiusPixels[i + radius];
                zeroRadiusPixel[0] = (sample & 0x00ff0000) >> 16;
                zeroRadiusPixel[1] = (sample & 0x0000ff00) >>  8;
                zeroRadiusPixel[2] = (sample & 0x000000ff);

                // Weight falls off from the centre: radius 2 gives 1, 2, 3, 2, 1.
                int rbs = iRadius - Math.abs(i);
                redSum += zeroRadiusPixel[0] * rbs;
                greenSum += zeroRadiusPixel[1] * rbs;
                blueSum += zeroRadiusPixel[2] * rbs;
                if (i > 0) {
                    redInSum  += zeroRadiusPixel[0];
                    greenInSum += zeroRadiusPixel[1];
                    blueInSum += zeroRadiusPixel[2];
                } else {
                    redOutSum += zeroRadiusPixel[0];
                    greenOutSum += zeroRadiusPixel[1];
                    blueOutSum += zeroRadiusPixel[2];
                }
            }
            // The centre sample sits at ring index radius.
            int stackpointer = radius;

            /** Walk along this row */
            for (int xWindow = 0; xWindow < width; xWindow++) {
                // yWindow is the flat index of the pixel being written and runs through every
                // pixel across all rows.
                redOutPixels[yWindow] = divSumPixels[redSum];
                greenOutPixels[yWindow] = divSumPixels[greenSum];
                blueOutPixels[yWindow] = divSumPixels[blueSum];
                // Removing outSum lowers the weight of every sample at or before the centre by
                // one, before the oldest sample is dropped.
                redSum -= redOutSum;
                greenSum -= greenOutSum;
                blueSum -= blueOutSum;

                // Freshen 1D array zeroRadiusPixels[]
                int stackStart = stackpointer - radius + radiusPlusOne;
                int[] zeroRadiusPixelsStart = zeroRadiusPixels[stackStart % radiusPlusOne];
                redOutSum -= zeroRadiusPixelsStart[0];
                greenOutSum -= zeroRadiusPixelsStart[1];
                blueOutSum -= zeroRadiusPixelsStart[2];

                // The clamped incoming column, x + radius + 1 capped at the last column, is the
                // same for every row, so it is filled only while y is 0.
                if (y == 0) {
                    clipTable[xWindow] = Math.min(xWindow + radius + 1, widthLessOne );
                }
                int p = pixels[inCurrentIndex + clipTable[xWindow]];
                zeroRadiusPixelsStart[0] = (p & 0x00ff0000) >> 16;
                zeroRadiusPixelsStart[1] = (p & 0x0000ff00) >> 8;
                zeroRadiusPixelsStart[2] = (p & 0x000000ff);

                redInSum += zeroRadiusPixelsStart[0];
                greenInSum += zeroRadiusPixelsStart[1];
                blueInSum += zeroRadiusPixelsStart[2];

                // Adding inSum raises the weight of every sample after the centre by one, which
                // completes the one-step slide.
                redSum += redInSum;
                greenSum += greenInSum;
                blueSum += blueInSum;

                // The sample that becomes the new centre moves from the in side to the out side.
                stackpointer = (stackpointer + 1) % radiusPlusOne;
                int[] zeroRadiusPixel = zeroRadiusPixels[stackpointer % radiusPlusOne];

                redOutSum += zeroRadiusPixel[0];
                greenOutSum += zeroRadiusPixel[1];
                blueOutSum += zeroRadiusPixel[2];

                redInSum -= zeroRadiusPixel[0];
                greenInSum -= zeroRadiusPixel[1];
                blueInSum -= zeroRadiusPixel[2];

                yWindow++;
            }
            inCurrentIndex += width;
        }

        //	Second pass: blur each column

        for (int xWindow = 0; xWindow < width; xWindow++) {
            int redInSum = 0;
            int greenInSum = 0;
            int blueInSum = 0;

            int redSum = 0;
            int greenSum = 0;
            int blueSum = 0;

            int redOutSum = 0;
            int greenOutSum = 0;
            int blueOutSum = 0;

            int yupIndex = -radius;
            // yDownIndex is the flat offset of the row at yupIndex; it starts negative and
            // Math.max clamps it to row 0.
            for (int yDownIndex = yupIndex * width; yupIndex <= radius; yupIndex++) {
                int ySum = Math.max(0, yDownIndex) + xWindow;

                int[] zeroRadiusPixelsSum = zeroRadiusPixels[yupIndex + radius];
                zeroRadiusPixelsSum[0] = redOutPixels[ySum];
                zeroRadiusPixelsSum[1] = greenOutPixels[ySum];
                zeroRadiusPixelsSum[2] = blueOutPixels[ySum];

                int rbs = iRadius - Math.abs(yupIndex);

                redSum += redOutPixels[ySum] * rbs;
                greenSum += greenOutPixels[ySum] * rbs;
                blueSum += blueOutPixels[ySum] * rbs;

                if (yupIndex > 0) {
                    redInSum += zeroRadiusPixelsSum[0];
                    greenInSum += zeroRadiusPixelsSum[1];
                    blueInSum += zeroRadiusPixelsSum[2];
                } else {
                    redOutSum += zeroRadiusPixelsSum[0];
                    greenOutSum += zeroRadiusPixelsSum[1];
                    blueOutSum += zeroRadiusPixelsSum[2];
                }


                // Once the last row is reached, yDownIndex stops advancing, so on images shorter
                // than the window the remaining samples repeat the bottom row.
                if (yupIndex < heightLessOne) {
                    yDownIndex += width;
                }
            }
            int yIndex = xWindow;
            int stackpointer = radius;
            // This pass writes into pixels, which still holds the original alpha because the row
            // pass wrote only the separate colour arrays.
            for (int j = 0; j < height; j++) {

                //	Preserve alpha channel : ( 0xff000000 & pix[yIndex] )
                pixels[yIndex] = ( 0xff000000 & pixels[yIndex] )
                        | ( divSumPixels[redSum] << 16 )
                        | ( divSumPixels[greenSum] << 8 )
                        |   divSumPixels[blueSum];

                redSum -= redOutSum;
                greenSum -= greenOutSum;
                blueSum -= blueOutSum;

                int stackStart = stackpointer - radius + radiusPlusOne;
                int[] zeroRadiusPixelsStart = zeroRadiusPixels[stackStart % radiusPlusOne];

                redOutSum -= zeroRadiusPixelsStart[0];
                greenOutSum -= zeroRadiusPixelsStart[1];
                blueOutSum -= zeroRadiusPixelsStart[2];

                // clipTable is reused here for row offsets, min(j + radius + 1, last row) * width.
                // It is filled during column 0 and is the same for every later column; the
                // row-pass values are no longer needed.
                if (xWindow == 0) {
                    clipTable[j] = Math.min( j + iRadius, heightLessOne ) * width;
                }

                int pIndex_tempTable = clipTable[j] + xWindow;

                zeroRadiusPixelsStart[0] = redOutPixels[pIndex_tempTable];
                zeroRadiusPixelsStart[1] = greenOutPixels[pIndex_tempTable];
                zeroRadiusPixelsStart[2] = blueOutPixels[pIndex_tempTable];

                redInSum += zeroRadiusPixelsStart[0];
                greenInSum += zeroRadiusPixelsStart[1];
                blueInSum += zeroRadiusPixelsStart[2];

                redSum += redInSum;
                greenSum += greenInSum;
                blueSum += blueInSum;

                stackpointer = (stackpointer + 1) % radiusPlusOne;

                int[] zeroRadiusPixel = zeroRadiusPixels[stackpointer];

                redOutSum += zeroRadiusPixel[0];
                greenOutSum += zeroRadiusPixel[1];
                blueOutSum += zeroRadiusPixel[2];

                redInSum -= zeroRadiusPixel[0];
                greenInSum -= zeroRadiusPixel[1];
                blueInSum -= zeroRadiusPixel[2];

                yIndex += width;
            }
        }

        // Writes the result into whichever bitmap was chosen at the start, the input itself or its
        // copy.
        bitmapInput.setPixels(pixels, 0, width, 0, 0, width, height);
        return (bitmapInput);
    }
}
