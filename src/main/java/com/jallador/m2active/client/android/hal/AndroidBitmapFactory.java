/*
 * Decodes and builds Android bitmaps for the platform layer and wraps them in AndroidBitmap or
 * AndroidStretchableBitmap. Byte decoding can subsample by powers of two to fit a container. Named
 * resources are scaled from the DPI in their file name to the screen's horizontal DPI. Nine-patch
 * ".9.png" resources also lose their 1-pixel border, which is read as stretch and padding markers
 * resampled to the scaled size. decodeOptions and scaleMatrix are shared fields, and each call
 * sets them before use.
 */
package com.jallador.m2active.client.android.hal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.BitmapFactory2;
import com.jallador.m2active.client.platform.DisplayInfo;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.StretchableBitmap;

public class AndroidBitmapFactory implements BitmapFactory2 {

    BitmapFactory.Options decodeOptions;
    BitmapFactory.Options spareOptions;
    /**
     * Decoding with these options fills outWidth and outHeight without allocating pixels.
     */
    BitmapFactory.Options boundsOptions;
    Matrix scaleMatrix;

    public AndroidBitmapFactory() {
        decodeOptions = new BitmapFactory.Options();
        spareOptions = new BitmapFactory.Options();
        boundsOptions = new BitmapFactory.Options();
        scaleMatrix = new Matrix();

        decodeOptions.inDither = true;
        boundsOptions.inJustDecodeBounds = true;
    }

    public Bitmap2 createBitmap(String resourceId) {
        return null;
    }

    @Override
    public Bitmap2 createBitmap(byte[] data) {
        // Reset to 1 because the container variant leaves a larger sample size in the shared
        // options.
        decodeOptions.inSampleSize = 1;
        android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                decodeOptions);
        // Copies to an immutable ARGB_8888 bitmap whatever config the decoder chose, matching
        // getBytesPerPixel.
        bitmap = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
        return new AndroidBitmap(bitmap);
    }

    @Override
    public Bitmap2 createBitmap(byte[] data, double containerWidth, double containerHeight) {
        // Container sizes arrive in logical units and are turned into pixels with the screen scale
        // factor.
        final double scaleFactor = AndroidScreen.scaleFactor;

        int scale = 1;
        containerWidth = scaleFactor * containerWidth;
        containerHeight = scaleFactor * containerHeight;

        BitmapFactory.decodeByteArray(data, 0, data.length, boundsOptions);
        double imageWidth = boundsOptions.outWidth;
        double imageHeight = boundsOptions.outHeight;

        // Doubles the sample size while both dimensions still exceed the container and stops as
        // soon as either fits. For a 1000x800 image in a 300x300 container: 2 gives 500x400, 4
        // gives 250x200, so the scale is 4.
        while(containerWidth < (imageWidth / scale) && containerHeight < (imageHeight / scale)) {
            scale = scale * 2;
        }

        decodeOptions.inSampleSize = scale;
        android.graphics.Bitmap bitmap =
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        bitmap = bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
        return new AndroidBitmap(bitmap);
    }

    public Bitmap2 createBitmap(int width, int height) {
        return new AndroidBitmap(android.graphics.Bitmap.createBitmap(width, height,
                android.graphics.Bitmap.Config.ARGB_8888));
    }

    @Override
    public Bitmap2 createBitmap(double width, double height) {
        // Logical size times the screen scale factor, truncated. With a factor of 1.5, a width of
        // 101 becomes 151.
        DisplayInfo displayInfo = Platform.getInstance().getScreen();
        int scaledWidth = (int) (displayInfo.getScaleFactor() * width);
        int scaledHeight = (int) (displayInfo.getScaleFactor() * height);

        return new AndroidBitmap(android.graphics.Bitmap.createBitmap(scaledWidth, scaledHeight, android.graphics.Bitmap.Config.ARGB_8888));
    }

    @Override
    public StretchableBitmap createStretchableBitmap(byte[] buffer, int[] xScaledPoints,
            int[] yScaledPoints, int padTop, int padLeft, int padBottom, int padRight) {
        // Passed on in left, right, top, bottom order, unlike this method's top, left, bottom,
        // right parameters.
        return new AndroidStretchableBitmap(buffer, xScaledPoints, yScaledPoints, padLeft, padRight, padTop, padBottom);
    }

    @Override
    public Bitmap2 tileImage(Bitmap2 imageInput, double tiledWidth, double tiledHeight) {
        AndroidBitmap tiledImage = (AndroidBitmap) createBitmap(tiledWidth, tiledHeight);
        Canvas tiledCanvas = tiledImage.getLowLevelCanvas();

        AndroidBitmap tileImage = (AndroidBitmap) imageInput;

        int tileWidth = tileImage.getPixelsWidth();
        int tileHeight = tileImage.getPixelsHeight();

        int tiledImageWidth = tiledImage.getPixelsWidth();
        int tiledImageHeight = tiledImage.getPixelsHeight();

        // Counts round down and add one, so the last row and column run past the edge and the
        // canvas clips them. A 100-pixel width with 30-pixel tiles draws 4 tiles covering 120
        // pixels.
        int numberOfHorizontalTiles = (tiledImageWidth / tileWidth) + 1;
        int numberOfVerticalTiles = (tiledImageHeight / tileHeight) + 1;

        int left = 0;
        int top = 0;

        for(int rowIndex=0; rowIndex<numberOfVerticalTiles; rowIndex++) {
            left = 0;
            for(int columnIndex=0; columnIndex<numberOfHorizontalTiles; columnIndex++) {
                tiledCanvas.drawBitmap(tileImage.bitmap, left, top, null);
                left += tileWidth;
            }
            top += tileHeight;
        }

        return tiledImage;
    }

    @Override
    public Object createBitmapFromSource(String resourceName, byte[] imageBytes) {
        // Only the ".9.png" suffix selects nine-patch handling.
        if (resourceName.endsWith(".9.png")) {
            return loadScaledStretchableImageInstance(resourceName, imageBytes);
        } else {
            return loadScaledImageInstance(resourceName, imageBytes);
        }
    }

    /**
     * Rounds the scale so the scaled height is a whole pixel count: scale = floor(h * s) / h.
     * Stretchable images first drop their 2 border pixels. With h = 50 and s = 1.33, floor(66.5) =
     * 66, giving 1.32.
     */
    private float adjustScaleFactor(android.graphics.Bitmap baseImage, float lastScale, boolean stretchable) {
        float scaledWidth = baseImage.getWidth();
        float scaledHeight = baseImage.getHeight();
        if (stretchable) {
            scaledWidth -= 2.f;
            scaledHeight -= 2.f;
        }
        scaledWidth *= lastScale;
        lastScale = (float)(Math.floor(scaledHeight * lastScale) / scaledHeight);
        return lastScale;
    }


    private StretchableBitmap loadScaledStretchableImageInstance(String resourceName, byte[] imageBytes) {
        // scale = screen DPI / source DPI; a 72-DPI source on a 160-DPI screen gives about 2.22.
        double sourceDPI = resolveDPI(resourceName);
        android.graphics.Bitmap baseImage = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        float scale = (float)(1. /(sourceDPI/AndroidScreen.horizontalDpi));

        scale = adjustScaleFactor(baseImage, scale, true);
        scaleMatrix.reset();
        scaleMatrix.setScale(scale, scale);


        // Crops the 1-pixel marker border on every side and scales the rest with filtering.
        android.graphics.Bitmap scaledImage =android.graphics.Bitmap.createBitmap(baseImage, 1, 1, baseImage.getWidth()-2, baseImage.getHeight()-2, scaleMatrix, true);


        // Argument pairs pick the edges. (false, false) reads the top row, giving x stretch
        // points, and (true, false) reads the left column, giving y stretch points. (false, true)
        // reads the bottom row and (true, true) the right column, and those two feed only the
        // padding.
        int leftMargins[] = scaledPointsForImage(baseImage, false, false, scaledImage.getWidth());
        int topMargins[] = scaledPointsForImage(baseImage, true, false, scaledImage.getHeight());
        int rightMargins[] = scaledPointsForImage(baseImage, false, true, scaledImage.getWidth());
        int bottomMargins[] = scaledPointsForImage(baseImage, true, true, scaledImage.getHeight());


        int leftPadding = 0;
        int rightPadding = 0;
        int topPadding = 0;
        int bottomPadding = 0;

        if(rightMargins.length > 0) {
            // Padding runs from the edge to the first marked index and from the last marked index
            // to the far edge. Width 40 with marks at 5 to 30 gives left 5 and right 10; a single
            // mark gives right 0.
            leftPadding = rightMargins[0];
            if(rightMargins.length > 1) {
                rightPadding = scaledImage.getWidth() - rightMargins[rightMargins.length-1];
            }
        }


        if(bottomMargins.length > 0) {
            topPadding = bottomMargins[0];
            if(bottomMargins.length > 1) {
                bottomPadding = scaledImage.getHeight() - bottomMargins[bottomMargins.length-1];
            }
        }

        // The scaled, border-free bitmap is passed with the stretch points and paddings computed
        // above.
        return new AndroidStretchableBitmap(scaledImage, leftMargins, topMargins, leftPadding, rightPadding, topPadding, bottomPadding);
    }

    private Bitmap2 loadScaledImageInstance(String resourceName, byte[] imageBytes) {
        double sourceDPI = resolveDPI(resourceName);
        android.graphics.Bitmap baseImage = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        // resourceDPI * scale = AndroidDPI
        float scale = (float)(1. /(sourceDPI/AndroidScreen.horizontalDpi));
        scale = adjustScaleFactor(baseImage, scale, false);
        scaleMatrix.reset();
        scaleMatrix.setScale(scale, scale);
        // Scales the whole image, with no border crop, for plain resources.
        android.graphics.Bitmap scaledImage =android.graphics.Bitmap.createBitmap(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), scaleMatrix, true);
        return new AndroidBitmap(scaledImage);
    }

    /**
     * Strips the last four characters as the extension, then an optional ".9", then parses what
     * follows the last dot. "icon.160.png" gives 160. "bg.9.png" has no dot left and gives 72, and
     * "icon.hd.png" fails to parse and also gives 72.
     */
    public double resolveDPI(String resourcePath) {
        double DEFAULT_DPI = 72.0;
        double dpi = DEFAULT_DPI;
        resourcePath = resourcePath.substring(0, resourcePath.length() - 4);
        if(resourcePath.endsWith(".9")) {
            resourcePath = resourcePath.substring(0, resourcePath.length() - 2);
        }
        int lastDot = resourcePath.lastIndexOf(".");
        if (-1 != lastDot) {
            dpi = -1;
            resourcePath = resourcePath.substring(lastDot + 1);
            try {
                dpi = Integer.parseInt(resourcePath);
            } catch (NumberFormatException ex) {
            }
        }
        if(-1 == dpi) {
            dpi = DEFAULT_DPI;
        }
        return dpi;
    }

    /**
     * Walks one border edge without its corners and maps each source pixel to a bucket in the
     * scaled length. Buckets hit only by pixels other than opaque black get 0xaa, and any opaque
     * black pixel makes the bucket 0xff. When upscaling leaves buckets empty, they are filled from
     * their neighbours. Returns the indices of the buckets equal to 0xff, in ascending order.
     */
    private int[] scaledPointsForImage(android.graphics.Bitmap baseImage, boolean topEdge, boolean endOfEdge, int scaledImageLength) {
        final int  Color_BLACK =  0xff000000;
        final byte BLACK       =        (byte)0xff;
        final byte NOT_BLACK   =        (byte)0xaa;
        final byte DEFAULT     =        (byte)0x00;

        byte parityMask[] = new byte[scaledImageLength];
        int edgeLength = 0;
        int x = 0;
        int y = 0;
        if(topEdge) {
            edgeLength = baseImage.getHeight() - 2;
            y = 0 + 1;
            if(endOfEdge) {
                x = baseImage.getWidth() - 1;
            }

        } else {
            edgeLength = baseImage.getWidth() -2;
            x = 0 + 1;
            if(endOfEdge) {
                y = baseImage.getHeight() - 1;
            }
        }

        // A 48-pixel edge scaled to 96 gives 0.5, so pixel i lands in bucket 2i and the odd
        // buckets stay empty. A 96-pixel edge scaled to 48 gives 2, so two pixels share each
        // bucket.
        double markerScale = (double)edgeLength / scaledImageLength;

        for(int index=0; index<edgeLength; index++) {
            int pixel = baseImage.getPixel(x, y);


            int markerIndex = (int)((index) / markerScale);
            if(Color_BLACK == pixel) {
                // Since 0xff | 0xaa == 0xff, one black pixel in a bucket keeps it black whatever
                // else lands there.
                parityMask[markerIndex] |= BLACK;
            } else {
                parityMask[markerIndex] |= NOT_BLACK;
            }

            if(topEdge) {
                y++;
            } else {
                x++;
            }


        }


        // Resample ratio < 1.0
        if(markerScale < 1.) {
            // Each run of empty buckets, from its first index to its last, is filled from the
            // bucket just before it and the bucket just after it.
            int scanIndex = 0;
            int leftStartIndex = freespot(parityMask, scanIndex, false);
            int rightStartIndex = freespot(parityMask, leftStartIndex, true);

            while(leftStartIndex != -1 && rightStartIndex != -1) {

                byte leftSideValue = DEFAULT;
                byte rightSideValue = DEFAULT;
                // At the array's start the left value comes from just after the run; at its end
                // the right value comes from just before it.
                if(leftStartIndex > 0) {
                    leftSideValue = parityMask[leftStartIndex-1];
                } else {
                    leftSideValue = parityMask[rightStartIndex+1];
                }
                if(rightStartIndex < parityMask.length-1) {
                    rightSideValue = parityMask[rightStartIndex+1];
                } else {
                    rightSideValue = parityMask[leftStartIndex-1];
                }

                // The first half of a run takes the left value and the rest the right. For run 3
                // to 5, dist is 0, 0.5 and 1, so index 3 gets left and indices 4 and 5 get right.
                for(int emptyIndex=leftStartIndex; emptyIndex<=rightStartIndex; emptyIndex++) {

                    if(leftStartIndex == rightStartIndex) {
                        parityMask[emptyIndex] = leftSideValue;
                    } else {
                        double dist = (emptyIndex-leftStartIndex)/(double)(rightStartIndex-leftStartIndex);

                        if(dist < .5) {
                            parityMask[emptyIndex] = leftSideValue;
                        } else {
                            parityMask[emptyIndex] = rightSideValue;
                        }
                    }

                }

                scanIndex = rightStartIndex + 1;
                leftStartIndex = freespot(parityMask, scanIndex, false);
                rightStartIndex = freespot(parityMask, leftStartIndex, true);
            }
        }

        int tempMasks[] = new int[scaledImageLength];
        int count=0;
        for(int index=0; index<scaledImageLength; index++) {
            // Only buckets exactly equal to BLACK count; 0xaa and empty buckets are dropped.
            if(parityMask[index]==BLACK) {
                tempMasks[count++] = index;
            }
        }

        int results[] = new int[count];
        System.arraycopy(tempMasks, 0, results, 0, count);

        return results;
    }


    /**
     * In leading mode, returns the first zero at or after startIndex. In trailing mode, returns
     * the last index of the zero run that begins at startIndex, or -1 if src[startIndex] is not
     * zero. For [1,0,0,1], leading from 0 gives 1 and trailing from 1 gives 2. A -1 start is
     * passed straight through.
     */
    private static int freespot(byte[] src, int startIndex, boolean trailingEdge) {
        if (startIndex == -1) {
            return startIndex;
        }

        int lastFreeSpot = -1;

        for(int srcIndex=startIndex; srcIndex<src.length; srcIndex++) {
            if(trailingEdge) {
                if(src[srcIndex]==0) {
                    lastFreeSpot = srcIndex;
                } else {
                    return lastFreeSpot;
                }
            } else {
                if(src[srcIndex]==0) {
                    return srcIndex;
                }
            }
        }
        return lastFreeSpot;
    }
    
    /**
     * Four bytes, matching the ARGB_8888 bitmaps this factory creates.
     */
    public int getBytesPerPixel() {
        return 4;
    }
}
